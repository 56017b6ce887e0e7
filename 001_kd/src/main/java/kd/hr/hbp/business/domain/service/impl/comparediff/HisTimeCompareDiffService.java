/*
 * Supplies comparison settings for history models with effective-date ranges from bsed to bsled.
 * Records are related by boid; version, date-range and bookkeeping fields are left out of
 * comparison; the query keeps rows with iscurrentversion '0' in to-be-effective, effecting or
 * invalided status. Since one key can return several such rows, filterData picks the one whose
 * start and end dates equal the input's, with a missing input end date replaced by the getDate2999
 * value. A single shared instance comes from getInstance.
 */
package kd.hr.hbp.business.domain.service.impl.comparediff;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.domain.service.comparediff.IHrCommonCompareDiffService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;

/**
 * @Description 有时间维度的his模型的对比逻辑
 */
public class HisTimeCompareDiffService implements IHrCommonCompareDiffService {

    private static volatile HisTimeCompareDiffService hisTimeCompareDiffService = null;

    /**
     * Same double-checked locking on the volatile field as the no-time variant, so only one
     * instance is ever created.
     */
    public static HisTimeCompareDiffService getInstance(){
        if(hisTimeCompareDiffService == null) {
            synchronized (HisTimeCompareDiffService.class) {
                if(hisTimeCompareDiffService == null) {
                    hisTimeCompareDiffService = new HisTimeCompareDiffService();
                }
            }
        }
        return hisTimeCompareDiffService;
    }

    @Override
    public String getDefaultKeyField() {
        return "boid";
    }

    @Override
    public Set<String> getDefaultIgnoreFields() {
        // A new set on each call: the common columns plus ids, version flags and effective-date
        // bookkeeping fields, safe for callers to extend.
        Set<String> ignoreKeys = new HashSet<>(16);
        ignoreKeys.addAll(IHrCommonCompareDiffService.IGNORE_COMMON_COL);
        ignoreKeys.add("id");
        ignoreKeys.add("boid");
        ignoreKeys.add("datastatus");
        ignoreKeys.add("iscurrentversion");
        ignoreKeys.add("hisversion");
        ignoreKeys.add("firstbsed");
        ignoreKeys.add("datastatus");
        ignoreKeys.add("changebsed");
        ignoreKeys.add("ismodify");
        ignoreKeys.add("bred");
        ignoreKeys.add("brled");
        ignoreKeys.add("brfd");
        ignoreKeys.add("sourcevid");
        ignoreKeys.add("versionsource");
        return ignoreKeys;
    }

    @Override
    public List<QFilter> getDefaultQFilters() {
        List<QFilter> QFilterList = new ArrayList<>(10);
        // Several statuses are accepted here, so one key can return multiple rows, and filterData
        // has to choose between them by date range.
        QFilter isCurrentFilter = new QFilter("iscurrentversion", "=", '0');
        //待生效、生效中、失效的数据需要参与判断
        QFilter statusFilter = new QFilter("datastatus", "in", Arrays.asList(EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus(),
                EnumHisDataVersionStatus.EFFECTING.getStatus(), EnumHisDataVersionStatus.INVALIDED.getStatus()));

        QFilterList.add(isCurrentFilter);
        QFilterList.add(statusFilter);
        return QFilterList;
    }

    @Override
    public DynamicObject filterData(DynamicObject dynamicObject, List<DynamicObject> dynamicObjectList) {
        // No stored rows for the key means nothing to compare against, so null is returned.
        if (CollectionUtils.isEmpty(dynamicObjectList)) {
            return null;
        }
        //根据生失效日期进行过滤，筛选出具体data
        Date effStartDate = dynamicObject.getDate("bsed");
        Date effEndDate = dynamicObject.getDate("bsled");
        // Without an input start date no stored row can be matched.
        if (effStartDate == null) {
            return null;
        }
        //失效日期是可以为null的，需要赋新值
        if (effEndDate == null) {
            // Stored rows are matched by exact end time, so an open-ended input matches only a row
            // whose bsled equals this getDate2999 value to the millisecond.
            effEndDate = HisEffDateCommonService.getInstance().getDate2999(null);
        }
        // Returns the first row whose range matches exactly; e.g. input bsed 1000 ms with bsled
        // null matches a row with bsed 1000 and bsled equal to the getDate2999 value, but not one
        // with bsed 1000 and bsled 2000.
        for (DynamicObject dy : dynamicObjectList) {
            Date effStartDateFromDb = dy.getDate("bsed");
            Date effEndDateFromDb = dy.getDate("bsled");
            // Rows missing either date cannot be compared, so they are skipped rather than causing
            // a NullPointerException.
            if (effStartDateFromDb == null || effEndDateFromDb == null) {
                continue;
            }
            // Comparing getTime values makes the match exact to the millisecond, whatever Date
            // subclass each side holds.
            if (effStartDate.getTime() == effStartDateFromDb.getTime() && effEndDate.getTime() == effEndDateFromDb.getTime()) {
                return dy;
            }
        }
        // No stored row has the same range, so null is returned, the same as for an empty result.
        return null;
    }
}
