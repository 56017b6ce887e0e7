/*
 * Wraps one dynamic row and a continuity flag for the end-date calculation. validateContinuity has
 * package access and starts true, so code in this package can read or set it without the
 * accessors.
 */
package kd.hr.hbp.business.domain.model.newhismodel.calc.api;

import kd.bos.dataentity.entity.DynamicObject;

public class HisVersionCalcApiParam {

  /**
   * 是否校验开始日期、结束日期连续性，默认true
   */
  boolean validateContinuity = true;

  /**
   * bos 实体元数据对应的动态一行数据，在此基础上进行结束日期的计算
   */
  private DynamicObject dynamicObject;

  public boolean isValidateContinuity() {
    return validateContinuity;
  }

  public void setValidateContinuity(boolean validateContinuity) {
    this.validateContinuity = validateContinuity;
  }

  public DynamicObject getDynamicObject() {
    return dynamicObject;
  }

  public void setDynamicObject(DynamicObject dynamicObject) {
    this.dynamicObject = dynamicObject;
  }
}
