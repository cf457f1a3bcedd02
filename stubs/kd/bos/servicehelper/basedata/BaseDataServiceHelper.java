/*
 * Stand-in for the host platform's BaseDataServiceHelper (the platform is not available here):
 * presets the control org of listed base-data objects in the in-memory store.
 */
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BaseDataServiceHelper {

    /** Sets createorg and useorg of each listed object to its org; ids not found fail the result. */
    public static UpgradeResult presetCtrlOrgUseRangData(String dbKey, String entityName, String tableName,
            Map<Long, Long> dataOrgMap, boolean isTreeType) {
        List<DynamicObject> toSave = new ArrayList<>();
        List<Long> missing = new ArrayList<>();
        for (Map.Entry<Long, Long> e : dataOrgMap.entrySet()) {
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(e.getKey(), entityName);
            if (obj == null) {
                missing.add(e.getKey());
                continue;
            }
            DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
            org.set("id", e.getValue());
            obj.set("createorg", org);
            obj.set("useorg", org.copy());
            toSave.add(obj);
        }
        SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(missing.isEmpty());
        result.setLog(missing.isEmpty() ? entityName + ": " + toSave.size() + " preset objects assigned"
                : entityName + ": preset objects not found " + missing);
        return result;
    }
}
