/*
 * Stand-in for the msbd app's pricing module (a pricing engine, not available here): one condition
 * row of a quote strategy.
 */
package kd.mpscmm.msbd.pricemodel.business.pojo.quote;

public class QuoteConditonInfo {

    private final String preFilter;

    public QuoteConditonInfo(String preFilter) {
        this.preFilter = preFilter;
    }

    public String getQs_preFilter() {
        return preFilter;
    }
}
