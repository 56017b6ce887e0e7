/*
 * Resolves dotted field names of query and main entities to their metadata properties, owning
 * entity numbers and table aliases, and turns raw field values into display text or data-type
 * tags. Property lookups split names such as "org.name" on dots. Where the first segment is a
 * base-data property, they load the referenced entity type from EntityMetadataCache and continue
 * on the remaining segments. getEntityProp formats combo, boolean and date values, and
 * convertDataValueType calls it when a value's runtime type differs from the field's declared
 * DataTypeEnum. genComplexObjContext fills an HRComplexObjContext from a QueryEntityType's edit
 * entity, using join relations from genHRComplexObjJoinRelations, which resolves each join alias
 * to an entity number through getEntityNameByAlias.
 */
package kd.hr.hbp.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QSConditionRow;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.entity.mulentities.QuerySourceJoinRelation;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateFormatUtils;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.HRComplexObjConditionRow;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * 查询类实体工具类
 *
 */
public class QueryEntityUtil {

    /**
     * Used only by getEntityProp, to log conversion failures before it returns null.
     */
    private static final Log LOGGER = LogFactory.getLog(QueryEntityUtil.class);

    /**
     * Compares the first dotted segment case-insensitively with the join entity names and returns
     * that segment as written, not in the join entity's spelling, so "Dept.name" with a join
     * entity named "dept" gives "Dept". When the first segment names no join entity, including a
     * plain name without a dot, the result is the query entity's own name.
     */
    public static String getQueryFieldEntityNum(QueryEntityType queryEntityType, String fullPropertyName) {
        String[] nameKeys = fullPropertyName.split("\\.");
        String firstStr = nameKeys[0];
        for (JoinEntity joinEntity : queryEntityType.getJoinEntitys()) {
            if (firstStr.equalsIgnoreCase(joinEntity.getEntityName())) {
                return firstStr;
            }
        }
        return queryEntityType.getEntityName();
    }

    /**
     * Loads the main entity type by number from EntityMetadataCache and resolves the dotted name
     * against it.
     */
    public static IDataEntityProperty getFieldProperty(String entityNumber, String propertyName) {
        MainEntityType curEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        return getFieldProperty(curEntityType, propertyName);
    }

    public static IDataEntityProperty getFieldProperty(MainEntityType mainEntityType, String propertyName) {
        // 去掉实体编码前缀后的字段名
        String realPropName = propertyName;
        // A leading "entityName." is dropped, so "emp.name" on entity "emp" is looked up as
        // "name".
        if (propertyName.startsWith(mainEntityType.getName() + ".")) {
            realPropName = propertyName.replace(mainEntityType.getName() + ".", "");
        }
        String[] nameKeys = realPropName.split("\\.");
        // A single segment is looked up directly on this entity and gives null when the entity has
        // no such property.
        if (nameKeys.length == 1) {
            return mainEntityType.getProperty(nameKeys[0]);
        } else if (nameKeys.length > 1) {
            // 一层字段，或者一层基础资料的方式获取映射关系
            DynamicProperty property = mainEntityType.getProperty(nameKeys[0]);
            // A base-data first segment makes the walk load the referenced entity type by its base
            // entity id and resolve the rest of the path there recursively. For "org.parent.name"
            // it looks up "org", then "parent.name" on the org entity, then "name" on the entity
            // that "parent" references.
            if (property instanceof BasedataProp) {
                BasedataProp bdProp = (BasedataProp) property;
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(bdProp.getBaseEntityId());

                return getFieldProperty(dataEntityType, realPropName.replace(nameKeys[0] + ".", ""));
            }
            // Any other first segment, including a failed lookup that gives null, ends the walk
            // and is returned as is, ignoring the deeper segments.
            return property;
        }

        // Reached only when splitting leaves no segments, as for ".", because split drops trailing
        // empty strings.
        return null;
    }

