/*
 * Stand-in for the host platform's BOTP tracker (the platform is not available here): links are
 * botp_link objects (srcentity, srcbillid, targetentity, targetbillid) in the in-memory store.
 */
package kd.bos.servicehelper.botp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BFTrackerServiceHelper {

    /** Downstream bills: target entity -> target bill ids. */
    public static Map<String, HashSet<Long>> findTargetBills(String entityNumber, Long[] billIds) {
        return links("src", "target", entityNumber, billIds);
    }

    /** Upstream bills: source entity -> source bill ids. */
    public static Map<String, HashSet<Long>> findSourceBills(String entityNumber, Long[] billIds) {
        return links("target", "src", entityNumber, billIds);
    }

    private static Map<String, HashSet<Long>> links(String from, String to, String entityNumber, Long[] billIds) {
        QFilter filter = new QFilter(from + "entity", "=", entityNumber).and(from + "billid", "in", billIds);
        Map<String, HashSet<Long>> result = new HashMap<>();
        for (DynamicObject link : BusinessDataServiceHelper.load("botp_link", "id", filter.toArray())) {
            result.computeIfAbsent(link.getString(to + "entity"), k -> new HashSet<>()).add(link.getLong(to + "billid"));
        }
        return result;
    }
}
