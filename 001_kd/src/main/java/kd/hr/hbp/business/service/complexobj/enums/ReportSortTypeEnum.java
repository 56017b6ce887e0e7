/*
 * Names the two report sort types, ordinary and custom; each constant carries the string code that
 * getSortType returns.
 */
package kd.hr.hbp.business.service.complexobj.enums;

/**
 * @desc 排序类型描述
 */
public enum ReportSortTypeEnum {
    COMMON_SORT("commonSort"), // 普通排序
    SELF_SORT("customSort");  // 自定义排序

    private final String sortType;

    ReportSortTypeEnum(String sortType) {
        this.sortType = sortType;
    }

    public String getSortType() {
        return sortType;
    }
}
