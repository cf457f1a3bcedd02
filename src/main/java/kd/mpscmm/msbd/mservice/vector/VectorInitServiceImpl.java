/*
 * Validates a vector initialization request and submits it as a partition task under app ID msbd.
 * entityName serves as the task's mutex key. Outcomes are reported through an errorCode and msg
 * map instead of thrown exceptions.
 */
package kd.mpscmm.msbd.mservice.vector;

import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.partitiontask.PartitionTaskBuilder;

/**
 * 向量初始化服务实现
 *
 * <p>通过 {@link PartitionTaskBuilder} 提交分区任务，后续由主任务/子任务分区器处理实际执行。
 *
 * <p>AppId：{@value APP_ID}，SchemeNumber 由请求方传入。
 */
public class VectorInitServiceImpl {

    private static final Log logger = LogFactory.getLog(VectorInitServiceImpl.class);

    private static final String APP_ID = "msbd";

    /**
     * 启动向量初始化分区任务
     *
     * @param paramMap 请求参数，必须包含：
     *                 <ul>
     *                   <li>entityName（String）：需要初始化向量的目标实体标识，同时作为互斥键</li>
     *                   <li>schemeNumber（String）：分区方案标识</li>
     *                 </ul>
     * @return {"errorCode": 0, "msg": "success"} 或 {"errorCode": -1, "msg": "错误信息"}
     */
    public Map<String, Object> startInit(Map<String, Object> paramMap) {
        Map<String, Object> result = new HashMap<>(4);
        try {
            String entityName = (String) paramMap.get("entityName");
            String schemeNumber = (String) paramMap.get("schemeNumber");

            // A blank value for either key stops the request with errorCode -1 before any task is
            // built.
            if (StringUtils.isEmpty(entityName) || StringUtils.isEmpty(schemeNumber)) {
                logger.error("向量初始化失败：entityName 为空");
                result.put("errorCode", -1);
                result.put("msg", "entityName is empty");
                return result;
            }

            PartitionTaskBuilder builder = new PartitionTaskBuilder();
            // The whole paramMap is set as the task parameter, not just the two checked keys, so
            // other request entries travel with the task; execute() runs on the object that
            // build() returns.
            builder.setSchemeNumber(schemeNumber).setMutexKey(entityName)
                    .setParam(paramMap).setAppId(APP_ID).build().execute();
            logger.info("向量初始化任务已提交, entityName={}", entityName);

            result.put("errorCode", 0);
            result.put("msg", "success");
        } catch (Exception e) {
            // Any failure during the casts, the build or the submission is logged with the request
            // map and reported as errorCode -1 with the exception message.
            logger.error("向量初始化任务提交异常, paramMap={}", paramMap, e);
            result.put("errorCode", -1);
            result.put("msg", e.getMessage());
        }
        return result;
    }
}
