// Stand-in for the host runtime's FormShowParameter: which form to open and how.
package kd.bos.form;

import kd.bos.bill.OperationStatus;

/**
 * Only records settings, with status starting as EDIT; nothing here opens a form.
 */
public class FormShowParameter {
    private String formId;
    private Object pkId;
    private OperationStatus status = OperationStatus.EDIT;
    private final OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }
}