    /**
     * Does not descend into referenced entities. It checks each dotted segment, left to right, as
     * a direct property of the given entity and returns the first one found, so "x.name" with no
     * property "x" but a property "name" gives the "name" property. Null when no segment matches.
     */
    public static IDataEntityProperty findProperty(MainEntityType relationEntityType, String propertyName) {
        IDataEntityProperty dataEntityProperty = null;

        String[] nameKeys = propertyName.split("\\.");
        // 取出字段的实体属性，依次判断每一级，找到即返回
        for (int i = 0; i < nameKeys.length; i++) {
            dataEntityProperty = relationEntityType.getProperty(nameKeys[i]);
            if (null != dataEntityProperty) {
                break;
            }
        }
        return dataEntityProperty;
    }

    /**
     * 获取实体的字段
     *
     * @param dynamicObjectType 实体
     * @param fieldName         字段
     * @return 字段属性
     */
    public static IDataEntityProperty getSimpleProperty(DynamicObjectType dynamicObjectType, String fieldName) {
        // The first segment decides the path: a property that is not an IComplexProperty, or null
        // when the entity lacks it, is returned at once whatever segments follow.
        String[] fieldNameArr = fieldName.split("\\.");
        IDataEntityProperty property = dynamicObjectType.getProperty(fieldNameArr[0]);
        if (!(property instanceof IComplexProperty)) {
            return property;
        }
        if (fieldNameArr.length == 1) {
            // A bare complex property stands for its reference, so the referenced type's primary
            // key property is returned.
            return (IDataEntityProperty) ((IComplexProperty) property).getComplexType().getPrimaryKey();
        }
        // 如果是基础资料，则继续往下获取字段
        if (fieldNameArr.length == 2 || fieldNameArr.length == 3) {
            // With two or three segments the complex property is cast to BasedataProp, which
            // throws ClassCastException for any other complex kind, and the remainder is resolved
            // on the referenced entity. "org.parent" therefore ends at the primary key of "parent"
            // if that is also base data, or at the "parent" property itself otherwise.
            BasedataProp basedataProp = (BasedataProp) property;
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(basedataProp.getBaseEntityId());
            return getSimpleProperty(dataEntityType, fieldName.replaceFirst(fieldNameArr[0] + ".", ""));
        }
        // Four or more segments are not followed and give null.
        return null;
    }

    /**
     * Converts a value into its display form according to the property kind. A null value gives
     * null before any check, and property kinds not handled below return the value unchanged.
     */
    public static Object getEntityProp(Object entityProp, Object value, TimeZone timeZone) {
        Object newValue = value;
        if (newValue == null) {
            return null;
        }
        String originalValue = value.toString();
        try {
            if (entityProp instanceof MulComboProp) {
                // Combo values of either kind are replaced by what getItemByName returns for the
                // value's string form.
                newValue = ((MulComboProp) entityProp).getItemByName(originalValue);
            } else if (entityProp instanceof ComboProp) {
                newValue = ((ComboProp) entityProp).getItemByName(originalValue);
            } else if (entityProp instanceof BooleanProp) {
                // "true" in any letter case, or "1", maps to the localized yes text
                // (HRObjectUtils_0). Every other string, such as "0", "false" or "2", maps to the
                // no text (HRObjectUtils_1).
                newValue = (!Boolean.parseBoolean(originalValue) && !"1".equalsIgnoreCase(originalValue)) ? ResManager.loadKDString("否", "HRObjectUtils_1", "hrmp-hbp-common") : ResManager.loadKDString("是", "HRObjectUtils_0", "hrmp-hbp-common");
            } else if (entityProp instanceof DateProp) {
                // A non-Date value is first parsed with the same time-zone date pattern it is then
                // formatted with, so a string in that pattern round-trips and any other string
                // fails parsing.
                if (!(value instanceof Date)) {
                    value = KDDateFormatUtils.getDateFormat(timeZone).parse(originalValue);
                }
                newValue = KDDateFormatUtils.getDateFormat(timeZone).format(value);
            } else if (entityProp instanceof DateTimeProp) {
                // Uses the same parse-then-format step as for dates, with the date-time pattern.
                if (!(value instanceof Date)) {
                    value = KDDateFormatUtils.getDateTimeFormat(timeZone).parse(originalValue);
                }
                newValue = KDDateFormatUtils.getDateTimeFormat(timeZone).format(value);
            }
        } catch (Exception e) {
            // Any failure, such as a ParseException, yields null, so callers cannot tell a failed
            // conversion from a null input.
            newValue = null;
            LOGGER.error("getEntityProp_error_{}", ExceptionUtils.getStackTrace(e));
        }
        return newValue;
    }

