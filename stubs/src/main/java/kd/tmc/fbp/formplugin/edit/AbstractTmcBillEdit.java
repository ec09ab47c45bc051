// Stand-in for the treasury common library's AbstractTmcBillEdit: the base of treasury bill plug-ins.
package kd.tmc.fbp.formplugin.edit;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;

public abstract class AbstractTmcBillEdit extends AbstractBillPlugIn {
    /** Registers the plug-in for item clicks of the main toolbar. */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("tbmain");
    }
}
