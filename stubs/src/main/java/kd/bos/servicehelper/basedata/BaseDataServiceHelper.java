// Stand-in of the host platform class kd.bos.servicehelper.basedata.BaseDataServiceHelper, written from this project's callers.
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;

/** Base-data control (sharing of base data between organisations): an entity is controlled when bd_bddefctrlstrtgy names it. */
public final class BaseDataServiceHelper {
    private BaseDataServiceHelper() {
    }

    public static boolean checkBaseDataCtrl(String entityNumber) {
        return kd.bos.servicehelper.QueryServiceHelper.exists("bd_bddefctrlstrtgy",
                new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("basedataid", "=", entityNumber)});
    }

    /** "masterid" when the entity has that field, else null. */
    public static String getMasterIdPropName(String entityNumber) {
        return EntityMetadataCache.getDataEntityType(entityNumber).getProperties().containsKey("masterid") ? "masterid" : null;
    }

    /** Without control strategies there are no use-range rows to clean up. */
    public static void baseDataDeleteHandler(DynamicObject[] dataEntities) {
    }
}
