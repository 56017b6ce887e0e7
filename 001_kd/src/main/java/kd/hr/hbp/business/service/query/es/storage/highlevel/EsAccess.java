/*
 * Wraps the Elasticsearch high-level REST client in static helpers that build clients, create and
 * tune indices, write documents in size-limited bulk batches, update or delete by query, and run
 * paged, sorted and highlighted searches. Each helper takes the client as an argument, and the
 * class keeps no state beyond constants and the logger. Client IOExceptions are rethrown as
 * KDException. The search methods share one pattern for choosing the query and the sort helper for
 * ordering. queryWithHighLight produces the response that getHighLightResult reads. query hands
 * back the last hit's sort values, so a caller can pass them in as objSortValues to fetch the next
 * page.
 */
package kd.hr.hbp.business.service.query.es.storage.highlevel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.query.es.storage.EsResultVo;
import kd.hr.hbp.business.service.query.es.storage.SortField;
import kd.hr.hbp.common.model.query.BosEsErrorCode;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.admin.indices.mapping.put.PutMappingRequest;
import org.elasticsearch.action.admin.indices.refresh.RefreshRequest;
import org.elasticsearch.action.admin.indices.refresh.RefreshResponse;
import org.elasticsearch.action.admin.indices.settings.put.UpdateSettingsRequest;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.action.support.master.AcknowledgedResponse;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.CreateIndexRequest;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.reindex.BulkByScrollResponse;
import org.elasticsearch.index.reindex.DeleteByQueryRequest;
import org.elasticsearch.index.reindex.UpdateByQueryRequest;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.script.Script;
import org.elasticsearch.script.ScriptType;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.fetch.subphase.highlight.HighlightBuilder;
import org.elasticsearch.search.fetch.subphase.highlight.HighlightField;
import org.elasticsearch.search.sort.FieldSortBuilder;
import org.elasticsearch.search.sort.NestedSortBuilder;
import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;

public class EsAccess {

	/**
	 * Every member is static, so the private constructor keeps the class from being instantiated.
	 */
	private EsAccess() {

    }

    private static final Log logger = LogFactory.getLog(EsAccess.class);

    /**
     * System property read by batchSave for each document to set the update conflict-retry count.
     * When the property is unset the count is 5; a non-numeric value makes Integer.parseInt throw
     * for every document.
     */
    private static final String RETRY_ON_CONFLICT_KEY = "fulltext.retryonconflict";

    /**
     * Used by both failure paths of deleteIndex, where the %s placeholder is filled with
     * "deleteIndex error".
     */
    private static final ErrorCode ioError = new ErrorCode("bos.dts IoError", "%s io error");

    /**
     * bulk操作时最大请求大小 10M
     */
    private static final long MAX_BULK_SIZE = 10000000L;

    /**
     * Key of a shared client: ip, port, user name and password, the user name's length first so
     * that no two different settings give the same key.
     */
    public static String clientCacheKey(String ip, String port, String username, String password) {
        // The length prefix matters because user names and passwords may contain colons. User
        // "a:b" with password "c" and user "a" with password "b:c" would both give "a:b:c" without
        // it. With it they become "3:a:b:c" and "1:a:b:c". A null user name yields "-1:null".
        return ip + ":" + port + ":" + (username == null ? -1 : username.length()) + ":" + username + ":" + password;
    }

    /**
     * Credentials are attached only when both username and password are non-null; if either is
     * null, the client connects without authentication. The credentials apply to any auth scope,
     * and HttpHost without a scheme defaults to http, so both branches speak plain http.
     */
    public static RestHighLevelClient createRestHighLevelClient(String ip, int port, String username, String password) {
        if (username != null && password != null) {
            final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
            credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
            return new RestHighLevelClient(
                    RestClient.builder(new HttpHost(ip, port))
                            .setHttpClientConfigCallback(new RestClientBuilder.HttpClientConfigCallback() {
                                @Override
                                public HttpAsyncClientBuilder customizeHttpClient(HttpAsyncClientBuilder httpClientBuilder) {
                                    // The auth cache is turned off on the builder before the
                                    // credentials provider is set, and the same builder is
                                    // returned so the REST client uses both settings.
                                    httpClientBuilder.disableAuthCaching();
                                    return httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
                                }
                            }));
        }
        else {
            return new RestHighLevelClient(
                    RestClient.builder(new HttpHost(ip, port, "http")));
        }
    }

