/*
 * Orders DynamicObject rows by their bsed effective start date for AbstractSortingArrayService,
 * through the compareLarge and compareEqual hooks. compareLarge reports whether the first row
 * starts strictly later. compareEqual never returns true, because two rows with the same start
 * time are treated as overlapping versions and raise a business exception. Both hooks first check
 * that their arguments are non-null DynamicObjects.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.application.impl.common.AbstractSortingArrayService;

/**
 * 描述：按生效日期对 DynamicObject 排序
 *
 */
public class SortingDynamicObjectEffDateService extends AbstractSortingArrayService {
    private volatile static SortingDynamicObjectEffDateService sortingDynamicObjectEffDateService = null;
    private static final Log LOG = LogFactory.getLog(SortingDynamicObjectEffDateService.class);

    /**
     * 单例
     *
     * @return
     */
    public static SortingDynamicObjectEffDateService getInstance() {
        if (sortingDynamicObjectEffDateService == null) {
            synchronized (SortingDynamicObjectEffDateService.class) {
                if (sortingDynamicObjectEffDateService == null) {
                    sortingDynamicObjectEffDateService = new SortingDynamicObjectEffDateService();
                }
            }
        }
        return sortingDynamicObjectEffDateService;
    }

    @Override
    public boolean compareLarge(Object obj1, Object obj2) {
        validate(obj1, obj2);
        // Full millisecond timestamps are compared, so two dates on the same day with different
        // times are not treated as equal.
        long time1 = ((DynamicObject) obj1).getDate("bsed").getTime();
        long time2 = ((DynamicObject) obj2).getDate("bsed").getTime();
        if (time1 > time2) {
            return true;
        }
        return false;
    }

    @Override
    public boolean compareEqual(Object obj1, Object obj2) {
        validate(obj1, obj2);
        DynamicObject dynamicObject1 = (DynamicObject) obj1;
        DynamicObject dynamicObject2 = (DynamicObject) obj2;
        long time1 = dynamicObject1.getDate("bsed").getTime();
        long time2 = dynamicObject2.getDate("bsed").getTime();
        // Example: two rows that both have bsed 2024-01-01 00:00 throw here; the user sees the
        // number-based message when the type has a number property and a generic one otherwise,
        // while the log gets the number message or one naming the first row's id.
        if (time1 == time2) {
            //生效日期相同视为版本重叠
            String errorMsg;
            String tips;
            Long id = dynamicObject1.getLong("id");
            if (dynamicObject1.getDynamicObjectType().getProperties().containsKey("number")) {
                String number = dynamicObject1.getString("number");
                tips = String.format(Locale.ROOT, ResManager.loadKDString("'%s' 的多个有效版本生效日期重叠，请修改。", "SortingDynamicObjectEffDateService_1", "hrmp-hbp-business"), number);
                errorMsg = tips;
            } else {
                tips = ResManager.loadKDString("多个有效版本生效日期重叠，请修改。", "SortingDynamicObjectEffDateService_4", "hrmp-hbp-business");
                errorMsg = String.format(Locale.ROOT, ResManager.loadKDString("ID: [%s] 的多个有效版本生效日期重叠，请修改。", "SortingDynamicObjectEffDateService_5", "hrmp-hbp-business"), id);
            }
            LOG.info(errorMsg);
            throw new KDBizException(tips);
        }
        // Returning false for every distinct pair means equality is never reported as a result; it
        // is signalled only by the exception.
        return false;
    }

    /**
     * Shared precondition for both hooks: it throws for a null argument or a non-DynamicObject
     * before any cast is attempted.
     */
    private void validate(Object obj1, Object obj2) {
        if (obj1 == null || obj2 == null) {
            throw new KDBizException(ResManager.loadKDString("数据不能为空。", "SortingDynamicObjectEffDateService_2", "hrmp-hbp-business"));
        }
        if (!(obj1 instanceof DynamicObject) || !(obj2 instanceof DynamicObject)) {
            throw new KDBizException(ResManager.loadKDString("必须是 DynamicObject 类型才能比较。", "SortingDynamicObjectEffDateService_3", "hrmp-hbp-business"));
        }
    }
}
