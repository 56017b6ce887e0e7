/*
 * Query parameters for revise records: one entity number, one version data id and a list of
 * version ids to look up. It is a plain holder with an explicit no-argument constructor, so its
 * fields are filled through setters.
 */
package kd.hr.hbp.business.domain.model.newhismodel.api.revise;

import java.util.List;

public class HisReviseRecordParamBo {
    // 单据标识
    private String entityNumber;
    // 人员版本数据id
    private Long boId;
    // 版本id集合
    private List<Long> versionIds;
    public HisReviseRecordParamBo() {}

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Long getBoId() {
        return boId;
    }

    public void setBoId(Long boId) {
        this.boId = boId;
    }

    public List<Long> getVersionIds() {
        return versionIds;
    }

    public void setVersionIds(List<Long> versionIds) {
        this.versionIds = versionIds;
    }
}
