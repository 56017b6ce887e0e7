package kd.hr.hbp.common.model;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

import kd.sdk.annotation.SdkPublic;

/**
 * Serializable organization permission result whose granted entries are OrgSubInfo objects rather
 * than bare ids, alongside a flag granting every organization. The no-argument and boolean
 * constructors give an empty list, and allOrg returns the all-organizations form.
 */
@SdkPublic
public class AuthorizedOrgResultWithSub implements Serializable {

    private static final long serialVersionUID = -8366990617884582114L;
    /**
     * When true, allOrg and the boolean constructor leave the list empty, so the flag must be
     * checked before the list is used.
     */
    private boolean hasAllOrgPerm;
    private List<OrgSubInfo> hasPermOrgsWithSub;

    public AuthorizedOrgResultWithSub() {
        hasPermOrgsWithSub = Lists.newArrayListWithCapacity(0);
    }

    public AuthorizedOrgResultWithSub(boolean hasAllOrgPerm) {
        super();
        this.hasAllOrgPerm = hasAllOrgPerm;
        this.hasPermOrgsWithSub = Lists.newArrayListWithCapacity(0);
    }

    /**
     * The list passed in is kept as is, null included.
     */
    public AuthorizedOrgResultWithSub(boolean hasAllOrgPerm, List<OrgSubInfo> hasPermOrgsWithSub) {
        super();
        this.hasAllOrgPerm = hasAllOrgPerm;
        this.hasPermOrgsWithSub = hasPermOrgsWithSub;
    }

    public static AuthorizedOrgResultWithSub allOrg() {
        return new AuthorizedOrgResultWithSub(true);
    }

    public boolean isHasAllOrgPerm() {
        return hasAllOrgPerm;
    }

    public void setHasAllOrgPerm(boolean hasAllOrgPerm) {
        this.hasAllOrgPerm = hasAllOrgPerm;
    }

    public List<OrgSubInfo> getHasPermOrgsWithSub() {
        return hasPermOrgsWithSub;
    }

    public void setHasPermOrgsWithSub(List<OrgSubInfo> hasPermOrgsWithSub) {
        this.hasPermOrgsWithSub = hasPermOrgsWithSub;
    }

    @Override
    public String toString() {
        // Unlike AuthorizedOrgResult, the list is printed through its own toString.
        return "AuthorizedOrgResultWithSub{" + "hasAllOrgPerm=" + hasAllOrgPerm
            + ", hasPermOrgsWithSub=" + hasPermOrgsWithSub + '}';
    }
}
