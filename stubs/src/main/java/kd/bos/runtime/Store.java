// Stand-in for the host runtime's database: saved records in memory, per entity.
package kd.bos.runtime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;

public class Store {
    private static final Map<String, Map<Long, DynamicObject>> RECORDS = new HashMap<>();
    private static long nextId = 100001;

    /** Empties the store, as for a new run. */
    public static synchronized void clear() {
        RECORDS.clear();
    }

    /**
     * Saves a copy, header fields that are not stored at their defaults; ids are handed out to
     * the record and its entry rows that have none.
     */
    public static synchronized long save(DynamicObject record) {
        assignIds(record);
        DynamicObject saved = copy(record);
        for (FieldProp prop : record.getDataEntityType().getProperties().values()) {
            if (!prop.isStored()) {
                saved.set(prop.getName(), prop.createDefault());
            }
        }
        RECORDS.computeIfAbsent(record.getDataEntityType().getName(), k -> new LinkedHashMap<>())
                .put(record.getLong("id"), saved);
        return record.getLong("id");
    }

    private static void assignIds(DynamicObject record) {
        if (record.getLong("id") == 0L) {
            record.set("id", nextId++);
        }
        for (FieldProp prop : record.getDataEntityType().getProperties().values()) {
            if ("entry".equals(prop.getType())) {
                record.getDynamicObjectCollection(prop.getName()).forEach(Store::assignIds);
            }
        }
    }

    /** A copy of the saved record, its base data read again; null when there is none. */
    public static synchronized DynamicObject load(String entity, Object pk) {
        DynamicObject record = RECORDS.getOrDefault(entity, Map.of()).get(Long.valueOf(pk.toString()));
        return record == null ? null : refresh(copy(record));
    }

    /** Copies of the saved records that match every filter, in saving order. */
    public static synchronized List<DynamicObject> query(String entity, QFilter... filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject record : RECORDS.getOrDefault(entity, Map.of()).values()) {
            if (matches(record, filters)) {
                found.add(refresh(copy(record)));
            }
        }
        return found;
    }

    public static synchronized int delete(String entity, QFilter... filters) {
        Map<Long, DynamicObject> records = RECORDS.getOrDefault(entity, new HashMap<>());
        int before = records.size();
        records.values().removeIf(record -> matches(record, filters));
        return before - records.size();
    }

    private static boolean matches(DynamicObject record, QFilter... filters) {
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null && !filter.matches(record)) {
                return false;
            }
        }
        return true;
    }

    private static DynamicObject copy(DynamicObject record) {
        return (DynamicObject) OrmUtils.clone(record, record.getDataEntityType(), true, false);
    }

    /** Base data values are replaced by their saved state, as a load from the database does. */
    private static DynamicObject refresh(DynamicObject record) {
        for (FieldProp prop : record.getDataEntityType().getProperties().values()) {
            Object value = record.get(prop.getName());
            if ("entry".equals(prop.getType())) {
                ((DynamicObjectCollection) value).forEach(Store::refresh);
            } else if ("mulbasedata".equals(prop.getType())) {
                ((DynamicObjectCollection) value).replaceAll(item -> current(prop, item));
            } else if ("basedata".equals(prop.getType()) && value != null) {
                record.set(prop.getName(), current(prop, (DynamicObject) value));
            }
        }
        return record;
    }

    private static DynamicObject current(FieldProp prop, DynamicObject value) {
        DynamicObject saved = load(prop.getBaseEntity(), value.getPkValue());
        return saved == null ? value : saved;
    }
}
