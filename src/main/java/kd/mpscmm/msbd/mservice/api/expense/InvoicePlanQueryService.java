package kd.mpscmm.msbd.mservice.api.expense;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>开票计划查询服务接口</p>
 * <p>提供开票计划数据的查询和汇总能力</p>
 *
 * <h3>服务能力</h3>
 * <ul>
 *   <li>能力1：根据开票计划ID列表，查询已关联里程碑节点的开票计划分录信息</li>
 *   <li>能力2：根据项目ID或WBS ID列表，汇总已审核开票计划的开票金额</li>
 *   <li>能力3：查询指定WBS和项目下已锁定且未关联里程碑节点的开票计划分录</li>
 * </ul>
 */
public interface InvoicePlanQueryService {

    /**
     * <p>能力1：根据开票计划ID列表，查询已关联里程碑节点（milepost &gt; 0）的开票计划分录</p>
     *
     * <h3>输入校验</h3>
     * <ul>
     *   <li>planIds 为空时返回空列表</li>
     * </ul>
     *
     * @param planIds 开票计划ID列表
     * @return 开票计划分录列表，每条分录包含:
     *         planId, billNo, entryId, milepostId,
     *         invoiceDate, invoiceAmount(字符串), invoiceRate(字符串), currencyId,
     *         bizBillEntity, bizBillEntryId；
     *         若全部不匹配返回空列表
     */
    List<Map<String, Object>> queryMilestonePlansWithCounterpart(List<Long> planIds);

    /**
     * <p>能力2：根据项目ID或WBS列表，汇总已审核开票计划分录的开票金额</p>
     * <p>wbsIds 非空时按 WBS 维度汇总，否则按项目维度汇总</p>
     *
     * <h3>输入校验</h3>
     * <ul>
     *   <li>projectIds 和 wbsIds 同时为 null 时返回空列表</li>
     * </ul>
     *
     * @param projectIds 项目ID集合，wbsIds 为空时使用
     * @param wbsIds     WBS ID集合，非空时优先使用 WBS 维度查询
     * @return 汇总结果列表，每条记录包含 wbsId(WBS维度) 或 projectId(项目维度)
     *         + invoiceAmount(该维度下的开票总额)；若无数据返回空列表
     */
    List<Map<String, Object>> sumAmountByWbsOrProject(Set<Long> projectIds, Set<Long> wbsIds);

    /**
     * <p>能力3：查询已锁定 (invoiceplanentry.islocked = 1) 且未关联里程碑节点
     * (invoiceplanentry.milepost = 0) 的开票计划分录，
     * 且分录的 wbsId/projectId 须与传入的配对条件完全匹配。</p>
     *
     * @param conditions 配对条件列表，每个元素包含 wbsId 和 projectId
     * @return 待解锁的开票计划分录列表，每个元素包含 planId, entryId,
     *         invoiceDate, invoiceAmount(字符串), invoiceRate(字符串), wbsId, projectId；
     *         查不到数据返回空列表
     */
    List<Map<String, Object>> queryPendingUnlockPlans(List<Map<String, Long>> conditions);
}
