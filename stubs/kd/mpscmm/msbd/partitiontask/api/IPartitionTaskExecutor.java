/*
 * Stand-in for the msbd app's partition-task module (not available here): the main task that
 * splits a request into sub-task parameters.
 */
package kd.mpscmm.msbd.partitiontask.api;

import java.util.List;
import java.util.Map;

public interface IPartitionTaskExecutor {

    List<Map<String, Object>> analyseAndPartitionParams(Map<String, Object> schemeParams,
            Map<String, Object> requestParams) throws Exception;
}
