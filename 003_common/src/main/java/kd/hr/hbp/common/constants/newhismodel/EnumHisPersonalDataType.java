/*
 * Personal data types keyed by Integer codes 1, 2, 4 and 0; no constant has code 3.
 */
package kd.hr.hbp.common.constants.newhismodel;

/**
 * @desc:人员任职经历个人数据类型枚举
 */

public enum EnumHisPersonalDataType {

    /**
     * 全量个人数据
     */
    ALL_ORIGIN_DATA(1),

    /**
     * 个人数据保存
     */
    PERSONAL_DATA_SAVE(2),

    /**
     * 不需要处理的个人数据
     */
    NO_PROCESS_DATA(4),

    /**
     * 未知的个人数据类型
     */
    UNKNOWN_DATA(0);

    private Integer type;

    /**
     * UNKNOWN_DATA is declared last with code 0, so ordinal and code differ.
     */
    public Integer getType() {
        return type;
    }

    EnumHisPersonalDataType(Integer type) {
        this.type = type;
    }

}
