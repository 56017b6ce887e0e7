/*
 * Bonus calculation service built on AbsHRMPCalcService. One instance is created when the class
 * loads, and getService returns that same shared instance to every caller, so callers do not
 * construct their own.
 */
package kd.hr.hbp.business.service.formula.cal;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.formula.cal.service.AbsHRMPCalcService;
import kd.hr.hbp.business.service.formula.cal.vo.CalAllParamVO;

/**
 * @Description: 奖金计算服务
 */
public class BonusCalcService extends AbsHRMPCalcService {
    private static final Log log = LogFactory.getLog(BonusCalcService.class);

    private static final BonusCalcService SERVICE = new BonusCalcService();

    public static BonusCalcService getService() {
        return SERVICE;
    }

    @Override
    public void handleCalProportion(CalAllParamVO calParam) {

    }

    @Override
    public void getCalItemData(CalAllParamVO calAllParamVO) {
    }
}
