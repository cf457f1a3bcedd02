/*
 * Tests the invoice-plan write-backs for project/WBS, unlocking and milestones. The seeded
 * sm_salorder bill 5001 (SO-001, change status A) has rows 5101 (project 7001, wbs 8001, 1130) and
 * 5102 (7002, 8002, 565), both with recamt 0. Plan 1001 follows 5001/5101 and has two locked
 * entries on project 7001. Receivable dimension 3001 maps bd_project to field project. Every
 * refusal is checked to leave bill rows, plan entries and receipt plan as they were, so a refused
 * batch saves nothing.
 */
package kd.mpscmm.msbd.mservice.expense;

import static kd.mpscmm.msbd.TestData.dec;
import static kd.mpscmm.msbd.TestData.entry;
import static kd.mpscmm.msbd.TestData.load;
import static kd.mpscmm.msbd.TestData.obj;
import static kd.mpscmm.msbd.TestData.ref;
import static kd.mpscmm.msbd.TestData.rows;
import static kd.mpscmm.msbd.TestData.rpc;
import static kd.mpscmm.msbd.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;

class InvoicePlanProjectWriteBackServiceTest {

    private static final String SERVICE = "InvoicePlanProjectWriteBackService";

    @BeforeEach
    void freshStore() {
        DataStore.clear();
        save(bill("sm_salorder", 5001L, "SO-001", "A", null), plan("sm_salorder", 5001L, 5101L),
                obj("bd_recpaydimension", "id", 3001L,
                        "matentry", rows(obj("matentry", "id", 1L, "member", "bd_project", "field", "project"))));
    }

    /**
     * A null dimension leaves recdimension empty; tests save a new bill under the same id to
     * change its status, dimension or received amount.
     */
    private static DynamicObject bill(String entity, long id, String billno, String changeStatus, Long dimension) {
        return obj(entity, "id", id, "billno", billno, "changestatus", changeStatus,
                "recdimension", dimension == null ? null : ref(dimension),
                "billentry", rows(
                        obj("billentry", "id", id + 100, "project", ref(7001L), "wbs", ref(8001L),
                                "amountandtax", dec("1130"), "recamt", dec("0")),
                        obj("billentry", "id", id + 101, "project", ref(7002L), "wbs", ref(8002L),
                                "amountandtax", dec("565"), "recamt", dec("0"))));
    }

    /**
     * The plan always gets id 1001, whatever entity it follows, so planEntry and the refusal
     * checks always read entries 1101 and 1102.
     */
    private static DynamicObject plan(String entity, long billId, long entryId) {
        return obj("msbd_invoiceplan", "id", 1001L, "billstatus", "C",
                "bizbillentity", obj("bos_entityobject", "id", entity, "number", entity),
                "bizbillid", billId, "bizbillentryid", entryId,
                "invoiceplanentry", rows(
                        obj("invoiceplanentry", "id", 1101L, "project", ref(7001L), "islocked", true),
                        obj("invoiceplanentry", "id", 1102L, "project", ref(7001L), "islocked", true)));
    }

    /**
     * One update row: the source entity, bill and entry, plus the new project and wbs ids.
     */
    private static List<Map<String, Object>> param(String entity, long billId, long entryId, long project, long wbs) {
        Map<String, Object> p = new HashMap<>();
        p.put("bizBillEntity", entity);
        p.put("srcBillId", billId);
        p.put("srcEntryId", entryId);
        p.put("projectId", project);
        p.put("wbsId", wbs);
        return Collections.singletonList(p);
    }

    private static Map<String, Object> updateProjectAndWbs(List<Map<String, Object>> params) {
        return rpc(SERVICE, "batchUpdateProjectAndWbs", params);
    }

    private static long planEntry(long entryId, String field) {
        return entry("msbd_invoiceplan", 1001L, "invoiceplanentry", entryId).getLong(field);
    }

