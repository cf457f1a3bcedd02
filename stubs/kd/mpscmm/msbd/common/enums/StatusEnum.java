/*
 * Stand-in for the msbd app's common module (not available here): bill status values.
 */
package kd.mpscmm.msbd.common.enums;

public enum StatusEnum {
    AUDIT("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
