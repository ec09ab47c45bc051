/*
 * Drives the md_yieldline form through the test runtime from FormTestSupport and checks what the
 * form produces. Each test first calls openCurve, because fintool and the assertions need an open
 * view. It then fills fintoolentry rows through cell edits. Next it either runs the
 * fintoolcalnotip operation or selects the chart tab. Finally it checks the structentry rows, the
 * chartap Chart or the last tip. The dates expected below are counted from the reference date
 * 2026-12-17 that openCurve sets.
 */
package kd.tmc.md.formplugin.yieldcurve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.chart.Chart;
import kd.tmc.md.formplugin.FormTestSupport;

public class YieldCurveTest extends FormTestSupport {

    /** Adds a fintool row from key/value pairs. */
    private void fintool(String... keyValues) {
        runtime.addRow("fintoolentry");
        int row = view().getModel().getEntryRowCount("fintoolentry") - 1;
        for (int i = 0; i < keyValues.length; i += 2) {
            runtime.edit(keyValues[i], keyValues[i + 1], row);
        }
    }

    private void openCurve() {
        // A null key opens a new bill, which the first test checks as ADDNEW.
        runtime.open("md_yieldline", null);
        set("number", "YC-USD");
        set("currency", "USD");
        set("referdate", "2026-12-17");
    }

    private void fourInstruments() {
        // The 4.1 buy and 4.3 sell rates lead the first test to expect a zero rate near 4.2, their
        // midpoint. The bond matures 2029-12-17 and 3y is the longest term, which sets where the
        // chart ends.
        fintool("ismidrate_fin", "true", "midrate_fin", "4.0", "term_fin", "3m", "adjmethod_fin", "forward");
        fintool("buyrate_fin", "4.1", "sellrate_fin", "4.3", "term_fin", "6m", "adjmethod_fin", "modifiedforward");
        fintool("fintool_fin", "Future", "price_fin", "96", "futureenddate_fin", "IMM", "ismidrate_fin", "true",
                "midrate_fin", "4", "term_fin", "2y", "adjmethod_fin", "forward");
        fintool("fintool_fin", "Bond", "price_fin", "99", "issuedate_fin", "2026-12-17", "enddate_fin", "2029-12-17",
                "ismidrate_fin", "true", "midrate_fin", "4.5", "term_fin", "3y", "adjmethod_fin", "forward");
    }

    @Test
    public void curveCalculationRebuildsStructureAndKeepsChangedFlag() {
        openCurve();
        assertEquals(BillOperationStatus.ADDNEW, ((BillShowParameter) view().getFormShowParameter()).getBillStatus());
        fourInstruments();
        // Saving first means the getDataChanged check further down shows that the calculation does
        // not mark the bill changed again.
        runtime.operate("save");

        assertTrue(runtime.operate("fintoolcalnotip").isSuccess());

        DynamicObjectCollection struct = view().getModel().getEntryEntity("structentry");
        assertEquals(4, struct.size());
        Date previous = (Date) value("referdate", 0);
        // Expected zero rate per row, in row order. The 0.5 tolerance leaves room for converting
        // quoted rates to zero rates.
        double[] inputs = {4.0, 4.2, 4.0, 4.5};
        for (int i = 0; i < 4; i++) {
            DynamicObject row = struct.get(i);
            // Row dates rise strictly from the reference date, and every implied discount factor
            // is below 1.
            assertTrue(row.getDate("date_struct").after(previous));
            previous = row.getDate("date_struct");
            assertTrue(row.getBigDecimal("implieddf_struct").compareTo(BigDecimal.ONE) < 0);
            assertEquals(inputs[i], row.getBigDecimal("zerorate_struct").doubleValue(), 0.5);
            assertEquals(i, row.getInt("assiskey_struct"));
        }
        // The bond row is dated at its maturity.
        assertEquals("2029-12-17", text("date_struct", 3));
        assertFalse(view().getModel().getDataChanged());
        runtime.close();
        // Closing printed no line with the not-yet-saved text, so no unsaved-change prompt came
        // up.
        assertTrue(printed.stream().noneMatch(line -> line.contains("尚未保存")));
    }

    @Test
    public void chartTabDrawsMonthlyZeroRatesToAYearPastTheLongestTerm() {
        openCurve();
        fourInstruments();

        // The chart is drawn without a save or the calculation operation. The row-count check at
        // the end shows that selecting the tab fills structentry as well.
        runtime.selectTab("tabchart");

        Chart chart = (Chart) view().getControl("chartap");
        String[] x = chart.getXValues();
        // Steps are monthly: 2026-12-17 plus one month gives 2027-01-17. The last value,
        // 2030-12-17, is one year past the 3y point 2029-12-17.
        assertEquals("2027-01-17", x[0]);
        assertEquals("2027-02-17", x[1]);
        assertEquals("2030-12-17", x[x.length - 1]);
        assertEquals(1, chart.getSeries().size());
        assertEquals(x.length, chart.getSeries().get(0).getData().size());
        // The first plotted rate is near the 4.0 mid rate of the first instrument.
        assertEquals(4.0, ((BigDecimal) chart.getSeries().get(0).getData().get(0)).doubleValue(), 0.1);
        assertEquals(4, view().getModel().getEntryRowCount("structentry"));
    }

