// Stand-in for the host runtime's web client: takes a user's actions as typed lines and prints what the forms show.
package kd.bos.runtime;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.chart.Chart;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.Series;

/**
 * Reads one action a line from standard input; rows are 0-based; lines starting with # are
 * comments. See README.md for the actions and the import file.
 */
public class Console {
    private final FormRuntime runtime;
    private final PrintStream out;

    public Console(PrintStream out) {
        this.out = out;
        this.runtime = new FormRuntime(out::println);
    }

    public static void main(String[] args) throws IOException {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        Console console = new Console(out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            console.run(line.trim());
        }
    }

    public void run(String line) {
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        out.println("> " + line);
        String[] words = line.split("\\s+");
        try {
            perform(words);
        } catch (RuntimeException | IOException e) {
            out.println("错误: " + e);
        }
    }

    private void perform(String[] words) throws IOException {
        String key = words.length > 1 ? words[1] : null;
        int row = words.length > 2 && words[words.length - 1].matches("\\d+") ? Integer.parseInt(words[words.length - 1]) : 0;
        switch (words[0]) {
            case "open":
                runtime.open(key, words.length > 2 ? words[2] : null);
                break;
            case "set":
                boolean inEntry = runtime.top().getMeta().getEntryOf(key) != null && words.length > 3 && words[words.length - 1].matches("\\d+");
                String value = String.join(" ", Arrays.asList(words).subList(2, inEntry ? words.length - 1 : words.length));
                runtime.edit(key, value, inEntry ? row : runtime.top().getModel().getEntryCurrentRowIndex(entryOf(key)));
                break;
            case "addrow":
                runtime.addRow(key);
                break;
            case "delrow":
                runtime.deleteRow(key, row);
                break;
            case "click":
                runtime.click(key, row);
                break;
            case "tab":
                runtime.selectTab(key);
                break;
            case "op":
                runtime.operate(key);
                break;
            case "f7":
                runtime.selectF7(key, row);
                break;
            case "detail":
                runtime.viewDetail(key, row);
                break;
            case "pick":
                runtime.pick(Arrays.copyOfRange(words, 1, words.length));
                break;
            case "close":
                runtime.close();
                break;
            case "import":
                importFile(key);
                break;
            case "show":
                show(words);
                break;
            default:
                out.println("错误: 未知操作 " + words[0]);
        }
    }

    private String entryOf(String key) {
        String entry = runtime.top().getMeta().getEntryOf(key);
        return entry == null ? "" : entry;
    }

    /** KEY=VALUE lines set header fields; "ENTRY: k=v; k=v" lines append a row to ENTRY. */
    private void importFile(String path) throws IOException {
        Map<String, String> header = new LinkedHashMap<>();
        Map<String, List<Map<String, Object>>> rows = new LinkedHashMap<>();
        for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int colon = line.indexOf(':');
            int equals = line.indexOf('=');
            if (colon > 0 && colon < equals) {
                Map<String, Object> values = new LinkedHashMap<>();
                for (String pair : line.substring(colon + 1).split(";")) {
                    values.put(pair.substring(0, pair.indexOf('=')).trim(), pair.substring(pair.indexOf('=') + 1).trim());
                }
                rows.computeIfAbsent(line.substring(0, colon).trim(), k -> new ArrayList<>()).add(values);
            } else {
                header.put(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
            }
        }
        runtime.importData(header, rows);
    }

    private void show(String[] words) {
        FormView view = runtime.top();
        if ("chart".equals(words[1])) {
            Chart chart = (Chart) view.getControl(words[2]);
            out.println("图表 " + chart.getKey() + " x: " + chart.getXTitle() + " y: " + chart.getYTitle() + " 边距: " + chart.getMargins());
            out.println("  x(" + chart.getXValues().length + "): " + String.join(",", chart.getXValues()));
            for (Series series : chart.getSeries()) {
                StringJoiner values = new StringJoiner(",");
                series.getData().forEach(v -> values.add(FormRuntime.text(v)));
                out.println("  线 颜色=" + ((LineSeries) series).getItemColor() + ": " + values);
            }
        } else if ("enable".equals(words[1]) && words.length > 2) {
            DynamicObjectCollection rows = view.getModel().getEntryEntity(words[2]);
            for (int i = 0; i < rows.size(); i++) {
                StringJoiner states = new StringJoiner(" ");
                for (String field : rows.getDynamicObjectType().getProperties().keySet()) {
                    Boolean enable = view.getEnable(field, i);
                    if (enable != null) {
                        states.add(field + (enable ? "+" : "-"));
                    }
                }
                out.println("  " + i + ": " + states);
            }
        } else if (view.getListRows() != null) {
            view.getListRows().forEach(record -> out.println("    " + FormRuntime.describe(record)));
        } else if (view.getMeta().getType().getProperty(words[1]) != null
                && "entry".equals(view.getMeta().getType().getProperty(words[1]).getType())) {
            DynamicObjectCollection rows = view.getModel().getEntryEntity(words[1]);
            out.println("  " + String.join(" | ", rows.getDynamicObjectType().getProperties().keySet()));
            for (DynamicObject row : rows) {
                StringJoiner cells = new StringJoiner(" | ");
                for (FieldProp prop : rows.getDynamicObjectType().getProperties().values()) {
                    cells.add(FormRuntime.text(row.get(prop.getName())));
                }
                out.println("  " + cells);
            }
        } else {
            int row = words.length > 2 ? Integer.parseInt(words[2]) : 0;
            out.println("  " + words[1] + " = " + FormRuntime.text(view.getModel().getValue(words[1], row)));
        }
    }
}
