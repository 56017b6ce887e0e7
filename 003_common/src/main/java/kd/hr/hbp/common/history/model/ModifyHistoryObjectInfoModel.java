/*
 * Carries one modified dynamic object, a string-to-Long map of version ids, the event record for a
 * history change and an effective-date field name. The constructor sets the first three;
 * effDateField stays null until its setter is called.
 */
package kd.hr.hbp.common.history.model;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class ModifyHistoryObjectInfoModel {

    private DynamicObject modifyDynamicObject;

    private Map<String, Long> vidMap;

    private DynamicObject event;

    private String effDateField;

    public String getEffDateField() {
        return effDateField;
    }

    public void setEffDateField(String effDateField) {
        this.effDateField = effDateField;
    }



    public ModifyHistoryObjectInfoModel(DynamicObject modifyDynamicObject, Map<String, Long> vidMap, DynamicObject event) {
        this.event = event;
        this.modifyDynamicObject = modifyDynamicObject;
        this.vidMap = vidMap;
    }

    public DynamicObject getModifyDynamicObject() {
        return modifyDynamicObject;
    }

    public void setModifyDynamicObject(DynamicObject modifyDynamicObject) {
        this.modifyDynamicObject = modifyDynamicObject;
    }

    /**
     * The map is kept by reference, so changes the caller makes after construction are seen here.
     */
    public Map<String, Long> getVidMap() {
        return vidMap;
    }

    public void setVidMap(Map<String, Long> vidMap) {
        this.vidMap = vidMap;
    }

    public DynamicObject getEvent() {
        return event;
    }

    public void setEvent(DynamicObject event) {
        this.event = event;
    }
}
