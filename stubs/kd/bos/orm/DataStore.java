/*
 * Stand-in for the host platform's ORM storage (the platform is not available here): one in-memory
 * map entity -> (id -> object). Everything that goes in or comes out is a deep copy. It also turns
 * objects into query rows for QueryServiceHelper and BusinessDataServiceHelper.
 */
package kd.bos.orm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;

public final class DataStore {

    private static Map<String, Map<String, DynamicObject>> entities = new LinkedHashMap<>();

    private DataStore() {
    }

    /** A fresh database: the store emptied and the DB routes dropped. */
    public static synchronized void clear() {
        entities = new LinkedHashMap<>();
        DB.reset();
    }

    public static synchronized void put(DynamicObject obj) {
        entities.computeIfAbsent(obj.getEntityName(), k -> new LinkedHashMap<>())
                .put(normal(obj.getPkValue()), obj.copy());
    }

    public static synchronized boolean has(String entity) {
        return entities.containsKey(entity);
    }

    /** Copies of every stored object of the entity, in the order they were first saved. */
    public static synchronized List<DynamicObject> list(String entity) {
        Map<String, DynamicObject> byId = entities.get(entity);
        if (byId == null) {
            return Collections.emptyList();
        }
        List<DynamicObject> result = new ArrayList<>(byId.size());
        for (DynamicObject o : byId.values()) {
            result.add(o.copy());
        }
        return result;
    }

    public static synchronized Map<String, Map<String, DynamicObject>> snapshot() {
        Map<String, Map<String, DynamicObject>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, DynamicObject>> e : entities.entrySet()) {
            Map<String, DynamicObject> byId = new LinkedHashMap<>();
            e.getValue().forEach((id, o) -> byId.put(id, o.copy()));
            copy.put(e.getKey(), byId);
        }
        return copy;
    }

    public static synchronized void restore(Map<String, Map<String, DynamicObject>> snapshot) {
        entities = snapshot;
    }

    /**
     * The normal form values compare by: an object by its id, Boolean as 1/0, a number by its plain
     * value whatever its class, null as 0, anything else as its text.
     */
    public static String normal(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null) {
            return "0";
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Number) {
            BigDecimal d = new BigDecimal(v.toString()).stripTrailingZeros();
            return d.signum() == 0 ? "0" : d.toPlainString();
        }
        String s = v.toString();
        if (s.matches("-?\\d+(\\.\\d+)?")) {
            return normal(new BigDecimal(s));
        }
        return s;
    }

    /**
     * The rows of one object for the given property paths: one per entry of the collection that a
     * path names (one row with no entry when it is empty), else one row for the object.
     */
    public static List<Function<String, Object>> rows(DynamicObject obj, List<String> paths) {
        String entryName = null;
        for (String path : paths) {
            String first = path.split("\\.")[0];
            if (obj.get(first) instanceof DynamicObjectCollection) {
                entryName = first;
                break;
            }
        }
        List<Function<String, Object>> rows = new ArrayList<>();
        if (entryName == null) {
            rows.add(p -> resolve(obj, null, null, p));
            return rows;
        }
        String name = entryName;
        DynamicObjectCollection entries = obj.getDynamicObjectCollection(entryName);
        if (entries.isEmpty()) {
            rows.add(p -> resolve(obj, name, null, p));
        }
        for (DynamicObject entry : entries) {
            rows.add(p -> resolve(obj, name, entry, p));
        }
        return rows;
    }

    /** Whether the row meets every filter. */
    public static boolean matches(Function<String, Object> row, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The property paths that filters read. */
    public static List<String> properties(QFilter[] filters) {
        List<String> paths = new ArrayList<>();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    paths.addAll(f.properties());
                }
            }
        }
        return paths;
    }

    private static Object resolve(DynamicObject obj, String entryName, DynamicObject entry, String path) {
        String[] segs = path.split("\\.");
        Object cur = obj;
        int start = 0;
        if (segs[0].equals(entryName)) {
            cur = entry;
            start = 1;
        }
        for (int i = start; i < segs.length; i++) {
            if (!(cur instanceof DynamicObject)) {
                return null;
            }
            cur = ((DynamicObject) cur).get(segs[i]);
        }
        return cur instanceof DynamicObject ? ((DynamicObject) cur).getPkValue() : cur;
    }
}
