/*
 * Describes one entity for the F7 search setup: its ID and number, whether it is a sub-entity and
 * its parent's number, a search type, and the list of per-field settings. searchType starts as the
 * BY_BO string but is a plain String, so setSearchType accepts any value, not just the two enum
 * strings. The field list is null until set.
 */
package kd.hr.hbp.business.domain.model.newhismodel.hisbdfilter;

import java.util.List;

public class HisEntityF7SearchTypeBo {

  //实体id
  private String entityId;

  //实体编码
  private String entityNumber;

  //show传值使用
  private String searchType = EnumHisF7SearchType.BY_BO.getType();

  //是否为子实体
  private boolean isMultiEntity;

  //子实体所在实体的实体编码
  private String mainEntity;

  private List<HisFieldF7SearchTypeBo> hisFieldF7SearchTypeBoList;

  public String getEntityId() {
    return entityId;
  }

  public void setEntityId(String entityId) {
    this.entityId = entityId;
  }

  public boolean isMultiEntity() {
    return isMultiEntity;
  }

  /**
   * The field isMultiEntity backs the property multiEntity and is read through isMultiEntity.
   */
  public void setMultiEntity(boolean multiEntity) {
    isMultiEntity = multiEntity;
  }

  public String getMainEntity() {
    return mainEntity;
  }

  public void setMainEntity(String mainEntity) {
    this.mainEntity = mainEntity;
  }

  public String getEntityNumber() {
    return entityNumber;
  }

  public void setEntityNumber(String entityNumber) {
    this.entityNumber = entityNumber;
  }

  public String getSearchType() {
    return searchType;
  }

  public void setSearchType(String searchType) {
    this.searchType = searchType;
  }

  public List<HisFieldF7SearchTypeBo> getHisFieldF7SearchTypeBoList() {
    return hisFieldF7SearchTypeBoList;
  }

  public void setHisFieldF7SearchTypeBoList(
      List<HisFieldF7SearchTypeBo> hisFieldF7SearchTypeBoList) {
    this.hisFieldF7SearchTypeBoList = hisFieldF7SearchTypeBoList;
  }
}
