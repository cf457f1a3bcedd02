/*
 * Stand-in for the msbd app's pricing module (a pricing engine, not available here): prices each
 * row from the strategy's price rows, times the calc strategy's rate.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.QuoteCalcInfo;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteLogProxy;

public class QuoteSimpleCalcEngine {

    private final QuoteLogProxy logProxy;

    public QuoteSimpleCalcEngine(QuoteLogProxy logProxy) {
        this.logProxy = logProxy;
    }

    public Map<String, Object> startQuote(QuoteCalcInfo calcInfo, DynamicObject quoteStrategy, QuoteParam param) {
        return QuoteAdvanceEngine.quote(quoteStrategy, param, calcInfo.getRate(), logProxy);
    }
}
