// Stand-in for the treasury common library's TradeBusinessHelper: settlement dates on work calendars.
package kd.tmc.fbp.common.helper.business;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.enums.AdjustMethodEnum;

public class TradeBusinessHelper {

    /** The day n working days after the date's day, at 00:00; n = 0 gives the date's own day. */
    public static Date callSettleDelayDate(DynamicObjectCollection calendars, Date date, int n) {
        LocalDate day = toLocalDate(date);
        for (int i = 0; i < n; i++) {
            day = step(calendars, day, 1);
        }
        return toDate(day);
    }

    /** The date's day if it is a working day, else moved by the method (forward when null), at 00:00. */
    public static Date callAdjustSettleDate(DynamicObjectCollection calendars, Date date, AdjustMethodEnum method) {
        LocalDate day = toLocalDate(date);
        if (isWorkingDay(calendars, day)) {
            return toDate(day);
        }
        if (method == AdjustMethodEnum.BACKWARD) {
            return toDate(step(calendars, day, -1));
        }
        LocalDate next = step(calendars, day, 1);
        if (method == AdjustMethodEnum.MODIFIEDFORWARD && next.getMonth() != day.getMonth()) {
            return toDate(step(calendars, day, -1));
        }
        return toDate(next);
    }

    private static LocalDate step(DynamicObjectCollection calendars, LocalDate day, int direction) {
        LocalDate result = day.plusDays(direction);
        while (!isWorkingDay(calendars, result)) {
            result = result.plusDays(direction);
        }
        return result;
    }

    /** Not a working day: Saturday, Sunday, or a holiday of any of the calendars. */
    private static boolean isWorkingDay(DynamicObjectCollection calendars, LocalDate day) {
        DayOfWeek weekday = day.getDayOfWeek();
        if (weekday == DayOfWeek.SATURDAY || weekday == DayOfWeek.SUNDAY) {
            return false;
        }
        if (calendars == null) {
            return true;
        }
        for (DynamicObject calendar : calendars) {
            DynamicObjectCollection holidays = calendar.getDynamicObjectCollection("holidays");
            if (holidays == null) {
                continue;
            }
            for (DynamicObject row : holidays) {
                Date holiday = row.getDate("holiday");
                if (holiday != null && toLocalDate(holiday).equals(day)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static LocalDate toLocalDate(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static Date toDate(LocalDate day) {
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
