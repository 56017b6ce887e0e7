/*
 * Serializable holder naming one organization and whether its subordinate organizations are
 * included, either by a query parameter or by administrator-group permission. Each constructor
 * always sets orgId and containsSub; the longer ones also set structNumber and then
 * longStructNumber. adminContainsSub and otClassifyId are set only through their setters, and
 * adminContainsSub stays false until then. Nothing is validated or derived between fields, so
 * callers must keep the structure numbers consistent with orgId themselves.
 */
package kd.hr.hbp.common.model;

import java.io.Serializable;
import java.util.Locale;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class OrgTeamSubInfo implements Serializable {
    private static final long serialVersionUID = -2417280224518174692L;
    /**
     * Boxed, so it may be null; toString formats it with %d, which prints "null" for a null value
     * instead of failing.
     */
    private Long orgId;
    // 根据参数设定是否查询下属组织
    private boolean containsSub;
    // 根据管理员组权限查询是否展示下属组织
    private boolean adminContainsSub;
    private String structNumber;
    private String longStructNumber;

    private Long otClassifyId;

    /**
     * Leaves both flags false and every reference field null until setters run.
     */
    public OrgTeamSubInfo(){

    }

    /**
     * structNumber, longStructNumber and otClassifyId stay null with this constructor.
     */
    public OrgTeamSubInfo(Long orgId, boolean containsSub) {
        this.orgId = orgId;
        this.containsSub = containsSub;
    }

    public OrgTeamSubInfo(Long orgId, boolean containsSub, String structNumber) {
        this.orgId = orgId;
        this.containsSub = containsSub;
        this.structNumber = structNumber;
    }

    public OrgTeamSubInfo(Long orgId, boolean containsSub, String structNumber, String longStructNumber) {
        this.orgId = orgId;
        this.containsSub = containsSub;
        this.structNumber = structNumber;
        this.longStructNumber = longStructNumber;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public boolean isContainsSub() {
        return containsSub;
    }

    public void setContainsSub(boolean containsSub) {
        this.containsSub = containsSub;
    }

    public String getStructNumber() {
        return structNumber;
    }

    public void setStructNumber(String structNumber) {
        this.structNumber = structNumber;
    }

    public String getLongStructNumber() {
        return longStructNumber;
    }

    public void setLongStructNumber(String longStructNumber) {
        this.longStructNumber = longStructNumber;
    }

    public boolean isAdminContainsSub() {
        return adminContainsSub;
    }

    public void setAdminContainsSub(boolean adminContainsSub) {
        this.adminContainsSub = adminContainsSub;
    }

    public Long getOtClassifyId() {
        return otClassifyId;
    }

    public void setOtClassifyId(Long otClassifyId) {
        this.otClassifyId = otClassifyId;
    }

    /**
     * The text begins with the label OrgSubInfo, not the class name, so log searches must use that
     * label.
     */
    @Override
    public String toString() {
        // Locale.ENGLISH fixes the digit characters %d prints for orgId and otClassifyId whatever
        // the default locale is.
        return String.format(Locale.ENGLISH,
            "OrgSubInfo{orgId=%d, containsSub=%b,adminContainsSub=%b,structNumber=%s,longStructNumber=%s,otClassifyId=%d}",
                orgId, containsSub,adminContainsSub, structNumber, longStructNumber,otClassifyId);
    }
}
