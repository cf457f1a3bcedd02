/*
 * Reads invoice plans from the msbd_invoiceplan form with QueryServiceHelper and returns plain
 * maps. The queries select invoiceplanentry fields, plus header fields where needed, so each row
 * carries one entry's values, and filtering that the form query does not express is done in memory
 * afterwards. Amounts and rates go back as plain strings in the two entry listings, but as summed
 * BigDecimal values in the aggregate. The methods share no mutable state; empty input or no
 * queried rows returns Collections.emptyList(), which callers cannot add to.
 */
package kd.mpscmm.msbd.mservice.expense;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.mservice.api.expense.InvoicePlanQueryService;

/**
 * 开票计划查询服务实现类
 * <p>提供开票计划数据查询和汇总能力</p>
 */
public class InvoicePlanQueryServiceImpl implements InvoicePlanQueryService {

    private static final Log logger = LogFactory.getLog(InvoicePlanQueryServiceImpl.class);

    /** 开票计划表单标识 */
    private static final String INVOICE_PLAN_FORM_ID = "msbd_invoiceplan";

    /** 单据状态-已审核 */
    private static final String BILL_STATUS_AUDITED = "C";

    // ==================== 能力1：根据开票计划ID列表，查询关联信息 ====================

    /**
     * 根据开票计划ID列表，查询已关联里程碑节点的开票计划分录信息。
     *
     * <pre>{@code
     * // 业务逻辑
     * 1. 按 planId 查询开票计划及其分录
     * 2. 条件过滤：跳过 entryId <= 0 或 milepost <= 0 的分录
     * 3. 结果组装：每条分录一条记录，金额和比例以字符串返回
     * }</pre>
     *
     * @param planIds 开票计划ID列表
     * @return 所有开票计划分录的合并列表，每条分录包含:
     *         planId, billNo, entryId, milepostId,
     *         invoiceDate, invoiceAmount, invoiceRate, currencyId,
     *         bizBillEntity, bizBillEntryId；
     *         若全部不匹配返回空列表
     */
    @Override
    public List<Map<String, Object>> queryMilestonePlansWithCounterpart(List<Long> planIds) {
        // Returns before querying, since an empty id list has nothing to match; the returned list
        // is immutable.
        if (planIds == null || planIds.isEmpty()) {
            logger.warn("入参为空, planIds={}", planIds);
            return Collections.emptyList();
        }

        logger.info("开始查询里程碑开票计划, planIds数量={}", planIds.size());

        // 构建查询字段
        String selectFields = "id,billno,currency,bizbillentity,bizbillentryid," +
                "invoiceplanentry.id as entryId," +
                "invoiceplanentry.invoicedate as invoiceDate," +
                "invoiceplanentry.invoiceamount as invoiceAmount," +
                "invoiceplanentry.milepost as milepost," +
                "invoiceplanentry.invoicerate as invoiceRate";

        // 构建过滤条件
        QFilter[] filters = new QFilter[]{
                new QFilter("id", "in", planIds)
        };

        // 执行查询
        DynamicObjectCollection rows = QueryServiceHelper.query(
                INVOICE_PLAN_FORM_ID, selectFields, filters);

        // Checks for null as well as empty, so this method never hands a null list back to its
        // caller.
        if (rows == null || rows.isEmpty()) {
            logger.info("未查询到符合条件的开票计划, planIds={}", planIds);
            return Collections.emptyList();
        }

        // 组装结果
        List<Map<String, Object>> resultList = new ArrayList<>();

        // Rows are flat: a plan with three entries produces three rows sharing id, billno and
        // currency, so the header values are repeated in each result map.
        for (DynamicObject row : rows) {
            long entryId = row.getLong("entryId");
            // Example: plan 10 with entry 101 on milepost 5 and entry 102 on milepost 0 yields one
            // map, for entry 101; a plan with no entry on a milepost contributes nothing.
            long milepostId = row.getLong("milepost");
            // 过滤掉无分录(entryId=0) 和未关联里程碑节点(milepost=0)的记录
            if (entryId <= 0 || milepostId <= 0) {
                continue;
            }

            Map<String, Object> entryMap = new LinkedHashMap<>();
            entryMap.put("planId", row.getLong("id"));
            entryMap.put("billNo", row.getString("billno"));
            entryMap.put("entryId", entryId);
            entryMap.put("milepostId", milepostId);
            entryMap.put("invoiceDate", row.getDate("invoiceDate"));
            // BigDecimal 转换为字符串返回
            entryMap.put("invoiceAmount", row.getBigDecimal("invoiceAmount") != null
                    ? row.getBigDecimal("invoiceAmount").toPlainString() : null);
            // As with the amount, toPlainString avoids exponent notation (1E+3 becomes "1000"),
            // and a null rate stays null rather than becoming a string.
            entryMap.put("invoiceRate", row.getBigDecimal("invoiceRate") != null
                    ? row.getBigDecimal("invoiceRate").toPlainString() : null);
            // currency, bizbillentryid and the ids above are read as longs, while invoiceDate
            // stays a Date object.
            entryMap.put("currencyId", row.getLong("currency"));
            entryMap.put("bizBillEntity", row.getString("bizbillentity"));
            entryMap.put("bizBillEntryId", row.getLong("bizbillentryid"));

            // LinkedHashMap keeps keys in insertion order, so a caller iterating a map sees planId
            // first and bizBillEntryId last.
            resultList.add(entryMap);
        }

        logger.info("查询里程碑开票计划完成, 返回数据量={}", resultList.size());
        return resultList;
    }