    /**
     * Only the IOException's message is carried into the KDException, not the exception itself.
     */
    public static boolean isIndexExist(RestHighLevelClient client, String index) {
        GetIndexRequest req = new GetIndexRequest(index);
        try {
            return client.indices().exists(req, RequestOptions.DEFAULT);
        }
        catch (IOException e) {
            throw new KDException(e.getMessage());
        }
    }


    /**
     * The settings map is sent as given. No mapping is set, and the response is not checked for
     * acknowledgement, unlike createIndexMapping and updateIndexSettings.
     */
    public static void createIndex(RestHighLevelClient client, String index, Map<String, Object> settings) {
        CreateIndexRequest req = new CreateIndexRequest(index);
        req.settings(settings);
        try {
            client.indices().create(req, RequestOptions.DEFAULT);
        }
        catch (IOException e) {
            throw new KDException(e.getMessage());
        }
    }

    /**
     * Puts a mapping for one document type on one index and throws when the cluster does not
     * acknowledge it. The error text names the index together with the response.
     */
    public static void createIndexMapping(RestHighLevelClient client, String index, String type, XContentBuilder fieldsMapping){
        PutMappingRequest req =new PutMappingRequest(new String[]{index});
        req.type(type);
        req.source(fieldsMapping);
        AcknowledgedResponse res = null;
        try {
            res = client.indices().putMapping(req, RequestOptions.DEFAULT);
        } catch (IOException e) {
            throw new KDException(e, BosEsErrorCode.esException, new Object[0]);
        }
        // res cannot be null here, because every IOException path above has already thrown.
        if (!res.isAcknowledged()) {
            throw new KDException(BosEsErrorCode.esException, new Object[]{"Failed to create index:" + index + res.toString()});
        }

    }


    /**
     * Elasticsearch does not allow the shard count of an existing index to change, so that key is
     * removed before the settings are sent. The removal happens on the caller's map itself.
     */
    public static void updateIndexSettings(RestHighLevelClient client, String[] indexs, Map<String, Object> indexSettings){
        String shardsNum =     "number_of_shards";
        if(indexSettings.containsKey(shardsNum)){
            indexSettings.remove(shardsNum);
        }
        UpdateSettingsRequest req = new UpdateSettingsRequest(indexs);
        req.settings(indexSettings);
        AcknowledgedResponse res = null;
        try {
            res = client.indices().putSettings(req, RequestOptions.DEFAULT);
        } catch (IOException e) {
            throw new KDException(e, BosEsErrorCode.esException, new Object[0]);
        }
        if (!res.isAcknowledged()) {
            throw new KDException(BosEsErrorCode.esException, new Object[]{"failed to update indexs settings:" +  res.toString()});
        }
    }


