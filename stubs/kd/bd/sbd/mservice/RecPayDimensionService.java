/*
 * Stand-in for the sbd app's receipt/payment dimension service (another app, not available here):
 * reads bd_recpaydimension objects from the in-memory store.
 */
package kd.bd.sbd.mservice;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class RecPayDimensionService {

    /** dimension id -> {"matentry": {member -> field}} from the dimension's matentry rows. */
    public Map<Long, Map<String, Object>> batchGetDimFieldMappings(String entityNumber, Set<Long> dimIds) {
        Map<Long, Map<String, Object>> result = new HashMap<>();
        for (DynamicObject dim : BusinessDataServiceHelper.load("bd_recpaydimension", "id",
                new QFilter("id", "in", dimIds).toArray())) {
            Map<String, String> members = new HashMap<>();
            for (DynamicObject row : dim.getDynamicObjectCollection("matentry")) {
                members.put(row.getString("member"), row.getString("field"));
            }
            Map<String, Object> mapping = new HashMap<>();
            mapping.put("matentry", members);
            result.put(dim.getLong("id"), mapping);
        }
        return result;
    }
}
