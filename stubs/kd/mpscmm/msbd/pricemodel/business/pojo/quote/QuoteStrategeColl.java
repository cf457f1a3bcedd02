/*
 * Stand-in for the msbd app's pricing module (a pricing engine, not available here): the quote
 * strategies of one price position, the next position's collection chained after it.
 */
package kd.mpscmm.msbd.pricemodel.business.pojo.quote;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class QuoteStrategeColl {

    private final String pricePosition;
    private final List<DynamicObject> quoteStrateges;
    private final Map<Object, List<QuoteConditonInfo>> mapping = new LinkedHashMap<>();
    private QuoteStrategeColl afterStrategeColl;

    /** Each strategy maps to one condition per conditionentry row, or one blank condition without rows. */
    public QuoteStrategeColl(String pricePosition, List<DynamicObject> quoteStrateges) {
        this.pricePosition = pricePosition;
        this.quoteStrateges = quoteStrateges;
        for (DynamicObject strategy : quoteStrateges) {
            List<QuoteConditonInfo> conditions = new ArrayList<>();
            for (DynamicObject row : strategy.getDynamicObjectCollection("conditionentry")) {
                String preFilter = row.getString("prefilter");
                conditions.add(new QuoteConditonInfo(preFilter == null ? "" : preFilter));
            }
            if (conditions.isEmpty()) {
                conditions.add(new QuoteConditonInfo(""));
            }
            mapping.put(strategy.getPkValue(), conditions);
        }
    }

    public String getPricePosition() {
        return pricePosition;
    }

    public List<DynamicObject> getQuoteStrateges() {
        return quoteStrateges;
    }

    public Map<Object, List<QuoteConditonInfo>> getMapping() {
        return mapping;
    }

    public QuoteStrategeColl getAfterStrategeColl() {
        return afterStrategeColl;
    }

    public void setAfterStrategeColl(QuoteStrategeColl afterStrategeColl) {
        this.afterStrategeColl = afterStrategeColl;
    }
}
