/*
 * Builds, rewrites and renders ORM query filters (QFilter) for HR query entities. A dotted
 * property path is classified by its first segment: if that segment matches a join alias of the
 * query entity, the path belongs to a joined sub-entity; otherwise it belongs to the main entity.
 * The number of segments then decides whether the path reaches a basic-data field directly or
 * through two levels of basic data. Such conditions are resolved by querying the referenced
 * basic-data entities for matching ids and replacing them with an "in" over ids on the first-level
 * field. Full-text "ftlike" filters become "like" conditions, and toQFilterString turns filters
 * into SQL text, either inlining values or sending large IN lists through temporary tables that it
 * records in the caller's map.
 */
package kd.hr.hbp.business.service.query.util;

import com.google.common.collect.Sets;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DBRoute;
import kd.bos.db.pktemptable.PKTempTable;
import kd.bos.db.pktemptable.PKTempTables;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.QueryEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QParameter;
import kd.bos.orm.query.hugein.HugeInConfig;
import kd.bos.xdb.XDBConfig;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.query.vo.NestedBasicDataPropertyVO;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.QueryEntityUtil;

public  class QFilterUtilHR {
	private static final Log LOGGER = LogFactory.getLog(QFilterUtilHR.class);
	/**
	 * Values reach isNumber boxed, since getClass() on an object never returns a primitive type,
	 * so only the wrapper and BigDecimal entries match in practice; Byte, Character and BigInteger
	 * are not listed and get quoted like text.
	 */
	private static final Set<Class<?>> numberClsSet = new HashSet<Class<?>>();
	/**
	 * Custom compare operators that toQFilterString recognises by name, case-insensitively:
	 * hrEmptyDecimal renders a null-or-zero test and hrEmptyText renders a null-or-blank test.
	 */
	public static String hrEmptyDecimal = "hrEmptyDecimal";
	public static String hrEmptyText = "hrEmptyText";
	public static String hrEmptyFieldText = "hrEmptyFieldText";
	public static String hrEmptyOther = "hrEmptyOther";

	static {
		numberClsSet.add(Integer.TYPE);
		numberClsSet.add(Long.TYPE);
		numberClsSet.add(Short.TYPE);
		numberClsSet.add(Float.TYPE);
		numberClsSet.add(Double.TYPE);
		numberClsSet.add(Integer.class);
		numberClsSet.add(Long.class);
		numberClsSet.add(Short.class);
		numberClsSet.add(Float.class);
		numberClsSet.add(Double.class);
		numberClsSet.add(BigDecimal.class);
	}

	private static boolean isNumber(Class<?> cls) {
		return numberClsSet.contains(cls);
	}

	/**
	 * Doubles every single quote so the value can sit inside a SQL string literal, e.g. O'Neil
	 * becomes O''Neil.
	 */
	private static String toSqlValueString(Object value) {
		String v = String.valueOf(value);
		return v.replaceAll("'", "''");
	}

	/**
	 * Renders a value as a comma-separated list of SQL literals. Duplicates are removed by
	 * getInQParameter through a HashSet, so the output order need not follow the input order.
	 * Returns "" when the value is null or yields no parameters, e.g. an empty list. Example: [1,
	 * "a", 1] gives 1,'a' in some order.
	 */
	public static String parametertoString(Object value) {
		QParameter p = getInQParameter(value);
		if (p == null) {
			return "";
		}
		Object[] params = p.getParameters();
		StringBuilder s = new StringBuilder(params.length * 10);
		for (Object param : params) {
			if (s.length() > 0) {
				s.append(',');
			}
			// A null element becomes an empty string literal, or a single space when the platform
			// config treats a space as the empty string.
			if (param == null) {
				if (XDBConfig.get().isSpaceAsEmptyString()) {
					s.append("' '");
				} else {
					s.append("''");
				}
			} else {
				Class<?> cls = param.getClass();
				// Number, Boolean, Date and array types are written specially
				if (isNumber(cls) || cls == Boolean.class) {
					s.append(param);
				} else if (Date.class.isAssignableFrom(cls)) {
					// Dates use the JDBC timestamp escape {ts'yyyy-MM-dd HH:mm:ss'}, formatted in
					// the JVM default time zone; milliseconds are dropped.
					Date date = (Date) param;
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					String dateString = format.format(date);
					s.append("{ts").append('\'').append(dateString).append('\'').append("}");
				} else if (cls.isArray()) {
					// Each element of a nested array is rendered through a recursive call, so an
					// element that is itself a collection is deduplicated on its own and expanded
					// inline.
					int n = Array.getLength(param);
					for (int i = 0; i < n; ++i) {
						if (i > 0) {
							s.append(',');
						}
						s.append(parametertoString(Array.get(param, i)));
					}
				} else {
					// Strings and all other objects are quoted after their quotes are escaped.
					// Under the space-as-empty config an empty text becomes ' ' instead of ''.
					if (XDBConfig.get().isSpaceAsEmptyString() && HRStringUtils.isEmpty(String.valueOf(param))) {
						s.append("' '");
					} else {
						s.append('\'').append(toSqlValueString(param)).append('\'');
					}
				}
			}
		}
		return s.toString();
	}

	/**
	 * Get basic IN SQL and parameters from value and discard repeated<br/>
	 * Value support type:
	 * <ol>
	 * <li>{@link java.util.Collection}
	 * <li>{@link Iterable}
	 * <li>Array
	 * <li>Other
	 * </ol>
	 * Other values are taken as a single parameter.
	 * 
	 * @param value
	 *            Collection type value
	 * @return Parameters and SQL for current IN collection, null if there are
	 *         none
	 */
	static QParameter getInQParameter(Object value) {
		// The placeholder count always equals the number of distinct values, e.g. {5, 5, 7} gives
		// "?,?" with two parameters. Returns null when the value is null or has no values.
		if (value == null) {
			return null;
		}
		Object[] params = getWithoutDuplicateInValues(value);
		int c = params.length;
		if (c > 0) {
			String sql = multiParamsSQL(c);
			return new QParameter(sql, params);
		}
		return null;
	}

