/*
 * Carries one smart-search request: the list of search items, the keyword, a key type, and a mode
 * code kept in fieldType. The three mode constants are "0" for full text, "1" for entity and "2"
 * for field. The is…Search methods compare fieldType against them, so at most one of the methods
 * returns true. The three-argument constructor leaves fieldType null, so all three checks return
 * false until setFieldType is called.
 */
package kd.hr.hbp.common.model.smartsearch;

import java.util.List;

public class SmartSearchParam {


    /**
     * Mode codes matched exactly by string equality; any other value of fieldType matches no mode.
     */
    public static final String SEARCH_TYPE_FULLTEXT = "0";

    public static final String SEARCH_TYPE_ENTITY = "1";

    public static final String SEARCH_TYPE_FIELD = "2";

    /**
     * 搜索项
     */
    private List<SearchItem> searchItemList;
    /**
     * 搜索类型（全文、实体、字段）
     */
    private String fieldType;

    /**
     * 实体类型
     */
    private String searchKeyType;
    /**
     * 搜索关键字
     */
    private String searchContent;

    public SmartSearchParam() {
    }

    /**
     * fieldType is not set here and stays null.
     */
    public SmartSearchParam(List<SearchItem> searchItemList, String searchContent, String searchKeyType) {
        this.searchItemList = searchItemList;
        this.searchContent = searchContent;
        this.searchKeyType = searchKeyType;
    }

    public List<SearchItem> getSearchItemList() {
        return searchItemList;
    }

    public void setSearchItemList(List<SearchItem> searchItemList) {
        this.searchItemList = searchItemList;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getSearchContent() {
        return searchContent;
    }

    public void setSearchContent(String searchContent) {
        this.searchContent = searchContent;
    }

    public String getSearchKeyType() {
        return searchKeyType;
    }

    public void setSearchKeyType(String searchKeyType) {
        this.searchKeyType = searchKeyType;
    }

    /**
     * Calling equals on the constant means a null fieldType yields false instead of a
     * NullPointerException.
     */
    public boolean isFieldSearch() {
        return SEARCH_TYPE_FIELD.equals(this.getFieldType());
    }

    public boolean isEntitySearch() {
        return SEARCH_TYPE_ENTITY.equals(this.getFieldType());
    }

    public boolean isFullTextSearch() {
        return SEARCH_TYPE_FULLTEXT.equals(this.getFieldType());
    }
}
