/*
 * Blocks save and change-confirmation operations on time-lined history data when the edited
 * record's master is disabled during any overlapping period. It first checks the page action to
 * see whether this is a history-version edit, insert or copy page, and then reloads the record to
 * find its master. Next it queries the master's disabled, non-current versions whose effective
 * range overlaps the edited range. If any are found, it attaches one error to the first data
 * entity that lists those ranges. Every call logs the operation key, the elapsed time and the
 * entity count.
 */
package kd.hr.hbp.opplugin.web.hismodel.validator;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.constants.newhismodel.HisFieldNameConstants;
import kd.hr.hbp.common.constants.newhismodel.HisLineTimeTplConstants;
import kd.hr.hbp.common.util.HRStringUtils;

public class HisLineTimeBdTplValidator extends AbstractValidator implements HisFieldNameConstants,
        HisLineTimeTplConstants {
    private static final Log LOGGER = LogFactory.getLog(HisLineTimeBdTplValidator.class);

    @Override
    public void validate() {
        // The start time is taken before the switch, so the logged time covers the whole check.
        long startTime = System.currentTimeMillis();

        String operation = this.getOperateKey();
        // Only save, confirmchange and confirmchangenoaudit run the master check; any other key
        // only logs.
        switch (operation) {
            case "save":
            case "confirmchange":
            case "confirmchangenoaudit":
                // 校验如果原始数据被禁用，则该状态数据的生效区间不允许变更到原始数据
                validMasterEnable();
                break;
            default:
                break;
        }

        LOGGER.info("hisImport_HisLineTimeBdTplValidator, operate: {}, time: {}, dataCount: {}", operation, (System.currentTimeMillis() - startTime), dataEntities.length);
    }

    /**
     * 校验被禁用的数据是否在状态数据的生效区间内
     */
    private void validMasterEnable() {
        // Only the first data entity is read, and it alone receives the error message.
        DynamicObject dataEntity = this.getDataEntities()[0].getDataEntity();
        // The his_action option variable defaults to null when it is not set.
        String hisAction = this.getOption().getVariableValue("his_action", null);
        if (!isHisLineVersionChangePage(hisAction, dataEntity)) {
            return;
        }

        Object boId = dataEntity.get("boid");
        HRBaseServiceHelper helper = new HRBaseServiceHelper(this.entityKey);
        // Id and masterid are reloaded from storage by boid, so the master link comes from saved
        // data rather than the edited entity. When both are equal, the record is its own master
        // and there is nothing to compare.
        DynamicObject currentDy = helper.queryOriginalOne("id, masterid", boId);
        if (Objects.equals(currentDy.get("id"), currentDy.get("masterid"))) {
            return;
        }

        // 查询当前状态数据的原始数据
        QFilter boIdQFilter = new QFilter("boid", "=", currentDy.get("masterid"));
        // The master's non-current versions are matched by overlap: an edited range of day 10 to
        // 20 overlaps a master range of day 15 to 30 because 15 ≤ 20 and 30 ≥ 10. Ranges that only
        // touch at an endpoint also count.
        QFilter versionQFilter = new QFilter("iscurrentversion", "=", '0');
        // 查询出与当前数据生效区间有重叠的数据
        QFilter effDateQFilter = new QFilter("bsed", "<=", dataEntity.get("bsled"))
                .and(new QFilter("bsled", ">=", dataEntity.get("bsed")));
        QFilter enableQFilter = new QFilter("enable", "=", "0");
        // 查询待生效/生效中/已失效的数据状态
        QFilter statusFilter = new QFilter("datastatus", "in",
                Arrays.asList(EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus(),
                EnumHisDataVersionStatus.EFFECTING.getStatus(),
                EnumHisDataVersionStatus.INVALIDED.getStatus()));
        DynamicObjectCollection validDataCol = helper.queryOriginalCollection("id, bsed, bsled", new QFilter[]{boIdQFilter, versionQFilter,
                effDateQFilter, enableQFilter, statusFilter});
        // With no overlapping disabled version, the change passes.
        if (validDataCol.isEmpty()) {
            return;
        }

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        StringBuilder tips = new StringBuilder();
        // Each range is appended as "[start~end]" followed by a "、" separator. The trailing
        // separator is cut off when the message is built.
        for (DynamicObject dy : validDataCol) {
            Date startDate = dy.getDate("bsed");
            Date endDate = dy.getDate("bsled");
            String startDateStr = format.format(startDate);
            String endDateStr = format.format(endDate);
            tips.append('[').append(startDateStr).append('~')
                    .append(endDateStr).append(']').append('、');
        }

        // Placeholders one and two hold the edited range and placeholder three holds the joined
        // master ranges. For example, two ranges produce "[a~b]、[c~d]".
        addErrorMessage(this.getDataEntities()[0], String.format(ResManager.loadKDString(
                "变更后，此个性化数据会在[%1$s~%2$s]置为“可用”状态，因原始数据在%3$s为“禁用”状态，不允许变更。",
                "HisLineTimeBdTplValidator_02",
                "hrmp-hbp-opplugin", new Object[0]),
                format.format(dataEntity.get("bsed")),
                format.format(dataEntity.get("bsled")),
                tips.substring(0, tips.length() - 1)));
    }

    /**
     * 判断是否历史数据版本变更页面（包含新增和复制历史数据的页面），若是返回true
     */
    private boolean isHisLineVersionChangePage(String action, DynamicObject dataEntity) {
        String dataStatus = dataEntity.getString("datastatus");
        // Because && binds tighter than ||, TEMP status is required only for the open and modify
        // pages. Insert and copy pages qualify on the action alone.
        return (HRStringUtils.equals(action, "open_data_page")
                || HRStringUtils.equals(action, "modify_data_page"))
                && HRStringUtils.equals(dataStatus, EnumHisDataVersionStatus.TEMP.getStatus()) ||
                HRStringUtils.equals(action, "open_insert_data_page") ||
                HRStringUtils.equals(action, "open_copy_his_data_page");
    }
}