	/**
	 * Generate {@code c} parameters SQL, such as: "?,?,?"
	 * 
	 * @param c
	 *            Parameters count
	 * @return multiple parameter
	 */
	static String multiParamsSQL(int c) {
		// A count of 0 yields an empty string. The capacity c*2 covers one '?' and one comma per
		// parameter.
		StringBuilder s = new StringBuilder(c * 2);
		for (int i = 0; i < c; ++i) {
			if (i > 0) {
				s.append(',');
			}
			s.append('?');
		}
		return s.toString();
	}

	/**
	 * Get the distinct values of an array, collection or iterable; any other
	 * value is returned as a single-element array.
	 * 
	 * @param values
	 *            Parameter value
	 * 
	 * @return distinct parameter values, null if values is null
	 */
	public static Object[] getWithoutDuplicateInValues(Object values) {
		// HugeInConfig.limitInSize receives the distinct count for arrays, non-Set collections and
		// iterables. Set input is copied as it is, without that call.
		if (values == null) {
			return null;
		}
		Object[] params = null;

		// Primitive arrays are handled here as well, because java.lang.reflect.Array boxes each
		// element it reads.
		if (values.getClass().isArray()) {
			int c = Array.getLength(values);
			Set<Object> set = new HashSet<>(c);
			for (int i = 0; i < c; ++i) {
				set.add(Array.get(values, i));
			}
			c = set.size();
			HugeInConfig.limitInSize(c);

			params = set.toArray(new Object[c]);
		} else if (values instanceof Set) {
			params = ((Set<?>) values).toArray(new Object[((Set<?>) values).size()]);
		} else if (values instanceof Collection) {

			// Copying into a HashSet removes duplicates; a null element is kept once.
			@SuppressWarnings("unchecked")
			Set<Object> set = new HashSet<>((Collection<Object>) values);

			int c = set.size();
			HugeInConfig.limitInSize(c);
			params = set.toArray(new Object[c]);
		} else if (values instanceof Iterable) {
			Set<Object> set = new HashSet<>(16);
			for (Object item : (Iterable<?>) values) {
				set.add(item);
			}
			int c = set.size();
			HugeInConfig.limitInSize(c);
			params = set.toArray(new Object[c]);
		} else {
			// Anything that is not an array, Collection or Iterable, including a String or a Map,
			// becomes a single parameter.
			params = new Object[] { values };
		}
		return params;
	}

	/**
	 * calculate the position of the times-th space in the string
	 * 
	 * @param string
	 * @param times
	 * @return
	 */
	public static int getCharacterPosition(String string, int times) {
		// Init matcher
		Matcher slashMatcher = Pattern.compile(" ").matcher(string);
		// Counts space matches until the times-th one and returns the start index of that match,
		// e.g. "a b c" with times 2 gives 3. The string must contain at least times spaces and
		// times must be at least 1; otherwise find() fails on the last call and start() throws
		// IllegalStateException.
		int mIdx = 0;
		while (slashMatcher.find()) {
			mIdx++;
			// when matcher count is equals times paramter,stop loop
			if (mIdx == times) {
				break;
			}
		}
		return slashMatcher.start();
	}

	/**
	 * 根据参数值设置，创建临时表并将参数值作为临时表数据
	 * 
	 * @param dbRoute
	 *            路由信息
	 * @param params
	 *            参数值列表
	 * @param tmpTableMap
	 *            临时表Map
	 * @return 查询临时表的IN子查询SQL
	 */
	public static String createTmpTableAndSQL(DBRoute dbRoute, Object[] params, Map<String, PKTempTable> tmpTableMap) {
		// Delegates with transDate false, so the temporary table's FID column is selected
		// unconverted.
		return createTmpTableAndSQL(dbRoute, params, tmpTableMap, false);
	}

	/**
	 * 根据参数值设置，创建临时表并将参数值作为临时表数据
	 * @param dbRoute 路由信息
	 * @param params 参数值列表
	 * @param tmpTableMap 临时表Map
	 * @param transDate 是否临时表日期
	 * @return 查询临时表的IN子查询SQL
	 */
	@ExcludeFromJacocoGeneratedReport
	public static String createTmpTableAndSQL(DBRoute dbRoute, Object[] params, Map<String, PKTempTable> tmpTableMap,
			boolean transDate) {
		// params must be non-empty. The type of params[0] alone chooses the table: a String
		// selects a big-string key table, and any other type selects a long key table. All values
		// are then inserted into that one table, so the array is expected to hold one type. The
		// table is registered in tmpTableMap under its name, and the returned text is an IN
		// subquery reading FID from it.
		PKTempTable tempTable = null;
		// 创建临时表
		if (params[0] instanceof String) {
			tempTable = PKTempTables.createPKBigString(dbRoute);
			tempTable.insert(Arrays.asList(params));
		} else {
			tempTable = PKTempTables.createPKLong(dbRoute);
			tempTable.insert(Arrays.asList(params));
		}

		// 查表FID
		String inSQL = " (SELECT FID FROM " + tempTable.getName() + ") ";
		if (transDate) {
			// With transDate, FID is converted to DATETIME inside the subquery so the values
			// compare as datetimes.
			inSQL = " (SELECT CONVERT(DATETIME, FID) FROM " + tempTable.getName() + ") ";
		}

		// 将临时表记录到集合中
		tmpTableMap.put(tempTable.getName(), tempTable);
		return inSQL;
	}

