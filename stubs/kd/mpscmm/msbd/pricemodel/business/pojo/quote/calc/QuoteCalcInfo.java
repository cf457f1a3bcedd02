/*
 * Stand-in for the msbd app's pricing module (a pricing engine, not available here): one calc
 * strategy applied to a quote strategy, with its rate.
 */
package kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteStrategySeqInfo;

public class QuoteCalcInfo {

    private final DynamicObject calStrategy;
    private BigDecimal rate = BigDecimal.ONE;

    public QuoteCalcInfo(DynamicObject calStrategy, QuoteStrategySeqInfo seqInfo) {
        this.calStrategy = calStrategy;
    }

    public DynamicObject getCalStrategy() {
        return calStrategy;
    }

    public BigDecimal getRate() {
        return rate;
    }

    void setRate(BigDecimal rate) {
        this.rate = rate;
    }
}
