/*
 * Maps the storage interface onto an Elasticsearch high-level REST client. Each instance looks up
 * the region's server settings and takes a client from a shared cache, then turns index, mapping,
 * document, query, alias and settings operations into calls on that client or on EsAccess helpers.
 * On the write path, EsPropertyValue arrays become plain maps: timestamps are formatted, and
 * nested and object fields are built recursively before bulk or update-by-query calls. On the read
 * path, EsFilterField lists become a QueryBuilder through buidQueryBuilder. The client is fixed at
 * construction, so later region arguments only choose the default index settings.
 */
package kd.hr.hbp.business.service.query.es.storage.highlevel;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.query.es.EsBatchValue;
import kd.hr.hbp.business.service.query.es.EsDataType;
import kd.hr.hbp.business.service.query.es.EsMappingProperty;
import kd.hr.hbp.business.service.query.es.EsPropertyValue;
import kd.hr.hbp.business.service.query.es.storage.BaseEsStorage;
import kd.hr.hbp.business.service.query.es.storage.EsFilterField;
import kd.hr.hbp.business.service.query.es.storage.EsResultVo;
import kd.hr.hbp.business.service.query.es.storage.EsStorage;
import kd.hr.hbp.business.service.query.es.storage.SortField;
import kd.hr.hbp.common.model.query.BosEsErrorCode;
import kd.hr.hbp.common.util.EsCommonUtils;

import org.apache.commons.collections.MapUtils;
import org.elasticsearch.action.admin.indices.alias.IndicesAliasesRequest;
import org.elasticsearch.action.admin.indices.alias.get.GetAliasesRequest;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.admin.indices.settings.get.GetSettingsRequest;
import org.elasticsearch.action.admin.indices.settings.get.GetSettingsResponse;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.support.master.AcknowledgedResponse;
import org.elasticsearch.client.GetAliasesResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.cluster.metadata.AliasMetaData;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

public class EsStorageImpl extends BaseEsStorage implements EsStorage {
    private static final Log LOGGER = LogFactory.getLog(EsStorageImpl.class);

    /**
     * Static and shared by every instance in the JVM, so it must stay concurrent. computeIfAbsent
     * then creates at most one client per key, even when many storages are built at once.
     */
    static Map<String, RestHighLevelClient> clientCacheMap = new ConcurrentHashMap<>(8);
    /**
     * Pattern for Timestamp values: millisecond precision with no zone offset. SimpleDateFormat
     * formats in the JVM default time zone.
     */
    private static String strDateFormat = "yyyy-MM-dd'T'HH:mm:ss.SSS";

    // 高版本supports Client
    private RestHighLevelClient client = null;

    /**
     * Binds the instance to one region's cluster for its whole life. Every later call uses this
     * client, whatever region it is passed.
     */
    public EsStorageImpl(String region) {
        client = getClient(region);
    }

    /**
     * 构造es连接
     * 
     * @param region
     * @return
     */
    private RestHighLevelClient getClient(String region) {
        // The map must hold the port, username, password and ip entries. The port must parse as an
        // int, but only when a new client is actually created.
        Map<String, String> configMap = EsCommonUtils.getServerConfig(region);
        String port = configMap.get("port");
        String userName = configMap.get("username");
        String pwd = configMap.get("password");
        String ip = configMap.get("ip");
        LOGGER.info("HR ES connection to ip{}:{}", ip, port);
        // Clients are shared per ip, port, user name and password across all instances and
        // regions, so regions with different credentials on the same host and port get their own client.
        String cacheKey = EsAccess.clientCacheKey(ip, port, userName, pwd);
        // The factory runs only on a cache miss. A bad port therefore fails with
        // NumberFormatException only on the first lookup for that key.
        return clientCacheMap.computeIfAbsent(cacheKey,
            i -> EsAccess.createRestHighLevelClient(ip, Integer.parseInt(port), userName, pwd));
    }

