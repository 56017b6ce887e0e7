/*
 * Pairs one entity number with a list of HisAttachmentBo items for that entity. Neither field is
 * checked or defaulted, so both stay null until their setters run.
 */
package kd.hr.hbp.business.domain.model.newhismodel.attachment;

import java.util.List;

import kd.hr.hbp.common.model.hismodel.HisAttachmentBo;

public class HisAttachmentListBo {

    /**
     * 实体标识
     */
    private String entityNumber;

    /**
     * 该实体的只能附件集合
     */
    private List<HisAttachmentBo> hisAttachmentBoList;


    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<HisAttachmentBo> getHisAttachmentBoList() {
        return hisAttachmentBoList;
    }

    public void setHisAttachmentBoList(
            List<HisAttachmentBo> hisAttachmentBoList) {
        this.hisAttachmentBoList = hisAttachmentBoList;
    }
}
