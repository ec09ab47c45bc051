// Stand-in for the host runtime's Tab: tab pages, the first one current at opening.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectListener;

/**
 * An empty page list fails in the constructor; setCurrentTab fires none of the stored listeners.
 */
public class Tab extends Control {
    private final List<String> pages;
    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();
    private String currentTab;

    public Tab(String key, List<String> pages) {
        super(key);
        this.pages = pages;
        this.currentTab = pages.get(0);
    }

    public List<String> getPages() {
        return pages;
    }

    public String getCurrentTab() {
        return currentTab;
    }

    public void setCurrentTab(String currentTab) {
        this.currentTab = currentTab;
    }

    public void addTabSelectListener(TabSelectListener listener) {
        tabSelectListeners.add(listener);
    }

    public List<TabSelectListener> getTabSelectListeners() {
        return tabSelectListeners;
    }
}
