/*
 * Holds the outcome of one history BO initialisation: the BO ID as a nullable Long and the list of
 * rows read for it, both null until set and returned by reference.
 */
package kd.hr.hbp.business.domain.model.newhismodel.calc.api;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class HisInitBoApiResult {
  /**
   * 历史BO ID
   */
  private Long boId;

  /**
   * 配置的历史实体对应实体查询出来的行，主表行和各个实体的独立行分别封装到list
   */
  private List<DynamicObject> dynamicObjectList;

  public Long getBoId() {
    return boId;
  }

  public void setBoId(Long boId) {
    this.boId = boId;
  }

  public List<DynamicObject> getDynamicObjectList() {
    return dynamicObjectList;
  }

  public void setDynamicObjectList(List<DynamicObject> dynamicObjectList) {
    this.dynamicObjectList = dynamicObjectList;
  }
}
