package kd.hr.hbp.business.service.smartsearch;

import java.util.List;
import java.util.Map;

import kd.hr.hbp.business.service.query.es.storage.SortField;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.index.query.QueryBuilder;

/**
 * Search contract over an Elasticsearch index: run a highlighted query, then turn the response
 * into one map per hit for the requested fields.
 */
public interface EsQueryService {

    /**
     * 查询
     *
     * @param indexName     index
     * @param typeName      type
     * @param selectFileds  高亮返回字段
     * @param queryBuilder  查询条件
     * @param sortFields    排序规则
     * @param preTag        高亮前缀
     * @param postTag       高亮后缀
     * @param start         起始数
     * @param size          记录数
     * @return searchResponse
     */
    SearchResponse query(String indexName, String typeName, String[] selectFileds,
                         QueryBuilder queryBuilder, SortField[] sortFields, String preTag, String postTag,
                         int start, int size);

    /**
     * 获取高亮结果
     * @param selectFileds  高亮返回字段
     * @param searchResponse  查询结果
     * @return List<Map<String, Object>>
     */
    List<Map<String, Object>> getHighLightResult(String[] selectFileds, SearchResponse searchResponse);

}
