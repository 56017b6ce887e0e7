// Stand-in of the host platform class kd.bos.license.util.LicenseGroupUtil, written from this project's callers.
package kd.bos.license.util;

import java.util.Collections;
import java.util.Map;

/** No licence group exists: the number-to-name maps are empty. */
public final class LicenseGroupUtil {
    private LicenseGroupUtil() {
    }

    public static Map<String, String> getLicenseGroup(String lang) {
        return Collections.emptyMap();
    }

    public static Map<String, String> getLicenseGroupV4(String lang) {
        return Collections.emptyMap();
    }
}
