/*
 * getValue returns each date rule's constant name unchanged, as stored.
 */
package kd.tmc.md.common.enums;

/**
 * 日期推算规则：系统推算、指定日期。定义行保存的是常量名。
 */
public enum DateRuleEnum {
    sys, specify;

    public String getValue() {
        return name();
    }
}
