/*
 * Applies amount changes from upstream bill entries to the linked invoice plan entries, and keeps
 * one ledger row per source-to-target link in a write-back record table so that repeated calls
 * stay consistent. writeBack maps the operation type to a plan field and an operation group. Then,
 * inside a new transaction, validateBOTPRelation checks every link and doWriteBack works out net
 * changes against the ledger. Nets are summed per source entry, spread over unlocked plan entries
 * by allocateDelta and saved. Only after that are ledger rows inserted, updated or deleted. Any
 * exception in these steps marks the transaction for rollback, so plan saves and ledger writes
 * succeed or fail together.
 */
package kd.mpscmm.msbd.mservice.expense;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.mservice.api.expense.InvoicePlanAmountWriteBackService;

/**
 * 上游单据执行操作，更新下游“开票计划”分录关联金额。
 */
public class InvoicePlanAmountWriteBackServiceImpl implements InvoicePlanAmountWriteBackService {

    private static final Log logger = LogFactory.getLog(InvoicePlanAmountWriteBackServiceImpl.class);
    /**
     * Every direct SQL query and batch against the record table in this class goes through this
     * one route.
     */
    private static final DBRoute ROUTE = new DBRoute("scm");

    /** 回写记录表 */
    private static final String REC_TABLE = "t_msbd_invplanwbrec";


    /**
     * 上游单据的写回入口。
     * 流程：入参校验 → 事务内执行核心回写。
     * 示例 items：
     * [
     *   {bizBillEntity:"ext_contractbill", srcBillId:101, srcEntryId:201,
     *    targetBillId:501, targetEntryId:601, deltaAmount:200.00},
     *   {bizBillEntity:"ext_bnfssbill",   srcBillId:102, srcEntryId:202,
     *    targetBillId:502, targetEntryId:602, deltaAmount:150.00}
     * ]
     */
    @Override
    public Map<String, Object> writeBack(String operateType, List<Map<String, Object>> items) {
        logger.info("writeBack start: operateType={}, item={}", operateType, items);
        // Holds "success" always and "msg" only when an exception was caught; sized for those few
        // keys.
        Map<String, Object> result = new HashMap<>(4);
        // A null operation or null or empty items means there is nothing to do, so the call
        // reports success without opening a transaction or touching data.
        if (operateType == null || items == null || items.isEmpty()) {
            result.put("success", true);
            return result;
        }

        // Both lookups switch on the same operation names. An unknown type yields null from each,
        // and the call fails without a "msg" entry and without a transaction.
        String fieldKey = getFieldKey(operateType);
        String opGroup = getOpGroup(operateType);
        if (fieldKey == null || opGroup == null) {
            result.put("success", false);
            return result;
        }

        // 事务内执行核心写回逻辑
        try (TXHandle tx = TX.requiresNew("InvoicePlanAmountWriteBack")) {
            try {
                // Validation runs before any write, so an invalid link leaves the plans and the
                // ledger untouched.
                validateBOTPRelation(items);
                doWriteBack(operateType, opGroup, fieldKey, items);
                result.put("success", true);
            } catch (Exception ex) {
                // 标记事务回滚，以结果返回失败信息
                tx.markRollback();
                // The exception is logged and swallowed after the rollback mark. Callers learn of
                // failure only through the "success" flag and "msg", never through a thrown
                // exception.
                logger.error("writeBack({}) failed", operateType, ex);
                result.put("success", false);
                // For validation failures this is the concatenated multi-language text built in
                // validateBOTPRelation or updateInvoicePlanFields.
                result.put("msg", ex.getMessage());
            }
        }
        return result;
    }

