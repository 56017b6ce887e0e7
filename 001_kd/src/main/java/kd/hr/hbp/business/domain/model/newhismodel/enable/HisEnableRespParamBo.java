/*
 * Holds an entity number together with a list of per-item detail results; both fields start null,
 * and the accessors neither copy nor check them.
 */
package kd.hr.hbp.business.domain.model.newhismodel.enable;

import java.util.List;

public class HisEnableRespParamBo {
  private String entityNumber;

  private List<HisEnableResDetailParamBo> hisEnableResDetailParamBoList;

  public String getEntityNumber() {
    return entityNumber;
  }

  public void setEntityNumber(String entityNumber) {
    this.entityNumber = entityNumber;
  }

  public List<HisEnableResDetailParamBo> getHisEnableResDetailParamBoList() {
    return hisEnableResDetailParamBoList;
  }

  public void setHisEnableResDetailParamBoList(
      List<HisEnableResDetailParamBo> hisEnableResDetailParamBoList) {
    this.hisEnableResDetailParamBoList = hisEnableResDetailParamBoList;
  }
}
