package kd.hr.hbp.common.model;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Serializable permission result that maps Long ids to lists of OrgTeamSubInfo, with a flag that
 * grants every organization instead. The no-argument and boolean constructors start with an empty
 * map and allOrg returns the all-organizations form; toString prints the map with its own
 * toString.
 */
public class AuthorizedOrgTeamResultWithSub implements Serializable {

    private static final long serialVersionUID = 2184920660540072888L;
    private boolean hasAllOrgPerm;
    /**
     * Stays empty when built through allOrg, so readers must check hasAllOrgPerm first.
     */
    private Map<Long, List<OrgTeamSubInfo>> hasPermOrgTeamMap;

    public AuthorizedOrgTeamResultWithSub() {
        hasPermOrgTeamMap = Maps.newHashMapWithExpectedSize(0);
    }

    public AuthorizedOrgTeamResultWithSub(boolean hasAllOrgPerm) {
        this.hasAllOrgPerm = hasAllOrgPerm;
        this.hasPermOrgTeamMap = Maps.newHashMapWithExpectedSize(0);
    }

    /**
     * Keeps the caller's map itself, null included.
     */
    public AuthorizedOrgTeamResultWithSub(boolean hasAllOrgPerm,
        Map<Long, List<OrgTeamSubInfo>> hasPermOrgTeamMap) {
        this.hasAllOrgPerm = hasAllOrgPerm;
        this.hasPermOrgTeamMap = hasPermOrgTeamMap;
    }

    public static AuthorizedOrgTeamResultWithSub allOrg() {
        return new AuthorizedOrgTeamResultWithSub(true);
    }

    public boolean isHasAllOrgPerm() {
        return hasAllOrgPerm;
    }

    public void setHasAllOrgPerm(boolean hasAllOrgPerm) {
        this.hasAllOrgPerm = hasAllOrgPerm;
    }

    public Map<Long, List<OrgTeamSubInfo>> getHasPermOrgTeamMap() {
        return hasPermOrgTeamMap;
    }

    public void setHasPermOrgTeamMap(Map<Long, List<OrgTeamSubInfo>> hasPermOrgTeamMap) {
        this.hasPermOrgTeamMap = hasPermOrgTeamMap;
    }

    @Override
    public String toString() {
        return "AuthorizedOrgResult{" + "hasAllOrgPerm=" + hasAllOrgPerm + ", hasPermOrgTeamMap="
            + hasPermOrgTeamMap + '}';
    }
}
