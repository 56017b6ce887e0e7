/*
 * Pairs each search category with a multilingual title and a string value; of looks a category up
 * by that value, so "vague" resolves to WORD_SEG_SEARCH and "accurate" to PHRASE_SEARCH.
 */
package kd.hr.hbp.common.enums.smartsearch;

import kd.hr.hbp.common.model.MultiLangEnumBridge;

/**
 * @Description 搜索类型-枚举
 */
public enum SearchCategoryEnum {
    WORD_SEG_SEARCH(new MultiLangEnumBridge("分词搜索","SearchCategoryEnum_0","hrmp-hbp-common"), "vague"),
    PHRASE_SEARCH(new MultiLangEnumBridge("短语搜索","SearchCategoryEnum_1","hrmp-hbp-common"), "accurate");
    private MultiLangEnumBridge title;
    private String value;

    private SearchCategoryEnum(MultiLangEnumBridge title, String value) {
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
     * Callers must handle a null result, which comes back for null or any value other than the two
     * listed.
     */
    public static SearchCategoryEnum of(String value) {
        for (SearchCategoryEnum item : SearchCategoryEnum.values()) {
            if (item.getValue().equals(value)) {
                return item;
            }
        }
        return null;
    }
}
