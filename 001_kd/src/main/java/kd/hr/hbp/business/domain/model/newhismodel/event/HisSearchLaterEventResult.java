/*
 * Holds only the array of later events found; it is null until set and is returned as the same
 * array reference.
 */
package kd.hr.hbp.business.domain.model.newhismodel.event;

import kd.hr.hbp.business.domain.model.newhismodel.event.result.LaterEventBo;

/**
 * 返回查询到的后续事件列表
 */
public class HisSearchLaterEventResult {

  private LaterEventBo[] laterEventBoList;

  public LaterEventBo[] getLaterEventBoList() {
    return laterEventBoList;
  }

  public void setLaterEventBoList(LaterEventBo[] laterEventBoList) {
    this.laterEventBoList = laterEventBoList;
  }
}
