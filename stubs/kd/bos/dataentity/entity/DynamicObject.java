/*
 * Stand-in for the host platform's DynamicObject (the platform is not available here): an entity
 * name plus an ordered map of property values.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObject {

    private final String entityName;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public Object get(String property) {
        return values.get(property);
    }

    public void set(String property, Object value) {
        values.put(property, value);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public String getString(String property) {
        Object v = values.get(property);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v == null ? null : String.valueOf(v);
    }

    public long getLong(String property) {
        Object v = values.get(property);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof String && !((String) v).trim().isEmpty()) {
            return new BigDecimal(((String) v).trim()).longValue();
        }
        return 0L;
    }

    public BigDecimal getBigDecimal(String property) {
        Object v = values.get(property);
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number || v instanceof String && !((String) v).trim().isEmpty()) {
            return new BigDecimal(v.toString().trim());
        }
        return null;
    }

    public boolean getBoolean(String property) {
        Object v = values.get(property);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public Date getDate(String property) {
        Object v = values.get(property);
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof String && !((String) v).isEmpty()) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd").parse((String) v);
            } catch (ParseException e) {
                throw new IllegalArgumentException("not a date: " + v, e);
            }
        }
        return null;
    }

    public DynamicObject getDynamicObject(String property) {
        return (DynamicObject) values.get(property);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String property) {
        Object v = values.get(property);
        if (v == null) {
            v = new DynamicObjectCollection();
            values.put(property, v);
        }
        return (DynamicObjectCollection) v;
    }

    /** A deep copy: nested objects and collections are copied too. */
    public DynamicObject copy() {
        DynamicObject c = new DynamicObject(entityName);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            c.values.put(e.getKey(), copyValue(e.getValue()));
        }
        return c;
    }

    private static Object copyValue(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).copy();
        }
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection c = new DynamicObjectCollection();
            for (DynamicObject o : (DynamicObjectCollection) v) {
                c.add(o == null ? null : o.copy());
            }
            return c;
        }
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        return v;
    }

    @Override
    public String toString() {
        return entityName + values;
    }
}
