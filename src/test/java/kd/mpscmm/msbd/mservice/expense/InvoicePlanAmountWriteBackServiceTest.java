/*
 * Tests writeBack, which applies an amount delta from a downstream bill to the invoice plan of a
 * source bill entry and keeps one record per target in t_msbd_invplanwbrec. Each test starts with
 * audited plan 1001 for sm_salorder bill 5001, entry 5101. Its entries are 1101 (300, unlocked),
 * 1102 (200, locked) and 1103 (500, unlocked), with a botp link from 5001 to ar_finarbill 7501.
 * The operate type picks the field and the record group: SAVE or DELETE use arjoinamount and
 * ARJOIN, AUDIT uses recamount and RECAMT, and INVOICE uses invoicedamount and INVOICED.
 */
package kd.mpscmm.msbd.mservice.expense;

import static kd.mpscmm.msbd.TestData.dec;
import static kd.mpscmm.msbd.TestData.entry;
import static kd.mpscmm.msbd.TestData.obj;
import static kd.mpscmm.msbd.TestData.rows;
import static kd.mpscmm.msbd.TestData.rpc;
import static kd.mpscmm.msbd.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.DataStore;

class InvoicePlanAmountWriteBackServiceTest {

    private static final String SERVICE = "InvoicePlanAmountWriteBackService";

    @BeforeEach
    void freshStore() {
        DataStore.clear();
        save(obj("msbd_invoiceplan", "id", 1001L, "billstatus", "C",
                "bizbillentity", obj("bos_entityobject", "id", "sm_salorder", "number", "sm_salorder"),
                "bizbillid", 5001L, "bizbillentryid", 5101L,
                "invoiceplanentry", rows(
                        obj("invoiceplanentry", "id", 1101L, "invoiceamount", dec("300"), "islocked", false),
                        obj("invoiceplanentry", "id", 1102L, "invoiceamount", dec("200"), "islocked", true),
                        obj("invoiceplanentry", "id", 1103L, "invoiceamount", dec("500"), "islocked", false))),
                obj("botp_link", "id", 1L, "srcentity", "sm_salorder", "srcbillid", 5001L,
                        "targetentity", "ar_finarbill", "targetbillid", 7501L));
    }

    /**
     * One write-back line from source 5001/5101 to target entry 7601; only the target bill and the
     * delta vary between tests.
     */
    private static List<Map<String, Object>> item(long targetBillId, String amount) {
        Map<String, Object> item = new HashMap<>();
        item.put("bizBillEntity", "sm_salorder");
        item.put("srcBillId", 5001L);
        item.put("srcEntryId", 5101L);
        item.put("targetBillId", targetBillId);
        item.put("targetEntryId", 7601L);
        item.put("deltaAmount", dec(amount));
        return Collections.singletonList(item);
    }

    private static Map<String, Object> writeBack(String operateType, List<Map<String, Object>> items) {
        return rpc(SERVICE, "writeBack", operateType, items);
    }

    private static BigDecimal amount(long entryId, String field) {
        // An amount never written reads as null, so it is counted as zero.
        BigDecimal v = entry("msbd_invoiceplan", 1001L, "invoiceplanentry", entryId).getBigDecimal(field);
        return v == null ? BigDecimal.ZERO : v;
    }

    private static void assertAmount(String expected, long entryId, String field) {
        // compareTo ignores scale, so an expected "300" equals a stored 300.00.
        assertEquals(0, dec(expected).compareTo(amount(entryId, field)), field + " of " + entryId);
    }

    /** The write-back records as [optype, opgroup, amount]. */
    private static List<Object[]> records() {
        List<Object[]> rows = new ArrayList<>();
        // Records are read straight from the table, not through the service; try-with-resources
        // closes the DataSet even when an assertion fails.
        try (DataSet ds = DB.queryDataSet("test", new DBRoute("scm"),
                "SELECT foptype, fopgroup, fdeltaamount, ftargetbillid FROM t_msbd_invplanwbrec")) {
            for (Row row : ds) {
                rows.add(new Object[] {row.getString("foptype"), row.getString("fopgroup"),
                        row.getBigDecimal("fdeltaamount"), row.getLong("ftargetbillid")});
            }
        }
        return rows;
    }

