/*
 * Draws one zero-rate line on a home-page chart for the yield curve chosen in the form's
 * yieldcurve field. The chart is redrawn after data binding and again whenever that field changes.
 * Both the x-axis dates and the y series start from initYieldCurve. That method reloads the curve
 * record and appends derived structentry rows to it, so each call works on its own freshly loaded
 * copy. getXDateList spaces dates from today out to one year past the longest curve instrument
 * term, and getSeriesValue hands those same dates to YieldCurveHelper.chart_getY for the y values.
 */
package kd.tmc.md.formplugin.home;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.chart.Chart;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.Series;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.YieldCurveHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.fbp.common.util.TermUtils;
import kd.tmc.fbp.formplugin.chart.AbstractLineChartEdit;

/**
 * 首页收益率曲线图表
 */
public class  AppHomeYieldChartPlugin extends AbstractLineChartEdit{
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        super.drawChart();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String key = args.getProperty().getName();
        switch(key){
            case "yieldcurve":
                // Redraw so the chart follows the newly chosen curve.
                super.drawChart();
                break;
        }
    }

    @Override
    protected String getXTitleName() {
        return ResManager.loadKDString("日期","AppHomeYieldChartPlugin_0","tmc-md-formplugin", new Object[0]);
    }

    @Override
    protected String getYTitleName() {
        return ResManager.loadKDString("零息利率(%)","AppHomeYieldChartPlugin_1","tmc-md-formplugin", new Object[0]);
    }

    @Override
    protected String[] getXValue() {
        // getSeriesValue rebuilds this same date list and passes it to chart_getY, so the labels
        // and the values come from identical dates as long as the curve record does not change
        // between the two calls.
        List<Date> xDateList = getXDateList();
        String[] xValue = new String[xDateList.size()];
        for (int i = 0; i < xDateList.size(); i++) {
            xValue[i] = TcDateUtils.formatString(xDateList.get(i), "yyyy-MM-dd");
        }
        return xValue;
    }
    @Override
    protected String getChartCtlName(){
        return "pointlinechartap";
    }

    @Override
    protected List<Object> getSeriesValue() {
        // With no curve selected the returned list is empty, so no line is drawn.
        List<Object> allLine = new ArrayList<>(1);

        DynamicObject yieldcurve = this.initYieldCurve();
        if(EmptyUtil.isNoEmpty(yieldcurve)){
            // The reference date is the current date, not a date stored on the curve, so the curve
            // is read as of today.
            Date referdate = TcDateUtils.getCurrentDate();
            DynamicObjectCollection structEntry = yieldcurve.getDynamicObjectCollection("structentry");
            // A fresh empty list and map are handed to chart_getY on every call.
            final List<Date> dateList = new ArrayList<>(structEntry.size());
            final Map<Date, BigDecimal> result = new HashMap<>(structEntry.size());
            final List<Date> xDateList = getXDateList();
            List<BigDecimal> yList = YieldCurveHelper.chart_getY(xDateList, yieldcurve, referdate, dateList, result);
            allLine.add(yList);
        }

        return allLine;
    }

    /**
     * After fillAllDFByFintool returns, each date in dateList becomes one structentry row. The row
     * carries that date's discount factor from result and a zero rate computed from it. Rows are
     * added only to the loaded copy; nothing here saves it.
     */
    private DynamicObjectCollection getStructEntry(DynamicObject yieldcurve){
        Date referdate = TcDateUtils.getCurrentDate();
        DynamicObjectCollection fintoolEntry = yieldcurve.getDynamicObjectCollection("fintoolentry");
        final List<Date> dateList = new ArrayList<>(fintoolEntry.size());
        final Map<Date, BigDecimal> result = new HashMap<>(fintoolEntry.size());
        YieldCurveHelper.fillAllDFByFintool(yieldcurve, referdate, dateList, result);

        DynamicObjectCollection structEntry = yieldcurve.getDynamicObjectCollection("structentry");
        for (Date date : dateList) {
            DynamicObject entry = structEntry.addNew();
            entry.set("date_struct", date);
            entry.set("implieddf_struct", result.get(date));

            BigDecimal zeroRate = YieldCurveHelper.struct_calZeroRate(yieldcurve, referdate, date, result.get(date));
            entry.set("zerorate_struct", zeroRate);
        }
        return structEntry;
    }

    private DynamicObject initYieldCurve(){
        DynamicObject yieldcurve = (DynamicObject)getModel().getValue("yieldcurve");
        if(EmptyUtil.isNoEmpty(yieldcurve)){
            // Replaces the field value with the record loaded from md_yieldline by its id, and
            // structentry rows are then appended to that loaded copy.
            yieldcurve = TmcDataServiceHelper.loadSingle(yieldcurve.getLong("id"), "md_yieldline");
            getStructEntry(yieldcurve);
        }
        return yieldcurve;
    }

    /**
     * Builds the x-axis dates from today, or returns an empty list when no curve is selected. The
     * end date is the latest term date among curve-flagged instruments plus one year.
     */
    public List<Date> getXDateList() {
        DynamicObject yieldcurve = this.initYieldCurve();
        if(EmptyUtil.isNoEmpty(yieldcurve)){
            Date referdate = TcDateUtils.getCurrentDate();
            DynamicObjectCollection fintoolentry = yieldcurve.getDynamicObjectCollection("fintoolentry");

            // With no curve-flagged rows maxdate stays at today, so the axis still runs for one
            // year.
            Date maxdate = referdate;
            for (int i = 0; i < fintoolentry.size(); i++) {
                String term = fintoolentry.get(i).getString("term_fin");
                if (fintoolentry.get(i).getBoolean("isforcurve_fin")) {
                    Date temp = TermUtils.getDateByTerm(term, referdate);
                    if (temp.after(maxdate)) {
                        maxdate = temp;
                    }
                }
            }

            // Points are spaced one day apart, or one month apart when the longest term reaches
            // past two years. For example, a longest flagged term of 5y gives monthly points up to
            // 6y, about 72 points, while a 6m term gives daily points up to 18m.
            String betweenTerm = "1d";
            if (maxdate.after(TermUtils.getDateByTerm("2y", referdate))) {
                betweenTerm = "1m";
            }

            Date enddate = TermUtils.getDateByTerm("1y", maxdate);

            List<Date> xList = new ArrayList<>(fintoolentry.size());
            Date point = TermUtils.getDateByTerm(betweenTerm, referdate);
            while (point.before(enddate)) {
                xList.add(point);
                point = TermUtils.getDateByTerm(betweenTerm, point);
            }
            // enddate is always added last, even when the stepping does not land on it exactly.
            xList.add(enddate);
            return xList;
        }

        return new ArrayList<Date>();
    }

    @Override
    protected void initSeriesStyle(int index, Chart chart, Series series, String color) {
        super.initSeriesStyle(index, chart, series, color);
        // The line colour is fixed after the base styling, so it overrides the colour passed in.
        chart.setMargin(Position.left, "20px");
        chart.setMargin(Position.right, "40px");
        chart.setMargin(Position.top, "30px");
        LineSeries line = (LineSeries) series;
        line.setItemColor("#9F69E2");
    }

}
