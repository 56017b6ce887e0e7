/*
 * Returns the calculated rows as a map from string keys to row lists; the map is null until set
 * and is handed out without copying.
 */
package kd.hr.hbp.business.domain.model.newhismodel.calc.api;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class HisVersionCalcApiResult {
  /**
   * 已经计算结束日期的数据
   */
  private Map<String, List<DynamicObject>> hisVersionCalcData;

  public Map<String, List<DynamicObject>> getHisVersionCalcData() {
    return hisVersionCalcData;
  }

  public void setHisVersionCalcData(Map<String, List<DynamicObject>> hisVersionCalcData) {
    this.hisVersionCalcData = hisVersionCalcData;
  }
}
