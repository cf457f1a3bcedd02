/*
 * Stand-in for the host platform's DataSet (the platform is not available here): rows held in
 * memory. None of the operations changes its source.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.DataStore;

public class DataSet implements Iterable<Row>, AutoCloseable {

    private final RowMeta meta;
    private final List<Object[]> rows;
    private int cursor;

    public DataSet(String[] fieldNames, List<Object[]> rows) {
        this(new RowMeta(fieldNames), rows);
    }

    public DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = new ArrayList<>(rows);
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    public boolean hasNext() {
        return cursor < rows.size();
    }

    public Row next() {
        return new Row(meta, rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return DataSet.this.next();
            }
        };
    }

    /** Terms field=value joined by " and "; a value may stand in single quotes; blank keeps every row. */
    public DataSet filter(String expr) {
        List<String[]> terms = new ArrayList<>();
        if (expr != null && !expr.trim().isEmpty()) {
            for (String term : expr.split("(?i)\\s+and\\s+")) {
                int eq = term.indexOf('=');
                String value = term.substring(eq + 1).trim();
                if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
                    value = value.substring(1, value.length() - 1);
                }
                terms.add(new String[] {term.substring(0, eq).trim(), DataStore.normal(value)});
            }
        }
        List<Object[]> kept = new ArrayList<>();
        for (Object[] row : rows) {
            boolean ok = true;
            for (String[] t : terms) {
                ok &= t[1].equals(DataStore.normal(row[meta.indexOf(t[0])]));
            }
            if (ok) {
                kept.add(row);
            }
        }
        return new DataSet(meta, kept);
    }

    public DataSet union(DataSet other) {
        List<Object[]> all = new ArrayList<>(rows);
        for (Object[] row : other.rows) {
            Object[] mapped = new Object[meta.getFieldCount()];
            for (int i = 0; i < mapped.length; i++) {
                mapped[i] = row[other.meta.indexOf(meta.getFields()[i].getName())];
            }
            all.add(mapped);
        }
        return new DataSet(meta, all);
    }

    /** A new field holding the named field's value, or else the expression as a literal. */
    public DataSet addField(String expr, String alias) {
        String[] names = Arrays.copyOf(meta.names(), meta.getFieldCount() + 1);
        names[names.length - 1] = alias;
        int source = meta.has(expr) ? meta.indexOf(expr) : -1;
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rows) {
            Object[] r = Arrays.copyOf(row, names.length);
            r[names.length - 1] = source >= 0 ? row[source] : expr;
            out.add(r);
        }
        return new DataSet(names, out);
    }

    public DataSet distinct() {
        Map<String, Object[]> unique = new LinkedHashMap<>();
        for (Object[] row : rows) {
            StringBuilder key = new StringBuilder();
            for (Object v : row) {
                key.append(DataStore.normal(v)).append('\u0001');
            }
            unique.putIfAbsent(key.toString(), row);
        }
        return new DataSet(meta, new ArrayList<>(unique.values()));
    }

    public DataSet copy() {
        return new DataSet(meta, rows);
    }

    @Override
    public void close() {
        cursor = rows.size();
    }
}
