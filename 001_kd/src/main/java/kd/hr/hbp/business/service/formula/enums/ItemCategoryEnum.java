/*
 * Names two categories of formula items, functions and data grades, each by short code and
 * multilingual name.
 */
package kd.hr.hbp.business.service.formula.enums;

import kd.hr.hbp.business.service.formula.entity.HBPI18NParam;

public enum ItemCategoryEnum {

    FUNCTION("FC", new HBPI18NParam("函数-FC", "ItemCategoryEnum_0", "hrmp-hbp-business")),

    DATA_GRADE("DG", new HBPI18NParam("数据分级-DG", "ItemCategoryEnum_1", "hrmp-hbp-business"));
    private final String code;
    private final HBPI18NParam alias;

    ItemCategoryEnum(String code, HBPI18NParam alias) {
        this.code = code;
        this.alias = alias;
    }

    public String getCode() {
        return code;
    }

    /**
     * 加载当前环境的多语言名称
     *
     * @return 多语言名称
     */
    public String getAlias() {
        return alias.loadKDString();
    }

    public static ItemCategoryEnum getByAlias(String alias) {
        // Compares against each constant's name in the current language only, loading it per
        // constant on every call; a name from another language, or no match, returns null.
        for (ItemCategoryEnum keyEnum : ItemCategoryEnum.values()) {
            if (keyEnum.getAlias().equals(alias)) {
                return keyEnum;
            }
        }
        return null;
    }
}
