/*
 * Stand-in for the msbd app's business module (not available here): default business and line
 * types read from the in-memory store.
 */
package kd.mpscmm.msbd.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BizTypeHelper {

    /** The bd_biztype that the paramFormId object of this bill entity and bill type names. */
    public static DynamicObject getDefaultBizTypeObject(String formId, Long billTypeId, String paramFormId) {
        QFilter filter = new QFilter("billentity", "=", formId).and("billtype", "=", billTypeId);
        DynamicObject param = BusinessDataServiceHelper.loadSingle(paramFormId, "defaultbiztype", filter.toArray());
        return param == null ? null : reference(param.get("defaultbiztype"), "bd_biztype");
    }

    /** The bd_linetype that the business type names as its default. */
    public static DynamicObject getDefaultLineTypeObject(Long bizTypeId) {
        DynamicObject bizType = reference(bizTypeId, "bd_biztype");
        return bizType == null ? null : reference(bizType.get("defaultlinetype"), "bd_linetype");
    }

    private static DynamicObject reference(Object ref, String entityName) {
        return ref == null ? null : BusinessDataServiceHelper.loadSingle(ref, entityName);
    }
}
