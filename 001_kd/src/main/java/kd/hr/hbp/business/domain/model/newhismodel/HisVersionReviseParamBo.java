/*
 * Carries a revision request for history versions of one entity. It holds the revised data
 * packages, the attachment lists by version id from both after and before the revision, and
 * whether personal data sync runs, which starts true.
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.model.hismodel.HisAttachmentBo;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class HisVersionReviseParamBo {

    /**
     * 实体标识
     */
    private String entityNumber;

    /**
     * 修订的历史版本对象
     */
    private DynamicObject[] reviseDys;

    /**
     * 修订后的附件Map<versionId, 附件bolist>
     */
    private Map<Long, List<HisAttachmentBo>> mapHisAttachmentBos;

    /**
     * 修订前的附件Map<versionId, 附件bolist>
     */
    private Map<Long, List<HisAttachmentBo>> preHisAttachmentBos;

    /**
     * 是否需要个人信息同步
     */
    private boolean isPersonalDataSyn = true;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /**
     * Stores and returns the array by reference.
     */
    public DynamicObject[] getReviseDys() {
        return reviseDys;
    }

    public void setReviseDys(DynamicObject[] reviseDys) {
        this.reviseDys = reviseDys;
    }

    public Map<Long, List<HisAttachmentBo>> getMapHisAttachmentBos() {
        return mapHisAttachmentBos;
    }

    public void setMapHisAttachmentBos(Map<Long, List<HisAttachmentBo>> mapHisAttachmentBos) {
        this.mapHisAttachmentBos = mapHisAttachmentBos;
    }

    /**
     * Uses the same key type as getMapHisAttachmentBos, so one version's attachments before and
     * after the revision are looked up with the same version id.
     */
    public Map<Long, List<HisAttachmentBo>> getPreHisAttachmentBos() {
        return preHisAttachmentBos;
    }

    public void setPreHisAttachmentBos(Map<Long, List<HisAttachmentBo>> preHisAttachmentBos) {
        this.preHisAttachmentBos = preHisAttachmentBos;
    }

    /**
     * Because the field is named isPersonalDataSyn, the bean property these accessors expose is
     * personalDataSyn.
     */
    public boolean isPersonalDataSyn() {
        return isPersonalDataSyn;
    }

    public void setPersonalDataSyn(boolean personalDataSyn) {
        isPersonalDataSyn = personalDataSyn;
    }
}
