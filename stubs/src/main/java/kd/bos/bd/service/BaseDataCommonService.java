// Stand-in of the host platform class kd.bos.bd.service.BaseDataCommonService, written from this project's callers.
package kd.bos.bd.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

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

    /** Whether the master data of a controlled entity syncs into its copies: the syncdata flag of its bd_bddefctrlstrtgy row. */
    public static boolean isSyncData(String entityNumber) {
        return QueryServiceHelper.exists("bd_bddefctrlstrtgy",
                new QFilter[] {new QFilter("basedataid", "=", entityNumber).and(new QFilter("syncdata", "=", true))});
    }
}
