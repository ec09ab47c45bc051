// Stand-in for the treasury common library's YieldCurveHelper: discount factors and zero rates of a yield curve.
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.enums.AdjustMethodEnum;
import kd.tmc.fbp.common.enums.TradeToolEnum;
import kd.tmc.fbp.common.helper.business.TradeBusinessHelper;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.fbp.common.util.TermUtils;

public class YieldCurveHelper {
    private static final int SCALE = 10;
    private static final BigDecimal HUNDRED = new BigDecimal("100");
    private static final BigDecimal DAYS_OF_YEAR = new BigDecimal("365");

    /**
     * Puts the discount factor of every curve row's maturity into result and the maturities,
     * once each and ascending, into dateList. Rates are in %, simple interest act/365.
     */
    public static void fillAllDFByFintool(DynamicObject curve, Date referdate, List<Date> dateList, Map<Date, BigDecimal> result) {
        DynamicObjectCollection calendars = curve.getDynamicObjectCollection("workcalendar");
        for (DynamicObject row : curve.getDynamicObjectCollection("fintoolentry")) {
            if (!row.getBoolean("isforcurve_fin")) {
                continue;
            }
            String fintool = row.getString("fintool_fin");
            BigDecimal rate;
            if (TradeToolEnum.Future.name().equals(fintool)) {
                rate = HUNDRED.subtract(row.getBigDecimal("price_fin"));
            } else if (row.getBoolean("ismidrate_fin")) {
                rate = row.getBigDecimal("midrate_fin");
            } else {
                rate = row.getBigDecimal("buyrate_fin").add(row.getBigDecimal("sellrate_fin"))
                        .divide(new BigDecimal("2"), MathContext.DECIMAL128);
            }

            Date maturity;
            if (TradeToolEnum.Bond.name().equals(fintool)) {
                maturity = row.getDate("enddate_fin");
            } else {
                Date termDate = TermUtils.getDateByTerm(row.getString("term_fin"), referdate);
                maturity = TradeBusinessHelper.callAdjustSettleDate(calendars, termDate,
                        AdjustMethodEnum.getEnumByValue(row.getString("adjmethod_fin")));
            }
            maturity = TcDateUtils.truncateDate(maturity);

            BigDecimal days = BigDecimal.valueOf(TcDateUtils.getDiffDays(referdate, maturity));
            BigDecimal growth = BigDecimal.ONE.add(rate.multiply(days)
                    .divide(HUNDRED.multiply(DAYS_OF_YEAR), MathContext.DECIMAL128));
            BigDecimal df = BigDecimal.ONE.divide(growth, SCALE, RoundingMode.HALF_UP);

            if (!dateList.contains(maturity)) {
                dateList.add(maturity);
            }
            result.put(maturity, df);
        }
        Collections.sort(dateList);
    }

    /** The continuous zero rate in % that gives the factor df at date, act/365. */
    public static BigDecimal struct_calZeroRate(DynamicObject curve, Date referdate, Date date, BigDecimal df) {
        int days = TcDateUtils.getDiffDays(referdate, date);
        if (days == 0) {
            return BigDecimal.ZERO;
        }
        double zero = -Math.log(df.doubleValue()) / (days / 365.0) * 100;
        return BigDecimal.valueOf(zero).setScale(SCALE, RoundingMode.HALF_UP);
    }

    /** The discount factor at date from the zero rates of the curve dates, 1 on or before referDate. */
    public static BigDecimal zero_getDfByDate(DynamicObject curve, Date first, Date last, Date referDate, Date date,
            List<Date> dateList, Map<Date, BigDecimal> result) {
        if (!date.after(referDate)) {
            return BigDecimal.ONE;
        }
        double zero = zeroRateAt(referDate, date, first, last, dateList, result);
        double years = TcDateUtils.getDiffDays(referDate, date) / 365.0;
        return BigDecimal.valueOf(Math.exp(-zero / 100 * years)).setScale(SCALE, RoundingMode.HALF_UP);
    }

    /**
     * The zero rate in % at each x date from the curve dates after referdate; the curve dates
     * are filled first when dateList is empty.
     */
    public static List<BigDecimal> chart_getY(List<Date> xDates, DynamicObject curve, Date referdate,
            List<Date> dateList, Map<Date, BigDecimal> result) {
        if (dateList.isEmpty()) {
            fillAllDFByFintool(curve, referdate, dateList, result);
        }
        // As in the structure entry, only the dates after the reference date make the curve.
        dateList.removeIf(date -> !date.after(referdate));
        List<BigDecimal> yList = new ArrayList<>(xDates.size());
        for (Date x : xDates) {
            if (dateList.isEmpty() || TcDateUtils.getDiffDays(referdate, x) <= 0) {
                yList.add(BigDecimal.ZERO);
                continue;
            }
            double zero = zeroRateAt(referdate, x, dateList.get(0), dateList.get(dateList.size() - 1), dateList, result);
            yList.add(BigDecimal.valueOf(zero).setScale(SCALE, RoundingMode.HALF_UP));
        }
        return yList;
    }

    /**
     * The zero rate in % at date: linear in days between the neighbouring curve dates, flat
     * before first and after last.
     */
    private static double zeroRateAt(Date referDate, Date date, Date first, Date last,
            List<Date> dateList, Map<Date, BigDecimal> result) {
        if (!date.after(first)) {
            return zeroRateOf(referDate, first, result);
        }
        if (!date.before(last)) {
            return zeroRateOf(referDate, last, result);
        }
        Date left = first;
        for (Date point : dateList) {
            if (point.after(date)) {
                double leftZero = zeroRateOf(referDate, left, result);
                double rightZero = zeroRateOf(referDate, point, result);
                int span = TcDateUtils.getDiffDays(left, point);
                if (span == 0) {
                    return rightZero;
                }
                int offset = TcDateUtils.getDiffDays(left, date);
                return leftZero + (rightZero - leftZero) * offset / span;
            }
            left = point;
        }
        return zeroRateOf(referDate, last, result);
    }

    private static double zeroRateOf(Date referDate, Date date, Map<Date, BigDecimal> result) {
        return struct_calZeroRate(null, referDate, date, result.get(date)).doubleValue();
    }
}
