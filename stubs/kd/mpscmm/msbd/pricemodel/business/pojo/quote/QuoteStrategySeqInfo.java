/*
 * Stand-in for the msbd app's pricing module (a pricing engine, not available here): where a calc
 * strategy stands in a quote sequence and which price position it serves.
 */
package kd.mpscmm.msbd.pricemodel.business.pojo.quote;

public class QuoteStrategySeqInfo {

    private final int seq;
    private final String number;
    private final String entityType;
    private String pricePosition;

    public QuoteStrategySeqInfo(int seq, String number, Object strategy, Object condition, Object priceField,
            String pricePosition, String entityType) {
        this.seq = seq;
        this.number = number;
        this.pricePosition = pricePosition;
        this.entityType = entityType;
    }

    public int getSeq() {
        return seq;
    }

    public String getNumber() {
        return number;
    }

    public String getEntityType() {
        return entityType;
    }

    public String getPricePosition() {
        return pricePosition;
    }

    public void setPricePosition(String pricePosition) {
        this.pricePosition = pricePosition;
    }
}
