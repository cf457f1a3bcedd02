/*
 * Stand-in for the msbd app's pricing module (a pricing engine, not available here): the calc
 * strategies applied to a quote strategy.
 */
package kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteStrategySeqInfo;

public class QuoteCalcColl {

    private final List<QuoteCalcInfo> quoteCalcInfos = new ArrayList<>();

    public QuoteCalcColl(DynamicObject quoteStrategy) {
    }

    public void applyStratege(DynamicObject calStrategy, QuoteStrategySeqInfo seqInfo) {
        quoteCalcInfos.add(new QuoteCalcInfo(calStrategy, seqInfo));
    }

    /** Reads each applied calc strategy's rate; a strategy without one leaves prices as they are. */
    public void load() {
        for (QuoteCalcInfo info : quoteCalcInfos) {
            BigDecimal rate = info.getCalStrategy().getBigDecimal("rate");
            info.setRate(rate == null ? BigDecimal.ONE : rate);
        }
    }

    public List<QuoteCalcInfo> getQuoteCalcInfos() {
        return quoteCalcInfos;
    }
}
