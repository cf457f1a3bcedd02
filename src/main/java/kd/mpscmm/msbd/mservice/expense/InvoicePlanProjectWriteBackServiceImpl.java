/*
 * Updates the project, WBS and milepost references on invoice plan entries (msbd_invoiceplan) and
 * clears their lock flag, through three service calls. The project/WBS path groups the requests by
 * source entity and bill and loads the source bills once. It rejects the whole batch if any bill
 * is in change, if a bill with project/WBS in its receipt dimension has received money and gets a
 * different value, or if a differing contract or order is linked to the other type. Otherwise it
 * writes the new values to the source bills, recalculating the amount plan when the receipt
 * dimension holds project or WBS, and then to the matching invoice plans, all in one transaction.
 * The milestone path only checks the change status of the source bills before it rewrites milepost
 * and invoice date. The validation helpers return a StringBuilder; when it is not empty, it holds
 * the localized error that callers put under errorMsg.
 */
package kd.mpscmm.msbd.mservice.expense;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.business.helper.AmountPlanContextHelper;
import kd.mpscmm.msbd.business.helper.AmountPlanHelper;
import kd.mpscmm.msbd.mservice.api.expense.InvoicePlanProjectWriteBackService;

/**
 * 开票计划行项目号/WBS批量更新服务 实现类
 * <p>
 * 提供开票计划关联的项目号和WBS的批量更新、批量解锁和里程碑更新功能。 批量更新路径会同步反写上游业务单据（销售合同、销售订单等）的项目号和WBS。
 * 如果上下游项目号/WBS不一致，则进行报错提示，不允许进行归集。
 *
 */
public class InvoicePlanProjectWriteBackServiceImpl implements InvoicePlanProjectWriteBackService {

    /**
     * Shared logger; the public methods log their request parameters at info on entry and log
     * failures with the full parameters.
     */
    private static final Log logger = LogFactory.getLog(InvoicePlanProjectWriteBackServiceImpl.class);

    /**
     * Entity names compared with the name resolved from metadata; only these two source types
     * produce change, receipt and link error messages.
     */
    private static final String ENTITY_SAL_CONTRACT = "conm_salcontract";
    private static final String ENTITY_SAL_ORDER = "sm_salorder";
    /**
     * Keys read from source bills: the receipt dimension reference, the bill entry collection, and
     * the received and pre-received amounts on each entry.
     */
    private static final String FIELD_REC_DIMENSION = "recdimension";
    private static final String ENTRY_BILLENTRY = "billentry";
    private static final String FIELD_RECAMT = "recamt";
    private static final String FIELD_PRERECAMT = "prerecamt";
    /**
     * Keys inside the mapping returned by the dimension service: the matentry sub-map, and the two
     * members whose presence marks a bill as having a project or WBS dimension.
     */
    private static final String DIM_MAP_KEY_MAT_ENTRY = "matentry";
    private static final String DIM_MEMBER_PROJECT = "bd_project";
    private static final String DIM_MEMBER_WBS = "bd_wbs";

