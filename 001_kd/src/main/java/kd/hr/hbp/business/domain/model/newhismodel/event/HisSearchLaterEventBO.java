/*
 * Reports a later-event search: a success flag that starts false, a failure reason, a count and
 * the event array. The count is a separate int that starts at 0 and is not derived from the array,
 * so a caller who sets the array must also set dataCount to keep the two in step.
 */
package kd.hr.hbp.business.domain.model.newhismodel.event;

import kd.hr.hbp.business.domain.model.newhismodel.event.result.LaterEventBo;

public class HisSearchLaterEventBO {
  //是否查询成功
  private boolean success = false;

  //如果查询失败，返回失败原因
  private String baseValidateResult;

  //后续事件个数, 默认为0
  private int dataCount = 0;

  //后续事件列表
  private LaterEventBo[] laterEventBoList;

  public boolean isSuccess() {
    return success;
  }

  public void setSuccess(boolean success) {
    this.success = success;
  }

  public String getBaseValidateResult() {
    return baseValidateResult;
  }

  public void setBaseValidateResult(String baseValidateResult) {
    this.baseValidateResult = baseValidateResult;
  }

  public int getDataCount() {
    return dataCount;
  }

  public void setDataCount(int dataCount) {
    this.dataCount = dataCount;
  }

  public LaterEventBo[] getLaterEventBoList() {
    return laterEventBoList;
  }

  public void setLaterEventBoList(LaterEventBo[] laterEventBoList) {
    this.laterEventBoList = laterEventBoList;
  }
}
