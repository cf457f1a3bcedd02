/*
 * Sub-task executor that passes each partition's parameter map unchanged to the sbd service's
 * executeSubTask through DispatchServiceHelper. It logs the entity, the group key and the ID range
 * before the call, and the entity and group key after it.
 */
package kd.mpscmm.msbd.mservice.vector;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.mpscmm.msbd.partitiontask.api.ISubTaskExecutor;

/**
 * 子任务执行器
 *
 * <p>将子任务参数透传到 sbd 微服务的 VectorInitService.executeSubTask 执行。
 */
public class VectorInitSubTask implements ISubTaskExecutor {

    private static final Log logger = LogFactory.getLog(VectorInitSubTask.class);

    @Override
    public void execute(Map<String, Object> paramMap) throws Exception {
        logger.info("VectorInitSubTask 透传子任务参数到 sbd 微服务, entityName={}, groupKey={}, fromId={}, toId={}",
                paramMap.get("entityName"), paramMap.get("groupKey"),
                paramMap.get("fromId"), paramMap.get("toId"));

        // The remote return value is discarded; an exception from the call propagates out of
        // execute, so the completion log is written only after a successful call.
        DispatchServiceHelper.invokeBizService("bd", "sbd",
                "VectorInitService", "executeSubTask", new Object[]{paramMap});

        logger.info("VectorInitSubTask 微服务调用完成, entityName={}, groupKey={}",
                paramMap.get("entityName"), paramMap.get("groupKey"));
    }
}
