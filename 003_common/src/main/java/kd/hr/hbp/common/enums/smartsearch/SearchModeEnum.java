/*
 * Lists the search modes, each with a multilingual title and a single-letter code; of maps the
 * code back, e.g. "B" to FUZZY_SEARCH.
 */
package kd.hr.hbp.common.enums.smartsearch;

import kd.hr.hbp.common.model.MultiLangEnumBridge;

/**
 * @Description 搜索模式
 */
public enum SearchModeEnum {
    PRECISE_SEARCH(new MultiLangEnumBridge("精准搜索","SearchModeEnum_0","hrmp-hbp-common"), "A"),
    FUZZY_SEARCH(new MultiLangEnumBridge("模糊搜索","SearchModeEnum_1","hrmp-hbp-common"), "B"),
    WORD_OR_PHRASE_SEARCH(new MultiLangEnumBridge("分词/短语搜索","SearchModeEnum_2","hrmp-hbp-common"), "C");
    private MultiLangEnumBridge title;
    /**
     * Single-letter code, distinct per constant so of finds at most one match.
     */
    private String value;

    private SearchModeEnum(MultiLangEnumBridge title, String value) {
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
     * Case-sensitive exact match; a lowercase "a", null or an unknown letter returns null rather
     * than a default mode.
     */
    public static SearchModeEnum of(String value) {
        for (SearchModeEnum item : SearchModeEnum.values()) {
            if (item.getValue().equals(value)) {
                return item;
            }
        }
        return null;
    }
}
