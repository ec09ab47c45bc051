package kd.tmc.md.formplugin.forex;

import java.util.Date;

import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;

/**
 * 外汇报价导入预处理
 */
public class ForexQuoteImportService {

    /**
     * An imported quote whose issue time is earlier than that of the bill it goes into is a
     * historical quote, so afterImportData files it as md_forexquote_h.
     */
    public void beforeImportData(BeforeImportDataEventArgs e) {
        Date importIssueTime = (Date) e.getSourceData().get("issuetime");
        Date billIssueTime = (Date) e.getModel().getValue("issuetime");
        if (importIssueTime != null && billIssueTime != null && importIssueTime.before(billIssueTime)) {
            e.getSourceData().put("issavehistorytip", true);
        }
    }
}
