/*
 * Serves list pages from an Elasticsearch index instead of a database query. getData builds a
 * query builder, and queryEsCollection takes its entity, filters, order and limit together with
 * the list's column names and calls queryDynamicObjectCollection. That method copies and rewrites
 * the filters, converts them to ES filter fields, builds the source-field set and sort keys, then
 * queries through getEsResult, counts the hits, flattens nested hits and builds the row
 * collection. The total count and a search_after cursor are kept in a per-page app cache, so they
 * carry over between page requests. queryEntity must be set before transPrivacyQfilter,
 * buildSelect and buildSortFields run, because all three read it.
 */
package kd.hr.hbp.business.service.query.es;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ILocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.mulentities.QuerySourceJoinRelation;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.QueryBuilderFactory;
import kd.bos.orm.config.ORMConfig;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.hr.hbp.business.service.query.es.storage.EsFilterField;
import kd.hr.hbp.business.service.query.es.storage.EsResultVo;
import kd.hr.hbp.business.service.query.es.storage.EsStorage;
import kd.hr.hbp.business.service.query.es.storage.EsStorageFactory;
import kd.hr.hbp.business.service.query.es.storage.SortField;
import kd.hr.hbp.business.service.query.util.EsFilterFieldTransfer;
import kd.hr.hbp.business.service.query.util.ListProviderDynamicObjCollectionUtil;
import kd.hr.hbp.business.service.query.util.QFilterUtilHR;
import kd.hr.hbp.business.service.query.util.QueryEsFilterFieldTransfer;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.EsCommonUtils;
import kd.hr.hbp.common.util.QueryEntityTypeUtil;
import kd.hr.hbp.common.util.QueryEntityUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.ElasticsearchStatusException;

/**
 * Replaces the base list provider's data and count methods; every query goes to the "hr" ES
 * storage.
 */
public class EsListDataProvider extends ListDataProvider {

	private final static Log logger = LogFactory.getLog(EsListDataProvider.class);

	/**
	 * Highest offset that plain from/size paging may reach; needSaveSortedKeyValue and
	 * needSearchAfter both measure start and limit against it.
	 */
	private final static int LIST_PAGE_DATA_COUNT = 100000; //普通分页可查询的数据上限

	/**
	 * Joins a nested object's key to its field name in flattenDataList, e.g. "entry" and "name"
	 * give "entry.name".
	 */
	private static String ENTITYS_SEPARATOR = ".";

	/**
	 * Cache key for the total hit count of the last query, stored as a decimal string.
	 */
	private static String ES_PAGE_CACHECOUNT = "es_page_cachecount";

	/**
	 * Cache key for the sort values of the last row of a page near the paging cap, used as the
	 * search_after start point of the next page.
	 */
	private static String SEARCH_AFTER_SORTED_VALUES = "search_after_sorted_values";
	/**
	 * Cache key for the SortField array that produced the saved values, checked by
	 * isSortedKeyChanged.
	 */
	private static String SEARCH_AFTER_SORTED_KEYS = "search_after_sorted_keys";

	private EsStorage storage = null; // es存储器

	private QueryEntityType queryEntity;

	/**
	 * Cache scoped to the page id, so the count and cursor survive from one page request to the
	 * next of the same list page.
	 */
	private IHRAppCache appCache;

	public EsListDataProvider(String pageId) {
		this.appCache = HRAppCache.get(pageId);
		// 获取ES存储器
		storage = EsStorageFactory.getStorage("hr");
	}

	@Override
	public int getBillDataCount() {
		// The count is written by queryDynamicObjectCollection; before any query, or when the text
		// is not all digits (e.g. "-1"), this returns 0.
		String dataCount = this.appCache.get(ES_PAGE_CACHECOUNT, String.class);
		if (StringUtils.isNotBlank(dataCount) && dataCount.chars().allMatch(Character::isDigit)) {
			return Integer.parseInt(dataCount);
		}
		return 0;
	}