    /**
     * 批量更新开票计划分录中的项目号/WBS 同时反写上游业务单据（销售合同、销售订单等）的项目号和WBS，
     * 变更中的单据不允许更新。如果上游单据已收款，且与开票计划中的项目号/WBS不一致，则报错提示，不允许更新。
     *
     * @param params
     *            更新参数列表，每个Map包含 bizBillEntity, srcBillId, srcEntryId，
     *            以及可选的 projectId, wbsId, milepostId
     * @return 批量更新结果，success为true表示全部成功，errorMsg为错误信息
     */
    @Override
    public Map<String, Object> batchUpdateProjectAndWbs(List<Map<String, Object>> params) {
        logger.info("开票计划行批量更新项目号/WBS，params：{}", params);
        // The result map holds at most success and errorMsg.
        Map<String, Object> result = new HashMap<>(4);
        // Null or empty input is a no-op reported as success, and no transaction is opened.
        if (params == null || params.isEmpty()) {
            result.put("success", true);
            return result;
        }

        // Every save below, including the source bill saves made inside
        // updateSrcBillEntryProjectAndWbs, runs within this transaction handle, so markRollback in
        // either failure branch undoes them all.
        try (TXHandle tx = TX.required()) {
            // Any exception is caught here, marks rollback and returns success false with the
            // exception message. This includes a ClassCastException from an id not passed as Long.
            try {
                // 按 srcBillId -> (srcEntryId -> params) 构建映射
                Map<Long, Map<Long, Map<String, Object>>> srcBillEntryMap = new HashMap<>(params.size());
                for (Map<String, Object> p : params) {
                    // The cast unboxes Object to long, so srcBillId and srcEntryId must be present
                    // as Long. A missing key gives a NullPointerException and an Integer gives a
                    // ClassCastException, and both end in the catch below. A repeated bill/entry
                    // pair keeps the later parameter map.
                    long srcBillId = (long)p.get("srcBillId");
                    long srcEntryId = (long)p.get("srcEntryId");
                    srcBillEntryMap.computeIfAbsent(srcBillId, k -> new HashMap<>()).put(srcEntryId, p);
                }

                // 校验并更新上游业务单据的项目号和WBS
                StringBuilder errorMsg = updateSrcBillEntryProjectAndWbs(params, srcBillEntryMap);
                // The checks fail before any plan is touched. No source bill is saved in that case
                // either, because updateSrcBillEntryProjectAndWbs returns its errors before its
                // save step.
                if (errorMsg.length() > 0) {
                    tx.markRollback();
                    result.put("success", false);
                    result.put("errorMsg", errorMsg.toString());
                    return result;
                }

                // 收集来源分录ID，加载对应的开票计划
                Set<Long> srcEntryIds = new HashSet<>(params.size());
                for (Map<String, Object> p : params) {
                    srcEntryIds.add((long)p.get("srcEntryId"));
                }
                // Plans are filtered on entry id only. The index key below also includes entity
                // number and bill id, so a plan loaded for a matching entry id under another
                // entity or bill is not updated.
                QFilter filter = new QFilter("bizbillentryid", "in", srcEntryIds);
                // Only the fields needed to rewrite project, invoice date, milepost and WBS on
                // each plan entry are loaded, and the plans are later written back with update.
                DynamicObject[] plans = BusinessDataServiceHelper.load("msbd_invoiceplan",
                    "id,bizbillentity,bizbillid,bizbillentryid,invoiceplanentry.project,"
                        + "invoiceplanentry.invoicedate,invoiceplanentry.milepost,invoiceplanentry.wbs",
                    filter.toArray());
                // Finding no plan for any entry still counts as success; the source bill updates
                // already made in this transaction are kept.
                if (plans == null || plans.length == 0) {
                    result.put("success", true);
                    logger.info("没有开票计划，批量更新成功，共{}条", params.size());
                    return result;
                }

                // 构建 bizBillEntity_bizbillid_bizbillentryid -> 开票计划 映射
                Map<String, List<DynamicObject>> planIndex = new HashMap<>(plans.length);
                // The entity reference's number must equal the bizBillEntity string that callers
                // pass. Example: a plan for sm_salorder bill 100, entry 200 gets the key
                // sm_salorder_100_200.
                for (DynamicObject plan : plans) {
                    String bizBillEntity = plan.getDynamicObject("bizbillentity").getString("number");
                    long billId = plan.getLong("bizbillid");
                    long entryId = plan.getLong("bizbillentryid");
                    String key = bizBillEntity + "_" + billId + "_" + entryId;
                    planIndex.computeIfAbsent(key, k -> new ArrayList<>()).add(plan);
                }
                List<DynamicObject> toSave = new ArrayList<>(plans.length);
                // Each parameter map is applied to every plan indexed under its key and to every
                // entry of those plans, not to a single entry.
                for (Map<String, Object> p : params) {
                    String bizBillEntity = (String) p.get("bizBillEntity");
                    long srcBillId = (long)p.get("srcBillId");
                    long srcEntryId = (long)p.get("srcEntryId");
                    String key = bizBillEntity + "_" + srcBillId + "_" + srcEntryId;
                    List<DynamicObject> matched = planIndex.get(key);
                    // A parameter with no matching plan is skipped; only the log line records it.
                    if (matched == null || matched.isEmpty()) {
                        logger.info("item无匹配计划，key={}", key);
                        continue;
                    }
                    for (DynamicObject bizDobj : matched) {
                        DynamicObjectCollection planEntryCollection = bizDobj.getDynamicObjectCollection("invoiceplanentry");
                        for (DynamicObject planEntry : planEntryCollection) {
                            // 仅更新参数中包含的字段
                            if (p.containsKey("projectId")) {
                                // When the key is present, null or 0 clears the reference. A
                                // nonzero id sets a reference object carrying only the id and
                                // stamps invoicedate with the current time. Example: {projectId:
                                // 0} clears project and leaves invoicedate unchanged.
                                Long projectId = (Long)p.get("projectId");
                                if (projectId != null && projectId != 0L) {
                                    DynamicObject project = BusinessDataServiceHelper.newDynamicObject("bd_project");
                                    project.set("id", projectId);
                                    planEntry.set("project", project);
                                    // 不为空时更新开票日期为当前日期
                                    planEntry.set("invoicedate", new Date());
                                } else {
                                    planEntry.set("project", null);
                                }
                            }
                            // WBS follows the same present-key rule as project; any nonzero id
                            // among the three fields restamps invoicedate.
                            if (p.containsKey("wbsId")) {
                                Long wbsId = (Long)p.get("wbsId");
                                if (wbsId != null && wbsId != 0L) {
                                    DynamicObject wbs = BusinessDataServiceHelper.newDynamicObject("bd_wbs");
                                    wbs.set("id", wbsId);
                                    planEntry.set("wbs", wbs);
                                    // 不为空时更新开票日期为当前日期
                                    planEntry.set("invoicedate", new Date());
                                } else {
                                    planEntry.set("wbs", null);
                                }
                            }
                            if (p.containsKey("milepostId")) {
                                Long milepostId = (Long)p.get("milepostId");
                                if (milepostId != null && milepostId != 0L) {
                                    // Milepost references pmts_task; as with project and WBS, only
                                    // the id is set on the new object.
                                    DynamicObject milepost = BusinessDataServiceHelper.newDynamicObject("pmts_task");
                                    milepost.set("id", milepostId);
                                    planEntry.set("milepost", milepost);
                                    // 不为空时更新开票日期为当前日期
                                    planEntry.set("invoicedate", new Date());
                                } else {
                                    planEntry.set("milepost", null);
                                }
                            }
                        }
                        toSave.add(bizDobj);
                    }
                }

                // 批量保存
                if (!toSave.isEmpty()) {
                    // Plans are written in one batch update call; nothing is written when no
                    // parameter matched a plan.
                    SaveServiceHelper.update(toSave.toArray(new DynamicObject[0]));
                    logger.info("批量更新成功，共{}条", toSave.size());
                }
                // Success is set only after the save returns, so an exception from the save takes
                // the catch path instead.
                result.put("success", true);
            } catch (Exception e) {
                // Rolling back here also discards the source bill updates and amount plan
                // recalculations made earlier in the same transaction.
                tx.markRollback();
                logger.error("批量更新失败，params=" + params, e);
                result.put("success", false);
                result.put("errorMsg", e.getMessage());
            }
        }
        return result;
    }

