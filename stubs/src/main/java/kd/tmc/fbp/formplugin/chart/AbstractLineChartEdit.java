// Stand-in for the treasury common library's AbstractLineChartEdit: draws line charts from a subclass's values.
package kd.tmc.fbp.formplugin.chart;

import java.util.List;

import kd.bos.form.chart.Chart;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.Series;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractLineChartEdit extends AbstractFormPlugin {
    private static final String[] COLORS = {"#40A9FF", "#FF7A45", "#73D13D"};

    protected abstract String getChartCtlName();

    protected abstract String getXTitleName();

    protected abstract String getYTitleName();

    protected abstract String[] getXValue();

    /** One list of y values per line. */
    protected abstract List<Object> getSeriesValue();

    protected void initSeriesStyle(int index, Chart chart, Series series, String color) {
        ((LineSeries) series).setItemColor(color);
    }

    /** Draws one line series per list of getSeriesValue() into the chart control. */
    protected void drawChart() {
        Chart chart = (Chart) getView().getControl(getChartCtlName());
        chart.setAxes(getXTitleName(), getXValue(), getYTitleName());
        List<Object> lines = getSeriesValue();
        for (int i = 0; i < lines.size(); i++) {
            @SuppressWarnings("unchecked")
            LineSeries series = chart.createLineSeries((List<Object>) lines.get(i));
            initSeriesStyle(i, chart, series, COLORS[i % COLORS.length]);
        }
    }
}
