/*
 * Checks the quote services against an in-memory store that is rebuilt before each test. The store
 * holds an sm_salorder quote-entity setup whose default price position is billentry, three
 * strategies of org 100, two calculation strategies and one stored bill, 5001, with two entry
 * rows. Each test calls a service by name through rpc and inspects the per-org map it returns.
 * Priced rows are keyed "billId_entryId", prices for another position sit in a nested map under
 * that position's name, and a failure is a map with success false and a msg. The pricing-process
 * and preset-upgrade tests save extra objects before their calls.
 */
package kd.mpscmm.msbd.mservice.price;

import static kd.mpscmm.msbd.TestData.dec;
import static kd.mpscmm.msbd.TestData.load;
import static kd.mpscmm.msbd.TestData.obj;
import static kd.mpscmm.msbd.TestData.ref;
import static kd.mpscmm.msbd.TestData.rows;
import static kd.mpscmm.msbd.TestData.rpc;
import static kd.mpscmm.msbd.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.service.upgrade.UpgradeResult;

class PriceServicesTest {

    private static final String ENTITY = "sm_salorder";

    @BeforeEach
    void freshStore() {
        // The store is shared across tests, so it is cleared first; otherwise a saved process, a
        // preset or a re-saved disabled strategy 2101 from one test would change the results of
        // the next.
        DataStore.clear();
        // Strategy 2101 needs customer 3001 and prices material 4001 at 10 and 4002 at 20.
        // Strategy 2102 needs material 4001 and prices 4001 at 12. Strategy 2103 has no condition
        // and prices 4001 at 30 on position otherentry. The two strategies with a blank position
        // price the default position, billentry. Bill 5001 has customer 3001 and entry rows for
        // materials 4002 and 4003.
        save(obj("msbd_quoteentity", "id", 1L, "number", ENTITY, "enable", "1", "defaultposition", "billentry"),
                strategy(2101L, "1", "", "customer=3001", "4001", "10", "4002", "20"),
                strategy(2102L, "1", "", "material=4001", "4001", "12"),
                strategy(2103L, "1", "otherentry", "", "4001", "30"),
                obj("plat_calstrategy", "id", 2201L, "status", "C", "enable", "1", "rate", dec("0.9")),
                obj("plat_calstrategy", "id", 2202L, "status", "C", "enable", "1", "rate", dec("0.5")),
                obj(ENTITY, "id", 5001L, "customer", ref(3001L), "billentry", rows(
                        obj("billentry", "id", 5101L, "material", ref(4002L)),
                        obj("billentry", "id", 5102L, "material", ref(4003L)))));
    }

    /** A strategy of org 100 with one condition and price rows material, price, ... */
    private static DynamicObject strategy(long id, String enable, String position, String condition,
            String... prices) {
        // Every strategy belongs to org 100 and lists only calculation strategy 2201 (rate 0.9) in
        // its calentry. The removed-calc-strategy test relies on this by pointing a process at
        // 2202.
        DynamicObject s = obj("plat_quotestrategy", "id", id, "number", "QS-" + id, "status", "C", "enable", enable,
                "createorg", ref(100L), "quoteentity", ENTITY, "priceposition", position, "isopenlog", true,
                "conditionentry", rows(obj("conditionentry", "prefilter", condition)),
                "calentry", rows(obj("calentry", "calstrategy", ref(2201L))));
        // The varargs are read in pairs of material id and price, so "4001", "10", "4002", "20"
        // gives two price rows; an odd count would fail on prices[i + 1].
        for (int i = 0; i < prices.length; i += 2) {
            s.getDynamicObjectCollection("priceentry").add(obj("priceentry", "material",
                    ref(Long.valueOf(prices[i])), "price", dec(prices[i + 1])));
        }
        return s;
    }

    private static Map<String, Object> row(long entryId, long customer, long material) {
        Map<String, Object> row = new LinkedHashMap<>();
        // The header id is always 1, so results come back keyed "1_" plus the entry id; for
        // example, row(11, ...) is looked up as "1_11".
        row.put("id", 1L);
        row.put("entryid", entryId);
        row.put("customer", customer);
        row.put("material", material);
        return row;
    }