    /**
     * 根据分录ID批量解锁开票计划分录 根据分录ID查询，循环分录后按id命中解锁；未找到则直接返回成功。
     *
     * @param entryIds
     *            分录ID列表
     * @return 是否成功
     */
    @Override
    public boolean batchUnlockByEntryIds(List<Long> entryIds) {
        // A null or empty list returns true without querying.
        if (entryIds == null || entryIds.isEmpty()) {
            return true;
        }
        try {
            logger.info("开票计划行批量解锁params，entryIds:{}", entryIds);
            // 根据 分录id 查询对应的开票计划
            QFilter filter = new QFilter("invoiceplanentry.id", "in", entryIds);
            DynamicObject[] plans = BusinessDataServiceHelper.load("msbd_invoiceplan",
                "id,invoiceplanentry.id,invoiceplanentry.islocked", filter.toArray());
            // Ids with no plan are not an error; the call returns true.
            if (plans == null || plans.length == 0) {
                logger.info("未找到匹配的开票计划，entryIds={}", entryIds);
                return true;
            }
            // 遍历开票计划，按分录ID解锁
            List<DynamicObject> toSave = new ArrayList<>(plans.length);
            for (DynamicObject plan : plans) {
                DynamicObjectCollection entryCollection = plan.getDynamicObjectCollection("invoiceplanentry");
                boolean changed = false;
                // entryIds.contains boxes the entry id, so matching is by Long value, with a
                // linear scan of the list for each entry.
                for (DynamicObject entry : entryCollection) {
                    if (entryIds.contains(entry.getLong("id"))) {
                        entry.set("islocked", false);
                        changed = true;
                    }
                }
                // Only plans with at least one unlocked entry are saved.
                if (changed) {
                    toSave.add(plan);
                }
            }
            // 保存数据
            if (!toSave.isEmpty()) {
                SaveServiceHelper.update(toSave.toArray(new DynamicObject[0]));
                logger.info("批量解锁成功，共{}条开票计划", toSave.size());
            }
        } catch (Exception e) {
            // Any exception, including one from the save, is logged and reported as false instead
            // of propagating.
            logger.error("批量解锁失败，entryIds=" + entryIds, e);
            return false;
        }
        return true;
    }

    /**
     * 批量更新开票计划分录中的里程碑字段，更新前校验上游单据是否处于变更中
     *
     * @param params
     *            待更新参数列表，每个Map为 分录ID -> 里程碑ID
     * @return 批量更新结果，success为true表示全部成功，errorMsg为错误信息
     */
    @Override
    public Map<String, Object> batchUpdateMilestone(List<Map<Long, Long>> params) {
        logger.info("批量更新开票计划里程碑params，items:{}", params);
        Map<String, Object> result = new HashMap<>(4);

        // A null or empty list is reported as success without querying.
        if (params == null || params.isEmpty()) {
            result.put("success", true);
            return result;
        }
        // All parameter maps are flattened into one map from entry id to milepost id, and a
        // repeated entry id keeps the value from the later map. Example: [{11:5}, {12:0}, {11:7}]
        // yields {11:7, 12:0}.
        Map<Long, Long> entryMilepostMap = new HashMap<>(params.size() * 2);
        for (Map<Long, Long> p : params) {
            p.forEach((entryId, milepostId) -> {
                entryMilepostMap.put(entryId, milepostId);
            });
        }
        // Plans are found by entry id, so callers do not need to name the source bill.
        QFilter filter = new QFilter("invoiceplanentry.id", "in", entryMilepostMap.keySet());
        DynamicObject[] plans = BusinessDataServiceHelper.load("msbd_invoiceplan",
            "id,bizbillentity,bizbillid,invoiceplanentry.id,"
                + "invoiceplanentry.milepost,invoiceplanentry.invoicedate",
            filter.toArray());

        // Unlike the project/WBS path, finding no plan at all is reported as failure, with the
        // localized not-found message.
        if (plans == null || plans.length == 0) {
            logger.warn("未找到匹配的开票计划，entryIds={}", entryMilepostMap.keySet());
            result.put("success", false);
            String message =
                ResManager.loadKDString("未找到匹配的开票计划。", "MSBD-W-266100", "mpscmm-msbd-mservice");
            result.put("errorMsg", message);
            return result;
        }
        // 修改时进行变更状态校验
        StringBuilder errorMsg = validateSrcBillChangeStatus(plans);
        // A source bill in change status blocks the whole batch before any entry is modified.
        if (errorMsg.length() > 0) {
            result.put("success", false);
            result.put("errorMsg", errorMsg.toString());
            logger.warn("批量更新里程碑失败，errorMsg={}", errorMsg.toString());
            return result;
        }

        // Maps each requested entry id to the plans that contain it. It is built once so the loop
        // below does not rescan every plan for each id.
        Map<Long, List<DynamicObject>> entryPlanIndex = new HashMap<>(entryMilepostMap.size());
        for (DynamicObject bizDobj : plans) {
            DynamicObjectCollection entrys = bizDobj.getDynamicObjectCollection("invoiceplanentry");
            for (DynamicObject entry : entrys) {
                long eid = entry.getLong("id");
                // 只有需要更新的分录才添加到索引中
                if (entryMilepostMap.containsKey(eid)) {
                    entryPlanIndex.computeIfAbsent(eid, k -> new ArrayList<>()).add(bizDobj);
                }
            }
        }
        // Plans are collected in a set because several requested entries can belong to the same
        // plan.
        Set<DynamicObject> toSave = new HashSet<>();
        Set<Long> errorEntryIds = new HashSet<>(16);
        for (Map.Entry<Long, Long> mapping : entryMilepostMap.entrySet()) {
            Long entryId = mapping.getKey();
            Long milepostId = mapping.getValue();
            List<DynamicObject> matchedPlans = entryPlanIndex.get(entryId);
            // An entry id found in no loaded plan is recorded. Any such id fails the whole call
            // below, after the in-memory edits but before saving.
            if (matchedPlans == null || matchedPlans.isEmpty()) {
                errorEntryIds.add(entryId);
                continue;
            }
            for (DynamicObject plan : matchedPlans) {
                DynamicObjectCollection entryCollection = plan.getDynamicObjectCollection("invoiceplanentry");
                for (DynamicObject planEntry : entryCollection) {
                    // entryId is a Long and getLong returns a primitive, so equals compares them
                    // by value after boxing.
                    if (entryId.equals(planEntry.getLong("id"))) {
                        // Null or 0 clears the milepost. Unlike the project/WBS path, invoicedate
                        // is set to the current time whether the milepost is set or cleared.
                        if (milepostId != null && milepostId != 0L) {
                            DynamicObject milepost = BusinessDataServiceHelper.newDynamicObject("pmts_task");
                            milepost.set("id", milepostId);
                            planEntry.set("milepost", milepost);
                        } else {
                            planEntry.set("milepost", null);
                        }
                        // 更新开票日期为当前日期
                        planEntry.set("invoicedate", new Date());
                        toSave.add(plan);
                    }
                }
            }
        }
        // Failing here skips the save, so none of the in-memory edits to other entries are
        // persisted.
        if (!errorEntryIds.isEmpty()) {
            result.put("success", false);
            String message =
                ResManager.loadKDString("未找到匹配的开票计划。", "MSBD-W-266100", "mpscmm-msbd-mservice");
            result.put("errorMsg", message);
            logger.warn("未找到匹配的开票计划，entryIds: {}", errorEntryIds);
            return result;
        }
        // The plans are written in one update call, and only after every requested entry id was
        // found.
        if (!toSave.isEmpty()) {
            SaveServiceHelper.update(toSave.toArray(new DynamicObject[0]));
        }
        result.put("success", true);
        logger.info("批量更新里程碑完成，result={}", result);
        return result;
    }



