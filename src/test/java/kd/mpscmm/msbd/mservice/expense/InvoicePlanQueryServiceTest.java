/*
 * Tests the read-only invoice-plan queries over plans of sm_salorder bill 5001. Plan 1001 is
 * audited (C) and has entries 1101 (milestone 9001, 7001/8001, 300, unlocked) and 1102 (no
 * milestone, 7001/8001, 700, locked). Plan 1002 has status A and entry 1201 (milestone 9002,
 * 7002/8002, 500, unlocked). Plan 1003 is audited with entry 1301 (no milestone, 7002/8002, 400,
 * locked). Results are lists of maps, and the tests rely on their order.
 */
package kd.mpscmm.msbd.mservice.expense;

import static kd.mpscmm.msbd.TestData.dec;
import static kd.mpscmm.msbd.TestData.obj;
import static kd.mpscmm.msbd.TestData.ref;
import static kd.mpscmm.msbd.TestData.rows;
import static kd.mpscmm.msbd.TestData.rpc;
import static kd.mpscmm.msbd.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

class InvoicePlanQueryServiceTest {

    private static final String SERVICE = "InvoicePlanQueryService";

    @BeforeEach
    void freshStore() {
        DataStore.clear();
        save(plan(1001, "C", entry(1101, 9001L, 7001, 8001, "300.00", false),
                entry(1102, null, 7001, 8001, "700.00", true)),
                plan(1002, "A", entry(1201, 9002L, 7002, 8002, "500.00", false)),
                plan(1003, "C", entry(1301, null, 7002, 8002, "400.00", true)));
    }

    /**
     * The billno is "IP-" plus the id, and bizbillentryid is id + 4100, so plan 1001 follows entry
     * 5101.
     */
    private static DynamicObject plan(long id, String status, DynamicObject... entries) {
        return obj("msbd_invoiceplan", "id", id, "billno", "IP-" + id, "billstatus", status, "currency", ref(1L),
                "bizbillentity", obj("bos_entityobject", "id", "sm_salorder", "number", "sm_salorder"),
                "bizbillid", 5001L, "bizbillentryid", id + 4100, "invoiceplanentry", rows(entries));
    }

    /**
     * A null milestone leaves milepost unset, which the milestone and pending-unlock queries tell
     * apart.
     */
    private static DynamicObject entry(long id, Long milepost, long project, long wbs, String amount, boolean locked) {
        return obj("invoiceplanentry", "id", id, "milepost", milepost == null ? null : ref(milepost),
                "invoicedate", "2026-03-01", "invoiceamount", dec(amount), "invoicerate", dec("50.0"),
                "project", ref(project), "wbs", ref(wbs), "islocked", locked);
    }

    @Test
    void milestonePlansGiveOneMapPerEntryWithMilestone() {
        // Only entries with a milestone are returned, here 1101 and 1201; plan 1002's status A
        // does not exclude it. Amount and rate come back as strings that keep their scale,
        // "300.00" and "50.0".
        List<Map<String, Object>> result = rpc(SERVICE, "queryMilestonePlansWithCounterpart",
                Arrays.asList(1001L, 1002L));
        assertEquals(2, result.size());
        Map<String, Object> first = result.get(0);
        assertEquals(1001L, first.get("planId"));
        assertEquals("IP-1001", first.get("billNo"));
        assertEquals(1101L, first.get("entryId"));
        assertEquals(9001L, first.get("milepostId"));
        assertEquals("300.00", first.get("invoiceAmount"));
        assertEquals("50.0", first.get("invoiceRate"));
        assertEquals(1L, first.get("currencyId"));
        assertEquals("sm_salorder", first.get("bizBillEntity"));
        assertEquals(5101L, first.get("bizBillEntryId"));
        assertEquals(1201L, result.get(1).get("entryId"));
    }

