// Stand-in for the treasury common library's TermUtils: term arithmetic on dates.
package kd.tmc.fbp.common.util;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TermUtils {
    private static final Pattern TERM = Pattern.compile("(\\d+)([dwmyDWMY])");

    /**
     * The date a term such as 1d, 2w, 3m or 1y after the given date, keeping its time of day.
     * Months and years keep the day of month, cut back to the month's end when needed.
     */
    public static Date getDateByTerm(String term, Date date) {
        if (term == null || term.trim().isEmpty()) {
            return date;
        }
        Matcher matcher = TERM.matcher(term.trim());
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Unknown term: " + term);
        }
        int n = Integer.parseInt(matcher.group(1));
        ZoneId zone = ZoneId.systemDefault();
        LocalDateTime time = LocalDateTime.ofInstant(date.toInstant(), zone);
        switch (Character.toLowerCase(matcher.group(2).charAt(0))) {
            case 'd':
                time = time.plusDays(n);
                break;
            case 'w':
                time = time.plusWeeks(n);
                break;
            case 'm':
                time = time.plusMonths(n);
                break;
            default:
                time = time.plusYears(n);
                break;
        }
        return Date.from(time.atZone(zone).toInstant());
    }
}
