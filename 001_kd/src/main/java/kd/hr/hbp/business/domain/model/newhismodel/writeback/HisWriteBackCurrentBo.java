/*
 * Parameter holder for writing the current version back to one entity. It carries the entity
 * number, all versions grouped by Long object id, the current DynamicObject list, and an optional
 * set of field names to skip. It can be filled by the four-argument constructor or by the
 * no-argument constructor plus setters. Both forms store the given references as they are, with no
 * copying and no null checks.
 */
package kd.hr.hbp.business.domain.model.newhismodel.writeback;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 写回当前版本参数实体
 */
public class HisWriteBackCurrentBo {
    /**
     * 业务对象
     */
    private String entityNumber;

    /**
     * 按照boId分组的全部版本数据
     */
    private Map<Long, List<DynamicObject>> mapBoIdGroupAllVersion;

    /**
     * 当前业务对象所有对象
     */
    private List<DynamicObject> currentDynamicObjectList;

    /**
     * 当前业务对象需要忽略的字段名称 可为空
     */
    private Set<String> ignoreField;

    /**
     * Each field stays null until its setter is called.
     */
    public HisWriteBackCurrentBo() {
    }

    /**
     * Stores each argument as given, and passing null for ignoreField simply leaves that field
     * null.
     */
    public HisWriteBackCurrentBo(String entityNumber, Map<Long, List<DynamicObject>> mapBoIdGroupAllVersion,
                                 List<DynamicObject> currentDynamicObjectList, Set<String> ignoreField) {
        this.entityNumber = entityNumber;
        this.mapBoIdGroupAllVersion = mapBoIdGroupAllVersion;
        this.currentDynamicObjectList = currentDynamicObjectList;
        this.ignoreField = ignoreField;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /**
     * Each map value is the version list for one object id, and the getter returns the same map
     * instance that was set.
     */
    public Map<Long, List<DynamicObject>> getMapBoIdGroupAllVersion() {
        return mapBoIdGroupAllVersion;
    }

    public void setMapBoIdGroupAllVersion(Map<Long, List<DynamicObject>> mapBoIdGroupAllVersion) {
        this.mapBoIdGroupAllVersion = mapBoIdGroupAllVersion;
    }

    public List<DynamicObject> getCurrentDynamicObjectList() {
        return currentDynamicObjectList;
    }

    public void setCurrentDynamicObjectList(List<DynamicObject> currentDynamicObjectList) {
        this.currentDynamicObjectList = currentDynamicObjectList;
    }

    /**
     * May return null, as the field comment allows, so code that reads it needs a null check
     * before calling contains.
     */
    public Set<String> getIgnoreField() {
        return ignoreField;
    }

    public void setIgnoreField(Set<String> ignoreField) {
        this.ignoreField = ignoreField;
    }
}
