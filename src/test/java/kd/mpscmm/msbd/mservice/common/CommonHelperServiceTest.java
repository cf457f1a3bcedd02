/*
 * Calls CommonHelperService through rpc over a freshly seeded store. Bill type 300 of sm_salorder
 * names default biz type 210. Biz type 210 has default line type 1010, and 220 has none. Line type
 * 1010 allows material types 1 and 2. In the org tree, 1 is a company and a corporation; 10 is a
 * company under 1 with corporation 1; 100 sits under 10; and 200 names company 1. Invoice biz
 * types 501 (bill type 300, app sm, sm_salorder) and 502 (bill type 301, app pm) complete the
 * seed.
 */
package kd.mpscmm.msbd.mservice.common;

import static kd.mpscmm.msbd.TestData.obj;
import static kd.mpscmm.msbd.TestData.ref;
import static kd.mpscmm.msbd.TestData.rows;
import static kd.mpscmm.msbd.TestData.rpc;
import static kd.mpscmm.msbd.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

class CommonHelperServiceTest {

    private static final String SERVICE = "CommonHelperService";

    @BeforeEach
    void freshStore() {
        DataStore.clear();
        save(obj("sm_billtypeparameter", "id", 1L, "billentity", "sm_salorder", "billtype", ref(300L),
                        "defaultbiztype", ref(210L)),
                obj("bd_biztype", "id", 210L, "number", "210", "defaultlinetype", ref(1010L)),
                obj("bd_biztype", "id", 220L, "number", "220"),
                obj("bd_linetype", "id", 1010L, "number", "010", "mattypeentry", rows(
                        obj("mattypeentry", "materialtype", ref(1L)), obj("mattypeentry", "materialtype", ref(2L)))),
                obj("bos_org", "id", 1L, "iscompany", true, "iscorporation", true),
                obj("bos_org", "id", 10L, "iscompany", true, "corporation", ref(1L), "parent", ref(1L)),
                obj("bos_org", "id", 100L, "parent", ref(10L)),
                obj("bos_org", "id", 200L, "company", ref(1L)),
                obj("msbd_invoicebiztype", "id", 501L, "billtype", ref(300L), "appid", "sm", "baseobj", "sm_salorder"),
                obj("msbd_invoicebiztype", "id", 502L, "billtype", ref(301L), "appid", "pm", "baseobj", "pm_purorder"));
    }

    @Test
    void defaultBizTypeIsTheOneTheBillTypeParameterNames() {
        // The arguments are bill entity, bill type id and the parameter entity to read; bill type
        // 399 has no parameter row, so the result is null, not an error.
        DynamicObject bizType = rpc(SERVICE, "getDefaultBizTypeObject", "sm_salorder", 300L, "sm_billtypeparameter");
        assertEquals(210L, bizType.getLong("id"));
        assertNull(rpc(SERVICE, "getDefaultBizTypeObject", "sm_salorder", 399L, "sm_billtypeparameter"));
    }

    @Test
    void defaultLineTypeIsTheBizTypesDefault() {
        DynamicObject lineType = rpc(SERVICE, "getDefaultLineTypeObject", 210L);
        assertEquals("010", lineType.getString("number"));
        // Biz type 220 exists but has no defaultlinetype, which gives null.
        assertNull(rpc(SERVICE, "getDefaultLineTypeObject", 220L));
    }

    @Test
    void materialFilterComesFromTheLineTypesMaterialTypes() {
        // The arguments are org 100, bill type 300, line type 1010 and a flag. With false the
        // result is two filters: material type in [1, 2], then createorg equal to the org. With
        // true only the count of one is checked.
        QFilter[] filters = rpc(SERVICE, "getQFilterByLineType", 100L, 300L, 1010L, false);
        assertEquals(2, filters.length);
        assertEquals("materialtype", filters[0].getProperty());
        assertEquals(Arrays.asList(1L, 2L), filters[0].getValue());
        assertEquals("createorg", filters[1].getProperty());
        assertEquals(100L, filters[1].getValue());
        assertEquals(1, ((QFilter[]) rpc(SERVICE, "getQFilterByLineType", 100L, 300L, 1010L, true)).length);
    }

    @Test
    void companyOfOrgsWalksUpToTheCompanyOrCorporation() {
        // Org 100's parent 10 is a company, so 100 maps to 10; 10 is itself a company; 200 names
        // company 1. With corporation set, 100 resolves through 10 to its corporation 1.
        Map<Long, Long> company = rpc(SERVICE, "getCompanyByOrgAndCorporation", Arrays.asList(100L, 10L, 200L),
                new HashMap<>());
        assertEquals(10L, company.get(100L));
        assertEquals(10L, company.get(10L));
        assertEquals(1L, company.get(200L));
        Map<Long, Long> corporation = rpc(SERVICE, "getCompanyByOrgAndCorporation", Arrays.asList(100L),
                Collections.singletonMap("corporation", true));
        assertEquals(Collections.singletonMap(100L, 1L), corporation);
    }

    @Test
    void invoiceBizTypesMatchBillTypeAndAppOrBaseObject() {
        // The single lookup matches bill type and app id, so 300 with "pm" finds nothing and gives
        // null.
        DynamicObject one = rpc(SERVICE, "getInvoiceBizType", 300L, "sm");
        assertEquals(501L, one.getLong("id"));
        assertNull(rpc(SERVICE, "getInvoiceBizType", 300L, "pm"));
        // The batch variant matches by base object, so bill type 301 (502 is pm_purorder) is left
        // out of the map, not mapped to null.
        Map<Long, DynamicObject> byBillType = rpc(SERVICE, "getInvoiceBizTypes", Arrays.asList(300L, 301L),
                "sm_salorder");
        assertEquals(1, byBillType.size());
        assertEquals(501L, byBillType.get(300L).getLong("id"));
    }
}
