// Stand-in of the host platform class kd.bd.assistant.plugin.util.BdCtrlStrtgyUtils, written from this project's callers.
package kd.bd.assistant.plugin.util;

import java.util.Map;

/** No base-data control strategy is set up, so no org shares or updates the creating org's data. */
public final class BdCtrlStrtgyUtils {
    private BdCtrlStrtgyUtils() {
    }

    public static void getShareInfoFromBdCtrlStrtgy(String entityNumber, Long createOrgId, Map<?, ?> mapShare,
        Map<?, ?> mapUpdate) {
    }
}
