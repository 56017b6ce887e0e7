/*
 * Carries the two lookup maps for a join: per entity, lists of DynamicObject data keyed by a
 * string, and per entity, a property-to-alias map. Both maps start null, and the accessors store
 * and return the same map objects without copying, so changes made through one reference are seen
 * by every holder.
 */
package kd.hr.hbp.common.model.query.vo;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class JoinEntityDO {
  /**
     * 构建join所涉及到的实体的数据和属性映射
     * Key1：实体, Value1：实体的数据
     * Key2：实体, Value2：实体的属性
     */
  private Map<String, Map<String, List<DynamicObject>>> joinEntityDataMap;
  /**
     * 构建join所涉及到的实体的属性
     * Key1: 代表一个实体, Value1: Map<String, String>; Map的Key：代表Key1的实体的某个属性，Value: Key1实体的属性Alias
     */
  private Map<String, Map<String, String>> joinEntityPropertyMap;

  public Map<String, Map<String, List<DynamicObject>>> getJoinEntityDataMap() {
    return joinEntityDataMap;
  }

  public void setJoinEntityDataMap(Map<String, Map<String, List<DynamicObject>>> joinEntityDataMap) {
    this.joinEntityDataMap = joinEntityDataMap;
  }

  public Map<String, Map<String, String>> getJoinEntityPropertyMap() {
    return joinEntityPropertyMap;
  }

  public void setJoinEntityPropertyMap(Map<String, Map<String, String>> joinEntityPropertyMap) {
    this.joinEntityPropertyMap = joinEntityPropertyMap;
  }
}
