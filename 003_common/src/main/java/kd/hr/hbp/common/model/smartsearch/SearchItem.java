/*
 * Pairs an Elasticsearch key with the search type to apply to it. Instances can be built with a
 * no-arg constructor, the two-argument constructor, or the factory fullTextSearch. The factory
 * accepts only MATCH or MATCH_PHRASE and uses the fixed key "1".
 */
package kd.hr.hbp.common.model.smartsearch;

import kd.bos.exception.KDBizException;
import kd.hr.hbp.common.enums.ESSearchTypeEnum;

public class SearchItem {

    /**
     * es的键
     */
    private String field;
    /**
     * 搜索类型
     */
    private ESSearchTypeEnum searchType;

    public SearchItem() {
    }

    public SearchItem(String field, ESSearchTypeEnum searchType) {
        this.field = field;
        this.searchType = searchType;
    }

    /**
     * Any other type, including null, fails the check and throws KDBizException before an item is
     * created.
     */
    public static SearchItem fullTextSearch(ESSearchTypeEnum searchType) {
        if(ESSearchTypeEnum.MATCH != searchType && ESSearchTypeEnum.MATCH_PHRASE != searchType) {
            throw new KDBizException("ESSearchtype not support");
        }
        // 全文检索使用的键
        return new SearchItem("1", searchType);
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public ESSearchTypeEnum getSearchType() {
        return searchType;
    }

    public void setSearchType(ESSearchTypeEnum searchType) {
        this.searchType = searchType;
    }
}
