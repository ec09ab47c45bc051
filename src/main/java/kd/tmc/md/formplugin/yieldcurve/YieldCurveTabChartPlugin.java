/*
 * Shows the zero-rate chart of the yield curve bill on the tabchart tab, using the bill's own
 * referdate and instrument rows. Before drawing, verifyInput runs the fintoolcalnotip operation
 * and then requires at least two structentry rows. getXDateList builds the date axis, and
 * getSeriesValue passes the same dates to YieldCurveHelper.chart_getY for a single line.
 */
package kd.tmc.md.formplugin.yieldcurve;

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
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.tmc.fbp.common.helper.YieldCurveHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.fbp.common.util.TermUtils;
import kd.tmc.fbp.formplugin.chart.AbstractTabLineChartEdit;

public class YieldCurveTabChartPlugin extends AbstractTabLineChartEdit {

    @Override
    public void afterBindData(EventObject e) {
        Tab tabap = (Tab)this.getView().getControl("tabap");
        // When the chart tab is not showing after binding, nothing is drawn. When it is, a
        // synthetic tab-select event follows the same path as clicking the tab.
        if (tabap == null || !"tabchart".equals(tabap.getCurrentTab())){
            return;
        }

        TabSelectEvent evt = new TabSelectEvent(this, "tabchart");
        this.tabSelected(evt);
    }

    @Override
    protected String getChartTabName() {
        return "tabchart";
    }

    @Override
    protected String getChartCtlName() {
        return "chartap";
    }

    @Override
    protected String getXTitleName() {
        return ResManager.loadKDString("日期", "YieldCurveChartPlugin_0","tmc-md-formplugin", new Object[0]);
    }

    @Override
    protected String getYTitleName() {
        return ResManager.loadKDString("零息利率(%)", "YieldCurveChartPlugin_1","tmc-md-formplugin", new Object[0]);
    }

    @Override
    protected boolean verifyInput() {
        // A failed operation returns false with no tip shown here. On success, a structentry with
        // zero or one row also fails. For example, a single curve instrument that yields one date
        // after referdate gives one row, and the tip is shown.
        OperationResult fintoolcal = this.getView().invokeOperation("fintoolcalnotip");
        if (fintoolcal.isSuccess()) {
            DynamicObjectCollection structEntry = this.getModel().getEntryEntity("structentry");

            if (EmptyUtil.isEmpty(structEntry) || structEntry.size() <= 1) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("收益率曲线图像生成至少需要两个折现因子，请添加金融工具。", "YieldCurveChart_0","tmc-md-formplugin", new Object[0])
                );
                return false;
            }
            return true;
        }

        return false;
    }

    @Override
    protected String[] getXValue() {
        List<Date> xDateList = getXDateList();
        String[] xValue = new String[xDateList.size()];
        for (int i = 0; i < xDateList.size(); i++) {
            xValue[i] = TcDateUtils.formatString(xDateList.get(i), "yyyy-MM-dd");
        }
        return xValue;
    }

    @Override
    protected List<Object> getSeriesValue() {
        Date referdate = (Date)this.getModel().getValue("referdate");
        DynamicObjectCollection structEntry = this.getModel().getEntryEntity("structentry");

        // A fresh empty list and map are handed to chart_getY on every call.
        final List<Date> dateList = new ArrayList<>(structEntry.size());
        final Map<Date, BigDecimal> result = new HashMap<>(structEntry.size());

        final List<Date> xDateList = getXDateList();
        List<BigDecimal> yList = YieldCurveHelper.chart_getY(xDateList, this.getModel().getDataEntity(), referdate, dateList, result);

        List<Object> allLine = new ArrayList<>(1);
        allLine.add(yList);
        return allLine;
    }

    /**
     * Uses the same axis rule as the home chart but starts from the form's referdate rather than
     * today. The end is the latest term among curve-flagged rows plus one year. Points step daily,
     * or monthly when that latest term lies beyond two years. For example, a 3y term gives monthly
     * points up to 4y. The end date is always added last.
     */
    public List<Date> getXDateList() {
        Date referdate = (Date)this.getModel().getValue("referdate");
        DynamicObjectCollection fintoolentry = getModel().getEntryEntity("fintoolentry");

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
        xList.add(enddate);
        return xList;
    }

}
