/*
 * Serializable result of a staffing query for one person. It echoes the candidate, person and
 * staffing ids and reports four flags: whether occupation is allowed, whether control applies,
 * whether a special rule applies and whether staffing is exceeded. Reasons for exceeding go into a
 * list and extra values into a map, and both start empty so callers can add to them without a null
 * check.
 */
package kd.hr.hbp.common.model.org.staff;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 查询编制-out
 */
public class StaffQueryOutParam implements Serializable {
    /**
     * Fixed so that serialized results stay readable across builds of this class.
     */
    private static final long serialVersionUID = 4057204515802056740L;

    /**
     * 调动基础信息ID
     */
    private Long candidateId;

    /**
     * 人员id
     */
    private Long personId;
    /**
     * 管理岗编制id
     */
    private Long depEmpId;
    /**
     * brp编制id
     */
    private Long orgTeamId;
    /**
     * 是否满足占用条件
     */
    private boolean allow;
    /**
     * 是否使用管控
     */
    private boolean control;
    /**
     * 是否适用特定规则
     */
    private boolean specialRule;
    /**
     * 是否超编
     */
    private boolean overStaffing;
    /**
     * 超编原因
     */
    private List<String> reasonList = Lists.newArrayList();
    /**
     * 其他内容
     */
    private Map<String,Object> other = Maps.newHashMap();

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

    /**
     * All four flags are primitive booleans, so an unset flag reads as false rather than null.
     */
    public boolean isAllow() {
        return allow;
    }

    public void setAllow(boolean allow) {
        this.allow = allow;
    }

    public boolean isControl() {
        return control;
    }

    public void setControl(boolean control) {
        this.control = control;
    }

    public boolean isSpecialRule() {
        return specialRule;
    }

    public void setSpecialRule(boolean specialRule) {
        this.specialRule = specialRule;
    }

    public boolean isOverStaffing() {
        return overStaffing;
    }

    public void setOverStaffing(boolean overStaffing) {
        this.overStaffing = overStaffing;
    }

    /**
     * Returns the live list, so adding a reason here mutates this result; it is null only after
     * setReasonList(null).
     */
    public List<String> getReasonList() {
        return reasonList;
    }

    public void setReasonList(List<String> reasonList) {
        this.reasonList = reasonList;
    }

    /**
     * Follows the same sharing rule as the reason list: the returned map is the stored one.
     */
    public Map<String, Object> getOther() {
        return other;
    }

    public void setOther(Map<String, Object> other) {
        this.other = other;
    }

    public Long getOrgTeamId() {
        return orgTeamId;
    }

    public void setOrgTeamId(Long orgTeamId) {
        this.orgTeamId = orgTeamId;
    }

    @Override
    public String toString() {
        // Prints the flags and the full reason list, which shows in logs why staffing was
        // exceeded.
        return "StaffQueryOutParam{" +
                "candidateId=" + candidateId +
                ", personId=" + personId +
                ", depEmpId=" + depEmpId +
                ", orgTeamId=" + orgTeamId +
                ", allow=" + allow +
                ", control=" + control +
                ", specialRule=" + specialRule +
                ", overStaffing=" + overStaffing +
                ", reasonList=" + reasonList +
                ", other=" + other +
                '}';
    }
}
