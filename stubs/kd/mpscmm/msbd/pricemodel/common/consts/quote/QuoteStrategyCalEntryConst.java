/*
 * Stand-in for the msbd app's pricing module (a pricing engine, not available here): the fields of a
 * quote strategy's calc entries.
 */
package kd.mpscmm.msbd.pricemodel.common.consts.quote;

import java.util.Arrays;
import java.util.List;

public class QuoteStrategyCalEntryConst {

    public static List<String> getSelectorList() {
        return Arrays.asList("calentry.id", "calentry.calstrategy");
    }
}
