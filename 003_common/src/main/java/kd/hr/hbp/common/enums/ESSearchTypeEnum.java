/*
 * Lists four search-type strings and resolves a string back to its constant using
 * HRStringUtils.equalsIgnoreCase.
 */
package kd.hr.hbp.common.enums;

import kd.hr.hbp.common.util.HRStringUtils;

public enum ESSearchTypeEnum {
    MATCH("match"),
    MATCH_PHRASE("match_phrase"),
    TERMS("terms"),
    WILDCARD("wildcard");

    private String searchType;

    ESSearchTypeEnum(String searchType) {
        this.searchType = searchType;
    }

    public String getSearchType() {
        return searchType;
    }

    public static ESSearchTypeEnum of(String searchType) {
        for (ESSearchTypeEnum temp : ESSearchTypeEnum.values()) {
            if (HRStringUtils.equalsIgnoreCase(temp.getSearchType(), searchType)) {
                return temp;
            }
        }
        // Input that matches no constant falls back to MATCH instead of null, so of("range") gives
        // MATCH.
        return MATCH;
    }
}
