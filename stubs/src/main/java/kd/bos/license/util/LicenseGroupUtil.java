// Stand-in of the host platform class kd.bos.license.util.LicenseGroupUtil, written from this project's callers.
package kd.bos.license.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

/** Licence group names by group id: the stored lic_group rows; no group of the V4 catalogue is stored. */
public final class LicenseGroupUtil {
    private LicenseGroupUtil() {
    }

    public static Map<String, String> getLicenseGroup(String lang) {
        Map<String, String> names = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("lic_group", "id,name", null)) {
            names.put(row.getString("id"), row.getString("name"));
        }
        return names;
    }

    public static Map<String, String> getLicenseGroupV4(String lang) {
        return Collections.emptyMap();
    }
}