    /**
     * 校验上游源单据是否处于变更中（changestatus=B） 按实体分组批量加载，仅返回"正在变更中"的错误信息
     */
    private StringBuilder validateSrcBillChangeStatus(DynamicObject[] plans) {
        // 按实体分组并去重 billId，避免重复查询
        Map<String, Set<Long>> entityBillIdsMap = new HashMap<>(4);
        // Plans are grouped by resolved entity name with duplicate bill ids removed, so each
        // entity is queried once. Example: three plans on sales order bills 1, 1 and 2 give
        // {sm_salorder: {1, 2}}.
        for (DynamicObject bizDobj : plans) {
            String bizBillEntity = bizDobj.getDynamicObject("bizbillentity").getString("number");
            long billId = bizDobj.getLong("bizbillid");
            // The bizbillentity number is resolved through metadata; if it has no entity type, it
            // is logged and its plans are not checked.
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(bizBillEntity);
            if (mainEntityType == null) {
                logger.warn("无法获取bizBillEntity={}对应的实体类型，跳过", bizBillEntity);
                continue;
            }
            String entityNumber = mainEntityType.getName();
            entityBillIdsMap.computeIfAbsent(entityNumber, k -> new HashSet<>()).add(billId);
        }

        StringBuilder errorMsg = new StringBuilder();
        for (Map.Entry<String, Set<Long>> entry : entityBillIdsMap.entrySet()) {
            String entityNumber = entry.getKey();
            Set<Long> billIds = entry.getValue();
            // Only id, billno and changestatus are loaded, and changestatus B is taken as "in
            // change".
            DynamicObject[] srcBills = BusinessDataServiceHelper.load(entityNumber,
                "id,billno,changestatus", new QFilter("id", "in", billIds).toArray());
            if (srcBills == null) {
                continue;
            }
            List<String> changingBillnos = new ArrayList<>();
            for (DynamicObject srcBill : srcBills) {
                if ("B".equals(srcBill.getString("changestatus"))) {
                    changingBillnos.add(srcBill.getString("billno"));
                }
            }
            // Messages exist only for sales contracts and sales orders. In-change bills of any
            // other entity are collected but add nothing to the error, so they do not block the
            // caller.
            if (!changingBillnos.isEmpty()) {
                // Bill numbers are joined with the enumeration comma into one message per entity,
                // and the contract and order messages are appended one after the other.
                String joinedBillnos = String.join("、", changingBillnos);
                if(ENTITY_SAL_CONTRACT.equals(entityNumber)) {
                    String message = ResManager.loadKDString("销售合同【{0}】正在变更中，请等变更完成后再操作。", "SM-W-530316", "mpscmm-msbd-mservice",
                        joinedBillnos);
                    errorMsg.append(message);
                }
                if(ENTITY_SAL_ORDER.equals(entityNumber)) {
                    String message = ResManager.loadKDString("销售订单【{0}】正在变更中，请等变更完成后再操作。", "SM-W-405375", "mpscmm-msbd-mservice",
                        joinedBillnos);
                    errorMsg.append(message);
                }
            }
        }
        // An empty builder means no bill in change was found.
        return errorMsg;
    }



