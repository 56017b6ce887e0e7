/*
 * Result of the data-status check, holding one HisEntitySyncStatusValidateResultBo per entity.
 * Unlike its element type and the parameter object, this class does not implement Serializable.
 */
package kd.hr.hbp.business.domain.model.newhismodel.task.bo;

import java.util.List;

public class HisEntitySyncStatusResultBo {
    /**
     * Null until the setter runs. Each element pairs one entity number with its error entries.
     */
    private List<HisEntitySyncStatusValidateResultBo> hisEntitySyncStatusValidateResultBoList;

    public List<HisEntitySyncStatusValidateResultBo> getHisEntitySyncStatusValidateResultBoList() {
        return hisEntitySyncStatusValidateResultBoList;
    }

    public void setHisEntitySyncStatusValidateResultBoList(List<HisEntitySyncStatusValidateResultBo> hisEntitySyncStatusValidateResultBoList) {
        this.hisEntitySyncStatusValidateResultBoList = hisEntitySyncStatusValidateResultBoList;
    }
}
