package kd.mpscmm.msbd.mservice.api.price;

import java.util.Map;

/**
 * <p>定价过程取价服务接口</p>
 */
public interface PriceProcessService {

    /**
     * 按定价过程取价，异常以结果返回而不外抛
     *
     * @param priceProcessID 定价过程ID
     * @param otherParam     其他参数，可为空
     * @return 行键 → 价格；取价策略或计算策略不可用时为 success=false 与 msg
     */
    Map<String, ?> queryGroupPriceIgnoreExp(Long priceProcessID, Map<String, Object> otherParam);
}
