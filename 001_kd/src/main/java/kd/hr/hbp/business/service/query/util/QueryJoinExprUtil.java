/*
 * Analyses the join conditions of a query entity's join relation, row by row. For each condition,
 * conditionTrans resolves the left item and, when the right item is a field, the right item too.
 * It records the table each side is stored in and rates how deep that storage is.
 * genJoinFieldDetail and setMulOrGroupProp walk recursively from an entity into its entry and
 * sub-entry types, recording each table and primary key. The relation counts as joinable when at
 * least one row joins two main-table fields.
 */
package kd.hr.hbp.business.service.query.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QSConditionRow;
import kd.bos.entity.mulentities.QuerySourceJoinRelation;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.hr.hbp.business.service.complexobj.util.FieldFullPathParseUtil;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.business.service.query.ksql.QueryField;
import kd.hr.hbp.business.service.query.model.QueryJoinConditionRowDetail;
import kd.hr.hbp.business.service.query.model.QueryJoinEntityRelation;
import kd.hr.hbp.business.service.query.model.QueryJoinFieldDetail;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @descripion 查询实体关联条件解析
 */
public class QueryJoinExprUtil {

    /**
     * 解析关联关系的条件，计算每行条件的关联方式
     *
     * @param queryEntityType
     * @param joinRelation
     * @param relEntityMap
     * @param queryFields
     * @return
     */
    public static QueryJoinEntityRelation conditionTrans(QueryEntityType queryEntityType, QuerySourceJoinRelation joinRelation,
        Map<String, String> relEntityMap, List<QueryField> queryFields) {

        // Collectors.toMap throws IllegalStateException when two query fields share an alias.
        Map<String, QueryField> queryFieldMap =
            queryFields.stream().collect(Collectors.toMap(QueryField::getAlias, Function.identity()));
        QueryJoinEntityRelation joinEntityRelation = new QueryJoinEntityRelation(joinRelation);
        List<QSConditionRow> conditions = joinRelation.getCondition();
        List<QueryJoinConditionRowDetail> joinRowList = new ArrayList<>(conditions.size());
        MainEntityTypeUtil mainEntityTypeUtil = new MainEntityTypeUtil();
        for (QSConditionRow condition : conditions) {
            QueryJoinConditionRowDetail joinConditionRowDetail = new QueryJoinConditionRowDetail(condition);
            // Every row is resolved against the join relation's own entity, which gives the left
            // side's default entity.
            MainEntityType mainEntityType = mainEntityTypeUtil.getMainEntityType(joinRelation.getEntityNumber());
            QueryJoinFieldDetail leftJoinFieldDetail =
                parseJoinItem(condition.getLeftItem().toString(), relEntityMap, mainEntityType, mainEntityTypeUtil, queryFieldMap);
            joinConditionRowDetail.setLeftField(leftJoinFieldDetail);

            String rightItem = condition.getRightItem().toString();

            // Right items that are quoted literals or unknown names are treated as variables and
            // never parsed as fields.
            if (itemIsField(queryEntityType, rightItem)) {
                QueryJoinFieldDetail rightJoinFieldDetail =
                    parseJoinItem(rightItem, relEntityMap, mainEntityType, mainEntityTypeUtil, queryFieldMap);
                joinConditionRowDetail.setRightField(rightJoinFieldDetail);

                // A row can join directly only when both sides are stored in their entity's main
                // table, that is, none of them is in an entry, sub-entry, split or "_L" table.
                if (leftJoinFieldDetail.getFieldRealTable().equals(leftJoinFieldDetail.getMainTable())
                        && rightJoinFieldDetail.getFieldRealTable().equals(rightJoinFieldDetail.getMainTable())) {
                    joinConditionRowDetail.setCanJoin(true);
                }

                // 任一侧字段在分表（含多语言表）上
                if (HRStringUtils.isNotEmpty(leftJoinFieldDetail.getSplitTable())
                        || HRStringUtils.isNotEmpty(rightJoinFieldDetail.getSplitTable())) {
                    // The checks run in order, so the deepest storage of either side wins. For
                    // example, a left field in an entry table with a right field in a main table
                    // gives 2, while any split or multi-language table gives 4.
                    joinConditionRowDetail.setJoinNum(4);
                }
                // 任一侧字段在子分录上
                else if (HRStringUtils.isNotEmpty(leftJoinFieldDetail.getSubEntryTable()) || HRStringUtils.isNotEmpty(rightJoinFieldDetail.getSubEntryTable())) {
                    joinConditionRowDetail.setJoinNum(3);
                } else if (HRStringUtils.isNotEmpty(leftJoinFieldDetail.getEntryTable()) || HRStringUtils.isNotEmpty(rightJoinFieldDetail.getEntryTable())) {
                    joinConditionRowDetail.setJoinNum(2);
                } else if (HRStringUtils.isNotEmpty(leftJoinFieldDetail.getMainTable()) || HRStringUtils.isNotEmpty(rightJoinFieldDetail.getMainTable())) {
                    joinConditionRowDetail.setJoinNum(1);
                }

            } else {
                // 右侧是变量
                joinConditionRowDetail.setJoinNum(9);
            }
            joinRowList.add(joinConditionRowDetail);
        }
        joinEntityRelation.setJoinRowList(joinRowList);

        boolean canJoin = false;
        // One directly joinable row is enough to mark the whole relation joinable.
        for (QueryJoinConditionRowDetail detail : joinEntityRelation.getJoinRowList()) {
            if (detail.isCanJoin()) {
                canJoin = true;
                break;
            }
        }

        joinEntityRelation.setJoinAble(canJoin);

        return joinEntityRelation;
    }

