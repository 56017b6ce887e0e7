/*
 * Builds tenant- and account-scoped Elasticsearch index names, alias names and lock paths, and
 * resolves the server and index settings for a region. Every index and alias name starts from
 * getIndexNamePrefix, which reads the "index" entry from getServerConfig and joins it with the
 * tenant and account ids from RequestContext. getServerConfig first tries a JSON list held in a
 * system property keyed by account id, then falls back to a DynamicObject fetched through a
 * dispatched hrcs service. Both sources fill the same keys with defaults, and getIndexSettings
 * turns that map into index-creation settings. Nothing is cached here, so each name or settings
 * call re-reads the configuration.
 */
package kd.hr.hbp.common.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;
import kd.hr.hbp.common.constants.query.EsConstants;
import kd.hr.hbp.common.model.query.BosEsErrorCode;

public class EsCommonUtils {

	private static final Log LOGGER = LogFactory.getLog(EsCommonUtils.class);

	/**
	 * Inserted after the entity or search-object id so that AI-search index and alias names never
	 * equal the plain names built from the same prefix.
	 */
	private static final String AI_SEARCH_INDEX_SUFFIX = "aiq";

	/**
	 * 返回当前租户的索引名前缀
	 */
	public static String getIndexNamePrefix(String region) throws KDException {
		// With the system-property source this value defaults to the region and is already
		// lowercased; the database source uses the region unchanged.
		String index = getServerConfig(region).get("index");
		RequestContext rc = RequestContext.get();
		String tenantId = rc.getTenantId();
		String accountId = rc.getAccountId();
		// An account id is required for every name, because it is the only part that separates
		// accounts under the same index root.
		if (StringUtils.isEmpty(accountId)) {
			throw new KDException(BosEsErrorCode.esException, "getAccountIdtr error:" + accountId);
		}
		// 去掉accountId中可能存在的'_'
		if (StringUtils.isEmpty(tenantId)) {
			// Without a tenant, only the account part is lowercased and stripped of underscores;
			// for example index "hr" and account "Acc_1" give "hr_acc1".
			return index + '_' + accountId.toLowerCase().replace("_", "");
		}
		// With a tenant the whole string is lowercased; for example index "hr", tenant "T1" and
		// account "a_b" give "hr_t1_ab".
		return (index + '_' + tenantId + '_' + accountId.replace("_", "")).toLowerCase();
	}

	/**
	 * 获取分布式锁路径
	 * 
	 * @param region
	 * @return
	 * @throws KDException
	 */
	public static String getLockPath(String region, String queryEntityName) throws KDException {
		// Unlike the prefix, this path uses "/" separators and removes slashes rather than
		// underscores from the account id, so an id cannot add extra path levels.
		String index = getServerConfig(region).get("index");
		RequestContext rc = RequestContext.get();
		String tenantId = rc.getTenantId();
		String accountId = rc.getAccountId();
		if (StringUtils.isEmpty(accountId)) {
			throw new KDException(BosEsErrorCode.esException, "getAccountIdtr error:" + accountId);
		}

		StringBuilder sbPath = new StringBuilder(index);
		sbPath.append("/");
		if (!StringUtils.isEmpty(tenantId)) {
			sbPath.append(tenantId);
			sbPath.append("/");
		}
		sbPath.append(accountId.replace("/", ""));

		sbPath.append("/multientityreleaselock/");
		sbPath.append(queryEntityName);
		// The entity name is lowercased too; for example index "hr", tenant "t1", account "A1" and
		// entity "Emp" give "hr/t1/a1/multientityreleaselock/emp".
		return sbPath.toString().toLowerCase();
	}

	/**
	 * 返回索引别名，同时兼容多租户模式
	 * 
	 * @param region
	 * @param queryEntityName
	 * @return
	 * @throws KDException
	 */
	public static String getIndexAliasName(String region, String queryEntityName) throws KDException {
		// The alias has no version suffix, so it stays fixed while getIndexName produces a new
		// name per version; for example "hr_t1_ab_emp" against "hr_t1_ab_emp_3".
		StringBuilder sb = new StringBuilder();
		sb.append(getIndexNamePrefix(region));
		sb.append("_");
		sb.append(queryEntityName);
		return sb.toString();
	}

