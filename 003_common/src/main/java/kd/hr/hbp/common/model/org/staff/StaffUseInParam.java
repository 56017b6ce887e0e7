/*
 * Serializable input for staffing use by one person. It has the same person, original staffing,
 * duty, job, level, labor relation and date fields as the query input, plus a change application
 * number, a business bill id and a beforeChange flag. It is the element type listed in
 * StaffUseParam. Instances are filled through setters and keep extra keyed values in a map that
 * starts empty.
 */
package kd.hr.hbp.common.model.org.staff;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * X-BOS-编制服务
 */
public class StaffUseInParam implements Serializable {

    /**
     * Fixed version id; altering it breaks deserialization of instances written with the current
     * value.
     */
    private static final long serialVersionUID = 6449175452211322351L;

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
     * 变动申请编号
     */
    private String changeEventNumber;

    /**
     * 单据id
     */
    private Long bizBillId;

    /**
     * A Boolean wrapper with no initializer, so it has three states: null when never set, true or
     * false. Code reading it must handle null before unboxing.
     */
    private Boolean beforeChange;

    /**
     * 其他内容
     */
    private Map<String, Object> other = new HashMap<>();

    /**
     * Defaults to false through the unboxed Boolean.FALSE initializer, unlike beforeChange, which
     * defaults to null.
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

    public Long getJobLevelId() {
        return jobLevelId;
    }

    public void setJobLevelId(Long jobLevelId) {
        this.jobLevelId = jobLevelId;
    }

    public Long getLaborRelTypeId() {
        return laborRelTypeId;
    }

    public void setLaborRelTypeId(Long laborRelTypeId) {
        this.laborRelTypeId = laborRelTypeId;
    }

    /**
     * Returns the stored Date reference, so changes made to it are seen by this object.
     */
    public Date getEffDate() {
        return effDate;
    }

    public void setEffDate(Date effDate) {
        this.effDate = effDate;
    }

    public Boolean getBeforeChange() {
        return beforeChange;
    }

    public void setBeforeChange(Boolean beforeChange) {
        this.beforeChange = beforeChange;
    }

    /**
     * Returns the stored java.util.HashMap itself, not a copy, so a caller's puts land in this
     * parameter; it is null only after setOther(null).
     */
    public Map<String, Object> getOther() {
        return other;
    }

    public void setOther(Map<String, Object> other) {
        this.other = other;
    }

    public String getChangeEventNumber() {
        return changeEventNumber;
    }

    public void setChangeEventNumber(String changeEventNumber) {
        this.changeEventNumber = changeEventNumber;
    }

    /**
     * Null until set, like every other Long id in this class.
     */
    public Long getBizBillId() {
        return bizBillId;
    }

    public void setBizBillId(Long bizBillId) {
        this.bizBillId = bizBillId;
    }

    @Override
    public String toString() {
        // Only changeEventNumber is wrapped in quotes; numbers, the date and the Boolean print
        // bare, and null fields print as null.
        return "StaffUseInParam{" +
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
                ", changeEventNumber='" + changeEventNumber + '\'' +
                ", bizBillId=" + bizBillId +
                ", beforeChange=" + beforeChange +
                ", other=" + other +
                '}';
    }
}
