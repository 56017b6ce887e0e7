/*
 * Carries two results side by side: data rows grouped by id in a map, and a list of
 * HisAttachmentSourceIdBo entries gathered for attachment collection. The class only stores them.
 */
package kd.hr.hbp.business.domain.model.newhismodel.attachment;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class HisAttachAndDataBo {
    /**
     * 分组map
     */
    private Map<Long, List<DynamicObject>> mapBoIdGroupData;

    /**
     * 附件收集id集合
     */
    private List<HisAttachmentSourceIdBo> hisAttachmentSourceIdBoList;

    /**
     * Returned by reference, not copied, so a caller adding rows to a list here changes what other
     * readers of this object see.
     */
    public Map<Long, List<DynamicObject>> getMapBoIdGroupData() {
        return mapBoIdGroupData;
    }

    public void setMapBoIdGroupData(
            Map<Long, List<DynamicObject>> mapBoIdGroupData) {
        this.mapBoIdGroupData = mapBoIdGroupData;
    }

    public List<HisAttachmentSourceIdBo> getHisAttachmentSourceIdBoList() {
        return hisAttachmentSourceIdBoList;
    }

    public void setHisAttachmentSourceIdBoList(
            List<HisAttachmentSourceIdBo> hisAttachmentSourceIdBoList) {
        this.hisAttachmentSourceIdBoList = hisAttachmentSourceIdBoList;
    }
}