    /**
     * 更新上游源单据的项目号和WBS 1. 按实体分组批量加载源单据及其分录，校验是否变更中 2. 获取收款维度中项目/WBS标识 3. 校验收款维度一致性（有收款时校验项目/WBS是否与入参一致）
     * 4. 校验上下游一致性（销售合同↔销售订单） 5. 收款维度不含项目/WBS的单据：直接更新 6. 收款维度含项目/WBS的单据：加载全量源单据，更新后重算收款计划
     */
    private StringBuilder updateSrcBillEntryProjectAndWbs(List<Map<String, Object>> params,
        Map<Long, Map<Long, Map<String, Object>>> srcBillEntryMap) {
        // The caller's map is used only for this emptiness check; the grouping below is rebuilt
        // from params with the entity name added.
        if (srcBillEntryMap.isEmpty()) {
            return new StringBuilder();
        }

        // 1. 按实体分组，每个实体下按 srcBillId -> (srcEntryId -> params) 分组
        Map<String, Map<Long, Map<Long, Map<String, Object>>>> entityGroupMap = new HashMap<>(4);
        // Parameters whose bizBillEntity has no metadata are left out of source bill processing,
        // but they still reach the invoice plan update in the caller.
        for (Map<String, Object> p : params) {
            String bizBillEntity = (String)p.get("bizBillEntity");
            long srcBillId = (long)p.get("srcBillId");
            long srcEntryId = (long)p.get("srcEntryId");
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(bizBillEntity);
            if (mainEntityType == null) {
                logger.warn("无法获取bizBillEntity={}对应的实体类型，跳过", bizBillEntity);
                continue;
            }
            // Groups are keyed by the metadata name, which is the value compared with the sales
            // contract and sales order constants.
            String entityNumber = mainEntityType.getName();
            entityGroupMap.computeIfAbsent(entityNumber, k -> new HashMap<>())
                .computeIfAbsent(srcBillId, k -> new HashMap<>()).put(srcEntryId, p);
        }

        // 2. 按实体批量加载源单据，合并变更校验
        StringBuilder errorMsg = new StringBuilder();
        Map<String, DynamicObject[]> entitySrcBillsCache = new HashMap<>(4);

        for (Map.Entry<String, Map<Long, Map<Long, Map<String, Object>>>> entityEntry : entityGroupMap.entrySet()) {
            String entityNumber = entityEntry.getKey();

            // 收集本实体所有 srcEntryId
            Set<Long> billEntryIds = new HashSet<>(params.size());
            for (Map<Long, Map<String, Object>> entryItemMap : entityEntry.getValue().values()) {
                billEntryIds.addAll(entryItemMap.keySet());
            }
            if (billEntryIds.isEmpty()) {
                continue;
            }

            // 批量加载源单据
            String selectFields =
                "id,billno,changestatus,recdimension,"
                    + "billentry.id,billentry.project,billentry.wbs,billentry.bizwbssrcenitiy,"
                    + "billentry.recamt,billentry.prerecamt";
            // The field list covers what the later steps need: change status, receipt dimension,
            // each entry's project and WBS, the WBS source marker, and the received and
            // pre-received amounts.
            DynamicObject[] srcBills = BusinessDataServiceHelper.load(entityNumber, selectFields,
                new QFilter("billentry.id", "in", billEntryIds).toArray());
            // An entity whose entries match no bill is left out of the cache, so the later checks
            // and saves ignore it.
            if (srcBills == null || srcBills.length == 0) {
                logger.info("实体{}未找到来源单据，billentry.id={}", entityNumber, billEntryIds);
                continue;
            }
            // 缓存加载结果，后续收款校验、上下游校验、更新、重算阶段直接复用
            entitySrcBillsCache.put(entityNumber, srcBills);

            // 变更校验：收集变更中的单据编号
            List<String> changingBillnos = new ArrayList<>();
            // The change check runs for every entity before anything returns, so one error can
            // list in-change contracts and orders together.
            for (DynamicObject srcBill : srcBills) {
                if ("B".equals(srcBill.getString("changestatus"))) {
                    changingBillnos.add(srcBill.getString("billno"));
                }
            }
            if (!changingBillnos.isEmpty()) {
                String joinedBillnos = String.join("、", changingBillnos);
                if (ENTITY_SAL_CONTRACT.equals(entityNumber)) {
                    String message = ResManager.loadKDString("销售合同【{0}】正在变更中，请等变更完成后再操作。", "SM-W-530316",
                        "mpscmm-msbd-mservice", joinedBillnos);
                    errorMsg.append(message);
                }
                if (ENTITY_SAL_ORDER.equals(entityNumber)) {
                    String message = ResManager.loadKDString("销售订单【{0}】正在变更中，请等变更完成后再操作。", "SM-W-405375", "mpscmm-msbd-mservice",
                        joinedBillnos);
                    errorMsg.append(message);
                }
            }
        }

        // 到此，所有源单据已加载并缓存，有变更中单据则直接返回错误
        if (errorMsg.length() > 0) {
            return errorMsg;
        }

        // 3. 批量获取 recdimension 对应的字段映射，构建单据级别的 dim 信息
        // 结构：entityNumber -> (billId -> boolean[2]{hasProj, hasWbs})
        Map<String, Map<Long, boolean[]>> billDimFlagMap = buildBillDimFlagMap(entitySrcBillsCache);

        // 4. 校验各实体组内收款维度一致性（使用缓存的源单据数据）
        StringBuilder rpError = validateRecPayDimensionConsistency(entityGroupMap, entitySrcBillsCache, billDimFlagMap);
        // The receipt check runs before the link check and each returns on its own, so a batch
        // failing both reports only the receipt message.
        if (rpError.length() > 0) {
            return rpError;
        }

        // 5. 校验上下游一致性（使用缓存的源单据数据）
        StringBuilder udError = validateUpDownStreamConsistency(entityGroupMap, entitySrcBillsCache, billDimFlagMap);
        // A link conflict also returns before any source bill is written.
        if (udError.length() > 0) {
            return udError;
        }

        // 6. 无 dim 字段的单据直接更新；有 dim 字段的单据按实体收集后重算 — 键：entityNumber -> 需重算的 srcBillId 集合
        Map<String, Set<Long>> recalcBillIdsMap = new HashMap<>(4);

        // A bill with no flags, or whose receipt dimension has neither project nor WBS, is updated
        // in place on its cached object and saved per entity. Any other bill is only recorded for
        // recalculation.
        for (Map.Entry<String, DynamicObject[]> cacheEntry : entitySrcBillsCache.entrySet()) {
            String entityNumber = cacheEntry.getKey();
            DynamicObject[] srcBills = cacheEntry.getValue();
            Map<Long, Map<Long, Map<String, Object>>> billEntryMap = entityGroupMap.get(entityNumber);
            Map<Long, boolean[]> dimFlags = billDimFlagMap.get(entityNumber);

            List<DynamicObject> srcBillsToSave = new ArrayList<>(srcBills.length);

            for (DynamicObject srcBill : srcBills) {
                long billId = srcBill.getLong("id");
                // The null check keeps a loaded bill with no parameter group from being touched.
                Map<Long, Map<String, Object>> entryItemMap = billEntryMap.get(billId);
                if (entryItemMap == null) {
                    continue;
                }

                // flags[0] marks project in the dimension and flags[1] marks WBS; either one sends
                // the bill to recalculation. Example: a dimension whose matentry holds only bd_wbs
                // gives {false, true}, so the bill is recalculated.
                boolean[] flags = dimFlags == null ? null : dimFlags.get(billId);
                if (flags == null || (!flags[0] && !flags[1])) {
                    // 无 dim 字段：直接更新项目号/WBS
                    if (applyProjectWbsToBill(srcBill, entryItemMap)) {
                        srcBillsToSave.add(srcBill);
                    }
                } else {
                    // 有 dim 字段：合并到需重算列表（更新 + 重算合并一次处理）
                    recalcBillIdsMap.computeIfAbsent(entityNumber, k -> new HashSet<>()).add(billId);
                }
            }
            if (!srcBillsToSave.isEmpty()) {
                // Saves run per entity inside the caller's transaction, so a later failure in the
                // caller rolls them back.
                SaveServiceHelper.update(srcBillsToSave.toArray(new DynamicObject[0]));
                logger.info("批量更新{}成功，共{}条单据", entityNumber, srcBillsToSave.size());
            }
        }

        // 7. 重新加载完整单据，更新项目号/WBS并重算收款计划
        recalcRecPayPlan(recalcBillIdsMap, entityGroupMap);

        // An empty builder tells the caller that every source bill passed the checks and was
        // written.
        return new StringBuilder();
    }

