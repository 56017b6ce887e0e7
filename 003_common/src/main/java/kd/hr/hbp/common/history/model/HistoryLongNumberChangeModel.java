/*
 * Settings bean for handling changes to a long-number field of a history entity. It names the
 * history entity, the long-number field, the service for change records and the main-entity field.
 * It also holds two maps, one of extra services and one of their version-id fields. No value is
 * checked or defaulted, so the fields and maps stay null until they are set.
 */
package kd.hr.hbp.common.history.model;

import java.util.Map;

public class HistoryLongNumberChangeModel {

    private String hisEntityNumber;

    private String longNumberField;
    //变更记录处理服务
    private String handleService;
    //主实体字段
    private String mainEntityField;
    //其他处理服务
    private Map<String, String> otherServiceMap;
    //其他处理服务版本号字段
    private Map<String, String> otherServiceVidField;

    public String getHisEntityNumber() {
        return hisEntityNumber;
    }

    public void setHisEntityNumber(String hisEntityNumber) {
        this.hisEntityNumber = hisEntityNumber;
    }

    public String getLongNumberField() {
        return longNumberField;
    }

    public void setLongNumberField(String longNumberField) {
        this.longNumberField = longNumberField;
    }

    public String getHandleService() {
        return handleService;
    }

    public void setHandleService(String handleService) {
        this.handleService = handleService;
    }

    public String getMainEntityField() {
        return mainEntityField;
    }

    public void setMainEntityField(String mainEntityField) {
        this.mainEntityField = mainEntityField;
    }

    /**
     * Both maps are stored and returned by reference, so edits made through a getter change this
     * model's own state.
     */
    public Map<String, String> getOtherServiceMap() {
        return otherServiceMap;
    }

    public void setOtherServiceMap(Map<String, String> otherServiceMap) {
        this.otherServiceMap = otherServiceMap;
    }

    public Map<String, String> getOtherServiceVidField() {
        return otherServiceVidField;
    }

    public void setOtherServiceVidField(Map<String, String> otherServiceVidField) {
        this.otherServiceVidField = otherServiceVidField;
    }
}