    @Test
    void amountsSumPerWbsOverAuditedPlans() {
        // The first argument (project ids) is null and the second holds wbs ids. Only audited
        // plans count: 8001 gives 300 + 700 = 1000, and 8002 gives only plan 1003's 400.
        List<Map<String, Object>> result = rpc(SERVICE, "sumAmountByWbsOrProject", null,
                new HashSet<>(Arrays.asList(8001L, 8002L)));
        assertEquals(2, result.size());
        assertEquals(8001L, result.get(0).get("wbsId"));
        assertEquals(0, dec("1000").compareTo((BigDecimal) result.get(0).get("invoiceAmount")));
        assertEquals(8002L, result.get(1).get("wbsId"));
        assertEquals(0, dec("400").compareTo((BigDecimal) result.get(1).get("invoiceAmount")));
    }

    @Test
    void emptyWbsIdsSumPerProjectAndOnlyAuditedPlansCount() {
        // An empty wbs set switches the grouping to project ids: 7001 gives 1000.
        List<Map<String, Object>> result = rpc(SERVICE, "sumAmountByWbsOrProject",
                new HashSet<>(Arrays.asList(7001L, 7002L)), Collections.emptySet());
        assertEquals(2, result.size());
        assertEquals(7001L, result.get(0).get("projectId"));
        assertEquals(0, dec("1000").compareTo((BigDecimal) result.get(0).get("invoiceAmount")));
        // plan 1002 of project 7002 is not audited: only plan 1003's 400 counts
        assertEquals(7002L, result.get(1).get("projectId"));
        assertEquals(0, dec("400").compareTo((BigDecimal) result.get(1).get("invoiceAmount")));
    }

    @Test
    void pendingUnlockPlansAreLockedEntriesWithoutMilestoneOfAskedPairs() {
        // A pair matches an entry only on both wbs and project; otherProject names no existing
        // project, and missingProject has no projectId.
        Map<String, Long> asked = new HashMap<>();
        asked.put("wbsId", 8001L);
        asked.put("projectId", 7001L);
        Map<String, Long> otherProject = new HashMap<>();
        otherProject.put("wbsId", 8002L);
        otherProject.put("projectId", 7999L);
        Map<String, Long> missingProject = new HashMap<>();
        missingProject.put("wbsId", 8002L);
        List<Map<String, Object>> result = rpc(SERVICE, "queryPendingUnlockPlans",
                Arrays.asList(asked, otherProject, missingProject));
        // 1101 has a milestone, 1201 is unlocked, 1301's pair (8002, 7002) was not asked
        assertEquals(1, result.size());
        assertEquals(1102L, result.get(0).get("entryId"));
        assertEquals(1001L, result.get(0).get("planId"));
        assertEquals("700.00", result.get(0).get("invoiceAmount"));
        assertEquals(8001L, result.get(0).get("wbsId"));
        assertEquals(7001L, result.get(0).get("projectId"));

        // A pair without projectId, asked alone, matches nothing.
        assertTrue(((List<?>) rpc(SERVICE, "queryPendingUnlockPlans",
                Collections.singletonList(missingProject))).isEmpty());
    }

    @Test
    void emptyOrNullInputGivesEmptyList() {
        assertTrue(((List<?>) rpc(SERVICE, "queryMilestonePlansWithCounterpart", Collections.emptyList())).isEmpty());
        // Casting null to Object passes one null argument through the varargs, not a null array.
        assertTrue(((List<?>) rpc(SERVICE, "queryMilestonePlansWithCounterpart", (Object) null)).isEmpty());
        assertTrue(((List<?>) rpc(SERVICE, "sumAmountByWbsOrProject", null, null)).isEmpty());
        assertTrue(((List<?>) rpc(SERVICE, "queryPendingUnlockPlans", Collections.emptyList())).isEmpty());
        assertTrue(((List<?>) rpc(SERVICE, "queryPendingUnlockPlans", (Object) null)).isEmpty());
    }
}