	/**
	 * 返回索引名，同时兼容多租户模式
	 * 
	 * @param region
	 * @param queryEntityName
	 * @return
	 * @throws KDException
	 */
	public static String getIndexName(String region, String queryEntityName, int version) throws KDException {
		// Appends "_" and the version to the same prefix and entity as the alias, so any version
		// number yields a distinct index name under one alias.
		StringBuilder sb = new StringBuilder();
		sb.append(getIndexNamePrefix(region));
		sb.append("_");
		sb.append(queryEntityName);
		sb.append("_");
		sb.append(version);
		return sb.toString();
	}

	/**
	 * Same layout as getIndexName with the "aiq" marker before the version; for example prefix
	 * "hr_t1_ab", entity "emp" and version 3 give "hr_t1_ab_emp_aiq_3".
	 */
	public static String getAISearchIndexName(String region, String queryEntityName, int version) throws KDException {
		StringBuilder sb = new StringBuilder();
		sb.append(getIndexNamePrefix(region));
		sb.append("_");
		sb.append(queryEntityName);
		sb.append("_");
		sb.append(AI_SEARCH_INDEX_SUFFIX);
		sb.append("_");
		sb.append(version);
		return sb.toString();
	}

	/**
	 * The search object key and sync record id take the places of entity and version; for example
	 * 10 and 5 give "hr_t1_ab_10_aiq_5". A null Long is appended as the text "null".
	 */
	public static String getSearchObjEsIndexName(String region, Long searchObjPk, Long synRecordId)
			throws KDException {
		StringBuilder sb = new StringBuilder();
		sb.append(getIndexNamePrefix(region));
		sb.append("_");
		sb.append(searchObjPk);
		sb.append("_");
		sb.append(AI_SEARCH_INDEX_SUFFIX);
		sb.append("_");
		sb.append(synRecordId);
		return sb.toString();
	}

	/**
	 * Drops the sync record id, so one alias such as "hr_t1_ab_10_aiq" covers the indexes built
	 * for each sync of that search object.
	 */
	public static String getAISearchIndexAliasName(String region, Long searchObjPk) throws KDException {
		StringBuilder sb = new StringBuilder();
		sb.append(getIndexNamePrefix(region));
		sb.append("_");
		sb.append(searchObjPk);
		sb.append("_");
		sb.append(AI_SEARCH_INDEX_SUFFIX);
		return sb.toString();
	}

	/**
	 * 获取ES索引的默认属性配置
	 * 
	 * @return
	 * @throws KDException
	 */
	public static Map<String, Object> getIndexSettings(String region) throws KDException {
		// Integer.valueOf throws NumberFormatException if a numeric entry is absent or not a
		// number; both config sources fill these keys, but values read from the property JSON are
		// not checked. Host, port, credentials and refresh interval are left out of the result.
		Map<String, Object> result = new HashMap<>();
		Map<String, String> configMap = getServerConfig(region);
		result.put("index.mapping.total_fields.limit",
				Integer.valueOf(configMap.get("index.mapping.total_fields.limit")));
		result.put("index.mapping.nested_fields.limit",
				Integer.valueOf(configMap.get("index.mapping.nested_fields.limit")));
		result.put("number_of_replicas", Integer.valueOf(configMap.get("number_of_replicas")));
		result.put("number_of_shards", Integer.valueOf(configMap.get("number_of_shards")));
		result.put("index.max_result_window", Integer.valueOf(configMap.get("index.max_result_window")));
		result.put("analysis.filter.company_stopwords.type", configMap.get("analysis.filter.company_stopwords.type"));
		result.put("analysis.filter.company_stopwords.stopwords",
				configMap.get("analysis.filter.company_stopwords.stopwords"));
		result.put("analysis.analyzer.reverse_analyzer.type", configMap.get("analysis.analyzer.reverse_analyzer.type"));
		result.put("analysis.analyzer.reverse_analyzer.tokenizer",
				configMap.get("analysis.analyzer.reverse_analyzer.tokenizer"));
		result.put("analysis.analyzer.reverse_analyzer.filter",
				configMap.get("analysis.analyzer.reverse_analyzer.filter"));
		result.put("analysis.analyzer.company_analyzer.type", configMap.get("analysis.analyzer.company_analyzer.type"));
		// 未配置分词器时默认使用standard
		if (configMap.get("analysis.analyzer.company_analyzer.tokenizer") != null) {
			result.put("analysis.analyzer.company_analyzer.tokenizer",
					configMap.get("analysis.analyzer.company_analyzer.tokenizer"));
		} else {
			result.put("analysis.analyzer.company_analyzer.tokenizer", "standard");
		}
		result.put("analysis.analyzer.company_analyzer.filter",
				configMap.get("analysis.analyzer.company_analyzer.filter"));
		return result;
	}

