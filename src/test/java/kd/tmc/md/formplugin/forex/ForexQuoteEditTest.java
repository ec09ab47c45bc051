/*
 * Exercises the forex quote bill's editing rules through the runtime, each case starting from
 * openBill on the shared base data. Define rows are added and their pairs picked with pair, then
 * fields are set with define, so every step fires the same events a user's edit would. Checks read
 * back the model, enable states, the rows a picker lists and the last tip, covering pair choice,
 * input-row rebuilding, date derivation, price checks, the history list, row deletion and saving.
 */
package kd.tmc.md.formplugin.forex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.runtime.FormMeta;
import kd.bos.runtime.FormView;
import kd.bos.runtime.Store;

public class ForexQuoteEditTest extends ForexQuoteTestSupport {

    /**
     * Finds a record's id by matching its toString against the number; an unknown number fails the
     * test with that number as the message.
     */
    private long id(String entity, String number) {
        for (DynamicObject record : Store.query(entity)) {
            if (number.equals(record.toString())) {
                return record.getLong("id");
            }
        }
        throw new AssertionError(number);
    }

    @Test
    public void pairButtonListsEnabledCurrenciesAndSetsThePair() {
        openBill();
        int row = pair("USD", "CNY");
        assertEquals("USD/CNY", text("quotetype", row));
        assertEquals("USD", text("currency", row));
        assertEquals("CNY", text("sellcurrency", row));

        runtime.click("quotetype", row);
        ListShowParameter list = (ListShowParameter) view().getFormShowParameter();
        // Four rows because GBP is created disabled, and the list must not contain it.
        assertEquals(4, view().getListRows().size());
        assertFalse(view().getListRows().stream().anyMatch(r -> "GBP".equals(r.toString())));
        assertTrue(list.isMultiSelect());
        // The list opens with the row's current two legs already selected, in pair order.
        assertEquals(Arrays.asList(id("bd_currency_tc", "USD"), id("bd_currency_tc", "CNY")), list.getSelectedRows());

        // Picking a single currency does not make a pair, so the row keeps USD/CNY.
        runtime.pick("EUR");
        assertEquals("USD/CNY", text("quotetype", row));
    }

    @Test
    public void existingOrReversedPairIsRefused() {
        openBill();
        pair("USD", "CNY");
        // CNY/USD is the reverse of the existing USD/CNY, so it is refused with a tip and the new
        // row's pair stays empty.
        int row = pair("CNY", "USD");
        assertEquals("该货币对已存在报价方式，请重新选择。", lastTip());
        assertEquals("", text("quotetype", row));

        runtime.edit("quotetype", "EUR/USD", row);
        // With forward method none the row gets one input row, which inputcount confirms below.
        runtime.edit("fowardmethod", "none", row);
        runtime.edit("buyprice", "1.05", 0);
        // Setting this row to the pair already on row 0 is refused: the row keeps EUR/USD and the
        // entered buy price is untouched.
        runtime.edit("quotetype", "USD/CNY", row);
        assertEquals("EUR/USD", text("quotetype", row));
        assertEquals("1.05", text("buyprice", 0));
        assertEquals(1, value("inputcount", row));
    }

    @Test
    public void pairChangeRebuildsItsInputRowsInPlaceAndClearsMiddleCurrencies() {
        openBill();
        define(pair("USD", "CNY"), "dateaxis", "AX1");
        define(pair("EUR", "USD"), "dateaxis", "AX1");
        // The cross pair is computed from USD/CNY and EUR/USD, so it adds no input rows of its
        // own.
        define(pair("EUR", "CNY"), "spotmethod", "crossExRate", "fowardmethod", "crossExRate", "dateaxis", "AX1",
                "midcurrency", "USD", "lcuryieldcurve", "");

        // Changing row 0 from USD/CNY to USD/JPY replaces its four input rows in the same place,
        // ahead of EUR/USD.
        runtime.edit("quotetype", "USD/JPY", 0);

        assertEquals("USD/JPY Spot,USD/JPY 1M,USD/JPY 3M,USD/JPY 6M,EUR/USD Spot,EUR/USD 1M,EUR/USD 3M,EUR/USD 6M",
                inputTerms());
        // The cross pair's middle currency is cleared because its USD/CNY leg no longer exists.
        assertNull(value("midcurrency", 2));
        for (int i = 0; i < inputRows(); i++) {
            // Rebuilt rows are renumbered, so seq runs from 1 to n with no gaps.
            assertEquals(i + 1, view().getModel().getEntryRowEntity("quoteinput", i).getInt("seq"));
        }
    }

