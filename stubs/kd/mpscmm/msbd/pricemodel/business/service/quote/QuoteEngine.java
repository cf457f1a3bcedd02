/*
 * Stand-in for the msbd app's pricing module (a pricing engine, not available here).
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteStrategeColl;

public interface QuoteEngine {

    Map<String, Object> startQuote(QuoteStrategeColl coll, DynamicObject quoteStrategy, QuoteParam param);
}
