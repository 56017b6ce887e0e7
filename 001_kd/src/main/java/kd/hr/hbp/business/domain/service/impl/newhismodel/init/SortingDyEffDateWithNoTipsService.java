/*
 * Orders dynamic objects by their bsed effective date for the sorting routine of the base class.
 * The two comparisons work on the millisecond time of bsed, so rows with the same instant compare
 * as equal.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel.init;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.application.impl.common.AbstractSortingArrayService;

/**
 * @desc: 历史事务模型数据初始化对动态实体「生效时间排序算法」
 */
public class SortingDyEffDateWithNoTipsService extends AbstractSortingArrayService {
    private volatile static SortingDyEffDateWithNoTipsService service = null;

    private SortingDyEffDateWithNoTipsService() {
    }

    public static SortingDyEffDateWithNoTipsService getInstance() {
        if (service == null) {
            synchronized (SortingDyEffDateWithNoTipsService.class) {
                if (service == null) {
                    service = new SortingDyEffDateWithNoTipsService();
                }
            }
        }
        return service;
    }

    @Override
    public boolean compareLarge(Object obj1, Object obj2) {
        long time1 = ((DynamicObject) obj1).getDate("bsed").getTime();
        long time2 = ((DynamicObject) obj2).getDate("bsed").getTime();
        if (time1 > time2) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean compareEqual(Object obj1, Object obj2) {
        DynamicObject dynamicObject1 = (DynamicObject) obj1;
        DynamicObject dynamicObject2 = (DynamicObject) obj2;
        long time1 = dynamicObject1.getDate("bsed").getTime();
        long time2 = dynamicObject2.getDate("bsed").getTime();
        if (time1 == time2) {
            return true;
        } else {
            return false;
        }
    }

}
