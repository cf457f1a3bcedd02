/*
 * Stand-in for the msbd app's pricing module (a pricing engine, not available here): the log of an
 * org's quote and its failure, if any, written as one line on close when open.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote.log;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class QuoteExpLogProxy implements AutoCloseable {

    private static final Log log = LogFactory.getLog(QuoteExpLogProxy.class);

    private final boolean open;
    private final Long orgId;
    private final String entityType;
    private String logResult;
    private String detailStackTrace;
    private boolean cancle;

    public QuoteExpLogProxy(boolean open, Long orgId, String entityType) {
        this.open = open;
        this.orgId = orgId;
        this.entityType = entityType;
    }

    public void setLogResult(String logResult) {
        this.logResult = logResult;
    }

    public void setDetailStackTrace(String detailStackTrace) {
        this.detailStackTrace = detailStackTrace;
    }

    public void setCancle(boolean cancle) {
        this.cancle = cancle;
    }

    @Override
    public void close() {
        if (open) {
            log.info("quote exception log: org={}, entity={}, cancelled={}, failure={}, stack trace length={}", orgId,
                    entityType, cancle, logResult, detailStackTrace == null ? 0 : detailStackTrace.length());
        }
    }
}
