/*
 * Runs the vector-init service's startInit through rpc on 1500 bd_material objects, every fourth
 * of which is disabled. The test checks the service's result code, then reads the
 * sbd_vectorinitlog objects that the sbd VectorInitService writes, one per partition of the
 * matching ids. These logs show how the enabled ids were split into groups and counted.
 */
package kd.mpscmm.msbd.mservice.vector;

import static kd.mpscmm.msbd.TestData.obj;
import static kd.mpscmm.msbd.TestData.rpc;
import static kd.mpscmm.msbd.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class VectorInitServiceTest {

    @BeforeEach
    void freshStore() {
        DataStore.clear();
        List<DynamicObject> materials = new ArrayList<>();
        for (long id = 1; id <= 1500; id++) {
            // Ids divisible by 4 are disabled, which leaves 1125 of the 1500 enabled.
            materials.add(obj("bd_material", "id", id, "enable", id % 4 == 0 ? "0" : "1"));
        }
        save(materials.toArray(new DynamicObject[0]));
    }

    private static Map<String, Object> start(String schemeNumber, String filterJson) {
        Map<String, Object> param = new HashMap<>();
        param.put("entityName", "bd_material");
        param.put("schemeNumber", schemeNumber);
        param.put("initFilterJson", filterJson);
        return rpc("VectorInitService", "startInit", param);
    }

    @Test
    void mainTaskPartitionsAndSubTasksRunEachPartition() {
        // The filter keeps enabled materials only, and 0 is the success code.
        Map<String, Object> result = start("msbd_vectorinit", "{\"enable\": \"1\"}");
        assertEquals(0, result.get("errorCode"));
        DynamicObject[] logs = BusinessDataServiceHelper.load("sbd_vectorinitlog", "id",
                new QFilter("entityname", "=", "bd_material").toArray());
        // The enabled ids are taken 1000 at a time. From 1 to 1333 there are 333 multiples of 4,
        // so exactly 1000 ids are enabled and the first group ends at 1333. The remaining 125
        // enabled ids run from 1334 to 1499, because 1500 is disabled.
        assertEquals(2, logs.length);
        assertEquals(1L, logs[0].getLong("fromid"));
        assertEquals(1333L, logs[0].getLong("toid"));
        assertEquals(1000L, logs[0].getLong("count"));
        assertEquals(1334L, logs[1].getLong("fromid"));
        assertEquals(1499L, logs[1].getLong("toid"));
        assertEquals(125L, logs[1].getLong("count"));
    }

    @Test
    void missingOrUnknownSchemeFails() {
        // A null scheme and an unknown scheme both return -1. The check on the next line shows
        // that neither wrote any partition log.
        assertEquals(-1, start(null, "").get("errorCode"));
        assertEquals(-1, start("no_such_scheme", "").get("errorCode"));
        assertEquals(0, BusinessDataServiceHelper.load("sbd_vectorinitlog", "id", new QFilter[0]).length);
    }
}