    /**
     * 对上游单据的每条明细校验：源单与目标单之间是否存在 BOTP 上下游关系。
     *
     * <p>校验路径：</p>
     * <ol>
     *   <li>将 items 按 bizBillEntity 分组，收集每组的 srcBillId 列表</li>
     *   <li>每个 bizBillEntity 组，批量调用
     *       {@link BFTrackerServiceHelper#findTargetBills(String, Long[])}
     *       获取该单据 BOTP 链上所有下游单据 ID（不区分单据类型）</li>
     *   <li>逐条比对：目标单据 ID 是否存在于下游集合中</li>
     *   <li>如有不存在的关系，拼装多语言错误信息后抛出 RuntimeException</li>
     * </ol>
     *
     */
    private void validateBOTPRelation(List<Map<String, Object>> items) {
        // Step 1：按 bizBillEntity 分组，收集各源单据 ID
        // Map<bizBillEntity, Set<srcBillId>>
        Map<String, Set<Long>> srcEntity2BillIds = new HashMap<>();
        // The first pass groups source bill ids per entity and also rejects any item missing its
        // entity, srcBillId or targetBillId, before any tracker lookup is made.
        for (Map<String, Object> item : items) {
            String bizBillEntity = (String) item.get("bizBillEntity");
            Object srcBillIdObj = item.get("srcBillId");
            Object targetBillIdObj = item.get("targetBillId");
            if (bizBillEntity == null || bizBillEntity.isEmpty() ||
                    srcBillIdObj == null || targetBillIdObj == null) {
                throw new RuntimeException(ResManager.loadKDString("入参值不能为空，请检查。", "InvoicePlanAmountWriteBackServiceImpl_1", "mpscmm-msbd-mservice", new Object[0]));
            }
            // This pass casts the value straight to Long, so a srcBillId of another numeric type
            // fails here with a ClassCastException, which writeBack reports as a failed result.
            // The later passes read ids through Number.
            long srcBillId = (Long) srcBillIdObj;
            // A set per entity means a source bill that appears in several items is passed to the
            // tracker only once.
            srcEntity2BillIds.computeIfAbsent(bizBillEntity, k -> new HashSet<>()).add(srcBillId);
        }

        // Step 2：对每个源单据类型批量查询下游 BOTP 目标单据 ID
        // Map<bizBillEntity, Set<targetBillId>>（已扁平化）
        Map<String, Set<Long>> srcEntity2AllTargetBillIds = new HashMap<>(srcEntity2BillIds.size());
        for (Map.Entry<String, Set<Long>> entry : srcEntity2BillIds.entrySet()) {
            String srcEntity = entry.getKey();
            // All source bill ids of one entity go to findTargetBills in a single batched call, so
            // there is one tracker call per distinct bizBillEntity.
            Long[] srcBillIds = entry.getValue().toArray(new Long[0]);
            // findTargetBills 返回 Map<targetBillEntity, HashSet<targetBillId>>
            Map<String, HashSet<Long>> targets =
                    BFTrackerServiceHelper.findTargetBills(srcEntity, srcBillIds);
            // 将嵌套 Map 扁平化为 Set<targetBillId>
            Set<Long> all = new HashSet<>();
            // A null map or null id sets from the tracker are treated as having no downstream
            // bills, which makes every item of that entity fail the check.
            if (targets != null) {
                for (HashSet<Long> ids : targets.values()) {
                    if (ids != null && !ids.isEmpty()) {
                        all.addAll(ids);
                    }
                }
            }
            // Downstream ids of all target types and all source bills of the entity are merged
            // into one set. The check is therefore only that the target bill lies downstream of
            // some source bill of the same entity in this call.
            srcEntity2AllTargetBillIds.put(srcEntity, all);
        }

        // Step 3：逐条校验，收集所有不存在的 BOTP 关系，最后一次性抛出
        StringBuilder errorMessages = new StringBuilder();
        // The second pass checks every item and collects a message for each failing one, instead
        // of stopping at the first failure.
        for (Map<String, Object> item : items) {
            String bizBillEntity = (String) item.get("bizBillEntity");
            long srcBillId = ((Number) item.get("srcBillId")).longValue();
            long targetBillId = ((Number) item.get("targetBillId")).longValue();
            // Example: items 101→501 and 103→501 for one entity, with the tracker returning {501}
            // for bills {101,103}. Both pass, even if only bill 101 actually links to 501.
            Set<Long> downStreamBillIds = srcEntity2AllTargetBillIds.get(bizBillEntity);
            if (downStreamBillIds != null && downStreamBillIds.contains(targetBillId)) {
                // 关系存在，校验通过
                continue;
            }
            errorMessages.append(ResManager
                            .loadKDString("BOTP校验失败，源单据[{0}：{1}]与目标单据[{2}]之间不存在BOTP上下游关系。",
                                "InvoicePlanAmountWriteBackServiceImpl_0", "mpscmm-msbd-mservice",
                                    new Object[]{bizBillEntity, srcBillId, targetBillId}));
        }

        // All failures are thrown together as one RuntimeException; writeBack catches it and rolls
        // back.
        if (errorMessages.length() > 0) {
            throw new RuntimeException(errorMessages.toString());
        }

        logger.info("validateBOTPRelation pass: srcEntityCount={}, itemCount={}",
                srcEntity2BillIds.size(), items.size());
    }

