/*
 * Defines the AND/OR logic joining search keywords, each with a multilingual title and a lowercase
 * value that of maps back to a constant.
 */
package kd.hr.hbp.common.enums.smartsearch;

import kd.hr.hbp.common.model.MultiLangEnumBridge;

/**
 * @Description 关键字逻辑
 */
public enum SearchKeyLogicEnum {
    AND(new MultiLangEnumBridge("且","SearchKeyLogicEnum_0","hrmp-hbp-common"), "and"),
    OR(new MultiLangEnumBridge("或","SearchKeyLogicEnum_1","hrmp-hbp-common"), "or");
    private MultiLangEnumBridge title;
    private String value;

    private SearchKeyLogicEnum(MultiLangEnumBridge title, String value) {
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
     * Lookup is case-sensitive: "and" gives AND, but "AND", null or any other string returns null.
     */
    public static SearchKeyLogicEnum of(String value) {
        for (SearchKeyLogicEnum item : SearchKeyLogicEnum.values()) {
            if (item.getValue().equals(value)) {
                return item;
            }
        }
        return null;
    }
}
