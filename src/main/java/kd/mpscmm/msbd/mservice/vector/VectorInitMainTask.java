/*
 * Main-task partitioner for vector initialization. It copies entityName and initFilterJson from
 * the request parameters into a new map and calls the sbd service's partitionParams through
 * DispatchServiceHelper. The sub-task parameter list it gets back is returned unchanged.
 */
package kd.mpscmm.msbd.mservice.vector;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.mpscmm.msbd.partitiontask.api.IPartitionTaskExecutor;

/**
 * 主任务分区器
 *
 * <p>将主任务参数透传到 sbd 微服务的 VectorInitService.partitionParams，
 * 由其完成分区划分，返回子任务参数列表。
 */
public class VectorInitMainTask implements IPartitionTaskExecutor {

    private static final Log logger = LogFactory.getLog(VectorInitMainTask.class);

    @Override
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> analyseAndPartitionParams(
            Map<String, Object> schemeParams,
            Map<String, Object> requestParams) throws Exception {
        logger.info("VectorInitMainTask 透传主任务参数到 sbd 微服务, entityName={}",
                requestParams.get("entityName"));

        // Only these two keys are forwarded; schemeParams and any other request entries are not
        // sent to the remote service.
        Map<String, Object> serviceParam = new HashMap<>(4);
        serviceParam.put("entityName", requestParams.get("entityName"));
        serviceParam.put("initFilterJson", requestParams.get("initFilterJson"));

        List<Map<String, Object>> result = (List<Map<String, Object>>)
                DispatchServiceHelper.invokeBizService("bd", "sbd",
                        "VectorInitService", "partitionParams", new Object[]{serviceParam});

        // A null result is returned as is and is logged as a count of zero.
        logger.info("VectorInitMainTask 微服务返回子任务数量={}", result != null ? result.size() : 0);
        return result;
    }
}