    /**
     * 判断字段实体属性是否需要根据单据值或参数值转换值类型
     * 枚举型、布尔型、日期型等
     *
     * @param entityProp 实体属性
     * @return 是否需要转换
     */
    public static boolean checkEntityEnumProp(Object entityProp) {
        // True for instances of ComboProp, BooleanProp or DateTimeProp; any other object,
        // including null, gives false.
        if ((entityProp instanceof ComboProp) || (entityProp instanceof BooleanProp) || (entityProp instanceof DateTimeProp)) {
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }
    }

    /**
     * 转换传参值类型
     *
     * @param fieldDataType adl定义字段数据类型
     * @param originalValue 传参值对象
     * @param timeZone      时区
     * @return 转换后值
     */
    public static Object convertDataValueType(DataTypeEnum fieldDataType, Object originalValue, TimeZone timeZone) {
        // Values whose runtime class getValueDataTypeEnum does not know, null included, pass
        // through untouched.
        DataTypeEnum valueDataTypeEnum = getValueDataTypeEnum(originalValue);
        if (valueDataTypeEnum == null) {
            return originalValue;
        }
        // The branch is chosen by the value's own type, not the field's. A Date goes through a
        // fresh DateProp and comes back as a date string, and a Boolean comes back as localized
        // yes/no text, so Boolean.TRUE against a STRING field gives the yes text. Matching types,
        // and other mismatches such as a Long against an INTEGER field, are returned unchanged.
        if (fieldDataType != valueDataTypeEnum) {
            // 日期型、布尔型转换
            Object entityProp = null;
            if (DataTypeEnum.DATETIME == valueDataTypeEnum) {
                // 日期型
                entityProp = new DateProp();
            } else if (DataTypeEnum.BOOLEAN == valueDataTypeEnum) {
                entityProp = new BooleanProp();
            }
            if (entityProp != null) {
                return getEntityProp(entityProp, originalValue, timeZone);
            }
        }
        return originalValue;
    }

    /**
     * 根据别名获取实体编码
     *
     * @param entityAlias 别名
     * @param entityType  查询实体类型
     * @return 实体编码
     */
    public static String getEntityNameByAlias(String entityAlias, QueryEntityType entityType) {
        // Aliases are matched exactly and case-sensitively. The first join entity with that alias
        // wins, and null means no join entity uses it.
        String entityName = null;
        for (JoinEntity joinEntity : entityType.getJoinEntitys()) {
            if (entityAlias.equals(joinEntity.getAlias())) {
                entityName = joinEntity.getEntityName();
                break;
            }
        }
        return entityName;
    }

