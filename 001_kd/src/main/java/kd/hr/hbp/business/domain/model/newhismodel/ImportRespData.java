package kd.hr.hbp.business.domain.model.newhismodel;

import java.util.List;

import kd.sdk.annotation.SdkPublic;

/**
 * Result of a history data import: the entity, the import type, the saved primary keys and, for
 * line-timeline imports, the event id.
 */
@SdkPublic
public class ImportRespData {

    private String entityNumber;

    /**
     * 引入类型
     */
    private String importType;

    /**
     * Object rather than Long, so primary keys of any type fit.
     */
    private List<Object> pkIds;

    /**
     * Filled for line-timeline imports; other import types may leave it null.
     */
    private Long eventId;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getImportType() {
        return importType;
    }

    public void setImportType(String importType) {
        this.importType = importType;
    }

    public List<Object> getPkIds() {
        return pkIds;
    }

    public void setPkIds(List<Object> pkIds) {
        this.pkIds = pkIds;
    }

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }
}
