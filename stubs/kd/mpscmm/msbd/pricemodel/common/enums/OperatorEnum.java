/*
 * Stand-in for the msbd app's pricing module (a pricing engine, not available here): filter
 * operators.
 */
package kd.mpscmm.msbd.pricemodel.common.enums;

public enum OperatorEnum {
    EQUALS("=");

    private final String proptery;

    OperatorEnum(String proptery) {
        this.proptery = proptery;
    }

    public String getProptery() {
        return proptery;
    }
}
