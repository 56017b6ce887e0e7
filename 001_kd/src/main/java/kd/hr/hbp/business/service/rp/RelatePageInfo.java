/*
 * Holds one relate-panel setting: its code, form id, display name, page type, main property name
 * and filter condition. HRRelatePanelSetFactory stores lists of these as JSON in the app cache and
 * reads them back. The class has a no-arg constructor and a getter and setter for each field.
 */
package kd.hr.hbp.business.service.rp;

import java.io.Serializable;

/**
 * 关联面板信息
 */
public class RelatePageInfo implements Serializable {

    /**
     * The value is fixed so serialized instances keep the same class version.
     */
    private static final long serialVersionUID = 4466653400140572668L;

    /**
     * Only the six-argument constructor or setNumber fills this field. The factory stores it
     * upper-cased.
     */
    private String number;//关联面板设置编码
    private String pageNumber;//表单number
    private String pageName;//名称
    private String pageType;//页面类型
    private String mainPropName;//主属性名
    private String filterCondition;//过滤条件

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public static long getSerialversionuid() {
        return serialVersionUID;
    }

    public String getPageType() {
        return pageType;
    }

    public String getMainPropName() {
        return mainPropName;
    }

    public void setMainPropName(String mainPropName) {
        this.mainPropName = mainPropName;
    }

    public void setPageType(String pageType) {
        this.pageType = pageType;
    }

    public String getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(String pageNumber) {
        this.pageNumber = pageNumber;
    }

    public String getPageName() {
        return pageName;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    public String getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(String filterCondition) {
        this.filterCondition = filterCondition;
    }

    public RelatePageInfo() {

    }

    /**
     * number is left null here, so getRelatePageInfo can never find an object built this way by
     * number.
     */
    public RelatePageInfo(String pageNumber, String pageName, String pageType, String mainPropName) {
        this.pageNumber = pageNumber;
        this.pageName = pageName;
        this.pageType = pageType;
        this.mainPropName = mainPropName;
    }

    /**
     * As above, number stays null; only the five other fields are set.
     */
    public RelatePageInfo(String pageNumber, String pageName, String pageType, String mainPropName, String filterCondiitons) {
        this.pageNumber = pageNumber;
        this.pageName = pageName;
        this.pageType = pageType;
        this.mainPropName = mainPropName;
        this.filterCondition = filterCondiitons;
    }

    public RelatePageInfo(String number, String pageNumber, String pageName, String pageType, String mainPropName, String filterCondiitons) {
        this.number = number;
        this.pageNumber = pageNumber;
        this.pageName = pageName;
        this.pageType = pageType;
        this.mainPropName = mainPropName;
        this.filterCondition = filterCondiitons;
    }
}