	/** 
	* 把entity范围的QFilter对象中的过滤条件属性名转换成对应的子实体名称 
	* @param qFilter
	* @param queryEntity
	* @return 
	*/ 
	@ExcludeFromJacocoGeneratedReport
	public static QFilter changeBasicDataToSubEntityFilterEx(QFilter qFilter, QueryEntityType queryEntity) {
		// Rewrites the filter's property in place and returns the same object. On the main entity,
		// a two-segment path such as dept.name, where dept refers to basic data joined as entity
		// X, becomes X.name. On a sub-entity, a three-segment path alias.dept.name also becomes
		// X.name. All other shapes are left unchanged.
		String fullPropertyName = qFilter.getProperty();
		String subEntityName = QFilterUtilHR.getSubEntityNameByBasicData(fullPropertyName, queryEntity);
		if (subEntityName != null) {
			String[] nameKeys = fullPropertyName.split("\\.");
			if (isMainEntityPropery(fullPropertyName, queryEntity)) {
				if (nameKeys.length == 2) {
					String basicDataName = nameKeys[0];
					String newPropertyName = fullPropertyName.replace(basicDataName, subEntityName);
					qFilter.__setProperty(newPropertyName);
				}
			} else {// 过滤字段为子实体中的属性，需要把子实体名称替换掉基础资料
				if (nameKeys.length == 3) {
					String attributeString = fullPropertyName.substring(fullPropertyName.lastIndexOf('.') + 1);
					StringBuilder newPropertyNameBuilder = new StringBuilder();
					newPropertyNameBuilder.append(subEntityName).append('.').append(attributeString);
					String newPropertyName = newPropertyNameBuilder.toString();
					qFilter.__setProperty(newPropertyName);
				}
			}

		}
		return qFilter;
	}

	/** 
	* 根据实体的基础资料字段名称，获取已关联的基础资料实体名称，如果不存在返回空 
	* @param entityName
	* @param basicDataName
	* @param queryEntity
	* @return 
	*/ 
	@ExcludeFromJacocoGeneratedReport
	public static String getSubEntityNameBySameBasicData(String entityName, String basicDataName, QueryEntityType queryEntity) {
		// 判断第1级字段是否属于基础资料字段
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
		DynamicProperty dynamicProperty = dataEntityType.getProperty(basicDataName);
		if (dynamicProperty instanceof DynamicComplexProperty) {
			DynamicComplexProperty dynamicComplexProperty = (DynamicComplexProperty) dynamicProperty;
			// 基础资料的实体
			MainEntityType subEntityType = (MainEntityType) ((DynamicComplexProperty) dynamicProperty).getComplexType();
			BasedataProp firstdataProp1 = (BasedataProp) dynamicComplexProperty;
			String basicDataEntityName = firstdataProp1.getBaseEntityId();
			for (JoinEntity joinEntity : queryEntity.getJoinEntitys()) {
				if (basicDataEntityName.equalsIgnoreCase(joinEntity.getEntityName())) {
					return basicDataEntityName;
				}
			}
		}
		return null;
	}

	/**
	 * A sub-entity path must have exactly three segments, alias.field.attribute, and its entity is
	 * resolved from the alias. A main-entity path must have exactly two, field.attribute. Any
	 * other shape returns null.
	 */
	public static String getSubEntityNameByBasicData(String fullPropertyName, QueryEntityType queryEntity) {
		if (getSubEntityName(fullPropertyName, queryEntity) != null) {// 判断第1级字段是否属于子实体
			String[] nameKeys = fullPropertyName.split("\\.");
			if (nameKeys.length != 3) {
				return null;
			}
			String entityAlias = nameKeys[0];
			String relEntityNumber = QueryEntityUtil.getEntityNameByAlias(entityAlias, queryEntity);
			return getSubEntityNameBySameBasicData(relEntityNumber, nameKeys[1], queryEntity);
		} else {// 主实体上过滤的情况
			String[] nameKeys = fullPropertyName.split("\\.");
			if (nameKeys.length != 2) {
				return null;
			}
			return getSubEntityNameBySameBasicData(queryEntity.getEntityName(), nameKeys[0], queryEntity);
		}
	}

	/**
	 * Same matching as the QueryEntityType overload, run against QueryEntity metadata. The split
	 * yields zero segments only for a string made entirely of dots, such as "."; in that case the
	 * whole string is compared against the aliases.
	 */
	public static String getSubEntityName(String fullPropertyName, QueryEntity queryEntity) {
		String[] nameKeys = fullPropertyName.split("\\.");
		String subEntityName = fullPropertyName;
		if (nameKeys.length > 0) {
			subEntityName = nameKeys[0];
		}
		for (JoinEntity joinEntity : queryEntity.getJoinEntitys()) {
			if (subEntityName.equalsIgnoreCase(joinEntity.getAlias())) {
				return joinEntity.getEntityName();
			}
		}
		return null;
	}

	/** 
	* 根据全路径字段获取实体名称
	* @param fullPropertyName 全路径字段
	* @param queryEntityType
	* @return 
	*/ 
	public static String getSubEntityName(String fullPropertyName, QueryEntityType queryEntityType) {
		// Example: with a join aliased "emp" on entity X, "EMP.org.name" returns X because aliases
		// compare case-insensitively. A path whose first segment is not an alias returns null.
		String[] nameKeys = fullPropertyName.split("\\.");
		String subEntityName = fullPropertyName;
		if (nameKeys.length > 0) {
			subEntityName = nameKeys[0];
		}
		for (JoinEntity joinEntity : queryEntityType.getJoinEntitys()) {
			if (subEntityName.equalsIgnoreCase(joinEntity.getAlias())) {
				return joinEntity.getEntityName();
			}
		}
		return null;
	}

	/**
	 * True whenever the first segment is not a join alias. This includes paths that start with the
	 * main entity's own name.
	 */
	public static Boolean isMainEntityPropery(String fullPropertyName, QueryEntityType queryEntity) {
		// 不属于子实体的字段即为主实体字段
		String subEntityName = getSubEntityName(fullPropertyName, queryEntity);
		if (subEntityName != null) {
			return false;
		}
		return true;
	}

