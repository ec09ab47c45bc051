// Stand-in for the treasury common library's TcBillStatusEnum: bill status codes.
package kd.tmc.fbp.common.enums;

public enum TcBillStatusEnum {
    AUDIT("C");

    private final String value;

    TcBillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
