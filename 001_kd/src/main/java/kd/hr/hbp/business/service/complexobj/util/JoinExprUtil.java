/*
 * Parses the join conditions of a complex-object relation into per-row join details. Each side of
 * a condition is resolved against entity metadata to the table that really stores it: the main,
 * entry, sub-entry, multi-language or split table. The relation is marked joinable when any row
 * links two main-table fields. conditionTrans drives the work through parseJoinItem, which calls
 * genJoinFieldDetail; genJoinFieldDetail and setMulOrGroupProp call each other to walk the entry
 * and sub-entry segments of a dotted path. Each public parse creates one MainEntityTypeUtil so
 * entity metadata is cached across rows. The class also checks and parses {ts'...'} date literals.
 */
package kd.hr.hbp.business.service.complexobj.util;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.hr.hbp.business.service.complexobj.model.EntityFieldInfo;
import kd.hr.hbp.business.service.complexobj.model.JoinConditionRowDetail;
import kd.hr.hbp.business.service.complexobj.model.JoinEntityRelation;
import kd.hr.hbp.business.service.complexobj.model.JoinFieldDetail;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.HRComplexObjConditionRow;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 复杂实体Join表达式解析工具类
 *
 */
public class JoinExprUtil {

    /**
     * 判断复杂实体关系的连接条件是否包含有分录字段
     *
     * @param anObjJoinRelation 复杂实体实体关系关联对象
     * @return true-连接条件中包含有分录字段，否则false
     */
    public static boolean conditionContainEntrySplit(HRComplexObjJoinRelation anObjJoinRelation) {
        // 判断复杂实体关系中的连接条件是是否存在分录字段
        MainEntityTypeUtil mainEntityTypeUtil = new MainEntityTypeUtil();
        DynamicProperty property;
        DynamicProperty rightProp;
        // Stops at the first side that resolves to an entry property. A right side is checked only
        // when it is a field, so a non-field right side is never resolved. An empty condition list
        // yields false.
        for (HRComplexObjConditionRow row : anObjJoinRelation.getCondition()) {
            property = getDynamicProperty(anObjJoinRelation, row.getLeftItem(), mainEntityTypeUtil);
            if (property instanceof EntryProp) {
                return true;
            }
            if (row.isRightFieldItem()) {
                rightProp = getDynamicProperty(anObjJoinRelation, row.getRightItem(),
                    mainEntityTypeUtil);
                if (rightProp instanceof EntryProp) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 获取字段属性
     *
     * @param anObjJoinRelation 复杂实体实体关系关联对象
     * @param leftItem          左侧字段
     * @param mainEntityTypeUtil 实体缓存工具类
     */
    private static DynamicProperty getDynamicProperty(HRComplexObjJoinRelation anObjJoinRelation, String leftItem,
            MainEntityTypeUtil mainEntityTypeUtil) {
        // Uses the related entity when the path's first segment equals the relation's
        // related-entity alias, and strips that alias; otherwise the whole path is looked up on
        // the relation's own entity. Example: with alias r, "r.entryentity.name" is looked up as
        // "entryentity.name" on the related entity.
        String originField = leftItem;
        // 判断左侧属性是源实体还是关联实体
        String[] fieldAliasArr = leftItem.split("\\.");
        String firstField = fieldAliasArr[0];
        String entityNumber = anObjJoinRelation.getEntityNumber();
        if (anObjJoinRelation.getRelEntityAlias().equals(firstField)) {
            entityNumber = anObjJoinRelation.getRelEntityNumber();
            originField = originField.replaceFirst(firstField + "\\.", "");
        }
        // 获取字段属性
        MainEntityType entityType = mainEntityTypeUtil.getMainEntityType(entityNumber);
        fieldAliasArr = originField.split("\\.");
        // Tries the full path first, then falls back to the first segment alone, so a path into an
        // entry resolves to the entry property itself, which the EntryProp checks in the caller
        // rely on.
        DynamicProperty property = entityType.getProperty(originField);
        if (property == null) {
            property = entityType.getProperty(fieldAliasArr[0]);
        }
        return property;
    }


    /**
     * join表达式转换, 同时设置可join状态
     *
     * @param mainEntityNumber  主实体编号
     * @param anObjJoinRelation 复杂实体实体关系关联对象
     * @param relEntityMap      join表达式字段主实体和关联实体映射
     * @param entityFieldInfoMap 实体字段信息Map
     * @return Join 实体关系
     */
    public static JoinEntityRelation conditionTrans(String mainEntityNumber, HRComplexObjJoinRelation anObjJoinRelation,
         Map<String, String> relEntityMap, Map<String, EntityFieldInfo> entityFieldInfoMap) {
        // 1. 创建对应实体的join关系对象
        JoinEntityRelation jiner = new JoinEntityRelation(anObjJoinRelation);
        // 2. 分析判断是否可用于join
        List<HRComplexObjConditionRow> conditions = jiner.getJoinRelation().getCondition();
        // 3. 处理每个关联条件， 整理对主辅分录等等信息
        List<JoinConditionRowDetail> joinRowList = new ArrayList<>(conditions.size());
        MainEntityTypeUtil mainEntityTypeUtil = new MainEntityTypeUtil();
        for (HRComplexObjConditionRow condition : conditions) {
            JoinConditionRowDetail joinConditionRowDetail = new JoinConditionRowDetail(condition);
            JoinFieldDetail leftJoinFieldDetail;
            JoinFieldDetail rightJoinFieldDetail;
            // Both sides are parsed against the relation's own entity by default. It switches to
            // the main entity only when the left item has the main entity number as prefix and the
            // relation belongs to another entity. The right side reuses whichever type was chosen,
            // and the shared cache makes fetching it per row cheap.
            MainEntityType mainEntityType = mainEntityTypeUtil.getMainEntityType(anObjJoinRelation.getEntityNumber());
            String leftItem = condition.getLeftItem();
            // join定义判断左侧属性是否为源实体字段
            if (leftItem.startsWith(mainEntityNumber + ".") && !mainEntityNumber.equals(
                anObjJoinRelation.getEntityNumber())) {
                mainEntityType = mainEntityTypeUtil.getMainEntityType(mainEntityNumber);
            }
            // join条件左侧主实体字段属性解析
            leftJoinFieldDetail = parseJoinItem(leftItem, relEntityMap, mainEntityType, entityFieldInfoMap,
                mainEntityTypeUtil);
            joinConditionRowDetail.setLeftField(leftJoinFieldDetail);
            // 关联条件右侧是否是字段， 如果是则代表可以join
            if (condition.isRightFieldItem()) {
                rightJoinFieldDetail =
                    parseJoinItem(condition.getRightItem(), relEntityMap, mainEntityType, entityFieldInfoMap,
                        mainEntityTypeUtil);
                joinConditionRowDetail.setRightField(rightJoinFieldDetail);
                // 表达式中的左侧属性和右侧属性都是主表字段
                // 说明是需要做join
                if (leftJoinFieldDetail.getFieldRealTable().equals(leftJoinFieldDetail.getMainTable())
                    && rightJoinFieldDetail.getFieldRealTable().equals(rightJoinFieldDetail.getMainTable())) {
                    // A row can join only when each side's real table equals its entity's main
                    // table. Any side stored in an entry, sub-entry, multi-language or split table
                    // therefore leaves canJoin false.
                    joinConditionRowDetail.setCanJoin(true);
                }
                // 判断需要join次数( -- 具体查询逻辑判断无法实现最好的规则）
                if (HRStringUtils.isNotEmpty(leftJoinFieldDetail.getSplitTable())
                    || HRStringUtils.isNotEmpty(rightJoinFieldDetail.getSplitTable())) {
                    // 左右侧分割表
                    joinConditionRowDetail.setJoinNum(4);
                } else if (HRStringUtils.isNotEmpty(leftJoinFieldDetail.getSubEntryTable())
                    || HRStringUtils.isNotEmpty(rightJoinFieldDetail.getSubEntryTable())) {
                    // 左右侧有辅分录
                    joinConditionRowDetail.setJoinNum(3);
                } else if (HRStringUtils.isNotEmpty(leftJoinFieldDetail.getEntryTable())
                    || HRStringUtils.isNotEmpty(rightJoinFieldDetail.getEntryTable())) {
                    // 左右侧有分录
                    joinConditionRowDetail.setJoinNum(2);
                } else if (HRStringUtils.isNotEmpty(leftJoinFieldDetail.getMainTable())
                    || HRStringUtils.isNotEmpty(rightJoinFieldDetail.getMainTable())) {
                    // 一对一
                    joinConditionRowDetail.setJoinNum(1);
                }
            } else {
                // A non-field right side gets 9, above the 1 to 4 ranking of the field branch: 4
                // when either side uses a split or multi-language table, then 3 for a sub-entry, 2
                // for an entry, 1 for main tables only. The checks run in that order, so a
                // sub-entry field (which also has an entry table) compared with a main field gets
                // 3.
                joinConditionRowDetail.setJoinNum(9);
            }
            joinRowList.add(joinConditionRowDetail);
        }
        jiner.setJoinRowList(joinRowList);
        // The relation is joinable when at least one row is; an empty condition list leaves it
        // false.
        boolean canJoin = false;
        // 任意一个可join即可（找到最可能查询到数据的条件）
        for (JoinConditionRowDetail row : jiner.getJoinRowList()) {
            if (row.isCanJoin()) {
                canJoin = true;
                break;
            }
        }
        jiner.setJoinAble(canJoin);
        return jiner;
    }

    /**
     * 解析join的分录或者字段
     *
     * @param exprStr            原始字段表达式信息
     * @param relEntityMap       字段主实体和关联实体映射
     * @param mainEntityType     主实体
     * @param entityFieldInfoMap 实体字段信息Map
     */
    private static JoinFieldDetail parseJoinItem(String exprStr, Map<String, String> relEntityMap,
        MainEntityType mainEntityType, Map<String, EntityFieldInfo> entityFieldInfoMap,
        MainEntityTypeUtil mainEntityTypeUtil) {
        JoinFieldDetail joinFieldDetail;
        // Field info is keyed by the full expression as written in the condition, before any
        // prefix is stripped; a missing key leaves it null.
        EntityFieldInfo fieldInfo = entityFieldInfoMap.get(exprStr);
        // 判断字段来源实体， 不存在则为主实体字段
        String relEntityNumber = FieldFullPathParseUtil.getFieldEntityNumber(relEntityMap, exprStr);
        // An empty entity number from FieldFullPathParseUtil means the field belongs to the given
        // entity type, so its entity-name prefix is stripped and no field prefix is used.
        if (HRStringUtils.isEmpty(relEntityNumber)) {
            // 主表字段
            if (exprStr.startsWith(mainEntityType.getName() + ".")) {
                exprStr = exprStr.replaceFirst(mainEntityType.getName() + "\\.", "");
            }
            // 创建字段信息对象 最后通过fieldInfo描述
            joinFieldDetail = genJoinFieldDetail(null, mainEntityType, exprStr, "");
            joinFieldDetail.setMainEntityField(true);
        } else {
            // 关联实体字段
            MainEntityType joinEntityType = mainEntityTypeUtil.getMainEntityType(relEntityNumber);
            // Otherwise the first segment is taken as the related entity's alias, removed from the
            // path and kept with a dot as the field prefix. For example, "r.name" becomes field
            // "name" with prefix "r.".
            String[] fieldAliasArr = exprStr.split("\\.");
            // 关联实体别名
            String relEntityAlias = fieldAliasArr[0];
            String fieldPrex = relEntityAlias + ".";
            // 去除关联实体别名
            String realField = exprStr.replaceFirst(relEntityAlias + "\\.", "");
            // 创建字段信息对象
            joinFieldDetail = genJoinFieldDetail(null, joinEntityType, realField, fieldPrex);
            joinFieldDetail.setMainEntityField(false);
        }
        joinFieldDetail.setFieldInfo(fieldInfo);
        return joinFieldDetail;
    }

    /**
     * 生成关联表单字段封装对象
     *
     * @param joinFieldDetail    复杂实体关联字段对象
     * @param dynamicObjectType  字段对应实体
     * @param originField        字段全路径名称
     * @param fieldPrex          前缀
     */
    @ExcludeFromJacocoGeneratedReport
    private static JoinFieldDetail genJoinFieldDetail(JoinFieldDetail joinFieldDetail,
        DynamicObjectType dynamicObjectType, String originField, String fieldPrex) {
        // Looks up the full path, falls back to its first segment, and throws a business exception
        // when neither resolves.
        DynamicProperty property;
        String[] fieldAliasArr = originField.split("\\.");
        property = dynamicObjectType.getProperty(originField);
        if (property == null) {
            property = dynamicObjectType.getProperty(fieldAliasArr[0]);
        }
        if (property == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s无法解析。", "JoinExprUtil_0", "hrmp-hbp-business"),
                originField));
        }
        // 实体主表及主键
        String mainTable = dynamicObjectType.getAlias();
        String mainTablePk = dynamicObjectType.getPrimaryKey().getAlias();
        // Only the outermost call, which gets a null detail, records the main table and key. On
        // recursion into entries they keep the top entity's values while the real table below is
        // reset to the current type's alias.
        if (joinFieldDetail == null) {
            joinFieldDetail = new JoinFieldDetail();
            joinFieldDetail.setMainTable(mainTable);
            joinFieldDetail.setMainTablePk(mainTablePk);
        }
        // 默认是主表show
        joinFieldDetail.setFieldRealTable(mainTable);
        // Only simple properties are checked for privacy-center encryption; any encrypted one is
        // rejected, and other property kinds skip the check.
        if (property instanceof ISimpleProperty) {
            // 不支持隐私中心 加密字段的实体关联。
            if (PrivacyCenterServiceHelper.isEncryptField(property)){
                throw new KDBizException(
                    String.format(ResManager.loadKDString("隐私中心字段不可用于实体关联：%s", "JoinExprUtil_1", "hrmp-hbp-business"),
                        originField));
            }
        }
        // 判断是否分录属性
        return setMulOrGroupProp(property, originField, joinFieldDetail, mainTable, fieldPrex);
    }

    /**
     * 判断是否分录属性
     */
    @ExcludeFromJacocoGeneratedReport
    private static JoinFieldDetail setMulOrGroupProp(DynamicProperty property, String originField,
        JoinFieldDetail joinFieldDetail, String mainTable, String fieldPrex) {
        // For an entry property the first path segment is dropped and the entry's table becomes
        // the real table. If the next segment is a sub-entry, it is dropped too and the
        // sub-entry's table overrides the entry's. The rest of the path is then resolved
        // recursively on that type; for example "entryentity.subentry.name" ends with "name"
        // looked up on the sub-entry type.
        if (property instanceof EntryProp) {
            String[] split = originField.split("\\.");
            DynamicObjectType entryProp = ((EntryProp)property).getDynamicCollectionItemPropertyType();
            originField = originField.replaceFirst(split[0] + "\\.", "");
            // 定位分录
            joinFieldDetail.setEntryTable(entryProp.getAlias());
            joinFieldDetail.setEntryTablePk(entryProp.getPrimaryKey().getAlias());
            joinFieldDetail.setFieldRealTable(entryProp.getAlias());
            if (split.length >= 2) {
                DynamicProperty tempProp = entryProp.getProperty(split[1]);
                if (tempProp instanceof SubEntryProp) {
                    entryProp = ((SubEntryProp)tempProp).getDynamicCollectionItemPropertyType();
                    originField = originField.replaceFirst(split[1] + "\\.", "");
                    // 定位辅分录，覆盖主分录show, where
                    joinFieldDetail.setSubEntryTable(entryProp.getAlias());
                    joinFieldDetail.setSubEntryTablePk(entryProp.getPrimaryKey().getAlias());
                    joinFieldDetail.setFieldRealTable(entryProp.getAlias());
                }
            }
            // 递归解析
            return genJoinFieldDetail(joinFieldDetail, entryProp, originField, fieldPrex);
        }
        // 判断是否多语言字段
        if (property instanceof MuliLangTextProp) {
            // The mainTable here is the table of the type being resolved, which is the entry or
            // sub-entry table after recursion. A multi-language entry field therefore gets the
            // entry alias plus "_L" as its split table.
            joinFieldDetail.setMulangField(true);
            // 存在多语言字段， 拼接语言表
            joinFieldDetail.setSplitTable(mainTable + "_L");
            joinFieldDetail.setFieldRealTable(mainTable + "_L");
        } else {
            // 判断是否是拆分字段
            String tableGroup = property.getTableGroup();
            // A field with a table group lives in a split table named after the current table and
            // the group, e.g. table T with group G gives T_G.
            if (HRStringUtils.isNotEmpty(tableGroup)) {
                String splitTable = mainTable + "_" + tableGroup;
                joinFieldDetail.setSplitTable(splitTable);
                joinFieldDetail.setFieldRealTable(splitTable);
            }
        }
        return joinFieldDetail;
    }

    /**
     * 表达式是否是日期字段
     */
    public static boolean isDateExpr(String itemVal) {
        // Only the wrapper is checked, not the text between the quotes, so exprToDate may still
        // fail to parse a value that passes here.
        if (HRStringUtils.isEmpty(itemVal)) {
            return false;
        }
        return itemVal.startsWith("{ts'") && itemVal.endsWith("'}");
    }

    /**
     * 日期表达式转换为日期
     * {ts'1992-09-03 00:00:00'}
     */
    @ExcludeFromJacocoGeneratedReport
    public static Date exprToDate(String itemVal) throws ParseException {
        if (!isDateExpr(itemVal)) {
            return null;
        }
        // Takes the text from index 4, right after {ts', up to the first '}, so "{ts'X'}" yields
        // "X". A ParseException from the parser passes to the caller.
        String dataStr = itemVal.substring(4, itemVal.indexOf("'}"));
        return HRDateTimeUtils.parseDate(dataStr);
    }

}
