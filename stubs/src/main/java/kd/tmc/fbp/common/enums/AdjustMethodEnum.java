// Stand-in for the treasury common library's AdjustMethodEnum: how a non-working day is moved.
package kd.tmc.fbp.common.enums;

public enum AdjustMethodEnum {
    /** The next working day. */
    FORWARD("forward"),
    /** The previous working day. */
    BACKWARD("backward"),
    /** The next working day, or the previous one when the next leaves the month. */
    MODIFIEDFORWARD("modifiedforward");

    private final String value;

    AdjustMethodEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static AdjustMethodEnum getEnumByValue(String value) {
        for (AdjustMethodEnum method : values()) {
            if (method.value.equals(value)) {
                return method;
            }
        }
        return null;
    }
}
