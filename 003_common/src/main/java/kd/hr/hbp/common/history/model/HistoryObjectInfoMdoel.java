/*
 * Bundles an event record, the modified record and the name of the field that holds the prepared
 * effective date. One constructor takes a ready event record. The other builds one itself, of the
 * haos_orgbillchgevent type, from a source entity, a bill id, a bill entry id and a status.
 */
package kd.hr.hbp.common.history.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MetadataServiceHelper;

public class HistoryObjectInfoMdoel {

    private DynamicObject eventDynObj;

    private DynamicObject modifiedDynObj;

    private String prepareEffectDateFieldName;

    public HistoryObjectInfoMdoel(DynamicObject eventDynObj, DynamicObject modifiedDynObj, String prepareEffectDateFieldName) {
        this.eventDynObj = eventDynObj;
        this.modifiedDynObj = modifiedDynObj;
        this.prepareEffectDateFieldName = prepareEffectDateFieldName;
    }


    public HistoryObjectInfoMdoel(String sourceEntity, Long sourceBillId, Long sourceBillEntryId, String status, DynamicObject  modifiedDynObj, String prepareEffectDateFieldName) {
        this.modifiedDynObj = modifiedDynObj;
        // The event type is looked up through the platform metadata service each time this
        // constructor runs; the caller does not supply it.
        DynamicObject dyn = new DynamicObject(MetadataServiceHelper.getDataEntityType("haos_orgbillchgevent"));
        dyn.set("sourceapp", "haos");
        dyn.set("sourceentity", sourceEntity);
        dyn.set("sourcebill", sourceBillId);
        dyn.set("sourcebillentry", sourceBillEntryId);
        // Whatever the caller passes, this constructor always sets the event class to A and the
        // source app to haos.
        dyn.set("eventcls", "A");
        dyn.set("status", status);
        eventDynObj = dyn;
        this.prepareEffectDateFieldName = prepareEffectDateFieldName;
    }

    public DynamicObject getEventDynObj() {
        return eventDynObj;
    }

    public void setEventDynObj(DynamicObject eventDynObj) {
        this.eventDynObj = eventDynObj;
    }

    public DynamicObject getModifiedDynObj() {
        return modifiedDynObj;
    }

    public void setModifiedDynObj(DynamicObject modifiedDynObj) {
        this.modifiedDynObj = modifiedDynObj;
    }

    public String getPrepareEffectDateFieldName() {
        return prepareEffectDateFieldName;
    }

    public void setPrepareEffectDateFieldName(String prepareEffectDateFieldName) {
        this.prepareEffectDateFieldName = prepareEffectDateFieldName;
    }
}
