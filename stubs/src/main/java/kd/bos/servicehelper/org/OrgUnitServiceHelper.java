// Stand-in of the host platform class kd.bos.servicehelper.org.OrgUnitServiceHelper, written from this project's callers.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Organisation views: per view number (a view id is matched by its text, 11L ~ "11"), orgs with their parent;
 * filled by the example or a test through addOrg. A root org is one whose parent is 0.
 */
public final class OrgUnitServiceHelper {
    private static final List<long[]> ORGS = new ArrayList<>(); // {view, org, parent}

    private OrgUnitServiceHelper() {
    }

    public static synchronized void addOrg(String viewNumber, long orgId, long parentId) {
        ORGS.add(new long[] {Long.parseLong(viewNumber), orgId, parentId});
    }

    /** The first root org added in any view, or 0 when there is none. */
    public static synchronized long getRootOrgId() {
        return ORGS.stream().filter(o -> o[2] == 0L).mapToLong(o -> o[1]).findFirst().orElse(0L);
    }

    /** view id -> its root org; views without one are left out. */
    public static synchronized Map<Long, Long> getRootOrgId(List<Long> viewIds) {
        Map<Long, Long> result = new HashMap<>();
        for (long[] o : ORGS) {
            if (o[2] == 0L && viewIds.contains(o[0])) {
                result.putIfAbsent(o[0], o[1]);
            }
        }
        return result;
    }

    public static synchronized List<Long> getAllOrg(String viewNumber) {
        List<Long> result = new ArrayList<>();
        long view = Long.parseLong(viewNumber);
        for (long[] o : ORGS) {
            if (o[0] == view && !result.contains(o[1])) {
                result.add(o[1]);
            }
        }
        return result;
    }
}