    @Test
    void saveSpreadsOverUnlockedEntriesInOrderAndDeleteTakesItBack() {
        // The 400 is spread in entry order over unlocked entries up to their invoice amounts: 1101
        // takes its full 300, locked 1102 is skipped, and 1103 takes the remaining 100. One record
        // holds the whole delta.
        assertEquals(Boolean.TRUE, writeBack("SAVE", item(7501L, "400")).get("success"));
        assertAmount("300", 1101L, "arjoinamount");
        assertAmount("0", 1102L, "arjoinamount");
        assertAmount("100", 1103L, "arjoinamount");
        List<Object[]> records = records();
        assertEquals(1, records.size());
        assertEquals("SAVE", records.get(0)[0]);
        assertEquals("ARJOIN", records.get(0)[1]);
        assertEquals(0, dec("400").compareTo((BigDecimal) records.get(0)[2]));
        assertEquals(7501L, records.get(0)[3]);

        // DELETE with the same delta takes both entries back to 0 and leaves the record in place
        // with amount 0 rather than removing it.
        assertEquals(Boolean.TRUE, writeBack("DELETE", item(7501L, "400")).get("success"));
        assertAmount("0", 1101L, "arjoinamount");
        assertAmount("0", 1103L, "arjoinamount");
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) records().get(0)[2]));
    }

    @Test
    void auditSetsReceivedAmount() {
        // AUDIT writes only recamount: 250 fits within 1101's 300, and arjoinamount is left
        // untouched.
        assertEquals(Boolean.TRUE, writeBack("AUDIT", item(7501L, "250")).get("success"));
        assertAmount("250", 1101L, "recamount");
        assertAmount("0", 1101L, "arjoinamount");
        assertEquals("RECAMT", records().get(0)[1]);
    }

    @Test
    void invoiceAccumulatesAmountAndRecord() {
        // Two INVOICE calls of 100 and 150 for the same target add up to 250 on entry 1101 and
        // merge into one record of 250, not two.
        writeBack("INVOICE", item(7501L, "100"));
        assertEquals(Boolean.TRUE, writeBack("INVOICE", item(7501L, "150")).get("success"));
        assertAmount("250", 1101L, "invoicedamount");
        List<Object[]> records = records();
        assertEquals(1, records.size());
        assertEquals("INVOICED", records.get(0)[1]);
        assertEquals(0, dec("250").compareTo((BigDecimal) records.get(0)[2]));
    }

    @Test
    void saveAboveUnlockedInvoiceAmountsFailsAndChangesNothing() {
        // The unlocked invoice amounts total 300 + 500 = 800, so 801 is refused with the message.
        // Neither the entries nor the records change.
        Map<String, Object> result = writeBack("SAVE", item(7501L, "801"));
        assertEquals(Boolean.FALSE, result.get("success"));
        assertEquals("上游单据的关联应收金额不允许超过开票金额，请确认。", result.get("msg"));
        assertAmount("0", 1101L, "arjoinamount");
        assertAmount("0", 1103L, "arjoinamount");
        assertTrue(records().isEmpty());
    }

    @Test
    void targetWithoutBotpLinkFails() {
        // Target 7999 has no botp link from 5001, so the call fails with a message naming source
        // entity:id and the target id, and writes nothing.
        Map<String, Object> result = writeBack("SAVE", item(7999L, "100"));
        assertEquals(Boolean.FALSE, result.get("success"));
        assertEquals("BOTP校验失败，源单据[sm_salorder：5001]与目标单据[7999]之间不存在BOTP上下游关系。", result.get("msg"));
        assertAmount("0", 1101L, "arjoinamount");
        assertTrue(records().isEmpty());
    }

    @Test
    void unknownOperateTypeFailsAndEmptyItemsSucceed() {
        // An operate type outside the four fails without a msg; an empty item list succeeds and
        // changes nothing.
        Map<String, Object> unknown = writeBack("SUBMIT", item(7501L, "100"));
        assertEquals(Boolean.FALSE, unknown.get("success"));
        assertNull(unknown.get("msg"));
        assertEquals(Boolean.TRUE, writeBack("SAVE", Collections.emptyList()).get("success"));
        assertAmount("0", 1101L, "arjoinamount");
    }
}
