/*
 * Stand-in for the msbd app's pricing module (a pricing engine, not available here): the rows to
 * quote and their context.
 */
package kd.mpscmm.msbd.pricemodel.business.pojo.quote;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.mpscmm.msbd.pricemodel.business.pojo.PriceEntityKeyInfo;

public class QuoteParam {

    private final DataSet dataSet;
    private final PriceEntityKeyInfo keyInfo;
    private final Map<String, Object> otherParam = new HashMap<>();

    public QuoteParam(DataSet dataSet, Long orgId, PriceEntityKeyInfo keyInfo, String entityType) {
        this.dataSet = dataSet;
        this.keyInfo = keyInfo;
    }

    public DataSet getDataSet() {
        return dataSet;
    }

    public PriceEntityKeyInfo getKeyInfo() {
        return keyInfo;
    }

    public Map<String, Object> getOtherParam() {
        return otherParam;
    }
}