	/**
	 * 通过实体编码和Id主键加在一起作字段ID
	 * 
	 * @param entityName
	 * @param pkId
	 * @return
	 */
	public static String getIdByEntityNamePkId(String entityName, Object pkId) {
		// No separator is added, so "emp" and 123 give "emp123"; a null pkId gives "empnull".
		return entityName + String.valueOf(pkId);
	}

	public static String getLangPN(String propertyName, Lang lang) {
		String result = "";
		if (lang == null) {
			result = propertyName;
		} else {
			// The language suffix is the lowercased Lang.toString(), appended after "_"; a null
			// lang returns the property name unchanged.
			result = propertyName + "_" + lang.toString().toLowerCase();
		}
		return result;
	}

	/**
	 * 判断字符串是否包含大写字母
	 * 
	 * @param str
	 * @return
	 */
	public static boolean containsUppercase(String str) {
		// Only ASCII A to Z count as uppercase; the pattern is compiled again on every call, and a
		// null string throws from matcher.
		Pattern p = Pattern.compile("[A-Z]");
		return p.matcher(str).find();
	}

	/**
	 * 拼音输入模式ES字段名
	 * 
	 * @param propertyName
	 * @return
	 */
	public static String getPinyinPN(String propertyName) {
		// For example "name" becomes "name_py".
		return new StringBuilder().append(propertyName).append("_").append("py").toString();
	}

	/**
	 * 获取ES查询匹配的最大数,默认1000
	 * @return
	 */
	public static int getMaxMatchSize() {
		// Read on every call; a non-numeric system property throws NumberFormatException instead
		// of falling back to 1000.
		String sizeStr = System.getProperty("es.maxmatchsize", "1000");
		return Integer.parseInt(sizeStr);
	}

	/**
	 * Returns the first entry whose "number" equals the region, or null when the array is null,
	 * empty or has no match.
	 */
	private static JSONObject getEsConfigByNumber(JSONArray jsonArray, String region) {
		if (jsonArray == null || jsonArray.size() == 0) {
			return null;
		}
		for (int idx = 0; idx < jsonArray.size(); idx++) {
			JSONObject jsonObject = jsonArray.getJSONObject(idx);
			String number = jsonObject.getString("number");
			if (HRStringUtils.equals(region, number)) {
				return jsonObject;
			}
		}
		return null;
	}

	/**
	 * The default applies only when the object is null or lacks the key; a key present with a JSON
	 * null value returns null.
	 */
	private static String getJsonPropertyWithDef(JSONObject jsonObject, String key, String defValue) {
		if (jsonObject == null || !jsonObject.containsKey(key)) {
			return defValue;
		}
		return jsonObject.getString(key);
	}