	@Override
	public int getRealCount() {
		// Same cached count as getBillDataCount.
		String dataCount = this.appCache.get(ES_PAGE_CACHECOUNT, String.class);
		if (StringUtils.isNotBlank(dataCount) && dataCount.chars().allMatch(Character::isDigit)) {
			return Integer.parseInt(dataCount);
		}
		return 0;
	}

	/**
	 * 查询数据
	 * 
	 * @param start
	 * @param limit
	 */
	@Override
	public DynamicObjectCollection getData(int start, int limit) throws KDBizException {
		QueryBuilder thisQueryBuilder = QueryBuilderFactory.createQueryBuilder(this, start, limit, false);

		long startTime = System.currentTimeMillis();
		// Only the start offset is passed on; the limit is read back from the builder inside
		// queryEsCollection.
		DynamicObjectCollection result = queryEsCollection(thisQueryBuilder, start);
		optEndLog("queryEsCollection", startTime);
		return result;
	}

	private void optEndLog(String opt,long startTime) {
		// Elapsed time since startTime, logged at info level with the step name.
		long ms = System.currentTimeMillis() - startTime;
		String msg = "----optEndLog----" + opt + "------" + ms + "ms----\r\n";
		logger.info(msg);
	}

	/**
	 * Runs one ES query for the given entity and returns typed rows. With isLimitCount false,
	 * start and limit are not used for the search and every matching document is fetched in
	 * batches; start is still passed to the collection builder. The total count is always stored
	 * in the query result and the page cache.
	 */
	public DynamicObjectCollection queryDynamicObjectCollection(QueryEntityType queryType,
			DynamicObjectType dynamicObjectType, String selectFields, QFilter[] qFilters, String orderBys,
			boolean isLimitCount, int start, int limit) throws KDBizException {

		this.queryEntity = queryType;

		DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection(dynamicObjectType, null);

		// A slot whose filter is null stays null in the copy and is dropped at the stream filter
		// below.
		QFilter[] qFiltersCopy = new QFilter[qFilters.length];

		// 避免改变qFilters内容,明确参数意图
		for (int i = 0; i < qFilters.length; i++) {
			if (qFilters[i] != null) {
				qFiltersCopy[i] = qFilters[i].copy();
			}
		}

		// 1.重构过滤条件
		Map<Integer, List<QFilter>> unionFiltersMap = new HashMap<Integer, List<QFilter>>();
		// Extra filters built from the copies are placed ahead of them in the combined array.
		QFilter[] flikeQFilters = QFilterUtilHR.rebuidFlikeQFilterEx(unionFiltersMap, qFiltersCopy, Boolean.FALSE,
				queryType);
		QFilter[] newFilters = ArrayUtils.addAll(flikeQFilters, qFiltersCopy);

		// Nulls must go because transPrivacyQfilter calls getProperty on every entry.
		newFilters = Arrays.stream(newFilters).filter(Objects::nonNull).toArray(QFilter[]::new);

		// Works in place on the filter objects before conversion, so the ES filter fields are
		// built from the rewritten filters.
		transPrivacyQfilter(newFilters);

		EsFilterFieldTransfer esFilterFieldTransfer = new QueryEsFilterFieldTransfer();
		// 2.数据过滤器
		List<EsFilterField> esFilterFields = esFilterFieldTransfer.transferQFilter(queryType, newFilters);

		// 3.查询参数判断
		Set<String> selectFieldList = new HashSet<String>();
		// Needs queryEntity, which is assigned at the top of this method.
		buildSelect(selectFields, selectFieldList);
		// The set removes duplicates such as a field added both plainly and for its locale
		// variant; the order of fields is not kept.
		String[] selectFieldArr = selectFieldList.toArray(new String[selectFieldList.size()]);

		// 4.查询排序判断
		SortField[] sortFields = buildSortFields(orderBys);

		// Both later log lines measure from this one start time, so the second figure includes the
		// first.
		long startTime = System.currentTimeMillis();
		// 5.获取查询结果
		String preName = EsCommonUtils.getIndexNamePrefix("hr");
		String queryEntityName = queryType.getName();
		// Same alias that getEsResult builds from the entity name.
		String indexAliasName = preName + "_" + queryEntityName;

		EsResultVo esResultVo = getEsResult(queryEntityName, isLimitCount, start, limit, sortFields, selectFieldArr,
				esFilterFields);

		List<Map<String, Object>> result = esResultVo.getResultData();
		optEndLog("storage.query", startTime);
		// 6.获取查询数量
		int count = storage.getCount(indexAliasName, null, esFilterFields);
		super.getQueryResult().setBillDataCount(count);
		super.getQueryResult().setDataCount(count);
		appCache.put(ES_PAGE_CACHECOUNT, String.valueOf(count));

		// Join relations are passed, but the flattening works only from the shape of each hit.
		List<Map<String, Object>> newResult = flattenDataList(result, queryType.getJoinRelations());

		// 7.数据集合处理
		ListProviderDynamicObjCollectionUtil dynamicObjColUtil = new ListProviderDynamicObjCollectionUtil(selectFields,
				queryType);
		DynamicObjectCollection dynamicObjectCollectionResult = dynamicObjColUtil.createDynamicObjectCollection(newResult, start,
				dynamicObjectCollection, dynamicObjectType);
		
		optEndLog("dynamicObjectCollectionResult", startTime);
		return dynamicObjectCollectionResult;
	}

