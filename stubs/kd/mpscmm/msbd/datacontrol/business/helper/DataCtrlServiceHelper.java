/*
 * Stand-in for the msbd app's data-control module (not available here). Rules are msbd_datacontrol
 * objects (billentity, field, ctrlfield, ctrlvalue, dataentry[dataid]); a rule applies to a form's
 * field when the bill's (or scheme's) ctrlfield value equals its ctrlvalue. The allowed ids are the
 * dataids of the applying rules; where none applies there is no control.
 */
package kd.mpscmm.msbd.datacontrol.business.helper;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DataCtrlServiceHelper {

    public static QFilter getQfilter(DynamicObject bill, String field) {
        return getQfilter(bill, field, bill.getEntityName());
    }

    public static QFilter getQfilter(DynamicObject bill, String field, String formId) {
        return toQFilter(allowed(formId, field, bill::get));
    }

    public static QFilter getQfilterByScheme(Map<String, String> scheme, String field, String formId) {
        return toQFilter(allowed(formId, field, scheme::get));
    }

    public static Map<Long, Boolean> checkData(DynamicObject bill, String field) {
        return checkData(bill, field, bill.getEntityName());
    }

    public static Map<Long, Boolean> checkData(DynamicObject bill, String field, String formId) {
        return check(allowed(formId, field, bill::get), idsOnBill(bill, field));
    }

    public static Map<Long, Boolean> checkDataByScheme(Map<String, String> scheme, Set<Long> ids, String field) {
        return check(allowed(scheme.get("billentity"), field, scheme::get), ids);
    }

    public static Map<Long, Map<Long, Boolean>> checkBatchData(DynamicObject[] bills, String field) {
        Map<Long, Map<Long, Boolean>> result = new LinkedHashMap<>();
        for (DynamicObject bill : bills) {
            result.put(bill.getLong("id"), checkData(bill, field));
        }
        return result;
    }

    public static Map<Long, Map<Long, Boolean>> checkBatchData(DynamicObject[] bills, String field, String formId) {
        Map<Long, Map<Long, Boolean>> result = new LinkedHashMap<>();
        for (DynamicObject bill : bills) {
            result.put(bill.getLong("id"), checkData(bill, field, formId));
        }
        return result;
    }

    /** Per key: the scheme values, the ids to check and the field they belong to. */
    public static Map<Object, Map<Long, Boolean>> checkBatchDataByScheme(Map<Object, Map<String, String>> schemes,
            Map<Object, Object> ids, Map<Object, String> fields) {
        Map<Object, Map<Long, Boolean>> result = new LinkedHashMap<>();
        for (Map.Entry<Object, Map<String, String>> e : schemes.entrySet()) {
            Set<Long> keyIds = new LinkedHashSet<>();
            Object given = ids.get(e.getKey());
            if (given instanceof Collection) {
                for (Object id : (Collection<?>) given) {
                    keyIds.add(((Number) id).longValue());
                }
            }
            result.put(e.getKey(), checkDataByScheme(e.getValue(), keyIds, fields.get(e.getKey())));
        }
        return result;
    }

    public static Map<String, Set<Long>> getCtrlData(DynamicObject bill, String field) {
        return getCtrlData(bill, field, bill.getEntityName());
    }

    public static Map<String, Set<Long>> getCtrlData(DynamicObject bill, String field, String formId) {
        return ctrlData(field, allowed(formId, field, bill::get));
    }

    public static Map<String, Set<Long>> getCtrlDataByScheme(Map<String, String> scheme, String field) {
        return ctrlData(field, allowed(scheme.get("billentity"), field, scheme::get));
    }

    /** The ids the applying rules allow, or null where no rule applies. */
    private static Set<Long> allowed(String formId, String field, Function<String, Object> values) {
        QFilter filter = new QFilter("billentity", "=", formId).and("field", "=", field);
        Set<Long> allowed = null;
        for (DynamicObject rule : BusinessDataServiceHelper.load("msbd_datacontrol", "id", filter.toArray())) {
            Object value = values.apply(rule.getString("ctrlfield"));
            if (!DataStore.normal(value).equals(DataStore.normal(rule.get("ctrlvalue")))) {
                continue;
            }
            if (allowed == null) {
                allowed = new LinkedHashSet<>();
            }
            for (DynamicObject row : rule.getDynamicObjectCollection("dataentry")) {
                allowed.add(row.getLong("dataid"));
            }
        }
        return allowed;
    }

    private static QFilter toQFilter(Set<Long> allowed) {
        return allowed == null ? null : new QFilter("id", "in", allowed);
    }

    private static Map<Long, Boolean> check(Set<Long> allowed, Collection<Long> ids) {
        Map<Long, Boolean> result = new LinkedHashMap<>();
        for (Long id : ids) {
            result.put(id, allowed == null || allowed.contains(id));
        }
        return result;
    }

    private static Map<String, Set<Long>> ctrlData(String field, Set<Long> allowed) {
        Map<String, Set<Long>> result = new HashMap<>();
        if (allowed != null) {
            result.put(field, allowed);
        }
        return result;
    }

    /** The ids the field holds on the bill's header and on each of its entries. */
    private static Set<Long> idsOnBill(DynamicObject bill, String field) {
        Set<Long> ids = new LinkedHashSet<>();
        if (bill.get(field) != null) {
            ids.add(bill.getLong(field));
        }
        for (Object v : bill.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject entry : (DynamicObjectCollection) v) {
                    if (entry.get(field) != null) {
                        ids.add(entry.getLong(field));
                    }
                }
            }
        }
        return ids;
    }
}