    /**
     * 创建 索引
     *
     * @param region
     * @param indexName
     * @param settingsMap
     */
    @Override
    public void createIndex(String region, String indexName, Map<String, Object> settingsMap) {
        // 若未传入分片配置信息，则必须从es配置中获取或者默认配置
        if (MapUtils.isEmpty(settingsMap)) {
            // An empty or null map falls back to the region's configured index settings.
            settingsMap = EsCommonUtils.getIndexSettings(region);
        }
        // Creation only happens for a missing index. An existing index keeps its old settings, and
        // the call silently does nothing.
        if (!EsAccess.isIndexExist(client, indexName)) {
            EsAccess.createIndex(client, indexName, settingsMap);
        }
    }

    /**
     * 修改 索引 setting
     *
     * @param region
     * @param indexName
     * @param settingsMap
     */
    @Override
    public void updateIndexSetting(String region, String indexName, Map<String, Object> settingsMap) {
        // Same fallback as createIndex, so an empty map still applies the region's configured
        // settings.
        if (MapUtils.isEmpty(settingsMap)) {
            settingsMap = EsCommonUtils.getIndexSettings(region);
        }
        // Settings are only pushed to an index that already exists. A missing index is skipped
        // without error.
        if (EsAccess.isIndexExist(client, indexName)) {
            EsAccess.updateIndexSettings(client, new String[] {indexName}, settingsMap);
        }
    }

    /**
     * 新增索引字段
     *
     * @param indexName
     * @param typeName
     * @param esMappingIndexs
     */
    @Override
    public void addMappingIndex(String indexName, String typeName, EsMappingProperty... esMappingIndexs) {
        try {
            // The outer object opened here must be closed after getFieldsMapping writes the type's
            // fields. Otherwise the builder holds incomplete JSON.
            XContentBuilder jsonBuilder = XContentFactory.jsonBuilder().startObject();
            getFieldsMapping(jsonBuilder, typeName, esMappingIndexs);
            jsonBuilder.endObject();
            // 插入字段
            EsAccess.createIndexMapping(client, indexName, typeName, jsonBuilder);
        } catch (IOException e) {
            // An IOException is only logged here, so the caller gets no exception and no mapping
            // is applied.
            LOGGER.error(e);
        }

    }

    /**
     * 移除 索引字段
     *
     * @param indexName
     * @param typeName
     * @param esMappingIndexs
     */
    @Override
    public void delMappingIndex(String indexName, String typeName, EsMappingProperty... esMappingIndexs) {
        // 更新这次批量操作
        Map<String, Object> upMap = new HashMap<>(8);
        for (EsMappingProperty index : esMappingIndexs) {
            // Each property name maps to null. The update-by-query below receives these names with
            // null values and a null query builder.
            upMap.put(index.getPropertyName(), null);
        }
        EsAccess.updateByQuery(client, indexName, typeName, null, upMap);
    }

    /**
     * 刷新 索引
     *
     * @param indexName
     */
    @Override
    public void refreshDataBase(String indexName) {
        EsAccess.refreshIndex(client, indexName);
    }

    /**
     * 新增
     *
     * @param indexName
     * @param id
     * @param values
     */
    @Override
    public void saveStorage(String indexName, Object id, EsPropertyValue[] values) {
        try {
            // Single documents go through the bulk path with the fixed type "t_data".
            batchSave(indexName, "t_data", new EsBatchValue(id, values));
        } catch (Exception e) {
            // Any failure, including the KDException that batchSave throws for item failures, is
            // wrapped again with its message prefixed by "es insert error:".
            throw new KDException(e, BosEsErrorCode.esException,
                new Object[] {"es insert error:" + e.getMessage()});
        }
    }

