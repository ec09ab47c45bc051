// Stand-in for the host runtime's chart Series: the values of one line.
package kd.bos.form.chart;

import java.util.List;

public class Series {
    private List<Object> data;

    public List<Object> getData() {
        return data;
    }

    public void setData(List<Object> data) {
        this.data = data;
    }
}
