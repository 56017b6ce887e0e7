/*
 * Decides whether a complex-object query must run through the algorithm X path rather than the
 * traditional route. Scheme "2" always selects algorithm X. Scheme "0" on a non-virtual entity
 * runs a chain of checks, and any one of them can force algorithm X: join entities in another
 * database, deep or calculated group fields, filters on calculated, plugin or field-to-field
 * conditions, sorts the SQL path cannot do, entry-based or cross-database join conditions, and
 * privacy fields. Field aliases are dotted paths whose first segment may be a join entity alias,
 * resolved through the context's join relation list. One MainEntityTypeUtil and one DBConfigUtil
 * are created per decision and shared by every check, so the sharing-id cache lasts only for that
 * call.
 */
package kd.hr.hbp.business.service.complexobj.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.hr.hbp.business.service.complexobj.ExtendSortService;
import kd.hr.hbp.business.service.complexobj.enums.ReportSortTypeEnum;
import kd.hr.hbp.common.model.complexobj.HRComplexObjConditionRow;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;
import kd.hr.hbp.common.model.complexobj.SortFieldInfo;
import kd.hr.hbp.common.util.HRStringUtils;

public class ComplexObjRouteUtil {
    private static final Log LOGGER = LogFactory.getLog(ComplexObjRouteUtil.class);
    /**
     * Thrown by sortFieldNeedSync and recognised again in sortFieldByKSqlEnable by comparing error
     * codes, so both sides must keep using this value.
     */
    private static final ErrorCode notSupportError = new ErrorCode("not_support", "not_support");

    /**
     * 传统路由: 0
     * 算法 X : 2
     */
    public static boolean useAlgoXQuery(String queryScheme, HRComplexObjContext context) {
        // Any scheme other than "2" or "0", and scheme "0" on a virtual entity, keeps the
        // traditional route.
        boolean useAlgoX = false;
        if ("2".equals(queryScheme)) {
            useAlgoX = true;
        } else if (!context.getVirtualEntity() && "0".equals(queryScheme)) {
            MainEntityTypeUtil mainEntityTypeUtil = new MainEntityTypeUtil();
            DBConfigUtil dbConfigUtil = new DBConfigUtil();
            // The checks are joined with short-circuit OR, so evaluation stops at the first true
            // one and the rest never run. The two negated checks force algorithm X when sorting
            // cannot be done on the SQL side. An exception from an earlier check is not caught
            // here and ends the whole decision.
            useAlgoX = isDiffDbRoute(context, mainEntityTypeUtil, dbConfigUtil)
                    || groupByFieldExistsThirdBd(context)
                    || hasCalFieldQFilter(context)
                    || hasPluginFieldQFilter(context)
                    || hasFieldEqualsFieldQFilter(context)
                    || !sortFieldByKSqlEnable(context, mainEntityTypeUtil)
                    || joinRelationExistsEntry(context)
                    || joinConditionDiffDb(context, mainEntityTypeUtil, dbConfigUtil)
                    || !supportCustomSort(context, mainEntityTypeUtil)
                    || existsPrivacyField(context, mainEntityTypeUtil);

        }
        return useAlgoX;
    }


