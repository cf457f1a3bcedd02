/*
 * Stand-in for the host platform's SaveServiceHelper (the platform is not available here): gives
 * new objects and entries their ids and stores copies, replacing by id.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.orm.DataStore;

public class SaveServiceHelper {

    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            assignIds(obj);
            DataStore.put(obj);
        }
        return dataEntities;
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }

    private static void assignIds(DynamicObject obj) {
        if ("0".equals(DataStore.normal(obj.getPkValue()))) {
            obj.set("id", ID.genLongId());
        }
        for (Object v : obj.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject entry : (DynamicObjectCollection) v) {
                    assignIds(entry);
                }
            }
        }
    }
}