	/**
	 * The property name embeds the account id, for example account "100" reads "es_biz_100_list".
	 * Returning null means "not configured here" and makes getServerConfig use the database
	 * source.
	 */
	private static Map<String, String> getServerConfigByMc(String region) throws KDException {
		String accountId = RequestContext.get().getAccountId();
		String paramKey = String.format("es_biz_%s_list", accountId);
		String esConfigStr = System.getProperty(paramKey);
		if (StringUtils.isEmpty(esConfigStr)) {
			LOGGER.info("getServerConfigByMc fail,getProperty is null,paramKey:{}.", paramKey);
			return null;
		}
		JSONArray jsonArray = JSONArray.parseArray(esConfigStr);
		JSONObject jsonObject = getEsConfigByNumber(jsonArray, region);
		if (jsonObject == null) {
			LOGGER.info("getServerConfigByMc fail,number:{} es config not exist.", region);
			return null;
		}
		Map<String, String> result = Maps.newHashMapWithExpectedSize(30);
		String ipStr = jsonObject.getString("host");
		// These exceptions do not reach callers of getServerConfig, which catches them and falls
		// back to the database source.
		if (StringUtils.isEmpty(ipStr)) {
			throw new KDException(BosEsErrorCode.esException,
					paramKey + " configuration error: ip can't be empty.");
		}
		// The same trimmed, lowercased port is stored under both "port" and "httpport".
		result.put("ip", ipStr.trim().toLowerCase());
		String portStr = jsonObject.getString("port");
		if (StringUtils.isEmpty(portStr)) {
			throw new KDException(BosEsErrorCode.esException,
					paramKey + " configuration error: port can't be empty.");
		}
		result.put("port", portStr.trim().toLowerCase());
		result.put("httpport", portStr.trim().toLowerCase());
		String username = jsonObject.getString("userName");
		if (username != null) {
			result.put("username", username);
		}
		String passwordEncStr = jsonObject.getString("passwd");
		if (passwordEncStr != null) {
			// The stored password is encrypted and is decoded before it goes into the map.
			String password = EncrypterFactory.getEncrypter().decode(passwordEncStr);
			result.put("password", password);
		}
		// "params" may be absent; getJsonPropertyWithDef returns each default for a null object,
		// so every setting key is still filled.
		JSONObject paramObject = jsonObject.getJSONObject("params");
		String enableStr = getJsonPropertyWithDef(paramObject, "enable", "true");
		result.put("enable", enableStr.trim().toLowerCase());
		// The index root defaults to the region and is trimmed and lowercased, which makes names
		// built from this source lowercase in their first part.
		String indexStr = getJsonPropertyWithDef(paramObject, "index", region);
		result.put("index", indexStr.trim().toLowerCase());
		String clusterNameStr = getJsonPropertyWithDef(paramObject, "clustername", "kd-application");
		result.put("clustername", clusterNameStr);
		String totalFieldsStr = getJsonPropertyWithDef(paramObject, "index.mapping.total_fields.limit",
				String.valueOf(EsConstants.DEFAULT_TOTAL_FIELDS));
		result.put("index.mapping.total_fields.limit", totalFieldsStr);
		String shardsNumberStr = getJsonPropertyWithDef(paramObject, "number_of_shards", String.valueOf(EsConstants.DEFAULT_SHARDS_NUMBER));
		result.put("number_of_shards", shardsNumberStr);
		String perlicasNumverStr = getJsonPropertyWithDef(paramObject, "number_of_replicas", String.valueOf(EsConstants.DEFAULT_REPLICAS_NUMBER));
		result.put("number_of_replicas", perlicasNumverStr);
		String refreshIntervalStr = getJsonPropertyWithDef(paramObject, "index.refresh_interval", String.valueOf(EsConstants.DEFAULT_REFRESH_INTERVAL));
		result.put("index.refresh_interval", refreshIntervalStr);
		String maxResultStr = getJsonPropertyWithDef(paramObject, "index.max_result_window",
				String.valueOf(EsConstants.DEFAULT_MAX_RESULT));
		result.put("index.max_result_window", maxResultStr);
		String stopwordsType = getJsonPropertyWithDef(paramObject, "analysis.filter.company_stopwords.type",
				String.valueOf("stop"));
		result.put("analysis.filter.company_stopwords.type", stopwordsType);
		String stopwords = getJsonPropertyWithDef(paramObject, "analysis.filter.company_stopwords.stopwords",
				String.valueOf("("));
		result.put("analysis.filter.company_stopwords.stopwords", stopwords);
		String reverseAnalyzerType = getJsonPropertyWithDef(paramObject, "analysis.analyzer.reverse_analyzer.type",
				String.valueOf("custom"));
		result.put("analysis.analyzer.reverse_analyzer.type", reverseAnalyzerType);
		String reverseAnalyzerTokenizer = getJsonPropertyWithDef(paramObject,
				"analysis.analyzer.reverse_analyzer.tokenizer", String.valueOf("keyword"));
		result.put("analysis.analyzer.reverse_analyzer.tokenizer", reverseAnalyzerTokenizer);
		String reverseAnalyzerFilter = getJsonPropertyWithDef(paramObject, "analysis.analyzer.reverse_analyzer.filter",
				String.valueOf("lowercase"));
		result.put("analysis.analyzer.reverse_analyzer.filter", reverseAnalyzerFilter);
		String companyAnalyzerType = getJsonPropertyWithDef(paramObject, "analysis.analyzer.company_analyzer.type",
				String.valueOf("custom"));
		result.put("analysis.analyzer.company_analyzer.type", companyAnalyzerType);
		String companyAnalyzerTokenizer = getJsonPropertyWithDef(paramObject,
				"analysis.analyzer.company_analyzer.tokenizer", "standard");
		result.put("analysis.analyzer.company_analyzer.tokenizer", companyAnalyzerTokenizer);
		String nestList = getJsonPropertyWithDef(paramObject, "index.mapping.nested_fields.limit", "100");
		result.put("index.mapping.nested_fields.limit", nestList);
		String companyAnalyzerFilter = getJsonPropertyWithDef(paramObject, "analysis.analyzer.company_analyzer.filter",
				String.valueOf("company_stopwords"));
		result.put("analysis.analyzer.company_analyzer.filter", companyAnalyzerFilter);
		return result;
	}

