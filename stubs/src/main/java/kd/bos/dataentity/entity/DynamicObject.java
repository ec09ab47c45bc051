// Stand-in for the host runtime's DynamicObject: the values of one record or entry row.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.FieldProp;

/**
 * Values sit in a map seeded with the type's field defaults; get and set throw
 * IllegalArgumentException for an unknown field, but getPkValue reads id unchecked.
 */
public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    /** A new object takes the field defaults; its entries start empty. */
    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (FieldProp prop : type.getProperties().values()) {
            values.put(prop.getName(), prop.createDefault());
        }
    }

    public Object get(String name) {
        return values.get(check(name));
    }

    public void set(String name, Object value) {
        values.put(check(name), value);
    }

    private String check(String name) {
        if (!type.getProperties().containsKey(name)) {
            throw new IllegalArgumentException(type.getName() + " has no field " + name);
        }
        return name;
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        // Only the strings "1" and "true" count as true; other non-Boolean values give false.
        return value instanceof Boolean ? (Boolean) value : value != null && ("1".equals(value) || "true".equals(value));
    }

    public BigDecimal getBigDecimal(String name) {
        return (BigDecimal) get(name);
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public int getInt(String name) {
        Object value = get(name);
        return value == null ? 0 : ((Number) value).intValue();
    }

    public long getLong(String name) {
        Object value = get(name);
        return value == null ? 0L : ((Number) value).longValue();
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /** The id value, 0L until the record is saved. */
    public Object getPkValue() {
        return values.get("id");
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    @Override
    public String toString() {
        Object number = values.get("number") != null ? values.get("number") : values.get("billno");
        return number != null ? number.toString() : String.valueOf(getPkValue());
    }
}
