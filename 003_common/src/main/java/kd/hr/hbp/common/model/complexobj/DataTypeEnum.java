/*
 * Data types a business object field can have, each paired with a string key, with of mapping a
 * key back to its constant.
 */
package kd.hr.hbp.common.model.complexobj;

import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 业务对象模型字段 数据类型枚举
 */
public enum DataTypeEnum {
    LONG("long"),
    BOOLEAN("boolean"),
    STRING("string"),
    DATETIME("datetime"),
    BIGDECIMAL("bigdecimal"),
    INTEGER("integer"),
    LOCALESTRING("localestring"),
    LONG_ARRAY("longArray");

    private String dataTypeKey;

    DataTypeEnum(String dataTypeKey) {
        this.dataTypeKey = dataTypeKey;
    }

    public String getDataTypeKey() {
        return dataTypeKey;
    }

    /**
     * Scans values() in declaration order and returns the first constant whose key
     * HRStringUtils.equalsIgnoreCase accepts. When nothing matches, STRING is returned instead of
     * null, so an unrecognized key such as "double" reads as a string type.
     */
    public static DataTypeEnum of(String dataTypeKey) {
        for (DataTypeEnum temp : DataTypeEnum.values()) {
            if (HRStringUtils.equalsIgnoreCase(temp.getDataTypeKey(), dataTypeKey)) {
                return temp;
            }
        }
        return STRING;
    }
}
