// Stand-in for the treasury common library's TradeToolEnum: the financial tool kinds of a yield curve.
package kd.tmc.fbp.common.enums;

public enum TradeToolEnum {
    Future,
    Bond,
    Deposit
}
