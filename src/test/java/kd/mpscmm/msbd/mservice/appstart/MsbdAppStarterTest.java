/*
 * Checks that starting the app fills the data-control hooks and service fields exposed through
 * MsbdInitializer. Each test saves two control rules restricting sm_salorder's material by org,
 * then builds two unsaved bills, and only then calls start(). The first bill's org 100 matches
 * rule 1; the second bill's org 300 matches no rule. Each bill has rows of materials 4001 and
 * 4003. Under rule 1 (allowed 4001 and 4002), 4001 passes and 4003 is refused; without a matching
 * rule both pass.
 */
package kd.mpscmm.msbd.mservice.appstart;

import static kd.mpscmm.msbd.TestData.obj;
import static kd.mpscmm.msbd.TestData.ref;
import static kd.mpscmm.msbd.TestData.rows;
import static kd.mpscmm.msbd.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.msbd.algorithm.service.AlgorithmServiceImpl;
import kd.mpscmm.msbd.mservice.api.price.QuoteService;
import kd.mpscmm.msbd.pricemodel.service.FetchPriceHelperServiceImpl;
import kd.mpscmm.msbd.servicehelper.ServiceFactory;
import kd.sdk.mpscmm.msbd.MsbdInitializer;

class MsbdAppStarterTest {

    /**
     * The ids rule 1 lists; every comparison uses set equality, so their order does not matter.
     */
    private static final Set<Long> ALLOWED = new LinkedHashSet<>(Arrays.asList(4001L, 4002L));

    /** Org 100: the first rule applies, the second one's control value differs; org 300: no rule applies. */
    private DynamicObject controlled;
    private DynamicObject otherValue;

    @BeforeEach
    void startApp() {
        // The store is shared by all tests, so it is cleared first to keep rules from an earlier
        // test from matching.
        DataStore.clear();
        // Rule 2's control value 200 matches neither bill, yet it holds 4003; the expectations
        // show 4003 stays refused for org 100, so one org's rule never widens another's allowed
        // ids.
        save(rule(1L, "100", 4001L, 4002L), rule(2L, "200", 4003L));
        controlled = bill(5001L, 100L);
        otherValue = bill(5002L, 300L);
        new MsbdAppStarter().start();
    }

    /**
     * A rule restricts field material of sm_salorder when the bill's org equals ctrlValue; each
     * data id becomes one dataentry row that references an allowed material.
     */
    private static DynamicObject rule(long id, String ctrlValue, Long... dataIds) {
        DynamicObject rule = obj("msbd_datacontrol", "id", id, "billentity", "sm_salorder", "field", "material",
                "ctrlfield", "org", "ctrlvalue", ctrlValue);
        for (Long dataId : dataIds) {
            rule.getDynamicObjectCollection("dataentry").add(obj("dataentry", "dataid", ref(dataId)));
        }
        return rule;
    }

    /**
     * Row ids are derived from the bill id, for example 5101 and 5102 for bill 5001; the bill is
     * not saved, because the hooks receive the object itself.
     */
    private static DynamicObject bill(long id, long org) {
        return obj("sm_salorder", "id", id, "org", ref(org), "billentry", rows(
                obj("billentry", "id", id + 100, "material", ref(4001L)),
                obj("billentry", "id", id + 101, "material", ref(4003L))));
    }

    /**
     * The ByScheme hooks take no bill object, only this map of bill entity and org, with the org
     * given as a string.
     */
    private static Map<String, String> scheme(String org) {
        Map<String, String> scheme = new HashMap<>();
        scheme.put("billentity", "sm_salorder");
        scheme.put("org", org);
        return scheme;
    }