    /**
     * 批量构建单据级别的 dim 信息 对每个实体，取其所有单据的 recdimension ID，批量调用 batchGetDimFieldMappings 一次返回，
     * 然后构建 billId → boolean[2]{hasProj, hasWbs} 映射，避免逐单据循环远程调用
     *
     * @param entitySrcBillsCache
     *            实体编号 → 已加载的源单据数组
     * @return entityNumber → (billId → boolean[2]{hasProj:matentry含bd_project, hasWbs:matentry含bd_wbs})
     */
    private Map<String, Map<Long, boolean[]>> buildBillDimFlagMap(Map<String, DynamicObject[]> entitySrcBillsCache) {
        // Keyed by entity name, with one bill-level flag map per cached entity.
        Map<String, Map<Long, boolean[]>> result = new HashMap<>(entitySrcBillsCache.size());

        for (Map.Entry<String, DynamicObject[]> e : entitySrcBillsCache.entrySet()) {
            String entityNumber = e.getKey();
            DynamicObject[] srcBills = e.getValue();

            // 收集本实体所有 dim ID（去重）
            Map<Long, Long> billDimIdMap = new HashMap<>(srcBills.length);
            Set<Long> dimIds = new HashSet<>();
            for (DynamicObject bill : srcBills) {
                // A bill without a receipt dimension is recorded with id 0. That id is never sent
                // to the service, so it resolves to {false, false} below.
                DynamicObject dim = bill.getDynamicObject(FIELD_REC_DIMENSION);
                long dimId = dim == null ? 0L : dim.getLong("id");
                billDimIdMap.put(bill.getLong("id"), dimId);
                if (dimId != 0L) {
                    dimIds.add(dimId);
                }
            }

            // 批量获取 dim 映射，构建 dimId → boolean[2]{hasProj, hasWbs}
            Map<Long, boolean[]> dimFlagById = batchGetDimProjWbsFlags(entityNumber, dimIds);

            // 映射到单据级别
            Map<Long, boolean[]> billFlags = new HashMap<>(srcBills.length);
            // Flags are looked up by each bill's dimension id, so bills sharing a dimension share
            // the same array. An id the service did not return falls back to a new {false, false}.
            for (Map.Entry<Long, Long> be : billDimIdMap.entrySet()) {
                boolean[] flags = dimFlagById.get(be.getValue());
                billFlags.put(be.getKey(), flags == null ? new boolean[] {false, false} : flags);
            }
            // Every cached bill ends up with a flag array, so later lookups by bill id find one
            // for each loaded bill.
            result.put(entityNumber, billFlags);
        }
        return result;
    }

    /**
     * 批量获取 dim ID 列表的项目/WBS 包含标识
     *
     * @param entityNumber
     *            源单实体编号
     * @param dimensionIds
     *            dim ID 集合
     * @return dimId → boolean[2]{hasProj, hasWbs}
     */
    private Map<Long, boolean[]> batchGetDimProjWbsFlags(String entityNumber, Set<Long> dimensionIds) {
        Map<Long, boolean[]> result = new HashMap<>(16);
        // An empty id set skips the remote call.
        if (dimensionIds == null || dimensionIds.isEmpty()) {
            return result;
        }

        // Calls RecPayDimensionService in bd/sbd once with the entity number and all dimension
        // ids. The reply is cast unchecked to a map from dimension id to field mapping.
        @SuppressWarnings("unchecked")
        Map<Object, Map<String, Object>> raw = (Map<Object, Map<String, Object>>)DispatchServiceHelper.invokeBizService("bd", "sbd",
            "RecPayDimensionService", "batchGetDimFieldMappings", new Object[] {entityNumber, dimensionIds});

        // A null reply yields no flags, so every bill of this entity counts as having no
        // project/WBS dimension.
        if (raw == null) {
            return result;
        }

        for (Map.Entry<Object, Map<String, Object>> e : raw.entrySet()) {
            // Keys are read as Number, so Long and Integer ids both convert to long for the
            // lookup.
            long dimId = ((Number)e.getKey()).longValue();
            boolean hasProj = false;
            boolean hasWbs = false;
            Map<String, Object> mappingObj = e.getValue();
            // mappingObj 中 matentry 下以维度成员（bd_project、bd_wbs）为键
            Object matObj = mappingObj.get(DIM_MAP_KEY_MAT_ENTRY);
            // Only matentry is examined; if it is missing or not a Map, both flags stay false. The
            // presence of the member key sets the flag, whatever its value.
            if (matObj instanceof Map) {
                Map<?, ?> matMap = (Map<?, ?>)matObj;
                hasProj = matMap.containsKey(DIM_MEMBER_PROJECT);
                hasWbs = matMap.containsKey(DIM_MEMBER_WBS);
            }
            result.put(dimId, new boolean[] {hasProj, hasWbs});
        }
        return result;
    }

    /**
     * 校验收款维度一致性 有收款的单据：如果收款维度含项目/WBS，则入参中的项目号/WBS必须与单据一致
     *
     * @param entitySrcBillsCache
     *            实体编号 → 已加载的源单据数组（来自第一步缓存）
     * @param billDimFlagMap
     *            单据维度信息映射
     */
    private StringBuilder validateRecPayDimensionConsistency(
        Map<String, Map<Long, Map<Long, Map<String, Object>>>> entityGroupMap,
        Map<String, DynamicObject[]> entitySrcBillsCache,
        Map<String, Map<Long, boolean[]>> billDimFlagMap) {

        StringBuilder errorMsg = new StringBuilder();

        for (Map.Entry<String, DynamicObject[]> cacheEntry : entitySrcBillsCache.entrySet()) {
            String entityNumber = cacheEntry.getKey();
            DynamicObject[] srcBills = cacheEntry.getValue();
            Map<Long, Map<Long, Map<String, Object>>> billEntryMap = entityGroupMap.get(entityNumber);
            Map<Long, boolean[]> dimFlags = billDimFlagMap.get(entityNumber);

            // An entity without parameters or flags is skipped.
            if (billEntryMap == null || dimFlags == null) {
                continue;
            }

            List<String> conflictBillnos = new ArrayList<>();

            // Only bills whose receipt dimension includes project or WBS are checked, and only on
            // the members the flags name.
            for (DynamicObject srcBill : srcBills) {
                long billId = srcBill.getLong("id");
                boolean[] flags = dimFlags.get(billId);
                if (flags == null || (!flags[0] && !flags[1])) {
                    continue; // 无维度字段，不校验
                }

                Map<Long, Map<String, Object>> entryItemMap = billEntryMap.get(billId);
                if (entryItemMap == null) {
                    continue;
                }

                // With requireRec true, only entries with a positive received or pre-received
                // amount are compared, so a bill that has received nothing can change project/WBS
                // freely here.
                if (isProjectOrWbsConflict(srcBill, entryItemMap, flags, /* requireRec= */true)) {
                    conflictBillnos.add(srcBill.getString("billno"));
                }
            }

            if (!conflictBillnos.isEmpty()) {
                String joined = String.join("、", conflictBillnos);
                // One message per entity lists all the conflicting bill numbers; conflicts on
                // other entities are collected without a message.
                if (ENTITY_SAL_CONTRACT.equals(entityNumber)) {
                    errorMsg.append(ResManager.loadKDString(
                        "销售合同“{0}”已经收款，且项目或WBS与合同不一致，请确认。", "SM-W-624286",
                        "mpscmm-msbd-mservice", joined));
                } else if (ENTITY_SAL_ORDER.equals(entityNumber)) {
                    errorMsg.append(ResManager.loadKDString(
                        "销售订单“{0}”已经收款，且项目或WBS与订单不一致，请确认。", "MSBD-W-415035",
                        "mpscmm-msbd-mservice", joined));
                }
            }
        }
        return errorMsg;
    }

