/*
 * Orders HisPersonalVersionBo history versions by their effective start date for
 * AbstractSortingArrayService. compareLarge is true only when the first version starts strictly
 * later, and compareEqual is true when both starts have the same millisecond value. Equal starts
 * are simply reported, not rejected. Each hook validates its arguments before casting.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.application.impl.common.AbstractSortingArrayService;
import kd.hr.hbp.business.domain.model.newhismodel.HisPersonalVersionBo;

/**
 * 描述：历史数据排序时用
 *
 */
public class SortingHisPersonalVersionBoService extends AbstractSortingArrayService {
    private volatile static SortingHisPersonalVersionBoService sortingHisPersonalVersionBoService = null;

    /**
     * 单例
     *
     * @return
     */
    public static SortingHisPersonalVersionBoService getInstance() {
        if (sortingHisPersonalVersionBoService == null) {
            synchronized (SortingHisPersonalVersionBoService.class) {
                if (sortingHisPersonalVersionBoService == null) {
                    sortingHisPersonalVersionBoService = new SortingHisPersonalVersionBoService();
                }
            }
        }
        return sortingHisPersonalVersionBoService;
    }

    @Override
    public boolean compareEqual(Object obj1, Object obj2) {
        validate(obj1, obj2);
        // The comparison uses getEffStartDate timestamps including the time of day, so only
        // identical instants count as equal.
        long time1 = ((HisPersonalVersionBo) obj1).getEffStartDate().getTime();
        long time2 = ((HisPersonalVersionBo) obj2).getEffStartDate().getTime();
        if (time1 == time2) {
            return true;
        }
        return false;
    }

    @Override
    public boolean compareLarge(Object obj1, Object obj2) {
        validate(obj1, obj2);
        long time1 = ((HisPersonalVersionBo) obj1).getEffStartDate().getTime();
        long time2 = ((HisPersonalVersionBo) obj2).getEffStartDate().getTime();
        // Example: 2024-05-01 against 2024-04-01 returns true; the reversed order or two equal
        // dates return false.
        if (time1 > time2) {
            return true;
        }
        return false;
    }

    /**
     * Throws a business exception for a null argument or for anything that is not a
     * HisPersonalVersionBo, so the casts in both hooks cannot fail on type.
     */
    private void validate(Object obj1, Object obj2) {
        if (obj1 == null || obj2 == null) {
            throw new KDBizException(ResManager.loadKDString("数据不能为空。", "SortingHisPersonalVersionBoService_1", "hrmp-hbp-business"));
        }
        if (!(obj1 instanceof HisPersonalVersionBo) || !(obj2 instanceof HisPersonalVersionBo)) {
            throw new KDBizException(ResManager.loadKDString("必须是 HisPersonalVersionBo 类型才能比较。", "SortingHisPersonalVersionBoService_2", "hrmp-hbp-business"));
        }
    }
}
