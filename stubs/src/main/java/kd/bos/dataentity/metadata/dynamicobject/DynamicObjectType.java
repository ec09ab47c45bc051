// Stand-in for the host runtime's DynamicObjectType: the fields of a record or entry row.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.FieldProp;

/**
 * Fields go straight into the live, insertion-ordered map getProperties returns.
 */
public class DynamicObjectType {
    private final String name;
    private final Map<String, FieldProp> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Map<String, FieldProp> getProperties() {
        return properties;
    }

    public FieldProp getProperty(String name) {
        return properties.get(name);
    }

    public DynamicObject createInstance() {
        return new DynamicObject(this);
    }
}