	/**
	 * Resolves each filter's entity and property so encrypted fields can be handled. For a
	 * main-entity filter, "hrpi_person.name" on main entity hrpi_person gives "name" and a plain
	 * "name" gives "name"; for a sub-entity filter the second segment is used. An unknown property
	 * is logged and raised as KDBizException.
	 */
	private void transPrivacyQfilter(QFilter[] newFilters) {
		for (QFilter newFilter : newFilters) {
			Boolean isMainEntity = false;
			String entityName = QFilterUtilHR.getSubEntityName(newFilter.getProperty(), queryEntity);
			if (entityName == null) {
				entityName = queryEntity.getEntityName();
				isMainEntity = true;
			}
			String propertyname = null;
			String[] nameKeys = newFilter.getProperty().split("\\.");
			if (isMainEntity) {
				String mainEntityName = queryEntity.getEntityName();
				if (nameKeys[0].equalsIgnoreCase(mainEntityName)) {
					propertyname = nameKeys[1];
				} else {
					propertyname = nameKeys[0];
				}
			} else {
				propertyname = nameKeys[1];
			}
			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
			DynamicProperty dynamicProperty = dataEntityType.getProperty(propertyname);
			if (dynamicProperty == null) {
				logger.info("entitynum:{}, propertyname:{}, qfilter:{}",queryEntity.getName(),propertyname,newFilter.toString());
				throw new KDBizException(queryEntity.getName() + " not exists property:" + propertyname);
			}
			// Applies only when privacy is enabled in ORM config and the property is an encrypted
			// field.
			if (ORMConfig.PRIVACY_ENABLE.getBoolean() && PrivacyCenterServiceHelper.isEncryptField(dynamicProperty)) {
				QFilterUtilHR.handlePrivacyProperty(dynamicProperty, newFilter, queryEntity, propertyname);
			}
		}
	}

