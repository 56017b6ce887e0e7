/*
 * Serializable result of an organization permission check: either a flag granting every
 * organization, or a list of the permitted organization ids. The no-argument and boolean
 * constructors start with an empty list, allOrg builds the all-organizations form, and toString
 * formats the list through PermLogStrUtil.list2Str.
 */
package kd.hr.hbp.common.model;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

import kd.hr.hbp.common.util.PermLogStrUtil;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class AuthorizedOrgResult implements Serializable {

    private static final long serialVersionUID = 2184920660540072888L;
    /**
     * When true, the id list is not filled by the constructors or allOrg, so callers should test
     * this flag before reading the list.
     */
    private boolean hasAllOrgPerm;
    private List<Long> hasPermOrgs;

    public AuthorizedOrgResult() {
        hasPermOrgs = Lists.newArrayListWithCapacity(0);
    }

    public AuthorizedOrgResult(boolean hasAllOrgPerm) {
        super();
        this.hasAllOrgPerm = hasAllOrgPerm;
        this.hasPermOrgs = Lists.newArrayListWithCapacity(0);
    }

    /**
     * Stores the given list itself, null included, without copying it.
     */
    public AuthorizedOrgResult(boolean hasAllOrgPerm, List<Long> hasPermOrgs) {
        super();
        this.hasAllOrgPerm = hasAllOrgPerm;
        this.hasPermOrgs = hasPermOrgs;
    }

    public static AuthorizedOrgResult allOrg() {
        return new AuthorizedOrgResult(true);
    }

    public boolean isHasAllOrgPerm() {
        return hasAllOrgPerm;
    }

    public void setHasAllOrgPerm(boolean hasAllOrgPerm) {
        this.hasAllOrgPerm = hasAllOrgPerm;
    }

    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }

    public void setHasPermOrgs(List<Long> hasPermOrgs) {
        this.hasPermOrgs = hasPermOrgs;
    }

    @Override
    public String toString() {
        return "AuthorizedOrgResult{" + "hasAllOrgPerm=" + hasAllOrgPerm + ", hasPermOrgs="
            + PermLogStrUtil.list2Str(hasPermOrgs) + '}';
    }
}
