/*
 * Names the kinds of object a filter configuration targets, each with a multilingual title and a
 * letter code; of turns a code back into its constant.
 */
package kd.hr.hbp.common.enums.smartsearch;

import kd.hr.hbp.common.model.MultiLangEnumBridge;

/**
 * @Description: 过滤配置对象类型
 */
public enum SearchTargetTypeEnum {
    FIELDS(new MultiLangEnumBridge("业务对象","SearchTargetTypeEnum_0","hrmp-hbp-common"), "A"),
    ENTITY(new MultiLangEnumBridge("属性字段","SearchTargetTypeEnum_1","hrmp-hbp-common"), "B");

    private MultiLangEnumBridge title;
    private String value;

    private SearchTargetTypeEnum(MultiLangEnumBridge title, String value) {
        this.title = title;
        this.value = value;
    }

    public MultiLangEnumBridge getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }

    /**
     * Exact, case-sensitive match: "A" gives FIELDS, "B" gives ENTITY, and null or any other code
     * returns null.
     */
    public static SearchTargetTypeEnum of(String value) {
        for (SearchTargetTypeEnum searchTargetType : SearchTargetTypeEnum.values()) {
            if (searchTargetType.getValue().equals(value)) {
                return searchTargetType;
            }
        }
        return null;
    }
}
