/*
 * Links a role id to its control-field settings: the name of a reverse-selection property, an
 * intersection-or-union setting kept as a String, and a map of Long ids to Boolean flags with the
 * role's custom data. It is a serializable bean with no logic and no toString. Its constructors
 * decide whether the map starts empty or comes from the caller.
 */
package kd.hr.hbp.common.model.perm;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.Map;

/**
 * 记录角色与对应角色控制字段关联关系
 */
public class UserRoleRelateBean implements Serializable {

    /**
     * Fixed serialization id for this bean.
     */
    private static final long serialVersionUID = -8856551449927366529L;

    /**
     * 角色id
     */
    private String roleId;

    /**
     * 对应角色反选字段
     */
    private String property;

    /**
     * 对应角色交并集字段
     */
    private String isIntersection;

    /**
     * 角色自定义数据信息
     */
    private Map<Long, Boolean> userRoleCustomInfo;

    /**
     * Creates an empty, pre-sized map so that getUserRoleCustomInfo can be filled without a null
     * check.
     */
    public UserRoleRelateBean(String roleId) {
        this.roleId = roleId;
        this.userRoleCustomInfo = Maps.newHashMapWithExpectedSize(16);
    }

    /**
     * Like the one-argument constructor, but it leaves roleId null.
     */
    public UserRoleRelateBean() {
        this.userRoleCustomInfo = Maps.newHashMapWithExpectedSize(16);

    }

    /**
     * Stores the caller's map reference directly; passing null makes getUserRoleCustomInfo return
     * null.
     */
    public UserRoleRelateBean(String roleId, Map<Long, Boolean> userRoleCustomInfo) {
        this.roleId = roleId;
        this.userRoleCustomInfo = userRoleCustomInfo;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    /**
     * The field is a String, so the getter uses get rather than is, and the bean property name
     * stays isIntersection.
     */
    public String getIsIntersection() {
        return isIntersection;
    }

    public void setIsIntersection(String isIntersection) {
        this.isIntersection = isIntersection;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    /**
     * Returns the live map, so put calls on the result change this bean.
     */
    public Map<Long, Boolean> getUserRoleCustomInfo() {
        return userRoleCustomInfo;
    }

    public void setUserRoleCustomInfo(Map<Long, Boolean> userRoleCustomInfo) {
        this.userRoleCustomInfo = userRoleCustomInfo;
    }
}
