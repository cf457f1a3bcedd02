package kd.mpscmm.msbd.mservice.api.expense;

import java.util.List;
import java.util.Map;

/**
 * SDK interface for writing upstream bill amounts back to invoice plan entries.
 */
public interface InvoicePlanAmountWriteBackService {
    /**
     * 按上游单据操作批量回写开票计划分录关联金额
     *
     * @param operateType 上游单据操作类型：SAVE / DELETE / AUDIT / UNAUDIT / INVOICE / UNINVOICE
     * @param items       回写条目列表
     * @return 回写结果 Map
     */
    Map<String, Object> writeBack(String operateType, List<Map<String, Object>> items);
}
