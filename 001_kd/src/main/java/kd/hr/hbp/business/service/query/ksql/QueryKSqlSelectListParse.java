/*
 * Builds KSQL select-list text in which each column is written as "tableAlias.column as alias$",
 * with the dots in the alias replaced by "$". Table aliases come from a two-level map: the outer
 * key is an entity number or join alias, and the inner key is a table name. That map is taken from
 * KsqlConfig, except in getMainEntityPkSelectList, which receives it as a parameter. Every
 * fragment ends with a comma, and each public method strips the last one. A set of recorded
 * aliases is shared across one build so that no field is selected twice, and key columns always
 * come first.
 */
package kd.hr.hbp.business.service.query.ksql;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HREntityHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.QueryKSqlUtil;

import org.apache.commons.lang.StringUtils;

public class QueryKSqlSelectListParse {

	private static final Log LOGGER = LogFactory.getLog(QueryKSqlSelectListParse.class);
	/**
	 * Supplies the table alias map for a query entity number.
	 */
	private KsqlConfig ksqlConfig;

	public QueryKSqlSelectListParse(KsqlConfig ksqlConfig) {
		this.ksqlConfig = ksqlConfig;
	}

	// 主实体id, 辅实体id
	public String getPkSelectList(QueryEntityInfo queryEntityInfo) {

		// Passing null means the selected key aliases are not recorded anywhere.
		return getPkSelectList(queryEntityInfo, null);
	}

	// 主实体id, 辅实体id
	public String getPkSelectList(QueryEntityInfo queryEntityInfo, Set<String> recordFieldAlias) {
		StringBuilder selectList = new StringBuilder();
		Map<String, Map<String, String>> entityTableAliasMap = ksqlConfig.getTableAliasMap(queryEntityInfo.getQueryEntityNum());
		
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(queryEntityInfo.getEditEntityNum());
		ISimpleProperty primaryKey = entityType.getPrimaryKey();
		// For table alias "t0", key column "fid" and key name "id", this appends "t0.fid as id$,".
		selectList.append(composeSimpleSelectList(entityTableAliasMap.get(queryEntityInfo.getEditEntityNum())
				.get(queryEntityInfo.getEditEntityTable()), primaryKey.getAlias(), primaryKey.getName()));
		// Recording the key here lets genSimpleSelectList skip a selected field that repeats it.
		if (recordFieldAlias != null) {
			recordFieldAlias.add(primaryKey.getName());
		}

		List<JoinEntity> joinEntitys = queryEntityInfo.getQueryJoinEntitys();
		for (final JoinEntity joinEntity : joinEntitys) {
			String joinEntityName = joinEntity.getEntityName();
			MainEntityType joinEntityType = EntityMetadataCache.getDataEntityType(joinEntityName);
			String joinEntityTable = HREntityHelper.getTableName(joinEntityName);
			// A join aliased "dept" with key "id" gives "dept.id", which is rendered as the column
			// alias "dept$id$".
			String joinEntityPkFieldAlias = joinEntity.getAlias() + "." + joinEntityType.getPrimaryKey().getName();
			selectList.append(composeSimpleSelectList(entityTableAliasMap.get(joinEntity.getAlias()).get(joinEntityTable),
					joinEntityType.getPrimaryKey().getAlias(), joinEntityPkFieldAlias));
			if (recordFieldAlias != null) {
				recordFieldAlias.add(joinEntityPkFieldAlias);
			}
		}
		String selectSql = selectList.toString();
		if (HRStringUtils.isNotEmpty(selectSql)) {
			// Drops the trailing comma. The string is never empty at this point, because the main
			// key fragment is always appended.
			selectSql = selectSql.substring(0, selectSql.lastIndexOf(","));
		}
		return selectSql;
	}

