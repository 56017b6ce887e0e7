package kd.hr.hbp.business.servicehelper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.list.JoinEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.query.es.EsListDataProvider;
import kd.hr.hbp.business.service.query.ksql.KsqlConfig;
import kd.hr.hbp.business.service.query.ksql.KsqlListDataProvider;
import kd.hr.hbp.business.service.query.util.DataSetUtil;
import kd.hr.hbp.business.service.query.util.ListProviderDynamicObjCollectionUtil;
import kd.hr.hbp.common.enums.query.EnumQueryEntityDatasourceType;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.QueryEntityTypeUtil;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.lang3.StringUtils;

/**
 * 高级查询查询实体取数的帮助类
 */
@SdkPublic
public class HRQueryEntityHelper {
	/**
	 * The logger is named after ListProviderDynamicObjCollectionUtil, so entries from this class
	 * appear under that name.
	 */
	private static final Log LOGGER = LogFactory.getLog(ListProviderDynamicObjCollectionUtil.class);

	private static final HRQueryEntityHelper INSTANCE = new HRQueryEntityHelper();

	private static final String FIELD_DATASOURCETYPE = "datasourcetype";
	private static final String FIELD_KSQLQUERYTYPE = "ksqlquerytype";
	private static final String FIELD_KSQLUSEUNION = "ksqluseunion";

	private HRQueryEntityHelper() {

	}

	public static HRQueryEntityHelper getInstance() {
		return INSTANCE;
	}

	// ----------------------------------以下查询返回动态对象集合
	/**
	 * 查询实体类型
	 * 
	 * @param queryEntityType 实体类型
	 * @param queryFileds     查询字段
	 * @param qFilters        查询条件
	 * @param orderBys        排序
	 * @return
	 */
	public DynamicObjectCollection getQueryDyoColl(QueryEntityType queryEntityType, String queryFileds,
			QFilter[] qFilters, String orderBys) {

		return getQueryDyoColl(queryEntityType, queryFileds, qFilters, orderBys, false, 0, 0);

	}

	/**
	 * 查询实体类型
	 * 
	 * @param queryEntityType 实体类型
	 * @param queryFileds     查询字段
	 * @param qFilters        查询条件
	 * @param orderBys        排序
	 * @param start           开始位置
	 * @param limit           查询条数
	 * @return
	 */
	public DynamicObjectCollection getQueryDyoColl(QueryEntityType queryEntityType, String queryFileds,
			QFilter[] qFilters, String orderBys, int start, int limit) {

		return getQueryDyoColl(queryEntityType, queryFileds, qFilters, orderBys, true, start, limit);

	}

	/**
	 * 查询实体类型,isLimitCount为false时只支持内部调用
	 * 
	 * @param queryEntityType 实体类型
	 * @param queryFileds     查询字段
	 * @param qFilters        查询条件
	 * @param orderBys        排序
	 * @param isLimitCount    是否使用limit
	 * @param start           开始位置
	 * @param limit           查询条数
	 * @param relationMap     关联QFileo
	 * @return
	 */
	@SdkInternal
	public DynamicObjectCollection getQueryDyoColl(QueryEntityType queryEntityType, String queryFileds,
			QFilter[] qFilters, String orderBys, boolean isLimitCount, int start, int limit,
			Map<String, List<QFilter>> relationMap) {
		// 查询字段中增加主键字段
		queryFileds = addQueryPkFileds(queryEntityType, queryFileds);
		// 实体反射得到实体类型，用于反射获取数据对象
		QueryEntityTypeUtil queryEntityUtil = new QueryEntityTypeUtil(queryEntityType, queryFileds, true);
		// The return type is built from the field list after primary keys are added, so every pk
		// column has a property to land in.
		DynamicObjectType returnType = queryEntityUtil.genDynamicObjectType();
		return getQueryDyoColl(queryEntityType, returnType, queryFileds, qFilters, orderBys, isLimitCount, start, limit,
				relationMap);
	}

	/**
	 * 查询实体类型，isLimitCount为false时只支持内部调用
	 * 
	 * @param queryEntityType 实体类型
	 * @param queryFileds     查询字段
	 * @param qFilters        查询条件
	 * @param orderBys        排序
	 * @param isLimitCount    是否使用limit
	 * @param start           开始位置
	 * @param limit           查询条数
	 * @return
	 */
	@SdkInternal
	public DynamicObjectCollection getQueryDyoColl(QueryEntityType queryEntityType, String queryFileds,
			QFilter[] qFilters, String orderBys, boolean isLimitCount, int start, int limit) {

		return getQueryDyoColl(queryEntityType, queryFileds, qFilters, orderBys, isLimitCount, start, limit, null);

	}

