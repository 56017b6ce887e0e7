/*
 * Serializable, SDK-public description of one dimension value, used as the list elements of
 * DimGroupParam. Besides the fields of DimValueBean it adds structProject, valType and dynaCondId,
 * and it has only accessors and a toString.
 */
package kd.hr.hbp.common.model.perm;

import java.io.Serializable;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class DimValueParam implements Serializable {

    private static final long serialVersionUID = 3992244222966554308L;

    /**
     * With the no-arg constructor, the booleans default to false and the remaining fields to null.
     */
    private boolean isAll;
    private String dimVal;
    private boolean containsSub;
    private boolean adminContainsSub;
    private Long otClassify;
    private Long structProject;
    private String valType;
    private Long dynaCondId;

    public DimValueParam() {
    }

    /**
     * Sets five of the eight fields, so otClassify, valType and dynaCondId keep null until their
     * setters are called.
     */
    public DimValueParam(boolean isAll, String dimVal, boolean containsSub, boolean adminContainsSub,
                         Long structProject) {
        this.isAll = isAll;
        this.dimVal = dimVal;
        this.containsSub = containsSub;
        this.adminContainsSub = adminContainsSub;
        this.structProject = structProject;
    }

    public Long getStructProject() {
        return structProject;
    }

    public void setStructProject(Long structProject) {
        this.structProject = structProject;
    }

    /**
     * The accessor names isAll and setAll follow the JavaBean rule for a boolean property named
     * all, not isAll.
     */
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

    public String getValType() {
        return valType;
    }

    public void setValType(String valType) {
        this.valType = valType;
    }

    public Long getDynaCondId() {
        return dynaCondId;
    }

    public void setDynaCondId(Long dynaCondId) {
        this.dynaCondId = dynaCondId;
    }

    @Override
    public String toString() {
        // String fields are quoted and every field appears, so a null string shows as 'null' and
        // an empty one as ''.
        return "DimValueParam{" + "isAll=" + isAll + ", dimVal='" + dimVal + '\'' + ", containsSub=" + containsSub
                + ", adminContainsSub=" + adminContainsSub + ", otClassify=" + otClassify + ", structProject="
                + structProject + ", valType='" + valType + '\'' + ", dynaCondId=" + dynaCondId + '}';
    }
}
