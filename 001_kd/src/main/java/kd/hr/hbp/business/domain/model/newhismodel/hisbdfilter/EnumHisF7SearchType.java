/*
 * Lists the two F7 search modes, each carrying the string form that getType returns.
 */
package kd.hr.hbp.business.domain.model.newhismodel.hisbdfilter;

public enum EnumHisF7SearchType {

  BY_BO("by_bo"),
  BY_VERSION("by_version"),
  ;

  private final String type;

  public String getType() {
    return type;
  }

  EnumHisF7SearchType(String type) {
    this.type=type;
  }
}
