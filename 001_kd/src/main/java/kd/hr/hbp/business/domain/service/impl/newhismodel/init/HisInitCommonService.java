package kd.hr.hbp.business.domain.service.impl.newhismodel.init;

import kd.hr.hbp.business.domain.service.impl.newhismodel.HisCommonService;

/**
 * Common helpers of the history data init.
 */
public class HisInitCommonService {

    /**
     * Volatile, so the double-checked lock in getInstance never hands out a half-built object.
     */
    private static volatile HisInitCommonService service = null;

    private HisInitCommonService() {
    }

    public static HisInitCommonService getInstance() {
        if (service == null) {
            synchronized (HisInitCommonService.class) {
                // Checked again under the lock, since another thread may have created it while
                // this one waited.
                if (service == null) {
                    service = new HisInitCommonService();
                }
            }
        }
        return service;
    }

    /**
     * Equality of two field values of a BO grouping key: numbers by value (BigDecimal by
     * compareTo, Integer and Long alike), strings exactly, multi-language texts in the current
     * language, references by id. It agrees with BoInitGroupKey.hashCode.
     */
    public boolean equalsValue(Object v1, Object v2) {
        return HisCommonService.getInstance().equalsValue(v1, v2, false, false);
    }
}
