package kd.hr.hbp.business.service.formula.cal.enums;

/**
 * How a segmented summary reduces its values: add them all, keep the first, or keep the last.
 */
public enum SubsectionSummaryType {

    //分段汇总用类型 汇总用
    SUM, //累计汇总
    FIRST,//首个值
    LAST;//末值
}
