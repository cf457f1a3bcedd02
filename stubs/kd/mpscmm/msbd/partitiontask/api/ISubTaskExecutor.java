/*
 * Stand-in for the msbd app's partition-task module (not available here): runs one partition.
 */
package kd.mpscmm.msbd.partitiontask.api;

import java.util.Map;

public interface ISubTaskExecutor {

    void execute(Map<String, Object> paramMap) throws Exception;
}
