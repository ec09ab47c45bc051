// Stand-in for the host runtime's BasedataEdit: a base data field with its F7 list.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailListener;

/**
 * F7 select and view-detail listeners are only stored and exposed by getters; nothing here fires
 * them.
 */
public class BasedataEdit extends Control {
    private final List<BeforeF7SelectListener> f7SelectListeners = new ArrayList<>();
    private final List<BeforeF7ViewDetailListener> f7ViewDetailListeners = new ArrayList<>();

    public BasedataEdit(String key) {
        super(key);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7SelectListeners.add(listener);
    }

    public void addBeforeF7ViewDetailListener(BeforeF7ViewDetailListener listener) {
        f7ViewDetailListeners.add(listener);
    }

    public List<BeforeF7SelectListener> getF7SelectListeners() {
        return f7SelectListeners;
    }

    public List<BeforeF7ViewDetailListener> getF7ViewDetailListeners() {
        return f7ViewDetailListeners;
    }
}
