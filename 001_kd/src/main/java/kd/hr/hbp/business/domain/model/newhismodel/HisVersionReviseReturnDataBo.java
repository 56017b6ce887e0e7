/*
 * Holds what a revision hands back: the entity identifier, the resulting data packages and their
 * attachments keyed by a Long. HisVersionReviseResultBo creates one of these for each result it
 * holds.
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.model.hismodel.HisAttachmentBo;
import kd.sdk.annotation.SdkPublic;

/**
 * @Description 修订后返回的数据对象
 */
@SdkPublic
public class HisVersionReviseReturnDataBo {

    /**
     * 实体标识
     */
    private String entityNumber;

    /**
     * 返回的数据包
     */
    private DynamicObject[] returnData;

    /**
     * 附件信息
     */
    private Map<Long, List<HisAttachmentBo>> attachmentMap;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /**
     * Returns the array stored by the setter, not a copy, or null until one is set.
     */
    public DynamicObject[] getReturnData() {
        return returnData;
    }

    public void setReturnData(DynamicObject[] returnData) {
        this.returnData = returnData;
    }

    /**
     * Returns the stored map or null; each key maps to a list of attachments.
     */
    public Map<Long, List<HisAttachmentBo>> getAttachmentMap() {
        return attachmentMap;
    }

    public void setAttachmentMap(Map<Long, List<HisAttachmentBo>> attachmentMap) {
        this.attachmentMap = attachmentMap;
    }
}
