/*
 * Stand-in for the msbd app's business module (not available here): invoice business types from
 * the msbd_invoicebiztype objects of the in-memory store.
 */
package kd.mpscmm.msbd.business.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class InvoiceBiztypeHelper {

    public static DynamicObject getInvoiceBizType(Long billTypeId, String appId) {
        QFilter filter = new QFilter("billtype", "=", billTypeId).and("appid", "=", appId);
        return BusinessDataServiceHelper.loadSingle("msbd_invoicebiztype", "id", filter.toArray());
    }

    /** bill type id -> its invoice business type for the base object. */
    public static Map<Long, DynamicObject> getInvoiceBizTypes(List<Long> billTypeIds, String baseObjId) {
        QFilter filter = new QFilter("billtype", "in", billTypeIds).and("baseobj", "=", baseObjId);
        Map<Long, DynamicObject> result = new HashMap<>();
        for (DynamicObject obj : BusinessDataServiceHelper.load("msbd_invoicebiztype", "id", filter.toArray())) {
            result.put(obj.getLong("billtype"), obj);
        }
        return result;
    }
}
