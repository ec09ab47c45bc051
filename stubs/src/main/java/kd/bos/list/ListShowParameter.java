// Stand-in for the host runtime's ListShowParameter: a list of records to open.
package kd.bos.list;

import java.util.Arrays;
import java.util.List;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private boolean multiSelect;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private List<Object> selectedRows = List.of();

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    /** Primary keys of the rows shown as selected. */
    public void setSelectedRows(Object... pks) {
        this.selectedRows = Arrays.asList(pks);
    }

    public List<Object> getSelectedRows() {
        return selectedRows;
    }

    public void setShowTitle(boolean showTitle) {
    }

    /**
     * Drops the key and value in this stub, unlike the platform, where the opened form reads them
     * back with getCustomParam.
     */
    public void setCustomParam(String key, Object value) {
    }
}
