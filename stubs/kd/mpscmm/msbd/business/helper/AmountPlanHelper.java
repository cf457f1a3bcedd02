/*
 * Stand-in for the msbd app's business module (not available here): rebuilds a bill's receipt
 * plan, one row per distinct (project, wbs) of its entries with their summed amountandtax.
 */
package kd.mpscmm.msbd.business.helper;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class AmountPlanHelper {

    public static void calAmountPlanForDynamicObject(Object context, DynamicObject bill) {
        Map<String, DynamicObject> rows = new LinkedHashMap<>();
        for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
            String key = entry.getLong("project") + "_" + entry.getLong("wbs");
            DynamicObject row = rows.get(key);
            if (row == null) {
                row = new DynamicObject("recplanentry");
                row.set("project", entry.get("project"));
                row.set("wbs", entry.get("wbs"));
                row.set("planamount", BigDecimal.ZERO);
                rows.put(key, row);
            }
            BigDecimal amount = entry.getBigDecimal("amountandtax");
            if (amount != null) {
                row.set("planamount", row.getBigDecimal("planamount").add(amount));
            }
        }
        DynamicObjectCollection plan = bill.getDynamicObjectCollection("recplanentry");
        plan.clear();
        plan.addAll(rows.values());
    }
}
