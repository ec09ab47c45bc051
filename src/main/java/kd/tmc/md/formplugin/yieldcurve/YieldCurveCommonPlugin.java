/*
 * Checks the instrument rows of a yield curve bill and rebuilds its structentry table of dated
 * discount factors and zero rates when the fintoolcalnotip operation runs. beforeDoOperation calls
 * generateStructEntry. That method returns true to cancel the operation at the first invalid row,
 * and false after a rebuild. Only rows flagged for the curve are checked. The rebuild takes its
 * dates from YieldCurveHelper.fillAllDFByFintool and keeps those after the reference date. The
 * form's changed flag is read first and restored last, so the rebuild alone leaves that flag as it
 * was.
 */
package kd.tmc.md.formplugin.yieldcurve;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.tmc.fbp.common.enums.TradeToolEnum;
import kd.tmc.fbp.common.helper.YieldCurveHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

public class YieldCurveCommonPlugin extends AbstractTmcBillEdit {

    /**
     * The operation fintoolcalnotip rebuilds structentry and fails when validation fails.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Other operation keys pass through untouched. Because && short-circuits, validation runs
        // only for this key.
        if ("fintoolcalnotip".equals(((FormOperate) args.getSource()).getOperateKey()) && generateStructEntry()) {
            args.setCancel(true);
        }
    }

    /**
     * Returns true when a row fails validation, after showing a tip that numbers rows from 1
     * (index 0 is reported as row 1). Returns false once structentry is rebuilt. On failure
     * structentry is left as it was.
     */
    protected boolean generateStructEntry() {
        // Captured before any setValue so it can be restored at the end.
        boolean dataChanged = this.getModel().getDataChanged();
        
        Date referdate = (Date)this.getModel().getValue("referdate");

        DynamicObjectCollection fintoolEntry = getModel().getEntryEntity("fintoolentry");
        for (int i = 0; i < fintoolEntry.size(); i++) {
            boolean isForCurve = fintoolEntry.get(i).getBoolean("isforcurve_fin");
            if (isForCurve) {
                String fintool = fintoolEntry.get(i).getString("fintool_fin");

                boolean isMidRate = fintoolEntry.get(i).getBoolean("ismidrate_fin");
                // A mid-rate row needs only midrate_fin; any other row needs both the buy and the
                // sell rate.
                if (isMidRate) {
                    if (EmptyUtil.isEmpty(fintoolEntry.get(i).get("midrate_fin"))) {
                        this.getView().showTipNotification(
                            String.format(
                                ResManager.loadKDString("金融工具第%d行：中间利率不能为0。", "YieldCurveValid_0","tmc-md-formplugin", new Object[0]),
                                (i+1))
                        );
                        return true;
                    }
                } else {
                    if (EmptyUtil.isAnyoneEmpty(fintoolEntry.get(i).get("buyrate_fin"), fintoolEntry.get(i).get("sellrate_fin"))) {
                        this.getView().showTipNotification(
                            String.format(
                                ResManager.loadKDString("金融工具第%d行：买入利率、卖出利率不能为0。", "YieldCurveValid_4","tmc-md-formplugin", new Object[0]),
                                (i+1))
                        );
                        return true;
                    }
                }

                if (EmptyUtil.isEmpty(fintoolEntry.get(i).get("adjmethod_fin"))) {
                    this.getView().showTipNotification(
                            String.format(
                                    ResManager.loadKDString("金融工具第%d行：日期调整方式不能为空。", "YieldCurveValid_5","tmc-md-formplugin", new Object[0]),
                                    (i+1))
                    );
                    return true;
                }

                // valueOf throws when fintool_fin holds no TradeToolEnum constant name. Kinds
                // other than Future and Bond get no extra checks.
                TradeToolEnum fintoolEnum = TradeToolEnum.valueOf(fintool);
                switch(fintoolEnum){
                    case Future:
                        if (EmptyUtil.isEmpty(fintoolEntry.get(i).get("futureenddate_fin"))) {
                            this.getView().showTipNotification(
                                String.format(
                                    ResManager.loadKDString("金融工具第%d行：期货到期日方式不能为空。", "YieldCurveValid_1","tmc-md-formplugin", new Object[0]),
                                    (i+1))
                            );
                            return true;
                        }
                        if (EmptyUtil.isEmpty(fintoolEntry.get(i).get("price_fin"))) {
                            this.getView().showTipNotification(
                                String.format(
                                    ResManager.loadKDString("金融工具第%d行：价格不能为0。", "YieldCurveValid_2","tmc-md-formplugin", new Object[0]),
                                    (i+1))
                            );
                            return true;
                        }
                        break;

                    case Bond:
                        if (EmptyUtil.isEmpty(fintoolEntry.get(i).get("price_fin"))) {
                            this.getView().showTipNotification(
                                String.format(
                                    ResManager.loadKDString("金融工具第%d行：价格不能为0。", "YieldCurveValid_2","tmc-md-formplugin", new Object[0]),
                                    (i+1))
                            );
                            return true;
                        }
                        if (EmptyUtil.isAnyoneEmpty(fintoolEntry.get(i).get("issuedate_fin"), fintoolEntry.get(i).get("enddate_fin"))) {
                            this.getView().showTipNotification(
                                String.format(
                                        ResManager.loadKDString("金融工具第%d行：债券发行日、债券到期日不能为空。", "YieldCurveValid_3","tmc-md-formplugin", new Object[0]),
                                        (i+1))
                            );
                            return true;
                        }

                        // Frequency is required only for a coupon-paying bond. A coupon rate of 0
                        // with an empty frequency passes, while 3.5 with an empty frequency fails.
                        String finFreq = fintoolEntry.get(i).getString("freq_fin");
                        BigDecimal couponrate = fintoolEntry.get(i).getBigDecimal("couponrate_fin");
                        if (couponrate.compareTo(BigDecimal.ZERO) > 0 && EmptyUtil.isEmpty(finFreq)) {
                            this.getView().showTipNotification(
                                String.format(
                                    ResManager.loadKDString("金融工具第%d行：计息频率不能为空。", "YieldCurveValid_6","tmc-md-formplugin", new Object[0]),
                                    (i+1))
                            );
                            return true;
                        }
                        break;
                }
            }
        }

        final List<Date> dateList = new ArrayList<>(fintoolEntry.size());
        final Map<Date, BigDecimal> result = new HashMap<>(fintoolEntry.size());
        // The helper reads the bill's own data entity. After it returns, dateList gives the dates
        // and result gives the discount factor for each date.
        YieldCurveHelper.fillAllDFByFintool(this.getModel().getDataEntity(), referdate, dateList, result);

        // Old rows are cleared even when no new dates come back, leaving structentry empty in that
        // case.
        this.getModel().deleteEntryData("structentry");
        if (EmptyUtil.isNoEmpty(dateList)) {
            // Only dates strictly after referdate are kept, so a date equal to referdate is
            // dropped. The rows are then created in one batch sized to that count.
            final List<Date> dfDateList = dateList.stream().filter(v -> referdate.compareTo(v) < 0).collect(Collectors.toList());
            if (EmptyUtil.isNoEmpty(dfDateList)) {
                this.getModel().batchCreateNewEntryRow("structentry", dfDateList.size());
                int rowIndex = 0;
                for (Date date : dfDateList) {
                    if (referdate.compareTo(date) >= 0) {
                        continue;
                    }

                    this.getModel().setValue("date_struct", date, rowIndex);
                    this.getModel().setValue("implieddf_struct", result.get(date), rowIndex);

                    BigDecimal zeroRate = YieldCurveHelper.struct_calZeroRate(this.getModel().getDataEntity(), referdate, date, result.get(date));
                    this.getModel().setValue("zerorate_struct", zeroRate, rowIndex);
                    // assiskey_struct holds the 0-based row index, matching the position written.
                    this.getModel().setValue("assiskey_struct", rowIndex, rowIndex);

                    rowIndex++;
                }

            }
        }

        // Restore the changed flag captured at the start.
        this.getModel().setDataChanged(dataChanged);
        return false;
    }

}
