/*
 * Serializable response item that names one entity by its number and lists the Long object ids to
 * synchronize for it. A HisSyncStatusResponseBo carries a list of these.
 */
package kd.hr.hbp.business.domain.model.newhismodel.task;

import java.io.Serializable;
import java.util.List;

/**
 * 各业务模型数据状态同步响应数据
 */
public class HisSyncStatusEntityDataBo implements Serializable {
    /**
     * 序列化ID
     */
    private static final long serialVersionUID = 8934733041685915123L;

    /**
     * 待同步的业务模型
     */
    private String entityNumber;

    /**
     * 业务模型对象ID列表
     */
    private List<Long> boIds;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /**
     * Returns the stored list itself, so edits by a caller show up in this object. It is null
     * until setBoIds runs.
     */
    public List<Long> getBoIds() {
        return boIds;
    }

    public void setBoIds(List<Long> boIds) {
        this.boIds = boIds;
    }
}