    /**
     * 批量新增
     *
     * @param indexName
     * @param values
     */
    @Override
    public void batchSave(String indexName, String typeName, EsBatchValue... values) {
        // Item failures are collected across every chunk. Earlier chunks stay written even when a
        // later one fails.
        List<BulkItemResponse> failureRespList = new ArrayList<>();
        List<Map<String, Object>> mapList = Lists.newArrayListWithCapacity(16);
        int batchFlag = 0;
        int saveSize = 0;
        for (EsBatchValue bv : values) {
            // The counter is incremented before the check, so a flush happens when item 5001
            // arrives. Example with 12000 values: flushes of 5000 at items 5001 and 10001, then
            // 2000 at the end. Resetting to 1 counts the current item in the new chunk.
            if (++batchFlag > 5000) {
                failureRespList.addAll(EsAccess.batchSave(client, indexName, typeName, mapList));
                batchFlag = 1;
                mapList.clear();
            }
            // The document id is put into the same map under the key "_id" after the property
            // values, so it overrides any property with that name.
            Map<String, Object> map = buidPropertyValue(bv.getValues());
            map.put("_id", bv.getId());
            saveSize++;
            mapList.add(map);
        }
        // Always sends the remaining chunk, even when values is empty and mapList has no entries.
        failureRespList.addAll(EsAccess.batchSave(client, indexName, typeName, mapList));
        if (!failureRespList.isEmpty()) {
            // Thrown only after every chunk has been sent. The message is built from the total
            // count and all failed items.
            throw new KDException(BosEsErrorCode.esException,
                new Object[] {buildBulkFailureMessage(saveSize, failureRespList)});
        }
    }

    /**
     * 组装es字段信息到Map
     *
     * @param upFields
     * @return
     */
    private Map<String, Object> buidPropertyValue(Object[] upFields) {
        // Every element of upFields must be an EsPropertyValue, or the cast below throws
        // ClassCastException.
        Map<String, Object> map = new HashMap<>();
        for (Object object : upFields) {
            EsPropertyValue pv = (EsPropertyValue)object;
            String name = pv.getPropertyName();
            Object value = pv.getValue();
            if (value instanceof java.sql.Timestamp) {
                Timestamp timestamp = (Timestamp)value;
                // A new formatter per value, because SimpleDateFormat is not thread-safe and this
                // code can run on shared storage instances.
                SimpleDateFormat df = new SimpleDateFormat(strDateFormat);
                String strDate = df.format(timestamp);
                map.put(name, strDate);
            } else {
                if (EsDataType.NESTED == pv.getDataType()) {
                    // 特殊处理下
                    List<Object> objectList = pv.nests;
                    List<Object> nestList = new ArrayList<>();
                    Map<String, Object> nestMap = new HashMap<>();

                    for (Object nestObject : objectList) {
                        if (nestObject instanceof List) {
                            List<?> nestObjectList = (List<?>)nestObject;
                            nestList.add(buidPropertyValue(nestObjectList.toArray()));
                        } else if ((nestObject instanceof EsPropertyValue)) {
                            EsPropertyValue nestPropertyValue = (EsPropertyValue)nestObject;
                            nestMap.put(nestPropertyValue.getPropertyName(), nestPropertyValue.getValue());
                        }
                    }
                    // When both shapes appear, the list wins and the loose entries are dropped.
                    // When neither appears, the original value is kept.
                    if (nestList.size() > 0) {
                        value = nestList;
                    } else if (nestMap.size() > 0) {
                        value = nestMap;
                    }
                } else if (EsDataType.OBJECT == pv.getDataType()) {
                    Object obj = pv.nests;
                    if (obj != null) {
                        // Only the first nests entry is used, and it must itself be a List of
                        // property values. A null nests keeps getValue().
                        List<?> nestObjectList = (List<?>)((List<?>)obj).get(0);
                        value = buidPropertyValue(nestObjectList.toArray());
                    }
                }
                map.put(name, value);
            }
        }
        return map;
    }

