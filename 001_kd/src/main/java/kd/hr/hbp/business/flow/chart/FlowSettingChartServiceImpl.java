/*
 * Loads the record with id dyId from the entity named by metaNumber, then builds its chart through
 * FlowJobHelper with the flag set to false.
 */
package kd.hr.hbp.business.flow.chart;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.flow.helper.FlowJobHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class FlowSettingChartServiceImpl implements FlowChartService {

    @Override
    public FlowChartVo getFlowChartVo(Object dyId, String metaNumber) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(metaNumber);
        DynamicObject flowDy = helper.loadSingle(dyId);
        return FlowJobHelper.getFlowChartVo(flowDy,false);
    }
}
