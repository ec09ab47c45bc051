/*
 * Checks the output side of the forex quote bill: pricing each pair by its spot and forward
 * methods, the checks run when the output page is opened, saving, re-interpolation on the view
 * page's axis, and how imported quotes are filed. Most cases build the same three-pair bill
 * through quote, switch to the output page and read rows back as text through row. The import
 * cases save the bill first, then import a quote issued before or after it and inspect both the
 * history store and the open bill.
 */
package kd.tmc.md.formplugin.forex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.runtime.FormMeta;
import kd.bos.runtime.Store;

public class ForexQuoteOutputTest extends ForexQuoteTestSupport {

    /** Buy and sell of one input row, as prices or points. */
    private void input(int row, String field, String buy, String sell) {
        // Field is price or points, and buy or sell is put in front of it, as in buyprice or
        // sellpoints.
        runtime.edit("buy" + field, buy, row);
        runtime.edit("sell" + field, sell, row);
    }

    /** USD/CNY in points, EUR/USD in prices, EUR/CNY crossed through USD; all on AX1. */
    private void quote() {
        openBill();
        define(pair("USD", "CNY"), "fowardquotation", "point", "dateaxis", "AX1");
        define(pair("EUR", "USD"), "dateaxis", "AX1");
        define(pair("EUR", "CNY"), "spotmethod", "crossExRate", "fowardmethod", "crossExRate", "dateaxis", "AX1",
                "midcurrency", "USD");
        // Input rows 0 to 3 are USD/CNY Spot, 1M, 3M and 6M; rows 4 to 7 are EUR/USD on the same
        // terms.
        input(0, "price", "7.10", "7.12");
        input(1, "points", "10", "12");
        input(2, "points", "30", "34");
        input(3, "points", "60", "66");
        for (int i = 0; i < 4; i++) {
            // As i runs from 0 to 3, the EUR/USD rows get 1.05/1.06, 1.06/1.07, 1.07/1.08 and
            // 1.08/1.09.
            input(4 + i, "price", "1.0" + (5 + i), "1.0" + (6 + i));
        }
    }

    private static String text(Object value) {
        return kd.bos.runtime.FormRuntime.text(value);
    }

    /** Rows of an entry as "pair term date buy/sell" text. */
    private String row(String entry, int i) {
        // The output and view entries use the same field names with different prefixes.
        String p = entry.equals("quoteoutput") ? "output_" : "view_";
        return text(p + "quotetype", i) + " " + text(p + "term", i) + " " + text(p + "date", i) + " "
                + text(p + "buyprice", i) + "/" + text(p + "sellprice", i);
    }

    @Test
    public void outputPagePricesEachPairByItsMethods() {
        quote();
        runtime.selectTab("quoteoutputpage");

        // Each of the three pairs gives Today, Spot and three forward rows: 3 × 5 = 15.
        assertEquals(15, view().getModel().getEntryRowCount("quoteoutput"));
        assertEquals("USD/CNY Today 2026-12-17 10:00:00 7.0999/7.1198", row("quoteoutput", 0));
        assertEquals("USD/CNY Spot 2026-12-21 7.1000/7.1200", row("quoteoutput", 1));
        // Each point adds 0.0001: 7.10 + 0.0010 = 7.1010 and 7.12 + 0.0012 = 7.1212.
        assertEquals("USD/CNY 1M 2027-01-21 7.1010/7.1212", row("quoteoutput", 2));
        assertEquals("EUR/USD 6M 2027-06-21 1.0800/1.0900", row("quoteoutput", 9));
        // The cross spot multiplies the legs: 1.05 × 7.10 = 7.4550 buy and 1.06 × 7.12 = 7.5472
        // sell.
        assertEquals("EUR/CNY Spot 2026-12-21 7.4550/7.5472", row("quoteoutput", 11));
        // At 1M, 1.06 × 7.1010 = 7.52706, shown as 7.5271, and 1.07 × 7.1212 = 7.619684, shown as
        // 7.6197.
        assertEquals("EUR/CNY 1M 2027-01-21 7.5271/7.6197", row("quoteoutput", 12));
    }