    /**
     * 查询
     *
     * @param indexName
     * @param selectFileds
     * @param filters
     * @param sortFields
     * @param score
     * @param start
     * @param size
     * @return
     */
    @Override
    public EsResultVo query(String indexName, String typeName, String[] selectFileds, List<EsFilterField> filters,
        SortField[] sortFields, boolean score, int start, int size) {
        // The filters become one query. start and size go straight through as from/size paging
        // with no search-after values.
        QueryBuilder queryBuilder = buidQueryBuilder(filters);
        return EsAccess.query(client, indexName, typeName, selectFileds, queryBuilder, sortFields, score, start, size,
            null);
    }

    /**
     * 查询
     *
     * @param indexName
     * @param selectFileds
     * @param filters
     * @param sortFields
     * @param score
     * @param start
     * @param size
     * @return
     */
    @Override
    public EsResultVo searchAfter(String indexName, String typeName, String[] selectFileds, List<EsFilterField> filters,
        SortField[] sortFields, boolean score, int start, int size, Object[] objSortValues) {
        QueryBuilder queryBuilder = buidQueryBuilder(filters);
        // The given start is ignored in favour of 0, because Elasticsearch requires from to be 0
        // when search_after is used. Paging then moves forward through the last hit's sort values
        // in objSortValues.
        return EsAccess.query(client, indexName, typeName, selectFileds, queryBuilder, sortFields, score, 0, size,
            objSortValues);
    }

    /**
     * 满足查询条件总记录数
     *
     * @param indexName
     * @param typeName
     * @param filters
     * @return
     */
    @Override
    public int getCount(String indexName, String typeName, List<EsFilterField> filters) {
        long count = EsAccess.getCount(client, indexName, typeName, buidQueryBuilder(filters));
        // The long count is narrowed to int, so it is exact only up to Integer.MAX_VALUE.
        return (int)count;
    }

    /**
     * Runs the same count query as getCount and only compares it with zero, so large results stay
     * correct here without any narrowing.
     */
    @Override
    public boolean exist(String indexName, String typeName, List<EsFilterField> filters) {
        long count = EsAccess.getCount(client, indexName, typeName, buidQueryBuilder(filters));
        return count > 0;
    }

    /**
     * 根据id删除
     *
     * @param indexName
     * @param _id
     */
    @Override
    public void delete(String indexName, String typeName, String _id) {
        // Deletes by a term query on _id through delete-by-query, not a get-and-delete by id. A
        // missing id therefore removes nothing and raises no error.
        EsAccess.deleteByQuery(client, indexName, typeName, QueryBuilders.termQuery("_id", _id));
    }

    /**
     * 根据条件删除
     *
     * @param indexName
     * @param filters
     */
    @Override
    public void deleteByQuery(String indexName, String typeName, List<EsFilterField> filters) {
        EsAccess.deleteByQuery(client, indexName, typeName, buidQueryBuilder(filters));
    }

    /**
     * 根据条件更新
     *
     * @param filters
     * @param upFields
     */
    @Override
    public void updateByQuery(String indexName, String typeName, List<EsFilterField> filters,
        EsPropertyValue[] upFields) {
        Map<String, Object> upMap = new HashMap<>(8);
        for (EsPropertyValue fv : upFields) {
            // Nested fields use only the first nests entry and store one map, not the list of maps
            // that buidPropertyValue may build. Other values go in as is, so Timestamps are not
            // formatted here.
            if (fv.getDataType() == EsDataType.NESTED) {
                List<Object> nests = fv.nests;
                List<?> nestObjectList = (List<?>)nests.get(0);
                Map<String, Object> subMap = buidPropertyValue(nestObjectList.toArray());
                upMap.put(fv.getPropertyName(), subMap);
            } else {
                upMap.put(fv.getPropertyName(), fv.getValue());
            }
        }
        EsAccess.updateByQuery(client, indexName, typeName, buidQueryBuilder(filters), upMap);
    }

