/*
 * Comparison strategy for entities without history versions, used when the factory matches neither
 * time-sequence template. Stored rows are matched by id with no extra filters, and only the
 * interface's common ignore columns are skipped. Each key value must match exactly one stored row.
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

/**
 * @desc 非历史版本模板判断是否新增的类
 */
public class HrNoHisCompareDiffService implements IHrCommonCompareDiffService {

    /**
     * Lazily created shared instance. It is volatile so that double-checked locking in getInstance
     * is thread-safe.
     */
    private static volatile HrNoHisCompareDiffService hrNoHisCompareDiffService = null;

    public static HrNoHisCompareDiffService getInstance() {
        if (hrNoHisCompareDiffService == null) {
            synchronized (HrNoHisCompareDiffService.class) {
                if (hrNoHisCompareDiffService == null) {
                    hrNoHisCompareDiffService = new HrNoHisCompareDiffService();
                }
            }
        }
        return hrNoHisCompareDiffService;
    }

    @Override
    public String getDefaultKeyField() {
        return "id";
    }

    @Override
    public List<QFilter> getDefaultQFilters() {
        // Returns a new mutable list on each call because the caller appends its key filter to it.
        return new ArrayList<>(10);
    }

    @Override
    public Set<String> getDefaultIgnoreFields() {
        // Builds a new set on each call because the caller adds its own ignore fields into the
        // returned set.
        Set<String> ignoreKeys = new HashSet<>(16);
        ignoreKeys.addAll(IGNORE_COMMON_COL);
        return ignoreKeys;
    }

    /**
     * @desc 过滤获取用于比较的具体元素数据
     * @param dynamicObject 入参中的动态对象
     * @param dynamicObjectList dynamicObject对应从数据库中查出的动态对象集合
     * @return 用于比较的具体元素
    */
    @Override
    public DynamicObject filterData(DynamicObject dynamicObject, List<DynamicObject> dynamicObjectList) {
        if (CollectionUtils.isEmpty(dynamicObjectList)) {
            return null;
        }
        // More than one stored row for one key is treated as corrupt data and aborts the whole
        // check with a KDBizException.
        if (dynamicObjectList.size() != 1) {
            throw new KDBizException(ResManager.loadKDString("数据异常，数据库中存在多个生效中的历史版本数据，需检查并修复。",
                    "HrNoHisCompareDiffService_0", "hrmp-hbp-business"));
        }
        return dynamicObjectList.get(0);
    }
}
