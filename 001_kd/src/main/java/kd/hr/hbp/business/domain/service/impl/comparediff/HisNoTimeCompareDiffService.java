/*
 * Supplies comparison settings for history models without effective-date ranges. Records are
 * related by boid, version and bookkeeping fields are left out of comparison, and the query keeps
 * rows with iscurrentversion '0' and EFFECTING status. filterData then expects at most one such
 * row per key and returns it, or null when none was found. A single shared instance is obtained
 * through getInstance.
 */
package kd.hr.hbp.business.domain.service.impl.comparediff;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.domain.service.comparediff.IHrCommonCompareDiffService;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;

/**
 * @Description 无时间版本HIS模型的对比逻辑
 */
public class HisNoTimeCompareDiffService implements IHrCommonCompareDiffService {

    /**
     * Lazily created singleton; volatile makes the double-checked locking in getInstance publish a
     * fully constructed object to other threads.
     */
    private static volatile HisNoTimeCompareDiffService hisNoTimeCompareDiffService = null;

    /**
     * Checks once without locking for the common case, then again inside the class lock, so two
     * threads racing on first use create only one instance.
     */
    public static HisNoTimeCompareDiffService getInstance(){
        if(hisNoTimeCompareDiffService == null) {
            synchronized (HisNoTimeCompareDiffService.class) {
                if(hisNoTimeCompareDiffService == null) {
                    hisNoTimeCompareDiffService = new HisNoTimeCompareDiffService();
                }
            }
        }
        return hisNoTimeCompareDiffService;
    }

    @Override
    public String getDefaultKeyField() {
        // Field that relates an input record to its stored history rows.
        return "boid";
    }

    @Override
    public Set<String> getDefaultIgnoreFields() {
        // Builds a new set on each call, so callers may add to the result without changing
        // IGNORE_COMMON_COL or the result of later calls.
        Set<String> ignoreKeys = new HashSet<>(16);
        ignoreKeys.addAll(IHrCommonCompareDiffService.IGNORE_COMMON_COL);
        ignoreKeys.add("id");
        ignoreKeys.add("boid");
        ignoreKeys.add("iscurrentversion");
        ignoreKeys.add("hisversion");
        ignoreKeys.add("datastatus");
        ignoreKeys.add("ismodify");
        ignoreKeys.add("sourcevid");
        ignoreKeys.add("versionsource");
        return ignoreKeys;
    }

    @Override
    public List<QFilter> getDefaultQFilters() {
        List<QFilter> QFilterList = new ArrayList<>(10);
        // Used together with the status filter below; the value is passed as a char literal.
        QFilter isCurrentFilter = new QFilter("iscurrentversion", "=", '0');
        QFilter statusFilter = new QFilter("datastatus", "=", EnumHisDataVersionStatus.EFFECTING.getStatus());
        QFilterList.add(isCurrentFilter);
        QFilterList.add(statusFilter);
        return QFilterList;
    }

    @Override
    public DynamicObject filterData(DynamicObject dynamicObject, List<DynamicObject> dynamicObjectList) {
        // With no stored row there is nothing to compare against, so null is returned rather than
        // an exception.
        if (CollectionUtils.isEmpty(dynamicObjectList)) {
            return null;
        }
        //无时间模型，如果存在多个，说明数据有问题需要预警
        if (dynamicObjectList.size() != 1) {
            // More than one row passing the default filters breaks the one-effective-version rule
            // of this model, so the comparison stops with a localized business error.
            throw new KDBizException(ResManager.loadKDString("数据异常，数据库中存在多个生效中的历史版本数据，需检查并修复。",
                    "HisNoTimeCompareDiffService_0", "hrmp-hbp-business"));
        }
        // Exactly one row remains here; the input dynamicObject is not consulted in this model.
        return dynamicObjectList.get(0);
    }
}
