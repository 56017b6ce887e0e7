/*
 * Holds, for one entity number, a map from id to the HisAttachmentBo list attached to that id. The
 * class adds no checks, so the reader must handle a missing key, an empty list and a null map.
 */
package kd.hr.hbp.business.domain.model.newhismodel.api.attachment;

import java.util.List;
import java.util.Map;

import kd.hr.hbp.common.model.hismodel.HisAttachmentBo;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class HisAttachmentDataBo {

    /**
     * 单据标识号
     */
    private String entityNumber;

    /**
     * id上的附件列表
     */
    private Map<Long, List<HisAttachmentBo>> mapHisAttachmentBos;



    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Map<Long, List<HisAttachmentBo>> getMapHisAttachmentBos() {
        return mapHisAttachmentBos;
    }

    public void setMapHisAttachmentBos(Map<Long, List<HisAttachmentBo>> mapHisAttachmentBos) {
        this.mapHisAttachmentBos = mapHisAttachmentBos;
    }
}