    /**
     * Decides whether a join item names a field. A blank string or a quoted literal such as 'abc'
     * is not a field. "je.name" is a field when je is a join entity alias. Otherwise the first
     * segment must be a property of the edit entity.
     */
    public static boolean itemIsField(QueryEntityType queryEntityType, String exprStr) {
        if (HRStringUtils.isEmpty(exprStr)) {
            return false;
        }

        if (exprStr.startsWith("'") && exprStr.endsWith("'")) {
            return false;
        }

        String[] exprArr = exprStr.split("\\.");
        String firstStr = exprArr[0];

        for (JoinEntity joinEntity : queryEntityType.getJoinEntitys()) {
            if (joinEntity.getAlias().equals(firstStr)) {
                return true;
            }
        }
        // 剩余一种情况就是匹配编辑主实体
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(queryEntityType.getEditEntityName());
        DynamicProperty property = mainEntityType.getProperty(firstStr);
        if (property != null) {
            return true;
        }

        return false;
    }

    private static QueryJoinFieldDetail parseJoinItem(String exprStr, Map<String, String> relEntityMap, MainEntityType mainEntityType,
        MainEntityTypeUtil mainEntityTypeUtil, Map<String, QueryField> queryFieldMap) {
        // An empty entity number means the item belongs to the relation's own entity, with no
        // prefix.
        String relEntityNumber = FieldFullPathParseUtil.getFieldEntityNumber(relEntityMap, exprStr);
        QueryJoinFieldDetail joinFieldDetail;
        if (HRStringUtils.isEmpty(relEntityNumber)) {
            joinFieldDetail = genJoinFieldDetail(null, mainEntityType, exprStr, "");
            joinFieldDetail.setMainEntityField(true);
        } else {
            MainEntityType joinEntityType = mainEntityTypeUtil.getMainEntityType(relEntityNumber);
            String[] fieldAliasArr = exprStr.split("\\.");
            String relEntityAlias = fieldAliasArr[0];
            String fieldPrex = relEntityAlias + ".";
            // For example, "je.entry.name" becomes field "entry.name" on je's entity, with prefix
            // "je.".
            String realField = exprStr.replaceFirst(relEntityAlias + "\\.", "");
            joinFieldDetail = genJoinFieldDetail(null, joinEntityType, realField, fieldPrex);
            joinFieldDetail.setMainEntityField(false);
        }
        // The query field is null when the item is not among the query field aliases.
        QueryField queryField = queryFieldMap.get(exprStr);
        joinFieldDetail.setFieldInfo(queryField);
        return joinFieldDetail;
    }

