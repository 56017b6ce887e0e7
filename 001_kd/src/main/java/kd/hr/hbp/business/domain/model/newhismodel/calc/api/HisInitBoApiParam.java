/*
 * Carries the options for initialising history BOs: three skip flags, plus the group fields and
 * the base rows to work on. All three flags start false, so every check runs unless a caller turns
 * it off. Plain getters and setters expose each value with no copying or null checks, so a caller
 * shares the same set and array it passed in.
 */
package kd.hr.hbp.business.domain.model.newhismodel.calc.api;

import java.util.LinkedHashSet;

import kd.bos.dataentity.entity.DynamicObject;

public class HisInitBoApiParam {
  /**
   * 是否跳过历史字段校验，默认false
   */
  private boolean skipHisFieldValidate = false;

  /**
   * 是否跳过初始化时的数据库校验，默认false
   */
  private boolean skipDbValidate = false;

  /**
   * 是否跳过历史业务规则校验，默认为false
   */
  private boolean skipBusinessValidate = false;

  /**
   * 历史实体对应bo 分组字段定义
   */
  private LinkedHashSet<String> boGroupFields;

  /**
   * 引擎服务方的基础历史BO
   */
  private DynamicObject[] dynamicObjects;

  public boolean isSkipHisFieldValidate() {
    return skipHisFieldValidate;
  }

  public void setSkipHisFieldValidate(boolean skipHisFieldValidate) {
    this.skipHisFieldValidate = skipHisFieldValidate;
  }

  public boolean isSkipDbValidate() {
    return skipDbValidate;
  }

  public void setSkipDbValidate(boolean skipDbValidate) {
    this.skipDbValidate = skipDbValidate;
  }

  public boolean isSkipBusinessValidate() {
    return skipBusinessValidate;
  }

  public void setSkipBusinessValidate(boolean skipBusinessValidate) {
    this.skipBusinessValidate = skipBusinessValidate;
  }

  /**
   * The LinkedHashSet keeps the field names in insertion order and holds each name once; it stays
   * null until set.
   */
  public LinkedHashSet<String> getBoGroupFields() {
    return boGroupFields;
  }

  public void setBoGroupFields(LinkedHashSet<String> boGroupFields) {
    this.boGroupFields = boGroupFields;
  }

  public DynamicObject[] getDynamicObjects() {
    return dynamicObjects;
  }

  public void setDynamicObjects(DynamicObject[] dynamicObjects) {
    this.dynamicObjects = dynamicObjects;
  }
}