    /**
     * Turns each map into an upsert keyed by its "_id" entry and groups the upserts into bulk
     * requests of about 10 MB. It sends those requests in order and returns only the failed items,
     * so an empty result means every item succeeded. An IOException stops at the current batch;
     * batches already sent stay applied.
     */
    public static List<BulkItemResponse> batchSave(RestHighLevelClient client, String index, String type, List<Map<String, Object>> listMap){
        BulkRequest req = new BulkRequest();
        // 防止数据查询不到
        req.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
        List<BulkRequest> listBulkRequest = new ArrayList<BulkRequest>();
        int count = 0;
        for (Map<String, Object> map : listMap) {
            // The id is taken out of the caller's map so it is not stored in the document source.
            // A map without "_id" gets the literal id "null", because String.valueOf of a null
            // reference returns that text.
            Object id = map.get("_id");
            map.remove("_id",id);
            IndexRequest indexRequest = new IndexRequest(index, type, String.valueOf(id))
                    .source(map);
            // The same IndexRequest is used both as upsert and as partial doc. An existing
            // document has these fields merged in, and a missing one is created from the whole
            // map.
            UpdateRequest updateRequest = new UpdateRequest(index, type, String.valueOf(id))
                    .upsert(indexRequest);
            updateRequest.doc(indexRequest);
            updateRequest.retryOnConflict(Integer.parseInt(System.getProperty(RETRY_ON_CONFLICT_KEY, "5")));
            req.add(updateRequest);
            // bulk 分批请求
            long size = req.estimatedSizeInBytes();
            count++;
            if (size >= MAX_BULK_SIZE) {
                listBulkRequest.add(req);
                count = 0;
                req = new BulkRequest();
                // Each new batch needs the IMMEDIATE refresh policy again, because it is a fresh
                // request object.
                req.setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
            }
        }
        // count holds the number of documents in the batch still open. When the last document
        // closed a batch, count is 0 and no empty bulk request is sent.
        if (count > 0) {
            listBulkRequest.add(req);
        }
        List<BulkItemResponse> failureRes = new ArrayList<BulkItemResponse>();
        BulkResponse res = null;
        // Logs the number of bulk requests, not the number of documents.
        logger.info("batchSave bulk batchsize:{}", listBulkRequest.size());
        long startTime = System.currentTimeMillis();
        for (BulkRequest bulkRequest : listBulkRequest) {
            try {
                res = client.bulk(bulkRequest, RequestOptions.DEFAULT);
            }
            catch (IOException e) {
                logger.warn("batchSave error, time:{}", System.currentTimeMillis() - startTime);
                logger.error("batchSave error:", e);
                throw new KDException(e, BosEsErrorCode.esException, new Object[]{});
            }
            // Only failed items are collected. Successful items from any batch are not returned.
            if (res.hasFailures()) {
                for (BulkItemResponse resp : res.getItems()) {
                    if (resp.isFailed()) {
                        failureRes.add(resp);
                    }
                }
            }
        }
        return failureRes;
    }
    /**
     * Sets the given fields on every matching document with an inline painless script. For {a=1,
     * b=2} the script is "ctx._source.a = params.a;ctx._source.b = params.b". The values travel as
     * script params, while the keys are written into the script text. setRefresh(true) refreshes
     * the index after the run, and the method returns the number of updated documents.
     */
    public static long updateByQuery(RestHighLevelClient client, String index, String type,
                                      QueryBuilder filterQb, Map<String, Object> updateData) {
        UpdateByQueryRequest req = new UpdateByQueryRequest(new String[]{index});
        BoolQueryBuilder queryBuilder   = QueryBuilders.boolQuery();
        // The type restriction and the caller's filter (if any) are both required clauses, so only
        // documents of this type that match the filter are touched.
        queryBuilder.must(QueryBuilders.typeQuery(type));
        if (filterQb != null) {
            queryBuilder.must(filterQb);
        }
        req.setQuery(queryBuilder);
        int upFlag = 0;
        int upSize = updateData.size();
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> entry : updateData.entrySet()) {
            upFlag++;
            String key = entry.getKey();
            sb.append("ctx._source.").append(key).append(" = params.").append(key);
            // upFlag counts the entries already written, so the semicolon goes only between
            // assignments and never after the last one.
            if (upFlag < upSize) {
                sb.append(";");
            }
        }
        req.setScript(new Script(ScriptType.INLINE, "painless", sb.toString(), updateData)).setRefresh(true).indices(
                new String[]{index});
        BulkByScrollResponse res;
        try {
            res = client.updateByQuery(req, RequestOptions.DEFAULT);
        }
        catch (IOException e) {
            logger.error("updateByQuery error:", e);
            throw new KDException(e, BosEsErrorCode.esException, new Object[]{});
        }
        return res.getUpdated();
    }


    /**
     * Same query construction as updateByQuery. A null filter therefore deletes every document of
     * the type. The index is refreshed afterwards, and the method returns the number of deleted
     * documents.
     */
    public static long deleteByQuery(RestHighLevelClient client, String index, String type,
                                      QueryBuilder filterQb) {
        DeleteByQueryRequest req = new DeleteByQueryRequest(new String[]{index});
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
        queryBuilder.must(QueryBuilders.typeQuery(type));
        if (filterQb != null) {
            queryBuilder.must(filterQb);
        }
        req.setQuery(queryBuilder).setRefresh(true).indices(new String[]{index});
        BulkByScrollResponse res = null;
        try {
            res = client.deleteByQuery(req, RequestOptions.DEFAULT);
        }
        catch (IOException e) {
            logger.error("deleteByQuery error:", e);
            throw new KDException(e, BosEsErrorCode.esException, new Object[]{});
        }
        return res.getDeleted();
    }


    /**
     * The KDException for failed shards is thrown inside the try, but it is not an IOException, so
     * the catch lets it pass unchanged.
     */
    public static void refreshIndex(RestHighLevelClient client, String index) {
        RefreshRequest req = new RefreshRequest(new String[]{index});
        try {
            RefreshResponse refreshResponse = client.indices().refresh(req, RequestOptions.DEFAULT);
            if (refreshResponse.getFailedShards() > 0) {
                throw new KDException(BosEsErrorCode.esException, new Object[]{"refresh failed:" + refreshResponse.toString()});
            }
        }
        catch (IOException e) {
            throw new KDException(BosEsErrorCode.esException, new Object[]{e});
        }
    }

    /**
     * Runs match_all with no from or size set, so only Elasticsearch's default first page of hits
     * is returned, not the whole index. The type filter is applied only for a non-empty typeName.
     */
    public static List<Map<String, Object>> queryAll(RestHighLevelClient client, String indexName, String typeName) {
        SearchRequest req = new SearchRequest(new String[]{indexName});
        SearchSourceBuilder builder = new SearchSourceBuilder();
        if(StringUtils.isNotEmpty(typeName)){
            req.types(new String[]{typeName});
        }
        builder.query(QueryBuilders.matchAllQuery());
        req.source(builder);
        SearchResponse res = null;
        try {
            res = client.search(req, RequestOptions.DEFAULT);
        }
        catch (IOException e) {
            throw new KDException(BosEsErrorCode.esException, new Object[]{e});
        }
        SearchHit[] hits = res.getHits().getHits();
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>(16);
        for (SearchHit hit : hits) {
            result.add(hit.getSourceAsMap());
        }
        return result;
    }
	

		/**
		 * Returns the source maps of the hits together with the sort values of the last hit.
		 * Passing those values back as objSortValues continues after that hit. When no hits come
		 * back, the sort values are null. Elasticsearch rejects a non-zero from when search_after
		 * is used, so callers paging this way pass start 0.
		 */
		public static EsResultVo query(RestHighLevelClient client, String index, String type,
				String[] selectFields, QueryBuilder filterQb, SortField[] sortFields,
				boolean score, int start, int size, Object[] objSortValues) {
			
			SearchHit[] hits = querySearchHits(client, index, type, selectFields, filterQb, sortFields, score, start, size, objSortValues);
			
	        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>(16);
	        for(SearchHit hit:hits){
	        	result.add(hit.getSourceAsMap());
	        }
	        
	        Object[] objSortValuesResult = null;
	        if(hits != null && hits.length > 0) {
	        	objSortValuesResult = hits[hits.length - 1].getSortValues();
	        }
	        
	        EsResultVo esResultVo = new EsResultVo();
	        esResultVo.setResultData(result);
	        esResultVo.setObjSortValues(objSortValuesResult);
	        
	        return esResultVo;
		}

	
    /**
     * Chooses the query the same way as queryWithHighLight. A null filter matches everything. With
     * score true the filter is wrapped in constant_score, so every match gets the same score;
     * otherwise the filter is scored as a normal query. The method then adds paging, search-after
     * and sorts, and returns the raw hits.
     */
    private static SearchHit[] querySearchHits(RestHighLevelClient client, String index, String type,
            String[] selectFields, QueryBuilder filterQb, SortField[] sortFields,
            boolean score, int start, int size, Object[] objSortValues) {
        QueryBuilder queryBuilder = null;
        QueryBuilder queryValue;
        if (null == filterQb) {
            queryValue = QueryBuilders.matchAllQuery();
        }
        else {
            if (score) {
                queryValue = QueryBuilders.constantScoreQuery(filterQb);
            }
            else {
                queryValue = filterQb;
            }
        }
        SearchRequest req = new SearchRequest(new String[]{index});
        if(StringUtils.isNotEmpty(type)){
            req.types(new String[]{type});
        }
        SearchSourceBuilder builder = new SearchSourceBuilder();
        // A null selectFields array with a null exclude list fetches the whole source.
        builder.query(queryValue).from(start).size(size).fetchSource(selectFields, null);
        
        if(objSortValues != null) {
        	builder.searchAfter(objSortValues);
        }
        
        sort(sortFields, builder);
        req.source(builder);
        logger.info("Es search index name : {} ", index);
        // The full request body, including sorts and search_after values, is logged at info level
        // for every search.
        logger.info("Es DSL statement: " + builder.toString());
        SearchResponse searchResponse = null;
        try {
            searchResponse = client.search(req, RequestOptions.DEFAULT);
        }
        catch (IOException e) {
            throw new KDException(BosEsErrorCode.esException, new Object[]{e});
        }
        return searchResponse.getHits().getHits();
	}


	/**
	 * Adds one field sort per non-null SortField, with the earlier array entries taking priority.
	 * A non-blank path makes it a nested sort on that path. Missing values go first when ascending
	 * and last when descending, so in both directions a document without the field counts as the
	 * lowest value.
	 */
	private static void sort(SortField[] sortFields, SearchSourceBuilder builder) {
		if (sortFields != null && sortFields.length != 0) {
            for (SortField info : sortFields) {
                if(null == info ){
                    continue;
                }
                if (info.isAsc()) {
                    if(StringUtils.isNotBlank(info.getPath())){
                        NestedSortBuilder nestedSort = new NestedSortBuilder(info.getPath());
                        SortBuilder<?> sortBuilderOrder = SortBuilders.fieldSort(info.getName()).order(SortOrder.ASC).setNestedSort(nestedSort).missing("_first");
                        builder.sort(sortBuilderOrder);
                    }else{
                        SortBuilder<?> sortBuilderOrder = SortBuilders.fieldSort(info.getName()).order(SortOrder.ASC).missing("_first");
                        builder.sort(sortBuilderOrder);
                    }
                }
                else {
                    if(StringUtils.isNotBlank(info.getPath())){
                        NestedSortBuilder nestedSort = new NestedSortBuilder(info.getPath());
                        SortBuilder<?> sortBuilderOrder = SortBuilders.fieldSort(info.getName()).order(SortOrder.DESC).setNestedSort(nestedSort).missing("_last");
                        builder.sort(sortBuilderOrder);
                    }else{
                        SortBuilder<?> sortBuilderOrder = SortBuilders.fieldSort(info.getName()).order(SortOrder.DESC).missing("_last");
                        builder.sort(sortBuilderOrder);
                    }
                }
            }
        }

	}


	/**
	 * Builds the query, paging and sorts like querySearchHits but without search_after, and asks
	 * for highlights on every field with the given tags. The raw response is returned so
	 * getHighLightResult can read it.
	 */
	public static SearchResponse queryWithHighLight(RestHighLevelClient client, String index, String type,
                                                            String[] selectFields, QueryBuilder filterQB, SortField[] sortFields,
                                                            boolean score, String preTag, String postTag, int start, int size) {

        QueryBuilder queryValue;
        if (null == filterQB) {
            queryValue = QueryBuilders.matchAllQuery();
        } else {
            if (score){
                queryValue = QueryBuilders.constantScoreQuery(filterQB);
            } else{
                queryValue = filterQB;
            }
        }

        // 搜索请求对象
        SearchRequest req = new SearchRequest(new String[]{index});
        if(StringUtils.isNotEmpty(type)){
            req.types(new String[]{type});
        }
        SearchSourceBuilder ssb = new SearchSourceBuilder();
        //设置查询条件、分页及返回字段
        ssb.query(queryValue).from(start).size(size).fetchSource(selectFields, null);
        //设置排序
        sort(sortFields, ssb);
        // 设置高亮字段
        highlighBuilder(ssb,preTag,postTag);
        req.source(ssb);

        logger.info("Es search withhighlight index name : {} ", index);
        // Only the query is logged here, not the full request body with sorts and highlight.
        logger.info("Es DSL statement: {}", queryValue.toString());
        SearchResponse searchResponse;
        try {
            searchResponse = client.search(req, RequestOptions.DEFAULT);
        } catch (IOException e) {
            throw new KDException(BosEsErrorCode.esException, new Object[]{e});
        }
        // 搜索结果
        return searchResponse;
    }

    /**
     * For each hit, looks up a highlight for each selected field. It tries the exact name, then
     * the ".keyword" subfield, then "<field>_l.<lang>", where lang is the current request
     * language's enum name. A hit with no highlights at all is left out, so the list can be
     * shorter than the hits. Found highlights are stored in the hit's source under
     * "_highlightFields".
     */
    public static List<Map<String, Object>> getHighLightResult(String[] selectFields, SearchResponse searchResponse) {
        SearchHit[] hits = searchResponse.getHits().getHits();
        List<Map<String, Object>> result = new ArrayList<>(16);
        // RequestContext.get() is read once for all hits, so a request context must be present
        // when this runs.
        String langStr = RequestContext.get().getLang().name();

        for (SearchHit hit : hits) {
            Map<String, Object> source = hit.getSourceAsMap();
            Map<String, HighlightField> highlightFields = hit.getHighlightFields();
            Map<String, HighlightField> realhighlightFields = new HashMap<>();
            if (!highlightFields.isEmpty()) {
                for (String field : selectFields) {
                    HighlightField nameField = highlightFields.get(field);
                    if (null == nameField)
                        nameField = highlightFields.get(field + ".keyword");
                    if(null == nameField)
                        nameField = highlightFields.get(field + "_l." + langStr);
                    if (null != nameField)
                        realhighlightFields.put(field,nameField);
                }
                source.put("_highlightFields",realhighlightFields);
                result.add(source);
            }
        }
        return result;
    }

    /**
     * Highlighting "*" covers every field. The single pre tag and post tag wrap each highlighted
     * fragment.
     */
    private static void highlighBuilder(SearchSourceBuilder ssb, String preTag, String postTag) {
        // 指定高亮
        HighlightBuilder highlightBuilder = new HighlightBuilder();
        highlightBuilder.preTags(new String[]{preTag}).postTags(new String[]{postTag});
        // 设置高亮字段
        highlightBuilder.field("*");
        // 设置高亮选项
        ssb.highlighter(highlightBuilder);

    }

    /**
     * Collects the selected fields that pass the name check and registers each as a highlight
     * field with the given tags. It installs the highlighter on ssb and returns the collected
     * field names.
     */
    private static List<String> highLighMatch(String[] selectFields, String preTag, String postTag, SearchSourceBuilder ssb) {
        List<String> highLightFields = new ArrayList<>();
        for (String field : selectFields) {
            if (!field.equalsIgnoreCase("entityname") || !field.equalsIgnoreCase("pkid"))
                highLightFields.add(field);
        }
        HighlightBuilder highlightBuilder = new HighlightBuilder();
        highlightBuilder.preTags(new String[]{preTag}).postTags(new String[]{postTag});
        // 设置高亮字段
        for (String field : highLightFields)
            highlightBuilder.field(field);
        // 设置高亮选项
        ssb.highlighter(highlightBuilder);
        return highLightFields;
    }

    /**
     * size 0 asks for no hits, so only the total is read from the response. A non-null filter is
     * always wrapped in constant_score, because scores do not affect a count.
     */
    public static long getCount(RestHighLevelClient client, String index, String type,
            QueryBuilder filterQb) {
        QueryBuilder queryBuilder = null;
        QueryBuilder queryValue;
        if (null == filterQb) {
            queryValue = QueryBuilders.matchAllQuery();
        }
        else {
            queryValue = QueryBuilders.constantScoreQuery(filterQb);
        }
        SearchRequest req = new SearchRequest(new String[]{index});
        if(StringUtils.isNotEmpty(type)){
            req.types(new String[]{type});
        }
        SearchSourceBuilder builder = new SearchSourceBuilder();
        builder.query(queryValue).size(0);
        req.source(builder);
        try {
            SearchResponse searchResponse = client.search(req, RequestOptions.DEFAULT);
            return searchResponse.getHits().getTotalHits();
        }
        catch (IOException e) {
            throw new KDException(e, BosEsErrorCode.esException, new Object[]{});
        }
    }
    
    /**
     * Waits up to 5 minutes for the deletion to be acknowledged and up to 1 minute for the master
     * node. The lenient options ignore unavailable indices and allow wildcards that match nothing.
     * A NOT_FOUND error returns false after a warning; any other failure throws with the ioError
     * code.
     */
    public static boolean deleteIndex(RestHighLevelClient client, String indexName) {
        DeleteIndexRequest request = new DeleteIndexRequest(indexName);
        request.timeout(TimeValue.timeValueMinutes(5));
        request.masterNodeTimeout(TimeValue.timeValueMinutes(1));
        request.indicesOptions(IndicesOptions.lenientExpandOpen());
        try {
            AcknowledgedResponse deleteIndexResponse = client.indices().delete(request, RequestOptions.DEFAULT);
            return deleteIndexResponse.isAcknowledged();
        } catch (ElasticsearchException exception) {
            if (exception.status() == RestStatus.NOT_FOUND) {
                logger.warn("HighLevelAccess not found deleteIndex: " + indexName);
                return false;
            }
            throw new KDException(exception, ioError, new Object[] {"deleteIndex error"});

        } catch (IOException exception) {
            throw new KDException(exception, ioError, new Object[] {"deleteIndex error"});
        }
    }

}
