/*
 * Result row pairing one version id with its revise record, which is kept as an unparsed JSON
 * string, so callers must decode it themselves.
 */
package kd.hr.hbp.business.domain.model.newhismodel.api.revise;

public class HisReviseRecordReturnParamBo {
    // 版本id
    private Long versionId;
    // 修订记录json
    private String reviseRecord;

    public HisReviseRecordReturnParamBo() {}

    public Long getVersionId() {
        return versionId;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }

    public String getReviseRecord() {
        return reviseRecord;
    }

    public void setReviseRecord(String reviseRecord) {
        this.reviseRecord = reviseRecord;
    }
}