    /** Curves YC-JPY at 0.5% and YC-CNY at 2%, each from a 1m and a 1y row. */
    private void curves() {
        // Each curve has a 1m row and a 1y row at the same mid rate, so it is flat at that rate.
        for (String[] curve : new String[][] {{"YC-JPY", "JPY", "0.5"}, {"YC-CNY", "CNY", "2"}}) {
            runtime.open("md_yieldline", null);
            set("number", curve[0]);
            set("currency", curve[1]);
            for (int i = 0; i < 2; i++) {
                runtime.addRow("fintoolentry");
                runtime.edit("ismidrate_fin", "true", i);
                runtime.edit("midrate_fin", curve[2], i);
                runtime.edit("adjmethod_fin", "forward", i);
                runtime.edit("term_fin", i == 0 ? "1m" : "1y", i);
            }
            saveAndClose();
        }
    }

    @Test
    public void yieldCurveDeductionAndSpotOnlyPairs() {
        curves();
        openBill();
        int row = pair("JPY", "CNY");
        define(row, "fowardmethod", "ycDeduction", "dateaxis", "AX1", "rateaccuracy", "6", "lcuryieldcurve", "YC-JPY",
                "rcuryieldcurve", "YC-CNY");
        define(pair("EUR", "JPY"), "fowardmethod", "none");
        input(0, "price", "0.0470", "0.0472");
        input(1, "price", "160", "161");

        runtime.selectTab("quoteoutputpage");

        // Rate accuracy 6 shows the JPY/CNY spot to six decimals.
        assertEquals("JPY/CNY Spot 2026-12-21 0.047000/0.047200", row("quoteoutput", 1));
        double spot = 0.0471;
        double today = ((BigDecimal) value("output_midprice", 0)).doubleValue();
        double sixMonths = ((BigDecimal) value("output_midprice", 4)).doubleValue();
        // The mid spot is 0.0471; CNY at 2% is above JPY at 0.5%, so the forward rises with time
        // and Today lies below spot.
        assertTrue(today < spot);
        // Checked as spot × e^((2% − 0.5%) × days / 365), where 186 days run from the issue day
        // 2026-12-17 to the 6M date 2027-06-21.
        assertEquals(spot * Math.exp((0.02 - 0.005) * 186 / 365.0), sixMonths, 0.00002);
        assertEquals("EUR/JPY Spot 2026-12-21 160.0000/161.0000", row("quoteoutput", 5));
        // JPY/CNY gives Today, Spot and three forward rows, and the spot-only EUR/JPY gives one
        // row: 5 + 1 = 6.
        assertEquals(6, view().getModel().getEntryRowCount("quoteoutput"));
    }

    @Test
    public void buyAboveSellClearsTheOutput() {
        quote();
        // Row 5 is EUR/USD 1M; its buy of 1.08 above a sell of 1.07 also spoils the EUR/CNY 1M
        // cross, so both are named and no output is kept.
        input(5, "price", "1.08", "1.07");
        runtime.selectTab("quoteoutputpage");

        assertEquals("EUR/USD期限为  1M  的买入价大于卖出价，数据错误。\nEUR/CNY期限为  1M  的买入价大于卖出价，数据错误。\n", lastTip());
        assertEquals(0, view().getModel().getEntryRowCount("quoteoutput"));
    }

    @Test
    public void repeatedDatesAreDroppedWithATip() {
        // From spot 2026-12-21, 7D and 1W both land on 2026-12-28, so only one of those two
        // forward rows is kept.
        axis("AXD", "7D", "1W");
        openBill();
        define(pair("USD", "CNY"), "dateaxis", "AXD");
        for (int i = 0; i < 3; i++) {
            input(i, "price", "7.1" + i, "7.2" + i);
        }
        runtime.selectTab("quoteoutputpage");

        assertEquals("存在相同日期的数据，系统默认保留期限最大的数据。", lastTip());
        assertEquals(3, view().getModel().getEntryRowCount("quoteoutput"));
        // The kept row is the 7D one, with input row 1's 7.11/7.21.
        assertEquals("USD/CNY 7D 2026-12-28 7.1100/7.2100", row("quoteoutput", 2));
    }

