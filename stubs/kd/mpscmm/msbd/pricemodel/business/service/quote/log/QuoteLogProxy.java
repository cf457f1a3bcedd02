/*
 * Stand-in for the msbd app's pricing module (a pricing engine, not available here): the log of one
 * strategy's quote, written as one line on close when open.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote.log;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.pricemodel.business.pojo.PriceEntityKeyInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteStrategeColl;

public class QuoteLogProxy implements AutoCloseable {

    private static final Log log = LogFactory.getLog(QuoteLogProxy.class);

    private final boolean open;
    private final Long orgId;
    private final String entityType;
    private final DynamicObject quoteStrategy;
    private boolean auto;
    private boolean cancle;
    private int quotedCount;

    public QuoteLogProxy(boolean open, Long orgId, String entityType, PriceEntityKeyInfo keyInfo,
            QuoteStrategeColl coll, DynamicObject quoteStrategy) {
        this.open = open;
        this.orgId = orgId;
        this.entityType = entityType;
        this.quoteStrategy = quoteStrategy;
    }

    public void setAuto(boolean auto) {
        this.auto = auto;
    }

    public void setCancle(boolean cancle) {
        this.cancle = cancle;
    }

    public void setQuotedCount(int quotedCount) {
        this.quotedCount = quotedCount;
    }

    @Override
    public void close() {
        if (open) {
            log.info("quote log: org={}, entity={}, strategy={}, auto={}, cancelled={}, quoted rows={}", orgId,
                    entityType, quoteStrategy == null ? null : quoteStrategy.getString("number"), auto, cancle,
                    quotedCount);
        }
    }
}