    /**
     * 根据全额字段名称获取字段所属实体别名
     *
     * @param fullPropertyName 字段名称
     * @param entityType       实体类型
     * @return 实体别名
     */
    public static String getFieldEntityAlias(String fullPropertyName, QueryEntityType entityType) {
        String[] nameKeys = fullPropertyName.split("\\.");

        // The whole name is kept only when splitting yields no segments, as for ".".
        String subEntityAlias = fullPropertyName;
        if (nameKeys.length > 0) {
            subEntityAlias = nameKeys[0];
        }

        // Join aliases are compared case-sensitively. "b.name" with a join alias "b" gives "b",
        // while "name", or "c.name" with no join alias "c", gives the edit entity's alias.
        Set<String> relEntityAlias = entityType.getJoinEntitys().stream().map(JoinEntity::getAlias).collect(Collectors.toSet());
        // 编辑实体别名
        String entityAlias = entityType.getEditEntityAliasName();
        if (relEntityAlias.contains(subEntityAlias)) {
            entityAlias = subEntityAlias;
        }
        return entityAlias;
    }

    /**
     * 生成复杂对象查询上下文
     *
     * @param queryEntityType 实体类型
     * @param queryFields     查询显示字段
     * @param qFilters        查询过滤条件
     * @param orderBys        排序字段 格式为（id,field,type）
     * @param relationMap     过滤字段的关系列表map
     * @param reportId        Ad列表ID
     * @return 复杂对象查询上下文
     */
    public static HRComplexObjContext genComplexObjContext(QueryEntityType queryEntityType, String queryFields, QFilter[] qFilters, String orderBys,
                                                           Map<String, List<QFilter>> relationMap, long reportId) {
        // The context carries the edit entity's number, that entity's alias read from
        // EntityMetadataCache, and join relations built from the query entity's join sources.
        HRComplexObjContext complexObjContext = new HRComplexObjContext();
        // 编辑主表属性
        String mainEntityNumber = queryEntityType.getEditEntityName();
        // 设置编辑主表编码
        complexObjContext.setEntityNumber(mainEntityNumber);
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(mainEntityNumber);
        // 设置别名
        complexObjContext.setEntityTable(dataEntityType.getAlias());
        // 设置查询实体Join关联关系
        List<HRComplexObjJoinRelation> complexObjJoinRelationList = genHRComplexObjJoinRelations(queryEntityType);
        // 复杂查询实体关联关系集合
        complexObjContext.setJoinRelationList(complexObjJoinRelationList);

        List<QuerySelectField> selectFields = queryEntityType.getSelectFields();
        List<HRComplexObjFieldInfo> complexObjFieldInfoList = new ArrayList<>(selectFields.size());
        for (QuerySelectField selectField : selectFields) {
            DynamicProperty property = queryEntityType.getProperty(selectField.getAlias());

            property.getPropertyType();

        }
        // 复杂查询所有字段集合
        complexObjContext.setComplexObjFieldInfoList(complexObjFieldInfoList);

        return complexObjContext;
    }


    /***
     * 生成复杂实体Join关联关系集合
     * @param queryEntityType 实体类型
     * @return 关联关系
     */
    public static List<HRComplexObjJoinRelation> genHRComplexObjJoinRelations(QueryEntityType queryEntityType) {
        // 编辑主表属性
        String mainEntityNumber = queryEntityType.getEditEntityName();
        // Produces one relation per join source, in the query entity's order, each anchored on the
        // edit entity.
        List<QuerySourceJoinRelation> joinRelationList = queryEntityType.getJoinRelations();
        List<HRComplexObjJoinRelation> complexObjJoinRelationList = new ArrayList<>(joinRelationList.size());
        for (QuerySourceJoinRelation joinRelation : joinRelationList) {
            HRComplexObjJoinRelation complexObjJoinRelation = new HRComplexObjJoinRelation();
            complexObjJoinRelation.setEntityNumber(mainEntityNumber);
            // The edit entity number also serves as the left-hand alias.
            complexObjJoinRelation.setEntityAlias(mainEntityNumber);
            // 关联实体别名 -> 实体编码
            String relEntityAlias = joinRelation.getRelEntityNumber();
            String relEntityNumber = QueryEntityUtil.getEntityNameByAlias(relEntityAlias, queryEntityType);
            // 关联实体属性
            complexObjJoinRelation.setRelEntityNumber(relEntityNumber);
            complexObjJoinRelation.setRelEntityAlias(relEntityAlias);
            complexObjJoinRelation.setJoinType(joinRelation.getJoinType());
            // 关联条件
            List<QSConditionRow> conditionRowList = joinRelation.getCondition();
            List<HRComplexObjConditionRow> complexObjConditionRowList = new ArrayList<>(conditionRowList.size());
            for (QSConditionRow qsConditionRow : conditionRowList) {
                // Left and right items are kept in their toString forms; compare and logic
                // operators are copied unchanged.
                HRComplexObjConditionRow conditionRow = new HRComplexObjConditionRow(qsConditionRow.getLeftItem().toString(), qsConditionRow.getRightItem().toString());
                conditionRow.setCompareOp(qsConditionRow.getCompareOp());
                conditionRow.setLogicOp(qsConditionRow.getLogicOp());
                complexObjConditionRowList.add(conditionRow);
            }
            complexObjJoinRelation.setCondition(complexObjConditionRowList);
            complexObjJoinRelationList.add(complexObjJoinRelation);
        }
        return complexObjJoinRelationList;
    }