	/**
	 * Reads the entity, filters, order and limit from the builder and always queries with
	 * isLimitCount true, so paging applies. The result is also stored in the query result.
	 */
	private DynamicObjectCollection queryEsCollection(QueryBuilder queryBuilder, int start) throws KDBizException {
		this.queryEntity = (QueryEntityType) queryBuilder.getEntityType();

		QFilter[] qFilters = queryBuilder.getFilters();
		// 查询字段的处理
		String listSelectFields = getListSelectFields();
		DynamicObjectType returnEntityType = queryBuilder.getReturnEntityType();

		// 1.处理队列字段填值问题
		QueryEntityTypeUtil queryEntityUtil = new QueryEntityTypeUtil(queryEntity, listSelectFields);
		// Runs on the return type before the query, so it is in place when rows are built into it.
		queryEntityUtil.tryRegisterJoinPk(returnEntityType);

		DynamicObjectCollection collection = queryDynamicObjectCollection(queryEntity, returnEntityType,
				listSelectFields, qFilters, queryBuilder.getOrderBys(), true, start, queryBuilder.getLimit());
		getQueryResult().setCollection(collection);
		return collection;
	}

	private String getListSelectFields() {
		List<ListField> listFields = getListFields();
		// Column names joined by commas, e.g. name and number give "name,number".
		return listFields.stream().map(ListField::getFieldName).collect(Collectors.joining(","));
	}

	/**
	 * Picks one of three ES modes: fetch everything in batches, offset paging, or search_after
	 * from the cached sort values. After a paged query it saves or clears that cursor for the next
	 * call. Any ES failure is logged and raised as a KDBizException with a localized message.
	 */
	private EsResultVo getEsResult(String entityName, boolean isLimitCount, int start, int limit,
			SortField[] sortFields,
			String[] selectFieldArr,
			List<EsFilterField> esFilterFields) throws KDBizException {
		String preName = EsCommonUtils.getIndexNamePrefix("hr");
		String indexAliasName = preName + "_" + entityName;
		// 判断是否需要保存最后一条记录的 SortFields 和 sortedValues 值
		boolean bNeedSaveSortedKeyValue = needSaveSortedKeyValue(entityName, start, limit, storage);
		EsResultVo esResultVo = null;

		// Compared against the keys cached by the previous page, before this call overwrites them.
		boolean bSortedKeyChanged = isSortedKeyChanged(sortFields);
		if (!isLimitCount) {
			// The unlimited path returns here, so the cached cursor is neither used nor changed.
			return queryAllEsResultVo(sortFields, selectFieldArr, esFilterFields, indexAliasName);
		}

		// True only when a non-empty cursor is cached and the page ends past the cap.
		boolean bNeedSearchAfter = needSearchAfter(appCache, sortFields, entityName, start, limit);

		try {
			if (bNeedSearchAfter) { // 超出100000界限，开启Search_after快速分页模式
				// Saved values belong to another sort order and cannot seed search_after, so
				// offset paging is used and the builder's start is updated to match.
				if (bSortedKeyChanged) { // 排序字段发生变化，重新按普通分页查询
					QueryBuilder queryBuilder = getQueryBuilder();
					if (queryBuilder != null) {
						queryBuilder.setStart(start);
					}
					esResultVo = storage.query(indexAliasName, null, selectFieldArr, esFilterFields, sortFields, true,
							start, limit);
				} else {
					// 获取实际的起始序号
					Object objSortValues = appCache.get(SEARCH_AFTER_SORTED_VALUES, Object.class);
					List listSortValues = (List) objSortValues;
					esResultVo = storage.searchAfter(indexAliasName, null, selectFieldArr, esFilterFields, sortFields,
							true, start, limit, listSortValues.toArray());
				}
			} else {
				esResultVo = storage.query(indexAliasName, null, selectFieldArr, esFilterFields, sortFields, true, start,
						limit);
			}
		} catch (ElasticsearchStatusException ex) {
			// An offset query past index.max_result_window is rejected by Elasticsearch with a
			// status exception. This is why offset paging is capped at LIST_PAGE_DATA_COUNT.
			logger.error("ES查询数据失败，可能为ES参数 index.max_result_window 值设置小于( " + LIST_PAGE_DATA_COUNT + ")," + ex.getDetailedMessage());
			throw new KDBizException(ResManager.loadKDString("查询数据失败,请检查日志文件!", "EsListDataProvider_1",
					"hrmp-hbp-business"));
		} catch (Exception ex) {
			logger.error("查询数据失败!" + ex.getMessage());
			throw new KDBizException(ResManager.loadKDString("查询数据失败,请检查日志文件!", "EsListDataProvider_1",
					"hrmp-hbp-business"));
		}

		// Example: start 99850 and limit 100 leave 50 rows to the cap, less than one page, so this
		// page's last sort values are saved. On any page further from the cap the cursor is
		// cleared, so moving back to early pages drops it.
		if (bNeedSaveSortedKeyValue) {
			// 获取最后一条记录的sortedKey值
			Object[] objectSortValues = esResultVo.getObjSortValues();
			appCache.put(SEARCH_AFTER_SORTED_KEYS, sortFields);
			appCache.put(SEARCH_AFTER_SORTED_VALUES, objectSortValues);
		} else { // 重置 search_after 起始偏移标识
			appCache.put(SEARCH_AFTER_SORTED_KEYS, null);
			appCache.put(SEARCH_AFTER_SORTED_VALUES, null);
		}

		return esResultVo;
	}

