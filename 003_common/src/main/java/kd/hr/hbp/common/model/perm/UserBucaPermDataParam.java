/*
 * Describes the permission scope for a single buca id. It pairs that id with a map of organisation
 * ids to a flag saying whether the organisation may be modified, and with a list of DimGroupParam
 * entries for custom-role settings. Instances appear as map values keyed by buca id in
 * PermDataRangeParam and in UserRoleBatchAssignBean.
 */
package kd.hr.hbp.common.model.perm;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.sdk.annotation.SdkPublic;

/**
 * @description：所需人力主体和交互组织权限集合
 */
@SdkPublic
public class UserBucaPermDataParam implements Serializable {

    /**
     * Fixed serialization id; DimGroupParam elements must be serializable as well for this object
     * to serialize.
     */
    private static final long serialVersionUID = -1922492683244457863L;
    /**
     * 人力bucaid
     */
    Long bucaId;

    /**
     * key为组织ID，value为标识该组织是否可以修改
     */
    Map<Long, Boolean> orgInfos = Maps.newHashMapWithExpectedSize(16);

    /**
     * 自定义角色控制字段，用于记录人员身份异动自定义角色的配置信息
     */
    List<DimGroupParam> userDimGroupData = Lists.newArrayListWithExpectedSize(16);


    /**
     * Leaves bucaId null and keeps the empty, pre-sized map and list.
     */
    public UserBucaPermDataParam() {
    }

    /**
     * Sets only the id; orgInfos and userDimGroupData stay empty but non-null, ready to fill
     * through their getters.
     */
    public UserBucaPermDataParam(Long bucaId) {
        this.bucaId = bucaId;
    }

    /**
     * Replaces both default collections with the caller's references; a null argument makes the
     * matching getter return null.
     */
    public UserBucaPermDataParam(Long bucaId, Map<Long, Boolean> orgInfos, List<DimGroupParam> userDimGroupData) {
        this.bucaId = bucaId;
        this.orgInfos = orgInfos;
        this.userDimGroupData = userDimGroupData;
    }

    public Long getBucaId() {
        return bucaId;
    }

    public void setBucaId(Long bucaId) {
        this.bucaId = bucaId;
    }

    /**
     * Returns the live map, so getOrgInfos().put(101L, true) marks organisation 101 as modifiable
     * on this object.
     */
    public Map<Long, Boolean> getOrgInfos() {
        return orgInfos;
    }

    public void setOrgInfos(Map<Long, Boolean> orgInfos) {
        this.orgInfos = orgInfos;
    }

    public List<DimGroupParam> getUserDimGroupData() {
        return userDimGroupData;
    }

    public void setUserDimGroupData(List<DimGroupParam> userDimGroupData) {
        this.userDimGroupData = userDimGroupData;
    }

    /**
     * Prints the id, the org map and the list, relying on DimGroupParam's toString for each list
     * element.
     */
    @Override
    public String toString() {
        return "UserBucaPermDataParam{" +
            "bucaId=" + bucaId +
            ", orgInfos=" + orgInfos +
            ", userDimGroupData=" + userDimGroupData +
            '}';
    }
}
