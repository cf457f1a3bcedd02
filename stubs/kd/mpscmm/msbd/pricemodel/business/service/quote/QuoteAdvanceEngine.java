/*
 * Stand-in for the msbd app's pricing module (a pricing engine, not available here): prices each
 * row from the strategy's price rows for the row's material.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.mpscmm.msbd.pricemodel.business.helper.PriceHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteStrategeColl;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteLogProxy;

public class QuoteAdvanceEngine implements QuoteEngine {

    private final QuoteLogProxy logProxy;

    public QuoteAdvanceEngine(QuoteLogProxy logProxy) {
        this.logProxy = logProxy;
    }

    @Override
    public Map<String, Object> startQuote(QuoteStrategeColl coll, DynamicObject quoteStrategy, QuoteParam param) {
        return quote(quoteStrategy, param, BigDecimal.ONE, logProxy);
    }

    /** row key -> {"price": the strategy's price for the row's material times rate}; rows without a price are left out. */
    static Map<String, Object> quote(DynamicObject quoteStrategy, QuoteParam param, BigDecimal rate,
            QuoteLogProxy logProxy) {
        Map<String, BigDecimal> prices = new HashMap<>();
        for (DynamicObject row : quoteStrategy.getDynamicObjectCollection("priceentry")) {
            prices.putIfAbsent(DataStore.normal(row.get("material")), row.getBigDecimal("price"));
        }
        boolean hasMaterial = false;
        for (Field f : param.getDataSet().getRowMeta().getFields()) {
            hasMaterial |= "material".equalsIgnoreCase(f.getName());
        }
        Map<String, Object> result = new LinkedHashMap<>();
        for (Row row : param.getDataSet()) {
            BigDecimal price = hasMaterial ? prices.get(DataStore.normal(row.get("material"))) : null;
            if (price != null) {
                Map<String, Object> quoted = new HashMap<>();
                quoted.put("price", price.multiply(rate));
                result.put(PriceHelper.generateRowKey(param.getKeyInfo(), row), quoted);
            }
        }
        if (logProxy != null) {
            logProxy.setQuotedCount(result.size());
        }
        return result;
    }
}