    @Test
    void projectAndWbsUpdateEveryPlanEntryAndTheBillEntry() {
        // Both plan entries get the new project and wbs and an invoice date. Only bill row 5101
        // changes, and its bizwbssrcenitiy is set to pmts_demand_list. Row 5102 keeps 7002, and
        // with no recdimension no receipt plan rows appear.
        Map<String, Object> result = updateProjectAndWbs(param("sm_salorder", 5001L, 5101L, 7009L, 8009L));
        assertEquals(Boolean.TRUE, result.get("success"));
        for (long entryId : new long[] {1101L, 1102L}) {
            assertEquals(7009L, planEntry(entryId, "project"));
            assertEquals(8009L, planEntry(entryId, "wbs"));
            assertNotNull(entry("msbd_invoiceplan", 1001L, "invoiceplanentry", entryId).getDate("invoicedate"));
        }
        DynamicObject billEntry = entry("sm_salorder", 5001L, "billentry", 5101L);
        assertEquals(7009L, billEntry.getLong("project"));
        assertEquals(8009L, billEntry.getLong("wbs"));
        assertEquals("pmts_demand_list", billEntry.getString("bizwbssrcenitiy"));
        assertEquals(7002L, entry("sm_salorder", 5001L, "billentry", 5102L).getLong("project"));
        assertTrue(load("sm_salorder", 5001L).getDynamicObjectCollection("recplanentry").isEmpty());
    }

    @Test
    void dimensionHoldingProjectRebuildsTheReceiptPlan() {
        // The bill now has dimension 3001, whose member is bd_project. After row 5102 moves to
        // 7001/8001 both rows share one project, and the receipt plan is rebuilt as one line of
        // 1130 + 565 = 1695.
        save(bill("sm_salorder", 5001L, "SO-001", "A", 3001L));
        Map<String, Object> result = updateProjectAndWbs(param("sm_salorder", 5001L, 5102L, 7001L, 8001L));
        assertEquals(Boolean.TRUE, result.get("success"));
        assertEquals(7001L, entry("sm_salorder", 5001L, "billentry", 5102L).getLong("project"));
        DynamicObjectCollection plan = load("sm_salorder", 5001L).getDynamicObjectCollection("recplanentry");
        assertEquals(1, plan.size());
        assertEquals(7001L, plan.get(0).getLong("project"));
        assertEquals(8001L, plan.get(0).getLong("wbs"));
        assertEquals(0, dec("1695").compareTo(plan.get(0).getBigDecimal("planamount")));
        assertEquals(7001L, planEntry(1101L, "project"));
    }

    @Test
    void conflictingSourceBillsAreRefusedAndNothingIsSaved() {
        // Change status B means the bill is being changed, so the update is refused with a message
        // naming SO-001.
        save(bill("sm_salorder", 5001L, "SO-001", "B", null));
        assertRefused(param("sm_salorder", 5001L, 5101L, 7009L, 8009L), "sm_salorder", 5001L,
                "销售订单【SO-001】正在变更中，请等变更完成后再操作。");

        // With status A, but row 5101 has recamt 100 and a dimension set, the bill counts as
        // received, so a different project or wbs is refused.
        DynamicObject received = bill("sm_salorder", 5001L, "SO-001", "A", 3001L);
        received.getDynamicObjectCollection("billentry").get(0).set("recamt", dec("100"));
        save(received);
        assertRefused(param("sm_salorder", 5001L, 5101L, 7009L, 8009L), "sm_salorder", 5001L,
                "销售订单“SO-001”已经收款，且项目或WBS与订单不一致，请确认。");

        // Contract SC-001 has a botp link to order 5001, so changing the project or wbs of the
        // contract's row is refused because an order already exists.
        save(bill("conm_salcontract", 6001L, "SC-001", "A", 3001L), plan("conm_salcontract", 6001L, 6101L),
                obj("botp_link", "id", 1L, "srcentity", "conm_salcontract", "srcbillid", 6001L,
                        "targetentity", "sm_salorder", "targetbillid", 5001L));
        assertRefused(param("conm_salcontract", 6001L, 6101L, 7009L, 8009L), "conm_salcontract", 6001L,
                "销售合同【SC-001】已经生成销售订单，且项目或WBS与合同不一致，请确认。");
    }

