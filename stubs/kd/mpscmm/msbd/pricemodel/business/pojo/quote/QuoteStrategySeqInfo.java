/*
 * Stand-in for the msbd app's pricing module (a pricing engine, not available here): where a calc
 * strategy stands in a quote sequence and which price position it serves.
 */
package kd.mpscmm.msbd.pricemodel.business.pojo.quote;

public class QuoteStrategySeqInfo {

    private String pricePosition;

    public QuoteStrategySeqInfo(int seq, String number, Object strategy, Object condition, Object priceField,
            String pricePosition, String entityType) {
        this.pricePosition = pricePosition;
    }

    public void setPricePosition(String pricePosition) {
        this.pricePosition = pricePosition;
    }
}
