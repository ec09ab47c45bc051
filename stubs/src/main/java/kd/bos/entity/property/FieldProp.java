// Stand-in for the host runtime's field property: one field of a form's metadata.
package kd.bos.entity.property;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;

public class FieldProp {
    private final String name;
    private final String type;
    private final LocaleString displayName;
    private final String baseEntity;
    private final String defaultText;
    private boolean stored = true;

    /**
     * type is one of text, boolean, decimal, integer, long, date, datetime, basedata,
     * mulbasedata and entry; baseEntity names the entity a basedata field refers to.
     */
    public FieldProp(String name, String type, String displayName, String baseEntity, String defaultText) {
        this.name = name;
        this.type = type;
        this.displayName = new LocaleString(displayName);
        this.baseEntity = baseEntity;
        this.defaultText = defaultText;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public String getBaseEntity() {
        return baseEntity;
    }

    /** False for a field of the page alone, which a save leaves out. */
    public boolean isStored() {
        return stored;
    }

    public void setStored(boolean stored) {
        this.stored = stored;
    }

    /** The value a new record or row starts with. */
    public Object createDefault() {
        switch (type) {
            case "mulbasedata":
                return new DynamicObjectCollection(null);
            case "boolean":
                return Boolean.valueOf(defaultText);
            case "decimal":
                return new BigDecimal(defaultText == null ? "0" : defaultText);
            case "integer":
                return Integer.valueOf(defaultText == null ? "0" : defaultText);
            case "long":
                return defaultText == null ? 0L : Long.valueOf(defaultText);
            case "date":
                return "today".equals(defaultText) ? Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant()) : null;
            case "datetime":
                return "now".equals(defaultText) ? new Date() : null;
            default:
                return defaultText;
        }
    }
}
