/*
 * Builds the three derived grids of a forex quote bill from what the user types: definition rows
 * in "define" and market rows in "quoteinput" become dated prices in "quoteoutput", and those are
 * interpolated along a chosen date axis into "quoteview". The output grid is rebuilt only while
 * the page cache flag "ismodify" is "true". It is rebuilt when the custom save runs, when its tab
 * is opened, and after an import. The view grid reads output rows, so the output must exist before
 * the view is built. An import snapshots the bill first, so that it can save the imported data as
 * a history bill and then put the old data back.
 */
package kd.tmc.md.formplugin.forex;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.AdjustMethodEnum;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.YieldCurveHelper;
import kd.tmc.fbp.common.helper.business.TradeBusinessHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.fbp.common.util.TermUtils;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;
import kd.tmc.md.common.enums.CalMethodEnum;
import kd.tmc.md.common.enums.DateRuleEnum;

/**
 * 
 * 汇率报价页面对报价页增删改逻辑处理
 *
 */
public class ForexQuoteOutAndViewPlugin extends AbstractTmcBillEdit implements ItemClickListener, TabSelectListener {
	
	/**
	 * Used for the timing line written by genViewEntry and for the warning when no output row
	 * matches a pair and term.
	 */
	private static final Log logger= LogFactory.getLog(ForexQuoteOutAndViewPlugin.class);

	/**
	 * Deep clone of the bill made in beforeImportData; revertModel and intoForexQuoteH read it, so
	 * it is null until an import has started.
	 */
	private DynamicObject billModel;
	/**
	 * Operation key that beforeDoOperation checks, validating and regenerating the output grid
	 * before the save goes on.
	 */
	private static final String OP_KEY_CUSTOM_SAVE = "customsave";
	
	/**
	 * Action id given to the date picker's close callback; closedCallBack acts only on events that
	 * carry this id.
	 */
	private static final String CALLBACKID_DATE_FORM = "callbackid_date_form";
	
	/**
	 * Yield line objects keyed by primary key, filled by loadMdYieldLineFromCache; nothing in this
	 * class clears it, so it lasts as long as the plugin instance.
	 */
	private Map<Object, DynamicObject> mdYieldLineCache = new HashMap<>();
	//键值:mdyieldlineid+referdate.getTime()
	private Map<String, Object[]> dateListCache = new HashMap<>();
	
