/*
 * Serializable per-entity check result that pairs an entity number with the error entries found
 * for it. Each entry ties a Long object id to a message and an error number. A list of these makes
 * up HisEntitySyncStatusResultBo, and nothing here stops two elements from sharing an entity
 * number.
 */
package kd.hr.hbp.business.domain.model.newhismodel.task.bo;

import java.io.Serializable;
import java.util.List;

/**
 * description: 业务模型校验后的结果
 */
public class HisEntitySyncStatusValidateResultBo implements Serializable {
    /**
     * 序列化ID
     */
    private static final long serialVersionUID = 8919733041642915123L;
    /**
     * 业务模型编码
     */
    private String entityNumber;
    /**
     * 业务模型校验数据
     */
    private List<HisEntityValidateErrorMsgBo> hisEntityValidateErrorMsgBoList;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /**
     * Returns null if unset, and null is a separate state from an empty list here.
     */
    public List<HisEntityValidateErrorMsgBo> getHisEntityValidateErrorMsgBoList() {
        return hisEntityValidateErrorMsgBoList;
    }

    public void setHisEntityValidateErrorMsgBoList(List<HisEntityValidateErrorMsgBo> hisEntityValidateErrorMsgBoList) {
        this.hisEntityValidateErrorMsgBoList = hisEntityValidateErrorMsgBoList;
    }
}