    @Test
    public void crossRateWithoutItsLegsIsAnError() {
        axis("AX2", "1M", "1Y");
        quote();
        // Define row 2 is the EUR/CNY cross; moving it to AX2 makes its axis differ from its legs'
        // AX1, which is reported as an error.
        define(2, "dateaxis", "AX2");
        runtime.selectTab("quoteoutputpage");

        assertEquals("EUR/CNY交叉汇率计算出错！远期汇率日期轴必须与中间币种对应的远期汇率日期轴一致，请检查。", view().getErrors().get(0));
    }

    @Test
    public void customSaveNeedsCompleteInputThenSavesTheOutput() {
        quote();
        // Clearing both 3M points leaves the input incomplete, so customsave fails, names the row
        // and stores nothing.
        runtime.edit("sellpoints", "", 2);
        runtime.edit("buypoints", "", 2);

        assertFalse(runtime.operate("customsave").isSuccess());
        assertEquals("USD/CNY 3M 行数据未录入完整。\n", lastTip());
        assertEquals(0L, view().getModel().getDataEntity().getLong("id"));

        input(2, "points", "30", "34");
        runtime.click("bar_save", 0);
        long id = view().getModel().getDataEntity().getLong("id");
        // Once saved, the stored bill carries all 15 output rows.
        assertEquals(15, Store.load("md_forexquote", id).getDynamicObjectCollection("quoteoutput").size());
    }

    @Test
    public void changedDateAxisPointsAreAnErrorPastAPairWithoutForwardTerms() {
        curves();
        openBill();
        define(pair("JPY", "CNY"), "fowardmethod", "ycDeduction", "dateaxis", "AX1", "lcuryieldcurve", "YC-JPY",
                "rcuryieldcurve", "YC-CNY");
        define(pair("USD", "CNY"), "dateaxis", "AX1");
        // The yield-curve pair takes only its Spot input row, so five rows cover JPY/CNY Spot and
        // the four USD/CNY rows.
        for (int i = 0; i < 5; i++) {
            input(i, "price", "7.1" + i, "7.2" + i);
        }
        runtime.operate("customsave");
        long id = view().getModel().getDataEntity().getLong("id");
        runtime.close();
        runtime.open("bd_dateaxis", Store.query("bd_dateaxis").get(0).getPkValue());
        // Point index 2 of AX1 is 6M; changing it to 9M leaves the saved bill's axis data stale,
        // which is reported when the output is rebuilt on reopening.
        runtime.edit("point", "9M", 2);
        saveAndClose();

        runtime.open("md_forexquote", id);
        runtime.selectTab("quoteoutputpage");

        assertTrue(view().getErrors().get(0).startsWith("日期轴“AX1”的轴点数据已发生变化"));
    }

