/*
 * Pairs a search keyword with an int count. toString renders it, for example, as
 * SearchKeywordCountBo{keyword='x', sCount=3}.
 */
package kd.hr.hbp.common.model.smartsearch.searchlog;

import java.io.Serializable;

public class SearchKeywordCountBo implements Serializable {
    private static final long serialVersionUID = -8038666592037452632L;

    private String keyword;
    private int sCount;

    public SearchKeywordCountBo() {
    }

    /**
     * Stores both values as given; the count is not checked, so zero or negative values pass
     * through.
     */
    public SearchKeywordCountBo(String keyword, int sCount) {
        this.keyword = keyword;
        this.sCount = sCount;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    /**
     * The accessors keep the field's lowercase s after get and set, giving getsCount and
     * setsCount.
     */
    public int getsCount() {
        return sCount;
    }

    public void setsCount(int sCount) {
        this.sCount = sCount;
    }

    @Override
    public String toString() {
        return "SearchKeywordCountBo{" +
                "keyword='" + keyword + '\'' +
                ", sCount=" + sCount +
                '}';
    }
}