    /**
     * 核心回写逻辑（事务内执行）。
     *
     * <p>回写模型：两大类</p>
     * <ul>
     *   <li><b>累计型</b>（{@code INVOICED}）：按四元组查询已有记录，
     *       net = 本次入参增量，recordAmount = 已有值 + 本次增量。</li>
     *   <li><b>覆写型</b>（{@code ARJOIN} / {@code RECAMT}）：按目标单据查询已有记录，
     *       本次入参金额作为新快照（DELETE / UNAUDIT 时快照取 0），net = 快照 − 已有值；
     *       目标单据下本次入参未出现的已有记录回退其金额并删除。</li>
     * </ul>
     *
     * <p>net 按 srcEntry 汇总后分摊写回开票计划分录，再 upsert 记录表。</p>
     *
     * @param operateType SAVE / DELETE / AUDIT / UNAUDIT / INVOICE / UNINVOICE
     * @param opGroup ARJOIN / RECAMT / INVOICED
     * @param fieldKey 当前操作组落到的字段（arjoinamount / recamount / invoicedamount）
     * @param items  批量条目
     */
    private void doWriteBack(String operateType, String opGroup,
                             String fieldKey, List<Map<String, Object>> items) {
        // INVOICED accumulates deltas into the ledger. ARJOIN and RECAMT treat each call's amount
        // as a snapshot that replaces the ledger value.
        boolean accumulate = isAccumulateGroup(opGroup);

        // Step 1：建 newContribMap（key = 定位键，value = 本次入参金额，重复定位求和）
        Map<RecKey, BigDecimal> newContribMap = new LinkedHashMap<>(items.size());
        Set<Long> targetBillIds = new HashSet<>(items.size());
        for (Map<String, Object> item : items) {
            String bizBillEntity = (String) item.get("bizBillEntity");
            long srcBillId = ((Number) item.get("srcBillId")).longValue();
            long srcEntryId = ((Number) item.get("srcEntryId")).longValue();
            long targetBillId = ((Number) item.get("targetBillId")).longValue();
            long targetEntryId = ((Number) item.get("targetEntryId")).longValue();
            // deltaAmount must be a BigDecimal object; a missing value counts as zero and still
            // creates a key.
            BigDecimal delta = (BigDecimal) item.get("deltaAmount");
            if (delta == null) {
                delta = BigDecimal.ZERO;
            }
            RecKey key = new RecKey(bizBillEntity, srcBillId, srcEntryId, targetBillId, targetEntryId);
            newContribMap.merge(key, delta, BigDecimal::add);
            targetBillIds.add(targetBillId);
        }

        // Step 2：批量查询已有的回写记录
        // 累计型：按定位键批量查；覆写型：按目标单据 ID 批量查
        Map<RecKey, RecRow> existingMap = accumulate
                ? queryExistingRecords(newContribMap.keySet(), opGroup)
                : queryExistingRecordsByTargetBill(targetBillIds, opGroup);

        // Step 3：算 net 与 recordAmount
        Map<String, BigDecimal> srcKeyToNetDelta = new HashMap<>();
        Set<Long> srcEntryIds = new HashSet<>(newContribMap.size());
        // 每个 RecKey 在记录表里落的最终值
        Map<RecKey, BigDecimal> recordAmountMap = new LinkedHashMap<>(newContribMap.size());

        for (Map.Entry<RecKey, BigDecimal> entry : newContribMap.entrySet()) {
            RecKey key = entry.getKey();
            BigDecimal newContrib = entry.getValue();
            RecRow old = existingMap.get(key);
            // With no ledger row the baseline is zero, so a first SAVE of 200 yields net 200.
            BigDecimal oldContrib = (old == null ? BigDecimal.ZERO : old.signedAmount);

            BigDecimal net;
            BigDecimal recordAmount;
            if (accumulate) {
                // 累计型（INVOICED）：
                //   net = newContrib；
                //   recordAmount = oldContrib + newContrib。
                net = newContrib;
                // Example: ledger 300 and an item of 200 give net 200 and ledger 500; a following
                // UNINVOICE item of −200 gives net −200 and ledger 300. The caller supplies the
                // sign here; isReverseOp is not consulted.
                recordAmount = oldContrib.add(newContrib);
            } else {
                // 覆写型（ARJOIN / RECAMT）：
                //   反向操作（DELETE/UNAUDIT）快照归 0；
                //   其他操作以入参 deltaAmount 作为新快照，
                //     以已有值为基线算 net。
                BigDecimal snapshot = isReverseOp(operateType) ? BigDecimal.ZERO : newContrib;
                net = snapshot.subtract(oldContrib);
                recordAmount = snapshot;
            }

            // This key must match the one updateInvoicePlanFields builds from the plan's entity
            // number, bill id and entry id. A different format would leave the net unapplied.
            String srcKey = key.bizBillEntity + "_" + key.srcBillId + "_" + key.srcEntryId;
            // Several target links of one source entry add into one net, because plans are matched
            // per source entry, not per target entry.
            srcKeyToNetDelta.merge(srcKey, net, BigDecimal::add);
            srcEntryIds.add(key.srcEntryId);
            recordAmountMap.put(key, recordAmount);
        }

        // Step 4：覆写型：目标单据下入参未出现的已有行，回退其金额并删除
        List<Long> orphanRecIds = new ArrayList<>();
        // Only the snapshot groups prune. A ledger row of a touched target bill that is not in
        // this call had its contribution withdrawn, so its amount is reversed and the row deleted.
        if (!accumulate) {
            for (Map.Entry<RecKey, RecRow> entry : existingMap.entrySet()) {
                RecKey key = entry.getKey();
                if (newContribMap.containsKey(key)) {
                    continue;
                }
                RecRow old = entry.getValue();
                BigDecimal oldContrib = (old.signedAmount == null ? BigDecimal.ZERO : old.signedAmount);
                // An orphan with amount zero is deleted without creating a plan change for its
                // source entry.
                if (oldContrib.compareTo(BigDecimal.ZERO) != 0) {
                    String srcKey = key.bizBillEntity + "_" + key.srcBillId + "_" + key.srcEntryId;
                    srcKeyToNetDelta.merge(srcKey, oldContrib.negate(), BigDecimal::add);
                    srcEntryIds.add(key.srcEntryId);
                }
                orphanRecIds.add(old.id);
            }
        }

        // Step 5：按 srcEntry 聚合分摊到开票计划（SAVE 额外走上限校验）
        if (!srcEntryIds.isEmpty()) {
            // Plan updates come before the ledger writes. A cap violation on SAVE throws here,
            // before any ledger row changes, and writeBack then rolls back.
            updateInvoicePlanFields(operateType, fieldKey, srcKeyToNetDelta, srcEntryIds);
        }

        // Step 6：UPSERT 已有/新增回写记录；删除 orphan 行
        upsertRecords(operateType, opGroup, recordAmountMap, existingMap);
        if (!orphanRecIds.isEmpty()) {
            deleteRecords(orphanRecIds);
        }

        logger.info("writeBack({}) done, affected srcEntries={}, orphanRecords={}",
                operateType, srcEntryIds, orphanRecIds);
    }

