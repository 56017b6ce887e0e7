/*
 * Resolves join type names to constants whose getJoin yields the SQL join keyword, or an empty
 * string for NONE.
 */
package kd.hr.hbp.common.enums.query;

import kd.hr.hbp.common.util.HRStringUtils;

public enum KsqlJoinHint {
    NONE(""),
    DEFAULT("LEFT JOIN"),
    LEFTJOIN("LEFT JOIN"),
    INNERJOIN("INNER JOIN"),
    RIGHTJOIN("RIGHT JOIN");

    private String join;

    KsqlJoinHint(String join) {
        this.join = join;
    }

    /**
     * Matches constant names ignoring case, e.g. "innerjoin" gives INNERJOIN and "INNER JOIN";
     * empty input gives NONE and unmatched names fall back to DEFAULT, a left join.
     */
    public static KsqlJoinHint of(String joinType) {
        if (HRStringUtils.isEmpty(joinType)) {
            return NONE;
        }
        for (KsqlJoinHint temp : values()) {
            if (HRStringUtils.equalsIgnoreCase(temp.name(), joinType)) {
                return temp;
            }
        }
        return DEFAULT;
    }

    public String getJoin() {
        return join;
    }
}
