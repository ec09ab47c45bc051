// Stand-in for the host runtime's LineSeries: a line of a chart with its colour.
package kd.bos.form.chart;

public class LineSeries extends Series {
    private String itemColor;

    public String getItemColor() {
        return itemColor;
    }

    public void setItemColor(String itemColor) {
        this.itemColor = itemColor;
    }
}
