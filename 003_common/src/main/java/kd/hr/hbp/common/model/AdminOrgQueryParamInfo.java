/*
 * Carries three switches for an administrative-organization query: whether to show departments,
 * disabled organizations and unreferenced organizations. The defaults are to show departments and
 * unreferenced organizations and to hide disabled ones.
 */
package kd.hr.hbp.common.model;

public class AdminOrgQueryParamInfo {

    /**
     * 是否显示部门
     */
    private boolean isShowDept = true;

    /**
     * 是否显示禁用的行政组织
     */
    private boolean isShowDisable = false;

    /**
     * 是否显示未引用的行政组织
     */
    private boolean isShowUnUsing = true;

    public AdminOrgQueryParamInfo() {
    }

    /**
     * isShowUnUsing keeps its default of true with this constructor.
     */
    public AdminOrgQueryParamInfo(boolean isShowDept, boolean isShowDisable) {
        this.isShowDept = isShowDept;
        this.isShowDisable = isShowDisable;
    }

    public AdminOrgQueryParamInfo(boolean isShowDept, boolean isShowDisable, boolean isShowUnUsing) {
        this.isShowDept = isShowDept;
        this.isShowDisable = isShowDisable;
        this.isShowUnUsing = isShowUnUsing;
    }

    public boolean isShowDept() {
        return isShowDept;
    }

    public void setShowDept(boolean isShowDept) {
        this.isShowDept = isShowDept;
    }

    public boolean isShowDisable() {
        return isShowDisable;
    }

    public void setShowDisable(boolean isShowDisable) {
        this.isShowDisable = isShowDisable;
    }

    public boolean isShowUnUsing() {
        return isShowUnUsing;
    }

    public void setShowUnUsing(boolean isShowUnUsing) {
        this.isShowUnUsing = isShowUnUsing;
    }

}
