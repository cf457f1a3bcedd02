/*
 * Stand-in for the msbd app's business module (not available here): the material filter a line
 * type sets.
 */
package kd.mpscmm.msbd.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MaterialHelper {

    /** materialtype in the line type's material types, and createorg = org unless relatedOrgAll. */
    public static QFilter[] getQFilterByLineType(Long org, Long billType, Long lineType, boolean relatedOrgAll) {
        List<Long> types = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_linetype", "mattypeentry.materialtype",
                new QFilter("id", "=", lineType).toArray())) {
            if (row.get("mattypeentry.materialtype") != null) {
                types.add(row.getLong("mattypeentry.materialtype"));
            }
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("materialtype", "in", types));
        if (!relatedOrgAll) {
            filters.add(new QFilter("createorg", "=", org));
        }
        return filters.toArray(new QFilter[0]);
    }
}