	/**
	 * 查询实体类型，isLimitCount为false时只支持内部调用
	 * 
	 * @param queryEntityType 实体类型
	 * @param returnType      数据对象类型，返回类型会根据这个列信息return
	 * @param queryFileds     查询字段
	 * @param qFilters        查询条件
	 * @param orderBys        排序
	 * @param isLimitCount    是否使用limit
	 * @param start           开始位置
	 * @param limit           查询条数
	 * @return
	 */
	@SdkInternal
	public DynamicObjectCollection getQueryDyoColl(QueryEntityType queryEntityType, DynamicObjectType returnType,
			String queryFileds, QFilter[] qFilters, String orderBys, boolean isLimitCount, int start, int limit) {

		return getQueryDyoColl(queryEntityType, returnType, queryFileds, qFilters, orderBys, isLimitCount, start, limit,
				null);

	}

	/**
	 * 查询实体类型，isLimitCount为false时只支持内部调用
	 * 
	 * @param queryEntityType 实体类型
	 * @param returnType      数据对象类型，返回类型会根据这个列信息return
	 * @param queryFileds     查询字段
	 * @param qFilters        查询条件
	 * @param orderBys        排序
	 * @param isLimitCount    是否使用limit
	 * @param start           开始位置
	 * @param limit           查询条数
	 * @param relationMap     关联QFileo
	 * @return
	 */
	@SdkInternal
	public DynamicObjectCollection getQueryDyoColl(QueryEntityType queryEntityType, DynamicObjectType returnType,
			String queryFileds, QFilter[] qFilters, String orderBys, boolean isLimitCount, int start, int limit,
			Map<String, List<QFilter>> relationMap) {
		// 校验查询字段是否存在于返回类型中
		String[] listFields = queryFileds.split(",");

		// A missing field is only logged and does not stop the query; the providers then receive a
		// field the return type lacks.
		for (String listField : listFields) {
			if (returnType.getProperty(listField) == null) {
				LOGGER.error("queryEntityType:{} returnType not exists {}", queryEntityType.getName(), listField);
			}
		}

		LOGGER.info("queryentitynumber: {} queryFileds:{}", queryEntityType.getName(), queryFileds);

		DynamicObjectCollection dyoColl;
		// es数据ES,ksql数据KSQL,实时数据算法ALGO
		Map<String, Object> confMap = this.queryEntityReleaseInfo(queryEntityType.getName());
		// Defaults to the real-time ALGO path when no release record exists or its data source
		// type is empty; any unrecognised type also falls through to ALGO.
		String dataSourceTypeStr = "ALGO";
		String datasourcetype = (String) confMap.get(FIELD_DATASOURCETYPE);
		if (HRStringUtils.isNotEmpty(datasourcetype)) {
			dataSourceTypeStr = datasourcetype;
		}
		if (HRStringUtils.equals(EnumQueryEntityDatasourceType.ES.getType(), dataSourceTypeStr)) {
			dyoColl = getESQueryDynamicObjectCollection(queryEntityType, returnType, queryFileds, qFilters, orderBys,
					isLimitCount, start, limit);
		} else if (HRStringUtils.equals(EnumQueryEntityDatasourceType.KSQL.getType(), dataSourceTypeStr)) {
			String ksqlQueryType = (String) confMap.get(FIELD_KSQLQUERYTYPE);
			// Unboxing to boolean throws if the release info map lacks this key; here the KSQL
			// branch is reached only when a release record was found, so the key is always set by
			// queryEntityReleaseInfo.
			boolean ksqlUseUnion = (boolean) confMap.get(FIELD_KSQLUSEUNION);
			dyoColl = getKSqlQueryDynamicObjectCollection(queryEntityType, returnType, queryFileds, qFilters, orderBys,
					isLimitCount, start, limit, ksqlQueryType, ksqlUseUnion, relationMap);
		} else {
			DataSet dataSet = queryEntityType.getQueryDataSet(queryFileds, qFilters, orderBys, isLimitCount, start,
					limit);
			try {
				RowMeta rowMeta = dataSet.getRowMeta();
				Iterator<Row> iter = dataSet.iterator();
				// The rows are copied into the collection before the finally block closes the
				// DataSet, so the result outlives the data set.
				dyoColl = ORMUtil.toDynamicObjectCollection(iter, rowMeta, queryEntityType.getEntityName());
			} finally {
				if (dataSet != null) {
					dataSet.close();
				}
			}
		}
		return dyoColl;
	}