    /** 累计型：开票 / 反开票（INVOICED） */
    private static boolean isAccumulateGroup(String opGroup) {
        return "INVOICED".equals(opGroup);
    }

    /** 覆写型里的"反向操作"：DELETE / UNAUDIT 视作取消该单据的回写金额，不依赖入参 amount */
    private static boolean isReverseOp(String operateType) {
        // This is only applied for ARJOIN and RECAMT. It forces a zero snapshot for DELETE and
        // UNAUDIT, whatever amount they carry.
        switch (operateType) {
            case "DELETE":
            case "UNAUDIT":
                return true;
            default:
                return false;
        }
    }

    /**
     * 按 srcEntry 维度的 netDelta 分摊到开票计划分录。
     *
     * <ul>
     *   <li>SAVE 且 net &gt; 0：未锁定分录的当前字段合计加本次 net 不允许超过未锁定分录 <code>invoiceamount</code> 合计，
     *       违反时抛出多语言错误。</li>
     *   <li>其他操作：直接按 net 分摊，不校验上限。</li>
     * </ul>
     *
     * <p>锁定分录的过滤由 {@link #allocateDelta} 内部处理。</p>
     */
    private void updateInvoicePlanFields(String operateType, String fieldKey,
                                         Map<String, BigDecimal> srcKeyToNetDelta, Set<Long> srcEntryIds) {

        // Plans are filtered by source entry id only. A plan loaded for a same-numbered entry of
        // another entity or bill is skipped later, because its srcKey finds no net.
        QFilter filter = new QFilter("bizbillentryid", "in", srcEntryIds);
        // The selector includes the target field, so entries carry the value being changed along
        // with invoiceamount and islocked, which the cap check and allocation read.
        String selector = String.join(",",
                "id", "bizbillentity.number", "bizbillid", "bizbillentryid",
                "invoiceplanentry.id",
                "invoiceplanentry.invoiceamount",
                "invoiceplanentry.islocked",
                "invoiceplanentry." + fieldKey
        );

        DynamicObject[] plans = BusinessDataServiceHelper.load("msbd_invoiceplan", selector, filter.toArray());
        // With no matching plan the nets are dropped apart from a warning. doWriteBack still
        // writes the ledger afterwards.
        if (plans == null || plans.length == 0) {
            logger.warn("updateInvoicePlanFields({})：未找到匹配的开票计划", operateType);
            return;
        }

        List<DynamicObject> toSave = new ArrayList<>();
        StringBuilder errorMessages = new StringBuilder();
        for (DynamicObject plan : plans) {
            // A plan without a referenced entity cannot form a srcKey and is left unchanged.
            DynamicObject bizEntityObj = plan.getDynamicObject("bizbillentity");
            if (bizEntityObj == null) {
                continue;
            }
            String entityNumber = bizEntityObj.getString("number");
            long billId = plan.getLong("bizbillid");
            long entryId = plan.getLong("bizbillentryid");
            String srcKey = entityNumber + "_" + billId + "_" + entryId;

            BigDecimal netDelta = srcKeyToNetDelta.get(srcKey);
            // A zero net, such as a SAVE repeating the ledger amount, saves nothing for this plan.
            if (netDelta == null || netDelta.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }

            DynamicObjectCollection planEntries = plan.getDynamicObjectCollection("invoiceplanentry");
            if (planEntries == null || planEntries.isEmpty()) {
                continue;
            }

            // SAVE + 正向调增（net > 0）：校验调增后合计不超过开票金额合计
            if ("SAVE".equals(operateType) && netDelta.compareTo(BigDecimal.ZERO) > 0) {
                // 只把未锁定分录的 fieldKey / invoiceamount 计入，与 allocateDelta 的分摊口径一致
                BigDecimal currentTotal = BigDecimal.ZERO;
                // Only unlocked entries count, so locked entries neither use up nor add to the
                // allowed total.
                BigDecimal maxTotal = BigDecimal.ZERO;
                for (DynamicObject pe : planEntries) {
                    if (pe.getBoolean("islocked")) {
                        continue;
                    }
                    BigDecimal cur = pe.getBigDecimal(fieldKey);
                    BigDecimal inv = pe.getBigDecimal("invoiceamount");
                    currentTotal = currentTotal.add(cur == null ? BigDecimal.ZERO : cur);
                    maxTotal = maxTotal.add(inv == null ? BigDecimal.ZERO : inv);
                }
                // Example: unlocked invoiceamount 1000 and 500, current total 1200 and net 400
                // give 1600 > 1500, so a message is appended. Allocation still runs, but the throw
                // below prevents saving.
                if (currentTotal.add(netDelta).compareTo(maxTotal) > 0) {
                    errorMessages.append(ResManager.loadKDString(
                                    "上游单据的关联应收金额不允许超过开票金额，请确认。",
                                "SM-W-253724", "mpscmm-msbd-mservice", new Object[0]));
                }
            }

            // 仅对未锁定分录分配；全部锁定时 allocateDelta 内部 warn 后返回
            allocateDelta(planEntries, fieldKey, netDelta);
            // The plan is saved even if all its entries are locked and allocateDelta changed
            // nothing.
            toSave.add(plan);
        }

        // The messages are thrown only after every plan has been examined and before any save, so
        // one failing plan stops all plans in the call from being saved.
        if (errorMessages.length() > 0) {
            throw new RuntimeException(errorMessages.toString());
        }
        if (!toSave.isEmpty()) {
            // All changed plans are saved in one update call inside the transaction opened by
            // writeBack.
            SaveServiceHelper.update(toSave.toArray(new DynamicObject[0]));
            logger.info("updateInvoicePlanFields({})：更新开票计划{}条", fieldKey, toSave.size());
        }
    }

