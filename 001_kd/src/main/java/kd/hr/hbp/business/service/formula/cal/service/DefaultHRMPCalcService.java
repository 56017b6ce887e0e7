/*
 * Eagerly created singleton whose two hooks do nothing. Its calc therefore just builds or reuses
 * the formula instances and runs them over the given ids, using paramVO as supplied.
 */
package kd.hr.hbp.business.service.formula.cal.service;

import kd.hr.hbp.business.service.formula.cal.vo.CalAllParamVO;

public class DefaultHRMPCalcService extends AbsHRMPCalcService {

    private static final DefaultHRMPCalcService SERVICE = new DefaultHRMPCalcService();

    private DefaultHRMPCalcService() {
    }

    @Override
    public void handleCalProportion(CalAllParamVO paramVO) {
        // empty
    }

    @Override
    public void getCalItemData(CalAllParamVO paramVO) {
        // empty
    }

    public static DefaultHRMPCalcService getInstance() {
        return SERVICE;
    }
}
