/*
 * Bundles everything that describes a custom permission range for a role assignment in personnel
 * identity changes. It holds four collections: a map from a buca id to that id's
 * UserBucaPermDataParam, the entity data rules, the basic-data rules and the field permissions.
 * UserRoleAssignParam carries one of these as its dataRangeParam. The collections start empty and
 * pre-sized, and they are exposed by reference, so whoever holds the object fills them directly or
 * swaps them through the setters.
 */
package kd.hr.hbp.common.model.perm;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * @description 人员身份异动权限所需数据集合
 */
public class PermDataRangeParam implements Serializable {

    /**
     * Fixed serialization id; the nested types must be serializable too for the whole object to
     * serialize.
     */
    private static final long serialVersionUID = -3054902316947883072L;
    /**
     * 人力bucaid以及可见业务单元id集合
     */
    Map<Long, UserBucaPermDataParam> bucaPermData = Maps.newHashMapWithExpectedSize(16);
    /**
     * 实体及对应实体权限数据集合
     */
    List<EntityDataRuleParam> dataRuleParams = Lists.newArrayListWithExpectedSize(16);
    /**
     * 基础资料实体及对应权限规则集合
     */
    List<EntityBdDataRuleParam> bdDataRuleParams = Lists.newArrayListWithExpectedSize(16);
    /**
     * 字段权限
     */
    List<EntityFieldPermParam> fieldPermParams = Lists.newArrayListWithExpectedSize(16);

    /**
     * Keeps the empty default collections, so every getter returns a non-null, modifiable
     * collection on a fresh instance.
     */
    public PermDataRangeParam() {

    }

    /**
     * Stores the four references as given, replacing the defaults. Passing null for any argument
     * leaves that getter returning null, and later changes the caller makes to a passed collection
     * show up here.
     */
    public PermDataRangeParam(Map<Long, UserBucaPermDataParam> bucaPermData, List<EntityDataRuleParam> dataRuleParams,
        List<EntityBdDataRuleParam> bdDataRuleParams, List<EntityFieldPermParam> fieldPermParams) {
        this.bucaPermData = bucaPermData;
        this.dataRuleParams = dataRuleParams;
        this.bdDataRuleParams = bdDataRuleParams;
        this.fieldPermParams = fieldPermParams;
    }

    /**
     * Returns the live map rather than a copy. For example, getBucaPermData().put(5L, new
     * UserBucaPermDataParam(5L)) adds an entry to this object.
     */
    public Map<Long, UserBucaPermDataParam> getBucaPermData() {
        return bucaPermData;
    }

    public void setBucaPermData(Map<Long, UserBucaPermDataParam> bucaPermData) {
        this.bucaPermData = bucaPermData;
    }

    public List<EntityDataRuleParam> getDataRuleParams() {
        return dataRuleParams;
    }

    public void setDataRuleParams(List<EntityDataRuleParam> dataRuleParams) {
        this.dataRuleParams = dataRuleParams;
    }

    public List<EntityBdDataRuleParam> getBdDataRuleParams() {
        return bdDataRuleParams;
    }

    public void setBdDataRuleParams(List<EntityBdDataRuleParam> bdDataRuleParams) {
        this.bdDataRuleParams = bdDataRuleParams;
    }

    public List<EntityFieldPermParam> getFieldPermParams() {
        return fieldPermParams;
    }

    public void setFieldPermParams(List<EntityFieldPermParam> fieldPermParams) {
        this.fieldPermParams = fieldPermParams;
    }

    /**
     * Builds the text from each collection's own toString, which in turn calls the toString of
     * every element, for example UserBucaPermDataParam's.
     */
    @Override
    public String toString() {
        return "PermDataRangeParam{" +
            "bucaPermData=" + bucaPermData +
            ", dataRuleParams=" + dataRuleParams +
            ", bdDataRuleParams=" + bdDataRuleParams +
            ", fieldPermParams=" + fieldPermParams +
            '}';
    }
}
