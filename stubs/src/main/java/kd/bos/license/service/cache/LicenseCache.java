// Stand-in of the host platform class kd.bos.license.service.cache.LicenseCache, written from this project's callers.
package kd.bos.license.service.cache;

import java.util.Collection;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;

/** No licence group exists. */
public final class LicenseCache {
    private LicenseCache() {
    }

    public static Collection<Long> getGroups(String bizAppId, String bizObjId) {
        return Collections.emptyList();
    }

    public static DynamicObject getGroupByID(Long groupId) {
        return null;
    }
}