	/**
	 * Pages through every match in batches of 1000, passing the last batch's sort values as the
	 * next search_after start (null on the first call). Rows accumulate in the first batch's
	 * result, which ends with the last batch's sort values. The loop stops on a batch shorter than
	 * 1000, so a total that is an exact multiple of 1000 costs one extra empty request.
	 */
	private EsResultVo queryAllEsResultVo(SortField[] sortFields, String[] selectFieldArr,
			List<EsFilterField> esFilterFields, String indexAliasName) {
		EsResultVo esResultVo = null;
		int start = 0;
		int limit = 1000;
		Object[] objectSortValues = null;
		int rsSize;
		do {
			EsResultVo tempEsRst = storage.searchAfter(indexAliasName, null, selectFieldArr, esFilterFields, sortFields,
					true, start, limit, objectSortValues);
			start += limit;
			objectSortValues = tempEsRst.getObjSortValues();
			rsSize = tempEsRst.getResultData().size();
			if (esResultVo == null) {
				esResultVo = tempEsRst;
			} else {
				esResultVo.getResultData().addAll(tempEsRst.getResultData());
				esResultVo.setObjSortValues(tempEsRst.getObjSortValues());
			}
		} while (rsSize == limit);

		return esResultVo;
	}

	/**
	 * 是否需要判断并保存最后一条记录的 SortFiels 和 sortedValues 值，支持进行快速分页
	 * 
	 * @param entityName
	 * @param start
	 * @param limit
	 * @param storage
	 * @return
	 */
	private boolean needSaveSortedKeyValue(String entityName, int start, int limit, EsStorage storage) {
		// 起始页为0,不进行快速分页;limit=0，不进行快速分页及下一页
		if (start == 0 || limit == 0) {
			return false;
		}

		// Example: start 99800 and limit 100 give 100, which is not below limit, so no save; start
		// 99850 gives 50 and saves. Any start past the cap gives a negative difference and also
		// saves.
		int difference = LIST_PAGE_DATA_COUNT - start - limit;
		// 距离界限差一页时,进行快速分页
		if (difference < limit) {
			return true;
		}

		return false;
	}