    @Test
    public void viewPageInterpolatesTheOutputOnTheViewAxis() {
        axis("AXV", "1W", "2M", "1Y");
        quote();
        runtime.selectTab("quoteoutputpage");
        runtime.edit("view_dateaxis", "AXV", 0);

        // Three pairs × (Today, Spot, 1W, 2M, 1Y) = 15 view rows.
        assertEquals(15, view().getModel().getEntryRowCount("quoteview"));
        assertEquals("USD/CNY Spot 2026-12-21 7.1000/7.1200", row("quoteview", 1));
        // Points are interpolated linearly between spot and 1M, 31 days apart: 7 days in gives 10
        // × 7 / 31 ≈ 2.26 points, so 7.1002/7.1203.
        assertEquals("USD/CNY 1W 2026-12-28 7.1002/7.1203", row("quoteview", 2));
        // Between 1M (2027-01-21) and 3M (Monday 2027-03-22), 60 days apart, 32 days in gives 10 +
        // 20 × 32 / 60 ≈ 20.67 points, so 7.1021.
        assertEquals("USD/CNY 2M 2027-02-22 7.1021/7.1224", row("quoteview", 3));
        // 1Y lies past 6M, and its prices equal the 6M output, 7.1060/7.1266.
        assertEquals("USD/CNY 1Y 2027-12-21 7.1060/7.1266", row("quoteview", 4));

        runtime.addRow("define");
        // insertdate opens the date dialog, and its btnok returns the entered date to this bill.
        runtime.operate("insertdate");
        assertEquals("md_forexquote_date", view().getMeta().getId());
        runtime.edit("date", "2027-02-01", 0);
        runtime.click("btnok", 0);

        // One row per pair is added for the inserted date, 15 + 3 = 18, each with an empty term.
        assertEquals(18, view().getModel().getEntryRowCount("quoteview"));
        // 11 days past 1M gives 10 + 20 × 11 / 60 ≈ 13.67 points, so 7.1014, and 12 + 22 × 11 / 60
        // ≈ 16.03 points, so 7.1216.
        assertEquals("USD/CNY  2027-02-01 7.1014/7.1216", row("quoteview", 3));
        assertEquals("EUR/USD  2027-02-01 1.0618/1.0718", row("quoteview", 9));
        assertEquals("EUR/CNY 2M 2027-02-22 7.5661/7.6590", row("quoteview", 16));
    }

    @Test
    public void enableRebuildsTheViewAndLeavesTheBillUnchanged() {
        quote();
        runtime.selectTab("quoteoutputpage");
        runtime.edit("view_dateaxis", "AX1", 0);
        view().getModel().deleteEntryData("quoteview");

        // Disabling sets enable to 0 and refills the emptied view rows without marking the bill
        // changed.
        runtime.click("bar_disable", 0);

        assertEquals("0", value("enable", 0));
        assertEquals(15, view().getModel().getEntryRowCount("quoteview"));
        assertFalse(view().getModel().getDataChanged());
    }

    /** Imports a USD/CNY Spot quote 7.00/7.02 issued at issueTime. */
    private void importSpot(String issueTime) {
        // One define row and one Spot input row; the define row declares an inputcount of 1.
        runtime.importData(Map.of("billno", "FQ-H1", "issuetime", issueTime), Map.of(
                "define", List.of(Map.of("quotetype", "USD/CNY", "spotmethod", "specify", "fowardmethod", "none",
                        "inputcount", "1")),
                "quoteinput", List.of(Map.of("input_quotetype", "USD/CNY", "term", "Spot", "buyprice", "7.00",
                        "sellprice", "7.02", "midprice", "7.01"))));
    }

    @Test
    public void historicalImportIsFiledAsAHistoryBillAndTheBillRestored() {
        quote();
        runtime.operate("customsave");
        long id = view().getModel().getDataEntity().getLong("id");

        // Issued 2026-12-10, before the bill's 2026-12-17, so the import marks it as a historical
        // quote.
        importSpot("2026-12-10 09:00:00");

        List<DynamicObject> history = Store.query("md_forexquote_h", new QFilter("sourcebillid", "=", id));
        assertEquals(1, history.size());
        assertEquals("C", history.get(0).getString("billstatus"));
        assertEquals("FQ-H1", history.get(0).getString("billno"));
        DynamicObject output = history.get(0).getDynamicObjectCollection("quoteoutput").get(0);
        // The spot of Thursday 2026-12-10 is two working days later, Monday 2026-12-14.
        assertEquals("Spot 2026-12-14 7.0000", output.getString("output_term") + " "
                + text(output.get("output_date")) + " " + text(output.get("output_buyprice")));
        // The open bill is back as it was before the import: no bill number, the original issue
        // time, three define rows and eight input rows.
        assertNull(value("billno", 0));
        assertEquals("2026-12-17 10:00:00", text("issuetime", 0));
        assertEquals(3, view().getModel().getEntryRowCount("define"));
        assertEquals(8, inputRows());
    }