    @SuppressWarnings("unchecked")
    private static BigDecimal price(Map<String, ?> prices, String key) {
        // This throws if the key is absent, so the tests check unpriced rows with containsKey
        // rather than through this helper.
        return (BigDecimal) ((Map<String, Object>) prices.get(key)).get("price");
    }

    @Test
    void keysPerOrgAndFailureForOrgWithoutStrategies() {
        // Org 200 has no strategy, yet the call still returns org 100's keys; the failure shows up
        // only in org 200's own entry.
        Map<Long, Map<String, ?>> keys = rpc("QuoteService", "queryMapKeyIgnoreExp", new Long[] {100L, 200L},
                ENTITY, new HashMap<>());
        // keyfields name the row identity, while fields are the condition fields of org 100's
        // strategies (customer from 2101, material from 2102).
        assertEquals(Arrays.asList("id", "entryid"), keys.get(100L).get("keyfields"));
        assertEquals(Arrays.asList("customer", "material"), keys.get(100L).get("fields"));
        // The otherentry key is present because strategy 2103 prices that position.
        assertTrue(keys.get(100L).containsKey("otherentry"));
        assertEquals(Boolean.FALSE, keys.get(200L).get("success"));
        assertEquals("取价失败：取价组织未维护取价策略。", keys.get(200L).get("msg"));
    }

    @Test
    void rowsArePricedByTheOneStrategyTheyMeetAndFollowOnPositionsNest() {
        Map<Long, List<Map<String, Object>>> rows = new HashMap<>();
        // Row 11 (customer 3001, material 4002) meets only 2101 and gets 20. Row 12 (customer
        // 3002, material 4001) meets only 2102 and gets 12. Row 13 meets both conditions.
        rows.put(100L, Arrays.asList(row(11L, 3001L, 4002L), row(12L, 3002L, 4001L), row(13L, 3001L, 4001L)));
        Map<Long, Map<String, ?>> result = rpc("QuoteService", "quoteByMapIgnoreExpWithParam", rows, ENTITY,
                new HashMap<>());
        Map<String, ?> prices = result.get(100L);
        // The prices are compared with compareTo because BigDecimal.equals also compares scale, so
        // 20 and 20.00 would not be equal.
        assertEquals(0, dec("20").compareTo(price(prices, "1_11")));
        assertEquals(0, dec("12").compareTo(price(prices, "1_12")));
        // row 13 meets both strategies' conditions, so it is left unpriced
        assertFalse(prices.containsKey("1_13"));
        @SuppressWarnings("unchecked")
        Map<String, ?> followOn = (Map<String, ?>) prices.get("otherentry");
        // Strategy 2103 has no condition, so every row is considered for otherentry. Rows 12 and
        // 13 carry material 4001 and get 30; row 11's material 4002 has no price row there.
        assertEquals(0, dec("30").compareTo(price(followOn, "1_12")));
        assertEquals(0, dec("30").compareTo(price(followOn, "1_13")));
        assertFalse(followOn.containsKey("1_11"));
    }

    @Test
    void storedBillsArePricedByTheirIds() {
        Map<Long, List<Long>> ids = new HashMap<>();
        ids.put(100L, new ArrayList<>(Collections.singletonList(5001L)));
        Map<Long, Map<String, ?>> result = rpc("QuoteService", "quoteByIDsIgnoreExpWithParam", ids, ENTITY,
                new HashMap<>());
        // Bill 5001's customer 3001 selects strategy 2101, and entry 5101's material 4002 is
        // priced at 20. Entry 5102's material 4003 has no price row in 2101 and fails 2102's
        // material=4001 condition.
        assertEquals(0, dec("20").compareTo(price(result.get(100L), "5001_5101")));
        assertFalse(result.get(100L).containsKey("5001_5102"));
    }