	// ----------------------------------以下查询返回dataSet
	/**
	 * 查询实体类型，isLimitCount为false时只支持内部调用
	 * 
	 * @param queryEntityType 实体类型
	 * @param queryFileds     查询字段
	 * @param qFilters        查询条件
	 * @param orderBys        排序
	 * @param relationMap     关联QFileo
	 * @return
	 */
	@SdkInternal
	public DataSet getQueryDataSet(QueryEntityType queryEntityType, String queryFileds, QFilter[] qFilters,
			String orderBys, Map<String, List<QFilter>> relationMap) {

		return getQueryDataSet(queryEntityType, queryFileds, qFilters, orderBys, false, 0, 0, relationMap);

	}

	/**
	 * 查询实体类型
	 * 
	 * @param queryEntityType 实体类型
	 * @param queryFileds     查询字段
	 * @param qFilters        查询条件
	 * @param orderBys        排序
	 * @return
	 */
	public DataSet getQueryDataSet(QueryEntityType queryEntityType, String queryFileds, QFilter[] qFilters,
			String orderBys) {

		return getQueryDataSet(queryEntityType, queryFileds, qFilters, orderBys, false, 0, 0, null);

	}

	/**
	 * 查询实体类型
	 * 
	 * @param queryEntityType 实体类型
	 * @param queryFileds     查询字段
	 * @param qFilters        查询条件
	 * @param orderBys        排序
	 * @param start           开始位置
	 * @param limit           查询条数
	 * @return
	 */
	public DataSet getQueryDataSet(QueryEntityType queryEntityType, String queryFileds, QFilter[] qFilters,
			String orderBys, int start, int limit) {

		return getQueryDataSet(queryEntityType, queryFileds, qFilters, orderBys, true, start, limit);

	}

	/**
	 * 查询实体类型，isLimitCount为false时只支持内部调用
	 * 
	 * @param queryEntityType 实体类型
	 * @param queryFileds     查询字段
	 * @param qFilters        查询条件
	 * @param orderBys        排序
	 * @param isLimitCount    是否使用limit
	 * @param start           开始位置
	 * @param limit           查询条数
	 * @return
	 */
	@SdkInternal
	public DataSet getQueryDataSet(QueryEntityType queryEntityType, String queryFileds, QFilter[] qFilters,
			String orderBys, boolean isLimitCount, int start, int limit) {
		return getQueryDataSet(queryEntityType, queryFileds, qFilters, orderBys, isLimitCount, start, limit, null);
	}

	/**
	 * 查询实体类型，isLimitCount为false时只支持内部调用
	 * 
	 * @param queryEntityType 实体类型
	 * @param queryFileds     查询字段
	 * @param qFilters        查询条件
	 * @param orderBys        排序
	 * @param isLimitCount    是否使用limit
	 * @param start           开始位置
	 * @param limit           查询条数
	 * @param relationMap     关联QFileo
	 * @return
	 */
	@SdkInternal
	public DataSet getQueryDataSet(QueryEntityType queryEntityType, String queryFileds, QFilter[] qFilters,
			String orderBys, boolean isLimitCount, int start, int limit, Map<String, List<QFilter>> relationMap) {
		// es数据ES,ksql数据KSQL,实时数据算法ALGO
		Map<String, Object> confMap = this.queryEntityReleaseInfo(queryEntityType.getName());
		String dataSourceTypeStr = "ALGO";
		String datasourcetype = (String) confMap.get(FIELD_DATASOURCETYPE);
		if (HRStringUtils.isNotEmpty(datasourcetype)) {
			dataSourceTypeStr = datasourcetype;
		}
		DataSet dataSet;
		// ES and KSQL sources are first loaded in full as a dynamic object collection and then
		// rewrapped as a DataSet, so their results are not streamed.
		if (HRStringUtils.equals(EnumQueryEntityDatasourceType.ES.getType(), dataSourceTypeStr)
				|| HRStringUtils.equals(EnumQueryEntityDatasourceType.KSQL.getType(), dataSourceTypeStr)) {
			DynamicObjectCollection dyoColl = getQueryDyoColl(queryEntityType, queryFileds, qFilters, orderBys,
					isLimitCount, start, limit, relationMap);
			dataSet = DataSetUtil.convertToDataSet(queryEntityType, queryFileds, dyoColl);
		} else {
			// The returned DataSet stays open here; the caller owns it and must close it.
			dataSet = queryEntityType.getQueryDataSet(queryFileds, qFilters, orderBys, isLimitCount, start, limit);
		}
		return dataSet;
	}

