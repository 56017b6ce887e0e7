/*
 * Serializable input for a staffing (编制) query about one person. It identifies the person and
 * their original staffing records by Long ids, along with duty, job, job level, labor relation and
 * an effective date. Callers fill it through setters, the map from getOther carries any additional
 * keyed values, and toString prints every field for logging.
 */
package kd.hr.hbp.common.model.org.staff;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

/**
 * 【x-bos-org-staff】查询编制Param
 */
public class StaffQueryInParam implements Serializable {

    /**
     * Fixed version id; changing it makes previously serialized instances fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 5482295345384177731L;

    /**
     * 是否调编信息更新
     */
    private boolean update = Boolean.FALSE;
    /**
     * 调动基础信息ID
     */
    private Long candidateId;

    /**
     * 人员id
     */
    private Long personId;
    /**
     * 原管理岗编制id
     */
    private Long depEmpId;
    /**
     * 原brp编制id
     */
    private Long orgTeamId;
    /**
     * 职责id
     */
    private Long dutyWorkRoleId;
    /**
     * 岗位id
     */
    private Long jobId;
    /**
     * 职级id
     */
    private Long jobLevelId;
    /**
     * 劳动关系id
     */
    private Long laborRelTypeId;
    /**
     * 生效日期
     */
    private Date effDate;

    /**
     * 其他内容
     */
    private Map<String, Object> other = Maps.newHashMap();

    /**
     * Defaults to false because the field initializer unboxes Boolean.FALSE, whereas all the Long
     * ids and effDate default to null.
     */
    public boolean isUpdate() {
        return update;
    }

    public void setUpdate(boolean update) {
        this.update = update;
    }

    public Long getCandidateId() {
        return candidateId;
    }

    public void setCandidateId(Long candidateId) {
        this.candidateId = candidateId;
    }

    public Long getPersonId() {
        return personId;
    }

    public void setPersonId(Long personId) {
        this.personId = personId;
    }

    public Long getDepEmpId() {
        return depEmpId;
    }

    public void setDepEmpId(Long depEmpId) {
        this.depEmpId = depEmpId;
    }

    public Long getOrgTeamId() {
        return orgTeamId;
    }

    public void setOrgTeamId(Long orgTeamId) {
        this.orgTeamId = orgTeamId;
    }

    public Long getDutyWorkRoleId() {
        return dutyWorkRoleId;
    }

    public void setDutyWorkRoleId(Long dutyWorkRoleId) {
        this.dutyWorkRoleId = dutyWorkRoleId;
    }

    public Long getJobId() {
        return jobId;
    }

    public void setJobId(Long jobId) {
        this.jobId = jobId;
    }

    public Long getLaborRelTypeId() {
        return laborRelTypeId;
    }

    public void setLaborRelTypeId(Long laborRelTypeId) {
        this.laborRelTypeId = laborRelTypeId;
    }

    /**
     * Returns the stored Date object itself, so mutating it also changes this parameter.
     */
    public Date getEffDate() {
        return effDate;
    }

    public void setEffDate(Date effDate) {
        this.effDate = effDate;
    }

    /**
     * Returns the live map, not a copy, so entries the caller puts become part of this object. It
     * starts as an empty Guava-created HashMap but becomes null if setOther(null) is called.
     */
    public Map<String, Object> getOther() {
        return other;
    }

    public void setOther(Map<String, Object> other) {
        this.other = other;
    }

    public Long getJobLevelId() {
        return jobLevelId;
    }

    public void setJobLevelId(Long jobLevelId) {
        this.jobLevelId = jobLevelId;
    }

    @Override
    public String toString() {
        // Ids print as bare numbers and the other map prints through its own toString, so map
        // values need readable toString output too.
        return "StaffQueryInParam{" +
                "update=" + update +
                ", candidateId=" + candidateId +
                ", personId=" + personId +
                ", depEmpId=" + depEmpId +
                ", orgTeamId=" + orgTeamId +
                ", dutyWorkRoleId=" + dutyWorkRoleId +
                ", jobId=" + jobId +
                ", jobLevelId=" + jobLevelId +
                ", laborRelTypeId=" + laborRelTypeId +
                ", effDate=" + effDate +
                ", other=" + other +
                '}';
    }
}
