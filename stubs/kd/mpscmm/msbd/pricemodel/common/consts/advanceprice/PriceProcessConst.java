/*
 * Stand-in for the msbd app's pricing module (a pricing engine, not available here): the fields of a
 * pricing process.
 */
package kd.mpscmm.msbd.pricemodel.common.consts.advanceprice;

import java.util.Arrays;
import java.util.List;

public class PriceProcessConst {

    public static List<String> getSubSelectorList() {
        return Arrays.asList("id", "org", "quoteentity", "quotestrategy", "calstrategy", "billid", "entryid");
    }
}
