// Stand-in for the host runtime's form metadata: reads /metadata/<form id>.form from the class path.
package kd.bos.runtime;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;

/**
 * One form: its entity type, plug-ins in order, controls and operations. A line of the file is
 * one of
 * <pre>
 * form KEY NAME [bill]              the form; bill: opened with a bill status
 * base FORM                         takes the fields, entries, controls and operations of FORM
 * plugin CLASS                      a plug-in, created in file order
 * field KEY TYPE NAME [DEFAULT] [nostore]
 *                                   a header field, or an entry field when indented; nostore:
 *                                   the page's alone, never saved or loaded
 * entry KEY NAME                    an entry; the indented fields below belong to it
 * tab KEY PAGE...                   a tab control, its first page current
 * toolbar KEY ITEM[:OPERATION]...   a toolbar with its items
 * button KEY [OPERATION]            a button
 * chart KEY                         a chart control
 * op KEY TYPE                       an operation: save, enable, disable or donothing
 * </pre>
 * TYPE is text, boolean, decimal, integer, long, date, datetime, basedata:ENTITY or
 * mulbasedata:ENTITY. Every record and row gets an id field, every entry row a seq field.
 */
public class FormMeta {
    private static final Map<String, FormMeta> CACHE = new HashMap<>();

    private final String id;
    private String name;
    private boolean bill;
    private final DynamicObjectType type;
    private final List<String> plugins = new ArrayList<>();
    private final Map<String, String> entryOfField = new HashMap<>();
    private final Map<String, List<String>> controls = new LinkedHashMap<>();
    private final Map<String, String> operations = new HashMap<>();

    private FormMeta(String id) {
        this.id = id;
        this.type = new DynamicObjectType(id);
        type.getProperties().put("id", new FieldProp("id", "long", "ID", null, null));
    }

    public static synchronized FormMeta get(String formId) {
        FormMeta meta = CACHE.get(formId);
        if (meta == null) {
            meta = new FormMeta(formId);
            meta.read(formId);
            CACHE.put(formId, meta);
        }
        return meta;
    }

    private void read(String formId) {
        InputStream in = FormMeta.class.getResourceAsStream("/metadata/" + formId + ".form");
        if (in == null) {
            throw new IllegalArgumentException("no form " + formId);
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            DynamicObjectType entryType = null;
            String line;
            while ((line = reader.readLine()) != null) {
                String[] words = line.trim().split("\\s+");
                if (line.isBlank() || words[0].startsWith("#")) {
                    continue;
                }
                List<String> rest = Arrays.asList(words).subList(1, words.length);
                switch (words[0]) {
                    case "form":
                        name = words[2];
                        bill = rest.contains("bill");
                        break;
                    case "base":
                        FormMeta base = get(words[1]);
                        base.type.getProperties().forEach(type.getProperties()::putIfAbsent);
                        entryOfField.putAll(base.entryOfField);
                        controls.putAll(base.controls);
                        operations.putAll(base.operations);
                        break;
                    case "plugin":
                        plugins.add(words[1]);
                        break;
                    case "field":
                        boolean inEntry = Character.isWhitespace(line.charAt(0)) && entryType != null;
                        (inEntry ? entryType : type).getProperties().put(words[1], field(words));
                        if (inEntry) {
                            entryOfField.put(words[1], entryType.getName());
                        }
                        break;
                    case "entry":
                        entryType = new DynamicObjectType(words[1]);
                        entryType.getProperties().put("id", new FieldProp("id", "long", "ID", null, null));
                        entryType.getProperties().put("seq", new IntegerProp("seq", "序号", null));
                        type.getProperties().put(words[1], new EntryProp(words[1], words[2], entryType));
                        break;
                    case "op":
                        operations.put(words[1], words[2]);
                        break;
                    default:
                        controls.put(words[1], new ArrayList<>(List.of(words[0])));
                        controls.get(words[1]).addAll(rest.subList(1, rest.size()));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static FieldProp field(String[] words) {
        String[] kind = words[2].split(":");
        String defaultText = words.length > 4 && !"nostore".equals(words[4]) ? words[4] : null;
        FieldProp prop = "integer".equals(kind[0]) ? new IntegerProp(words[1], words[3], defaultText)
                : new FieldProp(words[1], kind[0], words[3], kind.length > 1 ? kind[1] : null, defaultText);
        prop.setStored(!"nostore".equals(words[words.length - 1]));
        return prop;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isBill() {
        return bill;
    }

    public DynamicObjectType getType() {
        return type;
    }

    public List<String> getPlugins() {
        return plugins;
    }

    /** The entry that holds the field, or null for a header field. */
    public String getEntryOf(String fieldKey) {
        return entryOfField.get(fieldKey);
    }

    /** The field's property, looked up in the header and then in every entry. */
    public FieldProp getProperty(String fieldKey) {
        String entry = getEntryOf(fieldKey);
        FieldProp prop = entry == null ? type.getProperty(fieldKey)
                : ((EntryProp) type.getProperty(entry))._collectionItemPropertyType.getProperty(fieldKey);
        if (prop == null) {
            throw new IllegalArgumentException(id + " has no field " + fieldKey);
        }
        return prop;
    }

    /** Controls by key: kind (tab, toolbar, button, chart) first, then its words. */
    public Map<String, List<String>> getControls() {
        return controls;
    }

    /** Operation type by key, or null when the form has no such operation. */
    public String getOperation(String key) {
        return operations.get(key);
    }
}