    /**
     * 校验上下游一致性（销售合同、销售订单） 如果存在上下游关系，且项目或WBS不一致，则报错不允许归集
     *
     * @param entitySrcBillsCache
     *            实体编号 → 已加载的源单据数组（来自第一步缓存）
     * @param billDimFlagMap
     *            单据级别 dim 标识映射（来自 buildBillDimFlagMap）
     */
    private StringBuilder validateUpDownStreamConsistency(
        Map<String, Map<Long, Map<Long, Map<String, Object>>>> entityGroupMap,
        Map<String, DynamicObject[]> entitySrcBillsCache,
        Map<String, Map<Long, boolean[]>> billDimFlagMap) {

        StringBuilder errorMsg = new StringBuilder();
        for (Map.Entry<String, DynamicObject[]> cacheEntry : entitySrcBillsCache.entrySet()) {
            String entityNumber = cacheEntry.getKey();
            // Only sales contracts and sales orders are examined; other entities are skipped
            // outright.
            boolean isContract = ENTITY_SAL_CONTRACT.equals(entityNumber);
            boolean isOrder = ENTITY_SAL_ORDER.equals(entityNumber);
            if (!isContract && !isOrder) {
                continue;
            }

            Map<Long, Map<Long, Map<String, Object>>> billEntryMap = entityGroupMap.get(entityNumber);
            Map<Long, boolean[]> dimFlags = billDimFlagMap.get(entityNumber);
            if (billEntryMap == null || dimFlags == null) {
                continue;
            }

            List<String> conflictBillnos = new ArrayList<>();
            // This comparison ignores receipts (requireRec false), so any differing nonzero
            // project/WBS on a bill with a project/WBS dimension leads to a link lookup.
            for (DynamicObject srcBill : cacheEntry.getValue()) {
                long billId = srcBill.getLong("id");
                boolean[] flags = dimFlags.get(billId);
                if (flags == null || (!flags[0] && !flags[1])) {
                    continue; // 无维度字段，不校验
                }

                Map<Long, Map<String, Object>> entryItemMap = billEntryMap.get(billId);
                if (entryItemMap == null) {
                    continue;
                }
                // 判断项目号/WBS是否与源单一致：不一致才继续判断是否存在关联单据
                if (isProjectOrWbsConflict(srcBill, entryItemMap, flags, false)) {
                    // 合同查下游销售订单，订单查上游销售合同
                    if (isContract && hasLinkBill(entityNumber, billId, ENTITY_SAL_ORDER, true)) {
                        // A contract conflicts only if it has a downstream sales order, and an
                        // order only if it has an upstream sales contract; each conflicting bill
                        // costs one link lookup.
                        conflictBillnos.add(srcBill.getString("billno"));
                    } else if (isOrder && hasLinkBill(entityNumber, billId, ENTITY_SAL_CONTRACT, false)) {
                        conflictBillnos.add(srcBill.getString("billno"));
                    }
                }
            }
            if (!conflictBillnos.isEmpty()) {
                String joined = String.join("、", conflictBillnos);
                // The else branch gives the order message, since only contracts and orders reach
                // this point.
                if (isContract) {
                    errorMsg.append(ResManager.loadKDString("销售合同【{0}】已经生成销售订单，且项目或WBS与合同不一致，请确认。", "SM-W-346167",
                            "mpscmm-msbd-mservice", joined));
                } else {
                    errorMsg.append(ResManager.loadKDString("销售订单{0}由销售合同生成，且项目或WBS与订单不一致，请确认。", "SM-W-085060",
                            "mpscmm-msbd-mservice", joined));
                }
            }
        }
        return errorMsg;
    }

    /**
     * 查询单据关联的下游/上游单据，存在指定实体则返回true
     *
     * @param entityNumber 当前单据实体编号
     * @param billId       当前单据ID
     * @param linkEntity   关联的下游/上游单据实体编号
     * @param down         是否查询下游，否则查询上游
     */
    private boolean hasLinkBill(String entityNumber, long billId, String linkEntity, boolean down) {
        // findTargetBills follows downstream links and findSourceBills upstream links for this
        // single bill. The result is keyed by entity number, so the test is whether linkEntity is
        // a key, whatever ids it holds.
        Map<String, HashSet<Long>> linkBills = down
                ? BFTrackerServiceHelper.findTargetBills(entityNumber, new Long[]{billId})
                : BFTrackerServiceHelper.findSourceBills(entityNumber, new Long[]{billId});
        return linkBills != null && linkBills.containsKey(linkEntity);
    }

