// Stand-in for the treasury common library's TcDateUtils: formatting, parsing and day arithmetic on dates.
package kd.tmc.fbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

public class TcDateUtils {

    /** Today at 00:00:00.000. */
    public static Date getCurrentDate() {
        return truncateDate(new Date());
    }

    public static String formatString(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    public static Date stringToDate(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new RuntimeException("Cannot parse date: " + text, e);
        }
    }

    /** The start of the date's day; the flag makes no difference. */
    public static Date getDataFormat(Date date, boolean b) {
        return truncateDate(date);
    }

    public static Date truncateDate(Date date) {
        if (date == null) {
            return null;
        }
        ZoneId zone = ZoneId.systemDefault();
        return Date.from(toLocalDate(date).atStartOfDay(zone).toInstant());
    }

    /** Calendar days from d1's day to d2's day, positive when d2 is later. */
    public static int getDiffDays(Date d1, Date d2) {
        return (int) ChronoUnit.DAYS.between(toLocalDate(d1), toLocalDate(d2));
    }

    public static boolean isSameDay(Date d1, Date d2) {
        return toLocalDate(d1).equals(toLocalDate(d2));
    }

    private static LocalDate toLocalDate(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
