/*
 * Builds the complex object engine's query context from the label and report engine's common
 * description of joined entities, query fields, entity relations and filters. The single static
 * method takes the first entity of type "main" as the context entity. It looks up that entity's
 * table alias in entity metadata, unless the input is one lone virtual entity. It then maps each
 * query field, and each relation with its join conditions, onto the engine's own field, relation
 * and condition-row types. Relations name their entities by alias, which links them back to the
 * join entity list.
 */
package kd.hr.hbp.common.util.labelandreport;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.HRComplexObjConditionRow;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;
import kd.hr.hbp.common.model.complexobj.labelandreport.EntityRelationCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinConditionBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hbp.common.util.HRStringUtils;

public class ComplexObjTransferUtil {

	/**
	 * 标签报表引擎通用转换为复杂对象引擎上下文
	 */
	public static HRComplexObjContext transferToComplexObjContext(List<JoinEntityCommonBo> joinEntities,
		List<QueryFieldCommonBo> queryFields, List<EntityRelationCommonBo> entityRelations, List<QFilter> qFilters) {
		HRComplexObjContext context = new HRComplexObjContext();
		// Only the first entity typed "main" counts; with none, the method returns null instead of
		// a partial context, so callers must check the result.
		Optional<JoinEntityCommonBo> mainEntityBo =
			joinEntities.stream().filter(e -> HRStringUtils.equals(e.getType(), "main")).findFirst();
		if (!mainEntityBo.isPresent()) {
			return null;
		}

		String mainEntityNumber = mainEntityBo.get().getEntityNumber();
		context.setEntityNumber(mainEntityNumber);

		// 是否虚拟实体
		boolean isVirtualEntity = joinEntities.size() == 1 && joinEntities.get(0).getVirtualEntity();
		// The context is virtual only when the list holds exactly one entity and that entity is
		// flagged; a flagged entity among several joins is treated as a real table and gets a
		// metadata lookup.
		context.setVirtualEntity(isVirtualEntity);
		if (!isVirtualEntity) {// 只有非虚拟实体才需要设置
			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(mainEntityBo.get().getEntityNumber());
			context.setEntityTable(dataEntityType.getAlias());
		}

		// qFilters
		if (qFilters != null && !qFilters.isEmpty()) {
			// A null or empty filter list leaves the context's filter list unset.
			context.setQfilterList(qFilters);
		}

		// queryFields
		List<HRComplexObjFieldInfo> queryFieldsInfoList = Lists.newArrayListWithExpectedSize(queryFields.size());
		for (QueryFieldCommonBo fieldBo : queryFields) {
			// Field path and alias are copied over; the data type is then derived from the field's
			// value type through DataTypeEnum.of.
			HRComplexObjFieldInfo fieldInfo = new HRComplexObjFieldInfo(fieldBo.getFieldPath(), "1", fieldBo.getFieldAlias());
			fieldInfo.setDataType(DataTypeEnum.of(fieldBo.getValueType()));
			queryFieldsInfoList.add(fieldInfo);
		}
		context.setComplexObjFieldInfoList(queryFieldsInfoList);

		// entityRelationList
		Map<String, JoinEntityCommonBo> entityMap =
			joinEntities.stream().collect(Collectors.toMap(JoinEntityCommonBo::getEntityAlias, e -> e));
		// Collectors.toMap above throws IllegalStateException on a repeated alias, so join entity
		// aliases must be unique. Every alias a relation names must also be in that map, or the
		// lookups below return null and building the relation throws NullPointerException.
		List<HRComplexObjJoinRelation> joinRelationList = Lists.newArrayListWithExpectedSize(entityRelations.size());
		for (EntityRelationCommonBo entityRelation : entityRelations) {
			JoinEntityCommonBo entityBo = entityMap.get(entityRelation.getEntityAlias());
			JoinEntityCommonBo joinEntityBo = entityMap.get(entityRelation.getJoinEntityAlias());
			HRComplexObjJoinRelation relationInfo = new HRComplexObjJoinRelation(entityBo.getEntityNumber(), entityBo.getEntityAlias(), joinEntityBo.getEntityNumber(), joinEntityBo.getEntityAlias(), entityRelation.getJoinType());
			// The long number comes from the joined entity, not from the left-hand one.
			relationInfo.setRelEntityLongNumber(joinEntityBo.getLongNumber());

			// entityRelationList.conditions
			List<JoinConditionBo> conditions = entityRelation.getConditions();
			List<HRComplexObjConditionRow> conditionInfoList = Lists.newArrayListWithExpectedSize(conditions.size());
			for (JoinConditionBo condition : conditions) {
				HRComplexObjConditionRow conditionRow;
				// A right side of type "field" compares two fields through the right property
				// name; any other type compares against the literal right value, and the flag
				// tells the engine which of the two was used.
				if (HRStringUtils.equals(condition.getRightPropType(),"field")) {
					conditionRow = new HRComplexObjConditionRow(condition.getLeftProp(), condition.getRightProp());
					conditionRow.setRightFieldItem(true);
				} else {
					conditionRow = new HRComplexObjConditionRow(condition.getLeftProp(), condition.getRightPropVal());
					conditionRow.setRightFieldItem(false);
				}
				conditionRow.setCompareOp(condition.getCompareType());
				conditionRow.setLogicOp(condition.getLogicType());
				conditionInfoList.add(conditionRow);
			}
			relationInfo.setCondition(conditionInfoList);
			joinRelationList.add(relationInfo);
		}
		context.setJoinRelationList(joinRelationList);
		return context;
	}

}
