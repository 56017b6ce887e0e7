// Stand-in of the host platform class kd.bd.assistant.plugin.util.BdCtrlStrtgyUtils, written from this project's callers.
package kd.bd.assistant.plugin.util;

import java.util.Map;

/** The basedata control strategy, read as kd.bos.form.plugin.bdctrl.BdCtrlStrtgyUtils reads it. */
public final class BdCtrlStrtgyUtils {
    private BdCtrlStrtgyUtils() {
    }

    public static void getShareInfoFromBdCtrlStrtgy(String entityNumber, Long createOrgId, Map<String, Boolean> mapShare,
        Map<String, Boolean> mapUpdate) {
        kd.bos.form.plugin.bdctrl.BdCtrlStrtgyUtils.getShareInfoFromBdCtrlStrtgy(entityNumber, createOrgId, mapShare, mapUpdate);
    }
}
