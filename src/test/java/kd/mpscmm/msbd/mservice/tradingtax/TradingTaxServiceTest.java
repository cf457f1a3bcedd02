/*
 * Calls the trading-tax web API directly on a TradingTaxService instance, after seeding three tax
 * records and one sm_salorder bill with two entries. Records 1 and 2 belong to bill 5001 and
 * record 3 to bill 5002, which lets the tests see filtering by bill id. Each call returns a
 * CustomApiResult whose data is a JSON string, and the tests parse it with Gson into untyped lists
 * and maps. Blank or empty arguments still give status true, with the message "param is empty"
 * instead of data.
 */
package kd.mpscmm.msbd.mservice.tradingtax;

import static kd.mpscmm.msbd.TestData.dec;
import static kd.mpscmm.msbd.TestData.obj;
import static kd.mpscmm.msbd.TestData.rows;
import static kd.mpscmm.msbd.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.google.gson.Gson;

import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.DataStore;
import kd.mpscmm.msbd.mservice.tradingtax.webapi.TradingTaxService;

class TradingTaxServiceTest {

    /**
     * JUnit 5 by default makes a new test-class instance per test, so each test gets its own
     * service object.
     */
    private final TradingTaxService api = new TradingTaxService();

    @BeforeEach
    void freshStore() {
        DataStore.clear();
        save(obj("msbd_tradingtaxrecord", "id", 1L, "billentity", "sm_salorder", "billid", 5001L, "entryid", 5101L,
                        "taxamount", dec("130")),
                obj("msbd_tradingtaxrecord", "id", 2L, "billentity", "sm_salorder", "billid", 5001L, "entryid", 5102L,
                        "taxamount", dec("65")),
                obj("msbd_tradingtaxrecord", "id", 3L, "billentity", "sm_salorder", "billid", 5002L, "entryid", 5201L,
                        "taxamount", dec("10")),
                obj("sm_salorder", "id", 5001L, "billentry", rows(
                        obj("billentry", "id", 5101L, "amount", dec("1000"), "amountandtax", dec("1130")),
                        obj("billentry", "id", 5102L, "amount", dec("500"), "amountandtax", dec("565")))));
    }

    /**
     * Called with no arguments it gives an empty set, which the empty-parameter case uses.
     */
    private static Set<Long> ids(Long... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    private static List<?> records(CustomApiResult<String> result) {
        // Parsing into a raw List yields maps whose numbers are Doubles, which is why the
        // assertions compare 2.0 and 65.0.
        return new Gson().fromJson(result.getData(), List.class);
    }

    @Test
    void taxRecordsOfTheBillsOrOfTheAskedEntries() {
        // With null entry ids, every record of bill 5001 comes back (records 1 and 2); record 3
        // belongs to bill 5002 and is left out.
        CustomApiResult<String> all = api.fetchTradingTaxInfo("sm_salorder", ids(5001L), null);
        assertTrue(all.getStatus());
        assertEquals("fetchTradingTaxInfo excute success", all.getMessage());
        assertEquals(2, records(all).size());

        // Asking for entry 5102 narrows the result to record 2, whose tax amount is 65.
        CustomApiResult<String> one = api.fetchTradingTaxInfo("sm_salorder", ids(5001L), ids(5102L));
        List<?> records = records(one);
        assertEquals(1, records.size());
        assertEquals(2.0, ((Map<?, ?>) records.get(0)).get("id"));
        assertEquals(65.0, ((Map<?, ?>) records.get(0)).get("taxamount"));

        CustomApiResult<String> blank = api.fetchTradingTaxInfo("", ids(5001L), null);
        assertTrue(blank.getStatus());
        assertEquals("param is empty", blank.getMessage());
        assertNull(blank.getData());
    }

    @Test
    void coreBillAmountsPerEntry() {
        // An empty entry set acts like no entry filter, so both entries come back. They are keyed
        // by entry id, and the keys are strings because JSON object keys are strings.
        CustomApiResult<String> all = api.fetchCoreBillAmountInfo("sm_salorder", ids(5001L), Collections.emptySet());
        assertTrue(all.getStatus());
        assertEquals("fetchCoreBillAmountInfo excute success", all.getMessage());
        Map<?, ?> amounts = new Gson().fromJson(all.getData(), Map.class);
        assertEquals(2, amounts.size());
        assertEquals(1000.0, ((Map<?, ?>) amounts.get("5101")).get("amount"));
        assertEquals(565.0, ((Map<?, ?>) amounts.get("5102")).get("amountandtax"));

        CustomApiResult<String> one = api.fetchCoreBillAmountInfo("sm_salorder", ids(5001L), ids(5102L));
        assertEquals(Collections.singleton("5102"), new Gson().fromJson(one.getData(), Map.class).keySet());

        // An empty bill-id set makes the call return "param is empty" with status still true, just
        // as a blank entity name does.
        CustomApiResult<String> empty = api.fetchCoreBillAmountInfo("sm_salorder", ids(), null);
        assertTrue(empty.getStatus());
        assertEquals("param is empty", empty.getMessage());
    }
}
