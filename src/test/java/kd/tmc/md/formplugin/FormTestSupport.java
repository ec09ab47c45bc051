/*
 * Empties the store before each test and creates the shared base data by opening, editing, saving
 * and closing each base-data form through the runtime. All helpers act on the runtime's top view,
 * so set, value and text read or write whichever form was opened last. saveAndClose runs the save
 * operation and then closes that form. Lines the runtime prints collect in printed, where tests
 * look for prompts.
 */
package kd.tmc.md.formplugin;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;

import kd.bos.runtime.FormRuntime;
import kd.bos.runtime.FormView;
import kd.bos.runtime.Store;

/**
 * Drives the forms through the runtime as the console does, on base data created through their
 * own forms: USD, CNY, EUR, JPY enabled, GBP disabled; axis AX1 (1M, 3M, 6M); calendar CAL1 with
 * Friday 2026-12-18 as a holiday.
 */
public abstract class FormTestSupport {
    protected final List<String> printed = new ArrayList<>();
    protected FormRuntime runtime;

    @Before
    public void createBaseData() {
        Store.clear();
        // Runtime output is appended to printed, which tests search for messages such as the
        // unsaved-changes prompt.
        runtime = new FormRuntime(printed::add);
        for (String number : new String[] {"USD", "CNY", "EUR", "JPY", "GBP"}) {
            runtime.open("bd_currency_tc", null);
            set("number", number);
            set("enable", String.valueOf(!"GBP".equals(number)));
            saveAndClose();
        }
        axis("AX1", "1M", "3M", "6M");
        runtime.open("bd_workcalendar", null);
        set("number", "CAL1");
        runtime.addRow("holidays");
        // Row 0 of the holiday entry, added just before; this one holiday shifts spot dates for
        // pairs that use CAL1.
        runtime.edit("holiday", "2026-12-18", 0);
        saveAndClose();
    }

    protected void axis(String number, String... points) {
        runtime.open("bd_dateaxis", null);
        set("number", number);
        for (int i = 0; i < points.length; i++) {
            runtime.addRow("entrys");
            // Each point goes into the row just added, so the axis keeps the order in which the
            // points were passed.
            runtime.edit("point", points[i], i);
        }
        saveAndClose();
    }

    protected void set(String key, String text) {
        runtime.edit(key, text, 0);
    }

    protected void saveAndClose() {
        runtime.operate("save");
        runtime.close();
    }

    protected FormView view() {
        return runtime.top();
    }

    protected Object value(String key, int row) {
        return view().getModel().getValue(key, row);
    }

    protected String text(String key, int row) {
        return FormRuntime.text(value(key, row));
    }

    protected String lastTip() {
        List<String> tips = view().getTips();
        // Null when no tip has been shown yet, so tests can assert that nothing was reported.
        return tips.isEmpty() ? null : tips.get(tips.size() - 1);
    }
}
