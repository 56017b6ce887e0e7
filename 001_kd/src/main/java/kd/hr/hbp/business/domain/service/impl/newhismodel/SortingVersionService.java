/*
 * Orders HisVersionCalcResult items by their version string for AbstractSortingArrayService. Both
 * hooks return true as soon as either version is null, so such a pair counts as equal and as
 * larger at the same time; otherwise they use String.compareTo.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import kd.hr.hbp.business.application.impl.common.AbstractSortingArrayService;
import kd.hr.hbp.business.domain.model.newhismodel.calc.HisVersionCalcResult;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

/**
 * 描述：按版本号排序，任一版本号为空时视为相等且较大
 *
 */
@ExcludeFromJacocoGeneratedReport
public class SortingVersionService extends AbstractSortingArrayService{

    private volatile static SortingVersionService Service = null;

    /**
     * 单例
     * @return
     */
    public static SortingVersionService getInstance() {
        if (Service == null) {
            synchronized (SortingVersionService.class) {
                if (Service == null) {
                    Service = new SortingVersionService();
                }
            }
        }
        return Service;
    }


    @Override
    public boolean compareEqual(Object obj1, Object obj2) {
        String versionNumber1 = ((HisVersionCalcResult) obj1).getVersion();
        String versionNumber2 = ((HisVersionCalcResult) obj2).getVersion();

        // Arguments are cast straight to HisVersionCalcResult; there is no null or type check
        // before the cast here.
        if (versionNumber1 == null || versionNumber2 == null) {
            return true;
        }
        // compareTo works character by character, so "V2" counts as larger than "V10".
        return versionNumber1.compareTo(versionNumber2) == 0;
    }

    @Override
    public boolean compareLarge(Object obj1, Object obj2) {
        String versionNumber1 = ((HisVersionCalcResult) obj1).getVersion();
        String versionNumber2 = ((HisVersionCalcResult) obj2).getVersion();
        if (versionNumber1 == null || versionNumber2 == null) {
            // Example: null against "V1" gives true in both hooks, and so does "V1" against null.
            return true;
        }
        return versionNumber1.compareTo(versionNumber2) > 0;
    }
}