    // ==================== 能力2：根据项目ID或WBS列表，汇总开票金额 ====================

    /**
     * 根据项目ID或WBS列表，汇总已审核开票计划分录的开票金额。
     *
     * <p>优先使用 wbsIds 作为查询条件，为空时切换为 projectIds。</p>
     * <p>只统计已审核的开票计划（billstatus = 'C'）。</p>
     *
     * <ul>
     *   <li>如果 wbsIds 非空：按 WBS 维度汇总返回</li>
     *   <li>如果 wbsIds 为空：按项目维度汇总返回</li>
     * </ul>
     *
     * @param projectIds 项目ID集合（wbsIds 为空时使用）
     * @param wbsIds     WBS ID集合（非空时按WBS维度汇总，为空时按项目维度汇总）
     * @return 汇总结果列表，每条记录包含 wbsId(按WBS维度查询时)或 projectId(按项目维度查询时)
     *         + invoiceAmount(该维度下开票总额)；查不到时返回空列表
     */
    @Override
    public List<Map<String, Object>> sumAmountByWbsOrProject(Set<Long> projectIds, Set<Long> wbsIds) {
        // 校验入参
        if (projectIds == null && wbsIds == null) {
            // Only the case where both are null stops here; an empty wbsIds with a non-null
            // projectIds falls through to the project dimension.
            logger.warn("projectIds和wbsIds同时为空");
            return Collections.emptyList();
        }

        // 判断查询维度
        boolean queryByWbs = (wbsIds != null && !wbsIds.isEmpty());
        // An empty wbsIds set counts as absent, so wbsIds {} with projectIds {3} groups by project
        // 3.
        logger.info("批量查询开票计划汇总, 查询维度={}, projectIds={}, wbsIds={}",
                queryByWbs ? "WBS" : "项目", projectIds, wbsIds);

        // 构建基础过滤条件
        List<QFilter> filters = new ArrayList<>();

        // 已审核状态的开票计划
        filters.add(new QFilter("billstatus", "=", BILL_STATUS_AUDITED));

        // 根据 wbsIds 是否为空切换查询维度：非空用 WBS 维度，否则按项目维度
        if (queryByWbs) {
            // Each call filters on one dimension only; the other id set is ignored even when it is
            // non-empty.
            filters.add(new QFilter("invoiceplanentry.wbs", "in", wbsIds));
        } else {
            filters.add(new QFilter("invoiceplanentry.project", "in", projectIds));
        }

        // 构建查询字段：同时查询 wbsId 和 projectId
        String selectFields = "invoiceplanentry.invoiceamount as invoiceAmount,"
                + "invoiceplanentry.wbs as wbsId,"
                + "invoiceplanentry.project as projectId";

        // 执行查询，不做 GroupBy，由 Java 代码根据 queryByWbs 分组返回
        DynamicObjectCollection rows = QueryServiceHelper.query(
                INVOICE_PLAN_FORM_ID, selectFields, filters.toArray(new QFilter[0]));

        if (rows == null || rows.isEmpty()) {
            logger.info("未查询到开票计划数据,  projectIds={}, wbsIds={}",
                    projectIds, wbsIds);
            return Collections.emptyList();
        }

        // Java 层汇总：根据 queryByWbs 分组累加
        Map<Long, Map<String, Object>> summaryMap = new LinkedHashMap<>();
        // 根据查询维度追加对应的返回键：WBS维度 → wbsId，项目维度 → projectId
        final String dimensionKey = queryByWbs ? "wbsId" : "projectId";
        // Example: WBS rows (7, 100), (7, 50) and (8, null) give [{wbsId=7, invoiceAmount=150},
        // {wbsId=8, invoiceAmount=0}]; a group is created before its amount is checked, so a key
        // whose amounts are all null reports zero.
        for (DynamicObject row : rows) {
            // 取出维度字段（wbsId 或 projectId）
            Long dimensionValue = queryByWbs ? row.getLong("wbsId") : row.getLong("projectId");
            // 按维度值分组累加金额
            Map<String, Object> group = summaryMap.computeIfAbsent(dimensionValue, k -> {
                // Built inside computeIfAbsent only on the first row for a key; dimensionValue is
                // effectively final, as the lambda requires.
                Map<String, Object> m = new LinkedHashMap<>();
                m.put(dimensionKey, dimensionValue);
                m.put("invoiceAmount", BigDecimal.ZERO);
                return m;
            });
            BigDecimal amount = row.getBigDecimal("invoiceAmount");
            if (amount != null) {
                // BigDecimal is immutable, so the sum is stored back into the group rather than
                // updated in place.
                BigDecimal total = (BigDecimal) group.get("invoiceAmount");
                group.put("invoiceAmount", total.add(amount));
            }
        }

        logger.info("开票计划汇总完成, 查询维度={}, 汇总组数={}", queryByWbs ? "WBS" : "项目", summaryMap.size());
        // Groups come out in the order their first row appeared in the query result, because
        // summaryMap is a LinkedHashMap.
        return new ArrayList<>(summaryMap.values());
    }

