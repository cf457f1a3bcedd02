/*
 * Stand-in for the msbd app's pricing module (a pricing engine, not available here).
 */
package kd.mpscmm.msbd.pricemodel.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Row;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.DataStore;
import kd.mpscmm.msbd.pricemodel.business.pojo.PriceEntityKeyInfo;

public class PriceHelper {

    /**
     * The condition as a data-set filter. Values here compare as text in their normal form, so no
     * field's type needs adapting.
     */
    public static String dataTypeAdapte(String preFilter, MainEntityType headType) {
        return preFilter == null ? "" : preFilter.trim();
    }

    /** The row's key fields joined by "_". */
    public static String generateRowKey(PriceEntityKeyInfo keyInfo, Row row) {
        List<String> parts = new ArrayList<>();
        for (String field : keyInfo.getLEFTIDFIELDS()) {
            parts.add(DataStore.normal(row.get(field)));
        }
        return String.join("_", parts);
    }
}
