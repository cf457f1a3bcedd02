/*
 * Stand-in for another app's trading-tax extension (not available here): records are objects of
 * the record entity in the in-memory store.
 */
package kd.bos.ext.scmc.taxc.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TradingTaxServiceHelper {

    /** The records whose billentity and billid (and entryid, when entry ids are given) match. */
    public static DynamicObject[] getTradingTaxRecords(String billEntity, Set<Long> billIds, Set<Long> entryIds,
            String recordEntity) {
        QFilter filter = new QFilter("billentity", "=", billEntity).and("billid", "in", billIds);
        if (entryIds != null && !entryIds.isEmpty()) {
            filter.and("entryid", "in", entryIds);
        }
        return BusinessDataServiceHelper.load(recordEntity, "id", filter.toArray());
    }

    /** The records' values as a JSON array. */
    public static String generateTradingTaxCache(DynamicObject[] records, Object option) {
        List<Map<String, Object>> values = new ArrayList<>();
        for (DynamicObject record : records) {
            values.add(record.getValues());
        }
        return SerializationUtils.toJsonString(values);
    }
}
