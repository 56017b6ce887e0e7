/*
 * Names three summing modes for formula results; the constants carry no data.
 */
package kd.hr.hbp.business.service.formula.cal.enums;

public enum AddSumTypeEnum {

    ITEM_UPDATE_SUM,//采用当前明细的属性进行汇总
    USE_SUM_UPDATE,//采用当前公式所在的公式行的属性进行汇总

    AFTER_CAL_SUM//运算完成后进行汇总

}
