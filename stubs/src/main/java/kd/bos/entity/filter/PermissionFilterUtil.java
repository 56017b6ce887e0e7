// Stand-in of the host platform class kd.bos.entity.filter.PermissionFilterUtil, written from this project's callers.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.consts.PermItemConst;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public final class PermissionFilterUtil {

    private PermissionFilterUtil() {
    }

    /** The orgs in which the current user may view the entity; every org when granted for all. */
    public static List<Long> getMainOrgIds(MainEntityType mainType, String entityNumber, String appId) {
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "01",
                appId, entityNumber, PermItemConst.ITEM_VIEW);
        if (!result.hasAllOrgPerm()) {
            return new ArrayList<>(result.getHasPermOrgs());
        }
        List<Long> all = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", null)) {
            all.add(org.getLong("id"));
        }
        return all;
    }
}