    /**
     * Resolves originField on the given type, first as a whole path and then by its first segment.
     * A field that cannot be resolved, or an encrypted simple field, raises KDBizException.
     */
    @ExcludeFromJacocoGeneratedReport
    private static QueryJoinFieldDetail genJoinFieldDetail(QueryJoinFieldDetail joinFieldDetail,
        DynamicObjectType dynamicObjectType, String originField, String fieldPrex) {

        String[] fieldAliasArr = originField.split("\\.");
        DynamicProperty property = dynamicObjectType.getProperty(originField);
        if (property == null) {
            property = dynamicObjectType.getProperty(fieldAliasArr[0]);
        }
        if (property == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s无法解析。", "JoinExprUtil_0", "hrmp-hbp-business", new Object[0]),
                originField));
        }
        String mainTable = dynamicObjectType.getAlias();
        String mainTablePk = dynamicObjectType.getPrimaryKey().getAlias();

        // Main table and primary key are set only on the first call; recursive calls pass the
        // existing detail, so the outer entity's main table is kept while fieldRealTable is
        // overwritten at each level.
        if (joinFieldDetail == null) {
            joinFieldDetail = new QueryJoinFieldDetail();
            joinFieldDetail.setMainTable(mainTable);
            joinFieldDetail.setMainTablePk(mainTablePk);
        }
        joinFieldDetail.setFieldRealTable(mainTable);

        if (property instanceof ISimpleProperty) {
            // 加密字段不可用于实体关联
            if (PrivacyCenterServiceHelper.isEncryptField(property)) {
                throw new KDBizException(String.format(ResManager.loadKDString("隐私中心字段不可用于实体关联：%s", "JoinExprUtil_1", "hrmp-hbp-business", new Object[0]),
                    originField));
            }
        }

        // 如果出现多语言 分录 分表 则需要临时表取自表
        return QueryJoinExprUtil.setMulOrGroupProp(property, originField, joinFieldDetail, mainTable, fieldPrex);
    }

    /**
     * 设置分录 分表和多语言的数据
     * 
     * @param property 字段属性
     * @param originField 原始字段
     * @param joinFieldDetail 待组织数据的joinFieldDetail
     * @param mainTable 主表
     * @param fieldPrex 字段的前缀，用于匹配多实体字段
     * @return QueryJoinFieldDetail
     */
    @ExcludeFromJacocoGeneratedReport
    private static QueryJoinFieldDetail setMulOrGroupProp(DynamicProperty property, String originField,
        QueryJoinFieldDetail joinFieldDetail, String mainTable, String fieldPrex) {
        // For "entry.sub.name", the entry table and its key are recorded. If sub is a sub-entry,
        // its table and key are recorded and it is stripped too. The method then recurses with
        // "name" on the innermost type.
        if (property instanceof EntryProp) {
            String[] split = originField.split("\\.");
            DynamicObjectType entryProp = ((EntryProp)property).getDynamicCollectionItemPropertyType();
            originField = originField.replaceFirst(split[0] + "\\.", "");
            joinFieldDetail.setEntryTable(entryProp.getAlias());
            joinFieldDetail.setEntryTablePk(entryProp.getPrimaryKey().getAlias());
            joinFieldDetail.setFieldRealTable(entryProp.getAlias());

            // Only the second segment is checked for a sub-entry; deeper nesting is left to the
            // recursive call.
            if (split.length >= 2) {
                DynamicProperty tempProp = entryProp.getProperty(split[1]);
                if (tempProp instanceof SubEntryProp) {
                    entryProp = ((SubEntryProp)tempProp).getDynamicCollectionItemPropertyType();
                    originField = originField.replaceFirst(split[1] + "\\.", "");
                    joinFieldDetail.setSubEntryTable(entryProp.getAlias());
                    joinFieldDetail.setSubEntryTablePk(entryProp.getPrimaryKey().getAlias());
                    joinFieldDetail.setFieldRealTable(entryProp.getAlias());
                }
            }
            return genJoinFieldDetail(joinFieldDetail, entryProp, originField, fieldPrex);
        } else if (property instanceof MuliLangTextProp) {
            joinFieldDetail.setMulangField(true);
            // Here mainTable is the alias of the type being resolved, so a multi-language field
            // inside an entry uses that entry's "_L" table.
            joinFieldDetail.setSplitTable(mainTable + "_L");
            joinFieldDetail.setFieldRealTable(mainTable + "_L");
        } else {
            String tableGroup = property.getTableGroup();
            if (HRStringUtils.isNotEmpty(tableGroup)) {
                // For example, table alias t_a with table group g gives split table t_a_g, which
                // becomes the field's real table.
                String splitTable = mainTable + "_" + tableGroup;
                joinFieldDetail.setSplitTable(splitTable);
                joinFieldDetail.setFieldRealTable(splitTable);
            }
        }

        return joinFieldDetail;
    }

}
