/*
 * Returns the outcome of a history-model check: whether the entity is a history model, whether F7
 * version control applies, and a QFilter to apply. The accessors for the filter use a lower-case
 * q: getqFilter and setqFilter.
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class HisInitReturnBo {
    private boolean hisModel;//标识是否是历史模型
    private boolean isF7Version;//标识是否是f7版本控制
    private QFilter qFilter;//过滤条件

    public boolean isHisModel() {
        return hisModel;
    }

    public void setHisModel(boolean hisModel) {
        this.hisModel = hisModel;
    }

    public boolean isF7Version() {
        return isF7Version;
    }

    public void setF7Version(boolean f7Version) {
        isF7Version = f7Version;
    }

    public QFilter getqFilter() {
        return qFilter;
    }

    public void setqFilter(QFilter qFilter) {
        this.qFilter = qFilter;
    }
}