    /**
     * The source bill's first row (billId + 100) must keep 7001/8001, plan entry 1101 must keep
     * 7001, and no receipt plan rows may appear.
     */
    private static void assertRefused(List<Map<String, Object>> params, String entity, long billId, String message) {
        Map<String, Object> result = updateProjectAndWbs(params);
        assertEquals(Boolean.FALSE, result.get("success"));
        assertEquals(message, result.get("errorMsg"));
        assertEquals(7001L, entry(entity, billId, "billentry", billId + 100).getLong("project"));
        assertEquals(8001L, entry(entity, billId, "billentry", billId + 100).getLong("wbs"));
        assertEquals(7001L, planEntry(1101L, "project"));
        assertTrue(load(entity, billId).getDynamicObjectCollection("recplanentry").isEmpty());
    }

    @Test
    void unlockClearsExactlyTheListedEntries() {
        // This operation returns a bare Boolean rather than a result map; only the listed entry
        // 1102 is unlocked.
        assertEquals(Boolean.TRUE, rpc(SERVICE, "batchUnlockByEntryIds", Arrays.asList(1102L)));
        assertFalse(entry("msbd_invoiceplan", 1001L, "invoiceplanentry", 1102L).getBoolean("islocked"));
        assertTrue(entry("msbd_invoiceplan", 1001L, "invoiceplanentry", 1101L).getBoolean("islocked"));
    }

    @Test
    void milestoneUpdateSetsMilepostAndInvoiceDate() {
        // Each map in the list pairs a plan entry id with a milestone id; 1101 gets milepost 9003
        // and an invoice date, and 1102 is left without a milepost.
        Map<String, Object> result = rpc(SERVICE, "batchUpdateMilestone",
                Collections.singletonList(Collections.singletonMap(1101L, 9003L)));
        assertEquals(Boolean.TRUE, result.get("success"));
        assertEquals(9003L, planEntry(1101L, "milepost"));
        assertNotNull(entry("msbd_invoiceplan", 1001L, "invoiceplanentry", 1101L).getDate("invoicedate"));
        assertNull(entry("msbd_invoiceplan", 1001L, "invoiceplanentry", 1102L).get("milepost"));
    }

    @Test
    void milestoneUpdateOfUnknownEntryOrChangingBillIsRefused() {
        // One unknown entry id, 9999, fails the whole call, so 1101 is not updated either.
        Map<Long, Long> withUnknown = new HashMap<>();
        withUnknown.put(1101L, 9003L);
        withUnknown.put(9999L, 9004L);
        Map<String, Object> result = rpc(SERVICE, "batchUpdateMilestone", Collections.singletonList(withUnknown));
        assertEquals(Boolean.FALSE, result.get("success"));
        assertEquals("未找到匹配的开票计划。", result.get("errorMsg"));
        assertNull(entry("msbd_invoiceplan", 1001L, "invoiceplanentry", 1101L).get("milepost"));

        // A bill in change status B also refuses milestone updates, with the same message as the
        // project update.
        save(bill("sm_salorder", 5001L, "SO-001", "B", null));
        result = rpc(SERVICE, "batchUpdateMilestone", Collections.singletonList(Collections.singletonMap(1101L, 9003L)));
        assertEquals(Boolean.FALSE, result.get("success"));
        assertEquals("销售订单【SO-001】正在变更中，请等变更完成后再操作。", result.get("errorMsg"));
        assertNull(entry("msbd_invoiceplan", 1001L, "invoiceplanentry", 1101L).get("milepost"));
    }
}
