/*
 * Serializable bean holding one dimension value: an all-values flag, the value string, two
 * contain-sub flags and an otClassify id. It has no logic and no toString.
 */
package kd.hr.hbp.common.model.perm;

import java.io.Serializable;

public class DimValueBean implements Serializable {
    private static final long serialVersionUID = 163270100828488431L;
    /**
     * The accessors for this field are isAll and setAll, which are the JavaBean names for a
     * boolean property called all.
     */
    private boolean isAll;
    private String dimVal;
    private boolean containsSub;
    private boolean adminContainsSub;
    /**
     * The only wrapper field, so it alone can be null, while the three booleans default to false.
     */
    private Long otClassify;

    public DimValueBean() {
    }

    /**
     * Sets all five fields in one call, in the order they are declared.
     */
    public DimValueBean(boolean isAll,String dimVal,boolean containsSub,boolean adminContainsSub,Long otClassify){
        this.isAll=isAll;
        this.dimVal=dimVal;
        this.containsSub=containsSub;
        this.adminContainsSub=adminContainsSub;
        this.otClassify=otClassify;
    }

    public boolean isAll() {
        return isAll;
    }

    public void setAll(boolean all) {
        isAll = all;
    }

    public String getDimVal() {
        return dimVal;
    }

    public void setDimVal(String dimVal) {
        this.dimVal = dimVal;
    }

    public boolean isContainsSub() {
        return containsSub;
    }

    public void setContainsSub(boolean containsSub) {
        this.containsSub = containsSub;
    }

    public boolean isAdminContainsSub() {
        return adminContainsSub;
    }

    public void setAdminContainsSub(boolean adminContainsSub) {
        this.adminContainsSub = adminContainsSub;
    }

    public Long getOtClassify() {
        return otClassify;
    }

    public void setOtClassify(Long otClassify) {
        this.otClassify = otClassify;
    }
}
