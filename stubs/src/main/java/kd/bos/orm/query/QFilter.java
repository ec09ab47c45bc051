// Stand-in for the host runtime's QFilter: one condition on the records of an entity.
package kd.bos.orm.query;

import java.util.Collection;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String field;
    private final String op;
    private final Object value;

    /** op is "=" or "in"; a dotted field goes through base data, as currency.number. */
    public QFilter(String field, String op, Object value) {
        this.field = field;
        this.op = op;
        this.value = value;
    }

    public boolean matches(DynamicObject record) {
        Object actual = record;
        String name = field;
        for (String part : field.split("\\.")) {
            if (!(actual instanceof DynamicObject)
                    || !((DynamicObject) actual).getDataEntityType().getProperties().containsKey(part)) {
                // A field that is no property compares as text, so "1 = 2" matches nothing.
                actual = name;
                break;
            }
            actual = ((DynamicObject) actual).get(part);
            name = part;
        }
        Collection<?> wanted = "in".equals(op) ? (Collection<?>) value : Collections.singleton(value);
        for (Object candidate : wanted) {
            if (text(candidate).equals(text(actual))) {
                return true;
            }
        }
        return false;
    }

    private static String text(Object value) {
        return value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).getPkValue()) : String.valueOf(value);
    }
}
