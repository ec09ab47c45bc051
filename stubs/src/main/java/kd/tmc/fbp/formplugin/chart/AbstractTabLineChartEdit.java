// Stand-in for the treasury common library's AbstractTabLineChartEdit: draws the chart when its tab is selected.
package kd.tmc.fbp.formplugin.chart;

import java.util.EventObject;

import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public abstract class AbstractTabLineChartEdit extends AbstractLineChartEdit implements TabSelectListener {
    protected abstract String getChartTabName();

    /** False stops the drawing. */
    protected boolean verifyInput() {
        return true;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = (Tab) getView().getControl("tabap");
        if (tab != null) {
            tab.addTabSelectListener(this);
        }
    }

    @Override
    public void tabSelected(TabSelectEvent e) {
        if (getChartTabName().equals(e.getTabKey()) && verifyInput()) {
            drawChart();
        }
    }
}
