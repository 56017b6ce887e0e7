/*
 * Lists the data types a grading parameter can take. Each type has a text code, a numeric-string
 * metadata code and a localized label, and a static map resolves a constant from its text code.
 */
package kd.hr.hbp.business.service.formula.cal.enums;

import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.hr.hbp.business.service.formula.entity.HBPI18NParam;

public enum DataGradeParamTypeEnum {


    /**
     * The text code ("base") and the metadata code ("1") are separate keys. Only the text code is
     * indexed for lookup.
     */
    BASE("base", "1", new HBPI18NParam("基础资料", "DataGradeParamTypeEnum_00", "hrmp-hbp-business")),
    TEXT("text", "2", new HBPI18NParam("文本", "DataGradeParamTypeEnum_01", "hrmp-hbp-business")),
    NUMBER("number", "3", new HBPI18NParam("数字", "DataGradeParamTypeEnum_02", "hrmp-hbp-business")),
    MONEY("money", "4", new HBPI18NParam("金额", "DataGradeParamTypeEnum_03", "hrmp-hbp-business")),
    DATE("date", "5", new HBPI18NParam("日期", "DataGradeParamTypeEnum_04", "hrmp-hbp-business"));

    private final String code;

    private final String metaCode;//元数据属性枚举值

    private final HBPI18NParam alias;

    DataGradeParamTypeEnum(String code, String metaCode, HBPI18NParam alias) {
        this.code = code;
        this.alias = alias;
        this.metaCode = metaCode;
    }

    public String getCode() {
        return code;
    }

    /**
     * Returns the param object itself, not resolved text. ConditionHitOperatorEnum.getAlias, by
     * contrast, resolves it.
     */
    public HBPI18NParam getAlias() {
        return alias;
    }

    public String getMetaCode() {
        return metaCode;
    }

    /**
     * Keyed only by code, so looking up a metadata value such as "3" gives null.
     */
    private static final Map<String, DataGradeParamTypeEnum> CODE_CACHE_MAP = Stream.of(DataGradeParamTypeEnum.values())
            .collect(Collectors.toMap(DataGradeParamTypeEnum::getCode, op -> op));

    /**
     * Gives null for an unknown or absent code.
     */
    public static DataGradeParamTypeEnum getTypeEnumByCode(String code) {
        return CODE_CACHE_MAP.get(code);
    }
}
