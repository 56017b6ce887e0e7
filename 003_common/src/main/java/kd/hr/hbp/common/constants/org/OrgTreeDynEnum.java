/*
 * Maps each of five constants to a fixed entity number string and looks a constant up by that
 * string.
 */
package kd.hr.hbp.common.constants.org;

import java.util.ArrayList;
import java.util.List;

public enum OrgTreeDynEnum {

    ADMIN_MAIN_ENTITY("haos_adminorgdetail"),
    ADMIN_STRUCT("haos_adminorgstruct"),
    ADMIN_SORT_CODE("haos_orgsortcode"),
    ORG_TEAM_STRUCT("haos_adminorgstructure"),
    ORG_TEAM_MAIN("haos_adminorgteam");

    private String dynEntity;

    OrgTreeDynEnum(String dynEntity) {
        this.dynEntity = dynEntity;
    }

    public String getDynEntity() {
        return dynEntity;
    }

    /**
     * Scans values() in declaration order and returns the first constant whose string equals the
     * argument exactly; an unknown, differently cased or null argument yields null.
     */
    public static OrgTreeDynEnum getDynEntity(String dynEntity) {
        for (OrgTreeDynEnum orgDynEntity : values()) {
            if (orgDynEntity.getDynEntity().equals(dynEntity)) {
                return orgDynEntity;
            }
        }
        return null;
    }


    /**
     * Builds a new mutable list on each call holding ADMIN_MAIN_ENTITY then ADMIN_STRUCT; the
     * capacity of 3 is only an initial size.
     */
    public static List<OrgTreeDynEnum> getOrgHisDynKeyList2() {
        List<OrgTreeDynEnum> orgHisDynKeyList = new ArrayList<>(3);
        orgHisDynKeyList.add(OrgTreeDynEnum.ADMIN_MAIN_ENTITY);
        orgHisDynKeyList.add(OrgTreeDynEnum.ADMIN_STRUCT);
        return orgHisDynKeyList;
    }

}
