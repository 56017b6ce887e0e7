/*
 * Carries the options for initialising history versions; it matches the BO init parameters but has
 * no database-skip flag and adds an effect-immediately flag. The two skip flags start false and
 * effImmediately starts true, so a fresh object runs every check and takes effect at once unless a
 * caller changes them.
 */
package kd.hr.hbp.business.domain.model.newhismodel.calc.api;

import java.util.LinkedHashSet;

import kd.bos.dataentity.entity.DynamicObject;

public class HisInitVersionApiParam {

  /**
   * 是否跳过历史字段校验，默认false
   */
  private boolean skipHisFieldValidate = false;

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

  /**
   * 是否立即生效，默认为true
   */
  private boolean effImmediately = true;

  public boolean isSkipHisFieldValidate() {
    return skipHisFieldValidate;
  }

  public void setSkipHisFieldValidate(boolean skipHisFieldValidate) {
    this.skipHisFieldValidate = skipHisFieldValidate;
  }

  public boolean isSkipBusinessValidate() {
    return skipBusinessValidate;
  }

  public void setSkipBusinessValidate(boolean skipBusinessValidate) {
    this.skipBusinessValidate = skipBusinessValidate;
  }

  public LinkedHashSet<String> getBoGroupFields() {
    return boGroupFields;
  }

  public void setBoGroupFields(LinkedHashSet<String> boGroupFields) {
    this.boGroupFields = boGroupFields;
  }

  /**
   * The array is stored and returned as the same reference, so changes the caller makes after
   * setting it show through the getter.
   */
  public DynamicObject[] getDynamicObjects() {
    return dynamicObjects;
  }

  public void setDynamicObjects(DynamicObject[] dynamicObjects) {
    this.dynamicObjects = dynamicObjects;
  }

  public boolean isEffImmediately() {
    return effImmediately;
  }

  public void setEffImmediately(boolean effImmediately) {
    this.effImmediately = effImmediately;
  }
}
