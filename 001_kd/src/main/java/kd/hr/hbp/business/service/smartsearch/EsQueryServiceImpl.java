/*
 * Wraps EsAccess for one region. The constructor resolves that region's server config to a
 * RestHighLevelClient once. Both query methods then delegate to EsAccess static methods, and query
 * also passes in the stored client. The client comes from the static map shared by every instance,
 * so instances that point at the same server with the same credentials reuse one client.
 */
package kd.hr.hbp.business.service.smartsearch;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.hr.hbp.business.service.query.es.storage.SortField;
import kd.hr.hbp.business.service.query.es.storage.highlevel.EsAccess;
import kd.hr.hbp.common.util.EsCommonUtils;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.index.query.QueryBuilder;

public class EsQueryServiceImpl implements EsQueryService {

    /**
     * Clients are shared across instances, keyed by ip, port, user name and password, so regions
     * with different credentials on the same server get their own client.
     */
    static Map<String, RestHighLevelClient> clientCacheMap = new ConcurrentHashMap<>(8);
    private RestHighLevelClient client = null;

    /**
     * The client is resolved eagerly, so a config lookup or client-creation error is thrown by the
     * constructor, not by a later query.
     */
    public EsQueryServiceImpl(String region) {
        client = getClient(region);
    }

    private RestHighLevelClient getClient(String region) {
        Map<String, String> configMap = EsCommonUtils.getServerConfig(region);
        String port = configMap.get("port");
        String userName = configMap.get("username");
        String pwd = configMap.get("password");
        String ip = configMap.get("ip");
        // A non-numeric port throws NumberFormatException here.
        String cacheKey = EsAccess.clientCacheKey(ip, port, userName, pwd);
        // computeIfAbsent on a ConcurrentHashMap runs the factory at most once per key, even with
        // concurrent callers. Later instances with the same ip, port, user and password get the
        // cached client, and no new one is built.
        return clientCacheMap.computeIfAbsent(cacheKey, i ->
                EsAccess.createRestHighLevelClient(ip, Integer.parseInt(port), userName, pwd));
    }

    @Override
    public SearchResponse query(String indexName, String typeName, String[] selectFileds, QueryBuilder queryBuilder,
                                SortField[] sortFields, String preTag, String postTag, int start, int size) {

        // Passes false for EsAccess's boolean argument and forwards the tags, start and size as
        // given.
        return EsAccess.queryWithHighLight(client, indexName, typeName, selectFileds, queryBuilder, sortFields,
                false, preTag, postTag, start, size);
    }

    @Override
    public List<Map<String, Object>> getHighLightResult(String[] selectFileds, SearchResponse searchResponse) {
        return EsAccess.getHighLightResult(selectFileds, searchResponse);
    }
}
