package kd.hr.hbp.common.model;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.hr.hbp.common.util.PermLogStrUtil;
import kd.sdk.annotation.SdkPublic;

/**
 * Serializable permission result that maps Long ids to lists of Long ids, with a flag that grants
 * every organization instead. The no-argument and boolean constructors start with an empty map,
 * allOrg builds the all-organizations form, and toString formats the map through
 * PermLogStrUtil.map2Str.
 */
@SdkPublic
public class AuthorizedOrgTeamResult implements Serializable {

    /**
     * Same serialVersionUID value as AuthorizedOrgResult and AuthorizedOrgTeamResultWithSub.
     */
    private static final long serialVersionUID = 2184920660540072888L;
    /**
     * When true, allOrg and the boolean constructor leave the map empty, so this flag decides
     * whether the map is meaningful.
     */
    private boolean hasAllOrgPerm;
    private Map<Long, List<Long>> hasPermOrgTeamMap;

    public AuthorizedOrgTeamResult() {
        hasPermOrgTeamMap = Maps.newHashMapWithExpectedSize(0);
    }

    public AuthorizedOrgTeamResult(boolean hasAllOrgPerm) {
        this.hasAllOrgPerm = hasAllOrgPerm;
        this.hasPermOrgTeamMap = Maps.newHashMapWithExpectedSize(0);
    }

    /**
     * The map is stored as given, null included, without a copy.
     */
    public AuthorizedOrgTeamResult(boolean hasAllOrgPerm,
        Map<Long, List<Long>> hasPermOrgTeamMap) {
        this.hasAllOrgPerm = hasAllOrgPerm;
        this.hasPermOrgTeamMap = hasPermOrgTeamMap;
    }

    public static AuthorizedOrgTeamResult allOrg() {
        return new AuthorizedOrgTeamResult(true);
    }

    public boolean isHasAllOrgPerm() {
        return hasAllOrgPerm;
    }

    public void setHasAllOrgPerm(boolean hasAllOrgPerm) {
        this.hasAllOrgPerm = hasAllOrgPerm;
    }

    public Map<Long, List<Long>> getHasPermOrgTeamMap() {
        return hasPermOrgTeamMap;
    }

    public void setHasPermOrgTeamMap(Map<Long, List<Long>> hasPermOrgTeamMap) {
        this.hasPermOrgTeamMap = hasPermOrgTeamMap;
    }

    @Override
    public String toString() {
        return "AuthorizedOrgResult{" + "hasAllOrgPerm=" + hasAllOrgPerm + ", hasPermOrgTeamMap="
            + PermLogStrUtil.map2Str(hasPermOrgTeamMap) + '}';
    }
}