	/** 
	* 把entity范围的两级基础资料的qfilter转换成一级的基础资料的过滤条件
	*
	* @param fullPropertyName
	* @param filter
	* @param queryEntity
	* @return null 不需要处理，其他：转换后的基础资料信息
	*/ 
	public static NestedBasicDataPropertyVO changeSecondLvBDToFirstLvBDByFilterEx(String fullPropertyName,
			QFilter filter, QueryEntityType queryEntity) {
		// For nested basic data: a sub-entity path alias.first.second.attribute supplies its
		// fields after the alias. A main-entity path first.second.attribute, or
		// mainEntity.first.second.attribute, is handled the same way with the main entity name as
		// both entity and alias. Plain basic data follows the same pattern with one level less.
		// Example: "org.parent.name" on the main entity gives first org and second parent. Returns
		// null when the path fits neither shape.
		if (isNestedBasicData(fullPropertyName, queryEntity)) {
			if (getSubEntityName(fullPropertyName, queryEntity) != null) {// 判断第1级字段是否属于子实体
				String[] nameKeys = fullPropertyName.split("\\.");
				String relEntityNumber = QueryEntityUtil.getEntityNameByAlias(nameKeys[0], queryEntity);
				return changeFirstLvBDFromSecondLvBDEx(nameKeys[1], nameKeys[2], relEntityNumber, nameKeys[0], filter,
						queryEntity);
			} else {
				String[] nameKeys = fullPropertyName.split("\\.");
				String firstBDName = null;
				String secondBDName = null;
				String mainEntityName = queryEntity.getEntityName();
				if (nameKeys[0].equalsIgnoreCase(mainEntityName)) {
					firstBDName = nameKeys[1];
					secondBDName = nameKeys[2];
				} else {
					firstBDName = nameKeys[0];
					secondBDName = nameKeys[1];
				}
				return changeFirstLvBDFromSecondLvBDEx(firstBDName, secondBDName, queryEntity.getEntityName(),
						queryEntity.getEntityName(), filter, queryEntity);
			}
		} else if (isNormaldBasicData(fullPropertyName, queryEntity)) {
			if (getSubEntityName(fullPropertyName, queryEntity) != null) {// 判断第1级字段是否属于子实体
				String[] nameKeys = fullPropertyName.split("\\.");
				String relEntityNumber = QueryEntityUtil.getEntityNameByAlias(nameKeys[0], queryEntity);
				return changeNoramlBDEx(nameKeys[1], relEntityNumber, nameKeys[0], filter, queryEntity);
			} else {
				String[] nameKeys = fullPropertyName.split("\\.");
				String basicDataName = null;
				String mainEntityName = queryEntity.getEntityName();
				if (nameKeys[0].equalsIgnoreCase(mainEntityName)) {
					basicDataName = nameKeys[1];
				} else {
					basicDataName = nameKeys[0];
				}
				return changeNoramlBDEx(basicDataName, queryEntity.getEntityName(), queryEntity.getEntityName(), filter,
						queryEntity);
			}
		} else {
			return null;
		}
	}

	/**
	 * Only the number of segments is checked here: two on the main entity, three when the path is
	 * prefixed with the main entity name, and three on a sub-entity. Whether the field really is
	 * basic data is decided later by the property lookup.
	 */
	public static Boolean isNormaldBasicData(String fullPropertyName, QueryEntityType queryEntity) {
		if (isMainEntityPropery(fullPropertyName, queryEntity)) {
			String[] nameKeys = fullPropertyName.split("\\.");
			String mainEntityName = queryEntity.getEntityName();
			int nLevel = 2;
			if (nameKeys[0].equalsIgnoreCase(mainEntityName)) {
				nLevel = 3;
			}
			// 字段层级与一级基础资料属性层级一致
			if (nameKeys.length == nLevel) {
				return true;
			}
			return false;
		} else {
			if (getSubEntityName(fullPropertyName, queryEntity) != null) {
				// 判断第1级字段是否属于子实体
				String[] nameKeys = fullPropertyName.split("\\.");
				if (nameKeys.length == 3) {
					return true;
				}
				return false;
			} else {
				return false;
			}
		}
	}

	/**
	 * Same segment counting as isNormaldBasicData, one level deeper: three or four segments on the
	 * main entity, four on a sub-entity.
	 */
	public static Boolean isNestedBasicData(String fullPropertyName, QueryEntityType queryEntity) {
		if (isMainEntityPropery(fullPropertyName, queryEntity)) {
			String[] nameKeys = fullPropertyName.split("\\.");
			String mainEntityName = queryEntity.getEntityName();
			int nLevel = 3;
			if (nameKeys[0].equalsIgnoreCase(mainEntityName)) {
				nLevel = 4;
			}
			// 字段层级与二级基础资料属性层级一致
			if (nameKeys.length == nLevel) {
				return true;
			}
			return false;
		} else {
			if (getSubEntityName(fullPropertyName, queryEntity) != null) {
				// 判断第1级字段是否属于子实体
				String[] nameKeys = fullPropertyName.split("\\.");
				if (nameKeys.length == 4) {
					return true;
				}
				return false;
			} else {
				return false;
			}
		}
	}

