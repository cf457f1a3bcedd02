/*
 * Stand-in for the sbd app's vector initialisation service (another app, not available here):
 * partitions an entity's ids and records each partition's run as an sbd_vectorinitlog object.
 */
package kd.bd.sbd.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import com.google.gson.Gson;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class VectorInitService {

    private static final int GROUP_SIZE = 1000;

    /** The ids of entityName objects matching initFilterJson, ascending, in groups of at most 1000. */
    public List<Map<String, Object>> partitionParams(Map<String, Object> param) {
        String entityName = (String) param.get("entityName");
        Object filterJson = param.get("initFilterJson");
        TreeSet<Long> ids = new TreeSet<>();
        for (DynamicObject obj : BusinessDataServiceHelper.load(entityName, "id", filters(filterJson))) {
            ids.add(obj.getLong("id"));
        }
        List<Long> sorted = new ArrayList<>(ids);
        List<Map<String, Object>> partitions = new ArrayList<>();
        for (int from = 0; from < sorted.size(); from += GROUP_SIZE) {
            int to = Math.min(from + GROUP_SIZE, sorted.size()) - 1;
            Map<String, Object> partition = new HashMap<>();
            partition.put("entityName", entityName);
            partition.put("groupKey", entityName + "_" + partitions.size());
            partition.put("fromId", sorted.get(from));
            partition.put("toId", sorted.get(to));
            partition.put("initFilterJson", filterJson);
            partitions.add(partition);
        }
        return partitions;
    }

    /**
     * Counts the entity's objects with ids in [fromId, toId] that match the partition's initFilterJson
     * and saves an sbd_vectorinitlog object.
     */
    public void executeSubTask(Map<String, Object> param) {
        String entityName = (String) param.get("entityName");
        long fromId = ((Number) param.get("fromId")).longValue();
        long toId = ((Number) param.get("toId")).longValue();
        long count = 0;
        for (DynamicObject obj : BusinessDataServiceHelper.load(entityName, "id", filters(param.get("initFilterJson")))) {
            long id = obj.getLong("id");
            if (id >= fromId && id <= toId) {
                count++;
            }
        }
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("sbd_vectorinitlog");
        log.set("entityname", entityName);
        log.set("groupkey", param.get("groupKey"));
        log.set("fromid", fromId);
        log.set("toid", toId);
        log.set("count", count);
        SaveServiceHelper.save(new DynamicObject[] {log});
    }

    /** One equality filter per field of the JSON object filterJson; none when it is blank. */
    @SuppressWarnings("unchecked")
    private static QFilter[] filters(Object filterJson) {
        List<QFilter> filters = new ArrayList<>();
        if (filterJson instanceof String && !((String) filterJson).trim().isEmpty()) {
            Map<String, Object> conditions = new Gson().fromJson((String) filterJson, Map.class);
            conditions.forEach((field, value) -> filters.add(new QFilter(field, "=", value)));
        }
        return filters.toArray(new QFilter[0]);
    }
}