	private static Map<String, String> getServerConfigByDb(String region) throws KDException {
		String key = "elasticsearch.server." + region;
		// The lookup ignores the region: the same configuration object is used for every region,
		// and the region only appears in error text and as the index root.
		DynamicObject esConfigDyo = (DynamicObject) DispatchServiceHelper.invokeBizService("hrmp", "hrcs",
				"IHRCSQueryService", "getEsConfigDyo");
		if (esConfigDyo == null) {
			throw new KDException(BosEsErrorCode.esException, key + " the fulltext service is not configured.");
		}
		Map<String, String> result = Maps.newHashMapWithExpectedSize(30);
		String ipStr = esConfigDyo.getString("ip");
		if (StringUtils.isEmpty(ipStr)) {
			throw new KDException(BosEsErrorCode.esException, key + " configuration error: ip can't be empty.");
		}
		result.put("ip", ipStr.trim().toLowerCase());
		String portStr = esConfigDyo.getString("port");
		if (StringUtils.isEmpty(portStr)) {
			throw new KDException(BosEsErrorCode.esException, key + " configuration error: port can't be empty.");
		}
		result.put("port", portStr.trim().toLowerCase());
		result.put("httpport", portStr.trim().toLowerCase());
		String username = esConfigDyo.getString("username");
		if (username != null) {
			result.put("username", username);
		}
		String encPwd = esConfigDyo.getString("password");
		// An empty password is skipped here, while the property source decodes any non-null value.
		if (StringUtils.isNotEmpty(encPwd)) {
			String password = EncrypterFactory.getEncrypter().decode(encPwd);
			result.put("password", password);
		}
		// From this source every index and analyzer setting is a fixed default; only connection
		// details come from the stored object.
		result.put("enable", "true");
		result.put("index", region);
		result.put("clustername", "kd-application");
		result.put("index.mapping.total_fields.limit", String.valueOf(EsConstants.DEFAULT_TOTAL_FIELDS));
		result.put("number_of_shards", String.valueOf(EsConstants.DEFAULT_SHARDS_NUMBER));
		result.put("number_of_replicas", String.valueOf(EsConstants.DEFAULT_REPLICAS_NUMBER));
		result.put("index.refresh_interval", String.valueOf(EsConstants.DEFAULT_REFRESH_INTERVAL));
		result.put("index.max_result_window", String.valueOf(EsConstants.DEFAULT_MAX_RESULT));
		result.put("analysis.filter.company_stopwords.type", "stop");
		result.put("analysis.filter.company_stopwords.stopwords", "(");
		result.put("analysis.analyzer.reverse_analyzer.type", "custom");
		result.put("analysis.analyzer.reverse_analyzer.tokenizer", "keyword");
		result.put("analysis.analyzer.reverse_analyzer.filter", "lowercase");
		result.put("analysis.analyzer.company_analyzer.type", "custom");
		result.put("analysis.analyzer.company_analyzer.tokenizer", "standard");
		result.put("analysis.analyzer.company_analyzer.filter", "company_stopwords");
		result.put("index.mapping.nested_fields.limit", String.valueOf(100));
		return result;
	}