    @Test
    public void chartStepsDailyUpToTwoYears() {
        openCurve();
        fintool("ismidrate_fin", "true", "midrate_fin", "3", "term_fin", "1m", "adjmethod_fin", "forward");
        fintool("ismidrate_fin", "true", "midrate_fin", "3.5", "term_fin", "2y", "adjmethod_fin", "forward");
        fintool("ismidrate_fin", "true", "midrate_fin", "2", "adjmethod_fin", "forward");

        runtime.selectTab("tabchart");

        Chart chart = (Chart) view().getControl("chartap");
        String[] x = chart.getXValues();
        assertEquals("2026-12-18", x[0]);
        assertEquals("2026-12-19", x[1]);
        assertEquals("2029-12-17", x[x.length - 1]);
        // This equals check on BigDecimal also compares scale, so the chart holds the struct value
        // as it stands.
        assertEquals(value("zerorate_struct", 0), chart.getSeries().get(0).getData().get(0));
    }

    @Test
    public void chartNeedsTwoDiscountFactors() {
        openCurve();
        fintool("ismidrate_fin", "true", "midrate_fin", "4.0", "term_fin", "3m", "adjmethod_fin", "forward");

        runtime.selectTab("tabchart");

        assertEquals("收益率曲线图像生成至少需要两个折现因子，请添加金融工具。", lastTip());
        // With a single instrument the axes are never set, so the x title stays null.
        assertNull(((Chart) view().getControl("chartap")).getXTitle());
    }

    @Test
    public void eachMissingValueStopsAtItsRowWithItsTip() {
        // Element 0 of each case is the expected tip; the rest are key/value pairs for the middle
        // row.
        String[][] cases = {
            {"金融工具第2行：中间利率不能为0。", "ismidrate_fin", "true"},
            {"金融工具第2行：买入利率、卖出利率不能为0。", "buyrate_fin", "4"},
            {"金融工具第2行：日期调整方式不能为空。", "midrate_fin", "4", "ismidrate_fin", "true"},
            {"金融工具第2行：期货到期日方式不能为空。", "fintool_fin", "Future", "ismidrate_fin", "true", "midrate_fin", "4",
                "adjmethod_fin", "forward"},
            {"金融工具第2行：价格不能为0。", "fintool_fin", "Bond", "ismidrate_fin", "true", "midrate_fin", "4",
                "adjmethod_fin", "forward"},
            {"金融工具第2行：债券发行日、债券到期日不能为空。", "fintool_fin", "Bond", "ismidrate_fin", "true", "midrate_fin", "4",
                "adjmethod_fin", "forward", "price_fin", "99", "issuedate_fin", "2026-12-17"},
            {"金融工具第2行：计息频率不能为空。", "fintool_fin", "Bond", "ismidrate_fin", "true", "midrate_fin", "4",
                "adjmethod_fin", "forward", "price_fin", "99", "issuedate_fin", "2026-12-17", "enddate_fin", "2029-12-17",
                "couponrate_fin", "3"},
        };
        for (String[] c : cases) {
            openCurve();
            // The first row is valid; the case row goes second and is the row the tips call 第2行.
            fintool("ismidrate_fin", "true", "midrate_fin", "4.0", "term_fin", "3m", "adjmethod_fin", "forward");
            String[] keyValues = new String[c.length - 1];
            System.arraycopy(c, 1, keyValues, 0, keyValues.length);
            fintool(keyValues);
            // This last row has no mid rate and would fail as well. Each expected tip names row 2,
            // so validation stops at the first failing row.
            fintool("ismidrate_fin", "true", "term_fin", "1y", "adjmethod_fin", "forward");

            // c[0] doubles as the assertion message, naming the case that failed.
            assertFalse(c[0], runtime.operate("fintoolcalnotip").isSuccess());
            assertEquals(c[0], lastTip());
            assertEquals(0, view().getModel().getEntryRowCount("structentry"));
            // Closing between cases lets the next openCurve start from an empty bill.
            runtime.close();
        }
    }

    @Test
    public void rowsNotForTheCurveAreSkipped() {
        openCurve();
        fintool("ismidrate_fin", "true", "midrate_fin", "4.0", "term_fin", "3m", "adjmethod_fin", "forward");
        // This row has no rates and no adjustment method, yet the operation succeeds. A row with
        // isforcurve_fin false is therefore neither validated nor placed on the curve.
        fintool("isforcurve_fin", "false", "term_fin", "5y");

        assertTrue(runtime.operate("fintoolcalnotip").isSuccess());
        assertEquals(1, view().getModel().getEntryRowCount("structentry"));
    }
}