	/**
	 * Selects the main entity key plus a column for each order-by field, so the sort columns exist
	 * in the result. The entity key lookup has to match the shape produced by QueryKSqlTableParse.
	 */
	public String getMainEntityPkSelectList(String orderBy, QueryEntityInfo queryEntityInfo, Map<String, Map<String, String>> entityTableAliasMap) {
		StringBuilder selectList = new StringBuilder();
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(queryEntityInfo.getEditEntityNum());
		ISimpleProperty primaryKey = entityType.getPrimaryKey();
		Set<String> recordFieldAlias = new HashSet<>();
		recordFieldAlias.add(primaryKey.getName());
		selectList.append(composeSimpleSelectList(entityTableAliasMap.get(queryEntityInfo.getEditEntityNum())
				.get(queryEntityInfo.getEditEntityTable()), primaryKey.getAlias(), primaryKey.getName()));
		if (StringUtils.isNotEmpty(orderBy)) {
			orderBy = orderBy.toLowerCase();
			// Keeps only the field paths, so "dept.name desc,number asc" becomes
			// "dept.name,number".
			orderBy = orderBy.replaceAll(" desc", "").replaceAll(" asc", "").trim();
			String[] orderBys = orderBy.split(",");
			List<JoinEntity> joinEntitys = queryEntityInfo.getQueryJoinEntitys();
			Map<String, JoinEntity> joinEntityMap = joinEntitys.stream()
					.collect(Collectors.toMap(JoinEntity::getAlias, Function.identity()));

			for (String queryFieldAlias : orderBys) {
				String[] fieldAliasArr = queryFieldAlias.split("\\.");
				String firstField = fieldAliasArr[0];
				JoinEntity joinEntity = joinEntityMap.get(firstField);
				String curEntityNum = null;
				String curEntityAlias = null;
				String curFieldAlias = null;
				String fieldPrefix = null;
				if (joinEntity != null) {
					curEntityNum = joinEntity.getEntityName();
					curEntityAlias = joinEntity.getAlias();
					fieldPrefix = firstField;
					String realFieldAlias = queryFieldAlias.replaceFirst(firstField + ".", "");
					curFieldAlias = QueryKSqlUtil.convertFieldAlias(joinEntity.getEntityName(), firstField, realFieldAlias);
				} else {
					curEntityNum = queryEntityInfo.getEditEntityNum();
					// The main entity's tables are stored in the alias map under its entity
					// number, so that number is also used as the lookup key here.
					curEntityAlias = queryEntityInfo.getEditEntityNum();
					curFieldAlias = QueryKSqlUtil.convertFieldAlias(queryEntityInfo.getEditEntityNum(), "", queryFieldAlias);
					fieldPrefix = "";
				}
				selectList.append(genSimpleSelectList(curEntityNum, entityTableAliasMap.get(curEntityAlias), fieldPrefix,
						curFieldAlias, recordFieldAlias));
			}

		}

		String selectSql = selectList.toString();
		if (HRStringUtils.isNotEmpty(selectSql)) {
			selectSql = selectSql.substring(0, selectSql.lastIndexOf(","));
		}
		return selectSql;
	}

	// 构造主键及所有查询字段的select列表
	public String getSelectListSql(QueryEntityInfo queryEntityInfo) {

		// This set is shared between the key list and the field loop, so a selected field equal to
		// a key alias produces no second column.
		Set<String> recordFieldAlias = new HashSet<>();
		StringBuilder selectList = new StringBuilder(getPkSelectList(queryEntityInfo, recordFieldAlias));
		// This comma replaces the one getPkSelectList stripped, so the field fragments that follow
		// are separated correctly.
		selectList.append(",");
		Map<String, Map<String, String>> entityTableAliasMap = ksqlConfig.getTableAliasMap(queryEntityInfo.getQueryEntityNum());
		List<JoinEntity> joinEntitys = queryEntityInfo.getQueryJoinEntitys();
		Map<String, JoinEntity> joinEntityMap = joinEntitys.stream()
				.collect(Collectors.toMap(JoinEntity::getAlias, Function.identity()));
		List<QuerySelectField> selectFields = queryEntityInfo.getQuerySelectFields();
		for (final QuerySelectField selectField : selectFields) {
			String queryFieldAlias = selectField.getAlias();
			String[] fieldAliasArr = queryFieldAlias.split("\\.");
			String firstField = fieldAliasArr[0];
			JoinEntity joinEntity = joinEntityMap.get(firstField);
			String curEntityNum = null;
			String curEntityAlias = null;
			String curFieldAlias = null;
			String fieldPrefix = null;
			if (joinEntity != null) {
				curEntityNum = joinEntity.getEntityName();
				curEntityAlias = joinEntity.getAlias();
				fieldPrefix = firstField;
				String realFieldAlias = queryFieldAlias.replaceFirst(firstField + ".", "");
				curFieldAlias = QueryKSqlUtil.convertFieldAlias(joinEntity.getEntityName(), firstField, realFieldAlias);
			} else {
				curEntityNum = queryEntityInfo.getEditEntityNum();
				curEntityAlias = queryEntityInfo.getEditEntityNum();
				curFieldAlias = QueryKSqlUtil.convertFieldAlias(queryEntityInfo.getEditEntityNum(), "", queryFieldAlias);
				fieldPrefix = "";
			}
			try {
				selectList.append(genSimpleSelectList(curEntityNum, entityTableAliasMap.get(curEntityAlias), fieldPrefix,
						curFieldAlias, recordFieldAlias));
			} catch (Exception exception) {
				// Logs the prefix and the converted alias of the failing field, then rethrows the
				// same exception.
				LOGGER.error("parse prex:{}, field :{}", fieldPrefix, curFieldAlias);
				throw exception;
			}
		}
		String selectSql = selectList.toString();
		if (HRStringUtils.isNotEmpty(selectSql)) {
			selectSql = selectSql.substring(0, selectSql.lastIndexOf(","));
		}
		return selectSql;
	}