	/**
	 * 获取ES的服务IP和端口配置
	 * 
	 * @param region
	 * @return
	 * @throws KDException
	 */
	public static Map<String, String> getServerConfig(String region) throws KDException {
		// 从MC获取ES地址信息
		Map<String, String> result = null;
		// Any exception from the property source, including malformed JSON or an empty host or
		// port, is logged and treated like a missing config; exceptions from the database source
		// reach the caller.
		try {
			result = getServerConfigByMc(region);
		} catch (Exception ex) {
			LOGGER.error("getServerConfigByMc error.", ex);
		}
		if (result == null) {
			LOGGER.info("getServerConfigByMc result is null,go to getServerConfigByDb.");
			result = getServerConfigByDb(region);
		} else {
			LOGGER.info("getServerConfigByMc result success,return mc config.");
		}
		return result;

	}

	/**
	 * A null array returns null and an empty array returns ""; for example {"a","b"} with ","
	 * gives "a,b", and a null element or separator is appended as "null".
	 */
	public static String joinStr(String[] strs, String joinStr) {
		if (strs == null) {
			return null;
		}
		StringBuilder strSb = new StringBuilder();
		for (int i = 0; i < strs.length; i++) {
			if (i > 0) {
				strSb.append(joinStr);
			}
			strSb.append(strs[i]);
		}
		return strSb.toString();
	}

	/**
	 * 括号匹配检查
	 * 
	 * @param exp
	 * @return
	 */
	public static boolean bracketMatch(String exp) {
		// An empty string counts as unbalanced, and a null string throws. Only round brackets are
		// checked; other characters are ignored.
		if (exp.length() == 0) {
			return false;
		}
		// 利用栈的方法实现
		Stack<Character> stack = new Stack<Character>();
		for (int i = 0; i < exp.length(); i++) {
			char ch = exp.charAt(i);
			switch (ch) {
			case '(':
				stack.push(ch);
				break;
			case ')':
				if (!stack.empty()) {
					stack.pop();
				} else {
					// A closing bracket with no open one fails at once; for example "(a))(" stops
					// at its second ")".
					return false;
				}
				break;
			default:
				break;
			}
		}
		// Open brackets left on the stack mean the string is unbalanced, so "(()" returns false
		// and "(a(b))" returns true.
		return stack.empty();
	}

	/**
	 * True for arrays of primitives and of objects alike, and false for collections.
	 */
	public static boolean isArray(Object obj) {
		if (null == obj) {
			return false;
		}
		return obj.getClass().isArray();
	}

}
