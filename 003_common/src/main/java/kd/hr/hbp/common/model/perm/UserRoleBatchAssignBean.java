/*
 * Carries one user's role assignment for a batch assignment, identified by a role number rather
 * than a role id. It holds the organisation id, the validity dates, a custom-data flag and an
 * optional map from buca id to UserBucaPermDataParam. Unlike the other beans here, its map has no
 * default value, so it stays null unless it is passed in or set. Callers should expect null from
 * getBucaPermData on objects built without it.
 */
package kd.hr.hbp.common.model.perm;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

/**
 * @description 人员身份异动 角色组分配所需数据集合
 */
public class UserRoleBatchAssignBean implements Serializable {

    /**
     * Fixed serialization id; the nested UserBucaPermDataParam values serialize along with the
     * map.
     */
    private static final long serialVersionUID = -1601604886816712537L;

    /**
     * 角色分配用户ID
     */
    private Long userId;

    /**
     * 操作用户所在组织ID
     */
    private Long orgId;

    /**
     * 角色编码
     */
    private String roleNumber;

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
     * bucaPerm数据
     */
    Map<Long, UserBucaPermDataParam> bucaPermData;

    /**
     * 操作人id
     */
    private Long creatorId;

    /**
     * Leaves every reference, including bucaPermData, null and isCustomData false.
     */
    public UserRoleBatchAssignBean() {

    }

    /**
     * Takes no map, so bucaPermData stays null even when isCustomData is true.
     */
    public UserRoleBatchAssignBean(Long userId, Long orgId, String roleNumber, Date validStart, Date validEnd, boolean isCustomData, Long creatorId) {
        this.userId = userId;
        this.orgId = orgId;
        this.roleNumber = roleNumber;
        this.validStart = validStart;
        this.validEnd = validEnd;
        this.isCustomData = isCustomData;
        this.creatorId = creatorId;
    }

    /**
     * Stores the map reference as given, so later changes the caller makes to that map are visible
     * here.
     */
    public UserRoleBatchAssignBean(Long userId, Long orgId, String roleNumber, Date validStart, Date validEnd, boolean isCustomData, Map<Long, UserBucaPermDataParam> bucaPermData, Long creatorId) {
        this.userId = userId;
        this.orgId = orgId;
        this.roleNumber = roleNumber;
        this.validStart = validStart;
        this.validEnd = validEnd;
        this.isCustomData = isCustomData;
        this.bucaPermData = bucaPermData;
        this.creatorId = creatorId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getRoleNumber() {
        return roleNumber;
    }

    public void setRoleNumber(String roleNumber) {
        this.roleNumber = roleNumber;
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
     * The is/set pair names the bean property customData for JavaBeans tools.
     */
    public boolean isCustomData() {
        return isCustomData;
    }

    public void setCustomData(boolean customData) {
        isCustomData = customData;
    }

    /**
     * May return null, because the field has no initializer; check it before iterating.
     */
    public Map<Long, UserBucaPermDataParam> getBucaPermData() {
        return bucaPermData;
    }

    public void setBucaPermData(Map<Long, UserBucaPermDataParam> bucaPermData) {
        this.bucaPermData = bucaPermData;
    }

    public Long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Long creatorId) {
        this.creatorId = creatorId;
    }

    /**
     * Prints every field and expands each map value through UserBucaPermDataParam's toString.
     */
    @Override
    public String toString() {
        return "UserRoleBatchAssignBean{" +
            "userId=" + userId +
            ", orgId=" + orgId +
            ", roleId='" + roleNumber + '\'' +
            ", validStart=" + validStart +
            ", validEnd=" + validEnd +
            ", isCustomData=" + isCustomData +
            ", bucaPermData=" + bucaPermData +
            ", creatorId=" + creatorId +
            '}';
    }
}
