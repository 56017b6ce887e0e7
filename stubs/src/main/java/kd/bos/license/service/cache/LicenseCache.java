// Stand-in of the host platform class kd.bos.license.service.cache.LicenseCache, written from this project's callers.
package kd.bos.license.service.cache;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/** The licence groups stored as lic_group rows (number, name, entry of bizapp/bizobj); grants come from LicenseServiceHelper. */
public final class LicenseCache {
    private LicenseCache() {
    }

    public static Collection<Long> getGroups(String bizAppId, String bizObjId) {
        Set<Long> groups = new LinkedHashSet<>();
        QFilter filter = new QFilter("entryentity.bizapp", "=", bizAppId).and(new QFilter("entryentity.bizobj", "=", bizObjId));
        for (DynamicObject row : QueryServiceHelper.query("lic_group", "id", new QFilter[]{filter})) {
            groups.add(row.getLong("id"));
        }
        return groups;
    }

    public static DynamicObject getGroupByID(Long groupId) {
        return BusinessDataServiceHelper.loadSingleFromCache(groupId, "lic_group");
    }
}