    // ==================== 能力3：查询已锁定未解锁的开票计划 ====================

    /**
     * 查询指定WBS和项目下已锁定且未关联里程碑节点的开票计划分录。
     *
     * <pre>{@code
     * // 业务逻辑
     * 1. 遍历配对条件，收集所有 wbsIds 构建 QFilter
     * 2. 执行查询：milepost=0 + islocked=1 + invoiceplanentry.wbs in wbsIds
     * 3. 在内存中二次过滤 wbsId/projectId 完全匹配
     * }</pre>
     *
     * @param conditions 配对条件列表，每个元素包含 wbsId 和 projectId
     * @return 待解锁的开票计划分录列表，
     *         每个元素包含 planId, entryId, invoiceDate, invoiceAmount, invoiceRate, wbsId, projectId
     */
    @Override
    public List<Map<String, Object>> queryPendingUnlockPlans(List<Map<String, Long>> conditions) {
        if (conditions == null || conditions.isEmpty()) {
            logger.warn("入参为空, conditions={}", conditions);
            return Collections.emptyList();
        }

        logger.info("查询待解锁开票计划, 配对条件数={}", conditions.size());

        // 收集所有 wbsIds 用于 QFilter 过滤
        Set<Long> allWbsIds = new HashSet<>();
        // 构建 wbsId+projectId 组合用于二次校验
        Set<String> pairKeys = new HashSet<>();
        for (Map<String, Long> cond : conditions) {
            Long wbsId = cond.get("wbsId");
            Long projectId = cond.get("projectId");
            // A condition missing either id cannot form a pair and is skipped; if every condition
            // is skipped, the method returns before querying.
            if (wbsId == null || projectId == null) {
                continue;
            }
            allWbsIds.add(wbsId);
            // The pair key joins the two ids with an underscore, e.g. wbsId 7 and projectId 3
            // become "7_3"; the same format is rebuilt per row below, so both sides must stay in
            // step.
            pairKeys.add(wbsId + "_" + projectId);
        }

        if (allWbsIds.isEmpty()) {
            logger.info("无有效配对条件");
            return Collections.emptyList();
        }

        // 构建查询字段
        String selectFields = "id,"
                + "invoiceplanentry.id as entryId,"
                + "invoiceplanentry.invoicedate as invoiceDate,"
                + "invoiceplanentry.invoiceamount as invoiceAmount,"
                + "invoiceplanentry.invoicerate as invoiceRate,"
                + "invoiceplanentry.wbs as wbsId,"
                + "invoiceplanentry.project as projectId";

        // 构建过滤条件
        QFilter[] filters = new QFilter[]{
                new QFilter("invoiceplanentry.wbs", "in", allWbsIds),
                new QFilter("invoiceplanentry.islocked", "=", "1"),
                new QFilter("invoiceplanentry.milepost", "=", 0)
        };

        // 执行查询
        DynamicObjectCollection rows = QueryServiceHelper.query(
                INVOICE_PLAN_FORM_ID, selectFields, filters);

        if (rows == null || rows.isEmpty()) {
            logger.info("未查询到待解锁开票计划");
            return Collections.emptyList();
        }

        // 内存过滤并组装结果
        List<Map<String, Object>> resultList = new ArrayList<>();

        for (DynamicObject row : rows) {
            // A row with no entry id (0) is skipped, matching the entry check in the milestone
            // query.
            long entryId = row.getLong("entryId");
            if (entryId <= 0) {
                continue;
            }

            // 内存二次过滤：校验 wbsId+projectId 完全匹配
            long wbsId = row.getLong("wbsId");
            long projectId = row.getLong("projectId");
            String key = wbsId + "_" + projectId;
            // The query matched on WBS alone, so this drops rows whose project differs: with
            // conditions (7, 3) and (8, 4), an entry on WBS 7 and project 4 is fetched, but its
            // key "7_4" is not a pair, so it is skipped.
            if (!pairKeys.contains(key)) {
                continue;
            }

            Map<String, Object> entryMap = new LinkedHashMap<>();
            entryMap.put("planId", row.getLong("id"));
            entryMap.put("entryId", entryId);
            entryMap.put("invoiceDate", row.getDate("invoiceDate"));
            entryMap.put("invoiceAmount", row.getBigDecimal("invoiceAmount") != null
                    ? row.getBigDecimal("invoiceAmount").toPlainString() : null);
            entryMap.put("invoiceRate", row.getBigDecimal("invoiceRate") != null
                    ? row.getBigDecimal("invoiceRate").toPlainString() : null);
            entryMap.put("wbsId", wbsId);
            entryMap.put("projectId", projectId);

            resultList.add(entryMap);
        }

        logger.info("查询待解锁开票计划完成, 返回数据量={}", resultList.size());
        // Empty when every fetched row fails the entry or pair check; unlike the early returns,
        // this list is mutable.
        return resultList;
    }

}
