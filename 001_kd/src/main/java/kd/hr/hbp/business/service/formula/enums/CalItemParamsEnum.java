package kd.hr.hbp.business.service.formula.enums;

/**
 * @Description 计算项参数分类枚举
 */
public enum CalItemParamsEnum {

    //普通参数
    COMMON,
    //函数参数
    FUNCTION,
    //数据分级信息
    DATA_GRADE
}
