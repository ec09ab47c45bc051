// Stand-in for the host runtime's IDataModel: the data of an open form and its change events.
package kd.bos.runtime;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormModel {
    private final FormView view;
    private final FormMeta meta;
    private final DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private boolean dataChanged;
    private int initLevel;

    FormModel(FormView view, FormMeta meta, DynamicObject dataEntity) {
        this.view = view;
        this.meta = meta;
        this.dataEntity = dataEntity;
    }

    /** A header field, or an entry field at that entry's current row. */
    public Object getValue(String key) {
        return getValue(key, currentRow(key));
    }

    /** A header field ignores row; a row out of range throws like a list. */
    public Object getValue(String key, int row) {
        return target(key, row).get(key);
    }

    public void setValue(String key, Object value) {
        setValue(key, value, currentRow(key));
    }

    /**
     * Stores the value converted to the field's type and marks the data changed. When the value
     * changed, every plug-in gets propertyChanged, unless between beginInit and endInit.
     */
    public void setValue(String key, Object value, int row) {
        FieldProp prop = getProperty(key);
        DynamicObject target = target(key, row);
        Object oldValue = target.get(key);
        Object newValue = convert(prop, value);
        target.set(key, newValue);
        dataChanged = true;
        if (initLevel == 0 && !same(oldValue, newValue)) {
            PropertyChangedArgs args = new PropertyChangedArgs(prop,
                    new ChangeData[] {new ChangeData(meta.getEntryOf(key) == null ? 0 : row, oldValue, newValue)});
            for (AbstractFormPlugin plugin : view.getPlugins()) {
                plugin.propertyChanged(args);
            }
        }
    }

    /** Values set from here to endInit fire no change events. */
    public void beginInit() {
        initLevel++;
    }

    public void endInit() {
        initLevel--;
    }

    private DynamicObject target(String key, int row) {
        String entry = meta.getEntryOf(key);
        return entry == null ? dataEntity : getEntryEntity(entry).get(row);
    }

    private int currentRow(String key) {
        String entry = meta.getEntryOf(key);
        return entry == null ? 0 : getEntryCurrentRowIndex(entry);
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        return Objects.equals(a, b);
    }

    /**
     * A value, or the text a user typed, in the field's type. Base data is given as a record,
     * a primary key or a number (several comma-separated for a multi-select field); null clears.
     */
    public static Object convert(FieldProp prop, Object value) {
        boolean blank = value == null || "".equals(value);
        switch (prop.getType()) {
            case "boolean":
                return !blank && (Boolean.TRUE.equals(value) || "true".equals(value) || "1".equals(value));
            case "decimal":
                return blank ? BigDecimal.ZERO : value instanceof BigDecimal ? value : new BigDecimal(value.toString());
            case "integer":
                return blank ? 0 : value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString());
            case "long":
                return blank ? 0L : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
            case "date":
            case "datetime":
                return blank || value instanceof Date ? (blank ? null : value) : parseDate(value.toString());
            case "basedata":
                return blank || value instanceof DynamicObject ? (blank ? null : value) : find(prop, value);
            case "mulbasedata":
                DynamicObjectCollection items = new DynamicObjectCollection(null);
                if (!blank) {
                    Collection<?> given = value instanceof Collection ? (Collection<?>) value
                            : Arrays.asList(value.toString().split(","));
                    for (Object item : given) {
                        items.add(item instanceof DynamicObject ? (DynamicObject) item : find(prop, item));
                    }
                }
                return items;
            default:
                return blank ? null : value.toString();
        }
    }

    private static Date parseDate(String text) {
        String pattern = text.length() > 16 ? "yyyy-MM-dd HH:mm:ss" : text.length() > 10 ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd";
        try {
            return new SimpleDateFormat(pattern).parse(text.trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text);
        }
    }

    private static DynamicObject find(FieldProp prop, Object key) {
        String text = key.toString().trim();
        for (DynamicObject record : Store.query(prop.getBaseEntity())) {
            if (text.equals(String.valueOf(record.getPkValue())) || text.equals(record.toString())) {
                return record;
            }
        }
        throw new IllegalArgumentException(prop.getBaseEntity() + " has no " + text);
    }

    /** The live rows of an entry. */
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row);
    }

    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    /** Appends a row with the field defaults, makes it current and tells the plug-ins. */
    public int createNewEntryRow(String entryKey) {
        return batchCreateNewEntryRow(entryKey, 1)[0];
    }

    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        RowDataEntity[] added = new RowDataEntity[count];
        int[] indexes = new int[count];
        for (int i = 0; i < count; i++) {
            DynamicObject row = rows.addNew();
            indexes[i] = rows.size() - 1;
            row.set("seq", rows.size());
            added[i] = new RowDataEntity(indexes[i]);
        }
        dataChanged = true;
        currentRows.put(entryKey, rows.size() - 1);
        AfterAddRowEventArgs args = new AfterAddRowEventArgs(getEntryProp(entryKey), added);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.afterAddRow(args);
        }
        return indexes;
    }

    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
        dataChanged = true;
    }

    /** Tells the plug-ins before and after; the rows left keep seq = position + 1. */
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        EntryProp entryProp = getEntryProp(entryKey);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.beforeDeleteRow(new BeforeDeleteRowEventArgs(entryProp, rowIndexes));
        }
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        List<DynamicObject> deleted = Arrays.stream(rowIndexes).mapToObj(rows::get).toList();
        rows.removeAll(deleted);
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
        currentRows.put(entryKey, Math.max(0, Math.min(getEntryCurrentRowIndex(entryKey), rows.size() - 1)));
        dataChanged = true;
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.afterDeleteRow(new AfterDeleteRowEventArgs(entryProp));
        }
    }

    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    private EntryProp getEntryProp(String entryKey) {
        return (EntryProp) meta.getType().getProperty(entryKey);
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public DynamicObjectType getDataEntityType() {
        return meta.getType();
    }

    public FieldProp getProperty(String key) {
        return meta.getProperty(key);
    }

    public boolean getDataChanged() {
        return dataChanged;
    }

    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }
}
