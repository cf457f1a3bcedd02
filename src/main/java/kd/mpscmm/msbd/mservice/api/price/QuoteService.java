package kd.mpscmm.msbd.mservice.api.price;

import java.util.List;
import java.util.Map;

/**
 * <p>取价服务接口</p>
 * <p>按组织的取价策略对单据行取价，异常以结果返回而不外抛</p>
 */
public interface QuoteService {

    /**
     * 查询各取价组织的取价策略所需的字段
     *
     * @param orgIDs        取价组织ID数组，为空时按组织 0 处理
     * @param entityType    取价单据实体标识
     * @param customerParam 取价参数
     * @return 组织ID → 所需字段；失败时为 success=false 与 msg
     */
    Map<Long, Map<String, ?>> queryMapKeyIgnoreExp(Long[] orgIDs, String entityType, Map<String, Object> customerParam);

    /**
     * 按传入的行数据取价
     *
     * @param propertiesMap 组织ID → 行数据列表
     * @param entityType    取价单据实体标识
     * @param customerParam 取价参数
     * @return 组织ID → (行键 → 价格)，串价位置的价格以其位置名嵌套；失败时为 success=false 与 msg
     */
    Map<Long, Map<String, ?>> quoteByMapIgnoreExpWithParam(Map<Long, List<Map<String, Object>>> propertiesMap,
            String entityType, Map<String, Object> customerParam);

    /**
     * 按单据ID取价，行数据取自已保存的单据
     *
     * @param idsMap        组织ID → 单据ID列表
     * @param entityType    取价单据实体标识
     * @param customerParam 取价参数，不能为空
     * @return 同 {@link #quoteByMapIgnoreExpWithParam}
     */
    Map<Long, Map<String, ?>> quoteByIDsIgnoreExpWithParam(Map<Long, List<Long>> idsMap, String entityType,
            Map<String, Object> customerParam);

    /**
     * 获取单据的默认取价位置
     *
     * @param entityType 取价单据实体标识
     * @param quoteParam 取价参数
     * @return 默认取价位置
     */
    String fetchDefaultPricePosition(String entityType, Map<String, Object> quoteParam);
}