    /**
     * Expected result of a check hook: material id mapped to whether it is allowed.
     */
    private static Map<Long, Boolean> checked(boolean first, boolean second) {
        Map<Long, Boolean> result = new HashMap<>();
        result.put(4001L, first);
        result.put(4003L, second);
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Set<Long> filterIds(QFilter filter) {
        assertEquals("id", filter.getProperty());
        assertEquals("in", filter.getCP());
        return new HashSet<>((Set<Long>) filter.getValue());
    }

    @Test
    void filterHooksGiveTheAllowedIdsOrNullWithoutControl() {
        // Each hook takes one argument list: the bill or scheme, the field, and for ByFormId or
        // ByScheme the bill entity. The ByFormId case passes an other_bill object with org 100 and
        // still gets rule 1, so the rules are chosen by the given form id, not by the object's
        // entity.
        assertEquals(ALLOWED, filterIds(MsbdInitializer.getDataCtrlQfilter.apply(Arrays.asList(controlled, "material"))));
        assertEquals(ALLOWED, filterIds(MsbdInitializer.getDataCtrlQfilterByFormId.apply(
                Arrays.asList(obj("other_bill", "org", ref(100L)), "material", "sm_salorder"))));
        assertEquals(ALLOWED, filterIds(MsbdInitializer.getDataCtrlQfilterByScheme.apply(
                Arrays.asList(scheme("100"), "material", "sm_salorder"))));

        // Null means no restriction: an org no rule names, or a field such as customer that no
        // rule governs.
        assertNull(MsbdInitializer.getDataCtrlQfilter.apply(Arrays.asList(otherValue, "material")));
        assertNull(MsbdInitializer.getDataCtrlQfilterByScheme.apply(Arrays.asList(scheme("300"), "material",
                "sm_salorder")));
        assertNull(MsbdInitializer.getDataCtrlQfilterByFormId.apply(Arrays.asList(controlled, "customer",
                "sm_salorder")));
    }

    @Test
    void checkHooksMapEachIdToWhetherItIsAllowed() {
        assertEquals(checked(true, false), MsbdInitializer.checkCtrlData.apply(Arrays.asList(controlled, "material")));
        assertEquals(checked(true, false), MsbdInitializer.checkCtrlDataByFormId.apply(
                Arrays.asList(controlled, "material", "sm_salorder")));
        // Unlike the other scheme hooks, this one takes the ids to check second and the field
        // third.
        assertEquals(checked(true, false), MsbdInitializer.checkCtrlDataByScheme.apply(
                Arrays.asList(scheme("100"), new HashSet<>(Arrays.asList(4001L, 4003L)), "material")));

        // With no matching rule, or a form id that has no rules, every id maps to true.
        assertEquals(checked(true, true), MsbdInitializer.checkCtrlData.apply(Arrays.asList(otherValue, "material")));
        assertEquals(checked(true, true), MsbdInitializer.checkCtrlDataByFormId.apply(
                Arrays.asList(controlled, "material", "no_such_form")));
    }

    @Test
    void batchCheckHooksCheckEachBillOrKey() {
        DynamicObject[] bills = {controlled, otherValue};
        Map<Long, Map<Long, Boolean>> expected = new HashMap<>();
        expected.put(5001L, checked(true, false));
        expected.put(5002L, checked(true, true));
        // Batch results are keyed by bill id, here 5001 and 5002.
        assertEquals(expected, MsbdInitializer.checkBatchCtrlData.apply(Arrays.asList(bills, "material")));
        assertEquals(expected, MsbdInitializer.checkBatchCtrlDataByFormId.apply(
                Arrays.asList(bills, "material", "sm_salorder")));

        Map<Object, Map<String, String>> schemes = new HashMap<>();
        schemes.put("a", scheme("100"));
        schemes.put("b", scheme("300"));
        Map<Object, Object> ids = new HashMap<>();
        ids.put("a", Arrays.asList(4001L, 4003L));
        ids.put("b", Arrays.asList(4001L, 4003L));
        Map<Object, String> fields = new HashMap<>();
        fields.put("a", "material");
        fields.put("b", "material");
        // The three maps share caller-chosen keys, "a" and "b", and the result is keyed the same
        // way, one check per key.
        Map<Object, Map<Long, Boolean>> byKey = MsbdInitializer.checkBatchCtrlDataByScheme.apply(
                Arrays.asList(schemes, ids, fields));
        assertEquals(checked(true, false), byKey.get("a"));
        assertEquals(checked(true, true), byKey.get("b"));
    }

    @Test
    void ctrlDataHooksGiveFieldToAllowedIdsOrEmpty() {
        // This hook returns field mapped to allowed ids, and an empty map rather than null when no
        // rule applies.
        Map<String, Set<Long>> expected = Collections.singletonMap("material", ALLOWED);
        assertEquals(expected, MsbdInitializer.getCtrlData.apply(Arrays.asList(controlled, "material")));
        assertEquals(expected, MsbdInitializer.getCtrlDataByFormId.apply(
                Arrays.asList(controlled, "material", "sm_salorder")));
        assertEquals(expected, MsbdInitializer.getCtrlDataByScheme.apply(Arrays.asList(scheme("100"), "material")));

        assertTrue(MsbdInitializer.getCtrlData.apply(Arrays.asList(otherValue, "material")).isEmpty());
        assertTrue(MsbdInitializer.getCtrlDataByScheme.apply(Arrays.asList(scheme("100"), "customer")).isEmpty());
    }

    @Test
    void startRegistersTheServices() {
        // start() is expected to set these static service fields to the concrete implementations.
        assertTrue(MsbdInitializer.algorithmService instanceof AlgorithmServiceImpl);
        assertTrue(MsbdInitializer.fetchPriceHelperService instanceof FetchPriceHelperServiceImpl);
    }

    @Test
    void serviceLookupGivesTheSingletonOrTheLocalizedFailure() {
        // Lookup by name and by interface must give the same instance; an unknown name throws a
        // RuntimeException whose localized message quotes that name.
        assertSame(ServiceFactory.getService("QuoteService"), ServiceFactory.getService(QuoteService.class));
        RuntimeException e = assertThrows(RuntimeException.class, () -> ServiceFactory.getService("NoSuchService"));
        assertEquals("“NoSuchService”对应的服务实现未找到。", e.getMessage());
    }
}
