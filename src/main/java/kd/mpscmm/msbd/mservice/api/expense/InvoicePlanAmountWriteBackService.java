package kd.mpscmm.msbd.mservice.api.expense;

import java.util.List;
import java.util.Map;

/**
 * SDK interface for writing invoiced amounts back to invoice plans.
 */
public interface InvoicePlanAmountWriteBackService {
    /**
     * 批量回写开票计划已开票金额
     *
     * @param billEntity 业务单据实体标识
     * @param invoices   开票记录列表
     * @return 回写结果 Map
     */
    Map<String, Object> writeBack(String billEntity, List<Map<String, Object>> invoices);
}
