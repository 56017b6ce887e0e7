/*
 * Bundles a batch enable or disable request: one effective date and one isDisabled flag that apply
 * to a list of HisEnableParamBo items. It holds no logic.
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import java.util.Date;
import java.util.List;

import kd.hr.hbp.business.domain.model.newhismodel.enable.HisEnableParamBo;

public class HisBatchEnableParamBo {
    private Date effectDate;//生效日期
    /**
     * Primitive, so it defaults to false; the accessors isDisabled and setDisabled make the bean
     * property disabled.
     */
    private boolean isDisabled;//启用/禁用
    private List<HisEnableParamBo> hisEnableParamBoList;

    public Date getEffectDate() {
        return effectDate;
    }

    public void setEffectDate(Date effectDate) {
        this.effectDate = effectDate;
    }

    public boolean isDisabled() {
        return isDisabled;
    }

    public void setDisabled(boolean disabled) {
        isDisabled = disabled;
    }

    public List<HisEnableParamBo> getHisEnableParamBoList() {
        return hisEnableParamBoList;
    }

    public void setHisEnableParamBoList(List<HisEnableParamBo> hisEnableParamBoList) {
        this.hisEnableParamBoList = hisEnableParamBoList;
    }
}
