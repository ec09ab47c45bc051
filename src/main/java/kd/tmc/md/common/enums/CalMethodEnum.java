/*
 * getValue returns each calculation mode's constant name unchanged, as stored.
 */
package kd.tmc.md.common.enums;

/**
 * 汇率计算方式：指定、交叉汇率、收益率曲线推算、不计算。定义行保存的是常量名。
 */
public enum CalMethodEnum {
    specify, crossExRate, ycDeduction, none;

    public String getValue() {
        return name();
    }
}
