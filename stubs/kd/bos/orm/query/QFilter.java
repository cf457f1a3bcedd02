/*
 * Stand-in for the host platform's QFilter (the platform is not available here): terms
 * property-operator-value, joined by and. Operators: =, !=, in.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import kd.bos.orm.DataStore;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> nest = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(String property, String cp, Object value) {
        nest.add(new QFilter(property, cp, value));
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** Every property path this filter reads. */
    public List<String> properties() {
        List<String> paths = new ArrayList<>();
        paths.add(property);
        for (QFilter f : nest) {
            paths.add(f.property);
        }
        return paths;
    }

    /** Whether a row, given as path -> value, meets this filter and every term joined to it. */
    public boolean test(Function<String, Object> row) {
        if (!testOwn(row.apply(property))) {
            return false;
        }
        for (QFilter f : nest) {
            if (!f.test(row)) {
                return false;
            }
        }
        return true;
    }

    private boolean testOwn(Object actual) {
        String a = DataStore.normal(actual);
        switch (cp.trim().toLowerCase()) {
            case "=":
                return a.equals(DataStore.normal(value));
            case "!=":
            case "<>":
                return !a.equals(DataStore.normal(value));
            case "in":
                for (Object v : values()) {
                    if (a.equals(DataStore.normal(v))) {
                        return true;
                    }
                }
                return false;
            // Only =, != (or <>) and in are evaluated by this stub; any other operator throws
            // here, whereas the platform's QFilter also takes comparisons such as > or like.
            default:
                throw new UnsupportedOperationException("QFilter operator " + cp);
        }
    }

    private Collection<?> values() {
        if (value == null) {
            return new ArrayList<>();
        }
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                list.add(java.lang.reflect.Array.get(value, i));
            }
            return list;
        }
        return Arrays.asList(value);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + " " + value);
        for (QFilter f : nest) {
            sb.append(" and ").append(f);
        }
        return sb.toString();
    }
}