    @Test
    public void methodAxisAndDateRuleChangesRebuildInputKeepingEnteredValues() {
        axis("AX2", "1M", "1Y");
        openBill();
        int row = pair("USD", "CNY");
        define(row, "workcalendar", "CAL1", "fowardquotation", "point", "dateaxis", "AX1");
        assertEquals("USD/CNY Spot,USD/CNY 1M,USD/CNY 3M,USD/CNY 6M", inputTerms());
        // Issue day Thursday 2026-12-17 plus two working days, skipping CAL1's Friday holiday,
        // gives Monday 21 and then Tuesday 22; spot is 2026-12-22 and 1M is 2027-01-22.
        assertEquals("2026-12-22", text("date", 0));
        assertEquals("2027-01-22", text("date", 1));
        runtime.edit("buypoints", "15", 1);

        // Switching to AX2 keeps the 1M row and its 15 points, drops 3M and 6M and adds 1Y, giving
        // three input rows.
        define(row, "dateaxis", "AX2");
        assertEquals("USD/CNY Spot,USD/CNY 1M,USD/CNY 1Y", inputTerms());
        assertEquals("15", text("buypoints", 1));
        assertEquals(3, value("inputcount", row));

        // The specify rule clears the derived dates, sets the spot delay to 0 and empties the
        // calendar.
        define(row, "daterule", "specify");
        assertNull(value("date", 0));
        assertEquals(0, value("spotdelay", row));
        assertEquals("", text("workcalendar", row));

        // With no forward method only the Spot row remains, the date axis is locked, and the date
        // rule stays as set.
        define(row, "fowardmethod", "none");
        assertEquals("USD/CNY Spot", inputTerms());
        assertFalse(view().getEnable("dateaxis", row));
        assertEquals("specify", value("daterule", row));

        // A cross spot resets the rule to sys with a spot delay of 2, unlocks the middle currency
        // and removes the row's input rows.
        define(row, "spotmethod", "crossExRate");
        assertEquals("sys", value("daterule", row));
        assertEquals(2, value("spotdelay", row));
        assertTrue(view().getEnable("midcurrency", row));
        assertEquals(0, inputRows());
    }

    @Test
    public void middleCurrencyListsCurrenciesQuotedAgainstBothLegs() {
        openBill();
        pair("USD", "CNY");
        pair("EUR", "USD");
        pair("JPY", "CNY");
        int row = pair("EUR", "CNY");
        define(row, "spotmethod", "crossExRate");

        // Only USD is quoted against both EUR (EUR/USD) and CNY (USD/CNY); JPY has a CNY quote but
        // no EUR quote.
        runtime.selectF7("midcurrency", row);
        assertEquals(Arrays.asList("USD"), view().getListRows().stream().map(DynamicObject::toString).toList());
        runtime.pick("USD");
        assertEquals("USD", text("midcurrency", row));

        // GBP has no quote against either leg, so it is refused with a tip and USD is kept.
        runtime.edit("midcurrency", "GBP", row);
        assertEquals("该报价方式中的币种缺少与中间币种的报价，请添加。", lastTip());
        assertEquals("USD", text("midcurrency", row));
    }

    @Test
    public void curvePickNeedsAPairAndListsTheLegsCurves() {
        for (String currency : new String[] {"USD", "CNY"}) {
            runtime.open("md_yieldline", null);
            set("number", "YC-" + currency);
            set("currency", currency);
            saveAndClose();
        }
        openBill();
        runtime.addRow("define");
        // Without a pair the curve picker is refused with a tip and no list opens, so the bill
        // stays on top.
        runtime.selectF7("lcuryieldcurve", 0);
        assertEquals("请选择报价方式。", lastTip());
        assertEquals("md_forexquote", view().getMeta().getId());

        runtime.click("quotetype", 0);
        runtime.pick("USD", "CNY");
        runtime.selectF7("rcuryieldcurve", 0);
        // The right-hand curve lists only curves in the right leg's currency, CNY.
        assertEquals(Arrays.asList("YC-CNY"), view().getListRows().stream().map(DynamicObject::toString).toList());
        runtime.pick("YC-CNY");

        // Viewing the picked curve opens its bill in VIEW status.
        runtime.viewDetail("rcuryieldcurve", 0);
        assertEquals("md_yieldline", view().getMeta().getId());
        assertEquals("VIEW", String.valueOf(view().getFormShowParameter().getStatus()));
    }

