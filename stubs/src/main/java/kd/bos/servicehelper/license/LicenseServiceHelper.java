// Stand-in of the host platform class kd.bos.servicehelper.license.LicenseServiceHelper, written from this project's callers.
package kd.bos.servicehelper.license;

import java.util.Map;

import kd.bos.license.api.LicenseCheckResult;

/** The licence server stand-in: nothing has been purchased, so every check refuses. */
public final class LicenseServiceHelper {
    private LicenseServiceHelper() {
    }

    public static LicenseCheckResult checkGroup(String groupNumber) {
        return new LicenseCheckResult(Boolean.FALSE, "no licence purchased for group " + groupNumber);
    }

    public static LicenseCheckResult checkPerformGroup(String groupNumber) {
        return new LicenseCheckResult(Boolean.FALSE, "no licence purchased for group " + groupNumber);
    }

    public static int getTotalNumber(String groupId) {
        return 0;
    }

    /** The licence server refuses assignments: nothing is stored. */
    public static void updateLicGroupAssignCount(Map<Long, Integer> groupAssignCount) {
    }
}