    /**
     * 校验单据的项目号/WBS是否与源单一致
     *
     * @param srcBill        源单据
     * @param entryItemMap   分录ID→参数映射
     * @param flags          维度标识 boolean[2]{hasProjField, hasWbsField}
     * @param requireRec     是否要求收款额>0才校验
     * @return true表示存在不一致
     */
    private boolean isProjectOrWbsConflict(DynamicObject srcBill,
                                           Map<Long, Map<String, Object>> entryItemMap, boolean[] flags, boolean requireRec) {
        DynamicObjectCollection billentryList = srcBill.getDynamicObjectCollection(ENTRY_BILLENTRY);
        // Walks every entry of the bill and compares only the entries that have a parameter; the
        // first conflicting entry returns true.
        for (DynamicObject entry : billentryList) {
            long entryId = entry.getLong("id");
            Map<String, Object> item = entryItemMap.get(entryId);
            if (item == null) {
                continue;
            }
            // Example: recamt 0 and prerecamt 50 counts as received; when both are null or 0, the
            // entry is skipped.
            if (requireRec) {
                BigDecimal recamt = entry.getBigDecimal(FIELD_RECAMT);
                BigDecimal prerecamt = entry.getBigDecimal(FIELD_PRERECAMT);
                boolean hasRec = (recamt != null && recamt.compareTo(BigDecimal.ZERO) > 0)
                        || (prerecamt != null && prerecamt.compareTo(BigDecimal.ZERO) > 0);
                if (!hasRec) {
                    continue;
                }
            }
            // Project is compared only when the dimension includes it and the parameter carries
            // projectId. A null or 0 new id never conflicts, so clearing is allowed. Example:
            // current project 5 and new 7 gives true, and no current project (0) with new 7 also
            // gives true.
            if (flags[0] && item.containsKey("projectId")) {
                Long newProjectId = (Long) item.get("projectId");
                DynamicObject curProj = entry.getDynamicObject("project");
                long curProjId = curProj == null ? 0L : curProj.getLong("id");
                // newProjectId is unboxed against the primitive curProjId, so this is a value
                // comparison.
                if (newProjectId != null && newProjectId != 0L && newProjectId != curProjId) {
                    return true;
                }
            }
            // WBS follows the same rule, gated by flags[1] and the wbsId key.
            if (flags[1] && item.containsKey("wbsId")) {
                Long newWbsId = (Long) item.get("wbsId");
                DynamicObject curWbs = entry.getDynamicObject("wbs");
                long curWbsId = curWbs == null ? 0L : curWbs.getLong("id");
                if (newWbsId != null && newWbsId != 0L && newWbsId != curWbsId) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 将 entryItemMap 中的项目号/WBS 值写入单据对应分录，仅在 item 包含对应 key 时才更新，返回是否有分录被处理
     */
    private boolean applyProjectWbsToBill(DynamicObject srcBill, Map<Long, Map<String, Object>> entryItemMap) {
        // A null map, as when a reloaded bill has no parameters, changes nothing.
        if (entryItemMap == null) {
            return false;
        }
        DynamicObjectCollection billentryList = srcBill.getDynamicObjectCollection(ENTRY_BILLENTRY);
        boolean changed = false;
        for (DynamicObject entry : billentryList) {
            long entryId = entry.getLong("id");
            Map<String, Object> item = entryItemMap.get(entryId);
            if (item == null) {
                continue;
            }
            // Same set-or-clear rule as on plan entries: a present nonzero id sets a reference
            // holding only the id, and null or 0 clears it.
            if (item.containsKey("projectId")) {
                Long projectId = (Long)item.get("projectId");
                if (projectId != null && projectId != 0L) {
                    DynamicObject project = BusinessDataServiceHelper.newDynamicObject("bd_project");
                    project.set("id", projectId);
                    entry.set("project", project);
                } else {
                    entry.set("project", null);
                }
            }
            if (item.containsKey("wbsId")) {
                Long wbsId = (Long)item.get("wbsId");
                if (wbsId != null && wbsId != 0L) {
                    DynamicObject wbs = BusinessDataServiceHelper.newDynamicObject("bd_wbs");
                    wbs.set("id", wbsId);
                    entry.set("wbs", wbs);
                    // bizwbssrcenitiy changes with WBS: it becomes pmts_demand_list when a WBS is
                    // set and a single space when the WBS is cleared.
                    entry.set("bizwbssrcenitiy", "pmts_demand_list");
                } else {
                    entry.set("wbs", null);
                    entry.set("bizwbssrcenitiy", " ");
                }
            }
            // An entry counts as changed whenever it has a parameter, even one carrying neither
            // projectId nor wbsId.
            changed = true;
        }
        return changed;
    }



    /**
     * 重算收款计划 按实体重新加载完整单据，写入项目号/WBS后重算收款计划并保存
     *
     * @param recalcBillIdsMap
     *            实体编号 → 需要重算的 srcBillId 集合
     */
    private void recalcRecPayPlan(Map<String, Set<Long>> recalcBillIdsMap,
        Map<String, Map<Long, Map<Long, Map<String, Object>>>> entityGroupMap) {
        // No bill with a project/WBS dimension means nothing to reload.
        if (recalcBillIdsMap.isEmpty()) {
            return;
        }

        for (Map.Entry<String, Set<Long>> entry : recalcBillIdsMap.entrySet()) {
            String entityNumber = entry.getKey();
            Set<Long> billIds = entry.getValue();
            if (billIds.isEmpty()) {
                continue;
            }

            Map<Long, Map<Long, Map<String, Object>>> billEntryMap = entityGroupMap.get(entityNumber);

            // Bills are reloaded by id with the entity's full type rather than reused from the
            // cached load, which selected only some fields. The calculation and the save therefore
            // work on the whole bill.
            DynamicObject[] fullBills = BusinessDataServiceHelper.load(billIds.toArray(),
                EntityMetadataCache.getDataEntityType(entityNumber));
            if (fullBills == null || fullBills.length == 0) {
                continue;
            }

            for (DynamicObject bill : fullBills) {
                // 重算前先写入项目号/WBS
                if (billEntryMap != null) {
                    applyProjectWbsToBill(bill, billEntryMap.get(bill.getLong("id")));
                }
                // The amount plan context is built from the entity number, and the recalculation
                // runs per bill in memory.
                AmountPlanHelper.calAmountPlanForDynamicObject(AmountPlanContextHelper.getContext(entityNumber), bill);
            }
            // Saved with save rather than update, once per entity, inside the caller's
            // transaction, so a later failure rolls it back.
            SaveServiceHelper.save(fullBills);
            logger.info("反写并重算收款计划成功，实体{}，共{}条", entityNumber, fullBills.length);
        }
    }
}
