/*
 * Keeps a home-page setting record of type yield that remembers which yield curve the home chart
 * shows. A new form is filled from that stored record without firing a change event. Each later
 * change of the yieldcurve field deletes and replaces the stored record. Viewing the field's
 * detail opens the curve bill itself in view status.
 */
package kd.tmc.md.formplugin.home;

import java.util.EventObject;
import java.util.Optional;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

public class AppHomeYieldInitEdit extends AbstractTmcBillEdit {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        BasedataEdit yieldCurveEdit = (BasedataEdit)this.getView().getControl("yieldcurve");
        // The control may be absent from the form, in which case no listener is added.
        Optional.ofNullable(yieldCurveEdit).ifPresent(c -> c.addBeforeF7ViewDetailListener(this::beforeF7ViewDetail));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initYieldData();
    }

    private void initYieldData(){
        QFilter filter[] = {new QFilter("type", "=", "yield")};
        DynamicObject setting = TmcDataServiceHelper.loadSingleFromCache("md_apphome_setting", "id,yieldcurve", filter);
        if(EmptyUtil.isNotBlank(setting)){
            DynamicObject yieldCurve = setting.getDynamicObject("yieldcurve");
            if(EmptyUtil.isNoEmpty(yieldCurve)){
                // The value is set without the change event. Otherwise propertyChanged would call
                // saveYieldData and delete and re-save the setting that was just loaded.
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "yieldcurve", yieldCurve);
            }
        }
    }
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String key = args.getProperty().getName();
        switch(key){
            case "yieldcurve":
                saveYieldData();
                break;
        }
    }

    private void saveYieldData(){
        DynamicObject yieldCurve = (DynamicObject)this.getModel().getValue("yieldcurve");
        // Clearing the field leaves the stored setting as it is.
        if(EmptyUtil.isNoEmpty(yieldCurve)){
            QFilter filter[] = {new QFilter("type", "=", "yield")};
            // Every yield-type setting is deleted before the new one is saved, so a successful
            // save leaves exactly one.
            DeleteServiceHelper.delete("md_apphome_setting", filter);

            DynamicObject setting = TmcDataServiceHelper.newDynamicObject("md_apphome_setting");
            setting.set("type", "yield");
            setting.set("yieldcurve", yieldCurve);
            TmcOperateServiceHelper.executeOperate("save", "md_apphome_setting", new DynamicObject[]{setting});
        }
    }
    private void beforeF7ViewDetail(BeforeF7ViewDetailEvent event) {
        Object pkId = event.getPkId();

        BasedataEdit source = (BasedataEdit) event.getSource();
        String key = source.getKey();
        if ("yieldcurve".equals(key)){
            // Cancels the platform's default detail view and opens the md_yieldline bill for the
            // selected primary key in view status on a new main tab.
            event.setCancel(true);

            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setFormId("md_yieldline");
            billShowParameter.setPkId(pkId);
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            billShowParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(billShowParameter);
        }
    }
}
