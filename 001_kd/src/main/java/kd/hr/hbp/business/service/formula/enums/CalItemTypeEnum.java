package kd.hr.hbp.business.service.formula.enums;

/**
 * @Description 计算项类型
 */
public enum CalItemTypeEnum {

    //基础类型
    BASIC,
    //基础资料
    BASE_DATA,
    //枚举
    ENUM
}
