// Stand-in of the host platform class kd.bos.servicehelper.basedata.BaseDataServiceHelper, written from this project's callers.
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;

/** No base-data control strategy (sharing of base data between organisations) is set up. */
public final class BaseDataServiceHelper {
    private BaseDataServiceHelper() {
    }

    public static boolean checkBaseDataCtrl(String entityNumber) {
        return false;
    }

    /** "masterid" when the entity has that field, else null. */
    public static String getMasterIdPropName(String entityNumber) {
        return EntityMetadataCache.getDataEntityType(entityNumber).getProperties().containsKey("masterid") ? "masterid" : null;
    }

    /** Without control strategies there are no use-range rows to clean up. */
    public static void baseDataDeleteHandler(DynamicObject[] dataEntities) {
    }
}
