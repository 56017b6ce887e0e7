package kd.hr.hbp.business.domain.model.newhismodel.attachment;

/**
 * Links a new version id to the record its attachments are copied from.
 */
public class HisAttachmentSourceIdBo {

    /**
     * 新版本id
     */
    private Long id;

    /**
     * 附件来源id
     */
    private Long sourceId;

    /**
     * 是否第一个版本；第一个版本不查询来源附件
     */
    private boolean firstVersion;

    /**
     * Id of the new version that receives the copied attachments.
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * The record the attachments are copied from; not queried when firstVersion is true.
     */
    public Long getSourceId() {
        return sourceId;
    }

    public void setSourceId(Long sourceId) {
        this.sourceId = sourceId;
    }

    public boolean isFirstVersion() {
        return firstVersion;
    }

    public void setFirstVersion(boolean firstVersion) {
        this.firstVersion = firstVersion;
    }
}
