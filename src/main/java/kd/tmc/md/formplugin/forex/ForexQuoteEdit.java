/*
 * Drives the edit form of a forex quote bill that holds two entries: "define" rows, one per
 * currency pair with its spot and forward methods, date axis and date rule, and "quoteinput" rows,
 * where each define row owns a contiguous block with one row per term. A pair is picked in a
 * currency list opened from the quotetype button and returned to closedCallBack; propertyChanged
 * then routes each field change to handlers that re-enable columns, delete the pair's input rows
 * and regenerate them, carrying over the prices of matching terms. Each define row's inputcount
 * records the size of its block, and calStartIndex sums these counts to place the block. Dates
 * come from the header issue time, the row's work calendar and its spot delay. Typed prices and
 * dates are checked in beforeFieldPostBack before they reach the model.
 */
package kd.tmc.md.formplugin.forex;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.IntegerProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.AdjustMethodEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.helper.business.TradeBusinessHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.fbp.common.util.TermUtils;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;
import kd.tmc.md.common.enums.CalMethodEnum;
import kd.tmc.md.common.enums.DateRuleEnum;

/**
 * @description: 外汇报价编辑插件
 */
public class ForexQuoteEdit extends AbstractTmcBillEdit implements ItemClickListener, BeforeF7SelectListener, TabSelectListener {
    /**
     * 父页面缓存：需要刷新列表的标识
     */
    public static final String NEED_REFRESH_LIST = "needRefreshList";

    /**
     * Wires the quotetype button to click(), the F7 lookups of midcurrency, both yield curves and
     * dateaxis to beforeF7Select, the yield-curve detail links to beforeF7ViewDetail, and the tab
     * to tabSelected; the tab listener is added only when the control is found.
     */
    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        TextEdit edit = (TextEdit) this.getView().getControl("quotetype");
        edit.addButtonClickListener(this);

        BasedataEdit midCurrency= (BasedataEdit)this.getView().getControl("midcurrency");
        midCurrency.addBeforeF7SelectListener(this);

        BasedataEdit lCurYieldCurve= (BasedataEdit)this.getView().getControl("lcuryieldcurve");
        lCurYieldCurve.addBeforeF7SelectListener(this);
        lCurYieldCurve.addBeforeF7ViewDetailListener(this::beforeF7ViewDetail);

        BasedataEdit rCurYieldCurve= (BasedataEdit)this.getView().getControl("rcuryieldcurve");
        rCurYieldCurve.addBeforeF7SelectListener(this);
        rCurYieldCurve.addBeforeF7ViewDetailListener(this::beforeF7ViewDetail);

        BasedataEdit dateAxis= (BasedataEdit)this.getView().getControl("dateaxis");
        dateAxis.addBeforeF7SelectListener(this);