	/**
	 * The tab listener is attached only when the "tabap" control exists; btninsertdate gets both a
	 * click listener and an item click listener.
	 */
	@Override
	public void registerListener(EventObject e) {
		Tab tabap = (Tab) this.getView().getControl("tabap");
        
        if (tabap != null) {
        	tabap.addTabSelectListener(this);
        }
        this.addClickListeners("btninsertdate");
        this.addItemClickListeners("btninsertdate");
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// Validation and regeneration run only for the custom save key; all other operations pass
		// through untouched.
		FormOperate source = (FormOperate) args.getSource();
		
		// 自定义保存按钮
		if (OP_KEY_CUSTOM_SAVE.equals(source.getOperateKey())) { 
			// validate returns true when something is missing, so true here cancels the save after
			// the tip has been shown.
			if(validate()) {
				args.setCancel(true);
				return;
			}
			// Rebuilding the output grid before the save goes on keeps the stored output rows in
			// step with the current definition and input rows.
			genOutputEntry();
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		//生成报价页汇率数据
		switch (afterDoOperationEventArgs.getOperateKey()) {
		case "enable":
		case "disable":
			// After enable or disable the view is rebuilt without the duplicate-date tip, and the
			// dirty flag is then cleared so that this rebuild alone does not count as an unsaved
			// change.
			genViewEntry(false);
			this.getModel().setDataChanged(false);
		break;
		case "insertdate":
			// Opens the date picker as a modal; the date it returns comes back through
			// closedCallBack under CALLBACKID_DATE_FORM.
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("md_forexquote_date");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setStatus(OperationStatus.EDIT);
			CloseCallBack closeCallBack = new CloseCallBack(this, CALLBACKID_DATE_FORM);
			showParameter.setCloseCallBack(closeCallBack);
			this.getView().showForm(showParameter);
		break;
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		//插入日期
		if (CALLBACKID_DATE_FORM.equals(closedCallBackEvent.getActionId())) {
            // A null return value, as when the picker is closed without a choice, inserts nothing.
            if (null != closedCallBackEvent.getReturnData()) {
                Date date = (Date) closedCallBackEvent.getReturnData();
                insertDataIntoViewPage(date);
            }
        }
	}
	
	@Override
	public void tabSelected(TabSelectEvent e) {
		// Opening the view tab rebuilds every view row and shows the tip if rows with duplicate
		// dates are dropped.
		if(e.getTabKey().equals("viewpage")) {
			//核对发生变更则重新生成报价页一二页签相关汇率
			genViewEntry(true);
		}
		else if(e.getTabKey().equals("quoteoutputpage")) {
			// When input is incomplete the output tab keeps its current rows and the tip from
			// validate stays on screen.
			if(validate())
				return;
			//防止用户切换至未保存的报价显示页面，导致视图层的临时报价和当前单据的报价信息不同问题
			genOutputEntry();
			// When any buy price exceeds its sell price, all output rows are removed so that no
			// inconsistent quotes are shown; genOutputEntry has already set "ismodify" back to
			// "false", so a later genOutputEntry rebuilds only after the flag is set to "true"
			// again.
			if (!validatePrice()){
				this.getModel().deleteEntryData("quoteoutput");
				return;
			}
		}
	}

	/**
	 * 报价校验: 买卖价格不能出现买入价大于卖出价
	 * @return
	 */
	private boolean validatePrice(){
		// Collects, per quote type and in order of first appearance, the terms whose buy price
		// exceeds the sell price; Today rows and rows missing either price are skipped, and the
		// method returns false after showing the tip.
		Map<String, List<String>> map = new LinkedHashMap<>();
		for(int i = 0;i<this.getModel().getEntryRowCount("quoteoutput");i++){
			if("Today".equals(this.getModel().getValue("output_term", i))){
				continue;
			}
			if(EmptyUtil.isAnyoneEmpty(this.getModel().getValue("output_buyprice", i), this.getModel().getValue("output_sellprice", i))){
				continue;
			}
			if(((BigDecimal)this.getModel().getValue("output_buyprice", i)).compareTo((BigDecimal)this.getModel().getValue("output_sellprice", i))>0){
				map.computeIfAbsent((String)this.getModel().getValue("output_quotetype", i), k-> new ArrayList<>());
				map.get(this.getModel().getValue("output_quotetype", i)).add((String)this.getModel().getValue("output_term", i));
			}
		}
		if(!map.isEmpty()){
			// max is the last list index shown, so at most ten terms appear per quote type.
			int max = 9;
			StringBuilder errorMsgBuilder = new StringBuilder();
			for(Map.Entry<String, List<String>> entry : map.entrySet()){
				StringBuilder itemsBuilder = new StringBuilder();
				List<String> items = entry.getValue();
				// Terms are joined with "、", with a space before the first and after the last one
				// shown; with 12 bad terms, indices 0 to 9 are listed and "... " follows.
				for(int i = 0; i< items.size() &&i<=max;i++){
					if(i == 0){
						itemsBuilder.append(" ");
					}
					itemsBuilder.append(items.get(i));
					if(i == max || i == items.size() - 1){
						itemsBuilder.append(" ");
					}else{
						itemsBuilder.append("、");
					}
				}
				if(items.size() > max + 1){
					itemsBuilder.append("... ");
				}
				errorMsgBuilder.append(ResManager.loadResFormat("{0}期限为 {1} 的买入价大于卖出价，数据错误。", "ForexQuoteOutAndViewPlugin_1", "tmc-md-formplugin",
						new Object[] { entry.getKey(), itemsBuilder.toString() }));
				errorMsgBuilder.append("\n");
			}
			// One message line per quote type, shown for 1500 ms.
			this.getView().showTipNotification(errorMsgBuilder.toString(),1500);
			return false;
		}
		return true;
	}

	@Override
	public void beforeImportData(BeforeImportDataEventArgs e) {
		// The snapshot is a deep clone, because the import is about to overwrite the entity itself.
		DynamicObject dataEntity = getModel().getDataEntity();// 保存旧数据
		billModel = (DynamicObject) OrmUtils.clone(dataEntity, dataEntity.getDataEntityType(), true, false);
		
		// The snapshot is taken before the import service sees the event, so billModel holds the
		// bill as it was before any import change.
		ForexQuoteImportService forexQuoteImportService = new ForexQuoteImportService();
		forexQuoteImportService.beforeImportData(e);
	}
	
	@Override
	public void afterImportData(ImportDataEventArgs e) {
		//移除已有主键的行，仅保留导入的新行
		getModel().getEntryEntity("define").removeIf(define->{return EmptyUtil.isNoEmpty(define.getPkValue());});
		getModel().getEntryEntity("quoteinput").removeIf(input->{return EmptyUtil.isNoEmpty(input.getPkValue());});
		// seq must run 1..n in row order. genInputSeqMap and fillYieldCurveForward use seq - 1 as a
		// row index.
		resetSeq("define");
		resetSeq("quoteinput");
		
		// Without this flag genOutputEntry would return at once and the imported rows would get no
		// output.
		getPageCache().put("ismodify", "true");
		genOutputEntry();
		// When the history flag is on, the imported data is saved as a separate history bill
		// first, and the form then goes back to the snapshot; a null flag value fails the cast to
		// boolean.
		if((boolean) getModel().getValue("issavehistorytip")) {
			intoForexQuoteH();
			//还原导入前的单据数据
			revertModel();
		}
		
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propName = e.getProperty().getName();
		//切换日期轴
		if(propName.equals("view_dateaxis")) {
			// Only view_dateaxis triggers a rebuild here; view rows are regenerated against the
			// newly chosen axis with the duplicate-date tip.
			genViewEntry(true);
		}
		
	}
	
	// 还原导入前的单据数据
	private void revertModel() {
		// Restores the header fields and the define, quoteinput and quoteoutput grids from the
		// import snapshot, renumbering seq from 1; only the listed columns are copied, and
		// quoteview is not restored. beforeImportData must have run first.
		this.getModel().setValue("billno", billModel.get("billno"));
		this.getModel().setValue("issuezone", billModel.get("issuezone"));
		this.getModel().setValue("issuetime", billModel.get("issuetime"));
		this.getModel().setValue("desc", billModel.get("desc"));

		// 1.复原基础行数据
		// 1.1 清除定义页
		this.getModel().deleteEntryData("define");
		// Rows are added straight to the collection returned after the delete, with seq set by
		// hand, so the row order of the snapshot is kept.
		DynamicObjectCollection define = this.getModel().getEntryEntity("define");
		int seq = 1;
		for (DynamicObject defineRow : billModel.getDynamicObjectCollection("define")) {
			DynamicObject defineObj = define.addNew();
			defineObj.set("seq", seq);
			copyColumns(defineObj, defineRow, "quotetype", "spotmethod", "dateaxis", "fowardmethod", "fowardquotation",
					"workcalendar", "dateadjustmethod", "spotdelay", "rateaccuracy", "midcurrency", "lcuryieldcurve",
					"rcuryieldcurve", "daterule");
			seq++;
		}
		// 1.2 清除汇率录入页
		this.getModel().deleteEntryData("quoteinput");
		DynamicObjectCollection input = this.getModel().getEntryEntity("quoteinput");
		seq = 1;
		for (DynamicObject inputRow : billModel.getDynamicObjectCollection("quoteinput")) {
			DynamicObject inputObj = input.addNew();
			inputObj.set("seq", seq);
			copyColumns(inputObj, inputRow, "input_quotetype", "term", "date", "buyprice", "buypoints", "sellprice",
					"sellpoints", "midprice", "midpoints");
			seq++;
		}
		// 1.3 清除报价输出页
		this.getModel().deleteEntryData("quoteoutput");
		DynamicObjectCollection output = this.getModel().getEntryEntity("quoteoutput");
		seq = 1;
		for (DynamicObject outputRow : billModel.getDynamicObjectCollection("quoteoutput")) {
			DynamicObject outputObj = output.addNew();
			outputObj.set("seq", seq);
			copyColumns(outputObj, outputRow, "output_quotetype", "output_term", "output_date", "output_buyprice",
					"output_sellprice", "output_midprice");
			seq++;
		}

	}
	
	//新增单据并保存数据到历史页面
	private void intoForexQuoteH() {
		// The entity type is taken from a freshly created md_forexquote_h object, and a separate
		// object of that type is filled and saved.
		DynamicObjectType forexQuoteHType = BusinessDataServiceHelper.newDynamicObject("md_forexquote_h")
				.getDynamicObjectType();
		DynamicObject forexQuoteH = new DynamicObject(forexQuoteHType);
		// The history bill is saved already in audited status and enabled, with a copy of the
		// current header fields.
		forexQuoteH.set("billstatus", TcBillStatusEnum.AUDIT.getValue());
		forexQuoteH.set("enable", "1");
		forexQuoteH.set("billno", this.getModel().getValue("billno"));
		forexQuoteH.set("issuezone", this.getModel().getValue("issuezone"));
		forexQuoteH.set("issuetime", this.getModel().getValue("issuetime"));
		forexQuoteH.set("desc", this.getModel().getValue("desc"));

		// 1.定义页
		DynamicObjectCollection defineEntry = (DynamicObjectCollection) forexQuoteH.get("define");
		int seq = 1;
		// Copies the current, already imported, grids; afterImportData calls this before
		// revertModel for that reason.
		for (DynamicObject defineRow : this.getModel().getEntryEntity("define")) {
			DynamicObject defineObj = defineEntry.addNew();
			defineObj.set("seq", seq);
			copyColumns(defineObj, defineRow, "quotetype", "spotmethod", "dateaxis", "fowardmethod", "daterule",
					"fowardquotation", "workcalendar", "dateadjustmethod", "spotdelay", "rateaccuracy", "midcurrency",
					"lcuryieldcurve", "rcuryieldcurve");
			seq++;
		}
		// 2.录入页
		DynamicObjectCollection inputEntry = (DynamicObjectCollection) forexQuoteH.get("quoteinput");
		seq = 1;
		for (DynamicObject inputRow : this.getModel().getEntryEntity("quoteinput")) {
			DynamicObject inputObj = inputEntry.addNew();
			inputObj.set("seq", seq);
			copyColumns(inputObj, inputRow, "input_quotetype", "term", "date", "buyprice", "buypoints", "sellprice",
					"sellpoints", "midprice", "midpoints");
			seq++;
		}
		// 3.输出页
		DynamicObjectCollection outputEntry = (DynamicObjectCollection) forexQuoteH.get("quoteoutput");
		seq = 1;
		for (DynamicObject outputRow : this.getModel().getEntryEntity("quoteoutput")) {
			DynamicObject outputObj = outputEntry.addNew();
			outputObj.set("seq", seq);
			copyColumns(outputObj, outputRow, "output_quotetype", "output_term", "output_date", "output_buyprice",
					"output_sellprice", "output_midprice");
			seq++;
		}
		// Links the history bill to the bill that was open before the import through the
		// snapshot's primary key.
		forexQuoteH.set("sourcebillid", billModel.getPkValue());
		SaveServiceHelper.save(new DynamicObject[] { forexQuoteH });
	}

	/**
	 * Copies each named value from source to target by the same key; both rows must define every
	 * key passed.
	 */
	private void copyColumns(DynamicObject target, DynamicObject source, String... keys) {
		for (String key : keys) {
			target.set(key, source.get(key));
		}
	}
	
	/**
	 * Renumbers seq as 1, 2, 3 and so on in the grid's current row order.
	 */
	private void resetSeq(String entryKey) {
		int i = 1;
		for(DynamicObject entryRow:this.getModel().getEntryEntity(entryKey)) {
			entryRow.set("seq", i);
			i++;
		}
	}
	
	/**
	 * 校验是否录入完成
	 * @return 是否存在待输入项
	 */
	private boolean validate() {
		// Returns true when there is a problem, the reverse of the usual sense; all messages are
		// gathered first and then shown together for 2500 ms.
		StringBuilder tipMsg = new StringBuilder();
		// 校验定义页中的关键信息
		DynamicObjectCollection defineRows = this.getModel().getEntryEntity("define");
		for (int rowIndex = 0; rowIndex < defineRows.size(); rowIndex++) {
			// Holds display names of empty columns for one define row, so each name is listed once
			// per row.
			Set<String> nullColumnNames = new HashSet<>(1);
			DynamicObject defineRow = defineRows.get(rowIndex);

			String spotMethod = defineRow.getString("spotmethod");
			String forwardMethod = defineRow.getString("fowardmethod");

			// 远期计算方式为指定汇率
			if (forwardMethod.equals(CalMethodEnum.specify.getValue())) {
				Set<String> set = validateMustInput(rowIndex, "fowardquotation", "dateaxis");
				if (set != null) {
					nullColumnNames.addAll(set);
				}
			}
			// 远期计算方式为交叉汇率
			else if (forwardMethod.equals(CalMethodEnum.crossExRate.getValue())) {
				Set<String> set = validateMustInput(rowIndex, "dateaxis");
				if (set != null) {
					nullColumnNames.addAll(set);
				}
			}
			//远期计算方式为收益率曲线推算
			else if (forwardMethod.equals(CalMethodEnum.ycDeduction.getValue())) {
				Set<String> set = validateMustInput(rowIndex,"rcuryieldcurve","lcuryieldcurve", "dateaxis");
				if (set != null) {
					nullColumnNames.addAll(set);
				}
			}
			// 现货或远期为交叉汇率，中间币种必填
			if (spotMethod.equals(CalMethodEnum.crossExRate.getValue())
					|| forwardMethod.equals(CalMethodEnum.crossExRate.getValue())) {
				Set<String> set = validateMustInput(rowIndex, "midcurrency");
				if (set != null) {
					nullColumnNames.addAll(set);
				}
			}
			if (!nullColumnNames.isEmpty()) {
				// Row numbers in the message are one-based (rowIndex + 1).
				tipMsg.append(String.format(ResManager.loadKDString("第%1$s行定义%2$s为空，无法生成对应报价输出行。",
						"ForexQuoteOutAndViewPlugin_28", "tmc-md-formplugin", new Object[0]), rowIndex + 1,
						String.join("、", nullColumnNames)));
				tipMsg.append("\n");
			}
		}
		// 校验汇率输入页
		DynamicObjectCollection inputRows = this.getModel().getEntryEntity("quoteinput");
		for (int rowIndex = 0; rowIndex < inputRows.size(); rowIndex++) {
			DynamicObject inputRow = inputRows.get(rowIndex);
			// An input row counts as complete when all three prices or all three points are filled
			// and its date is set; for example, with buy price filled, sell price empty and all
			// three points filled, the row passes.
			if ((EmptyUtil.isAnyoneEmpty(inputRow.get("buyprice"), inputRow.get("sellprice"), inputRow.get("midprice"))
					&& EmptyUtil.isAnyoneEmpty(inputRow.get("buypoints"), inputRow.get("sellpoints"),
							inputRow.get("midpoints")))
					|| !EmptyUtil.isNoEmpty(inputRow.get("date"))) {
				tipMsg.append(ResManager.loadResFormat("{0} {1} 行数据未录入完整。", "ForexQuoteOutAndViewPlugin_3", "tmc-md-formplugin",
						new Object[] { inputRow.get("input_quotetype"), inputRow.get("term") }));
				tipMsg.append("\n");
			}
		}

		String tipString = tipMsg.toString();
		if (EmptyUtil.isNoEmpty(tipString)) {
			getView().showTipNotification(tipString, 2500);
			return true;
		}
		return false;
	}

	/**
	 * Reads each column from the define grid at the given row index and returns the quoted display
	 * names of the empty ones, or null when none are empty, which is why callers test for null.
	 */
	private Set<String> validateMustInput(int index, String... columnKeys) {
		Set<String> set = null;
		for (String columnKey : columnKeys) {
			if (EmptyUtil.isEmpty(this.getModel().getValue(columnKey, index))) {
				// The display name comes from the define grid's item property, so only define
				// columns can be passed in.
				EntryProp defineProp = (EntryProp) this.getModel().getDataEntityType().getProperties().get("define");
				if (set == null) {
					set = new HashSet<String>(1);
				}
				set.add("“" + defineProp._collectionItemPropertyType.getProperty(columnKey).getDisplayName()
						.getLocaleValue() + "”");
			}
		}
		return set;
	}

	// 根据定义页以及输入页的变更生成汇率输出页
	private void genOutputEntry() {
		// The date-axis check runs on every call, even when nothing has changed, and throws before
		// any row is touched.
		validateDateAxis();
		if (!"true".equals(getPageCache().get("ismodify"))) {
			return;
		}
		DynamicObjectCollection defineColl = this.getModel().getEntryEntity("define");
		DynamicObjectCollection inputColl = this.getModel().getEntryEntity("quoteinput");
		// The output rows are cleared before the empty check, so an empty define or input grid
		// leaves no old output rows behind.
		this.getModel().deleteEntryData("quoteoutput");
		if (EmptyUtil.isAnyoneEmpty(defineColl, inputColl)) {
			getPageCache().put("ismodify", "false");
			return;
		}

		//生成汇率输出页
		genOutputEntry(defineColl, inputColl);

		// Rounding runs after every pair is filled, so cross rates that read other pairs' rows use
		// unrounded values.
		setScaleForOutputPageList();

		getPageCache().put("ismodify", "false");
	}

	private void validateDateAxis() {
		// Maps each quote type to its date axis; two define rows with the same quote type that
		// both have an axis make Collectors.toMap throw IllegalStateException.
		Map<String, DynamicObject> pair2dateAxisMap = getModel().getEntryEntity("define").stream()
				.filter(row -> EmptyUtil.isNoEmpty(row.get("dateaxis"))).collect(
						Collectors.toMap(row -> row.getString("quotetype"), row -> row.getDynamicObject("dateaxis")));
		if (pair2dateAxisMap.isEmpty()) {
			return;
		}
		Set<String> pairs = pair2dateAxisMap.keySet();
		// 按汇率对分组录入页的行
		Map<String, Set<DynamicObject>> pairGroupedMap = getModel().getEntryEntity("quoteinput").stream()
				.filter(row -> pairs.contains(row.getString("input_quotetype"))).collect(
						Collectors.groupingBy(row -> row.getString("input_quotetype"), Collectors.toSet()));
		//1.定义页和录入页对应汇率对都存在时，校验录入期限与日期轴轴点是否一致
		//2.录入页中不存在该汇率对的数据时，不做校验
		Set<String> changedDateAxisNumberSet = new HashSet<>(10);
		// The input terms of each pair, apart from Today and Spot, must match the axis points
		// exactly in both directions; for example, points {1M, 3M} against terms {1M, 6M} flag the
		// axis, and the set records its number once.
		for (Map.Entry<String, DynamicObject> e : pair2dateAxisMap.entrySet()) {
			String pair = e.getKey();
			DynamicObject dateAxis = e.getValue();
			// Pairs with no input rows are not checked.
			if (!pairGroupedMap.containsKey(pair))
				continue;
			Set<DynamicObject> rows = pairGroupedMap.get(pair);
			Set<String> terms = rows.stream().filter(row -> !"Today".equals(row.getString("term"))&& !"Spot".equals(row.getString("term"))).map(o -> o.getString("term"))
					.collect(Collectors.toSet());
			if (terms.isEmpty()) {
				continue;
			}
			Set<String> points = dateAxis.getDynamicObjectCollection("entrys").stream().map(row -> row.getString("point"))
					.collect(Collectors.toSet());
			for (String point : points) {
				if (!terms.contains(point)) {
					changedDateAxisNumberSet.add(dateAxis.getString("number"));
					break;
				}
			}
			for (String term : terms) {
				if (!points.contains(term)) {
					changedDateAxisNumberSet.add(dateAxis.getString("number"));
					break;
				}
			}
		}
		if (!changedDateAxisNumberSet.isEmpty()) {
			// All changed axes are reported in one exception, their numbers joined with "、".
			throw new KDBizException(
					ResManager.loadKDString(
							"日期轴“%s”的轴点数据已发生变化，请清空并重选此日期轴，或者切换成其他日期轴，或者还原该日期轴的轴点数据。",
							"ForexQuoteOutAndViewPlugin_5", "tmc-md-formplugin",
							new Object[] { String.join("、", changedDateAxisNumberSet) }));
		}
	}

	/**
	 * 根据选中日期取得对应报价页显示，类似于现货期限生成和插入期限
	 * @param date
	 */
	private void insertDataIntoViewPage(Date date) {
		//汇率对-顺序
		Map<String,Integer> map = new HashMap<>(8);
		// Maps each quote type to its definition row position; a later row with the same quote
		// type overwrites an earlier one, and a row without a pair is left out. sortViewPage
		// orders by this position.
		for(int i=0;i<getModel().getEntryEntity("define").size();i++) {
			// getEntryEntity is called again for each index; only the position of the row is kept.
			DynamicObject dynamicObject = getModel().getEntryEntity("define").get(i);
			if(EmptyUtil.isEmpty(dynamicObject.getString("quotetype"))) {
				continue;
			}
			map.put(dynamicObject.getString("quotetype"), i);
		}
		//汇率对-汇率位数
		Map<String, Integer> accuracyMap = new HashMap<>();
		for(DynamicObject dynamicObject:getModel().getEntryEntity("define")) {
			// A missing rate accuracy counts as zero decimal places.
			accuracyMap.put(dynamicObject.getString("quotetype"),dynamicObject.get("rateaccuracy") == null ? 0 : dynamicObject.getInt("rateaccuracy"));
		}
		//获取报价页所有行
        DynamicObjectCollection quoteViewPageList = getModel().getEntryEntity("quoteview");
        // The detached rows below take their type from row 0 of quoteview, so an empty view grid
        // stops the insert here.
        if(quoteViewPageList.size() == 0) {
        	return;
        }
		// For every pair with a forward method, builds one detached view row for the picked date
		// with a null term, its prices interpolated and rounded by generateViewPrice; HashMap
		// order is arbitrary, and sortViewPage fixes it.
		for(String quoteType:map.keySet()) {
			//若远期方式为None，则跳过该汇率对
			if(CalMethodEnum.none.getValue().equals(getForwardMethod(quoteType))) {
				continue;
			}
			DynamicObject row = new DynamicObject(quoteViewPageList.get(0).getDynamicObjectType());
			generateViewPrice(quoteType,0, date, row, accuracyMap);
			row.set("view_quotetype", quoteType);
			row.set("view_term", null);
			row.set("view_date", date);
			// The row is added straight to the collection; sortViewPage then rebuilds the grid
			// through the model with all rows in order.
			quoteViewPageList.add(row);
		}
		sortViewPage(map, quoteViewPageList);
	}
	
	/**
	 * Returns the forward method of the first define row whose quote type matches, or null when
	 * none does.
	 */
	private String getForwardMethod(String quoteType) {
		for(DynamicObject dynamicObject:getModel().getEntryEntity("define")) {
			if(quoteType.equals(dynamicObject.getString("quotetype"))) {
				return dynamicObject.getString("fowardmethod");
			}
		}
		return null;
	}

	//对页面信息排序
	private void sortViewPage(Map<String,Integer> map,DynamicObjectCollection quoteViewPageList) {
		// Sorts a clone by define position first and by calendar day second, then rebuilds
		// quoteview row by row through the model; every view row's quote type must be a key of
		// map, or map.get returns null and compareTo throws.
		DynamicObjectCollection copyList = (DynamicObjectCollection) quoteViewPageList.clone();
		copyList.sort((row1, row2) -> {
			//1.汇率对顺序
			int i = map.get(row1.getString("view_quotetype")).compareTo(map.get(row2.getString("view_quotetype")));
			if (i != 0)
				return i;
			//2.日期
			Date date1 = row1.getDate("view_date"),date2 = row2.getDate("view_date");
			if(TcDateUtils.isSameDay(date1, date2)) {
				return 0;
			}
			else
				return date1.after(date2) ? 1:-1;
		});
		// Deleting and recreating rows through setValue lets the model register each value, which
		// adding to the collection alone does not do.
		getModel().deleteEntryData("quoteview");
		for(DynamicObject dynamicObject:copyList) {
			int rowIndex = this.getModel().createNewEntryRow("quoteview");
			this.getModel().setValue("view_quotetype", dynamicObject.get("view_quotetype"), rowIndex);
			this.getModel().setValue("view_term", dynamicObject.get("view_term"), rowIndex);
			this.getModel().setValue("view_date", dynamicObject.get("view_date"), rowIndex);
			this.getModel().setValue("view_buyprice", dynamicObject.get("view_buyprice"), rowIndex);
			this.getModel().setValue("view_sellprice", dynamicObject.get("view_sellprice"), rowIndex);
			this.getModel().setValue("view_midprice", dynamicObject.get("view_midprice"), rowIndex);
		}
	}
	
	
	/**
	 * 生成维度为 币种、期限的输入行 索引Map
	 */
	private HashMap<String, Integer> genInputSeqMap(DynamicObjectCollection coll) {
		// Key is quote type and term joined with no separator, for example "USD/CNY" plus "1M"
		// giving "USD/CNY1M"; the value is the one-based seq, which callers turn into a row index
		// by subtracting 1, and a later duplicate key overwrites an earlier one.
		HashMap<String, Integer> seqMap = new HashMap<>(coll.size());
		for (DynamicObject inputRow : coll) {
			seqMap.put(inputRow.getString("input_quotetype") + inputRow.getString("term"), inputRow.getInt("seq"));
		}
		return seqMap;
	}
	
	/**
	 * 
	 * 将交叉汇率调整到汇率对尾部
	 */
	private LinkedList<DynamicObject> sortDefineList(DynamicObjectCollection defineColl) {
		// Puts rows using no cross rate first, in their original order, then cross-rate rows;
		// CalMethodEnum.valueOf needs the stored strings to be enum constant names.
		LinkedList<DynamicObject> normalList = new LinkedList<>();
		LinkedList<DynamicObject> crossList = new LinkedList<>();
		for (DynamicObject defineRow : defineColl) {
			CalMethodEnum spotEnum = CalMethodEnum.valueOf(defineRow.getString("spotmethod"));
			CalMethodEnum forwardEnum = CalMethodEnum.valueOf(defineRow.getString("fowardmethod"));
			// 1.交叉汇率不能直接进行下面的计算
			if (!(spotEnum == CalMethodEnum.crossExRate || forwardEnum == CalMethodEnum.crossExRate)) {
				normalList.add(defineRow);
				continue;
			}
			crossList.add(defineRow);
		}
		// 交叉汇率优先级问题
		for (int i = 0; i < crossList.size() - 1; i++) {
			for (int j = 0; j < crossList.size() - 1 - i; j++) {

				DynamicObject rowJ = crossList.get(j);
				DynamicObject rowJ_1 = crossList.get(j + 1);
				// Each cross-rate row needs a mid currency here; validate requires it before a
				// custom save.
				String midCurrencyNumber = rowJ.getDynamicObject("midcurrency").getString("number");

				String quoteType = rowJ_1.getString("quotetype");
				if (quoteType.contains(midCurrencyNumber)) {
					crossList.set(j, rowJ_1);
					crossList.set(j + 1, rowJ);
				}
			}
		}
		normalList.addAll(crossList);
		return normalList;
	}

	private void genOutputEntry(DynamicObjectCollection defineColl, DynamicObjectCollection inputColl) {
		// Definition rows are processed in dependency order so that fillCrossAmount finds its
		// legs' rows already filled in outIndexMap.
		LinkedList<DynamicObject> defineList = sortDefineList(defineColl);
		HashMap<String, Integer> inputSeqMap = genInputSeqMap(inputColl);
		// key:币种+期限 value:输出序号, 生成表头，记录下输出序号，后面填入字段时使用，避免大范围遍历
		HashMap<String, Integer> outIndexMap = new HashMap<>(defineList.size());
		// Declared outside the loop, but every axis-based pair overwrites it at its Spot row
		// before any later term uses it.
		Date spotDate = null;
		for (DynamicObject defineRow : defineList) {
			String quoteType = defineRow.getString("quotetype");
			DynamicObject dateAxis = defineRow.getDynamicObject("dateaxis");
			if (EmptyUtil.isAnyoneEmpty(quoteType)) {
				continue;
			}
			// Spot specified with forward none yields a single Spot row copied from the input
			// grid.
			if (CalMethodEnum.specify.getValue().equals(defineRow.getString("spotmethod"))
					&& CalMethodEnum.none.getValue().equals(defineRow.getString("fowardmethod"))) {
				this.genOutputSpotRow_specify(outIndexMap, inputSeqMap, defineRow);
				continue;
			}
			// 现货为交叉汇率且远期方式为None，只生成现货行
			else if (CalMethodEnum.crossExRate.getValue().equals(defineRow.getString("spotmethod"))
					&& CalMethodEnum.none.getValue().equals(defineRow.getString("fowardmethod"))) {
				this.genOutputSpotRow_crossExRate(outIndexMap, defineRow);
				continue;
			}
			// Pairs with no date axis and any other forward method get no output rows.
			if (!EmptyUtil.isAnyoneEmpty(dateAxis)) {
				boolean isSpecifyDate = DateRuleEnum.specify.getValue().equals(defineRow.getString("daterule"));
				// 日期规则为“指定日期”且录入页存在日期为空的行时，跳过该汇率对
				if (isSpecifyDate && existNullDateRow(quoteType)) {
					continue;
				}
				DynamicObjectCollection axisPoints = dateAxis.getDynamicObjectCollection("entrys");
				// 轴点行数外加 Today 和 Spot 两行
				int outputCount = axisPoints == null ? 0 : axisPoints.size() + 2;
				for (int i = 0; i < outputCount; i++) {
					// 期限---日期
					int rowIndex = getModel().createNewEntryRow("quoteoutput");
					getModel().setValue("output_quotetype", quoteType, rowIndex);
					String term = calTerm(i, axisPoints);
					getModel().setValue("output_term", term, rowIndex);
					// 对输出序号做一个保存
					outIndexMap.put(quoteType + term, rowIndex);
					// 指定日期时先取录入页的日期
					Date date = null;
					if (isSpecifyDate) {
						date = findDateFromInputRows(quoteType, term);
					}
					if (date == null) {
						// Covers both the non-specify rule and a specify term with no matching
						// input row; the date is then derived from issue time, the spot delay and
						// the term.
						date = calDate(i, term, defineRow, spotDate);
					}
					if (i == 1) {
						spotDate = date;// Spot 日期作为后续期限日期的计算基准
					}
					getModel().setValue("output_date", date, rowIndex);
				}
				// fillAmount finds this pair's rows as the last outputCount rows of quoteoutput,
				// so nothing may be appended in between.
				fillAmount(outputCount, inputSeqMap, defineRow, outIndexMap);
			}
		}
		// Duplicate dates within a pair are removed after all pairs are filled, and the tip is
		// shown.
		removeReduplicatedRowsForPage("quoteoutput", true);
	}

	private Date findDateFromInputRows(String quoteType, String term) {
		// The first input row matching pair and term supplies the date, which may itself be null.
		for (DynamicObject inputRow : getModel().getEntryEntity("quoteinput")) {
			if (quoteType.equals(inputRow.getString("input_quotetype"))
					&& term.equals(inputRow.getString("term"))) {
				return inputRow.getDate("date");
			}
		}
		return null;
	}

	/**
	 * 录入页中该汇率对是否存在日期为空的行
	 */
	private boolean existNullDateRow(String quoteType) {
		// Any input row of the pair with an empty date returns true.
		for (DynamicObject input : this.getModel().getEntryEntity("quoteinput")) {
			if (quoteType.equals(input.getString("input_quotetype"))
					&& EmptyUtil.isEmpty(input.getDate("date"))) {
				return true;
			}
		}
		return false;
	}

	private void copyOutputToView(String quoteType) {
		// Pairs that use the specify date rule copy their output rows to the view as they are, so
		// their view rows follow the output terms rather than the view date axis.
		for (DynamicObject output : this.getModel().getEntryEntity("quoteoutput")) {
			if (quoteType.equals(output.getString("output_quotetype"))) {
				int rowIndex = this.getModel().createNewEntryRow("quoteview");
				this.getModel().setValue("view_quotetype", quoteType, rowIndex);
				this.getModel().setValue("view_term", output.get("output_term"), rowIndex);
				this.getModel().setValue("view_date", output.get("output_date"), rowIndex);
				this.getModel().setValue("view_buyprice", output.get("output_buyprice"), rowIndex);
				this.getModel().setValue("view_sellprice", output.get("output_sellprice"), rowIndex);
				this.getModel().setValue("view_midprice", output.get("output_midprice"), rowIndex);
			}
		}
	}

	private void genOutputSpotRow_crossExRate(HashMap<String, Integer> outIndexMap, DynamicObject defineRow) {
		int rowIndex = getModel().createNewEntryRow("quoteoutput");
		String quoteType = defineRow.getString("quotetype");
		String term = "Spot";
		outIndexMap.put(quoteType + term, rowIndex);
		// The Spot date is issue time moved by the spot delay (zero when unset) over the row's
		// work calendar.
		Date spotDate = TradeBusinessHelper.callSettleDelayDate(
				defineRow.getDynamicObjectCollection("workcalendar"), (Date) this.getModel().getValue("issuetime"),
				defineRow.get("spotdelay") == null ? 0 : defineRow.getInt("spotdelay"));
		getModel().setValue("output_quotetype", defineRow.getString("quotetype"), rowIndex);
		getModel().setValue("output_term", term, rowIndex);
		getModel().setValue("output_date", spotDate, rowIndex);
		DynamicObject midCurrency = defineRow.getDynamicObject("midcurrency");
		// Without a mid currency the leg keys hold "null", no leg matches, and fillCrossAmount
		// throws.
		String midCurrencyNumber = midCurrency!=null? midCurrency.getString("number") : null;
		fillCrossAmount(outIndexMap, quoteType.split("/"), midCurrencyNumber, term, rowIndex);
	}

	/**
	 * 生成“现货行”
	 * 
	 * @param outIndexMap
	 * @param defineRow
	 */
	private void genOutputSpotRow_specify(HashMap<String, Integer> outIndexMap,
			HashMap<String, Integer> inputSeqMap, DynamicObject defineRow) {
		// The pair needs an input row with term Spot; without one the map lookup returns null and
		// unboxing throws NullPointerException.
		int rowIndex = getModel().createNewEntryRow("quoteoutput");
		String quoteType = defineRow.getString("quotetype");
		String term = "Spot";
		int inputRowIndex = inputSeqMap.get(quoteType + term) - 1;
		outIndexMap.put(quoteType + term, rowIndex);
		Date spotDate = TradeBusinessHelper.callSettleDelayDate(defineRow.getDynamicObjectCollection("workcalendar"),
				(Date) getModel().getValue("issuetime"),
				defineRow.get("spotdelay") == null ? 0 : defineRow.getInt("spotdelay"));
		getModel().setValue("output_quotetype", defineRow.getString("quotetype"), rowIndex);
		getModel().setValue("output_term", term, rowIndex);
		getModel().setValue("output_date", spotDate, rowIndex);
		getModel().setValue("output_buyprice", getModel().getValue("buyprice", inputRowIndex), rowIndex);
		getModel().setValue("output_sellprice", getModel().getValue("sellprice", inputRowIndex), rowIndex);
		getModel().setValue("output_midprice", getModel().getValue("midprice", inputRowIndex), rowIndex);
	}

	private void fillAmount(int outputCount, HashMap<String, Integer> inputSeqMap, DynamicObject defineRow,
			HashMap<String, Integer> outIndexMap) {
		CalMethodEnum spotEnum = CalMethodEnum.valueOf(defineRow.getString("spotmethod"));
		CalMethodEnum forwardEnum = CalMethodEnum.valueOf(defineRow.getString("fowardmethod"));
		// The pair's block is the tail of the grid: with 2 earlier rows and 5 new ones, allCount
		// is 7, Today sits at index 2, Spot at 3 and the axis points at 4 to 6.
		int allCount = getModel().getEntryRowCount("quoteoutput");
		int spotRowIndex = allCount - outputCount + 1;
		String quoteType = defineRow.getString("quotetype");
		boolean isPoint = "point".equals(defineRow.getString("fowardquotation"));
		DynamicObject midCurrency = defineRow.getDynamicObject("midcurrency");
		// An empty string rather than null is used as the mid currency when none is set.
		String midCurrencyNumber = midCurrency!=null? midCurrency.getString("number") : "";

		String term = (String) getModel().getValue("output_term", spotRowIndex);
		// Spot prices come from the Spot input row or from the cross legs; other spot methods
		// leave the Spot row empty.
		if (CalMethodEnum.specify == spotEnum) {
			int inputRowIndex = inputSeqMap.get(quoteType + term) - 1;
			getModel().setValue("output_buyprice", getModel().getValue("buyprice", inputRowIndex), spotRowIndex);
			getModel().setValue("output_sellprice", getModel().getValue("sellprice", inputRowIndex), spotRowIndex);
			getModel().setValue("output_midprice", getModel().getValue("midprice", inputRowIndex), spotRowIndex);
		} else if (CalMethodEnum.crossExRate == spotEnum) {
			fillCrossAmount(outIndexMap, quoteType.split("/"), midCurrencyNumber, term, spotRowIndex);
		}
		// 按现货与远期计算方式的组合填充其余行
		if ((spotEnum == CalMethodEnum.specify && forwardEnum == CalMethodEnum.specify)
				|| (spotEnum == CalMethodEnum.crossExRate && forwardEnum == CalMethodEnum.specify)) {
			fillSpecifiedForward(allCount, spotRowIndex, quoteType, inputSeqMap, isPoint);
		} else if ((spotEnum == CalMethodEnum.specify && forwardEnum == CalMethodEnum.ycDeduction)
				|| (spotEnum == CalMethodEnum.crossExRate && forwardEnum == CalMethodEnum.ycDeduction)) {
			fillYieldCurveForward(allCount, spotRowIndex, defineRow);
		} else if (spotEnum == CalMethodEnum.specify && forwardEnum == CalMethodEnum.crossExRate) {
			fillCrossForward(allCount, spotRowIndex, quoteType, outIndexMap, midCurrencyNumber);
		} else if (spotEnum == CalMethodEnum.crossExRate && forwardEnum == CalMethodEnum.crossExRate) {
			fillCrossSpotAndForward(allCount, spotRowIndex, quoteType, outIndexMap, midCurrencyNumber);
		}
	}

	// 远期汇率为指定汇率
	private void fillSpecifiedForward(int allCount, int spotRowIndex, String quoteType, HashMap<String, Integer> inputSeqMap,
			boolean isPoint) {
		// For each axis row, points mode adds the input points divided by 10,000 to the spot
		// price, and quote mode takes the input price as it is; for example, spot buy 7.1000 with
		// 25 buy points gives 7.1025.
		BigDecimal spotBuyPrice = (BigDecimal) this.getModel().getValue("output_buyprice", spotRowIndex);
		BigDecimal spotSellPrice = (BigDecimal) this.getModel().getValue("output_sellprice", spotRowIndex);
		BigDecimal spotMidPrice = (BigDecimal) this.getModel().getValue("output_midprice", spotRowIndex);
		for (int i = spotRowIndex + 1; i < allCount; i++) {
			String term = (String) getModel().getValue("output_term", i);
			// Each axis term needs an input row for the pair, which validateDateAxis checks
			// against the axis points.
			int inputRowIndex = inputSeqMap.get(quoteType + term) - 1;
			BigDecimal buyPrice;
			BigDecimal sellPrice;
			BigDecimal midPrice;
			if (isPoint) {
				buyPrice = spotBuyPrice.add(((BigDecimal) getModel().getValue("buypoints", inputRowIndex))
						.divide(Constants.TEN_THOUSAND, 10, BigDecimal.ROUND_HALF_UP));
				sellPrice = spotSellPrice.add(((BigDecimal) getModel().getValue("sellpoints", inputRowIndex))
						.divide(Constants.TEN_THOUSAND, 10, BigDecimal.ROUND_HALF_UP));
				midPrice = spotMidPrice.add(((BigDecimal) getModel().getValue("midpoints", inputRowIndex))
						.divide(Constants.TEN_THOUSAND, 10, BigDecimal.ROUND_HALF_UP));
			} else {// 报价
				buyPrice = (BigDecimal) getModel().getValue("buyprice", inputRowIndex);
				sellPrice = (BigDecimal) getModel().getValue("sellprice", inputRowIndex);
				midPrice = (BigDecimal) getModel().getValue("midprice", inputRowIndex);
			}
			getModel().setValue("output_buyprice", buyPrice, i);
			getModel().setValue("output_sellprice", sellPrice, i);
			getModel().setValue("output_midprice", midPrice, i);
			// 现货期限单独处理，需要往前赋值
			if (i == spotRowIndex + 1) {
				Date date1 = TcDateUtils.truncateDate((Date) getModel().getValue("output_date", i - 2));
				Date date2 = TcDateUtils.truncateDate((Date) getModel().getValue("output_date", i - 1));
				Date date3 = TcDateUtils.truncateDate((Date) getModel().getValue("output_date", i));
				BigDecimal days1 = new BigDecimal(getDiffDays(date2, date3));
				BigDecimal days2 = new BigDecimal(getDiffDays(date1, date2));
				BigDecimal amount = buyPrice.subtract(spotBuyPrice);
				BigDecimal newAmount = spotBuyPrice
						.subtract(amount.divide(days1, 10, BigDecimal.ROUND_HALF_UP).multiply(days2));
				getModel().setValue("output_buyprice", newAmount, i - 2);
				amount = sellPrice.subtract(spotSellPrice);
				newAmount = spotSellPrice.subtract(amount.divide(days1, 10, BigDecimal.ROUND_HALF_UP).multiply(days2));
				getModel().setValue("output_sellprice", newAmount, i - 2);
				amount = midPrice.subtract(spotMidPrice);
				newAmount = spotMidPrice.subtract(amount.divide(days1, 10, BigDecimal.ROUND_HALF_UP).multiply(days2));
				getModel().setValue("output_midprice", newAmount, i - 2);
			}
		}
	}

	// 远期汇率为收益率曲线推算
	private void fillYieldCurveForward(int allCount, int spotRowIndex, DynamicObject defineRow) {
		// Reads the yield curves through the define row's seq − 1 as a model row index, so seq
		// must match row order; the Today row is filled first because every forward row is derived
		// from it.
		BigDecimal spotBuyPrice = (BigDecimal) this.getModel().getValue("output_buyprice", spotRowIndex);
		BigDecimal spotSellPrice = (BigDecimal) this.getModel().getValue("output_sellprice", spotRowIndex);
		BigDecimal spotMidPrice = (BigDecimal) this.getModel().getValue("output_midprice", spotRowIndex);
		int defineIndex = defineRow.getInt("seq") - 1;
		Date issueTime = (Date) this.getModel().getValue("issuetime");
		for (int i = spotRowIndex - 1; i < allCount; i++) {
			if (i == spotRowIndex)
				continue;
			Date furDate = null;
			BigDecimal buyAmount = BigDecimal.ZERO;
			BigDecimal sellAmount = BigDecimal.ZERO;
			BigDecimal midAmount = BigDecimal.ZERO;
			// Today uses the spot prices and discount factors to the Spot date: Today = spot ×
			// right DF / left DF, so spot 7.10 with left 0.999 and right 0.998 gives 7.0858 /
			// 0.999 ≈ 7.0929.
			if (i == spotRowIndex - 1) {// 现货往前走
				furDate = (Date) this.getModel().getValue("output_date", spotRowIndex);
				buyAmount = spotBuyPrice;
				sellAmount = spotSellPrice;
				midAmount = spotMidPrice;
			} else if (i > spotRowIndex) {
				furDate = (Date) this.getModel().getValue("output_date", i);
				// Forward rows start from the Today price just written and apply factors to their
				// own date: price = Today × left DF / right DF.
				buyAmount = (BigDecimal) this.getModel().getValue("output_buyprice", spotRowIndex - 1);
				sellAmount = (BigDecimal) this.getModel().getValue("output_sellprice", spotRowIndex - 1);
				midAmount = (BigDecimal) this.getModel().getValue("output_midprice", spotRowIndex - 1);
			}

			DynamicObject lYcObject = (DynamicObject) this.getModel().getValue("lcuryieldcurve", defineIndex);
			DynamicObject rYcObject = (DynamicObject) this.getModel().getValue("rcuryieldcurve", defineIndex);
			// Without both curves the row is skipped and its prices stay empty.
			if (EmptyUtil.isAnyoneEmpty(lYcObject, rYcObject)) {
				continue;
			}
			BigDecimal lDfi = getDfs(lYcObject, issueTime, furDate);// 计算折现因子
			BigDecimal rDfi = getDfs(rYcObject, issueTime, furDate);
			if (i == spotRowIndex - 1) {// 现货往前走
				this.getModel().setValue("output_buyprice",
						buyAmount.multiply(rDfi).divide(lDfi, 10, BigDecimal.ROUND_HALF_UP), i);
				this.getModel().setValue("output_sellprice",
						sellAmount.multiply(rDfi).divide(lDfi, 10, BigDecimal.ROUND_HALF_UP), i);
				this.getModel().setValue("output_midprice",
						midAmount.multiply(rDfi).divide(lDfi, 10, BigDecimal.ROUND_HALF_UP), i);
			} else {
				this.getModel().setValue("output_buyprice",
						buyAmount.multiply(lDfi).divide(rDfi, 10, BigDecimal.ROUND_HALF_UP), i);
				this.getModel().setValue("output_sellprice",
						sellAmount.multiply(lDfi).divide(rDfi, 10, BigDecimal.ROUND_HALF_UP), i);
				this.getModel().setValue("output_midprice",
						midAmount.multiply(lDfi).divide(rDfi, 10, BigDecimal.ROUND_HALF_UP), i);
			}
		}
	}

	// 远期汇率为交叉汇率
	private void fillCrossForward(int allCount, int spotRowIndex, String quoteType, HashMap<String, Integer> outIndexMap,
			String midCurrency) {
		// Spot is skipped because the spot method has already filled it; Today and each axis row
		// are crossed from the legs' rows with the same term.
		String[] quoteTypeArray = quoteType.split("/");
		for (int i = spotRowIndex - 1; i < allCount; i++) {
			if (i == spotRowIndex)
				continue;
			String term = (String) this.getModel().getValue("output_term", i);
			fillCrossAmount(outIndexMap, quoteTypeArray, midCurrency, term, i);
		}
	}

	// 现货、远期汇率为交叉汇率
	private void fillCrossSpotAndForward(int allCount, int spotRowIndex, String quoteType, HashMap<String, Integer> outIndexMap,
			String midCurrency) {
		// Every row from Today to the last axis point, Spot included, is crossed from the legs'
		// rows with the same term.
		for (int i = spotRowIndex - 1; i < allCount; i++) {
			String term = (String) this.getModel().getValue("output_term", i);
			fillCrossAmount(outIndexMap, quoteType.split("/"), midCurrency, term, i);
		}
	}

	/**
	 * Expects "c1/c2" and finds, for the same term, the rows pairing c1 and c2 with the mid
	 * currency in either direction, testing the four layouts in a fixed order and using the first
	 * one whose two legs both exist.
	 */
	private void fillCrossAmount(HashMap<String, Integer> outIndexMap, String[] quoteTypeArray, String midCurrency,
			String term, int index) {
		Integer c1Key1 = outIndexMap.get(quoteTypeArray[0] + "/" + midCurrency + term);
		Integer c1Key2 = outIndexMap.get(midCurrency + "/" + quoteTypeArray[0] + term);
		Integer c2Key1 = outIndexMap.get(quoteTypeArray[1] + "/" + midCurrency + term);
		Integer c2Key2 = outIndexMap.get(midCurrency + "/" + quoteTypeArray[1] + term);
		int type = -1;
		int c1Index = -1, c2Index = -1;
		if (c1Key1 != null && c2Key2 != null) {
			// 1.c1/rmb 和 rmb/c2 结构
			type = 1;
			c1Index = c1Key1;
			c2Index = c2Key2;
		} else if (c1Key1 != null && c2Key1 != null) {
			// 2.c1/rmb 和 c2/rmb 结构
			type = 2;
			c1Index = c1Key1;
			c2Index = c2Key1;
		} else if (c1Key2 != null && c2Key2 != null) {
			// 3.rmb/c1 和 rmb/c2 结构
			type = 3;
			c1Index = c1Key2;
			c2Index = c2Key2;
		} else if (c1Key2 != null && c2Key1 != null) {
			// 4.rmb/c1 和 c2/rmb 结构
			type = 4;
			c1Index = c1Key2;
			c2Index = c2Key1;
		}
		// With no matching leg row for this term, the error names the pair of the row being
		// filled.
		if (c1Index == -1 || c2Index == -1) {
			throw new KDBizException(ResManager.loadKDString("%s交叉汇率计算出错！远期汇率日期轴必须与中间币种对应的远期汇率日期轴一致，请检查。",
					"ForexQuoteOutAndViewPlugin_4", "tmc-md-formplugin",
					new Object[] { this.getModel().getValue("output_quotetype", index) }));
		}
		BigDecimal sellPrice1 = (BigDecimal) getModel().getValue("output_sellprice", c1Index);
		BigDecimal sellPrice2 = (BigDecimal) getModel().getValue("output_sellprice", c2Index);
		BigDecimal buyPrice1 = (BigDecimal) getModel().getValue("output_buyprice", c1Index);
		BigDecimal buyPrice2 = (BigDecimal) getModel().getValue("output_buyprice", c2Index);
		BigDecimal midPrice1 = (BigDecimal) getModel().getValue("output_midprice", c1Index);
		BigDecimal midPrice2 = (BigDecimal) getModel().getValue("output_midprice", c2Index);
        // If any leg price is empty, all three prices of the row are set to zero instead.
        if (EmptyUtil.isAnyoneEmpty(sellPrice1, sellPrice2, buyPrice1, buyPrice2, midPrice1, midPrice2)) {
            this.getModel().setValue("output_buyprice", BigDecimal.ZERO, index);
            this.getModel().setValue("output_sellprice", BigDecimal.ZERO, index);
            this.getModel().setValue("output_midprice", BigDecimal.ZERO, index);
            return;
        }
		switch (type) {
		// Both legs chain directly, so prices multiply: buy = buy1 × buy2, sell = sell1 × sell2.
		case 1:
			this.getModel().setValue("output_buyprice", buyPrice1.multiply(buyPrice2), index);
			this.getModel().setValue("output_sellprice", sellPrice1.multiply(sellPrice2), index);
			this.getModel().setValue("output_midprice", midPrice1.multiply(midPrice2), index);
			break;
		// Both legs are quoted against the mid currency: buy = buy1 / sell2 and sell = sell1 /
		// buy2; for example, legs of 7.80/7.82 and 7.10/7.12 give a buy of 7.80 / 7.12 ≈ 1.0955
		// and a sell of 7.82 / 7.10 ≈ 1.1014.
		case 2:
			this.getModel().setValue("output_buyprice", buyPrice1.divide(sellPrice2, 10, BigDecimal.ROUND_HALF_UP),
					index);
			this.getModel().setValue("output_sellprice", sellPrice1.divide(buyPrice2, 10, BigDecimal.ROUND_HALF_UP),
					index);
			this.getModel().setValue("output_midprice", midPrice1.divide(midPrice2, 10, BigDecimal.ROUND_HALF_UP),
					index);
			break;
		// Both legs have the mid currency as base: buy = buy2 / sell1 and sell = sell2 / buy1.
		case 3:
			this.getModel().setValue("output_buyprice", buyPrice2.divide(sellPrice1, 10, BigDecimal.ROUND_HALF_UP),
					index);
			this.getModel().setValue("output_sellprice", sellPrice2.divide(buyPrice1, 10, BigDecimal.ROUND_HALF_UP),
					index);
			this.getModel().setValue("output_midprice", midPrice2.divide(midPrice1, 10, BigDecimal.ROUND_HALF_UP),
					index);
			break;
		// Mixed layout: buy = 1 / sell1 / sell2 and sell = 1 / buy1 / buy2, with each division
		// rounded to 10 places.
		case 4:
			this.getModel().setValue("output_buyprice", BigDecimal.ONE.divide(sellPrice1, 10, BigDecimal.ROUND_HALF_UP)
					.divide(sellPrice2, 10, BigDecimal.ROUND_HALF_UP), index);
			this.getModel().setValue("output_sellprice", BigDecimal.ONE.divide(buyPrice1, 10, BigDecimal.ROUND_HALF_UP)
					.divide(buyPrice2, 10, BigDecimal.ROUND_HALF_UP), index);
			this.getModel().setValue("output_midprice", BigDecimal.ONE.divide(midPrice1, 10, BigDecimal.ROUND_HALF_UP)
					.divide(midPrice2, 10, BigDecimal.ROUND_HALF_UP), index);
			break;
		default:
			break;
		}
	}

	private BigDecimal getDfs(DynamicObject ycObject, Date referDate, Date furDate) {
		// The curve is reloaded as an md_yieldline object through the cache, and its dates and
		// factors are built once for each curve and reference time.
		DynamicObject yieldInfo = loadMdYieldLineFromCache(ycObject.getPkValue(), "md_yieldline");
		Object[] object = getDateListFromCache(yieldInfo, referDate);
		// The first and last cached dates bound the curve, so the date list must not be empty.
		List<Date> dateList = (List<Date>) object[0];
		Map<Date, BigDecimal> result = (Map<Date, BigDecimal>) object[1];

		// 取折现因子
		return YieldCurveHelper.zero_getDfByDate(ycObject, dateList.get(0), dateList.get(dateList.size() - 1),
				TcDateUtils.truncateDate(referDate), TcDateUtils.truncateDate(furDate), dateList, result);
	}

	private Object[] getDateList(DynamicObject yield, Date referdate) {
		DynamicObjectCollection workcalendar = yield.getDynamicObjectCollection("workcalendar");
		DynamicObjectCollection fintoolEntry = yield.getDynamicObjectCollection("fintoolentry");
		DynamicObject[] wc = workcalendar.toArray(new DynamicObject[workcalendar.size()]);

		// 按顺序存储: 轴取值日期, 轴取值日期 & 贴现因子Map, 工作日历
		Object[] items = new Object[3];
		List<Date> dateList = new ArrayList<Date>(fintoolEntry.size());
		HashMap<Date, BigDecimal> result = new HashMap<Date, BigDecimal>(fintoolEntry.size());
		// fillAllDFByFintool fills dateList and result from the curve's instrument entry, using
		// the reference date truncated to the day.
		YieldCurveHelper.fillAllDFByFintool(yield, TcDateUtils.truncateDate(referdate), dateList, result);
		items[0] = dateList;
		items[1] = result;
		items[2] = wc;
		return items;
	}

	private Object[] getDateListFromCache(DynamicObject yieldInfo, Date referDate) {
		// The key uses the untruncated reference time in milliseconds, so two references on the
		// same day but at different times get separate entries.
		String key = yieldInfo.getString("id") + referDate.getTime();
		if (dateListCache.containsKey(key)) {
			return dateListCache.get(key);
		}
		Object[] object = getDateList(yieldInfo, referDate);
		dateListCache.put(key, object);
		return object;
	}

	private DynamicObject loadMdYieldLineFromCache(Object pkValue, String entityName) {
		// A null load result is cached as well, because containsKey is true for it.
		if (mdYieldLineCache.containsKey(pkValue)) {
			return mdYieldLineCache.get(pkValue);
		}
		DynamicObject yieldLine = TmcDataServiceHelper.loadSingle(pkValue, entityName);
		mdYieldLineCache.put(pkValue, yieldLine);
		return yieldLine;
	}

	private Date calDate(int index, String term, DynamicObject defineRow, Date spotDate) {
		DynamicObjectCollection workCalendar = defineRow.getDynamicObjectCollection("workcalendar");
		Date issueTime = (Date) getModel().getValue("issuetime");
		// Index 0 (Today) is the issue time itself; index 1 (Spot) is the issue time moved by the
		// spot delay over the work calendar.
		if (index == 0) {
			return issueTime;
		}
		if (index == 1) {
			int spotDelay = defineRow.get("spotdelay") == null ? 0 : defineRow.getInt("spotdelay");
			return TradeBusinessHelper.callSettleDelayDate(workCalendar, issueTime, spotDelay);
		}
		// Later terms count from the Spot date, or from issue time when no Spot date is known, and
		// the date is then moved by the adjust method, which defaults to "forward" when blank.
		Date date = TermUtils.getDateByTerm(term, spotDate == null ? issueTime : spotDate);
		String adjMethod = defineRow.getString("dateadjustmethod");
		adjMethod = StringUtils.isBlank(adjMethod) ? "forward" : adjMethod; // 调整规则为空时默认取 forward
		return TradeBusinessHelper.callAdjustSettleDate(workCalendar, date, AdjustMethodEnum.getEnumByValue(adjMethod));
	}

	// 生成期限
	private String calTerm(int index, DynamicObjectCollection axisPoints) {
		// Index 0 is "Today", index 1 is "Spot", and index n ≥ 2 is axis point n − 2, so index 4
		// gives the third point.
		if (index == 0) {
			return "Today";
		}
		if (index == 1) {
			return "Spot";
		}
		return axisPoints.get(index - 2).getString("point");
	}

	private void genViewEntry(boolean showTip) {
		// The date-axis check can throw before any view row is deleted.
		validateDateAxis();
		long start = System.currentTimeMillis();
		getModel().deleteEntryData("quoteview");

		DynamicObject viewDateAxis = (DynamicObject) this.getModel().getValue("view_dateaxis");
		DynamicObjectCollection definePageList = this.getModel().getEntryEntity("define");
		// A missing view axis or an empty define grid leaves quoteview empty.
		if (!EmptyUtil.isAnyoneEmpty(viewDateAxis, definePageList)) {
			Date tempViewDate;
			// Shared across pairs but overwritten at each pair's Spot row before later terms use
			// it.
			Date tempSpotDate = null;
			DynamicObjectCollection axisPoints = viewDateAxis.getDynamicObjectCollection("entrys");
			for (DynamicObject defineRow : definePageList) {
				// 2.4 若远期方式为None，则跳过该汇率对
				if (CalMethodEnum.none.getValue().equals(defineRow.getString("fowardmethod"))) {
					continue;
				}
				String quoteType = defineRow.getString("quotetype");
				if (EmptyUtil.isEmpty(quoteType)) {
					continue;
				}
				if (DateRuleEnum.specify.getValue().equals(defineRow.getString("daterule"))) {
					this.copyOutputToView(quoteType);
					continue;
				}
				for (int i = 0; i < axisPoints.size() + 2; i++) {
					// 2.5 期限 - 日期,同现货期限生成
					int rowIndex = getModel().createNewEntryRow("quoteview");
					getModel().setValue("view_quotetype", quoteType, rowIndex);
					String term = calTerm(i, axisPoints);
					getModel().setValue("view_term", term, rowIndex);
					tempViewDate = calDate(i, term, defineRow, tempSpotDate);
					if (i == 1) {
						tempSpotDate = tempViewDate;
					}
					getModel().setValue("view_date", tempViewDate, rowIndex);
				}
				// The row count passed equals the rows just appended for this pair, so
				// calViewAmount finds them at the tail of quoteview.
				this.calViewAmount(quoteType, axisPoints.size() + 2);//2：Today和Spot行
			}
		}

		removeReduplicatedRowsForPage("quoteview", showTip);
		setScaleForViewPageList();

		long end = System.currentTimeMillis();
		logger.info("genViewEntry time expend [" + (end - start) + "ms]");
	}

	/**
	 * 显示报价页汇率数据保留小数位，不影响详细情况报价明细数据
	 */
	private void setScaleForOutputPageList() {
		// 定义页-汇率对-位数
		DynamicObjectCollection defineEntity = this.getModel().getEntryEntity("define");
		// Maps each quote type to its decimal places, with null treated as 0 and a later duplicate
		// winning; for example, 4 places turn 7.10255 into 7.1026 (HALF_UP).
		Map<String, Integer> map = new HashMap<>();
		for (DynamicObject dynamicObject : defineEntity) {
			map.put(dynamicObject.getString("quotetype"),dynamicObject.get("rateaccuracy") == null ? 0 : dynamicObject.getInt("rateaccuracy"));
		}

		for (int index = 0; index < this.getModel().getEntryRowCount("quoteoutput"); index++) {
			// 跳过定义页汇率为空时
			if(map.get(this.getModel().getEntryRowEntity("quoteoutput", index).getString("output_quotetype")) == null)
				continue;
			// 获取汇率对和位数
			int scale = map.get(this.getModel().getEntryRowEntity("quoteoutput", index).getString("output_quotetype"));
			BigDecimal v = this.getModel().getEntryRowEntity("quoteoutput", index).getBigDecimal("output_buyprice");
			if (v != null) {
				// The steps are nested: sell is rounded only when buy is set, and mid only when
				// sell is set too.
				getModel().setValue("output_buyprice", v.setScale(scale, BigDecimal.ROUND_HALF_UP), index);
				v = this.getModel().getEntryRowEntity("quoteoutput", index).getBigDecimal("output_sellprice");
				if (v != null) {
					getModel().setValue("output_sellprice", v.setScale(scale, BigDecimal.ROUND_HALF_UP), index);
					v = this.getModel().getEntryRowEntity("quoteoutput", index).getBigDecimal("output_midprice");
					if (v != null) {
						getModel().setValue("output_midprice", v.setScale(scale, BigDecimal.ROUND_HALF_UP), index);
					}
				}
			}
		}
	}
	/**
	 * 显示报价页汇率数据保留小数位，不影响详细情况报价明细数据
	 */
	private void setScaleForViewPageList() {
		// 定义页-汇率对-位数
		DynamicObjectCollection defineEntity = this.getModel().getEntryEntity("define");
		// Same rounding as the output grid, applied to the view rows, followed by a refresh of the
		// view control.
		Map<String, Integer> map = new HashMap<>();
		for (DynamicObject dynamicObject : defineEntity) {
			map.put(dynamicObject.getString("quotetype"),dynamicObject.get("rateaccuracy") == null ? 0 : dynamicObject.getInt("rateaccuracy"));
		}

		for (int index = 0; index < this.getModel().getEntryRowCount("quoteview"); index++) {
			// 跳过定义页汇率为空时
			if(map.get(this.getModel().getEntryRowEntity("quoteview", index).getString("view_quotetype")) == null)
				continue;
			// 获取汇率对和位数
			int scale = map.get(this.getModel().getEntryRowEntity("quoteview", index).getString("view_quotetype"));
			BigDecimal v = this.getModel().getEntryRowEntity("quoteview", index).getBigDecimal("view_buyprice");
			if (v != null) {
				getModel().setValue("view_buyprice", v.setScale(scale, BigDecimal.ROUND_HALF_UP), index);
				v = this.getModel().getEntryRowEntity("quoteview", index).getBigDecimal("view_sellprice");
				if (v != null) {
					getModel().setValue("view_sellprice", v.setScale(scale, BigDecimal.ROUND_HALF_UP), index);
					v = this.getModel().getEntryRowEntity("quoteview", index).getBigDecimal("view_midprice");
					if (v != null) {
						getModel().setValue("view_midprice", v.setScale(scale, BigDecimal.ROUND_HALF_UP), index);
					}
				}
			}
		}
		//刷新报价页显示
		this.getView().updateView("quoteview");
	}

	/**
	 * 去除重复的数据行,定义页不设置
	 */
	private void removeReduplicatedRowsForPage(String pageKey, boolean showTip) {
		// Within each pair keeps one row per calendar day, apart from Spot and Today rows; only
		// quoteview and quoteoutput are handled and any other key returns at once.
		int count = getModel().getEntryRowCount(pageKey);
		if (count == 0) {
			return;
		}
		String termKey;
		String dateKey;
		String quoteTypeKey;
		if ("quoteview".equals(pageKey)) {
			termKey = "view_term";
			dateKey = "view_date";
			quoteTypeKey = "view_quotetype";
		} else if ("quoteoutput".equals(pageKey)) {
			termKey = "output_term";
			dateKey = "output_date";
			quoteTypeKey = "output_quotetype";
		}
		else
			return;
		// 按汇率对校验重复日期
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		Map<String, Map<String, String>> filterData = new HashMap<>();
		List<Integer> deleteIndexList = new ArrayList<>();
		Date currentDate = TcDateUtils.getCurrentDate();
		for (int index = 0; index < count; index++) {
			// 今日/现货期限数据不校验，因为可能重复/交叉
			String term = (String) getModel().getEntryRowEntity(pageKey, index).get(termKey);
			if ("Spot".equals(term) || "Today".equals(term))
				continue;
			Date date = (Date) getModel().getEntryRowEntity(pageKey, index).get(dateKey);
			if (date != null) {
				String quoteType = (String) getModel().getEntryRowEntity(pageKey, index).get(quoteTypeKey);
				filterData.computeIfAbsent(quoteType, k -> new HashMap<String, String>());
				Map<String, String> filterMap = filterData.get(quoteType);
				String dateStr = dateFormat.format(date);
				if (!filterMap.containsKey(dateStr)) {
					// The stored value is "term,index", so a term must not contain a comma.
					filterMap.put(dateStr, term + "," + index);
				} else {
					String[] tempArray = filterMap.get(dateStr).split(",");
					String tempTerm = tempArray[0];
					// 同一日期保留期限较长的行
					if (TermUtils.getDateByTerm(tempTerm, currentDate)
							.compareTo(TermUtils.getDateByTerm(term, currentDate)) < 0) {
						deleteIndexList.add(Integer.valueOf(tempArray[1]));
						filterMap.put(dateStr, term + "," + index);
					} else {
						deleteIndexList.add(index);
					}
				}
			}
		}
		if (!deleteIndexList.isEmpty()) {
			// All indices refer to the numbering before any deletion and are removed in one call.
			getModel().deleteEntryRows(pageKey, deleteIndexList.stream().mapToInt(i -> i).toArray());
			if (showTip)
				getView().showTipNotification(ResManager.loadKDString("存在相同日期的数据，系统默认保留期限最大的数据。",
						"ForexQuoteOutAndViewPlugin_0", "tmc-md-formplugin", new Object[0]), 5000);
		}
	}
	
	// 生成报价结果
	private void calViewAmount(String quoteType,int singleViewCount) {
		// startIndex is the first row of the block just appended for this pair.
		int allViewCount = getModel().getEntryRowCount("quoteview");
		int startIndex = allViewCount - singleViewCount;
		
		//3.2 相应汇率对在【点对点录入】页中市场录入数据
		//3.2.1 若存在，则直接取输出页的【买入价】【卖出价】【中间价】填入对应汇率报价页行【买入价】【卖出价】【中间价】列
		boolean existOutPutFlag = existOutPutDataForQuoteType(quoteType);
		// A pair with no output rows keeps empty prices in the view.
		if(!existOutPutFlag) {
			return;
		}
		for(int i=startIndex;i<allViewCount;i++) {
			//i=startIndex or startIndex+1 只取快照信息
			if (i < startIndex+2) {
				// Today and Spot copy the prices of the matching output row; when none is found a
				// warning is logged and the row stays empty.
				DynamicObject todayOrSpotRow = getRowByQuoteTypeAndTerm(quoteType,i == startIndex ? "Today":"Spot");
				if (todayOrSpotRow != null) {
				    this.getModel().setValue("view_buyprice", todayOrSpotRow.get("output_buyprice"), i);
				    this.getModel().setValue("view_sellprice", todayOrSpotRow.get("output_sellprice"), i);
				    this.getModel().setValue("view_midprice", todayOrSpotRow.get("output_midprice"), i);
				}
				continue;
			}
			Date Dm = (Date) this.getModel().getValue("view_date", i);
			// Axis rows are interpolated from the pair's output rows by date and written to model
			// row i.
			generateViewPrice(quoteType,i, Dm, null, null);
		}
	}
	
	private boolean existOutPutDataForQuoteType(String quoteType) {
		DynamicObjectCollection quoteOutputPageList = getModel().getEntryEntity("quoteoutput");
		for(DynamicObject dynamicObject:quoteOutputPageList) {
			if(quoteType.equals(dynamicObject.getString("output_quotetype"))) {
				return true;
			}
		}
		return false;
	}
	
	//i:报价页行数索引 |Dm:出现日期 |row:为空时写入模型，否则写入该行对象 |accuracyMap:<汇率对，位数>
	private void generateViewPrice(String quoteType,int i, Date dm,DynamicObject row,Map<String, Integer> accuracyMap) {
		// Output rows of the pair, sorted by date, bracket dm: inside the range the two
		// surrounding rows are interpolated, on or before the first date the first row's prices
		// are used, and after the last date the last row's prices; a null row writes to model row
		// i, otherwise the detached row gets values rounded by accuracyMap, which must then hold
		// the pair.
		DynamicObjectCollection sortedListForOutputPage = getSortedOutEntry(quoteType);
		if(EmptyUtil.isEmpty(sortedListForOutputPage)) {
			return;
		}
		Date firstDate = sortedListForOutputPage.get(0).getDate("output_date");
		Date endDate = sortedListForOutputPage.get(sortedListForOutputPage.size()-1).getDate("output_date");
		DynamicObject F1ROW = null;
		DynamicObject F2ROW = null;
		// A positive getDiffDays(a, b) is read as b falling after a, per the comment below.
		if(getDiffDays(firstDate, dm) > 0 &&getDiffDays(endDate, dm) <= 0) {
			//如果是首 末期限间日期，即 期限对应日期 < Dm ≤ 期限对应日期
			for(int j = 0;j < sortedListForOutputPage.size() - 1;j ++) {
				// Stops at the first adjacent pair with D(j) ≤ dm ≤ D(j+1).
				if(getDiffDays(sortedListForOutputPage.get(j).getDate("output_date"), dm) >= 0 && getDiffDays(sortedListForOutputPage.get(j+1).getDate("output_date"), dm) <= 0) {
					F1ROW = sortedListForOutputPage.get(j);
					F2ROW = sortedListForOutputPage.get(j+1);
					break;
				}
			}
		}
		else if(getDiffDays(firstDate, dm) <= 0) {
			//如果小于等于首期限，即Dm ≤ 期限对应日期（首）
			F1ROW = sortedListForOutputPage.get(0);
			F2ROW = null;
		}
		else {
			//如果大于末期限，即Dm ＞ 期限对应日期（末）
			F1ROW = null;
			F2ROW = sortedListForOutputPage.get(sortedListForOutputPage.size()-1);
		}
		
		//取到F1,F2
		if(F1ROW != null && F2ROW != null) {
			Date D1 = F1ROW.getDate("output_date");
			Date D2 = F2ROW.getDate("output_date");
			BigDecimal F1 = F1ROW.getBigDecimal("output_buyprice");
			BigDecimal F2 = F2ROW.getBigDecimal("output_buyprice");
			BigDecimal buyPrice = calAmount(F1, F2, D1, D2, dm);
			F1 = F1ROW.getBigDecimal("output_sellprice");
			F2 = F2ROW.getBigDecimal("output_sellprice");
			BigDecimal sellPrice = calAmount(F1, F2, D1, D2, dm);
			F1 = F1ROW.getBigDecimal("output_midprice");
			F2 = F2ROW.getBigDecimal("output_midprice");
			BigDecimal midPrice = calAmount(F1, F2, D1, D2, dm);
			if(row == null) {
				this.getModel().setValue("view_buyprice", buyPrice, i);
				this.getModel().setValue("view_sellprice", sellPrice, i);
				this.getModel().setValue("view_midprice", midPrice, i);
			}
			else {
				row.set("view_buyprice", buyPrice.setScale(accuracyMap.get(quoteType),BigDecimal.ROUND_HALF_UP));
				row.set("view_sellprice", sellPrice.setScale(accuracyMap.get(quoteType),BigDecimal.ROUND_HALF_UP));
				row.set("view_midprice", midPrice.setScale(accuracyMap.get(quoteType),BigDecimal.ROUND_HALF_UP));
			}
		}
		//若只取到F1
		else if(F1ROW != null) {
			if(row == null) {
				this.getModel().setValue("view_buyprice", F1ROW.get("output_buyprice"), i);
				this.getModel().setValue("view_sellprice", F1ROW.get("output_sellprice"), i);
				this.getModel().setValue("view_midprice", F1ROW.get("output_midprice"), i);
			}
			else {
				row.set("view_buyprice", ((BigDecimal) F1ROW.get("output_buyprice")).setScale(accuracyMap.get(quoteType),BigDecimal.ROUND_HALF_UP));
				row.set("view_sellprice", ((BigDecimal) F1ROW.get("output_sellprice")).setScale(accuracyMap.get(quoteType),BigDecimal.ROUND_HALF_UP));
				row.set("view_midprice", ((BigDecimal) F1ROW.get("output_midprice")).setScale(accuracyMap.get(quoteType),BigDecimal.ROUND_HALF_UP));
			}
		}
		//若只取到F2
		else if(F2ROW != null) {
			if(row == null) {
				this.getModel().setValue("view_buyprice", F2ROW.get("output_buyprice"), i);
				this.getModel().setValue("view_sellprice", F2ROW.get("output_sellprice"), i);
				this.getModel().setValue("view_midprice", F2ROW.get("output_midprice"), i);
			}
			else {
				row.set("view_buyprice", ((BigDecimal) F2ROW.get("output_buyprice")).setScale(accuracyMap.get(quoteType),BigDecimal.ROUND_HALF_UP));
				row.set("view_sellprice", ((BigDecimal) F2ROW.get("output_sellprice")).setScale(accuracyMap.get(quoteType),BigDecimal.ROUND_HALF_UP));
				row.set("view_midprice", ((BigDecimal) F2ROW.get("output_midprice")).setScale(accuracyMap.get(quoteType),BigDecimal.ROUND_HALF_UP));
			}
		}
	}
	
	/**
	 * Returns the first output row whose pair and term both match, or null after logging a
	 * warning.
	 */
	private DynamicObject getRowByQuoteTypeAndTerm(String quoteType,String term) {
		for(int i = 0;i < this.getModel().getEntryRowCount("quoteoutput");i ++) {
			if(quoteType.equals(this.getModel().getEntryRowEntity("quoteoutput", i).get("output_quotetype")) &&
					term.equals(this.getModel().getEntryRowEntity("quoteoutput", i).get("output_term"))) {
				return this.getModel().getEntryRowEntity("quoteoutput", i);
			}
		}
		logger.warn("quoteType " + quoteType + ",term " + term + " 没有找到指定报价输出行！");
		return null;
	}
	
	//计算价格
	private BigDecimal calAmount(BigDecimal F1,BigDecimal F2,Date D1,Date D2,Date Dm) {
		// Linear interpolation by days: F1 + (F2 − F1) × days(D1, Dm) / days(D1, D2); for example,
		// 7.10 and 7.13 thirty days apart, with Dm ten days after D1, give 7.11.
		BigDecimal priceSpread = F2.subtract(F1);
		BigDecimal daysToDm = new BigDecimal(getDiffDays(D1, Dm));
		BigDecimal daysBetween = new BigDecimal(getDiffDays(D1, D2));
		return F1.add(priceSpread.multiply(daysToDm).divide(daysBetween, 10, BigDecimal.ROUND_HALF_UP));
	}
	
	//单币种获取按日期排序后的报价输出页DY
	private DynamicObjectCollection getSortedOutEntry(String quoteType) {
		// The output grid is cloned, filtered to the pair and sorted by day, so the grid itself is
		// not reordered.
		DynamicObjectCollection quoteOutputPageList = this.getModel().getEntryEntity("quoteoutput");
		DynamicObjectCollection copyList = (DynamicObjectCollection) quoteOutputPageList.clone();
		//去除非本币种顺序信息
		copyList.removeIf(outputRow->{
			return !quoteType.equals(outputRow.getString("output_quotetype"));
		});
		copyList.sort((row1, row2) -> {
			//day1-day2
			Date date1 = row1.getDate("output_date"),date2 = row2.getDate("output_date");
			if(TcDateUtils.isSameDay(date1, date2)) {
				return 0;
			}
			else
				return date1.after(date2) ? 1:-1;
		});
		//远期日期从小到大排序
		return copyList;
	}
	
	private int getDiffDays(Date d1,Date d2) {
		// Both dates pass through getDataFormat with true before the days are counted, and callers
		// read a positive result as d2 lying after d1.
		return TcDateUtils.getDiffDays(TcDateUtils.getDataFormat(d1, true), TcDateUtils.getDataFormat(d2, true));
	}
	
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// Assumes the form was opened with a bill show parameter; in audit status, closing skips
		// the unsaved-change check.
		BillOperationStatus billStatus = ((BillShowParameter) getView().getFormShowParameter()).getBillStatus();
		if (BillOperationStatus.AUDIT == billStatus) {
			// 审核状态界面关闭，不做缓存检查
			e.setCheckDataChange(false);
		}
	}

}