    /**
     * 把字段属性的类型转换成内置数据类型
     *
     * @param property 字段属性
     * @return 内置数据类型
     */
    public static DataTypeEnum tranPropType(IDataEntityProperty property) {
        // A null property type falls back to STRING.
        Class<?> propertyType = property.getPropertyType();
        if (propertyType == null) {
            return DataTypeEnum.STRING;
        }
        // Base-data and referenced-bill properties hold DynamicObjects, so they are classified by
        // the type of their referenced entity's primary key; a base-data field with a Long key
        // maps to LONG. Other DynamicObject properties fall through to STRING.
        if (propertyType.equals(DynamicObject.class)) {
            if (property instanceof BasedataProp) {
                propertyType = ((BasedataProp)property).getComplexType().getPrimaryKey().getPropertyType();
            } else if (property instanceof RefBillProp) {
                propertyType = ((RefBillProp)property).getComplexType().getPrimaryKey().getPropertyType();
            }
        }
        if (propertyType.equals(Integer.class) || propertyType.equals(int.class)) {
            return DataTypeEnum.INTEGER;
        }
        if (propertyType.equals(Long.class) || propertyType.equals(long.class)) {
            return DataTypeEnum.LONG;
        }
        if (propertyType.equals(BigDecimal.class)) {
            return DataTypeEnum.BIGDECIMAL;
        }
        if (propertyType.equals(String.class)) {
            return DataTypeEnum.STRING;
        }
        if (propertyType.equals(Date.class)) {
            return DataTypeEnum.DATETIME;
        }
        if (propertyType.equals(Boolean.class) || propertyType.equals(boolean.class)) {
            return DataTypeEnum.BOOLEAN;
        }
        // 字段类型为多语言
        if (propertyType.equals(ILocaleString.class)) {
            return DataTypeEnum.STRING;
        }
        // Any type not matched above, such as Double or Short, is treated as STRING.
        return DataTypeEnum.STRING;
    }

    /**
     * Classifies a value by its runtime class. Null and unlisted classes give null, which
     * convertDataValueType reads as leave the value alone.
     */
    private static DataTypeEnum getValueDataTypeEnum(Object value) {
        if (value instanceof Date) {
            return DataTypeEnum.DATETIME;
        } else if (value instanceof String) {
            return DataTypeEnum.STRING;
        } else if (value instanceof Long) {
            return DataTypeEnum.LONG;
        } else if (value instanceof Integer) {
            return DataTypeEnum.INTEGER;
        } else if (value instanceof BigDecimal) {
            return DataTypeEnum.BIGDECIMAL;
        } else if (value instanceof Boolean) {
            return DataTypeEnum.BOOLEAN;
        } else {
            return null;
        }
    }
}
