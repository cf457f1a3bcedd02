/*
 * Stand-in for the msbd app's pricing module (a pricing engine, not available here): the key fields
 * of a quote row.
 */
package kd.mpscmm.msbd.pricemodel.business.pojo;

import java.util.List;

public class PriceEntityKeyInfo {

    private final List<String> leftIdFields;

    public PriceEntityKeyInfo(List<String> leftIdFields) {
        this.leftIdFields = leftIdFields;
    }

    public List<String> getLEFTIDFIELDS() {
        return leftIdFields;
    }
}
