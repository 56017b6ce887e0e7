/*
 * Elasticsearch settings for general information search. It names the t_data main table and its
 * columns, and the property keys read from configuration under the es. and elasticsearch.server
 * prefixes. It also gives default index settings, each DEFAULT_ value paired with a SERVER_ key
 * that names the index setting it fills.
 */
package kd.hr.hbp.common.constants.query;

/**
 * @Description 通用信息检索常量
 */
public interface EsConstants {
    /**
     * 全局配置 匹配单/多实体数据量
     */
    String DEFULT_MAX_MATCH_SIZE = "1000";

    int BATCH_SIZE = 5000;

    int MAX_LIKESTR_LEN = 50;

    /**
     * t_data主表
     */
    String TABLE_DATA = "t_data";

    /**
     * Both comma lists are read by position: the i-th type in TABLE_DATA_FIELDS_TYPE belongs to
     * the i-th field. So entityname and pkid are both string.
     */
    String TABLE_DATA_FIELDS = "entityname,pkid";
    String TABLE_DATA_FIELDS_TYPE = "string,string";
    String ENTITY_NAME_FIELD = "entityname";

    String ENTITY_PKID_FIELD = "pkid";
    String PINYIN_FIELD_SUFFIX = "py";

    /**
     * Elasticsearch's built-in metadata field for the document id.
     */
    String ESID_FIELD = "_id";

    /**
     * es 初始化参数
     */
    int ES_MAX_QUERY_SIZE = 10000;
    /**
     * Defaults for the index settings named below. 8000 fills index.mapping.total_fields.limit,
     * 100 the nested fields limit, 5 and 2 the shard and replica counts, and 100000
     * index.max_result_window.
     */
    int DEFAULT_TOTAL_FIELDS = 8000;
    int DEFAULT_REFRESH_INTERVAL = 60;
    int DEFAULT_NEST_LIMIT = 100;
    int DEFAULT_SHARDS_NUMBER = 5;
    int DEFAULT_REPLICAS_NUMBER = 2;
    int DEFAULT_MAX_RESULT = 100000;

    String DEFAULT_STOPWORDS_TYPE = "stop";
    String DEFAULT_STOPWORDS_STOPWORDS = "(";

    String DEFAULT_REVERSE_ANALYZER_TYPE = "custom";
    /**
     * The keyword tokenizer with a lowercase filter turns the whole field value into one lowercase
     * token.
     */
    String DEFAULT_REVERSE_ANALYZER_TOKENIZER = "keyword";
    String DEFAULT_REVERSE_ANALYZER_FILTER = "lowercase";

    String DEFAULT_COMPANY_ANALYZER_TYPE = "custom";
    /**
     * ik_smart comes from the IK analysis plugin, which the cluster must have installed.
     * company_stopwords is the stop filter defined through the SERVER_STOPWORDS keys.
     */
    String DEFAULT_COMPANY_ANALYZER_TOKENIZER = "ik_smart";
    String DEFAULT_COMPANY_ANALYZER_FILTER = "company_stopwords";

    String MAX_MATCH_SIZE_STR = "es.maxmatchsize";
    String ES_OPT_LOG_OUT = "es.withoptlogout";
    String ES_SERVER_LIST = "es.serverlist";
    String ES_STORAGE_TYPE = "es.storagetype";
    String SERVER_PREFIX = "elasticsearch.server";
    String SERVER_IP = "ip";
    String SERVER_PORT = "port";
    String SERVER_HTTP_PORT = "httpport";
    String SERVER_INDEX = "index";
    String SERVER_ENABLE = "enable";
    String SERVER_CLUSTERNAME = "clustername";
    String SERVER_TOTAL_FIELDS = "index.mapping.total_fields.limit";
    String SERVER_NEST_FIELDS_LIMIT = "index.mapping.nested_fields.limit";
    String SERVER_REFRESH_INTERVAL = "index.refresh_interval";
    String SERVER_MAX_RESULT = "index.max_result_window";
    String SERVER_SHARDS_NUMBER = "number_of_shards";
    String SERVER_REPLICAS_NUMBER = "number_of_replicas";

    String SERVER_STOPWORDS_TYPE = "analysis.filter.company_stopwords.type";
    String SERVER_STOPWORDS_STOPWORDS = "analysis.filter.company_stopwords.stopwords";

    String SERVER_REVERSE_ANALYZER_TYPE = "analysis.analyzer.reverse_analyzer.type";
    String SERVER_REVERSE_ANALYZER_TOKENIZER = "analysis.analyzer.reverse_analyzer.tokenizer";
    String SERVER_REVERSE_ANALYZER_FILTER = "analysis.analyzer.reverse_analyzer.filter";

    String SERVER_COMPANY_ANALYZER_TYPE = "analysis.analyzer.company_analyzer.type";
    String SERVER_COMPANY_ANALYZER_TOKENIZER = "analysis.analyzer.company_analyzer.tokenizer";
    String SERVER_COMPANY_ANALYZER_FILTER = "analysis.analyzer.company_analyzer.filter";

    String SERVER_USERNAME = "username";
    String SERVER_PW = "password";


    String ACCOUNT_ID = "accountId";

    String TENNAT_STRING = "tennatString";
}