    /**
     * 最大查询窗口
     *
     * @param indexName
     * @return
     */
    @Override
    public Integer getMaxWindow(String indexName) {
        GetSettingsRequest request = new GetSettingsRequest().indices(new String[] {indexName});
        // Only this single setting is requested, which keeps the response small.
        request.names("index.max_result_window");
        try {
            GetSettingsResponse getSettingsResponse = client.indices().getSettings(request, RequestOptions.DEFAULT);
            // The response is keyed by concrete index name. An alias or a missing index gives
            // null, and the call below then throws, which the catch turns into KDException.
            Settings indexSettings = getSettingsResponse.getIndexToSettings().get(indexName);
            // With a null default, an index that never set max_result_window explicitly returns
            // null, not the cluster default.
            Integer maxResultWindow = indexSettings.getAsInt("index.max_result_window", null);
            return maxResultWindow;
        } catch (Exception e) {
            throw new KDException(e, BosEsErrorCode.esException, new Object[0]);
        }
    }

    /**
     * 删除Index
     *
     * @param indexName
     * @return
     */
    @Override
    public boolean deleteIndex(String indexName) {
        return EsAccess.deleteIndex(client, indexName);
    }

    /**
     * 增加别名
     *
     * @param indexName
     * @param aliasName
     * @param routing
     * @return
     */
    @Override
    public boolean addAliases(String indexName, String aliasName, String routing) {
        IndicesAliasesRequest request = new IndicesAliasesRequest();
        // Adds one alias on one index, with a routing value that applies to both index and search
        // routing.
        IndicesAliasesRequest.AliasActions aliasAction =
            new IndicesAliasesRequest.AliasActions(IndicesAliasesRequest.AliasActions.Type.ADD).index(indexName)
                .alias(aliasName).routing(routing);
        request.addAliasAction(aliasAction);
        try {
            AcknowledgedResponse indicesAliasesResponse = client.indices().updateAliases(request, RequestOptions.DEFAULT);
            return indicesAliasesResponse.isAcknowledged();
        } catch (IOException e) {
            throw new KDException(e, BosEsErrorCode.esException, new Object[0]);
        }
    }

    /**
     * 删除原来的别名，新增别名，并且覆盖原来的
     *
     * @param indexName
     * @param aliasName
     * @return
     */
    @Override
    public boolean removeAndAddAliases(String indexName, String aliasName) {
        // Keys are the indices that hold the alias now. Each gets a REMOVE action before the ADD.
        Map<String, Set<AliasMetaData>> map = getAliasIndex(aliasName);
        IndicesAliasesRequest request = new IndicesAliasesRequest();
        // remove
        if (map != null) {
            for (Map.Entry<String, Set<AliasMetaData>> entry : map.entrySet()) {
                String oldIndex = entry.getKey();
                IndicesAliasesRequest.AliasActions removeAliasAction =
                    new IndicesAliasesRequest.AliasActions(IndicesAliasesRequest.AliasActions.Type.REMOVE)
                        .index(oldIndex).alias(aliasName);
                request.addAliasAction(removeAliasAction);
            }
        }
        // add alias
        IndicesAliasesRequest.AliasActions addAliasAction =
            new IndicesAliasesRequest.AliasActions(IndicesAliasesRequest.AliasActions.Type.ADD).index(indexName)
                .alias(aliasName).writeIndex(true);
        request.addAliasAction(addAliasAction);
        try {
            AcknowledgedResponse indicesAliasesResponse = client.indices().updateAliases(request, RequestOptions.DEFAULT);
            return indicesAliasesResponse.isAcknowledged();
        } catch (IOException e) {
            throw new KDException(e, BosEsErrorCode.esException, new Object[0]);
        }
    }

    /**
     * alias是否存在
     *
     * @param aliasName
     * @return
     */
    @Override
    public Boolean isAliasExists(String aliasName) {
        GetAliasesRequest request = new GetAliasesRequest(aliasName);
        try {
            // Wraps the IOException in a KDException. A missing alias simply returns false.
            return client.indices().existsAlias(request, RequestOptions.DEFAULT);
        } catch (IOException e) {
            throw new KDException(e, BosEsErrorCode.esException, new Object[0]);
        }
    }

