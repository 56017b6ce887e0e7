/*
 * Serializable input for the data-status check, carrying only the list of entity numbers to
 * validate. It is the parameter type of IHisEntitySynDataStatusService.validate.
 */
package kd.hr.hbp.business.domain.model.newhismodel.task.bo;

import java.io.Serializable;
import java.util.List;

/**
 * 数据状态校验入参数据实体
 */
public class HisEntitySyncStatusParamBo implements Serializable {
    /**
     * 序列化ID
     */
    private static final long serialVersionUID = 8919733041685915343L;

    /**
     * 业务模型编码列表
     */
    private List<String> entityNumberList;

    /**
     * Returns the stored list reference, which is null until set.
     */
    public List<String> getEntityNumberList() {
        return entityNumberList;
    }

    public void setEntityNumberList(List<String> entityNumberList) {
        this.entityNumberList = entityNumberList;
    }
}