	/**
	 * 查询实体类型，落地实体查询所有ID
	 * 
	 * @param queryEntityType 实体类型
	 * @param qFilters        查询条件
	 * @param orderBys        排序
	 * @param start           开始位置
	 * @param limit           查询条数
	 * @return
	 */
	public List<Object> queryAllPkByKSql(QueryEntityType queryEntityType, QFilter[] qFilters, String orderBys,
			int start, int limit) {
		return queryAllPkByKSql(queryEntityType, qFilters, orderBys, start, limit, null);
	}

	/**
	 * 查询实体类型，只支持内部调用 落地实体查询所有ID
	 * @param queryEntityType 实体类型
	 * @param qFilters        查询条件
	 * @param orderBys        排序
	 * @param start           开始位置
	 * @param limit           查询条数
	 * @param relationFileQFilterMap 关联实体查询条件
	 * @return
	 */
	@SdkInternal
	public List<Object> queryAllPkByKSql(QueryEntityType queryEntityType, QFilter[] qFilters, String orderBys,
										 int start, int limit, Map<String, List<QFilter>> relationFileQFilterMap) {
		// es数据ES,ksql数据KSQL,实时数据算法ALGO
		Map<String, Object> confMap = this.queryEntityReleaseInfo(queryEntityType.getName());
		String dataSourceTypeStr = "ALGO";
		String datasourcetype = (String) confMap.get(FIELD_DATASOURCETYPE);
		if (HRStringUtils.isNotEmpty(datasourcetype)) {
			dataSourceTypeStr = datasourcetype;
		}
		// Stays null if the data set call returns null, so callers must handle a null list as well
		// as an empty one.
		List<Object> pkIds = null;
		if (HRStringUtils.equals(EnumQueryEntityDatasourceType.KSQL.getType(), dataSourceTypeStr)) {
			String ksqlQueryType = (String) confMap.get(FIELD_KSQLQUERYTYPE);
			boolean ksqlUseUnion = (boolean) confMap.get(FIELD_KSQLUSEUNION);
			// Appends 25 characters of a random UUID to the entity name, so each call gets its own
			// cache key and concurrent queries on the same entity do not share provider state.
			String cacheKey = queryEntityType.getName() + UUID.randomUUID().toString().substring(1, 26);
			String queryType = "FULLSQL";
			// Only "IDQUERY" selects primary-key SQL; any other value, including null, runs the
			// full SQL query.
			if (HRStringUtils.equals(ksqlQueryType, "IDQUERY")) {
				queryType = "PKSQL";
			}
			KsqlListDataProvider ksqlListDataProvider = new KsqlListDataProvider(new KsqlConfig(), "hbp", cacheKey, queryType,
					ksqlUseUnion);
			pkIds= ksqlListDataProvider.queryAllPk(queryEntityType, qFilters, orderBys, start, limit,relationFileQFilterMap);
		} else {
			DataSet dataSet = null;
			try {
				// The non-KSQL path pages by start and limit when a positive limit is given;
				// otherwise it reads every matching id.
				dataSet = queryEntityType.getQueryDataSet("id", qFilters, orderBys, limit > 0, start, limit);
				if (null != dataSet) {
					pkIds = Lists.newArrayListWithExpectedSize(16);
					while (dataSet.hasNext()) {
						Row next = dataSet.next();
						// Ids are read as long values, so the entity's primary key must be numeric
						// on this path.
						pkIds.add(next.getLong("id"));
					}
				}
			} finally {
				if (null != dataSet) {
					dataSet.close();
				}
			}
		}
		return pkIds;
	}

	/**
	 * 查询实体类型，只支持内部调用,查询所有结果ID
	 * @param queryEntityType 实体类型
	 * @param qFilters        查询条件
	 * @param orderBys        排序
	 * @param relationFileQFilterMap 关联实体查询条件
	 * @return
	 */
	@SdkInternal
	public List<Object> queryAllPkByKSql(QueryEntityType queryEntityType, QFilter[] qFilters, String orderBys,
										 Map<String, List<QFilter>> relationFileQFilterMap){
		// A limit of -1 with start 0 asks the KSQL provider for all ids, with no paging.
		return queryAllPkByKSql(queryEntityType,  qFilters,  orderBys,  0,
				-1,  relationFileQFilterMap);
	}
	/**
	 * 查询实体类型，查询结果ID
	 * @param queryEntityType 实体类型
	 * @param qFilters        查询条件
	 * @param orderBys        排序
	 * @return
	 */
	public List<Object> queryAllPkByKSql(QueryEntityType queryEntityType, QFilter[] qFilters, String orderBys) {
		return queryAllPkByKSql(queryEntityType, qFilters, orderBys, null);
	}