    @Test
    public void historyFlagIsNotKeptWithTheBill() {
        quote();
        runtime.operate("customsave");
        long id = view().getModel().getDataEntity().getLong("id");
        importSpot("2026-12-10 09:00:00");
        runtime.operate("customsave");
        runtime.close();

        runtime.open("md_forexquote", id);
        runtime.operate("customsave");

        // Saving the reopened bill reports only the plain success message and no other.
        assertEquals(List.of("保存成功。"), view().getSuccesses());
    }

    @Test
    public void historyBillKeepsItsCrossRatePairs() {
        quote();
        runtime.operate("customsave");
        runtime.importData(Map.of("issuetime", "2026-12-10 09:00:00"), Map.of(
                "define", List.of(Map.of("quotetype", "USD/CNY", "spotmethod", "specify", "fowardmethod", "none"),
                        Map.of("quotetype", "EUR/USD", "spotmethod", "specify", "fowardmethod", "none"),
                        Map.of("quotetype", "EUR/CNY", "spotmethod", "crossExRate", "fowardmethod", "none",
                                "midcurrency", "USD")),
                "quoteinput", List.of(Map.of("input_quotetype", "USD/CNY", "term", "Spot", "buyprice", "7.00",
                        "sellprice", "7.02", "midprice", "7.01"), Map.of("input_quotetype", "EUR/USD", "term", "Spot",
                        "buyprice", "1.05", "sellprice", "1.06", "midprice", "1.055"))));
        runtime.close();

        runtime.open("md_forexquote_h", Store.query("md_forexquote_h").get(0).getPkValue());
        runtime.selectTab("quoteoutputpage");

        assertNull(lastTip());
        // The history bill crosses its own legs: 1.05 × 7.00 = 7.3500 and 1.06 × 7.02 = 7.4412.
        assertEquals("EUR/CNY Spot 2026-12-14 7.3500/7.4412", row("quoteoutput", 2));
    }

    @Test
    public void laterImportReplacesTheSavedRows() {
        quote();
        runtime.operate("customsave");

        // A later issue time files nothing as history and replaces the bill's rows; the spot of
        // Friday 2026-12-18 is Tuesday 2026-12-22.
        importSpot("2026-12-18 09:00:00");

        assertEquals(0, Store.query("md_forexquote_h").size());
        assertEquals(1, view().getModel().getEntryRowCount("define"));
        assertEquals("USD/CNY Spot 2026-12-22 7.0000/7.0200", row("quoteoutput", 0));
        assertEquals("2026-12-22", text("date", 0));

        // A second import carrying only a define row adds to the row already there, giving two.
        runtime.importData(Map.of("issuetime", "2026-12-18 09:00:00"), Map.of("define", List.of(Map.of("spotmethod", "specify"))));
        assertEquals(2, view().getModel().getEntryRowCount("define"));
    }

    @Test
    public void auditedBillClosesWithoutTheUnsavedChangesCheck() {
        DynamicObject history = new DynamicObject(FormMeta.get("md_forexquote_h").getType());
        history.set("billstatus", "C");
        Store.save(history);
        runtime.open("md_forexquote_h", history.getPkValue());
        // A bill with status C opens in audit status.
        assertEquals(BillOperationStatus.AUDIT, ((BillShowParameter) view().getFormShowParameter()).getBillStatus());
        runtime.edit("desc", "x", 0);
        runtime.close();
        // Closing it after an edit prints no unsaved-changes prompt, while closing a new bill
        // does.
        assertTrue(printed.stream().noneMatch(line -> line.contains("尚未保存")));

        openBill();
        runtime.close();
        assertTrue(printed.stream().anyMatch(line -> line.contains("尚未保存")));
    }
}
