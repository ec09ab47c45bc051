/*
 * Dialog plugin that listens only to btnok; clicking it hands the chosen date field back to the
 * parent view, then closes the dialog.
 */
package kd.tmc.md.formplugin.forex;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 外汇报价插入日期弹窗：确定后把选择的日期回传给打开它的报价单
 */
public class ForexQuoteDateEdit extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject e) {
        this.getView().returnDataToParent(this.getModel().getValue("date"));
        this.getView().close();
    }
}
