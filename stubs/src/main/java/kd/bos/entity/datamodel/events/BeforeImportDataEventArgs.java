// Stand-in for the host runtime's BeforeImportDataEventArgs: imported values about to go into a model.
package kd.bos.entity.datamodel.events;

import java.util.List;
import java.util.Map;

import kd.bos.runtime.FormModel;

public class BeforeImportDataEventArgs {
    private final Map<String, Object> sourceData;
    private final Map<String, List<Map<String, Object>>> entryRows;
    private final FormModel model;

    /** sourceData holds the header values by field, entryRows the imported rows by entry. */
    public BeforeImportDataEventArgs(Map<String, Object> sourceData, Map<String, List<Map<String, Object>>> entryRows,
            FormModel model) {
        this.sourceData = sourceData;
        this.entryRows = entryRows;
        this.model = model;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }

    public Map<String, List<Map<String, Object>>> getEntryRows() {
        return entryRows;
    }

    public FormModel getModel() {
        return model;
    }
}
