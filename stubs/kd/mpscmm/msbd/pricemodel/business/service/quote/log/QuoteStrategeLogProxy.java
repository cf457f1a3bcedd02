/*
 * Stand-in for the msbd app's pricing module (a pricing engine, not available here): the log of the
 * rows that matched several strategies or none, written as one line on close when open.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote.log;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.pricemodel.business.pojo.PriceEntityKeyInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteStrategeColl;

public class QuoteStrategeLogProxy implements AutoCloseable {

    private static final Log log = LogFactory.getLog(QuoteStrategeLogProxy.class);

    private final boolean open;
    private final Long orgId;
    private final String entityType;
    private Map<String, List<String>> multiStrategeMap;
    private List<String> missedStrategeKeys;

    public QuoteStrategeLogProxy(boolean open, Long orgId, String entityType, PriceEntityKeyInfo keyInfo,
            QuoteStrategeColl coll) {
        this.open = open;
        this.orgId = orgId;
        this.entityType = entityType;
    }

    public void setMultiStrategeMap(Map<String, List<String>> multiStrategeMap) {
        this.multiStrategeMap = multiStrategeMap;
    }

    public void setMissedStrategeKeys(List<String> missedStrategeKeys) {
        this.missedStrategeKeys = missedStrategeKeys;
    }

    @Override
    public void close() {
        if (open) {
            log.info("quote strategy match: org={}, entity={}, rows with several strategies={}, rows with none={}",
                    orgId, entityType, multiStrategeMap, missedStrategeKeys);
        }
    }
}
