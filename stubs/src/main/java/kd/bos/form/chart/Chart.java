// Stand-in for the host runtime's Chart: keeps titles, x values, series and margins for display.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class Chart extends Control {
    private String xTitle;
    private String yTitle;
    private String[] xValues = new String[0];
    private final List<Series> series = new ArrayList<>();
    private final Map<Position, String> margins = new EnumMap<>(Position.class);

    public Chart(String key) {
        super(key);
    }

    /** Drops the drawn series and sets the axes for a new drawing. */
    public void setAxes(String xTitle, String[] xValues, String yTitle) {
        this.xTitle = xTitle;
        this.xValues = xValues;
        this.yTitle = yTitle;
        series.clear();
    }

    public LineSeries createLineSeries(List<Object> data) {
        LineSeries line = new LineSeries();
        line.setData(data);
        series.add(line);
        return line;
    }

    public void setMargin(Position position, String margin) {
        margins.put(position, margin);
    }

    public String getXTitle() {
        return xTitle;
    }

    public String getYTitle() {
        return yTitle;
    }

    public String[] getXValues() {
        return xValues;
    }

    public List<Series> getSeries() {
        return series;
    }

    public Map<Position, String> getMargins() {
        return margins;
    }
}
