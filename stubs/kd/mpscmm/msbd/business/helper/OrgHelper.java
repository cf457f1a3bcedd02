/*
 * Stand-in for the msbd app's business module (not available here): an org's company, or its
 * corporation, from the bos_org objects of the in-memory store.
 */
package kd.mpscmm.msbd.business.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrgHelper {

    /**
     * org id -> its company: the org's company, or itself when it is one, else its parent's; with
     * {"corporation": true} the same through corporation / iscorporation.
     */
    public static Map<Long, Long> getCompanyByOrgAndCorporation(List<Long> orgIds, Map<String, Object> params) {
        boolean corporation = params != null && Boolean.TRUE.equals(params.get("corporation"));
        String field = corporation ? "corporation" : "company";
        Map<Long, Long> result = new HashMap<>();
        if (orgIds == null) {
            return result;
        }
        for (Long orgId : orgIds) {
            Set<Long> seen = new HashSet<>();
            DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
            while (org != null && seen.add(org.getLong("id"))) {
                if (org.get(field) != null) {
                    result.put(orgId, org.getLong(field));
                    break;
                }
                if (org.getBoolean("is" + field)) {
                    result.put(orgId, org.getLong("id"));
                    break;
                }
                org = org.get("parent") == null ? null
                        : BusinessDataServiceHelper.loadSingle(org.getLong("parent"), "bos_org");
            }
        }
        return result;
    }
}
