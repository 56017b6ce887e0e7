/*
 * Declares the operations on an Elasticsearch store in one region: creating indexes and changing
 * their settings, mappings and aliases, and saving, searching, counting, updating and deleting
 * documents. EsStorageFactory supplies the implementation for a region. Filters are lists of
 * EsFilterField, whose conditions BaseEsStorage joins with and, and a path on a filter or
 * SortField addresses nested documents.
 */
package kd.hr.hbp.business.service.query.es.storage;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.elasticsearch.cluster.metadata.AliasMetaData;

import kd.hr.hbp.business.service.query.es.EsBatchValue;
import kd.hr.hbp.business.service.query.es.EsMappingProperty;
import kd.hr.hbp.business.service.query.es.EsPropertyValue;

/**
 * es存储：索引、映射、别名的维护，文档的保存、查询、更新和删除
 */
public interface EsStorage {

    void createIndex(String region, String indexName, Map<String, Object> settingsMap);

    void updateIndexSetting(String region, String indexName, Map<String, Object> settingsMap);

    void addMappingIndex(String indexName, String typeName, EsMappingProperty... esMappingIndexs);

    void delMappingIndex(String indexName, String typeName, EsMappingProperty... esMappingIndexs);

    void refreshDataBase(String indexName);

    void saveStorage(String indexName, Object id, EsPropertyValue[] values);

    /**
     * Each EsBatchValue is one document id with its field values.
     */
    void batchSave(String indexName, String typeName, EsBatchValue... values);

    /**
     * start and size set the page window, and the returned EsResultVo also carries the last hit's
     * sort values for a later searchAfter call.
     */
    EsResultVo query(String indexName, String typeName, String[] selectFileds, List<EsFilterField> filters,
                     SortField[] sortFields, boolean score, int start, int size);

    /**
     * objSortValues takes the sort values from the previous page's EsResultVo, so the same
     * sortFields belong on each page.
     */
    EsResultVo searchAfter(String indexName, String typeName, String[] selectFileds, List<EsFilterField> filters,
                           SortField[] sortFields, boolean score, int start, int size, Object[] objSortValues);

    int getCount(String indexName, String typeName, List<EsFilterField> filters);

    boolean exist(String indexName, String typeName, List<EsFilterField> filters);

    void delete(String indexName, String typeName, String id);

    void deleteByQuery(String indexName, String typeName, List<EsFilterField> filters);

    void updateByQuery(String indexName, String typeName, List<EsFilterField> filters, EsPropertyValue[] upFields);

    Integer getMaxWindow(String indexName);

    boolean deleteIndex(String indexName);

    boolean addAliases(String indexName, String aliasName, String routing);

    boolean removeAndAddAliases(String indexName, String aliasName);

    Boolean isAliasExists(String aliasName);

    Boolean isIndexExist(String indexName);

    Map<String, Set<AliasMetaData>> getAliasIndex(String aliasName);

    boolean ping() throws IOException;

    Map<String, Set<AliasMetaData>> getAllIndex();

    boolean removeIndices(String indexPrefix);
}
