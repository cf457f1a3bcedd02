/*
 * Stand-in for the msbd app's common module (not available here): enable status values.
 */
package kd.mpscmm.msbd.common.enums;

public enum EnableStatusEnum {
    ENABLE("1");

    private final String value;

    EnableStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
