/*
 * Pairs an organization id with a map of dynamic objects keyed by string, so one organization's
 * history data travels as one value. The map is stored by reference, so later changes by the
 * caller show through the getter.
 */
package kd.hr.hbp.common.history.model;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class EntityHisDynamicObjectModel {
    private Long orgId;
    private Map<String, DynamicObject> entityHisDynMap;

    public EntityHisDynamicObjectModel(Long orgId, Map<String, DynamicObject> entityHisDynMap) {
        this.orgId = orgId;
        this.entityHisDynMap = entityHisDynMap;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Map<String, DynamicObject> getEntityHisDynMap() {
        return entityHisDynMap;
    }

    public void setEntityHisDynMap(Map<String, DynamicObject> entityHisDynMap) {
        this.entityHisDynMap = entityHisDynMap;
    }
}
