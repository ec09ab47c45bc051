/*
 * Checks the home page's yield-curve panel. The chosen curve is kept in a single
 * md_apphome_setting record of type yield and restored when the panel reopens. Its detail opens
 * read-only in a new main tab, and its chart plots the curve starting from today. Each curve is
 * built through its own form from a 6m row at 3 and a second row at 4.
 */
package kd.tmc.md.formplugin.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.chart.Chart;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.Position;
import kd.bos.orm.query.QFilter;
import kd.bos.runtime.Store;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.fbp.common.util.TermUtils;
import kd.tmc.md.formplugin.FormTestSupport;

public class AppHomeYieldTest extends FormTestSupport {

    /**
     * The first row is always 6m at 3; the second row uses the given term, at 4.
     */
    private void curve(String number, String term) {
        runtime.open("md_yieldline", null);
        set("number", number);
        for (int i = 0; i < 2; i++) {
            runtime.addRow("fintoolentry");
            runtime.edit("ismidrate_fin", "true", i);
            runtime.edit("midrate_fin", i == 0 ? "3" : "4", i);
            runtime.edit("adjmethod_fin", "forward", i);
            runtime.edit("term_fin", i == 0 ? "6m" : term, i);
        }
        saveAndClose();
    }

    private int settings() {
        // Counts the yield setting records; the first case expects this to stay at one through
        // every change.
        return Store.query("md_apphome_setting", new QFilter("type", "=", "yield")).size();
    }

    @Test
    public void chosenCurveIsSavedAndRestoredWithoutChangeEvent() {
        curve("YC1", "1y");
        curve("YC2", "3y");
        runtime.open("md_apphome_yield", null);
        runtime.selectF7("yieldcurve", 0);
        runtime.pick("YC1");
        runtime.close();

        runtime.open("md_apphome_yield", null);
        assertEquals("YC1", text("yieldcurve", 0));
        assertEquals(1, settings());

        // Changing the curve updates the existing setting instead of adding another.
        runtime.edit("yieldcurve", "YC2", 0);
        assertEquals(1, settings());
        assertEquals("YC2", Store.query("md_apphome_setting").get(0).getDynamicObject("yieldcurve").getString("number"));

        // Clearing the field still leaves the single setting record.
        runtime.edit("yieldcurve", "", 0);
        assertEquals(1, settings());
    }

    @Test
    public void viewDetailOpensTheCurveBillReadOnlyInANewTab() {
        curve("YC1", "1y");
        runtime.open("md_apphome_yield", null);
        runtime.edit("yieldcurve", "YC1", 0);
        Object pk = ((DynamicObject) value("yieldcurve", 0)).getPkValue();

        runtime.viewDetail("yieldcurve", 0);

        // The detail's show parameter is read from the forms shown by the panel's parent view.
        BillShowParameter shown = (BillShowParameter) runtime.top().getParentView().getShownForms().get(0);
        assertEquals("md_yieldline", view().getMeta().getId());
        assertEquals(pk, shown.getPkId());
        assertEquals(OperationStatus.VIEW, shown.getStatus());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
    }

    @Test
    public void chartShowsZeroRatesFromTodayWithItsStyle() {
        curve("YC1", "3y");
        runtime.open("md_apphome_yield", null);
        Chart chart = (Chart) view().getControl("pointlinechartap");
        // No curve is chosen yet, so the chart has no series.
        assertEquals(0, chart.getSeries().size());

        runtime.edit("yieldcurve", "YC1", 0);

        Date today = TcDateUtils.getCurrentDate();
        String[] x = chart.getXValues();
        // With 6m at 3 and 3y at 4, the x axis runs from today plus 1m to today plus 4y.
        assertEquals(TcDateUtils.formatString(TermUtils.getDateByTerm("1m", today), "yyyy-MM-dd"), x[0]);
        assertEquals(TcDateUtils.formatString(TermUtils.getDateByTerm("4y", today), "yyyy-MM-dd"), x[x.length - 1]);
        LineSeries line = (LineSeries) chart.getSeries().get(0);
        assertEquals("#9F69E2", line.getItemColor());
        assertEquals(x.length, line.getData().size());
        assertEquals("20px", chart.getMargins().get(Position.left));
        assertEquals("40px", chart.getMargins().get(Position.right));
        assertEquals("30px", chart.getMargins().get(Position.top));
        // The first point lies near the 3% short rate, above 2.9.
        assertTrue(((BigDecimal) line.getData().get(0)).doubleValue() > 2.9);
    }
}
