/*
 * Orders EffStartEndDateBo values by effective start date for AbstractSortingArrayService.
 * compareLarge answers whether the first value starts strictly later, and compareEqual whether
 * both start at the same millisecond. Unlike the DynamicObject sorter, equal starts are reported
 * as true instead of being rejected. Both hooks run validate first, which throws for null or
 * mistyped arguments.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.application.impl.common.AbstractSortingArrayService;
import kd.hr.hbp.business.domain.model.newhismodel.EffStartEndDateBo;

/**
 * 描述：按生效日期对 EffStartEndDateBo 排序
 *
 */
public class SortingEffStartEndDateBoService extends AbstractSortingArrayService {
    private volatile static SortingEffStartEndDateBoService sortingEffStartEndDateBoService = null;

    /**
     * 单例
     *
     * @return
     */
    public static SortingEffStartEndDateBoService getInstance() {
        if (sortingEffStartEndDateBoService == null) {
            synchronized (SortingEffStartEndDateBoService.class) {
                if (sortingEffStartEndDateBoService == null) {
                    sortingEffStartEndDateBoService = new SortingEffStartEndDateBoService();
                }
            }
        }
        return sortingEffStartEndDateBoService;
    }

    @Override
    public boolean compareEqual(Object obj1, Object obj2) {
        validate(obj1, obj2);
        // Whole timestamps are compared, so starts of 2024-01-01 00:00 and 2024-01-01 08:00 are
        // not equal.
        long time1 = ((EffStartEndDateBo) obj1).getEffectStartDate().getTime();
        long time2 = ((EffStartEndDateBo) obj2).getEffectStartDate().getTime();
        if (time1 == time2) {
            return true;
        }
        return false;
    }

    @Override
    public boolean compareLarge(Object obj1, Object obj2) {
        validate(obj1, obj2);
        long time1 = ((EffStartEndDateBo) obj1).getEffectStartDate().getTime();
        long time2 = ((EffStartEndDateBo) obj2).getEffectStartDate().getTime();
        if (time1 > time2) {
            return true;
        }
        return false;
    }

    /**
     * Checks both arguments before either hook casts them, so a wrong type surfaces as a business
     * exception rather than a ClassCastException.
     */
    private void validate(Object obj1, Object obj2) {
        if (obj1 == null || obj2 == null) {
            throw new KDBizException(ResManager.loadKDString("数据不能为空。", "SortingEffStartEndDateBoService_2", "hrmp-hbp-business"));
        }
        if (!(obj1 instanceof EffStartEndDateBo) || !(obj2 instanceof EffStartEndDateBo)) {
            throw new KDBizException(ResManager.loadKDString("必须是 EffStartEndDateBo 类型才能比较。", "SortingEffStartEndDateBoService_3", "hrmp-hbp-business"));
        }
    }
}