	/**
	 * Resolves a two-level condition in two queries. It relies on both fields being basic data, so
	 * that convertNestedBasicDataName sets both entity names. Example: "org.parent.name = 'HQ'"
	 * first finds parent ids whose name is HQ, say {11}, then org ids whose parent is in {11}, say
	 * {3, 4}. The result is the filter org.id in (3, 4).
	 */
	public static NestedBasicDataPropertyVO changeFirstLvBDFromSecondLvBDEx(String firstBDName, String secondBDName,
			String entityName, String entityAlias, QFilter filter, QueryEntityType queryEntity) {
		String fullPropertyName = filter.getProperty();
		NestedBasicDataPropertyVO netstedBDVo = convertNestedBasicDataName(firstBDName, secondBDName, entityName);
		// 获取二级过滤属性的具体属性
		String attributeName = fullPropertyName.substring(fullPropertyName.lastIndexOf('.') + 1);
		// 根据属性比较生成过滤条件
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(netstedBDVo.secondBDEntityName);
		// The condition keeps only the last segment as the attribute and reuses the original
		// operator and value against the second-level entity.
		QFilter qFilter = new QFilter(attributeName, filter.getCP(), filter.getValue());

		// Collects the matched second-level ids; changeFirstLvBDFromSecondLvBDSub then maps them
		// to first-level ids.
		Set<Long> secondIDSets = Sets.newHashSetWithExpectedSize(16);
		DynamicObjectCollection baseDataList = serviceHelper.queryOriginalCollection("id", new QFilter[] { qFilter });
		for (DynamicObject row : baseDataList) {
			secondIDSets.add(row.getLong("id"));
		}

		// 获取二级资料对应的一级资料的ID
		QFilter filterNew = changeFirstLvBDFromSecondLvBDSub(firstBDName, secondBDName, entityAlias, secondIDSets,
				netstedBDVo.firstBDEntityName, netstedBDVo.secondBDEntityName, queryEntity);
		netstedBDVo.filter = filterNew;
		if (filterNew != null) {
			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
			netstedBDVo.mainEntityType = dataEntityType;
			DynamicProperty dynamicProperty = dataEntityType.getProperty(firstBDName);
			netstedBDVo.dataEntityProperty = dynamicProperty;
		}
		return netstedBDVo;
	}

	/**
	 * Reads the base entity ids of both levels from metadata. If either field is not a complex
	 * property, the corresponding entity name in the returned vo stays unset. The names passed in
	 * are always copied into the vo.
	 */
	public static NestedBasicDataPropertyVO convertNestedBasicDataName(String firstBDName, String secondBDName,
			String entityName) {
		// 获取实体的属性
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
		DynamicProperty dynamicProperty = dataEntityType.getProperty(firstBDName);
		NestedBasicDataPropertyVO vo = new NestedBasicDataPropertyVO();
		if (dynamicProperty instanceof DynamicComplexProperty) {
			DynamicComplexProperty dynamicComplexProperty = (DynamicComplexProperty) dynamicProperty;
			// 基础资料的实体
			MainEntityType subEntityType = (MainEntityType) ((DynamicComplexProperty) dynamicProperty).getComplexType();
			BasedataProp firstdataProp1 = (BasedataProp) dynamicComplexProperty;
			String firstBDEntityName = firstdataProp1.getBaseEntityId();
			vo.firstBDEntityName = firstBDEntityName;
			DynamicProperty dynamicProperty2 = subEntityType.getProperty(secondBDName);
			if (dynamicProperty2 instanceof DynamicComplexProperty) {
				DynamicComplexProperty dynamicComplexProperty2 = (DynamicComplexProperty) dynamicProperty2;
				BasedataProp basedataProp2 = (BasedataProp) dynamicComplexProperty2;
				String secondBDEntityName = basedataProp2.getBaseEntityId();
				vo.secondBDEntityName = secondBDEntityName;
			}
		}
		vo.entityName = entityName;
		vo.firstBDName = firstBDName;
		vo.secondBDName = secondBDName;
		return vo;
	}