        Tab tabap = (Tab) this.getView().getControl("tabap");
        if (tabap != null) {
            tabap.addTabSelectListener(this);
        }
    }

    /**
     * Replaces the default detail view of either yield-curve field: the platform view is
     * cancelled, and the md_yieldline bill with the same primary key opens read-only in a new main
     * tab.
     */
    private void beforeF7ViewDetail(BeforeF7ViewDetailEvent event) {
        Object pkId = event.getPkId();
        BasedataEdit source = (BasedataEdit)event.getSource();
        String key = source.getKey();
        if ("lcuryieldcurve".equals(key) || "rcuryieldcurve".equals(key)) {
            event.setCancel(true);
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setFormId("md_yieldline");
            billShowParameter.setPkId(pkId);
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            billShowParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(billShowParameter);
        }
    }

    /**
     * Rows and values come from the import as they are; genInputDate only recomputes dates of
     * input rows whose define row uses the system date rule, and adds or removes no rows.
     */
    @Override
    public void afterImportData(ImportDataEventArgs e) {
        //汇率报价导入生成远期汇率报价录入
        genInputDate();
    }

    @Override
    public void tabSelected(TabSelectEvent e) {
        // Entering the input tab re-applies the price and point enable states per input row, and
        // lists the define rows that cannot yield input rows.
        if (e.getTabKey().equals("quoteinputpage")) {
            setEnableForInputPage();
            showTips();
        }
    }

    /**
     * Runs initControls with isInit true, so a loaded bill gets its enable states without a
     * default spot delay being written, and the data-changed flag is reset afterwards.
     */
    @Override
    public void afterBindData(EventObject e) {
        initControls();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // The "selectPair" action id matches the CloseCallBack set in click(); other callbacks
        // only reach the base class.
        super.closedCallBack(event);
        //通过CloseCallBack设置回传数据
        if (event.getActionId().equals("selectPair")) {
            ListSelectedRowCollection data = (ListSelectedRowCollection) event.getReturnData();
            //弹窗数据不为空时
            if (EmptyUtil.isNoEmpty(data) && data.size() > 1) {
                // The first selected row becomes the left (buy) currency and the second the right
                // (sell); a pick of fewer than two rows sets nothing.
                Object buyCurrencyId = data.get(0).getPrimaryKeyValue();
                Object sellCurrencyId = data.get(1).getPrimaryKeyValue();
                // Setting the primary keys loads the currency objects, which are read back on the
                // next lines to build the pair text.
                this.getModel().setValue("currency", buyCurrencyId);
                this.getModel().setValue("sellcurrency", sellCurrencyId);

                DynamicObject buyCurrency = (DynamicObject) this.getModel().getValue("currency");
                DynamicObject sellCurrency = (DynamicObject) this.getModel().getValue("sellcurrency");
                // Builds the pair as buy number, slash, sell number, e.g. EUR and USD give
                // "EUR/USD"; every split("/") in this class relies on this two-part shape, and the
                // new value is handled by the quotetype case of propertyChanged.
                this.getModel().setValue("quotetype", buyCurrency.getString("number") + "/" + sellCurrency.getString("number"));
            }
        }
    }

    /**
     * Narrows the F7 lists per field: yield curves to the currency of their side of the pair, the
     * middle currency to the numbers that can bridge the pair, and the date axis to single
     * selection.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg) {
        String fieldKey = arg.getProperty().getName();
        int rowIndex = arg.getRow();
        if ("lcuryieldcurve".equals(fieldKey) || "rcuryieldcurve".equals(fieldKey)) {
            // A yield curve can only be filtered once a pair exists, so the lookup is cancelled
            // with a tip when the row has none.
            if (EmptyUtil.isEmpty(this.getModel().getValue("quotetype", rowIndex))) {
                arg.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请选择报价方式。", "ForexQuoteEdit_2", "tmc-md-formplugin", new Object[0]));
            } else {
                String[] quoteType = ((String) this.getModel().getValue("quotetype")).split("/");
                // The left curve takes the first currency of the pair and the right curve the
                // second; with "EUR/USD", lcuryieldcurve lists curves of currency EUR and
                // rcuryieldcurve those of USD.
                String cuNumber = fieldKey.equals("lcuryieldcurve") ? quoteType[0] : quoteType[1];
                QFilter qFilter = new QFilter("currency.number", "=", cuNumber);
                ListShowParameter showParameter = (ListShowParameter) arg.getFormShowParameter();
                showParameter.setMultiSelect(false);
                showParameter.getListFilterParameter().setFilter(qFilter);
            }
        } else if ("midcurrency".equals(fieldKey)) {
            // Only currencies quoted against both sides of the current pair in other define rows
            // are offered, as computed by getMidCurrencyNumbers.
            List<String> currencyList = this.getMidCurrencyNumbers();
            ListShowParameter showParameter = (ListShowParameter) arg.getFormShowParameter();
            QFilter qFilter = new QFilter("number", "in", currencyList);
            showParameter.getListFilterParameter().setFilter(qFilter);
            showParameter.setMultiSelect(false);
        } else if ("dateaxis".equals(fieldKey)) {
            ListShowParameter showParameter = (ListShowParameter) arg.getFormShowParameter();
            showParameter.setMultiSelect(false);
        }
    }

    /**
     * Re-checks the middle currency of every define row after pairs change or rows are deleted: a
     * middle currency stays only if some other row quotes it against the row's left currency and
     * another against its right one. Example: row EUR/JPY with middle USD keeps it while rows
     * EUR/USD and USD/JPY exist, since USD lands in both lists; once USD/JPY is removed, USD is no
     * longer in the right list and the middle currency is cleared.
     */
    private void clearWrongMiddleCurrency() {
        List<String> midCurrencyList = new ArrayList<>(2);
        List<String> leftList = new ArrayList<>(4);
        List<String> rightList = new ArrayList<>(4);
        // The three lists are allocated once and cleared for each row that has both a pair and a
        // middle currency; rows with no middle currency are skipped before any work.
        for (int i = 0; i < this.getModel().getEntryEntity("define").size(); i++) {
            //左右调换之后的交叉汇率中间币种不为交叉汇率中中左右选项的交集，则将此行中间币种清除

            String pair = (String) this.getModel().getValue("quotetype", i);
            DynamicObject middleCurrency = (DynamicObject) this.getModel().getValue("midcurrency", i);
            if (middleCurrency == null) {
                continue;
            }
            String middle = middleCurrency.getString("number");
            if (EmptyUtil.isNoEmpty(pair)) {
                String[] ss = pair.split("/");
                String left = ss[0];
                String right = ss[1];
                midCurrencyList.clear();
                leftList.clear();
                rightList.clear();

                // Unlike getMidCurrencyNumbers, rows that themselves use a middle currency are
                // still counted here as legs.
                for (DynamicObject _define : this.getModel().getEntryEntity("define")) {
                    String _pair = _define.getString("quotetype");
                    // The row's own pair is skipped by text, and the else-if chain puts each other
                    // pair into at most one list; a pair sharing neither currency adds nothing.
                    if (!EmptyUtil.isEmpty(_pair) && !_pair.equals(pair)) {
                        String[] _ss = _pair.split("/");
                        String _left = _ss[0];
                        String _right = _ss[1];
                        if (_left.equals(left)) {
                            leftList.add(_right);
                        } else if (_left.equals(right)) {
                            rightList.add(_right);
                        } else if (_right.equals(left)) {
                            leftList.add(_left);
                        } else if (_right.equals(right)) {
                            rightList.add(_left);
                        }
                    }
                }
                for (String number : leftList) {
                    if (rightList.contains(number)) {
                        midCurrencyList.add(number);
                    }
                }
                // The candidates are the numbers found in both lists, so a currency linked to only
                // one side never keeps its place.
                if (!midCurrencyList.contains(middle)) {
                    this.getModel().setValue("midcurrency", null, i);
                }
            }
        }
    }


    /**
     * Reads the pair of the current define row and returns the currency numbers quoted against
     * both of its currencies in the other rows; an empty pair gives an empty list. Example: for
     * "EUR/JPY" with rows EUR/USD and USD/JPY, USD goes to the left list from the first row and to
     * the right list from the second, so the result is [USD].
     */
    private List<String> getMidCurrencyNumbers() {
        String pair = (String) this.getModel().getValue("quotetype");
        List<String> currencyList = new ArrayList<>();
        if (EmptyUtil.isNoEmpty(pair)) {
            String[] ss = pair.split("/");
            String left = ss[0];
            String right = ss[1];
            List<String> leftList = new ArrayList<>();
            List<String> rightList = new ArrayList<>();

            for (DynamicObject define : this.getModel().getEntryEntity("define")) {
                String _pair = define.getString("quotetype");
                if (!EmptyUtil.isEmpty(_pair) && !_pair.equals(pair)) {
                    //获取左右币种
                    String[] _ss = _pair.split("/");
                    String _left = _ss[0];
                    String _right = _ss[1];
                    //中间币种
                    DynamicObject middleCurrency = define.getDynamicObject("midcurrency");
                    if (middleCurrency != null) {
                        String _middle = middleCurrency.getString("number");
                        // The four tests rebuild pairs from the other row's middle currency in
                        // both orders, compared with the current pair text as stored.
                        if ((_middle + "/" + _left).equals(pair) || (_left + "/" + _middle).equals(pair) ||
                                (_right + "/" + _middle).equals(pair) || (_middle + "/" + _right).equals(pair)) {
                            continue;
                        }
                    }
                    if (_left.equals(left)) {
                        leftList.add(_right);
                        continue;
                    }
                    if (_left.equals(right)) {
                        rightList.add(_right);
                        continue;
                    }
                    if (_right.equals(left)) {
                        leftList.add(_left);
                        continue;
                    }
                    if (_right.equals(right)) {
                        rightList.add(_left);
                    }
                }
            }
            for (String number : leftList) {
                if (rightList.contains(number)) {
                    currencyList.add(number);
                }
            }
        }
        return currencyList;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        // Only the first entry of the change set is read, so the row index and the old and new
        // values come from that one change.
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        switch (propName) {
            case "quotetype":
                quotationChangeEvt(changeData);
                clearWrongMiddleCurrency();
                break;
            case "spotmethod":
            case "fowardmethod":
                setEnableByMethod(rowIndex);
                // A method change first resets which columns of the row are editable, then deletes
                // the row's input rows and passes them to genInputRow so prices of terms that
                // still exist are kept.
                genInputRow(rowIndex, deleteInputRow((String) this.getModel().getValue("quotetype", rowIndex), rowIndex), false);
                setEnable_dateRule();
                break;
            case "midcurrency":
                midCurrencyChangeEvt(changeData);
                break;
            case "dateaxis":
            case "fowardquotation":
                genInputRow(rowIndex, deleteInputRow((String) this.getModel().getValue("quotetype", rowIndex), rowIndex), false);
                setEnable_dateRule();
                break;
            case "buyprice":
            case "sellprice":
                // Price and point edits recompute only the matching middle value of the same row;
                // the other pair of fields is left alone.
                calMidData(true, rowIndex);
                break;
            case "buypoints":
            case "sellpoints":
                calMidData(false, rowIndex);
                break;
            case "daterule":
                dateRuleChanged(rowIndex, false);
                // dateRuleChanged runs first so a system rule gets its default spot delay before
                // dates are computed, and dateRuleChanged true stops old dates from being copied
                // into the new rows.
                genInputRow(rowIndex, deleteInputRow((String) this.getModel().getValue("quotetype", rowIndex), rowIndex), true);
                setEnable_dateRule();
                break;
            case "issuetime":
            case "spotdelay":
            case "dateadjustmethod":
                // Issue time, spot delay and adjust method shift the dates of every define row,
                // not only the changed one, so all blocks are redated.
                issueTimeChanged();
                break;
            case "date":
            case "midprice":
            case "midpoints":
            default:
                break;
        }
        // This list is wider than the switch above: yield curves, date, middle values and
        // rateaccuracy also mark the page as modified, even when no handler ran for them.
        if ("quotetype".equals(propName) || "rcuryieldcurve".equals(propName)
                || "lcuryieldcurve".equals(propName) || "fowardmethod".equals(propName)
                || "spotmethod".equals(propName) || "midcurrency".equals(propName)
                || "dateaxis".equals(propName) || "fowardquotation".equals(propName)
                || "buyprice".equals(propName) || "sellprice".equals(propName)
                || "buypoints".equals(propName) || "sellpoints".equals(propName)
                || "date".equals(propName) || "midprice".equals(propName)
                || "midpoints".equals(propName) || "daterule".equals(propName)
                || "issuetime".equals(propName) || "rateaccuracy".equals(propName)
                || "dateadjustmethod".equals(propName) || "spotdelay".equals(propName)) {
            getPageCache().put("ismodify", "true");
        }
    }

    @Override
    public void click(EventObject e) {
        // Only the quotetype text field opens the currency list; any other click source is
        // ignored.
        if (e.getSource() instanceof TextEdit && ((TextEdit) e.getSource()).getKey().equals("quotetype")) {
            ListShowParameter showParameter = ShowFormHelper.createShowListForm("bd_currency_tc", true);
            //设置关闭回调,事件标识为：selectPair
            showParameter.setCloseCallBack(new CloseCallBack(this, "selectPair"));
            showParameter.setShowTitle(false);
            //设置自定义参数，此处为主动设置
            showParameter.setCustomParam("billFormId", "bd_currency_tc");
            //获取左、右币种
            DynamicObject buyCurrency = (DynamicObject) this.getModel().getValue("currency");
            DynamicObject sellCurrency = (DynamicObject) this.getModel().getValue("sellcurrency");
            //页面的已有数据，打开弹窗时，左侧默认选中
            if (EmptyUtil.isNoEmpty(this.getModel().getValue("quotetype")) && buyCurrency != null && sellCurrency != null) {
                showParameter.setSelectedRows(buyCurrency.getLong("id"), sellCurrency.getLong("id"));
            }
            //弹窗过滤：数据状态为启用
            QFilter qFilter = new QFilter("enable", "=", Boolean.TRUE);
            showParameter.getListFilterParameter().setFilter(qFilter);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Opens the history list for this bill, filtered by source bill id.
        if ("bar_history".equals(evt.getItemKey())) {

            ListShowParameter param = ShowFormHelper.createShowListForm("md_forexquote_h", true, 0, false);

            ListFilterParameter filterParameter = new ListFilterParameter();
            Long id = (Long) this.getModel().getValue("id");
            QFilter qFilter;
            // An unsaved bill has id 0, and the constant-false filter "1" = 2 then shows an empty
            // history list.
            if (id.equals(0L)) {
                qFilter = new QFilter("1", "=", 2);
            } else {
                qFilter = new QFilter("sourcebillid", "=", id);
            }
            filterParameter.setFilter(qFilter);
            param.setListFilterParameter(filterParameter);
            // The bill id is also stored in the app cache under the history form's id, where it
            // can be read by that form.
            IAppCache appCache = AppCache.get("md_forexquote_h");
            appCache.put("sourcebillid", this.getModel().getValue("id"));
            this.getView().showForm(param);
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        // Input rows are removed before the define rows go, while their pair text can still be
        // read by row index; inputcount is zeroed on rows that are about to disappear anyway.
        if (e.getEntryProp().getName().equals("define")) {
            for (int rowIndex : e.getRowIndexs()) {
                deleteInputRow((String) this.getModel().getValue("quotetype", rowIndex), rowIndex);
            }
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // A deleted pair may have been a leg for another row's middle currency, so all middle
        // currencies are rechecked and the page is flagged as modified.
        if ("define".equals(e.getEntryProp().getName())) {
            clearWrongMiddleCurrency();
            getPageCache().put("ismodify", "true");
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        if ("define".equals(e.getEntryProp().getName())) {
            // Only the first added row gets its enable states, even if several rows were added at
            // once.
            int rowIndex = e.getRowDataEntities()[0].getRowIndex();
            setEnableByMethod(rowIndex);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Runs only after a successful "customsave"; other operations and failed saves change
        // nothing here.
        if ("customsave".equals(args.getOperateKey()) && args.getOperationResult().isSuccess()) {
            // The issavehistorytip flag is consumed here: it picks the history-save message and is
            // reset so the next save shows the plain one.
            if ((Boolean) this.getModel().getValue("issavehistorytip")) {
                this.getModel().setValue("issavehistorytip", false);
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。录入的为历史外汇报价，数据已保存于历史外汇报价列表。",
                        "ForexQuoteEdit_26", "tmc-md-formplugin", new Object[0]),2000);
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                        "ForexQuoteEdit_27", "tmc-md-formplugin", new Object[0]),2000);
            }
            // Tells the parent list, when there is one, to refresh by putting "1" into its page
            // cache.
            if (this.getView().getParentView() != null) {
                this.getView().getParentView().getPageCache().put(NEED_REFRESH_LIST, "1");
            }

            initControls();
            // The define entry is redrawn only when no row has a work calendar value.
            if (! getModel().getEntryEntity("define").stream().anyMatch(row -> EmptyUtil.isNoEmpty(row.get("workcalendar")))) {
                this.getView().updateView("define");
            }
        }
    }

    /**
     * @description 根据配置值控制界面各个控件的可用与否
     */
    private void initControls() {
        // Applies method-driven enable states and the date-rule state to every define row with
        // isInit true, so no default spot delay is written.
        for (int i = 0; i < this.getModel().getEntryRowCount("define"); i++) {
            setEnableByMethod(i);
            dateRuleChanged(i, true);
        }
        setEnable_dateRule();
        // The clears done above come from configuration, not user edits, so the data-changed flag
        // is reset after them.
        getModel().setDataChanged(false);
    }

    /**
     * 录入页，单行根据期限控制买入、卖出、中间控件是否可用
     */
    private void setEnableForInputPage() {
        // Maps each pair to its forward quotation type; pairs are kept unique by
        // quotationChangeEvt, so each key maps to one row.
        DynamicObjectCollection defineEntity = this.getModel().getEntryEntity("define");
        Map<String, String> map = new HashMap<>();
        for (DynamicObject dynamicObject : defineEntity) {
            map.put(dynamicObject.getString("quotetype"), dynamicObject.getString("fowardquotation"));
        }
        for (int i = 0; i < this.getModel().getEntryRowCount("quoteinput"); i++) {
            String forwardQuotation = map.get(this.getModel().getEntryRowEntity("quoteinput", i).getString("input_quotetype"));

            // Prices are editable on the Spot term or when forward rates are quoted as rates;
            // points only on non-Spot terms quoted as points. Example: a "point" pair enables
            // prices on its Spot row and points on its 1M row; an input row whose pair has no
            // define row gets prices on Spot only and points nowhere.
            boolean priceEnable = "Spot".equals(this.getModel().getEntryRowEntity("quoteinput", i).getString("term")) || "exRate".equals(forwardQuotation);
            boolean pointEnable = !"Spot".equals(this.getModel().getEntryRowEntity("quoteinput", i).getString("term")) && "point".equals(forwardQuotation);

            this.getView().setEnable(priceEnable, i, new String[]{"buyprice", "sellprice", "midprice"});
            this.getView().setEnable(pointEnable, i, new String[]{"buypoints", "sellpoints", "midpoints"});
        }
    }

    /**
     * 单行根据即期和远期方式控制中间币种、远期汇率录入方式等控件是否可用
     *
     * @param rowIndex 行号
     */
    private void setEnableByMethod(int rowIndex) {
        // Derives which define columns are open from the row's spot and forward methods; closed
        // columns are cleared without property events, so clearing them does not itself regenerate
        // input rows.
        String spotMethod = (String) this.getModel().getEntryRowEntity("define", rowIndex).get("spotmethod");
        String forwardMethod = (String) this.getModel().getEntryRowEntity("define", rowIndex).get("fowardmethod");
        //如果远期方式改变，则清除之前填充好的数据信息，允许输入或选择相应的信息
        if (forwardMethod.equals(CalMethodEnum.specify.getValue())) {
            disEnableAndClearVal(rowIndex, "rcuryieldcurve", "lcuryieldcurve");
            this.getView().setEnable(true, rowIndex, new String[]{"fowardquotation", "dateaxis"});
        } else if (forwardMethod.equals(CalMethodEnum.crossExRate.getValue())) {
            disEnableAndClearVal(rowIndex, "fowardquotation", "rcuryieldcurve", "lcuryieldcurve");
            this.getView().setEnable(true, rowIndex, new String[]{"dateaxis"});
        } else if (forwardMethod.equals(CalMethodEnum.ycDeduction.getValue())) {
            disEnableAndClearVal(rowIndex, "fowardquotation");
            this.getView().setEnable(true, rowIndex, new String[]{"rcuryieldcurve", "lcuryieldcurve", "dateaxis"});
        } else {
            disEnableAndClearVal(rowIndex, "fowardquotation", "rcuryieldcurve", "lcuryieldcurve", "dateaxis");
        }

        // A middle currency is needed only when spot or forward uses a cross rate; otherwise it is
        // closed and cleared.
        if (spotMethod.equals(CalMethodEnum.crossExRate.getValue()) || forwardMethod.equals(CalMethodEnum.crossExRate.getValue())) {
            this.getView().setEnable(true, rowIndex, new String[]{"midcurrency"});
        } else {
            disEnableAndClearVal(rowIndex, "midcurrency");
        }

        // The date rule stays editable only for spot specify with forward specify or none; in
        // every other combination a specified rule is reset to the system rule and the field is
        // locked.
        if (spotMethod.equals(CalMethodEnum.specify.getValue()) && (forwardMethod.equals(CalMethodEnum.specify.getValue())
                || forwardMethod.equals(CalMethodEnum.none.getValue()))) {
            this.getView().setEnable(true, rowIndex, new String[]{"daterule"});
        } else {
            if (DateRuleEnum.specify.getValue().equals(this.getModel().getValue("daterule", rowIndex))) {
                this.getModel().setValue("daterule", DateRuleEnum.sys.getValue(), rowIndex);
            }
            this.getView().setEnable(false, rowIndex, new String[]{"daterule"});
        }
    }

    /**
     * @description 发布时间改变，日期联动变化
     */
    private void issueTimeChanged() {
        // Redates every define row's block: rows with a specified rule lose their dates, and rows
        // with the system rule get dates recomputed from the current issue time, spot delay and
        // adjust method.
        for (DynamicObject defineRow : getModel().getEntryEntity("define")) {
            String quoteType = defineRow.getString("quotetype");
            // A define row without a pair has no input rows to date.
            if (EmptyUtil.isEmpty(quoteType)) {
                continue;
            }
            if (DateRuleEnum.specify.getValue().equals(defineRow.getString("daterule"))) {
                //选择指定日期，清空日期
                clearDate(defineRow.getString("quotetype"));
                continue;
            }
            //选择系统推算日期，日期联动变化
            Date spotDate = null;
            for (DynamicObject inputRow : getModel().getEntryEntity("quoteinput")) {
                if (!quoteType.equals(inputRow.getString("input_quotetype"))) {
                    continue;
                }

                String term = inputRow.getString("term");
                // Index -1 makes calDate pick the spot branch by term alone, since position in the
                // whole entry says nothing about the pair's block.
                inputRow.set("date", calDate(-1, term, defineRow, spotDate));
                if ("Spot".equals(term)) {
                    spotDate = inputRow.getDate("date");
                }
            }
        }

        // Dates were set on the row objects directly, so the view is refreshed explicitly and
        // enable states are reapplied to the redrawn rows.
        getView().updateView("quoteinput");
        setEnableForInputPage();
        setEnable_dateRule();
    }

    /**
     * @description 清空汇率报价录入行对应的日期字段信息
     */
    private void clearDate(String quoteType) {
        // Sets the date to null on every input row of the pair directly on the row objects, with
        // no property events; the caller refreshes the view.
        for (DynamicObject input : getModel().getEntryEntity("quoteinput")) {
            if (quoteType.equals(input.getString("input_quotetype"))) {
                input.set("date", null);
            }
        }
    }

    /**
     * @param rowIndex 行号
     * @description 当报价定义行中日期推算规则改变时，将日期配置信息对应的控件置为可用或不可用
     */
    private void dateRuleChanged(int rowIndex, boolean isInit) {
        // Specified dates need no calendar, adjust method or spot delay, so those are closed and
        // cleared, the integer spot delay becoming 0; the system rule opens them again.
        if (DateRuleEnum.specify.getValue().equals(this.getModel().getValue("daterule", rowIndex))) {
            //指定日期：清除工作日历、调整方法、即期默认起息天数等信息
            disEnableAndClearVal(rowIndex, "workcalendar", "dateadjustmethod", "spotdelay");
        } else {
            //系统推算：置默认值、且可用
            //查看数据时不给置默认值
            if (!isInit) this.getModel().setValue("spotdelay", 2, rowIndex);
            this.getView().setEnable(true, rowIndex, new String[]{"workcalendar", "dateadjustmethod", "spotdelay"});
        }
    }

    /**
     * @param rowIndex   行号
     * @param columnKeys 字段（基础资料列表输入框和普通字段）
     * @description 如果字段值不为空，则置为不可用且置空，方法底层：若为基础资料，则为空；若是整型，置为0
     */
    private void disEnableAndClearVal(int rowIndex, String... columnKeys) {
        // Closes all given columns of the row, then clears only those that hold a value, without
        // firing property events: integer properties become 0 and all others null.
        this.getView().setEnable(false, rowIndex, columnKeys);
        for (String columnKey : columnKeys) {
            if (!isValNull(rowIndex, columnKey)) {
                //不为空需要清空数据
                if (getModel().getProperty(columnKey) instanceof IntegerProp) {
                    TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), columnKey, 0, rowIndex);
                } else {
                    TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), columnKey, null, rowIndex);
                }
            }
        }
    }

    /**
     * @param rowIndex  行号
     * @param columnKey 字段key
     * @description 判断当前行，当前字段的值是否为空，若为空则返回true，不为空则返回false
     */
    private boolean isValNull(int rowIndex, String columnKey) {
        // An empty string counts as no value, while an integer 0 does not, so a zero spot delay is
        // written again as 0.
        Object rowVal = this.getModel().getValue(columnKey, rowIndex);
        return rowVal == null || "".equals(rowVal);
    }


    /**
     * @description 报价方式变更事件：货币对重复时提示并还原，否则清空关联字段并重新生成录入行
     */
    private void quotationChangeEvt(ChangeData changeData) {
        // A new pair equal to another row's pair, or its reverse (e.g. "USD/EUR" when "EUR/USD"
        // exists), is refused: the old value is restored without a property event and the method
        // returns before any input row is touched.
        int rowIndex = changeData.getRowIndex();
        String newQuotation = (String) changeData.getNewValue();
        DynamicObjectCollection defineColl = this.getModel().getEntryEntity("define");
        if (EmptyUtil.isNoEmpty(newQuotation)) {
            for (int i = 0; i < defineColl.size(); i++) {
                if (rowIndex == i) {
                    continue;
                }
                String currentQuotation = defineColl.get(i).getString("quotetype");
                if (EmptyUtil.isNoEmpty(currentQuotation)) {
                    //如果货币对相同直接提示
                    if (newQuotation.equals(currentQuotation)) {
                        this.getView().showTipNotification(ResManager.loadKDString("该货币对已存在报价方式，请重新选择。",
                                "ForexQuoteEdit_3", "tmc-md-formplugin", new Object[0]));
                        TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "quotetype", changeData.getOldValue(), rowIndex);
                        return;
                    }
                    // Both pairs are split into two parts, which assumes the buy/sell text built
                    // in closedCallBack.
                    String[] newQuoArray = newQuotation.split("/");
                    String[] cuQuoArray = currentQuotation.split("/");
                    if (newQuoArray[1].equals(cuQuoArray[0]) && newQuoArray[0].equals(cuQuoArray[1])) {
                        TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "quotetype", changeData.getOldValue(), rowIndex);
                        this.getView().showTipNotification(ResManager.loadKDString("该货币对已存在报价方式，请重新选择。",
                                "ForexQuoteEdit_3", "tmc-md-formplugin", new Object[0]));
                        return;
                    }
                }
            }
        }
        Object oldValue = changeData.getOldValue();
        if (EmptyUtil.isNoEmpty(oldValue)) {
            // The old pair's rows go first, because input rows are matched by pair text and after
            // the change the model only holds the new value. A refused pair keeps them.
            deleteInputRow((String) oldValue, rowIndex);
        }
        // The middle currency and both curves belong to the old pair, so they are emptied before
        // the new rows are built.
        this.getModel().setValue("midcurrency", null, rowIndex);

        this.getModel().setValue("lcuryieldcurve", null, rowIndex);
        this.getModel().setValue("rcuryieldcurve", null, rowIndex);
        // The new pair was just shown unique, so this delete normally finds nothing and the new
        // block starts without carried prices.
        genInputRow(rowIndex, deleteInputRow((String) this.getModel().getValue("quotetype", rowIndex), rowIndex), false);
        setEnable_dateRule();
    }

    /**
     * 录入远期方式下中间币种事件，仅录入相应货币对后，且报价方式下的币种集合必须包含此中间币种
     */
    private void midCurrencyChangeEvt(ChangeData changeData) {
        // Clearing the middle currency is always accepted; only a new currency is checked.
        if (changeData.getNewValue() == null) {
            return;
        }
        DynamicObject midCurrency = (DynamicObject) changeData.getNewValue();
        int rowIndex = changeData.getRowIndex();

        // The middle currency is accepted if any other row's pair text contains its number; e.g.
        // choosing USD passes when another row holds "EUR/USD", and otherwise the old value is
        // restored without an event and a tip asks for the missing quote.
        boolean notContains = true;
        for (int i = 0; i < this.getModel().getEntryRowCount("define"); i++) {
            if (rowIndex != i) {
                String quoteType = (String) getModel().getValue("quotetype", i);
                if (EmptyUtil.isNoEmpty(quoteType) && quoteType.contains(midCurrency.getString("number"))) {
                    notContains = false;
                    break;
                }
            }
        }
        if (notContains) {
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(),
                    "midcurrency", changeData.getOldValue(), rowIndex);
            this.getView().showTipNotification(ResManager.loadKDString("该报价方式中的币种缺少与中间币种的报价，请添加。",
                    "ForexQuoteEdit_5", "tmc-md-formplugin", new Object[0]));
        }
    }

    /**
     * 删除报价方式对应的汇率报价录入行
     *
     * @param quoteType 报价方式
     * @param rowIndex  行号
     * @return 被删除的录入行
     */
    private List<DynamicObject> deleteInputRow(String quoteType, int rowIndex) {
        // Removes every input row of the given pair, refills the input entry from the remaining
        // rows without property events, and zeroes the define row's inputcount so calStartIndex
        // stops counting the removed block. The removed rows are returned so genInputRow can copy
        // their values; an empty pair yields an empty list and changes nothing.
        if (EmptyUtil.isNoEmpty(quoteType)) {
            DynamicObjectCollection inputColl = this.getModel().getEntryEntity("quoteinput");
            List<DynamicObject> removedRows = inputColl.stream().filter(inputRow -> quoteType.equals(inputRow.getString("input_quotetype"))).collect(Collectors.toList());
            inputColl.removeIf(inputRow -> quoteType.equals(inputRow.getString("input_quotetype")));
            TmcViewInputHelper.batchFillWithoutPropChg(getModel(), this.getView(), "quoteinput", transToDataMap(inputColl), true);
            this.getModel().setValue("inputcount", 0, rowIndex);
            return removedRows;
        }
        return new ArrayList<>();
    }


    /**
     * Builds the input block of one define row and inserts it at the position given by the counts
     * of the rows before it. Removed rows are matched by term, so terms are expected to be unique
     * within a pair; a repeated term makes Collectors.toMap throw. A define row with no pair gets
     * no rows and keeps its inputcount.
     */
    private void genInputRow(int defineIndex, List<DynamicObject> removedRows, boolean dateRuleChanged) {
        Map<String, DynamicObject> removedRowsMap = removedRows.stream().collect(Collectors.toMap(row -> row.getString("term"), row -> row));
        DynamicObject defineRow = this.getModel().getEntryRowEntity("define", defineIndex);
        if (EmptyUtil.isNoEmpty(defineRow.getString("quotetype"))) {
            DynamicObject dateAxis = defineRow.getDynamicObject("dateaxis");
            String dateRule = defineRow.getString("daterule");
            String forwardQuotation = defineRow.getString("fowardquotation");

            int size = 0;
            DynamicObjectCollection pointColl = null;
            // With no date axis, size stays 0 and pointColl null, so calTerm returns Spot for each
            // row.
            if (dateAxis != null) {
                pointColl = dateAxis.getDynamicObjectCollection("entrys");
                size = pointColl == null ? 0 : pointColl.size();
            }
            //行数：即期和远期返回行数一一对应，交叉和非交叉返回行数需要进行相应的转化
            //远期方式、交叉汇率方式、不计算、指定远期
            int inputCount = calCount(size, defineRow.getString("spotmethod"), defineRow.getString("fowardmethod"));

            String quoteType = defineRow.getString("quotetype");
            // Blocks are ordered like the define rows: if rows 0 and 1 hold 3 and 4 input rows,
            // row 2's block starts at index 7.
            int startIndex = calStartIndex(defineIndex);
            DynamicObjectCollection inputColl = this.getModel().getEntryEntity("quoteinput");
            // 尝试缓存 Spot 的信息
            Date tempSpotDate = null;
            for (int i = 0; i < inputCount; i++) {
                int rowIndex = i + startIndex;
                DynamicObject inputRow = (DynamicObject) inputColl.getDynamicObjectType().createInstance();
                inputRow.set("input_quotetype", quoteType);
                String term = calTerm(i, inputCount, pointColl);
                inputRow.set("term", term);
                DynamicObject originalRow = removedRowsMap.get(term);
                // Under the system rule every date is computed, and the first row's date is kept
                // as the base for later terms; calDate treats index 0 as spot whatever its term.
                if (!DateRuleEnum.specify.getValue().equals(dateRule)) {
                    //系统推算日期
                    Date date = calDate(i, term, defineRow,tempSpotDate);
                    // 尝试缓存 Spot 的信息
                    if (i == 0) {
                        tempSpotDate = date;
                    }
                    inputRow.set("date", date);
                } else if (!dateRuleChanged && originalRow != null) {
                    //非日期规则改变操作（系统推算改指定日期，清空日期；指定改系统，重新计算；其他不变动）
                    inputRow.set("date", originalRow.get("date"));
                }

                if (originalRow != null) {
                    // Values carry over only for a term that existed before: the Spot term, or any
                    // term when forward rates are quoted as rates, keeps the three prices, and
                    // other terms quoted as points keep the three point values.
                    if ("exRate".equals(forwardQuotation) || "Spot".equals(term)) {
                        inputRow.set("buyprice", originalRow.get("buyprice"));
                        inputRow.set("sellprice", originalRow.get("sellprice"));
                        inputRow.set("midprice", originalRow.get("midprice"));
                    } else if ("point".equals(forwardQuotation)) {
                        inputRow.set("buypoints", originalRow.get("buypoints"));
                        inputRow.set("sellpoints", originalRow.get("sellpoints"));
                        inputRow.set("midpoints", originalRow.get("midpoints"));
                    }
                }
                // seq is set one-based from the absolute position so it matches the insertion
                // index.
                inputRow.set("seq", rowIndex + 1);
                inputColl.add(rowIndex, inputRow);
            }
            // The whole input entry is refilled, not only the new block, and inputcount is stored
            // for later calStartIndex calls.
            TmcViewInputHelper.batchFillWithoutPropChg(getModel(), this.getView(), "quoteinput", transToDataMap(inputColl), true);
            this.getModel().setValue("inputcount", inputCount, defineIndex);
        }
    }


    /**
     * @description 重新计算系统推算规则下各报价录入行的日期
     */
    private void genInputDate() {
        // Recomputes dates in place for system-rule define rows that have a pair, in the order
        // their input rows appear, counting later terms from the Spot date once it is reached.
        for (DynamicObject defineRow : getModel().getEntryEntity("define")) {
            //只维护系统推算的日期，指定日期用户自行输入
            if (!DateRuleEnum.sys.getValue().equals(defineRow.getString("daterule"))) {
                continue;
            }

            String quoteType = defineRow.getString("quotetype");
            // A define row without a pair has no input rows to date.
            if (EmptyUtil.isEmpty(quoteType)) {
                continue;
            }
            List<DynamicObject> list = getModel().getEntryEntity("quoteinput").stream()
                    .filter(row -> quoteType.equals(row.getString("input_quotetype")))
                    .collect(Collectors.toList());
            // 尝试缓存 Spot 的信息

            Date tempSpotDate = null;
            for (DynamicObject inputRow : list) {
                String term = inputRow.getString("term");
                Date date = calDate(-1, term, defineRow, tempSpotDate);
                if ("Spot".equals(term)) {
                    tempSpotDate = date;
                }
                inputRow.set("date", date);
            }
        }
    }

    /**
     * 指定日期规则下，控制日期是否可用
     */
    private void setEnable_dateRule() {
        // Maps each pair to its date rule, skipping rows that lack either; duplicate pairs would
        // make toMap throw, which quotationChangeEvt prevents.
        Map<String, String> map = this.getModel().getEntryEntity("define").stream()
                .filter(defineRow -> !EmptyUtil.isAnyoneEmpty(defineRow.getString("quotetype"), defineRow.getString("daterule")))
                .collect(Collectors.toMap(defineRow -> defineRow.getString("quotetype"),
                        defineRow -> defineRow.getString("daterule")));
        for (int i = 0; i < this.getModel().getEntryEntity("quoteinput").size(); i++) {
            DynamicObject input = this.getModel().getEntryEntity("quoteinput").get(i);
            // The date column is only ever disabled here, for input rows whose pair uses a rule
            // other than specify, including pairs with no define row.
            if (!DateRuleEnum.specify.getValue().equals(map.get(input.getString("input_quotetype")))) {
                this.getView().setEnable(false, i, new String[]{"date"});
            }
        }
    }

    /**
     * @param index 录入行序号，-1 表示按期限重新计算已有行
     * @description 计算报价定义中对应期限的起息日
     */
    private Date calDate(int index, String term, DynamicObject defineRow, Date spotDate) {
        // The spot date is the issue time moved by the spot delay through the work calendar, a
        // missing delay counting as 0; any other term is counted from spotDate, or from the issue
        // time when no spot date is known, then adjusted by the row's adjust method, "forward"
        // when blank.
        Date issueTime = (Date) getModel().getValue("issuetime");
        DynamicObjectCollection workCalendar = defineRow.getDynamicObjectCollection("workcalendar");
        //即期：按起息天数推算
        if (index == 0 || "Spot".equals(term)) {
            int spotDelay = defineRow.get("spotdelay") == null ?
                    0 : defineRow.getInt("spotdelay");
            return TradeBusinessHelper.callSettleDelayDate(workCalendar, issueTime, spotDelay);
        } else {
            //除即期外的其他期限
            //获取任意期限对应的日期，然后基于工作日历、调整方法计算
            Date date = TermUtils.getDateByTerm(term, spotDate == null ? issueTime : spotDate);
            String adjMethod = defineRow.getString("dateadjustmethod");
            adjMethod = StringUtils.isBlank(adjMethod) ? "forward" : adjMethod;
            return TradeBusinessHelper.callAdjustSettleDate(workCalendar, date, AdjustMethodEnum.getEnumByValue(adjMethod));
        }
    }

    /**
     * 为了计算报价录入行的行号，从第一行起，逐行获取之前的行数的总和
     *
     * @param defineIndex 行号
     * @return 之前行数总和
     */
    private int calStartIndex(int defineIndex) {
        // Sums inputcount over define rows before defineIndex; each of those counts must hold a
        // value for the int cast.
        int allBeforeCount = 0;
        for (int i = 0; i < defineIndex; i++) {
            allBeforeCount += (int) this.getModel().getValue("inputcount", i);
        }
        return allBeforeCount;
    }


    /* 计算报价定义行对应的录入行数：
     * 即期、远期均为指定且日期轴非空：日期轴点数+1
     * 即期指定、远期非指定：1
     * 即期交叉、远期非指定：0
     * 其他：日期轴点数
     * */
    private int calCount(int size, String spotMethod, String forwardMethod) {
        // Worked numbers with a five-point axis: specify and specify give 6 (Spot plus five
        // points); specify spot with another forward method gives 1; cross spot with a non-specify
        // forward gives 0; cross spot with specify forward keeps 5. Specify and specify with an
        // empty axis fall through every branch and give 0, not even a Spot row.
        if (size != 0 && CalMethodEnum.specify.getValue().equals(spotMethod) && CalMethodEnum.specify.getValue().equals(forwardMethod)) {
            size++;
        } else if (CalMethodEnum.specify.getValue().equals(spotMethod) && !CalMethodEnum.specify.getValue().equals(forwardMethod)) {
            size = 1;
        } else if (CalMethodEnum.crossExRate.getValue().equals(spotMethod) && !CalMethodEnum.specify.getValue().equals(forwardMethod)) {
            size = 0;
        }
        return size;
    }

    /**
     * @param index           行号
     * @param inputCount      当前行数
     * @param pointColl       远期轴
     * @description 根据配置的即期和远期计算方式，计算每行分录中对应的期限点
     */
    private String calTerm(int index, int inputCount, DynamicObjectCollection pointColl) {
        // 1.如果远期轴为空，则期限点为即期
        // 2.如果行数等于1，则期限点为即期
        if (pointColl == null || inputCount == 1) {
            return "Spot";
        }
        String term = "";
        // With axis [1M, 3M]: a count of 3 gives Spot, 1M, 3M, the points shifted by one behind
        // Spot; a count of 2 gives 1M, 3M.
        if (inputCount > pointColl.size()) {
            //即期和远期都配置了计算方式
            if (index == 0) {
                term = "Spot";
            } else {
                term = pointColl.get(index - 1).getString("point");
            }
        } else if (pointColl.size() == inputCount) {
            //如果行数和远期点数相等，取对应行的远期点
            term = pointColl.get(index).getString("point");
        } else {
            //其他情况，直接取当前行的远期点
            term = pointColl.get(index).getString("point");
        }
        return term;
    }

    /**
     * @param inputColl 汇率报价录入数据集合
     * @return 定义完成后的行数据集合
     * @description 将传入进来的录入集合转换成行集合，以便添加行时填充值
     */
    private ArrayList<Map<String, Object>> transToDataMap(DynamicObjectCollection inputColl) {
        // Only these nine fields go into the maps used to refill the input entry.
        ArrayList<Map<String, Object>> dataMap = new ArrayList<>(inputColl.size());
        for (DynamicObject inputRow : inputColl) {
            HashMap<String, Object> row = new HashMap<>(8);
            row.put("input_quotetype", inputRow.get("input_quotetype"));
            row.put("term", inputRow.get("term"));
            row.put("date", inputRow.get("date"));
            row.put("buyprice", inputRow.get("buyprice"));
            row.put("buypoints", inputRow.get("buypoints"));
            row.put("sellprice", inputRow.get("sellprice"));
            row.put("sellpoints", inputRow.get("sellpoints"));
            row.put("midprice", inputRow.get("midprice"));
            row.put("midpoints", inputRow.get("midpoints"));
            dataMap.add(row);
        }
        return dataMap;
    }

    /**
     * Collects one-based numbers of define rows that cannot yield input rows: no pair; no date
     * axis while the forward method is not none; or, when an axis exists, forward method specify
     * with a blank forward quotation. Example: rows 1 and 3 of three failing give "1,3".
     */
    private void showTips() {
        StringBuilder sb = new StringBuilder();
        int count = this.getModel().getEntryRowCount("define");
        for (int i = 0; i < count; i++) {
            boolean valid = true;
            if (EmptyUtil.isEmpty(this.getModel().getValue("quotetype", i))) {
                sb.append(i + 1);
                valid = false;
            } else if (EmptyUtil.isEmpty(this.getModel().getValue("dateaxis", i))) {
                String forwardMethod = (String) this.getModel().getValue("fowardmethod", i);
                if (!CalMethodEnum.none.getValue().equals(forwardMethod)) {
                    sb.append(i + 1);
                    valid = false;
                }
            } else if (CalMethodEnum.specify.getValue().equals(this.getModel().getValue("fowardmethod", i))) {
                if (StringUtils.isBlank(this.getModel().getValue("fowardquotation", i))) {
                    sb.append(i + 1);
                    valid = false;
                }
            }
            if (i < count - 1 && !valid) {
                sb.append(",");
            }
        }
        String seqString = sb.toString();
        if (EmptyUtil.isNoEmpty(seqString)) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行定义【货币对报价方式】、【远期汇率录入方式】或【远期汇率日期轴】为空，无法生成对应报价录入行。",
                    "ForexQuoteEdit_6", "tmc-md-formplugin", new Object[0]), seqString));
        }
    }

    /**
     * @param isPrice true:买入卖出都为汇率价，false:买入卖出为掉期点
     * @description 根据买入卖出输入框计算中间的值，并进行精度处理，中间值为买入值+卖出值的平均值
     */
    private void calMidData(boolean isPrice, int rowIndex) {
        // The middle value is the mean of buy and sell at scale 10, half up; buy 6.5 and sell 6.6
        // give 6.5500000000.
        BigDecimal buyAmount = isPrice ? (BigDecimal) this.getModel().getValue("buyprice", rowIndex)
                : (BigDecimal) this.getModel().getValue("buypoints", rowIndex);
        BigDecimal sellAmount = isPrice ? (BigDecimal) this.getModel().getValue("sellprice", rowIndex)
                : (BigDecimal) this.getModel().getValue("sellpoints", rowIndex);
        String midField = isPrice ? "midprice" : "midpoints";
        this.getModel().setValue(midField, buyAmount.add(sellAmount).divide(new BigDecimal("2"), 10, BigDecimal.ROUND_HALF_UP), rowIndex);
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        // Only these six fields are checked before their typed value reaches the model.
        Control source = (Control) e.getSource();
        String key = source.getKey();
        if ("buyprice".equals(key)
                || "sellprice".equals(key)
                || "date".equals(key)
                || "buypoints".equals(key)
                || "sellpoints".equals(key)
                || "issuetime".equals(key)) {
            verifyInput(key, e);
        }
    }

    /**
     * @param key 字段标识
     * @param e   保证输入正确性，不正确清空且提示；包括：
     *            1. 相同期限下买入卖出远期汇率或远期掉期点输入错误
     *            2. 日期字段本期日期必须在上期日期和下期日期之间
     */
    private void verifyInput(String key, BeforeFieldPostBackEvent e) {
        // Point checks go through validatePoint; price checks only warn when buy exceeds a
        // non-zero sell, e.g. buy 7.2 with sell 7.1 warns and sell 0 does not, and the value is
        // still posted.
        BigDecimal buyAmount,sellAmount;
        switch (key) {
            //相同起息日的远期掉期点买入价不能大于卖出价
            case "buypoints":
                // Posted values arrive as text, so they are parsed into BigDecimal, an empty value
                // counting as zero.
                BigDecimal buyPoints = e.getValue() == null ? BigDecimal.ZERO : new BigDecimal((String) e.getValue());
                BigDecimal sellPoints = (BigDecimal) this.getModel().getValue("sellpoints");
                validatePoint(buyPoints, sellPoints);
                break;
            case "sellpoints":
                buyPoints = (BigDecimal) this.getModel().getValue("buypoints");
                sellPoints = e.getValue() == null ? BigDecimal.ZERO : new BigDecimal((String) e.getValue());
                validatePoint(buyPoints, sellPoints);
                break;
            //相同期限的远期即期汇率买入价不能大于卖出价
            case "buyprice":
                buyAmount = e.getValue() == null ? BigDecimal.ZERO : new BigDecimal((String) e.getValue());
                sellAmount = (BigDecimal) this.getModel().getValue("sellprice");
                if (buyAmount.compareTo(sellAmount) > 0 && BigDecimal.ZERO.compareTo(sellAmount) != 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("买入价大于卖出价，数据错误。",
                            "ForexQuoteEdit_18", "tmc-md-formplugin", new Object[0]), 3000);
                }
                break;
            case "sellprice":
                buyAmount = (BigDecimal) this.getModel().getValue("buyprice");
                sellAmount = e.getValue() == null ? BigDecimal.ZERO : new BigDecimal((String) e.getValue());
                if (buyAmount.compareTo(sellAmount) > 0 && BigDecimal.ZERO.compareTo(sellAmount) != 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("买入价大于卖出价，数据错误。",
                            "ForexQuoteEdit_18", "tmc-md-formplugin", new Object[0]), 3000);
                }
                break;
            case "date":
                int rowIndex = e.getRowIndex();
                String dateStr = (String) e.getValue();
                if (dateStr == null) {
                    break;
                }
                Date date = TcDateUtils.stringToDate(dateStr, "yyyy-MM-dd");

                String quoteType = (String) this.getModel().getValue("input_quotetype", rowIndex);
                // A row opens its pair's block when it is the first row or follows a row of
                // another pair; only that row gets the Spot window check.
                if (rowIndex == 0 || !quoteType.equals(this.getModel().getValue("input_quotetype", rowIndex - 1))) {
                    // SPOT日期在0,1,2工作日内校验
                    DynamicObjectCollection workCalendar = getModel().getEntryEntity("define").stream()
                            .filter(row -> quoteType.equals(row.getString("quotetype"))).findFirst().get().getDynamicObjectCollection("workcalendar");
                    Date issueTime = (Date) this.getModel().getValue("issuetime", rowIndex);
                    // The latest allowed Spot date is the issue time plus two working days; a Spot
                    // date after it or before the issue time is refused.
                    Date maxSpotDate = TradeBusinessHelper.callSettleDelayDate(workCalendar, issueTime, 2);
                    if ("Spot".equals(this.getModel().getValue("term", rowIndex))
                            && (maxSpotDate.before(date) || TcDateUtils.getDataFormat(issueTime, true).after(date))) {
                        setCancelAndTip(e, ResManager.loadKDString("Spot行输入的日期必须在录入的发布日+0,1,2个工作日内。",
                                "ForexQuoteEdit_30", "tmc-md-formplugin", new Object[0]), "date");
                    }

                    // 校验后一行
                    Date nextDate = rowIndex == this.getModel().getEntryRowCount("quoteinput") - 1 ? null
                            : (Date) this.getModel().getValue("date", rowIndex + 1);
                    if (nextDate != null && !nextDate.after(date) && quoteType.equals(this.getModel().getValue("input_quotetype", rowIndex + 1))) {
                        setCancelAndTip(e, ResManager.loadKDString("输入的日期必须小于下一日期。",
                                "ForexQuoteEdit_32", "tmc-md-formplugin", new Object[0]), "date");
                    }
                    break;
                }
                // Inside a block the new date must lie strictly between the previous and next
                // dates; on the block's last row only the previous date is checked.
                if (rowIndex != this.getModel().getEntryRowCount("quoteinput") - 1
                        && quoteType.equals(this.getModel().getValue("input_quotetype", rowIndex + 1))) {
                    Date preDate = (Date) this.getModel().getValue("date", rowIndex - 1);
                    Date nextDate = (Date) this.getModel().getValue("date", rowIndex + 1);
                    if (preDate != null && !date.after(preDate)) {
                        setCancelAndTip(e, ResManager.loadKDString("输入的日期必须大于上一日期。",
                                "ForexQuoteEdit_31", "tmc-md-formplugin", new Object[0]), "date");
                    }
                    if (nextDate != null && !nextDate.after(date)) {
                        setCancelAndTip(e, ResManager.loadKDString("输入的日期必须小于下一日期。",
                                "ForexQuoteEdit_32", "tmc-md-formplugin", new Object[0]), "date");
                    }
                } else {
                    Date preDate = (Date) this.getModel().getValue("date", rowIndex - 1);
                    if (preDate != null && !date.after(preDate)) {
                        setCancelAndTip(e, ResManager.loadKDString("输入的日期必须大于上一日期。",
                                "ForexQuoteEdit_31", "tmc-md-formplugin", new Object[0]), "date");
                    }
                }
                break;
            case "issuetime":
                // An empty issue time is refused and the field redrawn, since every computed date
                // starts from it.
                if (EmptyUtil.isEmpty(e.getValue())) {
                    e.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("发布时间不能为空。",
                            "ForexQuoteEdit_33", "tmc-md-formplugin", new Object[0]));
                    this.getView().updateView("issuetime");
                }
                break;
            default:
        }
    }

    private void validatePoint(BigDecimal buyPoints, BigDecimal sellPoints) {
        if (!EmptyUtil.isAnyoneEmpty(buyPoints, sellPoints)) {
            // Finds the Spot row of the current row's pair that has both prices; without it
            // nothing is checked.
            Optional<DynamicObject> first = getModel().getEntryEntity("quoteinput").stream().filter(row -> this.getModel().getValue("input_quotetype").equals(row.getString("input_quotetype")) && "Spot".equals(row.getString("term")) && EmptyUtil.isNoEmpty(row.get("buyprice")) && EmptyUtil.isNoEmpty(row.get("sellprice"))).findFirst();
            if (!first.isPresent()) {
                return;
            }
            DynamicObject spotRow = first.get();
            // Spot buy plus buy points divided by Constants.TEN_THOUSAND is compared with spot
            // sell plus sell points divided likewise, and a higher buy side only raises a tip; the
            // post is not cancelled.
            if (spotRow.getBigDecimal("buyprice").add(buyPoints.divide(Constants.TEN_THOUSAND))
                    .compareTo(spotRow.getBigDecimal("sellprice").add(sellPoints.divide(Constants.TEN_THOUSAND))) > 0) {
                this.getView().showTipNotification(ResManager.loadResFormat("{0}在{1}期限的买入价大于卖出价，请检查。",
                        "ForexQuoteEdit_0", "tmc-md-formplugin", new Object[]{this.getModel().getValue("input_quotetype"), this.getModel().getValue("term")}), 3000);
            }

        }
    }


    /**
     * Cancels the post-back, shows the tip and redraws the field on the current input row so the
     * refused text gives way to the model value.
     */
    private void setCancelAndTip(BeforeFieldPostBackEvent e, String tipMsg, String key) {
        e.setCancel(true);
        this.getView().showTipNotification(tipMsg);
        this.getView().updateView(key, this.getModel().getEntryCurrentRowIndex("quoteinput"));
    }
}
