// Stand-in for the host runtime's OrmUtils: deep copies of records.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.FieldProp;

public class OrmUtils {
    /** A deep copy: entries are copied row by row, primary keys kept, base data shared. */
    public static Object clone(DynamicObject source, DynamicObjectType type, boolean copyEntries, boolean clearPk) {
        DynamicObject copy = new DynamicObject(type);
        for (FieldProp prop : type.getProperties().values()) {
            Object value = source.get(prop.getName());
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                DynamicObjectCollection target = copy.getDynamicObjectCollection(prop.getName());
                for (DynamicObject row : rows) {
                    target.add("entry".equals(prop.getType())
                            ? (DynamicObject) clone(row, rows.getDynamicObjectType(), copyEntries, clearPk) : row);
                }
            } else {
                copy.set(prop.getName(), value);
            }
        }
        return copy;
    }
}
