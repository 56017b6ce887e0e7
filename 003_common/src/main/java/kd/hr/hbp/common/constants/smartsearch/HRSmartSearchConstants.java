/*
 * Constants for HR smart search: boolean operator words, result map keys, search category values
 * and the query size cap. It also holds an ErrorCode for a changed saved scheme, built from
 * SearchRespCodeEnum's code and localised message.
 */
package kd.hr.hbp.common.constants.smartsearch;

import kd.bos.exception.ErrorCode;
import kd.hr.hbp.common.enums.smartsearch.SearchRespCodeEnum;

/**
 * @Description 智能搜索常量
 */
public interface HRSmartSearchConstants {

    String AND_STR = "and";
    String OR_STR = "or";
    /**
     * must and should are the Elasticsearch bool query clauses that match and and or.
     */
    String MUST_STR = "must";
    String SHOULD_STR = "should";

    String FULL_TEXT_FLAG = "1";
    String SEPARATOR_COMMA = ",";

    String AI_WORDANALUSIS_URLKEY = "ai.wordanalysis.hr";

    /** 返回结果处理 */
    String KEY_HIGHLIGHTFIELDS = "_highlightFields";
    String KEY_SEARCHHITS = "_searchHits";
    String KEY_HITSNUM = "_hitsnum";

    /**
     * 智能搜索最大搜索数量
     */
    int ES_QUERY_MAX_SIZE = 10000;

    /**
     * 搜索范围-精确
     */
    String SEARCH_CATEGORY_ACCURATE = "accurate";

    /**
     * 搜索范围-模糊
     */
    String SEARCH_CATEGORY_VAGUE = "vague";

    /**
     * 保存方案-失败（方案内容有更改）
     */
    ErrorCode SCENE_CONFIG_MODIFY = new ErrorCode(SearchRespCodeEnum.SCENE_CONFIG_MODIFY.getCode(),
            SearchRespCodeEnum.SCENE_CONFIG_MODIFY.getLocalMsg());
}