    @Test
    public void issueTimeSpotDelayAndAdjustmentRecomputeDates() {
        openBill();
        define(pair("USD", "CNY"), "dateaxis", "AX1");
        define(pair("EUR", "USD"), "dateaxis", "AX1", "daterule", "specify");
        runtime.addRow("define");
        runtime.edit("date", "2026-12-21", 4);

        // Spot delay 0 puts spot on the issue day 2026-12-17; 1M then falls on Sunday 2027-01-17
        // and moves to Monday 2027-01-18.
        runtime.edit("spotdelay", "0", 0);
        assertEquals("2026-12-17", text("date", 0));
        assertEquals("2027-01-18", text("date", 1));
        assertNull(value("date", 4));

        // Backward adjustment moves the Sunday 1M date to the preceding Friday, 2027-01-15.
        runtime.edit("dateadjustmethod", "backward", 0);
        assertEquals("2027-01-15", text("date", 1));

        // With delay 0 the new issue day becomes the spot date directly.
        runtime.edit("issuetime", "2026-12-21 09:00:00", 0);
        assertEquals("2026-12-21", text("date", 0));
    }

    @Test
    public void buyAndSellGiveTheirMeanAsMid() {
        openBill();
        define(pair("USD", "CNY"), "fowardquotation", "point", "dateaxis", "AX1");
        runtime.edit("buyprice", "7.10", 0);
        runtime.edit("sellprice", "7.12", 0);
        runtime.edit("buypoints", "10", 1);
        runtime.edit("sellpoints", "13", 1);

        // Mid is the mean: (7.10 + 7.12) / 2 = 7.11 and (10 + 13) / 2 = 11.5, shown to ten
        // decimals.
        assertEquals("7.1100000000", text("midprice", 0));
        assertEquals("11.5000000000", text("midpoints", 1));
    }

    @Test
    public void pricesAndPointsAreCheckedAgainstSellAndSpot() {
        openBill();
        define(pair("USD", "CNY"), "fowardquotation", "point", "dateaxis", "AX1");
        runtime.edit("sellprice", "7.1010", 0);
        // 7.2 exceeds the sell price 7.1010, so a tip is shown, yet the entered value stays.
        runtime.edit("buyprice", "7.2", 0);
        assertEquals("买入价大于卖出价，数据错误。", lastTip());
        assertEquals("7.2", text("buyprice", 0));

        runtime.edit("buyprice", "7.1000", 0);
        // With points worth 0.0001 each, the 1M buy of 7.1000 + 0.0020 = 7.1020 exceeds the sell
        // of 7.1010 + 0.0005 = 7.1015, so the tip names the 1M row.
        runtime.edit("buypoints", "20", 1);
        runtime.edit("sellpoints", "5", 1);
        assertEquals("USD/CNY在1M期限的买入价大于卖出价，请检查。", lastTip());
    }

    @Test
    public void datesOutOfOrderOrOutsideTheSpotWindowAreRefused() {
        openBill();
        define(pair("USD", "CNY"), "dateaxis", "AX1");
        define(pair("EUR", "USD"), "dateaxis", "AX1", "workcalendar", "CAL1");

        // Without a calendar the window is 17, 18 and 21 December, so 22 is refused and the
        // derived 2026-12-21 comes back.
        runtime.edit("date", "2026-12-22", 0);
        assertEquals("Spot行输入的日期必须在录入的发布日+0,1,2个工作日内。", lastTip());
        assertEquals("2026-12-21", text("date", 0));

        int tips = view().getTips().size();
        // EUR/USD uses CAL1, whose Friday holiday makes the window 17, 21 and 22 December, so 22
        // is accepted and no tip is added.
        runtime.edit("date", "2026-12-22", 4);
        assertEquals(tips, view().getTips().size());
        assertEquals("2026-12-22", text("date", 4));

        // A 1M date must fall after spot (2026-12-21) and before the 3M date, so both edits are
        // refused and 2027-01-21 stays.
        runtime.edit("date", "2026-12-20", 1);
        assertEquals("输入的日期必须大于上一日期。", lastTip());
        runtime.edit("date", "2027-03-30", 1);
        assertEquals("输入的日期必须小于下一日期。", lastTip());
        assertEquals("2027-01-21", text("date", 1));

        // An empty issue time is refused and the earlier time is restored.
        runtime.edit("issuetime", "", 0);
        assertEquals("发布时间不能为空。", lastTip());
        assertEquals("2026-12-17 10:00:00", text("issuetime", 0));
    }

