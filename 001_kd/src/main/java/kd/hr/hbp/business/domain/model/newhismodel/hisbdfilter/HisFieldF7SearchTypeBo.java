/*
 * Describes one field for the F7 search setup: its full and short names, whether it sits in an
 * entry and which entry, two multi-entity flags, select data, a referenced entity, a version-field
 * flag and a search type. searchType starts as the BY_BO string and isHisVersionField starts
 * false. Every other value starts null or false, and the accessors store and return values
 * unchanged.
 */
package kd.hr.hbp.business.domain.model.newhismodel.hisbdfilter;

public class HisFieldF7SearchTypeBo {

  /**
   * 包括实体名的字段名, eg; entryentity.field
   */
  private String fullFieldName;

  //是否是子实体字段
  private boolean isEntryField;

  //子实体编码
  private String entryNumber;

  private boolean isMultiEntity;
  private boolean isMultiMainEntity;

  public boolean isMultiEntity() {
    return isMultiEntity;
  }

  public void setMultiEntity(boolean multiEntity) {
    isMultiEntity = multiEntity;
  }

  //字段类型下拉数据特殊处理
  private String selData;

  //字段名
  private String fieldName;

  //show传值使用
  private String searchType = EnumHisF7SearchType.BY_BO.getType();

  //引用实体
  private String RefEntity;

  //是否是版本字段
  private boolean isHisVersionField = false;

  public boolean isMultiMainEntity() {
    return isMultiMainEntity;
  }

  public void setMultiMainEntity(boolean multiMainEntity) {
    isMultiMainEntity = multiMainEntity;
  }

  public String getSelData() {
    return selData;
  }

  public void setSelData(String selData) {
    this.selData = selData;
  }

  public String getFullFieldName() {
    return fullFieldName;
  }

  public void setFullFieldName(String fullFieldName) {
    this.fullFieldName = fullFieldName;
  }

  public boolean isHisVersionField() {
    return isHisVersionField;
  }

  public void setHisVersionField(boolean hisVersionField) {
    isHisVersionField = hisVersionField;
  }

  public String getFieldName() {
    return fieldName;
  }

  public void setFieldName(String fieldName) {
    this.fieldName = fieldName;
  }

  public String getSearchType() {
    return searchType;
  }

  /**
   * Any string is accepted here; the enum's two types are not enforced.
   */
  public void setSearchType(String searchType) {
    this.searchType = searchType;
  }

  public String getRefEntity() {
    return RefEntity;
  }

  /**
   * The setter assigns the field RefEntity directly; the parameter refEntity differs only in case,
   * so no this prefix is needed.
   */
  public void setRefEntity(String refEntity) {
    RefEntity = refEntity;
  }

  public boolean isEntryField() {
    return isEntryField;
  }

  public void setEntryField(boolean entryField) {
    isEntryField = entryField;
  }

  public String getEntryNumber() {
    return entryNumber;
  }

  public void setEntryNumber(String entryNumber) {
    this.entryNumber = entryNumber;
  }
}
