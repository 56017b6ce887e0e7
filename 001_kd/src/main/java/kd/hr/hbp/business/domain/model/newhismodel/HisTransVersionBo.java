/*
 * Records one history version's id with the status and the effective start and end dates it had
 * before a transaction changed it; HisTransBusinessBo keeps a list of these per record.
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import java.util.Date;

/**
 * @Description 事务实体历史版本对象信息
 */
public class HisTransVersionBo {

    /**
     * 历史版本id
     */
    private Long versionId;

    /**
     * 原状态
     */
    private String beforeStatus;

    /**
     * 原生效时间
     */
    private Date beforeEffStartDate;

    /**
     * 原失效时间
     */
    private Date beforeEffEndDate;

    public Long getVersionId() {
        return versionId;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }

    public String getBeforeStatus() {
        return beforeStatus;
    }

    public void setBeforeStatus(String beforeStatus) {
        this.beforeStatus = beforeStatus;
    }

    /**
     * Returns the stored Date object itself, so changing it through the result also changes this
     * object's value; the end date behaves the same way.
     */
    public Date getBeforeEffStartDate() {
        return beforeEffStartDate;
    }

    public void setBeforeEffStartDate(Date beforeEffStartDate) {
        this.beforeEffStartDate = beforeEffStartDate;
    }

    public Date getBeforeEffEndDate() {
        return beforeEffEndDate;
    }

    public void setBeforeEffEndDate(Date beforeEffEndDate) {
        this.beforeEffEndDate = beforeEffEndDate;
    }
}
