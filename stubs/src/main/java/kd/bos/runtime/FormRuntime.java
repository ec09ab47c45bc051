// Stand-in for the host form runtime: opens forms from metadata and turns user actions into plug-in events.
package kd.bos.runtime;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.Consumer;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.field.events.BeforeF7ViewDetailListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

/**
 * The open forms as a stack, a dialog over its opener. Each action works on the form on top; a
 * KDBizException from any event is shown on that form as an error and ends the action.
 */
public class FormRuntime {
    private final Deque<FormView> stack = new ArrayDeque<>();
    private final Consumer<String> printer;
    private final Map<FormView, Object[]> f7Targets = new LinkedHashMap<>();

    public FormRuntime(Consumer<String> printer) {
        this.printer = printer;
    }

    void print(String text) {
        printer.accept(text);
    }

    /** The form or list on top. */
    public FormView top() {
        return stack.peek();
    }

    private void act(Runnable action) {
        try {
            action.run();
        } catch (KDBizException e) {
            if (top() == null) {
                print("错误: " + e.getMessage());
            } else {
                top().showErrorNotification(e.getMessage());
            }
        }
    }

    /** Opens a form with new data, or with the saved record of pk. */
    public FormView open(String formId, Object pk) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        act(() -> showForm(null, parameter));
        return top();
    }

    void showForm(FormView opener, FormShowParameter parameter) {
        if (parameter instanceof ListShowParameter) {
            openList(opener, (ListShowParameter) parameter);
            return;
        }
        FormMeta meta = FormMeta.get(parameter.getFormId());
        Object pk = parameter.getPkId();
        boolean saved = pk != null && !"0".equals(pk.toString());
        DynamicObject data = saved ? Store.load(meta.getId(), pk) : new DynamicObject(meta.getType());
        if (data == null) {
            throw new KDBizException(meta.getName() + "不存在：" + pk);
        }
        FormShowParameter shown = meta.isBill() ? billParameter(parameter, data, saved) : parameter;
        FormView view = new FormView(this, meta, shown, opener, data, null);
        stack.push(view);
        print("打开 " + meta.getId() + " pk=" + (saved ? pk : "新建") + " 状态="
                + (meta.isBill() ? ((BillShowParameter) shown).getBillStatus() : shown.getStatus())
                + " 方式=" + shown.getOpenStyle().getShowType());
        for (String className : meta.getPlugins()) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
                plugin.setView(view);
                view.getPlugins().add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        EventObject event = new EventObject(view);
        // Only registerListener, afterCreateNewData (for new data) and afterBindData are raised
        // here, whereas opening a form on the platform also raises events such as preOpenForm,
        // initialize and beforeBindData, which plug-ins under this stub never receive.
        view.getPlugins().forEach(plugin -> plugin.registerListener(event));
        if (!saved) {
            view.getPlugins().forEach(plugin -> plugin.afterCreateNewData(event));
        }
        view.getPlugins().forEach(plugin -> plugin.afterBindData(event));
    }

    private static BillShowParameter billParameter(FormShowParameter parameter, DynamicObject data, boolean saved) {
        BillShowParameter bill = parameter instanceof BillShowParameter ? (BillShowParameter) parameter : new BillShowParameter();
        if (bill != parameter) {
            bill.setFormId(parameter.getFormId());
            bill.setPkId(parameter.getPkId());
            bill.setStatus(parameter.getStatus());
            bill.getOpenStyle().setShowType(parameter.getOpenStyle().getShowType());
            bill.setCloseCallBack(parameter.getCloseCallBack());
        }
        boolean audited = data.getDataEntityType().getProperty("billstatus") != null && "C".equals(data.get("billstatus"));
        bill.setBillStatus(parameter.getStatus() == OperationStatus.VIEW ? BillOperationStatus.VIEW
                : audited ? BillOperationStatus.AUDIT : saved ? BillOperationStatus.EDIT : BillOperationStatus.ADDNEW);
        return bill;
    }

    private FormView openList(FormView opener, ListShowParameter parameter) {
        FormMeta meta = FormMeta.get(parameter.getFormId());
        List<DynamicObject> rows = Store.query(meta.getId(), parameter.getListFilterParameter().getFilter());
        FormView list = new FormView(this, meta, parameter, opener, null, rows);
        stack.push(list);
        print("打开列表 " + meta.getId() + (parameter.isMultiSelect() ? " 多选" : " 单选") + "，" + rows.size() + "行");
        for (DynamicObject row : rows) {
            print((parameter.getSelectedRows().contains(row.getPkValue()) ? "  * " : "    ") + describe(row));
        }
        return list;
    }

    /** A record's header values as key=value text. */
    public static String describe(DynamicObject record) {
        StringJoiner text = new StringJoiner(" ");
        for (FieldProp prop : record.getDataEntityType().getProperties().values()) {
            Object value = record.get(prop.getName());
            if (!"entry".equals(prop.getType()) && value != null && !"".equals(text(value))) {
                text.add(prop.getName() + "=" + text(value));
            }
        }
        return text.toString();
    }

    /** A value as the console shows it. */
    public static String text(Object value) {
        if (value instanceof Date) {
            String full = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(value);
            return full.endsWith(" 00:00:00") ? full.substring(0, 10) : full;
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof DynamicObjectCollection) {
            StringJoiner items = new StringJoiner(",");
            ((DynamicObjectCollection) value).forEach(item -> items.add(item.toString()));
            return items.toString();
        }
        return value == null ? "" : value.toString();
    }

    /** A user's typing into a field: the row becomes current, then beforeFieldPostBack and setValue. */
    public void edit(String key, String text, int row) {
        act(() -> {
            FormView view = top();
            String entry = view.getMeta().getEntryOf(key);
            if (entry != null) {
                view.getModel().setEntryCurrentRowIndex(entry, row);
            }
            BeforeFieldPostBackEvent event = new BeforeFieldPostBackEvent(view.getControl(key),
                    text == null || text.isEmpty() ? null : text, row);
            view.getPlugins().forEach(plugin -> plugin.beforeFieldPostBack(event));
            if (!event.isCancel()) {
                view.getModel().setValue(key, event.getValue(), row);
            }
        });
    }

    public void addRow(String entryKey) {
        act(() -> top().getModel().createNewEntryRow(entryKey));
    }

    public void deleteRow(String entryKey, int row) {
        act(() -> top().getModel().deleteEntryRows(entryKey, new int[] {row}));
    }

    /** A click on a toolbar item, a button or a text field's button; then the item's operation. */
    public void click(String key, int row) {
        act(() -> {
            FormView view = top();
            String entry = view.getMeta().getEntryOf(key);
            if (entry != null) {
                view.getModel().setEntryCurrentRowIndex(entry, row);
            }
            for (Map.Entry<String, List<String>> control : view.getMeta().getControls().entrySet()) {
                for (String word : control.getValue()) {
                    String[] item = word.split(":");
                    if (!item[0].equals(key)) {
                        continue;
                    }
                    if ("toolbar".equals(control.getValue().get(0))) {
                        ItemClickEvent event = new ItemClickEvent(view.getControl(control.getKey()), key);
                        for (ItemClickListener listener : view.getControl(control.getKey()).getItemClickListeners()) {
                            listener.itemClick(event);
                        }
                        if (item.length > 1) {
                            invokeOperation(view, item[1]);
                        }
                        return;
                    }
                }
            }
            Control control = view.getControl(key);
            for (ClickListener listener : control.getClickListeners()) {
                listener.click(new EventObject(control));
            }
            List<String> words = view.getMeta().getControls().get(key);
            if (words != null && words.size() > 1) {
                invokeOperation(view, words.get(1));
            }
        });
    }

    public void selectTab(String tabKey) {
        act(() -> {
            FormView view = top();
            for (String key : view.getMeta().getControls().keySet()) {
                if (view.getControl(key) instanceof Tab && ((Tab) view.getControl(key)).getPages().contains(tabKey)) {
                    Tab tab = (Tab) view.getControl(key);
                    tab.setCurrentTab(tabKey);
                    for (TabSelectListener listener : new ArrayList<>(tab.getTabSelectListeners())) {
                        listener.tabSelected(new TabSelectEvent(tab, tabKey));
                    }
                }
            }
        });
    }

    /** An operation of the form on top, as its toolbar would run it. */
    public OperationResult operate(String key) {
        OperationResult[] result = {new OperationResult(false)};
        act(() -> result[0] = invokeOperation(top(), key));
        return result[0];
    }

    /**
     * beforeDoOperation on every plug-in; unless one cancels, the work of the operation's type
     * (save stores the data; enable and disable set enable and store), then afterDoOperation.
     */
    OperationResult invokeOperation(FormView view, String key) {
        String type = view.getMeta().getOperation(key);
        if (type == null) {
            throw new KDBizException(view.getMeta().getName() + "没有操作：" + key);
        }
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(new FormOperate(key));
        view.getPlugins().forEach(plugin -> plugin.beforeDoOperation(before));
        if (before.isCancel()) {
            return new OperationResult(false);
        }
        DynamicObject data = view.getModel().getDataEntity();
        if ("enable".equals(type) || "disable".equals(type)) {
            data.set("enable", "enable".equals(type) ? "1" : "0");
        }
        // Every operation type other than donothing ends in a plain save of the data here, whereas
        // the platform runs each operation's own service and validation, which this stub leaves
        // out.
        if (!"donothing".equals(type)) {
            print("已保存 " + view.getMeta().getId() + " id=" + Store.save(data));
            view.getModel().setDataChanged(false);
        }
        OperationResult result = new OperationResult(true);
        view.getPlugins().forEach(plugin -> plugin.afterDoOperation(new AfterDoOperationEventArgs(key, result)));
        return result;
    }

    /** F7 on a base data field: the listeners, then, unless cancelled, the list as they left it. */
    public void selectF7(String key, int row) {
        act(() -> {
            FormView view = top();
            FieldProp prop = view.getModel().getProperty(key);
            String entry = view.getMeta().getEntryOf(key);
            if (entry != null) {
                view.getModel().setEntryCurrentRowIndex(entry, row);
            }
            BasedataEdit control = (BasedataEdit) view.getControl(key);
            ListShowParameter list = ShowFormHelper.createShowListForm(prop.getBaseEntity(), "mulbasedata".equals(prop.getType()));
            BeforeF7SelectEvent event = new BeforeF7SelectEvent(control, prop, row, list);
            for (BeforeF7SelectListener listener : control.getF7SelectListeners()) {
                listener.beforeF7Select(event);
            }
            if (!event.isCancel()) {
                f7Targets.put(openList(view, list), new Object[] {key, row});
            }
        });
    }

    /** F7 view detail: the listeners, then, unless cancelled, the record read-only. */
    public void viewDetail(String key, int row) {
        act(() -> {
            FormView view = top();
            DynamicObject value = (DynamicObject) view.getModel().getValue(key, row);
            if (value == null) {
                return;
            }
            BasedataEdit control = (BasedataEdit) view.getControl(key);
            BeforeF7ViewDetailEvent event = new BeforeF7ViewDetailEvent(control, value.getPkValue());
            for (BeforeF7ViewDetailListener listener : control.getF7ViewDetailListeners()) {
                listener.beforeF7ViewDetail(event);
            }
            if (!event.isCancel()) {
                FormShowParameter detail = new FormShowParameter();
                detail.setFormId(view.getModel().getProperty(key).getBaseEntity());
                detail.setPkId(value.getPkValue());
                detail.setStatus(OperationStatus.VIEW);
                showForm(view, detail);
            }
        });
    }

    /** Closes the list on top with the rows of these numbers (or ids) picked. */
    public void pick(String... numbers) {
        act(() -> {
            FormView list = top();
            ListSelectedRowCollection picked = new ListSelectedRowCollection();
            List<DynamicObject> records = new ArrayList<>();
            for (String number : numbers) {
                for (DynamicObject row : list.getListRows()) {
                    if (number.equals(row.toString()) || number.equals(String.valueOf(row.getPkValue()))) {
                        picked.add(new ListSelectedRow(row.getPkValue()));
                        records.add(row);
                    }
                }
            }
            list.returnDataToParent(picked);
            close(list);
            Object[] target = f7Targets.remove(list);
            if (target != null && !records.isEmpty()) {
                FormModel model = list.getParentView().getModel();
                String key = (String) target[0];
                model.setValue(key, "mulbasedata".equals(model.getProperty(key).getType()) ? records : records.get(0), (int) target[1]);
            }
        });
    }

    /** Closes the form on top. */
    public void close() {
        act(() -> close(top()));
    }

    /**
     * beforeClosed; the data-change check of a bill reports unsaved changes unless switched off;
     * then the opener's closedCallBack gets the returned data.
     */
    void close(FormView view) {
        if (view.getModel() != null) {
            BeforeClosedEvent event = new BeforeClosedEvent(view);
            view.getPlugins().forEach(plugin -> plugin.beforeClosed(event));
            if (event.isCheckDataChange() && view.getMeta().isBill() && view.getModel().getDataChanged()) {
                // Unsaved changes give only a tip in this stub and the form closes anyway, whereas
                // the platform asks the user to confirm before closing.
                view.showTipNotification("检测到您有更改内容，尚未保存。");
            }
        }
        stack.remove(view);
        print("关闭 " + view.getMeta().getId());
        CloseCallBack callBack = view.getFormShowParameter().getCloseCallBack();
        if (callBack != null) {
            ((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(
                    new ClosedCallBackEvent(view, callBack.getActionId(), view.getReturnData()));
        }
    }

    /**
     * Import into the form on top: beforeImportData on every plug-in, header values set and rows
     * appended without events, afterImportData on every plug-in. Values are typed text.
     */
    public void importData(Map<String, String> header, Map<String, List<Map<String, Object>>> rows) {
        act(() -> {
            FormView view = top();
            FormModel model = view.getModel();
            Map<String, Object> sourceData = new LinkedHashMap<>();
            header.forEach((key, text) -> sourceData.put(key, FormModel.convert(model.getProperty(key), text)));
            BeforeImportDataEventArgs before = new BeforeImportDataEventArgs(sourceData, model);
            view.getPlugins().forEach(plugin -> plugin.beforeImportData(before));
            model.beginInit();
            try {
                sourceData.forEach(model::setValue);
                rows.forEach((entry, list) -> {
                    DynamicObjectCollection target = model.getEntryEntity(entry);
                    for (Map<String, Object> values : list) {
                        DynamicObject row = target.addNew();
                        row.set("seq", target.size());
                        values.forEach((key, value) -> row.set(key, FormModel.convert(model.getProperty(key), value)));
                    }
                });
            } finally {
                model.endInit();
            }
            ImportDataEventArgs after = new ImportDataEventArgs(view);
            view.getPlugins().forEach(plugin -> plugin.afterImportData(after));
        });
    }
}
