// Stand-in of the host platform class kd.bos.bd.service.BaseDataCommonService, written from this project's callers.
package kd.bos.bd.service;

import kd.bos.dataentity.entity.DynamicObject;

public final class BaseDataCommonService {
    private BaseDataCommonService() {
    }

    /** The id held by a field: a referenced object's primary key, or the number itself; 0 when empty. */
    public static long getLongPropertyFromDynamicObject(DynamicObject obj, String propName) {
        Object v = obj == null || !obj.getDataEntityType().getProperties().containsKey(propName) ? null : obj.get(propName);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v == null || v.toString().isEmpty() ? 0L : Long.parseLong(v.toString());
    }

    /** No entity uses the newer base-data model here. */
    public static boolean isNewModel(String entityNumber) {
        return false;
    }

    /** No base data is synchronised from another system here. */
    public static boolean isSyncData(String entityNumber) {
        return false;
    }
}
