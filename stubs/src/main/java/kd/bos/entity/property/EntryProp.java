// Stand-in for the host runtime's EntryProp: an entry of a form, with its row type.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryProp extends FieldProp {
    public DynamicObjectType _collectionItemPropertyType;

    public EntryProp(String name, String displayName, DynamicObjectType rowType) {
        super(name, "entry", displayName, null, null);
        this._collectionItemPropertyType = rowType;
    }

    @Override
    public Object createDefault() {
        return new DynamicObjectCollection(_collectionItemPropertyType);
    }
}