	/**
	 * 是否需要使用 search_after 模式进行快速分页
	 * 
	 * @param appCache
	 * @param sortFields
	 * @param entityName
	 * @param start
	 * @param limit
	 * @return
	 */
	private boolean needSearchAfter(IHRAppCache appCache, SortField[] sortFields, String entityName, int start,
			int limit) {

		// Only a List value counts; anything else means no cursor and plain offset paging.
		Object objSortValues = appCache.get(SEARCH_AFTER_SORTED_VALUES, Object.class);
		if (objSortValues instanceof List) {
			List listSortValues = (List) objSortValues;
			if (CollectionUtils.isNotEmpty(listSortValues)) {
				// 两种情况下不触发快速分页：
				// 1.起始页为0 2.limit为0，等于不查询不用判断
				if (start == 0 || limit == 0) {
					return false;
				}

				// Example with limit 100: start 99900 ends exactly at 100000 and still uses offset
				// paging; start 100000 switches to search_after.
				if (start + limit > LIST_PAGE_DATA_COUNT) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 判断上一次保存的排序字段名称 SortFields,sortedValues.toArray() 与本次查询的是一致 <br>
	 * 由于排序字段的变化会引起 search_after 值无效
	 * 
	 * @param sortFields
	 * @return
	 */
	private boolean isSortedKeyChanged(SortField[] sortFields) {
		// With no cached List of keys this reports no change. Each cached entry is read as a map
		// with "name" and "asc"; it counts as matched if any current field has the same name and
		// direction, wherever it sits. Example: cached [{name: _id, asc: false}] against a single
		// current _id key with isAsc false gives no change.
		Object objSortKeys = appCache.get(SEARCH_AFTER_SORTED_KEYS, Object.class);
		List listSortKeys = null;
		if (objSortKeys instanceof List) {
			listSortKeys = (List) objSortKeys;

			// No saved keys and no current keys means nothing changed.
			if (CollectionUtils.isEmpty(listSortKeys) && (sortFields == null || sortFields.length == 0)) {
				return false;
			}

			// Keys on only one side, or a different key count, always mean a change.
			if (CollectionUtils.isEmpty(listSortKeys) || sortFields == null || sortFields.length == 0
					|| sortFields.length != listSortKeys.size()) {
				return true;
			}

			for (int i = 0; i < listSortKeys.size(); i++) {
				Map mapKey = (Map) listSortKeys.get(i);
				if (mapKey != null) {
					String sortName = (String) mapKey.get("name");
					Boolean order = (Boolean) mapKey.get("asc");

					boolean matched = false;
					for (SortField sortField : sortFields) {
						// Null slots come from complex-property order fields that buildSortFields
						// skips.
						if (sortField != null) {
							if (sortField.getName().equals(sortName) && sortField.isAsc() == order.booleanValue()) {
								matched = true;
							}
						}
					}

					if (!matched) {
						return true;
					}
				}
			}

			return false;
		}

		return false;
	}

	/**
	 * 构建查询参数值
	 * 
	 * @param selectFields
	 */
	private void buildSelect(String selectFields, Set<String> selectFieldSet) {
		// Maps each selected field to the ES source fields it needs and adds them to the set.
		// Blank entries from extra commas are skipped.
		String[] selectFieldArr = selectFields.split(",");
		for (String fieldName : selectFieldArr) {
			if (StringUtils.isBlank(fieldName)) {
				continue;
			}
			String entityName = null;
			boolean isMainEntity = false;
			// queryEntity 当前查询单据
			entityName = QFilterUtilHR.getSubEntityName(fieldName, queryEntity);
			if (entityName == null) {
				// 查询字段中主实体字段
				entityName = queryEntity.getEntityName();
				isMainEntity = true;
			}

			// 查询字段实体类型
			MainEntityType relationEntityType = EntityMetadataCache.getDataEntityType(entityName);
			IDataEntityProperty property = QueryEntityUtil.findProperty(relationEntityType, fieldName);

			StringBuilder sb = new StringBuilder();
			// Base data is fetched by id. On the main entity "a.b.c" gives "a.id", any
			// four-segment field "a.b.c.d" gives "a.b.id", and other paths have their last segment
			// replaced with "id".
			if (property instanceof DynamicComplexProperty) {
				String[] nameKeys = fieldName.split("\\.");
				if (isMainEntity && nameKeys.length == 3) { // 主实体基础资料需要取 Id 字段查询
					// entity.basedatafield.id
					sb.append(nameKeys[0]).append(".id");
				} else if (nameKeys.length == 4) { // 主实体单据体的基础资料需要取 Id 字段查询
					// entity.entryentity.basedatafield.id
					sb.append(nameKeys[0]).append(".").append(nameKeys[1]).append(".id");
				} else { // 子表基础资料需要取 Id 字段,例如entity.entity1.id
					sb.append(fieldName.replace(fieldName.substring(fieldName.lastIndexOf(".") + 1), "id"));
				}
			} else if (property instanceof ILocaleProperty) {
				// 多语言文本类型会在原字段名称后加后缀"_l.当前语言Key"
				sb.append(fieldName).append("_l.").append(RequestContext.get().getLang().name());
				selectFieldSet.add(fieldName);
			} else {
				// 加密字段除了查询原字段外，还需要查询对应的加密字段（字段名称后缀为：”_enp“）
				if (property instanceof DynamicSimpleProperty) {
					DynamicSimpleProperty dynamicSimpleProperty = (DynamicSimpleProperty) property;
					boolean isEncrypt = dynamicSimpleProperty.isEncrypt();
					if (isEncrypt) {
						// Encrypted fields add both "name_enp" and "name"; flattenDataList keeps
						// the _enp value under "name".
						sb.append(fieldName).append("_enp");
						selectFieldSet.add(sb.toString());
						sb = new StringBuilder();
					}
				}
				sb.append(fieldName);
			}
			selectFieldSet.add(sb.toString());
		}
	}

	/**
	 * 构建排序字段
	 * 
	 * @param orderBys
	 * @return
	 */
	private SortField[] buildSortFields(String orderBys) {
		// Turns an order string such as "name desc,number" into ES sort keys. With no order only
		// _id is used. Otherwise the array has one slot per order field plus a final _id key, so
		// rows with equal values keep the same order from page to page, which search_after relies
		// on.
		SortField[] sortFields = null;
		if (StringUtils.isBlank(orderBys)) {// 如果客户端没指定排序字段，则按照_id排序，保证相同数据匹配的顺序一样
			sortFields = new SortField[1];
			SortField esSortIdField = new SortField("_id", null, false);
			sortFields[0] = esSortIdField;
			return sortFields;
		} else {
			String[] orderByArr = orderBys.split(",");
			sortFields = new SortField[orderByArr.length + 1];
			for (int i = 0; i < orderByArr.length; i++) {
				String[] orderByArrSub = orderByArr[i].split(" ");
				String fieldName = orderByArrSub[0];
				// 排序字段实体类型
				boolean subEntityFlags = true;
				String entityName = QFilterUtilHR.getSubEntityName(fieldName, queryEntity);
				if (entityName == null) {
					entityName = queryEntity.getEntityName();
					subEntityFlags = false;
				}
					
				MainEntityType relationEntityType = EntityMetadataCache.getDataEntityType(entityName);
				IDataEntityProperty property = QueryEntityUtil.findProperty(relationEntityType, fieldName);
				StringBuilder sb = new StringBuilder();
				// Complex properties are skipped with continue, leaving their slot null in the
				// array.
				if (null != property && property instanceof DynamicComplexProperty) {
					continue;
				} else if (property instanceof ILocaleProperty) {
					// 多语言文本类型会在原字段名称后加后缀"_l.当前语言Key"
					sb.append(fieldName).append("_l.").append(RequestContext.get().getLang().name()).append(".keyword");
				} else if (property instanceof TextProp) {
					// Other text properties sort on their ".keyword" sub-field rather than the
					// analyzed text.
					sb.append(fieldName);
					sb.append(".keyword");
				} else {

					sb.append(fieldName);
				}

				SortField sortField = new SortField(sb.toString());
				
				if (subEntityFlags) {
					// Sub-entity fields carry their entity name as the sort path.
					sortField.setPath(entityName);
				}
				// "name ASC" in any case sorts ascending, "name desc" or any other second word
				// descending, and a bare "name" ascending. A split with more parts, e.g. from a
				// double space, leaves the SortField default.
				if (orderByArrSub.length == 2) {
					if ("ASC".equalsIgnoreCase(orderByArrSub[1])) {
						sortField.setAsc(true);
					} else {
						sortField.setAsc(false);
					}
				} else {
					if (orderByArrSub.length == 1) {
						sortField.setAsc(true);
					}
				}
				sortFields[i] = sortField;

			}
			SortField esSortIdField = new SortField("_id", null, false);
			sortFields[orderByArr.length] = esSortIdField;
		}

		return sortFields;
	}

	/**
	 * 结构化子表数据
	 * 
	 * @param list
	 * @return
	 */
	private List<Map<String, Object>> flattenDataList(List<Map<String, Object>> list,
			List<QuerySourceJoinRelation> listRelation) {
		// 关联的嵌套数据中缓存当前语言对应的多语言对象键值
		String langStr = "_l." + RequestContext.get().getLang().name();
		List<Map<String, Object>> newList = Lists.newArrayListWithCapacity(16);
		for (Map<String, Object> map : list) {
			Map<String, Object> newMap = Maps.newHashMapWithExpectedSize(16);
			// 加密字段集合，查询原字段和加密字段，返回时只取加密字段的值作为字段值
			Set<String> encryptFildSet = Sets.newHashSetWithExpectedSize(16);
			// 多语言对象字段集合
			Set<String> mulFieldCache = Sets.newHashSetWithExpectedSize(16);
			for (Map.Entry<String, Object> entry : map.entrySet()) {
				String key = entry.getKey();

				String subEntityName = key + ENTITYS_SEPARATOR;
				Object objValue = entry.getValue();

				if (objValue instanceof List) { // 字段如果为List类型,结构化数据
					List<Object> nestList = (List<Object>) objValue;
					for (int i = 0; i < nestList.size(); i++) {
						Object objMap = nestList.get(i);
						if (!(objMap instanceof Map)) {
							continue;
						}
						Map<String, Object> mapNested = (Map<String, Object>) objMap;
						for (Map.Entry<String, Object> mapNestedEntry : mapNested.entrySet()) {
							String nestFiledName = mapNestedEntry.getKey();
							if (nestFiledName == null) {
								continue;
							}
							if (nestFiledName.endsWith(langStr)) // 多语言类型字段会在原字段加上“_l.当前语言Key”
							{
								// "name_l.<lang>" becomes "name", so the locale variant fills the
								// same key as the plain field.
								nestFiledName = nestFiledName.substring(0, nestFiledName.length() - langStr.length());
							}
							String nestKey = subEntityName + nestFiledName;
							// An _enp variant already stored under this name wins over the plain
							// field that comes after it.
							if (encryptFildSet.contains(nestKey))// 加密字段去重，如姓名有字段加了加密字段
								continue;
							if (nestKey.endsWith("_enp"))// 加密字段处理，加密字段会多返回一个字段，_enp结尾，重构name字段，去除_enp
							{
								nestKey = nestKey.substring(0, nestKey.length() - "_enp".length());
								encryptFildSet.add(nestKey);
							}
							newMap.put(nestKey, mapNestedEntry.getValue());
						}
						// Only the first Map element of a nested list is flattened; later elements
						// are ignored.
						break;
					}
				} else {
					// A plain field arriving after its locale variant is dropped, so the locale
					// value is kept.
					if (mulFieldCache.contains(key)) {
						continue;
					}
					if (key.endsWith(langStr)) {
						key = key.substring(0, key.length() - langStr.length());
						mulFieldCache.add(key);
						if (objValue == null || StringUtils.isEmpty(objValue.toString())) {
							// An empty locale value falls back to the plain value already stored
							// under the same name.
							objValue = newMap.get(key);
						}
					}
					if (encryptFildSet.contains(key))
						continue;
					if (key.endsWith("_enp")) {
						key = key.substring(0, key.length() - "_enp".length());
						encryptFildSet.add(key);
					}
					newMap.put(key, objValue);
				}
			}
			newList.add(newMap);
		}
		return newList;
	}
}
