package kd.hr.hbp.business.domain.model.newhismodel.api.attachment;

import java.util.Set;

import kd.sdk.annotation.SdkPublic;

/**
 * Asks for the attachments of the given data ids of one entity.
 */
@SdkPublic
public class HisAttachmentParamBo {

    /**
     * 数据id集合
     */
    private Set<Long> idSet;

    /**
     * 单据标识号
     */
    private String entityNumber;

    /**
     * One request covers one entity; ids of another entity need a separate request.
     */
    public Set<Long> getIdSet() {
        return idSet;
    }

    public void setIdSet(Set<Long> idSet) {
        this.idSet = idSet;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }
}
