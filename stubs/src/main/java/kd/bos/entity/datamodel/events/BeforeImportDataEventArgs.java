// Stand-in for the host runtime's BeforeImportDataEventArgs: imported values about to go into a model.
package kd.bos.entity.datamodel.events;

import java.util.Map;

import kd.bos.runtime.FormModel;

public class BeforeImportDataEventArgs {
    private final Map<String, Object> sourceData;
    private final FormModel model;

    /** sourceData holds the imported header values by field. */
    public BeforeImportDataEventArgs(Map<String, Object> sourceData, FormModel model) {
        this.sourceData = sourceData;
        this.model = model;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }

    public FormModel getModel() {
        return model;
    }
}
