/*
 * Groups the values that describe a nested basic-data property reached through a dotted path such
 * as item.number. It holds the outer and inner property names, the full path, the entity names at
 * each level, the main entity type, the property metadata and an extra QFilter. Fields are public
 * and also have getters and setters, so they can be read or written either way. Every field starts
 * null except mutileLang, which starts as Boolean.FALSE.
 */
package kd.hr.hbp.common.model.query.vo;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * 内嵌基础资料相关变量VO
 */
public class NestedBasicDataPropertyVO {

  /**. 基础资料附加过滤条件 */
  public QFilter filter;
  /**. 主实体类型 */
  public MainEntityType mainEntityType;
  /**. 基础资料属性 */
  public IDataEntityProperty dataEntityProperty;
  /**. 基础资料属性 - 是否多语言 */
  public Boolean mutileLang = Boolean.FALSE;
  /**. 基础资料属性 - 属性名-全路径(如:item.number) */
  public String fullPropertyName;
  /**. 基础资料属性 - 实体子集属性名(如:item) */
  public String firstBDName;
  /**. 基础资料属性 - 内嵌基础资料属性名(如:number) */
  public String secondBDName;
  /**. 主实体类型 - 实体名称 */
  public String entityName;
  /**. 基础资料属性 - 实体名称 */
  public String firstBDEntityName;
  /**. 基础资料属性 - 内嵌基础资料类型名称 */
  public String secondBDEntityName;

  public QFilter getFilter() {
    return filter;
  }

  public void setFilter(QFilter filter) {
    this.filter = filter;
  }

  public MainEntityType getMainEntityType() {
    return mainEntityType;
  }

  public void setMainEntityType(MainEntityType mainEntityType) {
    this.mainEntityType = mainEntityType;
  }

  public IDataEntityProperty getDataEntityProperty() {
    return dataEntityProperty;
  }

  public void setDataEntityProperty(IDataEntityProperty dataEntityProperty) {
    this.dataEntityProperty = dataEntityProperty;
  }

  /**
   * Returns a boxed Boolean, so a caller that unboxes it gets a NullPointerException after
   * setMutileLang(null); FALSE is only the starting value.
   */
  public Boolean getMutileLang() {
    return mutileLang;
  }

  public void setMutileLang(Boolean mutileLang) {
    this.mutileLang = mutileLang;
  }

  /**
   * Nothing here keeps fullPropertyName in step with firstBDName and secondBDName, so callers must
   * set the path and both parts together.
   */
  public String getFullPropertyName() {
    return fullPropertyName;
  }

  public void setFullPropertyName(String fullPropertyName) {
    this.fullPropertyName = fullPropertyName;
  }

  public String getFirstBDName() {
    return firstBDName;
  }

  public void setFirstBDName(String firstBDName) {
    this.firstBDName = firstBDName;
  }

  public String getSecondBDName() {
    return secondBDName;
  }

  public void setSecondBDName(String secondBDName) {
    this.secondBDName = secondBDName;
  }

  public String getEntityName() {
    return entityName;
  }

  public void setEntityName(String entityName) {
    this.entityName = entityName;
  }

  public String getFirstBDEntityName() {
    return firstBDEntityName;
  }

  public void setFirstBDEntityName(String firstBDEntityName) {
    this.firstBDEntityName = firstBDEntityName;
  }

  public String getSecondBDEntityName() {
    return secondBDEntityName;
  }

  public void setSecondBDEntityName(String secondBDEntityName) {
    this.secondBDEntityName = secondBDEntityName;
  }
}
