/*
 * Stand-in for the host platform's QueryServiceHelper (the platform is not available here): plain
 * rows from the in-memory store, keyed by alias.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        List<String[]> fields = parse(selectFields);
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (Object[] values : select(entityName, fields, filters)) {
            DynamicObject row = new DynamicObject(entityName);
            for (int i = 0; i < fields.size(); i++) {
                row.set(fields.get(i)[1], values[i]);
            }
            result.add(row);
        }
        return result;
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        // The stub ignores algoKey and orderBys, so rows come in store order, whereas the
        // platform's queryDataSet sorts them by orderBys.
        List<String[]> fields = parse(selectFields);
        String[] names = new String[fields.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = fields.get(i)[1];
        }
        return new DataSet(names, select(entityName, fields, filters));
    }

    private static List<Object[]> select(String entityName, List<String[]> fields, QFilter[] filters) {
        List<String> paths = DataStore.properties(filters);
        for (String[] f : fields) {
            paths.add(f[0]);
        }
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject obj : DataStore.list(entityName)) {
            for (Function<String, Object> row : DataStore.rows(obj, paths)) {
                if (DataStore.matches(row, filters)) {
                    Object[] values = new Object[fields.size()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = row.apply(fields.get(i)[0]);
                    }
                    rows.add(values);
                }
            }
        }
        return rows;
    }

    /** "a,b.c as x,d y" -> {path, alias} pairs; without an alias the path names the field. */
    private static List<String[]> parse(String selectFields) {
        List<String[]> fields = new ArrayList<>();
        for (String part : selectFields.split(",")) {
            String[] tokens = part.trim().split("\\s+");
            if (tokens[0].isEmpty()) {
                continue;
            }
            String alias = tokens.length == 3 && "as".equalsIgnoreCase(tokens[1]) ? tokens[2]
                    : tokens.length == 2 ? tokens[1] : tokens[0];
            fields.add(new String[] {tokens[0], alias});
        }
        return fields;
    }
}