    /**
     * 按 netDelta 在开票计划分录间分摊：
     * <ol>
     *   <li>islocked=true 的分录跳过，未锁定分录保持原顺序；</li>
     *   <li>正数：顺序分摊，每条分录以 {@code max(0, invoiceamount − current)} 为上限，
     *       最后一条未锁定分录承接剩余额；</li>
     *   <li>负数：从后向前逐条回退，单条回退额不超过该条当前值；</li>
     *   <li>没有未锁定分录时 warn 后直接返回。</li>
     * </ol>
     *
     */
    private void allocateDelta(DynamicObjectCollection planEntries, String fieldKey, BigDecimal netDelta) {
        // This check guards direct calls; updateInvoicePlanFields already skips zero nets.
        if (netDelta == null || netDelta.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        // 过滤掉已锁定的分录
        List<DynamicObject> unlockedEntries = new ArrayList<>(planEntries.size());
        // Unlocked entries keep their collection order, which fixes the order of filling and of
        // reversing.
        for (DynamicObject pe : planEntries) {
            if (!pe.getBoolean("islocked")) {
                unlockedEntries.add(pe);
            }
        }
        // If every entry is locked, the whole net is lost for this plan apart from the warning.
        if (unlockedEntries.isEmpty()) {
            logger.warn("allocateDelta: 无解锁的开票计划分录可反写，netDelta={}", netDelta);
            return;
        }

        // Positive nets fill from the first entry onward, and negative nets are taken back from
        // the last entry.
        if (netDelta.compareTo(BigDecimal.ZERO) > 0) {
            // 正数：顺序填充，受每条分录 invoiceamount − current 上限约束
            allocateAdd(unlockedEntries, fieldKey, netDelta);
        } else {
            // 负数：从后向前回退 fieldKey 值
            allocateSubtract(unlockedEntries, fieldKey, netDelta.abs());
        }
    }

    /** 分摊 +delta：按每条分录 invoiceamount − current 的上限裕量顺序填充，最后一条承接剩余额 */
    private void allocateAdd(List<DynamicObject> planEntries, String fieldKey, BigDecimal absDelta) {
        // All entries here are unlocked, so the last one in the list is the last unlocked entry.
        int size = planEntries.size();
        BigDecimal remaining = absDelta;
        // The loop ends early once the amount is used up, so later entries stay untouched.
        for (int i = 0; i < size && remaining.compareTo(BigDecimal.ZERO) > 0; i++) {
            DynamicObject planEntry = planEntries.get(i);
            BigDecimal current = planEntry.getBigDecimal(fieldKey);
            if (current == null) {
                current = BigDecimal.ZERO;
            }
            BigDecimal addAmount;
            if (i < size - 1) {
                // 非最后一条：先按自身 invoiceamount − current 的上限裕量截断
                BigDecimal invoiceAmount = planEntry.getBigDecimal("invoiceamount");
                if (invoiceAmount == null) {
                    invoiceAmount = BigDecimal.ZERO;
                }
                // Room is invoiceamount minus current, floored at zero. An entry already above its
                // invoice amount receives nothing unless it is the last one.
                BigDecimal capacity = invoiceAmount.subtract(current).max(BigDecimal.ZERO);
                addAmount = capacity.min(remaining);
            } else {
                // 最后一条：剩余全部填充（可能超过该条 invoiceamount）
                addAmount = remaining;
            }
            // An entry with no room keeps its value and is not set.
            if (addAmount.compareTo(BigDecimal.ZERO) != 0) {
                planEntry.set(fieldKey, current.add(addAmount));
                remaining = remaining.subtract(addAmount);
            }
        }
    }

    /**
     * 分摊 -absDelta：从后向前逐条回退分录的 fieldKey 值，单条回退额不超过该条当前值（不回退到负数）。
     *
     * <p>入参 planEntries 已由 {@link #allocateDelta} 过滤掉锁定分录。
     * 全部回退到 0 仍有剩余时只记录 warn。</p>
     *
     */
    private void allocateSubtract(List<DynamicObject> planEntries, String fieldKey, BigDecimal absDelta) {
        int size = planEntries.size();
        BigDecimal remaining = absDelta;
        // Example: currents 100 and 50 with a reduction of 80 leave the second at 0 and the first
        // at 70, since the 30 still owed after the second entry comes off the first.
        for (int i = size - 1; i >= 0 && remaining.compareTo(BigDecimal.ZERO) > 0; i--) {
            DynamicObject planEntry = planEntries.get(i);
            BigDecimal current = planEntry.getBigDecimal(fieldKey);
            if (current == null) {
                current = BigDecimal.ZERO;
            }
            // 本条可回退额：当前值（负值按 0）与剩余额取较小
            BigDecimal canSub = current.max(BigDecimal.ZERO).min(remaining);
            if (canSub.compareTo(BigDecimal.ZERO) != 0) {
                planEntry.set(fieldKey, current.subtract(canSub));
                remaining = remaining.subtract(canSub);
            }
        }
        // The remainder is neither carried over nor reported to the caller, so the plan total then
        // ends higher than the sum of the nets applied.
        if (remaining.compareTo(BigDecimal.ZERO) > 0) {
            // 所有分录都回退到 0 仍有剩余：以现有结果为准，不继续向负数侵入
            logger.warn("allocateSubtract: 冲减额超过里程碑已填充总额，剩余未冲减={}，已对0兜底", remaining);
        }
    }

    // ===================================================================
    // 回写记录表操作（DB 直接，scm 路由）
    // ===================================================================

    protected Map<RecKey, RecRow> queryExistingRecords(Set<RecKey> keys, String opGroup) {
        // Returns only rows whose full five-part key is among the requested keys, keyed the same
        // way for lookup in doWriteBack.
        Map<RecKey, RecRow> map = new HashMap<>();
        if (keys.isEmpty()) {
            return map;
        }

        // The SQL narrows by group and source entry id only. The exact key match is done in Java
        // below.
        Set<Long> srcEntryIds = new HashSet<>(keys.size());
        for (RecKey k : keys) {
            srcEntryIds.add(k.srcEntryId);
        }

        StringBuilder sql = new StringBuilder();
        sql.append("SELECT fid, fbizbillentity, fsrcbillid, fsrcentryid, ftargetbillid, ftargetentryid, foptype, fdeltaamount ")
           .append("FROM ").append(REC_TABLE)
           .append(" WHERE fopgroup = '").append(opGroup).append("'")
           .append(" AND fsrcentryid IN (");
        // The ids are longs written straight into a comma-separated IN list; keys is non-empty
        // here, so the list is never empty.
        int idx = 0;
        for (Long id : srcEntryIds) {
            if (idx > 0) {
                sql.append(',');
            }
            sql.append(id);
            idx++;
        }
        sql.append(")");

        DataSet ds = DB.queryDataSet("InvPlanWBRec.query", ROUTE, sql.toString());
        try {
            while (ds.hasNext()) {
                Row row = ds.next();
                RecKey key = new RecKey(
                        row.getString("fbizbillentity"),
                        row.getLong("fsrcbillid"),
                        row.getLong("fsrcentryid"),
                        row.getLong("ftargetbillid"),
                        row.getLong("ftargetentryid"));
                // Rows of the same source entry but another entity, bill or target are dropped, so
                // they are neither updated nor treated as orphans.
                if (!keys.contains(key)) {
                    continue;
                }
                RecRow rec = new RecRow();
                rec.id = row.getLong("fid");
                rec.opType = row.getString("foptype");
                rec.signedAmount = row.getBigDecimal("fdeltaamount");
                map.put(key, rec);
            }
        } finally {
            // The DataSet is closed in finally, so a failed row read does not leave it open.
            ds.close();
        }
        return map;
    }

    /**
     * 覆写型（ARJOIN / RECAMT）用：按 targetBillId 集合查询同 opGroup 的所有记录行。
     *
     * <p>与 {@link #queryExistingRecords} 的区别是：这里不限定 srcEntryId，
     * 同一目标单据的已有记录可能跨不同 srcEntry，需要一并查出，
     * 以便识别本次入参中已不存在的旧记录。</p>
     */
    protected Map<RecKey, RecRow> queryExistingRecordsByTargetBill(Set<Long> targetBillIds, String opGroup) {
        // Returns every ledger row of the group under the given target bills, whatever their
        // source, keyed by the full five-part key.
        Map<RecKey, RecRow> map = new HashMap<>();
        if (targetBillIds == null || targetBillIds.isEmpty()) {
            return map;
        }
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT fid, fbizbillentity, fsrcbillid, fsrcentryid, ftargetbillid, ftargetentryid, foptype, fdeltaamount ")
           .append("FROM ").append(REC_TABLE)
           .append(" WHERE fopgroup = '").append(opGroup).append("'")
           .append(" AND ftargetbillid IN (");
        int idx = 0;
        // The target bill ids are joined into the IN list the same way as source entry ids above;
        // the set was checked non-empty.
        for (Long id : targetBillIds) {
            if (idx > 0) {
                sql.append(',');
            }
            sql.append(id);
            idx++;
        }
        sql.append(")");
        DataSet ds = DB.queryDataSet("InvPlanWBRec.queryByTarget", ROUTE, sql.toString());
        try {
            while (ds.hasNext()) {
                Row row = ds.next();
                RecKey key = new RecKey(
                        row.getString("fbizbillentity"),
                        row.getLong("fsrcbillid"),
                        row.getLong("fsrcentryid"),
                        row.getLong("ftargetbillid"),
                        row.getLong("ftargetentryid"));
                RecRow rec = new RecRow();
                rec.id = row.getLong("fid");
                rec.opType = row.getString("foptype");
                rec.signedAmount = row.getBigDecimal("fdeltaamount");
                // If the table holds two rows with one key, the later one read replaces the
                // earlier one in the map.
                map.put(key, rec);
            }
        } finally {
            ds.close();
        }
        return map;
    }

    /**
     * UPSERT 回写记录表。
     *
     * @param newContribMap key=定位键，value=要落库的 recordAmount
     *        - 累计型：= 已有值 + 本次增量
     *        - 覆写型：= 本次入参金额，DELETE/UNAUDIT 时为 0（见 doWriteBack）
     * @param existingMap 本次写回前的已有记录（用 id 定位更新）
     */
    private void upsertRecords(String operateType, String opGroup, Map<RecKey, BigDecimal> newContribMap,
                               Map<RecKey, RecRow> existingMap) {
        if (newContribMap.isEmpty()) {
            return;
        }
        // Inserted and updated rows in one call share the same create and modify time.
        Timestamp now = new Timestamp(System.currentTimeMillis());
        List<Object[]> insertParams = new ArrayList<>();
        List<Object[]> updateParams = new ArrayList<>();
        for (Map.Entry<RecKey, BigDecimal> entry : newContribMap.entrySet()) {
            RecKey k = entry.getKey();
            BigDecimal newContrib = entry.getValue();
            RecRow old = existingMap.get(k);

            // Matching is by key against the pre-call snapshot; the update itself targets the row
            // by its id.
            if (old == null) {
                // 不存在且金额为 0 时不插入
                if (newContrib.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                // New rows get a generated id, which later updates and deletes use.
                long fid = ID.genLongId();
                // Order must match the INSERT column list below: id, the five key parts,
                // operation, group, amount, then created and modified times.
                insertParams.add(new Object[]{
                        fid, k.bizBillEntity, k.srcBillId, k.srcEntryId,
                        k.targetBillId, k.targetEntryId,
                        operateType, opGroup, newContrib, now, now
                });
            } else {
                // An existing row is updated even to zero, e.g. after DELETE or UNAUDIT, so the
                // row stays with amount 0 instead of being removed. Order matches the SET list,
                // with the id last.
                updateParams.add(new Object[]{
                        operateType, newContrib, now, old.id
                });
            }
        }
        if (!insertParams.isEmpty()) {
            String insSql = "INSERT INTO " + REC_TABLE
                    + "(fid, fbizbillentity, fsrcbillid, fsrcentryid, ftargetbillid, ftargetentryid, "
                    + "foptype, fopgroup, fdeltaamount, fcreatetime, fmodifytime) "
                    + "VALUES(?,?,?,?,?,?,?,?,?,?,?)";
            // Inserts and updates each run as one batch on the shared route.
            DB.executeBatch(ROUTE, insSql, insertParams);
        }
        if (!updateParams.isEmpty()) {
            // 按 fid 更新操作类型、金额与修改时间
            String updSql = "UPDATE " + REC_TABLE
                    + " SET foptype=?, fdeltaamount=?, fmodifytime=? WHERE fid=?";
            DB.executeBatch(ROUTE, updSql, updateParams);
        }
    }

    /**
     * Deletes ledger rows by id in one batch; doWriteBack passes the orphan rows found for the
     * snapshot groups.
     */
    private void deleteRecords(List<Long> recIds) {
        if (recIds == null || recIds.isEmpty()) {
            return;
        }
        List<Object[]> params = new ArrayList<>(recIds.size());
        for (Long id : recIds) {
            params.add(new Object[]{id});
        }
        String delSql = "DELETE FROM " + REC_TABLE + " WHERE fid = ?";
        DB.executeBatch(ROUTE, delSql, params);
        logger.info("deleteRecords: removed {} orphan write-back records", recIds.size());
    }

    // ===================================================================
    // 工具方法
    // ===================================================================

    private static String getFieldKey(String operateType) {
        // A forward operation and its reverse share one plan field, so the reverse adjusts the
        // same amount the forward wrote.
        switch (operateType) {
            case "SAVE":
            case "DELETE":
                return "arjoinamount";
            case "AUDIT":
            case "UNAUDIT":
                return "recamount";
            case "INVOICE":
            case "UNINVOICE":
                return "invoicedamount";
            default:
                return null;
        }
    }

    /**
     * Must stay paired with getFieldKey. The group selects the ledger rows and the accumulate or
     * snapshot model, while the field selects the plan value those rows drive.
     */
    private static String getOpGroup(String operateType) {
        switch (operateType) {
            case "SAVE":
            case "DELETE":
                return "ARJOIN";
            case "AUDIT":
            case "UNAUDIT":
                return "RECAMT";
            case "INVOICE":
            case "UNINVOICE":
                return "INVOICED";
            default:
                return null;
        }
    }

    /**
     * Identity of one ledger row and one input item: entity, source bill and entry, target bill
     * and entry. Its value equality lets maps match items, ledger rows and orphans.
     */
    protected static class RecKey {
        final String bizBillEntity;
        final long srcBillId;
        final long srcEntryId;
        final long targetBillId;
        final long targetEntryId;

        RecKey(String bizBillEntity, long srcBillId, long srcEntryId,
               long targetBillId, long targetEntryId) {
            this.bizBillEntity = bizBillEntity;
            this.srcBillId = srcBillId;
            this.srcEntryId = srcEntryId;
            this.targetBillId = targetBillId;
            this.targetEntryId = targetEntryId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof RecKey)) {
                return false;
            }
            RecKey k = (RecKey) o;
            // The long parts are compared first; the entity is compared with Objects.equals, so a
            // null entity on both sides still matches.
            return srcBillId == k.srcBillId
                    && srcEntryId == k.srcEntryId
                    && targetBillId == k.targetBillId
                    && targetEntryId == k.targetEntryId
                    && Objects.equals(bizBillEntity, k.bizBillEntity);
        }

        @Override
        public int hashCode() {
            // Hashes exactly the fields that equals compares, keeping HashMap and LinkedHashMap
            // lookups consistent.
            return Objects.hash(bizBillEntity, srcBillId, srcEntryId, targetBillId, targetEntryId);
        }
    }

    /** 已有回写记录的快照 */
    protected static class RecRow {
        /**
         * The ledger row id, used as the WHERE key for updates and deletes.
         */
        long id;
        String opType;
        /** INVOICED: 累计值；ARJOIN/RECAMT: 最近一次写入的快照值 */
        BigDecimal signedAmount;
    }
}
