// Stand-in for the host runtime's IntegerProp: an integer field.
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {
    public IntegerProp(String name, String displayName, String defaultText) {
        super(name, "integer", displayName, null, defaultText);
    }
}