	/**
	 * Returns "" for a null alias or for one already recorded. Otherwise it strips the join
	 * prefix, treats the first remaining segment as a property of the entity, records the alias,
	 * and builds that property's column.
	 */
	private String genSimpleSelectList(String entityName, Map<String, String> entityTableAlias, String prefix, String fieldAlias,
			Set<String> recordFieldAlias) {

		if (fieldAlias != null && !recordFieldAlias.contains(fieldAlias)) {
			if (HRStringUtils.isNotEmpty(prefix)) {
				// For prefix "dept" and alias "dept.org.name", the replace below leaves
				// "org.name", so "org" becomes the property name. With an empty prefix, the alias
				// is left unchanged.
				prefix += ".";
			}
			String realFieldAlias = fieldAlias.replace(prefix, "");
			String[] fieldAliasArr = realFieldAlias.split("\\.");

			MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
			DynamicProperty property = entityType.getProperty(fieldAliasArr[0]);
			// The alias is recorded before the SQL is built, so an entry property that yields ""
			// still counts as seen.
			recordFieldAlias.add(fieldAlias);
			String entityTableName = HREntityHelper.getTableName(entityName);
			return getSelectFieldSql(property, entityTableAlias, entityTableName, fieldAlias);
		}

		return "";
	}

	/**
	 * Picks the SQL alias of the table that holds the property's column, and returns "" for entry
	 * properties.
	 */
	private String getSelectFieldSql(final DynamicProperty property, final Map<String, String> entityTableAlias,
			final String entityTableName, String fieldAlias) {
		// 分录属性不生成查询列
		if (property instanceof EntryProp) {
			return "";
		}
		String tableGroup = property.getTableGroup();
		String tableAlias = entityTableAlias.get(entityTableName);

		if (HRStringUtils.isNotEmpty(tableGroup)) {
			// A property in a table group lives in a separate table, keyed as the table name plus
			// "_" plus the group. For example, "t_a" with group "g" gives "t_a_g".
			tableAlias = entityTableAlias.get(entityTableName + "_" + tableGroup);
		}
		String selectFieldSql;
		// An encrypted simple property is read from its column name with "_enp" appended.
		if (property instanceof ISimpleProperty && ((ISimpleProperty) property).isEncrypt()) {
			selectFieldSql = composeSimpleSelectList(tableAlias, property.getAlias() + "_enp", fieldAlias);
		} else {
			selectFieldSql = composeSimpleSelectList(tableAlias, property.getAlias(), fieldAlias);
		}
		return selectFieldSql;
	}

	/**
	 * Builds a CASE expression that returns the main table's column whenever the multi-language
	 * column is NULL, '' or a single space, and returns the multi-language column otherwise. The
	 * alias uses the same "$" form as the simple columns.
	 */
	private String composeMuliLangSelectList(String mainTabelAlias, String muliLangTableAlias, String selectField,
			String fieldAlias) {
		return " CASE WHEN " + muliLangTableAlias + "." + selectField + " IS NULL THEN " + mainTabelAlias + "." + selectField
				+ " WHEN " + muliLangTableAlias + "." + selectField + " = '' THEN " + mainTabelAlias + "." + selectField + " WHEN "
				+ muliLangTableAlias + "." + selectField + " = ' ' THEN " + mainTabelAlias + "." + selectField + " ELSE "
				+ muliLangTableAlias + "." + selectField + " END " + fieldAlias.replace(".", "$") + "$" + ",";
	}

	private String composeSimpleSelectList(String tableAlias, String selectField, String fieldAlias) {
		if (HRStringUtils.isEmpty(selectField)) {
			// When there is no column name, the field is still returned, as an empty-string
			// literal under the same alias.
			return " ''  as " + fieldAlias.replace(".", "$") + "$" + ",";
		}
		return tableAlias + "." + selectField + " as " + fieldAlias.replace(".", "$") + "$" + ",";
	}
}
