// Stand-in for the host runtime's IFormView: an open form or list; records what it shows.
package kd.bos.runtime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.chart.Chart;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormView {
    private final FormRuntime runtime;
    private final FormMeta meta;
    private final FormShowParameter formShowParameter;
    private final FormView parentView;
    private final FormModel model;
    private final List<DynamicObject> listRows;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final PageCache pageCache = new PageCache();
    private final List<String> tips = new ArrayList<>();
    private final List<String> successes = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final Map<DynamicObject, Map<String, Boolean>> enables = new IdentityHashMap<>();
    private Object returnData;

    /** A form over data, or a list over listRows when data is null. */
    FormView(FormRuntime runtime, FormMeta meta, FormShowParameter formShowParameter, FormView parentView,
            DynamicObject data, List<DynamicObject> listRows) {
        this.runtime = runtime;
        this.meta = meta;
        this.formShowParameter = formShowParameter;
        this.parentView = parentView;
        this.model = data == null ? null : new FormModel(this, meta, data);
        this.listRows = listRows;
        addFieldControls(meta.getType());
        meta.getControls().forEach((key, words) -> controls.put(key, "tab".equals(words.get(0))
                ? new Tab(key, words.subList(1, words.size())) : "chart".equals(words.get(0)) ? new Chart(key) : new Control(key)));
    }

    private void addFieldControls(DynamicObjectType type) {
        for (FieldProp prop : type.getProperties().values()) {
            if (prop instanceof EntryProp) {
                addFieldControls(((EntryProp) prop)._collectionItemPropertyType);
            } else {
                String kind = prop.getType();
                controls.put(prop.getName(), kind.endsWith("basedata") ? new BasedataEdit(prop.getName())
                        : "text".equals(kind) ? new TextEdit(prop.getName()) : new Control(prop.getName()));
            }
        }
    }

    /** The control, or null when the form has none by that key. */
    public Control getControl(String key) {
        return controls.get(key);
    }

    public FormModel getModel() {
        return model;
    }

    public FormMeta getMeta() {
        return meta;
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public PageCache getPageCache() {
        return pageCache;
    }

    public FormView getParentView() {
        return parentView;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    /** The records a list shows, or null for a form. */
    public List<DynamicObject> getListRows() {
        return listRows;
    }

    public void showTipNotification(String message) {
        tips.add(message);
        runtime.print("提示: " + message);
    }

    /**
     * The duration is ignored in this stub, which only records and prints the message, unlike the
     * platform's form view, where the notification stays on screen for that many milliseconds.
     */
    public void showTipNotification(String message, int milliseconds) {
        showTipNotification(message);
    }

    /**
     * The duration is ignored here too; the message is only recorded and printed, and is not shown
     * for a limited time as in the platform's form view.
     */
    public void showSuccessNotification(String message, int milliseconds) {
        successes.add(message);
        runtime.print("成功: " + message);
    }

    public void showErrorNotification(String message) {
        errors.add(message);
        runtime.print("错误: " + message);
    }

    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
        runtime.showForm(this, parameter);
    }

    /** The console reads the model whenever it shows a field, so nothing is pushed here. */
    public void updateView(String key) {
    }

    public void updateView(String key, int row) {
    }

    /** A state belongs to the record or row that holds the field at that index, not to the index. */
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            DynamicObject holder = holder(key, row);
            if (holder != null) {
                enables.computeIfAbsent(holder, k -> new HashMap<>()).put(key, enable);
            }
        }
    }

    /** The enable state last set for the field at the row; null when never set. */
    public Boolean getEnable(String key, int row) {
        return enables.getOrDefault(holder(key, row), Map.of()).get(key);
    }

    private DynamicObject holder(String key, int row) {
        String entry = meta.getEntryOf(key);
        if (entry == null) {
            return model.getDataEntity();
        }
        List<DynamicObject> rows = model.getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    public OperationResult invokeOperation(String key) {
        return runtime.invokeOperation(this, key);
    }

    public void returnDataToParent(Object returnData) {
        this.returnData = returnData;
    }

    public Object getReturnData() {
        return returnData;
    }

    public void close() {
        runtime.close(this);
    }

    public List<String> getTips() {
        return tips;
    }

    public List<String> getSuccesses() {
        return successes;
    }

    public List<String> getErrors() {
        return errors;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }
}
