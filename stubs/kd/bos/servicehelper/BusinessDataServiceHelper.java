/*
 * Stand-in for the host platform's BusinessDataServiceHelper (the platform is not available here):
 * loads copies of whole objects from the in-memory store.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    /** The objects that have at least one row meeting the filters, with all their entries. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        // The stub ignores selectProperties and returns every property of each matching object,
        // whereas the platform's load fills only the selected properties.
        List<String> paths = DataStore.properties(filters);
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject obj : DataStore.list(entityName)) {
            for (Function<String, Object> row : DataStore.rows(obj, paths)) {
                if (DataStore.matches(row, filters)) {
                    result.add(obj);
                    break;
                }
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pkArray, MainEntityType type) {
        Set<String> ids = new HashSet<>();
        for (Object pk : pkArray) {
            ids.add(DataStore.normal(pk));
        }
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject obj : DataStore.list(type.getName())) {
            if (ids.contains(DataStore.normal(obj.getPkValue()))) {
                result.add(obj);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] objs = load(entityName, selectProperties, filters);
        return objs.length == 0 ? null : objs[0];
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return loadSingle(entityName, "id", new QFilter("id", "=", pk).toArray());
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(entityName);
    }
}
