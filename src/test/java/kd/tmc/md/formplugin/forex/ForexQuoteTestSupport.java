package kd.tmc.md.formplugin.forex;

import kd.tmc.md.formplugin.FormTestSupport;

/**
 * A forex quote bill issued on Thursday 2026-12-17 10:00, pairs picked through the quotetype
 * button as a user does.
 */
public abstract class ForexQuoteTestSupport extends FormTestSupport {

    protected void openBill() {
        runtime.open("md_forexquote", null);
        set("issuetime", "2026-12-17 10:00:00");
    }

    /** Adds a define row and picks its pair; returns the row. */
    protected int pair(String left, String right) {
        runtime.addRow("define");
        int row = view().getModel().getEntryRowCount("define") - 1;
        runtime.click("quotetype", row);
        runtime.pick(left, right);
        return row;
    }

    /** Sets define fields of a row from key/value pairs. */
    protected void define(int row, String... keyValues) {
        for (int i = 0; i < keyValues.length; i += 2) {
            runtime.edit(keyValues[i], keyValues[i + 1], row);
        }
    }

    protected int inputRows() {
        return view().getModel().getEntryRowCount("quoteinput");
    }

    /** The terms of the input rows, joined by commas, each prefixed by its pair. */
    protected String inputTerms() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < inputRows(); i++) {
            text.append(i == 0 ? "" : ",").append(text("input_quotetype", i)).append(' ').append(text("term", i));
        }
        return text.toString();
    }
}
