// Stand-in of the host platform class kd.bos.form.plugin.bdctrl.BdCtrlStrtgyUtils, written from this project's callers.
package kd.bos.form.plugin.bdctrl;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The basedata control strategy: which fields of an entity a using org shares and may update. */
public final class BdCtrlStrtgyUtils {

    private BdCtrlStrtgyUtils() {
    }

    /**
     * Fills mapShare and mapUpdate (field name to flag) from the strategy rows of entity
     * bd_bdctrlstrtgy for the entity and create org: fields bizobject, createorg and the entry
     * entryentity with fieldname, isshare, isupdate. No rows leave both maps empty.
     */
    public static void getShareInfoFromBdCtrlStrtgy(String entityId, Long createOrgId, Map<String, Boolean> mapShare,
            Map<String, Boolean> mapUpdate) {
        QFilter filter = new QFilter("bizobject", "=", entityId).and(new QFilter("createorg", "=", createOrgId));
        for (DynamicObject row : QueryServiceHelper.query("bd_bdctrlstrtgy",
                "entryentity.fieldname fieldname, entryentity.isshare isshare, entryentity.isupdate isupdate",
                new QFilter[] {filter})) {
            String field = row.getString("fieldname");
            if (field != null && !field.isEmpty()) {
                mapShare.put(field, row.getBoolean("isshare"));
                mapUpdate.put(field, row.getBoolean("isupdate"));
            }
        }
    }
}
