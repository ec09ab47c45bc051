// Stand-in for the treasury common library's TmcViewInputHelper: sets values without change events.
package kd.tmc.fbp.common.helper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.runtime.FormModel;
import kd.bos.runtime.FormView;

public class TmcViewInputHelper {
    public static void setValWithoutPropChgEvt(FormView view, FormModel model, String key, Object value) {
        model.beginInit();
        try {
            model.setValue(key, value);
        } finally {
            model.endInit();
        }
        view.updateView(key);
    }

    public static void setValWithoutPropChgEvt(FormView view, FormModel model, String key, Object value, int row) {
        model.beginInit();
        try {
            model.setValue(key, value, row);
        } finally {
            model.endInit();
        }
        view.updateView(key, row);
    }

    /** One row per map, without events, seq 1..n; clear empties the entry first. */
    public static void batchFillWithoutPropChg(FormModel model, FormView view, String entryKey,
            List<Map<String, Object>> rows, boolean clear) {
        DynamicObjectCollection entry = model.getEntryEntity(entryKey);
        if (clear) {
            entry.clear();
        }
        for (Map<String, Object> values : rows) {
            DynamicObject row = entry.addNew();
            values.forEach((key, value) -> row.set(key, FormModel.convert(model.getProperty(key), value)));
        }
        for (int i = 0; i < entry.size(); i++) {
            entry.get(i).set("seq", i + 1);
        }
        view.updateView(entryKey);
    }
}