    private static boolean groupByFieldExistsThirdBd(HRComplexObjContext context) {
        // Group fields are checked only when the query mode is "2"; in any other mode this check
        // returns false.
        if ("2".equals(context.getQueryMode())) {
            List<HRComplexObjFieldInfo> groupFieldList = context.getGroupFieldList();
            Set<String> joinEntityAliasSet = context.getJoinRelationList()
                    .stream().map(HRComplexObjJoinRelation::getRelEntityAlias)
                    .collect(Collectors.toSet());
            for (HRComplexObjFieldInfo fieldInfo : groupFieldList) {
                // Any group field whose type is not "1" forces algorithm X, whatever the rest of
                // its path looks like.
                if (!"1".equals(fieldInfo.getFieldType())) { // 计算字段
                    LOGGER.info("complexobj query route: exists calculate group field");
                    return true;
                }
                String[] split = fieldInfo.getFullPath().split("\\.");
                boolean isJoinEntityField = joinEntityAliasSet.contains(split[0]);
                // A join alias adds one segment to the allowed depth. With join alias "r",
                // "r.org.parent.name" has 4 segments, more than 3, so it returns true. On the main
                // entity, "org.parent.name" has 3, more than 2, so it returns true, while
                // "org.name" passes.
                if ((isJoinEntityField && split.length > 3) || (!isJoinEntityField && split.length > 2)) {
                    LOGGER.info("complexobj query route: exists 3 layer basedata group field >> " + fieldInfo.getFullPath());
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true when the SQL side can handle every non-custom sort field, and false when
     * algorithm X is needed.
     */
    private static boolean sortFieldByKSqlEnable(HRComplexObjContext context, MainEntityTypeUtil mainEntityTypeUtil) {
        boolean needSync = false;
        try {
            needSync = sortDataNeedSync(context, mainEntityTypeUtil);
        } catch (KDBizException kdExc) {
            // Only the not_support code maps to false. A KDBizException with any other code is
            // swallowed, needSync stays false, and the method returns true.
            if (notSupportError.equals(kdExc.getErrorCode())) {
                LOGGER.info("not support multilayer basedata sort");
                // 不支持的情形有多层基础资料 分库排序, 数据库不同的现有表间关联
                return false;
            }
        }
        // No sort field reaches a table routed to another database or a combo field, so no sort
        // table is needed.
        if (!needSync) {
            // 不存在父表与子表分库排序
            return true;
        }
        String mainEntityNumber = context.getEntityNumber();
        MainEntityType dataEntityType = mainEntityTypeUtil.getMainEntityType(mainEntityNumber);
        String dbRouteKey = dataEntityType.getDBRouteKey();
        ExtendSortService extendSortService = new ExtendSortService();
        // The common sort table must exist for the main entity's route key and pass
        // checkSortTable. An empty table name gives false, which forces algorithm X.
        String sortTable = extendSortService.getBizSortTableByDbRouteKey(dataEntityType.getBizAppNumber(),
                dbRouteKey, ReportSortTypeEnum.COMMON_SORT.getSortType());
        LOGGER.info("complexobj query route: dbRouteKey:{}, sortTable:{}", dbRouteKey, sortTable);
        return HRStringUtils.isNotEmpty(sortTable) && extendSortService.checkSortTable(
                dbRouteKey, sortTable);
    }

    /**
     * 是否支持自定义字段排序
     */
    private static boolean supportCustomSort(HRComplexObjContext context, MainEntityTypeUtil mainEntityTypeUtil) {
        List<SortFieldInfo> sortFieldInfoList = context.getSortFieldInfoList();
        // Only the first sort field not marked as SQL sort decides the result, and the method
        // returns at once. An empty list, or one where every field is an SQL sort, gives true.
        for (SortFieldInfo sortFieldInfo : sortFieldInfoList) {
            if (sortFieldInfo.isSqlSort()) {
                continue;
            }

            String mainEntityNumber = context.getEntityNumber();
            MainEntityType dataEntityType = mainEntityTypeUtil.getMainEntityType(mainEntityNumber);
            String dbRouteKey = dataEntityType.getDBRouteKey();
            ExtendSortService extendSortService = new ExtendSortService();

            // Uses the self-sort table type, where sortFieldByKSqlEnable uses the common sort
            // type.
            String sortTable = extendSortService.getBizSortTableByDbRouteKey(dataEntityType.getBizAppNumber(),
                    dbRouteKey, ReportSortTypeEnum.SELF_SORT.getSortType());

            return HRStringUtils.isNotEmpty(sortTable) && extendSortService.checkSortTable(
                    dbRouteKey, sortTable);
        }
        return true;
    }

    /**
     * 是否存在父实体与子实体分库排序
     */
    private static boolean sortDataNeedSync(HRComplexObjContext context, MainEntityTypeUtil mainEntityTypeUtil) {
        List<SortFieldInfo> sortFieldInfoList = new ArrayList<>(10);
        sortFieldInfoList.addAll(context.getSortFieldInfoList());
        // Both the ordinary sort list and the column sort list are checked together.
        sortFieldInfoList.addAll(context.getColumnSortFieldInfoList());
        // Collectors.toMap throws IllegalStateException if two join relations share an alias. The
        // same holds for the other maps built this way below.
        Map<String, String> relEntityMap = context.getJoinRelationList().stream().collect(Collectors.toMap(HRComplexObjJoinRelation::getRelEntityAlias, HRComplexObjJoinRelation::getRelEntityNumber));
        for (SortFieldInfo sortFieldInfo : sortFieldInfoList) {
            // Custom sorts are skipped here; supportCustomSort looks at sort fields that are not
            // SQL sorts.
            if (sortFieldInfo.isCustomSort()) {
                continue;
            }
            String fieldAlias = sortFieldInfo.getFieldAlias();
            String entityNumber;
            // When the alias starts with a join alias, the entity becomes the join entity and the
            // prefix is removed. With {r: X}, "r.org.name" becomes entity X and "org.name".
            // Without a join prefix, the main entity is used and the alias is kept.
            String fieldEntityAlias = FieldFullPathParseUtil.getFieldEntityAlias(relEntityMap, fieldAlias);
            if (fieldEntityAlias == null) {
                entityNumber = context.getEntityNumber();
            } else {
                entityNumber = relEntityMap.get(fieldEntityAlias);
                fieldAlias = fieldAlias.replaceFirst(fieldEntityAlias + "\\.", "");
            }

            MainEntityType dataEntityType = mainEntityTypeUtil.getMainEntityType(entityNumber);

            // Returns on the first field that needs syncing, so a not_support exception for a
            // later field is never raised.
            if (sortFieldNeedSync(dataEntityType, fieldAlias)) {
                return true;
            }

        }
        return false;
    }

    // 递归找到  fieldAlias 所属实体，判断是否存在分库排序

    /**
     * 排序字段的全路径与当前实体之间的数据, 是否存在分库排序的(如主表和子表路由不一致)
     *
     * @param dataEntityType
     * @param fieldAlias
     * @return true：存在跨实体分库排序或下拉字段
     * @throws KDBizException not support multilayer basedata sort
     */
    public static boolean sortFieldNeedSync(DynamicObjectType dataEntityType, String fieldAlias) throws KDBizException {
        // Only the first segment is looked up on this type. Deeper segments are handled by
        // recursion for entries, or by looking one level into the basedata type.
        String[] split = fieldAlias.split("\\.");
        DynamicProperty property = dataEntityType.getProperty(split[0]);
        String entityDBRouteKey = dataEntityType.getDBRouteKey();
        // For an entry, the entry name is stripped and, if the next segment is a sub-entry, its
        // name is stripped too, then the check recurses on the row type. "entry.sub.f" recurses on
        // the sub-entry type with "f". Inside the recursion, routes are compared against that row
        // type's own route key.
        if (property instanceof EntryProp) {
            fieldAlias = fieldAlias.replaceFirst(split[0] + "\\.", "");
            DynamicObjectType entryProp = ((EntryProp) property).getDynamicCollectionItemPropertyType();
            if (split.length >= 3) {
                DynamicProperty tempProp = entryProp.getProperty(split[1]);
                if (tempProp instanceof SubEntryProp) {
                    entryProp = ((SubEntryProp) tempProp).getDynamicCollectionItemPropertyType();
                    fieldAlias = fieldAlias.replaceFirst(split[1] + "\\.", "");
                }
            }
            return sortFieldNeedSync(entryProp, fieldAlias);
        } else if (property instanceof BasedataProp) {
            BasedataProp basedataProp = (BasedataProp) property;
            DynamicObjectType complexPropertyType = basedataProp.getDynamicComplexPropertyType();
            String dbRouteKey = getBaseDataDBRoute(property);

            // A basedata field given without a sub-field has no second property.
            DynamicProperty secondProp = split.length > 1 ? complexPropertyType.getProperty(split[1]) : null;

            // A basedata routed differently from the current entity needs syncing, unless its next
            // segment is itself basedata. That two-level cross-database case is rejected with
            // notSupportError.
            if (dbRouteKey != null && !entityDBRouteKey.equals(dbRouteKey)) {
                if (secondProp instanceof BasedataProp) {
                    // 基础资料嵌套基础资料, 且分属不同库
                    throw new KDBizException(notSupportError);
                }
                LOGGER.info("complexobj query route: entity sort basedata dbRoute difference");
                return true;
            }
            // Here the first basedata is on the same route, or has no route key. A second-level
            // basedata on a different route is still rejected, and a plain sub-field gives false.
            dbRouteKey = getBaseDataDBRoute(secondProp);
            if (dbRouteKey != null && !entityDBRouteKey.equals(dbRouteKey)) {
                // 基础资料嵌套基础资料, 且分属不同库
                throw new KDBizException(notSupportError);
            }
            return false;
        } else if (property instanceof ComboProp) {
            // Combo fields always count as needing sync, whatever their route.
            return true;
        }
        // Any other property type, including an unknown first segment where getProperty gives
        // null, gives false.
        return false;
    }

    /**
     * Returns null for a non-basedata or null property, which callers treat as having no route to
     * compare.
     */
    private static String getBaseDataDBRoute(DynamicProperty property) {
        if (property instanceof BasedataProp) {
            BasedataProp basedataProp = (BasedataProp) property;
            DynamicObjectType complexPropertyType = basedataProp.getDynamicComplexPropertyType();
            return complexPropertyType.getDBRouteKey();
        }
        return null;
    }

    /**
     * 分组字段或排序字段中是否存在隐私字段
     */
    private static boolean existsPrivacyField(HRComplexObjContext context, MainEntityTypeUtil mainEntityTypeUtil) {
        List<HRComplexObjFieldInfo> groupFieldList = context.getGroupFieldList();
        Map<String, String> relEntityMap = context.getJoinRelationList().stream().collect(Collectors.toMap(HRComplexObjJoinRelation::getRelEntityAlias, HRComplexObjJoinRelation::getRelEntityNumber));
        // Non-numeric fields are used as group fields only when the group list is empty and
        // routing by privacy is on. Otherwise an empty group list adds nothing.
        if (groupFieldList.isEmpty() && context.isRouteByPrivacy()) {
            // 分组为空且按隐私字段路由时，非度量字段均按分组字段检查
            groupFieldList = context.getComplexObjFieldInfoList().stream().filter(field -> !field.isNumber()).collect(Collectors.toList());
        }
        for (HRComplexObjFieldInfo fieldInfo : groupFieldList) {
            String alias = fieldInfo.getAlias();
            if (fieldIsPrivacy(context, mainEntityTypeUtil, relEntityMap, alias)) return true;
        }
        List<SortFieldInfo> sortFieldInfoList = context.getSortFieldInfoList();
        // Only the ordinary sort list is checked here; column sort fields are not.
        for (SortFieldInfo sortFieldInfo : sortFieldInfoList) {
            String alias = sortFieldInfo.getFieldAlias();
            if (fieldIsPrivacy(context, mainEntityTypeUtil, relEntityMap, alias)) return true;
        }
        return false;
    }

    private static boolean fieldIsPrivacy(HRComplexObjContext context, MainEntityTypeUtil mainEntityTypeUtil, Map<String, String> relEntityMap, String alias) {
        // Only the part before the first "!" is kept. "name!number" is checked as "name".
        if (alias.contains("!")) {
            // 属性别名+分隔符+属性编码 (对应下拉的名称，编码字段)
            String[] propAliaSplit = alias.split("!");
            alias = propAliaSplit[0];
        }
        String[] fieldAliasArr = alias.split("\\.");

        String firstField = fieldAliasArr[0];
        String entityNumber = context.getEntityNumber();
        // A first segment that names a join alias switches to that join entity and removes the
        // "alias." prefix. Unlike the other resolvers, this uses replace, which removes every
        // occurrence of that text.
        if (relEntityMap.get(firstField) != null) {
            entityNumber = relEntityMap.get(firstField);
            alias = alias.replace(firstField + ".", "");
        }
        MainEntityType dataEntityType = mainEntityTypeUtil.getMainEntityType(entityNumber);
        IDataEntityProperty property = getFieldRealProperty(dataEntityType, alias, mainEntityTypeUtil);
        // A path that cannot be resolved gives a null property, fails the instanceof test and
        // counts as not private.
        if (property instanceof ISimpleProperty
                && PrivacyCenterServiceHelper.isEncryptField(property)) {
            LOGGER.info("complexobj query route: entity field is privacy field");
            return true;
        }
        return false;
    }

    /**
     * 判断关联条件中的字段是否跨LDB
     * @param context
     * @param mainEntityTypeUtil
     * @param dbConfigUtil
     * @return true：存在跨库的关联条件
     */
    private static boolean joinConditionDiffDb(HRComplexObjContext context, MainEntityTypeUtil mainEntityTypeUtil, DBConfigUtil dbConfigUtil) {
        // A virtual entity or an empty join list never counts as a cross-database join condition.
        if (context.getVirtualEntity()) {
            return false;
        }
        if (CollectionUtils.isEmpty(context.getJoinRelationList())) {
            return false;
        }
        for (HRComplexObjJoinRelation joinRelation : context.getJoinRelationList()) {
            List<HRComplexObjConditionRow> conditionRowList = joinRelation.getCondition();
            for (HRComplexObjConditionRow conditionRow : conditionRowList) {
                if (conditionRow.isRightFieldItem()) {
                    // 只用判断字段与字段, 字段与值就不用判断了
                    String leftItem = conditionRow.getLeftItem();
                    String rightItem = conditionRow.getRightItem();
                    // Both sides of a field-to-field condition must sit in the same logical
                    // database as their own entity. If either side fails, the join is
                    // cross-database.
                    if (fieldAndEntityInOneLDB(leftItem, context, mainEntityTypeUtil, dbConfigUtil) &&
                            fieldAndEntityInOneLDB(rightItem, context, mainEntityTypeUtil, dbConfigUtil)) {
                        continue;
                    }
                    LOGGER.info("complexobj query route: entity join cross db ");
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 判断字段与实体是否在同一LDB
     * 实体来源主实体和关联实体
     * @param fieldAlias
     * @param context
     * @param dbConfigUtil
     */
    private static boolean fieldAndEntityInOneLDB(String fieldAlias,
                                                  HRComplexObjContext context,
                                                  MainEntityTypeUtil mainEntityTypeUtil,
                                                  DBConfigUtil dbConfigUtil) {
        String curEntityNumber;
        String mainEntityNumber = context.getEntityNumber();
        // The alias-to-number map is rebuilt on every call, once for each side of each condition.
        Map<String, String> relEntityMap = context.getJoinRelationList().stream().collect(Collectors.toMap(HRComplexObjJoinRelation::getRelEntityAlias, HRComplexObjJoinRelation::getRelEntityNumber));
        String relEntityNumber = FieldFullPathParseUtil.getFieldEntityNumber(relEntityMap, fieldAlias);
        // An alias whose prefix does not resolve to a join entity is treated as a main-entity
        // field and kept whole. Otherwise the first segment is stripped before walking the join
        // entity.
        if (HRStringUtils.isEmpty(relEntityNumber)) {
            // 主实体的字段
            curEntityNumber = mainEntityNumber;
        } else {
            curEntityNumber = relEntityNumber;
            String[] fieldAliasArr = fieldAlias.split("\\.");
            String relEntityAlias = fieldAliasArr[0];
            fieldAlias = fieldAlias.replaceFirst(relEntityAlias + "\\.", "");
        }
        MainEntityType entityType = mainEntityTypeUtil.getMainEntityType(curEntityNumber);
        return entityFieldInOneLDB(entityType, fieldAlias, dbConfigUtil);
    }

    /**
     * 递归判断实体与实体中的字段是否在同一LDB
     * @param dynamicObjectType
     * @param fieldName
     * @param dbConfigUtil
     */
    private static boolean entityFieldInOneLDB(DynamicObjectType dynamicObjectType,
                                                 String fieldName,
                                               DBConfigUtil dbConfigUtil) {
        // Ends the recursion: once the path is used up, every level checked so far shared a
        // logical database.
        if (HRStringUtils.isEmpty(fieldName)) {
            return true;
        }
        String[] fieldAliasArr = fieldName.split("\\.");
        DynamicProperty property = dynamicObjectType.getProperty(fieldAliasArr[0]);
        // Only complex properties, such as basedata, lead to another type and so to another route.
        // A simple field, or an unknown name, ends the walk with true.
        if (property instanceof DynamicComplexProperty) {
            DynamicObjectType complexPropertyType = ((DynamicComplexProperty) property).getDynamicComplexPropertyType();
            String dbRouteKey = complexPropertyType.getDBRouteKey();
            String mainDbRouteKey = dynamicObjectType.getDBRouteKey();
            // Different route keys are still accepted when both resolve to the same sharing id. A
            // mismatch at any level returns false at once.
            if (!mainDbRouteKey.equals(dbRouteKey)) {
                if (!dbConfigUtil.getDBConfigSharingId(mainDbRouteKey).equals(
                        dbConfigUtil.getDBConfigSharingId(dbRouteKey))) {
                    return false;
                }
            }
            fieldName = fieldName.replaceFirst(fieldAliasArr[0] + "\\.", "");
            return entityFieldInOneLDB(complexPropertyType, fieldName, dbConfigUtil);
        } else {
            return true;
        }
    }

    /**
     * 判断两个实体编码是否在一个LDB
     *
     * @param entityNumberA
     * @param entityNumberB
     * @param mainEntityTypeUtil
     * @param dbConfigUtil
     */
    public static boolean inOneLDB(String entityNumberA, String entityNumberB,
                            MainEntityTypeUtil mainEntityTypeUtil,
                            DBConfigUtil dbConfigUtil) {
        // Checked from cheapest to most costly: the same entity number, then the same route key,
        // then the same sharing id through DBConfigUtil. Only the last step may query the database
        // configuration.
        if (entityNumberA.equals(entityNumberB)) {
            return true;
        }
        String dbRouteKeyA = mainEntityTypeUtil.getMainEntityType(entityNumberA).getDBRouteKey();
        String dbRouteKeyB = mainEntityTypeUtil.getMainEntityType(entityNumberB).getDBRouteKey();
        if (dbRouteKeyA.equals(dbRouteKeyB)) {
            return true;
        }
        String dbSchemaA = dbConfigUtil.getDBConfigSharingId(dbRouteKeyA);
        String dbSchemaB = dbConfigUtil.getDBConfigSharingId(dbRouteKeyB);
        return dbSchemaA.equals(dbSchemaB);
    }


    private static boolean isDiffDbRoute(HRComplexObjContext context, MainEntityTypeUtil mainEntityTypeUtil, DBConfigUtil dbConfigUtil) {
        if (context.getVirtualEntity()) {
            // 虚拟实体不判断路由
            return false;
        }
        if (CollectionUtils.isEmpty(context.getJoinRelationList())) {
            // 无关联表
            return false;
        }
        String mainEntityNumber = context.getEntityNumber();
        for (HRComplexObjJoinRelation joinRelation : context.getJoinRelationList()) {
            String relEntityNumber = joinRelation.getRelEntityNumber();

            // Any single join entity outside the main entity's logical database forces algorithm
            // X.
            boolean inOneLDB = inOneLDB(mainEntityNumber, relEntityNumber,
                    mainEntityTypeUtil, dbConfigUtil);
            if (!inOneLDB) {
                return true;
            }
        }
        return false;
    }

    /**
     * 暂不支持，含有分录字段的关联
     *
     * @param context
     */
    private static boolean joinRelationExistsEntry(HRComplexObjContext context) {
        // 包含子表条件
        for (HRComplexObjJoinRelation joinRelation : context.getJoinRelationList()) {
            // JoinExprUtil decides whether a join condition references entry fields. The first
            // join that does forces algorithm X.
            if (JoinExprUtil.conditionContainEntrySplit(joinRelation)) {
                LOGGER.info("complexobj query route: join condition exists entry");
                return true;
            }
        }
        return false;
    }

    /**
     * 获取字段的实际属性
     *
     * @param entityType
     * @param originField
     */
    private static IDataEntityProperty getFieldRealProperty(DynamicObjectType entityType, String originField, MainEntityTypeUtil mainEntityTypeUtil) {
        String[] split = originField.split("\\.");
        // Paths longer than 5 segments resolve to null, and callers treat that as not found. A
        // single segment is looked up directly on the header type.
        if (!(1 <= split.length && split.length <= 5)) {
            return null;
        } else if (split.length == 1) {
            // 单据头 字段
            return entityType.getProperty(split[0]);
        }

        // 分录字段
        DynamicProperty property = entityType.getProperty(split[0]);
        // Entry and sub-entry prefixes are stripped the same way as in sortFieldNeedSync, and the
        // rest resolves against the row type.
        if (property instanceof EntryProp) {
            DynamicObjectType entryProp = ((EntryProp) property).getDynamicCollectionItemPropertyType();
            originField = originField.replaceFirst(split[0] + "\\.", "");
            if (split.length >= 3) {
                DynamicProperty tempProp = entryProp.getProperty(split[1]);
                if (tempProp instanceof SubEntryProp) {
                    entryProp = ((SubEntryProp) tempProp).getDynamicCollectionItemPropertyType();
                    originField = originField.replaceFirst(split[1] + "\\.", "");
                }
            }
            return getFieldRealProperty(entryProp, originField, mainEntityTypeUtil);
        }

        // Basedata is followed into its base entity's main type, looked up by base entity id, not
        // into the embedded complex type. This lets privacy flags be read from the real entity.
        if (property instanceof BasedataProp) {
            BasedataProp basedataProp = (BasedataProp) property;
            String newProp = originField.replaceFirst(split[0] + "\\.", "");
            return getFieldRealProperty(mainEntityTypeUtil.getMainEntityType(basedataProp.getBaseEntityId()), newProp, mainEntityTypeUtil);
        }

        // Any other multi-segment prefix resolves to the first-segment property itself, ignoring
        // the remaining segments.
        return property;
    }

    /**
     * 是否存在计算字段的过滤条件
     * @param context
     */
    private static boolean hasCalFieldQFilter(HRComplexObjContext context) {
        // 计算字段、 条件字段
        Map<String, HRComplexObjFieldInfo> calFieldInfoMap = context.getComplexObjFieldInfoList().stream()
                .filter(field -> "2".equals(field.getFieldType()) || "3".equals(field.getFieldType()))
                .collect(Collectors.toMap(HRComplexObjFieldInfo::getAlias, Function.identity(), (x, y) -> y));
        List<QFilter> qFilterList = context.getQfilterList();
        for (QFilter filter : qFilterList) {
            // A filter matches when its own property, or the property of any nest returned by
            // getNests(true), names a field of type "2" or "3". On duplicate aliases, the map
            // built above keeps the later field.
            String property = filter.getProperty();
            HRComplexObjFieldInfo fieldInfo = calFieldInfoMap.get(property);
            if (fieldInfo != null) {
                return true;
            }
            List<QFilter.QFilterNest> nests = filter.getNests(true);
            if (!nests.isEmpty()) {
                for (QFilter.QFilterNest nest : nests) {
                    QFilter nestFilter = nest.getFilter();
                    if (calFieldInfoMap.get(nestFilter.getProperty()) != null) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 是否存在插件字段的过滤条件
     * @param context
     */
    private static boolean hasPluginFieldQFilter(HRComplexObjContext context) {
        // Same matching as hasCalFieldQFilter, but only for fields of type "4".
        Map<String, HRComplexObjFieldInfo> pluginFieldInfoMap = context.getComplexObjFieldInfoList().stream()
                .filter(field -> "4".equals(field.getFieldType()))
                .collect(Collectors.toMap(HRComplexObjFieldInfo::getAlias, Function.identity(), (x, y) -> y));
        List<QFilter> qFilterList = context.getQfilterList();
        for (QFilter filter : qFilterList) {
            String property = filter.getProperty();
            HRComplexObjFieldInfo fieldInfo = pluginFieldInfoMap.get(property);
            if (fieldInfo != null) {
                return true;
            }
            List<QFilter.QFilterNest> nests = filter.getNests(true);
            if (!nests.isEmpty()) {
                for (QFilter.QFilterNest nest : nests) {
                    QFilter nestFilter = nest.getFilter();
                    if (pluginFieldInfoMap.get(nestFilter.getProperty()) != null) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 是否存在字段等于字段的过滤条件
     *
     * @param context
     */
    private static boolean hasFieldEqualsFieldQFilter(HRComplexObjContext context) {
        List<QFilter> qFilterList = context.getQfilterList();
        for (QFilter filter : qFilterList) {
            // ComplexObjQFilterUtils decides what counts as a field-equals-field filter. The first
            // matching filter forces algorithm X.
            if (ComplexObjQFilterUtils.fieldEqualsQFilterCheck(filter)) {
                return true;
            }
        }

        return false;
    }


}