	/**
	 * Queries the first-level entity for records whose secondBDName field is among secondIDSets,
	 * then builds a filter on firstBDName.id. The alias is prefixed only when entityAlias is a
	 * join alias, so a main-entity filter reads e.g. org.id while a sub-entity filter reads
	 * alias.org.id.
	 */
	@ExcludeFromJacocoGeneratedReport
	public static QFilter changeFirstLvBDFromSecondLvBDSub(String firstBDName, String secondBDName, String entityAlias,
			Set<Long> secondIDSets, String firstBDEntityName, String secondBDEntityName,
			QueryEntityType queryEntity) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(firstBDEntityName);
		// 获取引用这些二级基础资料的一级基础资料ID
		QFilter qFilter = new QFilter(secondBDName, "in", secondIDSets);
		Set<Long> firstIDSets = Sets.newHashSetWithExpectedSize(16);
		DynamicObjectCollection baseDataList = serviceHelper.queryOriginalCollection("id", new QFilter[] { qFilter });
		for (DynamicObject row : baseDataList) {
			firstIDSets.add(row.getLong("id"));
		}
		// 下面构造一级基础资料的条件表达式
		StringBuilder fullFilterName = new StringBuilder();
		if (getSubEntityName(entityAlias, queryEntity) != null) {
			fullFilterName.append(entityAlias).append(".");
		}
		fullFilterName.append(firstBDName).append(".id");
		QFilter firstBDFilter = null;
		// The -9999 fallback keeps the result an equality condition when no first-level record
		// matches. It selects only rows whose field id is -9999.
		if (firstIDSets.size() > 0) {
			firstBDFilter = new QFilter(fullFilterName.toString(), "in", firstIDSets);
		} else {// 如果没有找到对应的一级基础资料，则返回一个ID为-9999的条件
			firstBDFilter = new QFilter(fullFilterName.toString(), "=", -9999L);
		}
		return firstBDFilter;
	}

	/**
	 * Returns null when BasicDataName is not a complex property on the entity. An attribute named
	 * id needs no lookup, so the original filter passes through unchanged. Otherwise the
	 * basic-data entity is queried with the attribute condition, and the ids found replace it.
	 * Example: "dept.name <> 'A'" gives dept.id in (ids of depts not named A, plus 0).
	 */
	public static NestedBasicDataPropertyVO changeNoramlBDEx(String BasicDataName, String entityName,
			String entityAlias, QFilter filter, QueryEntityType queryEntity) {
		String fullPropertyName = filter.getProperty();
		NestedBasicDataPropertyVO vo = null;
		// 获取基础资料的具体属性
		String attributeName = fullPropertyName.substring(fullPropertyName.lastIndexOf('.') + 1);
		// 获取实体的属性
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
		DynamicProperty dynamicProperty = dataEntityType.getProperty(BasicDataName);
		// 根据上面找到的基础资料对应的实体类型，在根据具体属性名称去找到对应的一级基础资料的ID集合
		if (dynamicProperty instanceof DynamicComplexProperty) {
			vo = new NestedBasicDataPropertyVO();
			if (attributeName.equalsIgnoreCase("id")) {
				vo.filter = filter;
				vo.mainEntityType = dataEntityType;
				vo.dataEntityProperty = dynamicProperty;
				return vo;
			}
			BasedataProp firstdataProp = (BasedataProp) dynamicProperty;
			String BasicDataEntityName = firstdataProp.getBaseEntityId();
			// 根据属性比较生成过滤条件
			QFilter qFilter = new QFilter(attributeName, filter.getCP(), filter.getValue());
			Set<Long> basicDataIDSets = Sets.newHashSetWithExpectedSize(16);
			HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(BasicDataEntityName);
			DynamicObjectCollection baseDataList = serviceHelper.queryOriginalCollection("id",
					new QFilter[] { qFilter });
			for (DynamicObject row : baseDataList) {
				basicDataIDSets.add(row.getLong("id"));
			}
			// 不等于时同时包含未填写基础资料（ID为0）的数据
			if (filter.getCP().equalsIgnoreCase("<>")) {
				// Because 0 is added for "<>", the id set is never empty for that operator, so the
				// fallback below is not reached then.
				basicDataIDSets.add(0L);
			}
			// 下面构造一级基础资料的条件表达式
			StringBuilder fullFilterName = new StringBuilder();
			if (getSubEntityName(entityAlias, queryEntity) != null) {
				fullFilterName.append(entityAlias).append(".");
			}
			fullFilterName.append(BasicDataName).append(".id");
			QFilter firstBDFilter = null;
			if (basicDataIDSets.size() > 0) {
				firstBDFilter = new QFilter(fullFilterName.toString(), "in", basicDataIDSets);
			} else {// 如果没有找到对应的基础资料，则返回一个ID为-1的条件，条件为is null时则取0
				// For "is null" with no matching basic data, the result is field.id = 0, which
				// selects rows where the field is not filled. For other operators it is field.id =
				// -1.
				Long value = -1L;
				if (filter.getCP().equalsIgnoreCase("is null")) {
					value = 0L;
				}
				firstBDFilter = new QFilter(fullFilterName.toString(), "=", value);
			}
			vo.filter = firstBDFilter;
			vo.mainEntityType = dataEntityType;
			vo.dataEntityProperty = dynamicProperty;
		}
		return vo;
	}

	/**
	 * Appends ".id" when the property addressed by the filter is complex, i.e. basic data. On the
	 * main entity only a single segment is handled, e.g. org becomes org.id. On a sub-entity, two
	 * segments alias.org become alias.org.id, and a single segment becomes alias.id. Longer paths
	 * are returned unchanged.
	 */
	public static QFilter convertPermQFilterEx(QFilter filter, QueryEntityType queryEntity) {
		Boolean bSubEntity = true;
		String entityName = getSubEntityName(filter.getProperty(), queryEntity);
		if (entityName == null) {
			entityName = queryEntity.getEntityName();
			bSubEntity = false;
		}

		// propertyName is captured before any rewrite, so the ".id" appended later is added to the
		// original path.
		String propertyName = filter.getProperty();
		String[] nameKeys = propertyName.split("\\.");
		String attributeName = null;
		if (bSubEntity) {
			// 子实体只处理1级和2级的基础资料字段
			if (nameKeys.length == 1) {
				filter.__setProperty(propertyName + ".id");
			} else if (nameKeys.length == 2) {
				attributeName = nameKeys[1];
			} else {
				return filter;
			}
		} else {
			if (nameKeys.length == 1) {// 对主实体只处理1级
				attributeName = nameKeys[0];
			} else {
				return filter;
			}
		}
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
		DynamicProperty dynamicProperty = dataEntityType.getProperty(attributeName);
		if (dynamicProperty instanceof DynamicComplexProperty) {
			StringBuilder builder = new StringBuilder();
			builder.append(propertyName).append(".id");
			filter.__setProperty(builder.toString());
		}
		return filter;
	}

	/**
	 * 从输入的过滤条件列表中提取ftlike的过滤条件并转换成like过滤条件
	 * 
	 * @param unionFiltersMap
	 *            需要合并的过滤条件,如果isFullUnion=false则需要合并实体和一层基础资料的条件，否则要求全路径合并的
	 * @param qFilters
	 *            过滤条件列表
	 * @param isFullUnion
	 *            否则合并实体和基础资料的多个条件，否则按照全路径未合并的原则对多个条件进行分组合并
	 * @param queryEntity
	 *            实体类型
	 * @param searchType
	 *            检索方式，"2"为前缀匹配，其他为包含匹配
	 * @return 转换后的过滤条件列表
	 */
	public static QFilter[] rebuidFlikeQFilterEx(Map<Integer, List<QFilter>> unionFiltersMap, QFilter[] qFilters,
			Boolean isFullUnion, QueryEntityType queryEntity, String searchType) {
		// 清空之前存储的合并过滤条件，这里是一个深度合并的场景，所以之前存储的合并过滤条件必须清理
		unionFiltersMap.clear();
		// Input entries that get converted are set to null in qFilters, so the caller's array is
		// changed. The returned array holds only the converted filters.
		List<QFilter> flikeFilters = new ArrayList<QFilter>();
		for (int i = 0; i < qFilters.length; i++) {
			QFilter filter = qFilters[i];
			if (filter == null) {
				continue;
			}
			// Property "1" or "2" marks a multi-field search whose value has the form p1,p2#v1 v2,
			// with the values separated as shown below. Without a '#', the filter is left in place
			// and nothing is added for it.
			if ("ftlike".equals(filter.getCP())) {
				if (filter.getProperty().equals("1") || filter.getProperty().equals("2")) {
					// 值格式为：属性1,属性2#值
					String values = filter.getOriginValue().toString();
					int valSplitIdx = values.indexOf("#");
					if (valSplitIdx >= 0) {
						String properties = values.substring(0, valSplitIdx);
						String[] propertyArray = properties.split(",");
						values = values.substring(valSplitIdx + 1);
						// The Java literal "\b" is the backspace character, not a regex word
						// boundary, so the individual values are split on backspace characters.
						String[] valueArray = values.split("\b");

						QFilter parentFilter = null;
						for (String property : propertyArray) {
							QFilter subFilter = null;
							for (String value : valueArray) {
								QFilter qf;
								// searchType "2" builds a prefix match such as ab%; every other
								// type builds a contains match such as %ab%. Example:
								// "name,number#ab" followed by cd, with type "2", gives (name like
								// ab% or name like cd%) or (number like ab% or number like cd%).
								if ("1".equals(searchType)) {
									qf = new QFilter(property, "like", "%" + value + "%");
								} else if ("2".equals(searchType)) {
									qf = new QFilter(property, "like", value + "%");
								} else {
									qf = new QFilter(property, "like", "%" + value + "%");
								}

								// 合并一个字段下的属性值条件
								if (subFilter == null) {
									subFilter = qf.copy();
								} else {
									subFilter = subFilter.or(qf);
								}

								// 将过滤条件应该存储到路径里面
								List<QFilter> filterList = unionFiltersMap.get(i);
								if (filterList == null) {
									filterList = new ArrayList<QFilter>();
									unionFiltersMap.put(i, filterList);
								}
								Boolean bMerge = false;
								// When isFullUnion is false, mergeQFilter ORs a condition onto an
								// existing entry with a compatible path instead of adding it to
								// the list.
								if (isFullUnion) {
									bMerge = false;
								} else {
									bMerge = mergeQFilter(filterList, qf, queryEntity);
								}
								if (!bMerge) {
									filterList.add(qf);
								}
							}
							if (subFilter != null) {
								if (parentFilter == null) {
									parentFilter = subFilter.copy();
								} else {
									parentFilter = parentFilter.or(subFilter);
								}
							}
						}
						flikeFilters.add(parentFilter);
						qFilters[i] = null;
					}
				} else {
					// 因为ft类型无法在sql中识别,所以将其转成like进行识别
					QFilter qf = new QFilter(filter.getProperty(), "like", filter.getValue());
					flikeFilters.add(qf);
					qFilters[i] = null;

					// 过滤条件有嵌套的话，需要将嵌套的过滤条件也加上
					List<kd.bos.orm.query.QFilter.QFilterNest> nests = filter.getNests(false);
					// Each nested filter is run through the four-argument overload, which uses
					// search type "1", and its converted filters are added to the result.
					for (kd.bos.orm.query.QFilter.QFilterNest nest : nests) {
						QFilter nestFilter = nest.getFilter();
						QFilter[] filterEx = rebuidFlikeQFilterEx(unionFiltersMap, nestFilter.toArray(),
								isFullUnion, queryEntity);
						flikeFilters.addAll(Arrays.asList(filterEx));
					}
				}
			}
		}
		return flikeFilters.toArray(new QFilter[flikeFilters.size()]);
	}

	/**
	 * Defaults the search type to "1", i.e. contains matching.
	 */
	public static QFilter[] rebuidFlikeQFilterEx(Map<Integer, List<QFilter>> unionFiltersMap, QFilter[] qFilters,
			Boolean isFullUnion, QueryEntityType queryEntity) {
		return rebuidFlikeQFilterEx(unionFiltersMap, qFilters, isFullUnion, queryEntity, "1");
	}

	/**
	 * ORs qf onto the first entry it can join and returns true. An entry qualifies when both
	 * filters are on the main entity or when their first path segments match case-insensitively,
	 * e.g. org.name and ORG.number. Returns false when no entry qualifies, and the caller then
	 * adds qf itself.
	 */
	@ExcludeFromJacocoGeneratedReport
	public static Boolean mergeQFilter(List<QFilter> filterList, QFilter qf, QueryEntityType queryEntity) {
		Boolean bMerge = false;
		for (QFilter unionFilter : filterList) {
			if (isMainEntityPropery(unionFilter.getProperty(), queryEntity)
					&& isMainEntityPropery(qf.getProperty(), queryEntity)) {
				unionFilter.or(qf);
				bMerge = true;
				break;
			} else {
				String[] nameKeys1 = unionFilter.getProperty().split("\\.");
				String[] nameKeys2 = qf.getProperty().split("\\.");
				if (nameKeys1[0].equalsIgnoreCase(nameKeys2[0])) {
					unionFilter.or(qf);
					bMerge = true;
					break;
				}
			}
		}
		return bMerge;
	}

	/**
	 * 获取该{@code QFilter}用于查询时的字符串。
	 * @return
	 * @see kd.bos.orm.query.QFilter#toString()
	 */
	public static String toQFilterString(QFilter filter, boolean recursive, boolean bTmpTable,
			Map<String, PKTempTable> tmpTableMap, DBRoute route, int tmpTableThresh) {
		// Renders one filter and, when recursive, its nested filters. Each nest wraps everything
		// built so far in parentheses and appends and/or plus the rendered nest, so nests group
		// from left to right, e.g. ((a and b) or c). When temporary tables may be created, route
		// must be usable and tmpTableMap receives every table created.
		StringBuilder s = new StringBuilder(128);
		String property = filter.getProperty();
		Object value = filter.getValue();
		String cp = filter.getCP();
		List<QFilter.QFilterNest> nests = filter.getNests(false);

		// hrEmptyDecimal renders e.g. (salary is null or salary = 0).
		if (cp.equalsIgnoreCase(QFilterUtilHR.hrEmptyDecimal)) {
			s.append("(");
			s.append(property).append(' ').append("is null").append(" or ").append(property).append(' ').append("= 0");
			s.append(")");
		} else if (cp.equalsIgnoreCase(QFilterUtilHR.hrEmptyText)) {
			// A single space always counts as empty text here; "" is added only when the config
			// does not treat a space as the empty string.
			s.append("(");
			s.append(property).append(' ').append("is null").append(" or ").append(property).append(' ')
					.append("=' '");
			if (!XDBConfig.get().isSpaceAsEmptyString()) {
				s.append(" or ").append(property).append(' ').append("=''");
			}
			s.append(")");
		} else if (cp.equalsIgnoreCase("is null") || cp.equalsIgnoreCase("is not null")) {
			s.append(property).append(' ').append(cp);
		} else if (cp.equalsIgnoreCase("in") || cp.equalsIgnoreCase("not in")) {
			s.append(property).append(' ').append(cp);
			Object[] params = QFilterUtilHR.getWithoutDuplicateInValues(value);
			// A temporary table is used only when bTmpTable is set, the distinct count reaches
			// tmpTableThresh, and the first value is a String, Integer or Long. Integer values go
			// into the long-keyed table.
			if (params != null && bTmpTable && params.length >= tmpTableThresh
					&& (params[0] instanceof String || params[0] instanceof Integer || params[0] instanceof Long)) {// 为String或者数字类型才会创建临时表
				String tmpTableName = createTmpTableAndSQL(route, params, tmpTableMap);
				LOGGER.info("HR queryentity gen tmptable:{}", tmpTableName);
				s.append(tmpTableName);
			} else {
				// An empty list, from a null value or an empty collection, replaces the whole
				// condition, property included, with a constant predicate.
				String inValues = parametertoString(value);
				if (inValues.isEmpty()) {
					// No values: "in" matches nothing and "not in" matches everything.
					s.setLength(0);
					s.append(cp.equalsIgnoreCase("in") ? "1 = 0" : "1 = 1");
				} else {
					s.append(" (").append(inValues).append(')');
				}
			}
		} else {
			// The generic form is property, operator, then the literal, e.g. age > 30 or name like
			// '%a%'.
			s.append(property).append(' ').append(cp);
			s.append(' ').append(parametertoString(value));
		}

		if (recursive) {
			for (kd.bos.orm.query.QFilter.QFilterNest nest : nests) {
				s.insert(0, '(');
				if (nest.isAnd()) {
					s.append(' ').append("and").append(' ');
				} else {
					s.append(' ').append("or").append(' ');
				}
				s.append(toQFilterString(nest.getFilter(), true, bTmpTable, tmpTableMap, route, tmpTableThresh));
				s.append(')');
			}
		}
		return s.toString();
	}

	/**
	 * Returns true only when limit is at least 100000 and some non-null filter is exactly "id in",
	 * with both names compared case-insensitively. qFilters must not be null.
	 */
	public static Boolean isIngoreCountData(int limit, QFilter[] qFilters) {
		// 当要求的数据行太大时，内存的资源问题
		if (limit >= 100000) {
			// 只针对只有ID的过滤条件进行处理
			for (int i = 0; i < qFilters.length; i++) {
				if (qFilters[i] != null) {
					if (qFilters[i].getProperty().equalsIgnoreCase("id")
							&& qFilters[i].getCP().equalsIgnoreCase("in")) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Queries the privacy property's parent entity, which must be a BasedataEntityType, with
	 * propertyname under the original operator and value, and collects the matching ids. The
	 * filter is then rewritten in place to an "in" over those ids. Returns without changes when
	 * the parent is null.
	 */
	@ExcludeFromJacocoGeneratedReport
    public static void handlePrivacyProperty(DynamicProperty prop, QFilter filter, QueryEntityType queryEntityType,
                                             String propertyname) {
        BasedataEntityType parent = (BasedataEntityType) prop.getParent();
        if (parent == null) {
            return;
        }
        String privacyEntityName = parent.getName();
        QFilter privacyQfilter = new QFilter(propertyname, filter.getCP(), filter.getValue());
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(privacyEntityName);
        DynamicObject[] dynamicObjects = serviceHelper.queryOriginalArray("id", privacyQfilter.toArray());
        Set<Object> ids = Arrays.stream(dynamicObjects).map(dyo -> dyo.get("id")).collect(Collectors.toSet());
        boolean isMainEntity = false;
        String entityName = getSubEntityName(filter.getProperty(), queryEntityType);
        if (entityName == null) {
            isMainEntity = true;
        }
        // Without a dot the id property is id. With a dot it is the path before the last dot, e.g.
        // main-entity org.phone becomes org. ".id" is appended only for sub-entity paths, so
        // alias.org.phone becomes alias.org.id.
        String property = filter.getProperty();
        int dotIndex = property.lastIndexOf(".");
        String idProperty;
        if (dotIndex == -1) {
            idProperty = "id";
        } else {
            idProperty = property.substring(0, dotIndex);
        }
        if (dotIndex >= 0 && !isMainEntity) {
            idProperty = idProperty + ".id";
        }
        filter.__setProperty(idProperty);
        // Every branch sets "in", so the result is an "in" over the collected ids whatever the
        // original operator.
        if (filter.getCP().equalsIgnoreCase("=") || filter.getCP().equalsIgnoreCase("in")) {
            filter.__setCP("in");
        } else if (filter.getCP().equalsIgnoreCase("!=") || filter.getCP().equalsIgnoreCase("not in")) {
            // The ids were already collected with the negated condition.
            filter.__setCP("in");
        } else {
            // 其他操作，直接换成in操作
            filter.__setCP("in");
        }
        filter.__setValue(ids);
    }
}
