/*
 * Builds maps of the field aliases a query exposes, with each alias as both key and value so
 * callers can test membership. getPkFields gathers the primary key of the edit entity plus a
 * converted alias for the primary key of each join entity. getAllFields starts from that map and
 * adds an alias for every selected field. A selected field is resolved against a join entity when
 * its first dot segment equals that join's alias, and against the edit entity otherwise. Entity
 * types are read from EntityMetadataCache.
 */
package kd.hr.hbp.business.service.query.ksql;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.entity.property.BasedataProp;
import kd.hr.hbp.common.util.QueryKSqlUtil;

public class QueryKSqlSelectFieldParse {

	// 得到主实体及辅实体的主键字段
	public static Map<String, Object> getPkFields(QueryEntityInfo queryEntityInfo) {

		Map<String, Object> fieldMap = Maps.newHashMapWithExpectedSize(16);
		MainEntityType editEntityType = EntityMetadataCache.getDataEntityType(queryEntityInfo.getEditEntityNum());
		String pkAlias = editEntityType.getPrimaryKey().getName();
		// The main entity's key goes in under its bare property name, unlike join keys, which pass
		// through convertFieldAlias with their join alias.
		fieldMap.put(pkAlias, pkAlias);

		List<JoinEntity> joinEntitys = queryEntityInfo.getQueryJoinEntitys();
		for (final JoinEntity joinEntity : joinEntitys) {
			String joinEntityName = joinEntity.getEntityName();
			MainEntityType joinEntityType = EntityMetadataCache.getDataEntityType(joinEntityName);
			String joinEntityPkAlias = QueryKSqlUtil.convertFieldAlias(joinEntityName, joinEntity.getAlias(),
					joinEntityType.getPrimaryKey().getName());
			fieldMap.put(joinEntityPkAlias, joinEntityPkAlias);
		}

		return fieldMap;
	}

	// 得到主键字段及所有查询字段的别名
	public static Map<String, Object> getAllFields(QueryEntityInfo queryEntityInfo) {

		// field key is field's alias
		Map<String, Object> fieldMap = getPkFields(queryEntityInfo);
		List<JoinEntity> joinEntitys = queryEntityInfo.getQueryJoinEntitys();
		// Collectors.toMap throws IllegalStateException if two join entities share an alias.
		Map<String, JoinEntity> joinEntityMap = joinEntitys.stream()
				.collect(Collectors.toMap(JoinEntity::getAlias, Function.identity()));

		List<QuerySelectField> selectFields = queryEntityInfo.getQuerySelectFields();
		for (final QuerySelectField selectField : selectFields) {
			String queryFieldAlias = selectField.getAlias();
			// For "dept.name" with a join aliased "dept", firstField is "dept" and realField below
			// becomes "name".
			String[] fieldAliasArr = queryFieldAlias.split("\\.");
			String firstField = fieldAliasArr[0];
			String fieldAlias = null;
			JoinEntity joinEntity = joinEntityMap.get(firstField);
			if (joinEntity != null) {
				String realField = queryFieldAlias.replaceFirst(firstField + ".", "");
				fieldAlias = QueryKSqlUtil.convertFieldAlias(joinEntity.getEntityName(), firstField, realField);
			} else {
				// Any alias whose first segment matches no join, including a one-segment alias
				// such as "number", is converted against the edit entity with an empty entity
				// alias.
				fieldAlias = QueryKSqlUtil.convertFieldAlias(queryEntityInfo.getEditEntityNum(), "", queryFieldAlias);
			}
			fieldMap.put(fieldAlias, fieldAlias);
		}
		// Removes a null key if one of the conversions returned null.
		fieldMap.remove(null);
		return fieldMap;
	}

	/**
	 * Returns fieldAlias only when it points at a basedata property whose base entity belongs to
	 * this query, and null otherwise. A two-segment alias reads its first segment as a property of
	 * the edit entity. With containEntityName, a three-segment alias reads its first segment as an
	 * entity number and its second as a property of that entity.
	 */
	private static String tryGetFieldIfExistsCurQuery(QueryEntityInfo queryEntityInfo, String fieldAlias,
			boolean containEntityName) {
		String[] fieldAliasArr = fieldAlias.split("\\.");
		DynamicProperty bdProp = null;
		if (fieldAliasArr.length == 2) {
			bdProp = queryEntityInfo.getEditEntityType().getProperty(fieldAliasArr[0]);
		}
		if (containEntityName && fieldAliasArr.length == 3) {
			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(fieldAliasArr[0]);
			bdProp = dataEntityType.getProperty(fieldAliasArr[1]);
		}

		if (bdProp instanceof BasedataProp) {
			String baseEntityId = ((BasedataProp) bdProp).getBaseEntityId();
			if (queryEntityInfo.getAllEntityNames().contains(baseEntityId)) {
				return fieldAlias;
			}
		}

		return null;
	}

}