    @Test
    void defaultPricePositionIsTheConfiguredOne() {
        // The expected value is the defaultposition saved on the msbd_quoteentity object in
        // freshStore.
        assertEquals("billentry", rpc("QuoteService", "fetchDefaultPricePosition", ENTITY, new HashMap<>()));
    }

    @Test
    void pricingProcessAppliesTheCalcStrategyRate() {
        save(process(2201L));
        // A null param map is passed here, while the other calls pass an empty HashMap, so this
        // also shows that null is accepted.
        Map<String, ?> result = rpc("PriceProcessService", "queryGroupPriceIgnoreExp", 2301L, null);
        assertEquals(1, result.size());
        // Process 2301 points at strategy 2101 and bill row 5001/5101, whose price is 20; applying
        // rate 0.9 from calculation strategy 2201 gives 20 × 0.9 = 18.
        assertEquals(0, dec("18").compareTo(price(result, "5001_5101")));
    }

    @Test
    void pricingProcessFailsForUnknownProcessDisabledStrategyOrRemovedCalcStrategy() {
        Map<String, ?> unknown = rpc("PriceProcessService", "queryGroupPriceIgnoreExp", 9999L, new HashMap<>());
        assertEquals(Boolean.FALSE, unknown.get("success"));
        assertEquals("定价过程已经被删除或不存在。", unknown.get("msg"));

        // Calculation strategy 2202 exists and is enabled, but strategy 2101's calentry lists only
        // 2201, so the process is rejected as having a removed calculation strategy.
        save(process(2202L));
        Map<String, ?> removed = rpc("PriceProcessService", "queryGroupPriceIgnoreExp", 2301L, new HashMap<>());
        assertEquals(Boolean.FALSE, removed.get("success"));
        assertEquals("定价过程对应的取价策略中已经删除对应的计算策略。", removed.get("msg"));

        // Strategy 2101 is saved again under the same id with enable "0". The process still names
        // 2202, yet the expected message is the disabled-strategy one, so strategy availability is
        // checked before calculation-strategy membership.
        save(strategy(2101L, "0", "", "customer=3001", "4002", "20"));
        Map<String, ?> disabled = rpc("PriceProcessService", "queryGroupPriceIgnoreExp", 2301L, new HashMap<>());
        assertEquals(Boolean.FALSE, disabled.get("success"));
        assertEquals("定价过程对应的取价策略已经被删除或不可用。", disabled.get("msg"));
    }

    private static DynamicObject process(long calStrategy) {
        return obj("msbd_pricingprocess", "id", 2301L, "org", ref(100L), "quoteentity", ref(ENTITY),
                "quotestrategy", ref(2101L), "calstrategy", ref(calStrategy), "billid", 5001L, "entryid", 5101L);
    }

    @Test
    void presetStrategiesGetControlOrgAndAMissingOneFails() {
        // Only the first three presets are saved at first, so the upgrade must fail and name the
        // fourth id in its log. Once that id is saved, all four are expected to get createorg
        // 100000.
        long[] presets = {2475603442366791680L, 2477786626504272896L, 2479196267352283136L, 2480636560903623680L};
        for (int i = 0; i < 3; i++) {
            save(obj("pmpd_quotestrategy", "id", presets[i]));
        }
        UpgradeResult missing = rpc("PmpdQuoteStrategyPreInsUpgradeService", "afterExecuteSqlWithResult",
                "1.0", "1", "scm", "upgrade.sql");
        assertFalse(missing.isSuccess());
        assertTrue(missing.getLog().contains(String.valueOf(presets[3])));

        save(obj("pmpd_quotestrategy", "id", presets[3]));
        UpgradeResult result = rpc("PmpdQuoteStrategyPreInsUpgradeService", "afterExecuteSqlWithResult",
                "1.0", "1", "scm", "upgrade.sql");
        assertTrue(result.isSuccess());
        for (long id : presets) {
            assertEquals(100000L, load("pmpd_quotestrategy", id).getLong("createorg"));
        }
    }
}