    /**
     * index是否存在
     *
     * @param indexName
     * @return
     */
    @Override
    public Boolean isIndexExist(String indexName) {
        return EsAccess.isIndexExist(client, indexName);
    }

    /**
     * 根据别名获取索引
     *
     * @param aliasName
     * @return
     */
    @Override
    public Map<String, Set<AliasMetaData>> getAliasIndex(String aliasName) {
        GetAliasesRequest request = new GetAliasesRequest(aliasName);
        Map<String, Set<AliasMetaData>> map = null;
        try {
            GetAliasesResponse getAliasesResponse = client.indices().getAlias(request, RequestOptions.DEFAULT);
            // Keys are the indices that carry the alias, and the values are that alias's metadata
            // on each of them.
            map = getAliasesResponse.getAliases();
            return map;
        } catch (IOException e) {
            throw new KDException(e, BosEsErrorCode.esException, new Object[0]);
        }
    }

    /**
     * 判断es集群存活状态
     *
     * @return
     */
    @Override
    public boolean ping() throws IOException {
        // Declares IOException instead of wrapping it like the other cluster calls, so callers
        // must handle connection failures themselves.
        return client.ping(RequestOptions.DEFAULT);
    }

    /**
     * 获取该集群的所有index
     *
     * @return
     */
    @Override
    public Map<String, Set<AliasMetaData>> getAllIndex() {
        // A request with no alias names lists every index on the cluster along with its alias set.
        // removeIndices relies on these keys to find indices.
        GetAliasesRequest request = new GetAliasesRequest();
        Map<String, Set<AliasMetaData>> map = null;
        try {
            GetAliasesResponse getAliasesResponse = client.indices().getAlias(request, RequestOptions.DEFAULT);
            map = getAliasesResponse.getAliases();
            return map;
        } catch (IOException e) {
            throw new KDException(e, BosEsErrorCode.esException, new Object[0]);
        }
    }

    @Override
    public boolean removeIndices(String indexPrefix) {
        Map<String, Set<AliasMetaData>> map = getAllIndex();
        IndicesAliasesRequest request = new IndicesAliasesRequest();
        DeleteIndexRequest deleteIndexRequest = new DeleteIndexRequest();
        Set<String> deleteIndexSet = Sets.newHashSetWithExpectedSize(16);
        if (map == null) {
            return true;
        }
        for (Map.Entry<String, Set<AliasMetaData>> entry : map.entrySet()) {
            String oldIndex = entry.getKey();
            // The index name is lowercased, but the prefix is not. A prefix like "hr_" matches
            // "HR_emp_1" and "hr_emp_1", while a prefix with capitals only matches by the
            // case-insensitive equality check.
            if (!oldIndex.toLowerCase(Locale.ROOT).startsWith(indexPrefix) && !oldIndex.equalsIgnoreCase(indexPrefix)) {
                continue;
            }
            deleteIndexSet.add(oldIndex);
            IndicesAliasesRequest.AliasActions removeAliasAction =
                new IndicesAliasesRequest.AliasActions(IndicesAliasesRequest.AliasActions.Type.REMOVE)
                    .index(oldIndex).alias(oldIndex);
            request.addAliasAction(removeAliasAction);
        }
        // No matching index means nothing to delete, which counts as success.
        if (deleteIndexSet.size() == 0) {
            return true;
        }
        try {
            LOGGER.info("HR ES removeIndices:{}", deleteIndexSet);
            deleteIndexRequest.indices(deleteIndexSet.toArray(new String[deleteIndexSet.size()]));
            // All matches are deleted in one request. The return value is the cluster's
            // acknowledgement, not a per-index result.
            AcknowledgedResponse deleteIndexResponse = client.indices().delete(deleteIndexRequest, RequestOptions.DEFAULT);
            return deleteIndexResponse.isAcknowledged();
        } catch (IOException e) {
            throw new KDException(e, BosEsErrorCode.esException, new Object[0]);
        }
    }

}
