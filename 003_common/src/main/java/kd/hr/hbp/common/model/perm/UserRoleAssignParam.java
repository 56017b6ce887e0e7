/*
 * Carries the data for assigning one role to one personnel identity, including validity dates and
 * the creator. When isCustomData is true, the role also carries a custom data range held in a
 * PermDataRangeParam, which defaults to an empty instance. A second instance of this same class
 * can be attached as the state before a change, so one object may hold a chain of earlier
 * assignments. The bean has no behaviour beyond storing values, and callers decide which of its
 * optional fields to fill.
 */
package kd.hr.hbp.common.model.perm;

import java.io.Serializable;
import java.util.Date;

/**
 * @description 人员身份异动 自定义角色组分配所需数据集合
 */
public class UserRoleAssignParam implements Serializable {

    /**
     * These four fields are set only through setters, since no constructor takes them, and
     * toString does not print them.
     */
    private Long relateId;
    private String obType;
    private String pageSource;
    private Long beforeRelateId;

    public String getPageSource() {
        return pageSource;
    }

    public void setPageSource(String pageSource) {
        this.pageSource = pageSource;
    }

    public Long getBeforeRelateId() {
        return beforeRelateId;
    }

    public void setBeforeRelateId(Long beforeRelateId) {
        this.beforeRelateId = beforeRelateId;
    }

    public String getObType() {
        return obType;
    }

    public void setObType(String obType) {
        this.obType = obType;
    }

    public Long getRelateId() {
        return relateId;
    }

    public void setRelateId(Long relateId) {
        this.relateId = relateId;
    }

    /**
     * Fixed serialization id; serializing an instance also serializes its dataRangeParam and any
     * attached before-change object.
     */
    private static final long serialVersionUID = 4493679070069601027L;


    /**
     * 人员身份ID
     */
    private Long permFileId;
    /**
     * 角色ID
     */
    private String roleId;
    /**
     * 角色生效时间
     */
    private Date validStart;
    /**
     * 角色失效时间
     */
    private Date validEnd;
    /**
     * 是否自定义
     */
    boolean isCustomData;

    /**
     * 自定义角色配置信息
     */
    private PermDataRangeParam dataRangeParam = new PermDataRangeParam();

    /**
     * 操作人id
     */
    private Long creatorId;

    /**
     * 变更之前的UserRoleAssignParam
     */
    private UserRoleAssignParam userRoleAssignParamBefore;

    /**
     * assignType and schemeId are set only through their setters and are not printed by toString.
     */
    private String assignType;

    private Long schemeId;

    /**
     * Returns the attached earlier-state object, which is null unless setUserRoleAssignParamBefore
     * was called.
     */
    public UserRoleAssignParam getUserRoleAssignParamBefore() {
        return userRoleAssignParamBefore;
    }

    public void setUserRoleAssignParamBefore(UserRoleAssignParam userRoleAssignParamBefore) {
        this.userRoleAssignParamBefore = userRoleAssignParamBefore;
    }

    /**
     * Leaves every reference null except dataRangeParam, which keeps its empty default;
     * isCustomData is false.
     */
    public UserRoleAssignParam() {

    }

    /**
     * Marks the assignment as not custom and keeps the empty default dataRangeParam, so
     * getDataRangeParam never returns null on this path.
     */
    public UserRoleAssignParam(Long permFileId, String roleId, Date validStart, Date validEnd, Long creatorId) {
        this.permFileId = permFileId;
        this.roleId = roleId;
        this.validStart = validStart;
        this.validEnd = validEnd;
        this.isCustomData = false;
        this.creatorId = creatorId;
    }

    /**
     * Replaces the default range with the argument. Passing null here, even with isCustomData
     * true, leaves getDataRangeParam returning null.
     */
    public UserRoleAssignParam(Long permFileId, String roleId, Date validStart, Date validEnd, boolean isCustomData, PermDataRangeParam dataRangeParam, Long creatorId) {
        this.permFileId = permFileId;
        this.roleId = roleId;
        this.validStart = validStart;
        this.validEnd = validEnd;
        this.isCustomData = isCustomData;
        this.dataRangeParam = dataRangeParam;
        this.creatorId = creatorId;
    }

    public Long getPermFileId() {
        return permFileId;
    }

    public void setPermFileId(Long permFileId) {
        this.permFileId = permFileId;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public Date getValidStart() {
        return validStart;
    }

    public void setValidStart(Date validStart) {
        this.validStart = validStart;
    }

    public Date getValidEnd() {
        return validEnd;
    }

    public void setValidEnd(Date validEnd) {
        this.validEnd = validEnd;
    }

    /**
     * The getter isCustomData and the setter setCustomData give JavaBeans tools a property named
     * customData, not isCustomData.
     */
    public boolean isCustomData() {
        return isCustomData;
    }

    public void setCustomData(boolean customData) {
        isCustomData = customData;
    }

    public PermDataRangeParam getDataRangeParam() {
        return dataRangeParam;
    }

    public void setDataRangeParam(PermDataRangeParam dataRangeParam) {
        this.dataRangeParam = dataRangeParam;
    }

    public Long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Long creatorId) {
        this.creatorId = creatorId;
    }

    public String getAssignType() {
        return assignType;
    }

    public void setAssignType(String assignType) {
        this.assignType = assignType;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    /**
     * Prints the core assignment fields and nests dataRangeParam's text. It skips the
     * before-change object, so a chain of earlier states does not lengthen the output.
     */
    @Override
    public String toString() {
        return "UserRoleAssignParam{" +
                "permFileId=" + permFileId +
                ", roleId='" + roleId + '\'' +
                ", validStart=" + validStart +
                ", validEnd=" + validEnd +
                ", isCustomData=" + isCustomData +
                ", dataRangeParam=" + dataRangeParam +
                ", creatorId=" + creatorId +
                '}';
    }
}