    @Test
    public void spotDateOnTheLastInputRowIsTaken() {
        openBill();
        // The pair has a single input row, so its Spot row is also the last row, and the date
        // entered by hand is kept.
        define(pair("EUR", "USD"), "fowardmethod", "none", "daterule", "specify");

        runtime.edit("date", "2026-12-21", 0);

        assertEquals("2026-12-21", text("date", 0));
    }

    @Test
    public void inputPageSetsEnableStatesAndNamesIncompleteDefineRows() {
        openBill();
        define(pair("USD", "CNY"), "fowardquotation", "point", "dateaxis", "AX1");
        define(pair("EUR", "USD"), "fowardmethod", "none");
        runtime.addRow("define");

        runtime.selectTab("quoteinputpage");

        // The empty third define row cannot produce input rows, so the tip names it as row 3.
        assertEquals("第3行定义【货币对报价方式】、【远期汇率录入方式】或【远期汇率日期轴】为空，无法生成对应报价录入行。", lastTip());
        assertTrue(view().getEnable("buyprice", 0));
        // For a points pair the Spot row takes prices and the forward rows take points; forward
        // dates under the sys rule are locked.
        assertFalse(view().getEnable("buypoints", 0));
        assertFalse(view().getEnable("buyprice", 1));
        assertTrue(view().getEnable("buypoints", 1));
        assertFalse(view().getEnable("date", 1));
    }

    @Test
    public void historyListShowsThisBillsHistoryOnly() {
        openBill();
        // The history list is filtered to this bill, which has no history yet.
        runtime.click("bar_history", 0);
        assertEquals("md_forexquote_h", view().getMeta().getId());
        assertEquals(0, view().getListRows().size());
        runtime.close();

        runtime.operate("customsave");
        long id = view().getModel().getDataEntity().getLong("id");
        // One history record points at this bill and one at another id; only the first may be
        // listed.
        for (long source : new long[] {id, id + 1000}) {
            DynamicObject history = new DynamicObject(FormMeta.get("md_forexquote_h").getType());
            history.set("sourcebillid", source);
            Store.save(history);
        }
        runtime.click("bar_history", 0);
        assertEquals(1, view().getListRows().size());
        assertEquals(id, view().getListRows().get(0).getLong("sourcebillid"));
        // The filter's source bill id is also left in the app cache under the history entity's
        // key.
        assertEquals(id, AppCache.get("md_forexquote_h").get("sourcebillid"));
    }

    @Test
    public void deletingADefineRowRemovesItsInputRowsAndItsCrossLegs() {
        openBill();
        define(pair("USD", "CNY"), "dateaxis", "AX1");
        define(pair("EUR", "USD"), "dateaxis", "AX1");
        int cross = pair("EUR", "CNY");
        define(cross, "spotmethod", "crossExRate", "midcurrency", "USD");
        assertTrue(view().getEnable("midcurrency", cross));

        // Deleting USD/CNY removes its input rows and clears the cross pair's USD middle currency,
        // which stays editable.
        runtime.deleteRow("define", 0);

        assertEquals("EUR/USD Spot,EUR/USD 1M,EUR/USD 3M,EUR/USD 6M", inputTerms());
        assertNull(value("midcurrency", 1));
        assertTrue(view().getEnable("midcurrency", 1));
        assertEquals(2, view().getModel().getEntryRowCount("define"));
    }

    @Test
    public void savingTellsTheOpenerToRefresh() {
        runtime.open("md_apphome_yield", null);
        FormView opener = view();
        FormShowParameter bill = new FormShowParameter();
        bill.setFormId("md_forexquote");
        // The bill is shown from the home page form so that saving can flag that opener.
        opener.showForm(bill);
        define(pair("USD", "CNY"), "fowardmethod", "none");
        runtime.edit("buyprice", "7.10", 0);
        runtime.edit("sellprice", "7.12", 0);
        List<String> successes = view().getSuccesses();

        runtime.click("bar_save", 0);

        assertEquals("保存成功。", successes.get(0));
        // After the save the opener's page cache holds "1" under NEED_REFRESH_LIST, and the bill
        // has an id and no unsaved changes.
        assertEquals("1", opener.getPageCache().get(ForexQuoteEdit.NEED_REFRESH_LIST));
        assertFalse(view().getModel().getDataChanged());
        assertTrue(view().getModel().getDataEntity().getLong("id") > 0);
    }
}
