// Stand-in for the host runtime's ShowFormHelper.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(formId);
        parameter.setMultiSelect(isMultiSelect);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }

    /**
     * This stub ignores f7Style and isShowApproved, which the platform applies.
     */
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect, int f7Style,
            boolean isShowApproved) {
        return createShowListForm(formId, isMultiSelect);
    }
}