	/**
	 * 查询字段集合中增加id等pk字段
	 * 
	 * @param queryEntityType
	 * @param queryFileds
	 * @return
	 */
	private String addQueryPkFileds(QueryEntityType queryEntityType, String queryFileds) {
		// Fields are split on bare commas without trimming, so "id, name" yields " name", which
		// does not match an existing "name" and is not deduplicated.
		String[] listFields = queryFileds.split(",");
		ArrayList<String> listFileds = new ArrayList<String>(Arrays.asList(listFields));

		// 主实体主键
		String mainEntityPk = queryEntityType.getPrimaryKey().getName();

		if (!listFileds.contains(mainEntityPk)) {
			listFileds.add(mainEntityPk);
		}

		// 判断关联表
		for (JoinEntity joinEntity : queryEntityType.getJoinEntitys()) {
			String joinEntityNum = joinEntity.getEntityName();
			ISimpleProperty primaryKey = EntityMetadataCache.getDataEntityType(joinEntityNum).getPrimaryKey();

			// Join keys are qualified as entityName.pkName, for example "bd_org.id", matching how
			// joined fields are named in the query field string.
			String joinPkField = joinEntityNum + "." + primaryKey.getName();
			if (!listFileds.contains(joinPkField)) {
				listFileds.add(joinPkField);
			}
		}
		return StringUtils.join(listFileds, ",");
	}

	/**
	 * 查询实体发布信息
	 *
	 * @param queryEntityName 查询实体编码
	 * @return Map<String, Object>
	 */
	@SdkInternal
	public Map<String, Object> queryEntityReleaseInfo(String queryEntityName) {
		// An empty map is returned when no release record exists; callers then read null for every
		// key.
		Map<String, Object> confMap = Maps.newHashMapWithExpectedSize(3);
		// 实体配置
		DynamicObject entityReleaseInfo = EntityReleaseInfoService.getEntityReleaseInfoByName(queryEntityName);

		if (Objects.isNull(entityReleaseInfo)) {
			return confMap;
		}
		confMap.put(FIELD_DATASOURCETYPE, entityReleaseInfo.getString(FIELD_DATASOURCETYPE));
		confMap.put(FIELD_KSQLQUERYTYPE, entityReleaseInfo.getString(FIELD_KSQLQUERYTYPE));
		// Stored as a boxed Boolean so that callers can unbox it straight to boolean.
		confMap.put(FIELD_KSQLUSEUNION, entityReleaseInfo.getBoolean(FIELD_KSQLUSEUNION));
		return confMap;
	}

	/**
	 * 调用ksql接口获取数据
	 *
	 * @param queryEntityType 实体类型
	 * @return DynamicObjectCollection
	 */
	private DynamicObjectCollection getKSqlQueryDynamicObjectCollection(QueryEntityType queryEntityType,
			DynamicObjectType returnType, String queryFileds, QFilter[] qFilters, String orderBys, boolean isLimitCount,
			int start, int limit, String ksqlQueryType, boolean ksqlUseUnion, Map<String, List<QFilter>> relationMap) {
		String cacheKey = queryEntityType.getName() + UUID.randomUUID().toString().substring(1, 26);
		String queryType = "FULLSQL";
		if (HRStringUtils.equals(ksqlQueryType, "IDQUERY")) {
			queryType = "PKSQL";
		}

		KsqlListDataProvider ksqlListDataProvider = new KsqlListDataProvider(new KsqlConfig(),
				"hbp", cacheKey, queryType, ksqlUseUnion);
		LOGGER.info(
				"query param:[queryFileds:{},orderBys:{},isLimitCount:{},start:{},limit:{},queryType:{}]"
				, queryFileds,orderBys,isLimitCount,start,limit,queryType);
		return ksqlListDataProvider.queryDynamicObjectCollection(queryEntityType, returnType, queryFileds, qFilters,
				orderBys, isLimitCount, start, limit, relationMap);
	}

	/**
	 * 调用es接口获取es数据
	 *
	 * @param queryEntityType 实体类型
	 * @return DynamicObjectCollection
	 */
	private DynamicObjectCollection getESQueryDynamicObjectCollection(QueryEntityType queryEntityType,
			DynamicObjectType returnType, String queryFileds, QFilter[] qFilters, String orderBys, boolean isLimitCount,
			int start, int limit) {
		String cacheKey = queryEntityType.getName() + UUID.randomUUID().toString().substring(1, 26);
		EsListDataProvider esListDataProvider = new EsListDataProvider(cacheKey);
		return esListDataProvider.queryDynamicObjectCollection(queryEntityType, returnType, queryFileds, qFilters,
				orderBys, isLimitCount, start, limit);
	}

}
