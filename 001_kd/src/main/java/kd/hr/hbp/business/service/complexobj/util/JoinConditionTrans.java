/*
 * Rewrites the join relations held by an HRComplexObjContext so that conditions and filters that
 * reach through multi-base-data fields become explicit joins. The public resetJoinCondition runs
 * four passes in a fixed order. First it swaps field-to-field rows so the related-entity field
 * sits on the right. Then it splits relations whose field comparisons go through base data into
 * chains of joins under generated joinbd_N aliases, moves filter rows to the relation that owns
 * their alias, and rewrites the remaining base-data filters through QFilter. The alias-to-entity
 * map built at the start is shared by every pass and grows as aliases are generated, and aliasIdx
 * keeps those aliases distinct across calls on one instance. Condition rows are edited in place,
 * so the same row objects move between relations.
 */
package kd.hr.hbp.business.service.complexobj.util;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.complexobj.model.ComplexJoinBo;
import kd.hr.hbp.business.service.complexobj.model.JoinConditionRowItem;
import kd.hr.hbp.business.service.complexobj.model.Tuple2;
import kd.hr.hbp.business.service.query.util.QFilterUtilHR;
import kd.hr.hbp.business.servicehelper.HREntityHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.HRComplexObjConditionRow;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;
import kd.hr.hbp.common.model.complexobj.QUnknownValue;
import kd.hr.hbp.common.model.query.vo.NestedBasicDataPropertyVO;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 转换复杂对象的关联条件，将关联条件及过滤条件中的多基础资料字段拆解为额外的关联关系
 */
public class JoinConditionTrans {
    private static final Log LOGGER = LogFactory.getLog(JoinConditionTrans.class);
    /**
     * Supplies the MainEntityType metadata used to look up properties by entity number, and is
     * passed on to the path and filter helpers.
     */
    private final MainEntityTypeUtil mainEntityTypeUtil;
    /**
     * Context whose join relation list is read and replaced; its entity number stands for the main
     * entity whenever a path does not start with a related alias.
     */
    private final HRComplexObjContext complexObjCont;
    /**
     * Suffix source for generated aliases: each generated join takes "joinbd_" plus the current
     * value and advances it, so the first is joinbd_0 and the next joinbd_1. It is never reset, so
     * aliases stay distinct across repeated calls on the same instance.
     */
    private int aliasIdx = 0;

    /**
     * Keeps the given context and creates its own MainEntityTypeUtil; nothing is read until
     * resetJoinCondition is called.
     */
    public JoinConditionTrans(HRComplexObjContext complexObjCont) {
        this.complexObjCont = complexObjCont;
        this.mainEntityTypeUtil = new MainEntityTypeUtil();
    }

    /**
     * Runs the passes in order on the context's relations. Each later pass re-reads
     * getJoinRelationList, so the filter passes see the list installed by the splitting pass
     * rather than the original one.
     */
    public void resetJoinCondition() {
        // Maps each related alias to its entity number. Collectors.toMap throws
        // IllegalStateException when two relations share a related alias, so aliases must be
        // unique on entry. Later passes add generated aliases to this same map.
        Map<String, String> relEntityMap = this.complexObjCont.getJoinRelationList().stream().collect(Collectors.toMap(HRComplexObjJoinRelation::getRelEntityAlias, HRComplexObjJoinRelation::getRelEntityNumber));
        // Must come first: the splitting pass and its helpers take the right item of a
        // field-to-field row as the related-entity side.
        adjustCondition(this.complexObjCont.getJoinRelationList(), relEntityMap);
        resetJoinCondition(relEntityMap, this.complexObjCont.getJoinRelationList());
        // Runs after the split, so filter rows carried into generated relations are redistributed
        // as well.
        resetRelEntityFilter(relEntityMap, this.complexObjCont.getJoinRelationList());
        // Last pass: only filter rows whose left item still points through base data are rewritten
        // here.
        resetJoinFilter(relEntityMap, this.complexObjCont.getJoinRelationList());
    }

    /**
     * Moves each filter row (a row that does not compare two fields) out of a relation when its
     * left item starts with a different related alias, and appends it to the relation whose
     * related alias is that prefix. Rows on the main entity or on the relation's own alias stay.
     * Example: relation B holding "C.status" = 'A' hands the row to relation C. Throws
     * KDBizException if a prefix names an alias that no relation in the list carries.
     */
    @ExcludeFromJacocoGeneratedReport
    private static void resetRelEntityFilter(Map<String, String> relEntityMap, List<HRComplexObjJoinRelation> joinRelationList) {

        LOGGER.info("before resetRelEntityFilter : {}", joinRelationList);
        // Related alias to the rows taken from other relations, kept in encounter order.
        Map<String, List<HRComplexObjConditionRow>> filterRowMap = new HashMap<>(16);
        for (HRComplexObjJoinRelation joinRelation : joinRelationList) {
            List<HRComplexObjConditionRow> conditionRows = joinRelation.getCondition();
            // An explicit iterator lets rows be removed while walking the list; removing through
            // the list itself would fail with ConcurrentModificationException. The condition list
            // must therefore be modifiable.
            Iterator<HRComplexObjConditionRow> iterator = conditionRows.iterator();
            while (iterator.hasNext()) {
                HRComplexObjConditionRow conditionRow = iterator.next();
                if (conditionRow.isRightFieldItem()) {
                    continue;
                }
                String leftItem = conditionRow.getLeftItem();
                // Only the first path segment matters; an item without a dot yields the whole item
                // as split[0].
                String[] split = leftItem.split("\\.");
                if (relEntityMap.containsKey(split[0]) && !split[0].equals(joinRelation.getRelEntityAlias())) {
                    iterator.remove();
                    MapCacheUtil.addMapListVal(filterRowMap, split[0], conditionRow);
                }
            }
        }

        // Second walk hands each collected group to its owning relation, after that relation's
        // existing rows.
        if (!filterRowMap.isEmpty()) {
            for (HRComplexObjJoinRelation joinRelation : joinRelationList) {

                List<HRComplexObjConditionRow> filterRowList = filterRowMap.get(joinRelation.getRelEntityAlias());
                if (filterRowList != null && filterRowList.size() > 0) {
                    joinRelation.getCondition().addAll(filterRowList);
                }
                // Removing the handled alias leaves only groups that found no owner, which the
                // check below reports.
                filterRowMap.remove(joinRelation.getRelEntityAlias());
            }
        }
        LOGGER.info("after resetRelEntityFilter : {}", joinRelationList);
        // A leftover group has already been removed from its source relation and has nowhere to
        // go, so the transformation fails instead of silently losing the filter.
        if (filterRowMap.size() > 0) {
            LOGGER.info("after resetRelEntityFilter.filterRowMap : {}", filterRowMap);
            throw new KDBizException("resetRelEntityFilter fail!");
        }
    }

    /**
     * 将左为关联实体字段右面是当前实体字段的关联关系，调整字段顺序保证关联实体始终在右边，这样不用考虑左右反向的事情
     * @param joinRelationList 关联关系
     * @param relEntityMap 当前实体关联的实体
     */
    @ExcludeFromJacocoGeneratedReport
    private static void adjustCondition(List<HRComplexObjJoinRelation> joinRelationList, Map<String, String> relEntityMap) {
        // Only field-to-field rows are inspected; a null entity number means the path does not
        // start with a known related alias and is read as a main-entity field. Example: left
        // "B.id", right "number" becomes left "number", right "B.id". When both sides start with
        // related aliases the row is kept as is.
        for (HRComplexObjJoinRelation joinRelation : joinRelationList) {
            for (HRComplexObjConditionRow conditionRow : joinRelation.getCondition()) {
                if (conditionRow.isRightFieldItem()) {
                    String leftRelEntNum = FieldFullPathParseUtil.getFieldEntityNumber(relEntityMap, conditionRow.getLeftItem());
                    String rightRelEntNum = FieldFullPathParseUtil.getFieldEntityNumber(relEntityMap, conditionRow.getRightItem());
                    // Both sides on the main entity give nothing to join, so the row is rejected.
                    if (leftRelEntNum == null && rightRelEntNum == null) {
                        throw new KDBizException(ResManager.loadKDString("关联字段不能同时选择同一个实体中的字段", "JoinConditionTrans_0", "hrmp-hbp-business"));
                    }
                    if (rightRelEntNum == null) {
                        String temp = conditionRow.getLeftItem();
                        conditionRow.setLeftItem(conditionRow.getRightItem());
                        conditionRow.setRightItem(temp);
                    }
                }
            }
        }
    }

    /**
     * Replaces the context's list with one where each relation needing resolution is swapped, in
     * place, for the relations resolveRelation produces; the rest are kept as they were. Relations
     * are merged by related alias twice: once within each resolved group, then across the whole
     * new list.
     */
    private void resetJoinCondition(Map<String, String> relEntityMap, List<HRComplexObjJoinRelation>joinRelationList) {
        List<HRComplexObjJoinRelation> joinRelationListNew = new ArrayList<>(joinRelationList.size());
        for (HRComplexObjJoinRelation joinRelation : joinRelationList) {
            List<HRComplexObjJoinRelation> resolveRelationList = null;
            if (needResolveRelation(relEntityMap, joinRelation)) {
                resolveRelationList = resolveRelation(relEntityMap, joinRelation);
            }
            // A null result means no resolution was needed or there was no field-to-field row to
            // resolve; the original relation goes through unchanged.
            if (resolveRelationList == null) {
                joinRelationListNew.add(joinRelation);
            } else {
                // 拆解后的Relation列表，如果有根据RelEntityAlias重复的也要合并
                resolveRelationList = mergeByRelEntityAlias(resolveRelationList);
                joinRelationListNew.addAll(resolveRelationList);
            }
        }
        // Merge across the whole list, e.g. a copy carrying alias B from resolveRelation folds
        // into another relation already using B.
        joinRelationListNew = mergeByRelEntityAlias(joinRelationListNew);
        LOGGER.info("after resetJoinCondition : {}", joinRelationListNew);
        // From here getJoinRelationList returns this new list, which the two filter passes then
        // read.
        complexObjCont.setJoinRelationList(joinRelationListNew);
    }

    /**
     * Folds relations with the same related alias into the first one seen, appending the later
     * relations' rows to its condition list. Returns the input list itself when all aliases
     * differ. The merged relation takes the position of the last duplicate; unique relations keep
     * their relative order. Example: relations with aliases A, X, A give X followed by the first
     * A, which now holds the rows of both A relations.
     */
    private List<HRComplexObjJoinRelation> mergeByRelEntityAlias(List<HRComplexObjJoinRelation> joinRelationList) {
        long disCount = joinRelationList.stream().map(HRComplexObjJoinRelation::getRelEntityAlias).distinct().count();
        if (disCount == joinRelationList.size()) {
            return joinRelationList;
        }
        Map<String, Long> countMap = getDuplicateValues(joinRelationList);
        List<HRComplexObjJoinRelation> copyJoinRelationList = new ArrayList<>(joinRelationList.size());
        Map<String, HRComplexObjJoinRelation> relationHashMap = new HashMap<>(countMap.size());
        for (HRComplexObjJoinRelation joinRelation : joinRelationList) {
            String relEntityAlias = joinRelation.getRelEntityAlias();
            // countMap holds only duplicated aliases; it is decremented per occurrence so the
            // holder is emitted once its last duplicate has been folded in.
            if (countMap.containsKey(relEntityAlias)) {
                HRComplexObjJoinRelation dupRelation = relationHashMap.get(relEntityAlias);
                if (dupRelation == null) {
                    dupRelation = joinRelation;
                } else {
                    // 重复的关联合并到第一个关联上
                    List<HRComplexObjConditionRow> conditionRows = joinRelation.getCondition();
                    // 左边的增加条件， 比如
                    /*
                       selectField":"STD_EducationLevel.FSIMPLENAME , STD_EducationLevel.id ",
                       "tableName":"t_bos_baseinfo_union_compl_4eb3cde,t_bas_educationlevel_874884b",
                       "mainEntityType":"bos_baseinfo_union_complex",
                       "joinRelation":[
                               {
                                 "joinType":"InnerJoin",
                                 "entityNumber":"bos_baseinfo_union",
                                 "entityAlias":"bos_baseinfo_union",
                                 "relEntityNumber":"bd_state",
                                 "relEntityAlias":"STD_EducationLevel",
                                 "condition":[
                                   {
                                       "leftItem":"bos_baseinfo_union.id",
                                       "rightItem":"STD_EducationLevel.id",
                                       "isRightFieldItem":true
                                   }
                                 ]
                               },
                               {
                                 "joinType":"LeftJoin",
                                 "entityNumber":"bos_baseinfo_union",
                                 "entityAlias":"STD_EducationLevel",
                                 "relEntityNumber":"bd_state",
                                 "relEntityAlias":"STD_EducationLevel",
                                 "condition":[
                                     {
                                       "leftItem":"STD_EducationLevel.status",
                                       "compareOp":"=",
                                       "rightItem":"C",
                                       "isRightFieldItem":false
                                     }
                                 ]
                               }
                     */
                    for (HRComplexObjConditionRow conditionRow : conditionRows) {
                        String leftItem = conditionRow.getLeftItem();
                        // Rows of a later duplicate get its own entity alias as prefix, unless
                        // they already carry it or that alias equals the holder's entity number.
                        // In the sample above "STD_EducationLevel.status" already has the prefix
                        // and moves unchanged.
                        String prex = joinRelation.getEntityAlias() + ".";
                        if (joinRelation.getEntityAlias().equals(dupRelation.getEntityNumber()) || leftItem.startsWith(prex)) {
                            continue;
                        }
                        conditionRow.setLeftItem(prex + leftItem);
                    }
                    // The row objects are shared with the dropped relation, not copied; only the
                    // holder appears in the output.
                    dupRelation.getCondition().addAll(conditionRows);
                }
                relationHashMap.put(relEntityAlias, dupRelation);
                Long count = countMap.get(relEntityAlias);
                count--;
                countMap.put(relEntityAlias, count);
                // Last occurrence reached, so the holder now has every merged row and is placed
                // here.
                if (count == 0L) {
                    copyJoinRelationList.add(dupRelation);
                }
            } else {
                copyJoinRelationList.add(joinRelation);
            }
        }
        return copyJoinRelationList;
    }

    /**
     * Counts relations per related alias and keeps only aliases seen more than once, e.g. A, X, A
     * gives {A=2}.
     */
    private Map<String, Long> getDuplicateValues(List<HRComplexObjJoinRelation> list) {
        return list.stream()
                .collect(Collectors.groupingBy(HRComplexObjJoinRelation::getRelEntityAlias, Collectors.counting()))
                .entrySet().stream()
                .filter(ct -> ct.getValue() > 1)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Builds the key that groups a filter row with the base-data join it belongs to. The key is an
     * optional related alias, then the first property's name when that property is complex, then
     * the second property's name when the path has more than two segments, with the trailing dot
     * removed. Examples: "dept.name" gives "dept", "B.dept.org.name" gives "B.dept.org", "B.name"
     * gives "B", and a plain "name" gives "".
     */
    @ExcludeFromJacocoGeneratedReport
    private String getJoinOnFilterPrex(String fieldAlias, Map<String, String> relEntityMap) {
        String relEntityNumber = FieldFullPathParseUtil.getFieldEntityNumber(relEntityMap, fieldAlias);
        String curEntityNumber, prex;
        // Paths that do not start with a related alias are read against the main entity with no
        // prefix.
        if (HRStringUtils.isEmpty(relEntityNumber)) {
            curEntityNumber = complexObjCont.getEntityNumber();
            prex = "";
        } else {
            curEntityNumber = relEntityNumber;
            String[] fieldAliasArr = fieldAlias.split("\\.");
            String relEntityAlias = fieldAliasArr[0];
            prex = relEntityAlias + '.';
            // Strips the alias so the rest of the path can be looked up on the related entity.
            fieldAlias = fieldAlias.replaceFirst(relEntityAlias + "\\.", "");
        }
        MainEntityType entityType = mainEntityTypeUtil.getMainEntityType(curEntityNumber);
        String[] fieldAliasArr = fieldAlias.split("\\.");
        // The key uses metadata names from getName(), while parseSingleItem builds its lookup keys
        // from the raw path segments; a filter reaches a generated join only where the two texts
        // agree.
        DynamicProperty property = entityType.getProperty(fieldAliasArr[0]);
        if (property instanceof DynamicComplexProperty) {
            prex = prex + property.getName() + '.';
            if (fieldAliasArr.length > 2) {
                MainEntityType secondEntityType = (MainEntityType)((DynamicComplexProperty)property).getComplexType();
                DynamicProperty property2 = secondEntityType.getProperty(fieldAliasArr[1]);
                prex = prex + property2.getName() + '.';
            }
        }
        // Removes the separator left after the last appended name, so "B." becomes "B" and "dept."
        // becomes "dept".
        if (prex.endsWith(".")) {
            prex = prex.substring(0, prex.length() - 1);
        }
        return prex;
    }

    /**
     * For each field-to-field row, the left item goes to transSingleItem as a main-entity path and
     * the right item as a related-entity path, both sharing one filter map so each filter group is
     * consumed once. Returns at once when needTransSub finds no row that reaches past a base-data
     * id.
     */
    private void transSubJoinCondition(Map<String, String> relEntityMap, HRComplexObjJoinRelation joinRelation) {
        if (!needTransSub(joinRelation)) {
            return;
        }
        List<HRComplexObjConditionRow> conditionRows = joinRelation.getCondition();
        Map<String, List<HRComplexObjConditionRow>> filterRowMap = groupByJoinFilterByPrex(relEntityMap, conditionRows);
        // 关联数据表的别名
        String relEntityAlias = joinRelation.getRelEntityAlias();
        for (HRComplexObjConditionRow conditionRow : conditionRows) {
            if (!conditionRow.isRightFieldItem()) {
                continue;
            }
            String leftItem = conditionRow.getLeftItem();
            String rightItem = conditionRow.getRightItem();
            transSingleItem(relEntityMap, leftItem, true, filterRowMap);
            transSingleItem(relEntityMap, rightItem, false, filterRowMap);
        }
    }

    /**
     * True as soon as one field-to-field row reaches past a base-data id. The right item is
     * allowed one more segment because it begins with a related alias. Examples: left "dept.id" or
     * "number" pass and left "dept.name" triggers; right "B.dept.id" passes and right
     * "B.dept.name" triggers. Filter rows are ignored.
     */
    private boolean needTransSub(HRComplexObjJoinRelation joinRelation) {
        List<HRComplexObjConditionRow> conditionRows = joinRelation.getCondition();
        for (HRComplexObjConditionRow conditionRow : conditionRows) {
            if (!conditionRow.isRightFieldItem()) {
                continue;
            }
            String leftItem = conditionRow.getLeftItem();
            String[] split = leftItem.split("\\.");
            if (split.length > 2 || (split.length == 2 && !split[1].equals("id"))) {
                return true;
            }
            String rightItem = conditionRow.getRightItem();
            split = rightItem.split("\\.");
            if (split.length > 3 || (split.length == 3 && !split[2].equals("id"))) {
                return true;
            }
        }
        return false;
    }

    @ExcludeFromJacocoGeneratedReport
    private List<HRComplexObjJoinRelation> resolveRelation(Map<String, String> relEntityMap, HRComplexObjJoinRelation joinRelation) {
        List<HRComplexObjConditionRow> conditionRows = joinRelation.getCondition();
        String relEntityAlias = joinRelation.getRelEntityAlias();

        // Built before parsing because parseSingleItem takes matching groups out of this map and
        // rewrites their rows onto generated aliases.
        Map<String, List<HRComplexObjConditionRow>> filterRowMap = groupByJoinFilterByPrex(relEntityMap, conditionRows);
        List<HRComplexObjJoinRelation> conditionRowNewList = new ArrayList<>(conditionRows.size());
        for (HRComplexObjConditionRow conditionRow : conditionRows) {
            if (!conditionRow.isRightFieldItem()) {
                continue;
            }
            String leftItem = conditionRow.getLeftItem();
            String rightItem = conditionRow.getRightItem();
            ComplexJoinBo leftJoinBo = parseSingleItem(relEntityMap, leftItem, filterRowMap, true);
            ComplexJoinBo rightJoinBo = parseSingleItem(relEntityMap, rightItem, filterRowMap, false);
            // Neither side reaches through base data, so the row goes into a copy of the original
            // relation that holds only this row.
            if (leftJoinBo == null && rightJoinBo == null) {
                // 直接属性比较的条件需要按顺序插入，不然这里不能保证顺序
                HRComplexObjJoinRelation copyJoinRelation = new HRComplexObjJoinRelation();
                copyJoinRelation.setJoinType(joinRelation.getJoinType());
                copyJoinRelation.setEntityNumber(joinRelation.getEntityNumber());
                copyJoinRelation.setEntityAlias(joinRelation.getEntityAlias());
                copyJoinRelation.setRelEntityNumber(joinRelation.getRelEntityNumber());
                copyJoinRelation.setRelEntityAlias(joinRelation.getRelEntityAlias());
                copyJoinRelation.setRelEntityLongNumber(joinRelation.getRelEntityLongNumber());
                List<HRComplexObjConditionRow> copyRow = new ArrayList<>(1);
                copyRow.add(conditionRow);
                copyJoinRelation.setCondition(copyRow);
                conditionRowNewList.add(copyJoinRelation);
                continue;
            }

            if (leftJoinBo != null) {
                // The comparison now uses the property read from the last generated join instead
                // of the original path.
                leftItem = leftJoinBo.getJoinProp();
                List<HRComplexObjJoinRelation> leftJoinRelationList = leftJoinBo.getExtJoinRelationList();
                conditionRowNewList.addAll(leftJoinRelationList);
            }

            List<HRComplexObjJoinRelation> rightJoinRelationList = null;
            if (rightJoinBo != null) {
                rightItem = rightJoinBo.getJoinProp();
                rightJoinRelationList = rightJoinBo.getExtJoinRelationList();
                // The right side's joins are built from the related entity outward; reversing puts
                // the join of the deepest generated alias first, right after the relation that
                // compares against it.
                Collections.reverse(rightJoinRelationList);
            }

            List<HRComplexObjJoinRelation> joinRelationAdd = new ArrayList<>(1);
            String[] lsplit = leftItem.split("\\.");
            String[] rsplit = rightItem.split("\\.");
            List<HRComplexObjConditionRow> conditionRowsLR = new ArrayList<>(10);
            // The compare row keeps isRightFieldItem true, so later passes still treat it as a
            // join condition and not as a filter.
            conditionRowsLR.add(new HRComplexObjConditionRow(leftItem, rightItem, true));
            String leftEntityAlias = lsplit[0];
            // Generated aliases were put into relEntityMap by parseSingleItem, so lookups on the
            // rewritten items still resolve.
            String leftEntityNumber = relEntityMap.get(leftEntityAlias);

            // Left path with no related alias: the main entity's number stands as both entity
            // number and alias.
            if (HRStringUtils.isEmpty(leftEntityNumber)) {
                leftEntityNumber = complexObjCont.getEntityNumber();
                leftEntityAlias = complexObjCont.getEntityNumber();
            }
            // Joins the left entity to whichever alias now heads the right item, a generated
            // joinbd alias or the original related alias.
            HRComplexObjJoinRelation joinRelationLR = new HRComplexObjJoinRelation(leftEntityNumber, leftEntityAlias, relEntityMap.get(rsplit[0]), rsplit[0], conditionRowsLR);
            joinRelationAdd.add(joinRelationLR);

            conditionRowNewList.addAll(joinRelationAdd);
            if (rightJoinRelationList != null) {
                conditionRowNewList.addAll(rightJoinRelationList);
            }

        }
        // No field-to-field row produced anything; the caller then keeps the original relation,
        // filters included.
        if (conditionRowNewList.isEmpty()) {
            return null;
        }
        // First and last are read once, after every row's joins have been added, so the filters
        // that remain are attached only once.
        HRComplexObjJoinRelation joinRelationFirst = conditionRowNewList.get(0);
        HRComplexObjJoinRelation joinRelationlast = conditionRowNewList.get(conditionRowNewList.size() - 1);
        // 关联实体上的过滤条件放到最后一个关联，其余放到第一个关联
        for (Map.Entry<String, List<HRComplexObjConditionRow>> entry : filterRowMap.entrySet()) {
            if (entry.getKey().startsWith(relEntityAlias + '.')) {
                joinRelationlast.getCondition().addAll(entry.getValue());
            } else {
                joinRelationFirst.getCondition().addAll(entry.getValue());
            }
        }
        return conditionRowNewList;
    }

    /**
     * Builds, for one side of a compare row, a small context for the side's entity holding only
     * the id field and one or two InnerJoin relations through base data, and returns the property
     * to compare together with that context. isMainEntityProp picks the main entity; otherwise the
     * first path segment is taken as a related alias and stripped. Returns null for a plain first
     * property and for "<prop>.id".
     */
    private Tuple2<String, HRComplexObjContext> transSingleItem(Map<String, String> relEntityMap, String fieldAlias, boolean isMainEntityProp, Map<String, List<HRComplexObjConditionRow>> filterRowMap) {
        String curEntityNumber, curEntityAlias;
        if (isMainEntityProp) {
            curEntityNumber = complexObjCont.getEntityNumber();
            curEntityAlias = "";
        } else {
            curEntityNumber = FieldFullPathParseUtil.getFieldEntityNumber(relEntityMap, fieldAlias);
            String[] fieldAliasArr = fieldAlias.split("\\.");
            curEntityAlias = fieldAliasArr[0];
            fieldAlias = fieldAlias.replaceFirst(curEntityAlias + "\\.", "");
        }
        MainEntityType entityType = mainEntityTypeUtil.getMainEntityType(curEntityNumber);
        String[] fieldAliasArr = fieldAlias.split("\\.");
        DynamicProperty property = entityType.getProperty(fieldAliasArr[0]);
        if (!(property instanceof DynamicComplexProperty)) {
            return null;
        }

        if (fieldAliasArr.length == 2 && fieldAliasArr[1].equals("id")) {
            return null;
        }
        HRComplexObjContext context = new HRComplexObjContext();
        context.setEntityNumber(curEntityNumber);
        context.setEntityTable(HREntityHelper.getTableName(curEntityNumber));
        List<HRComplexObjFieldInfo> complexObjFieldInfoList = new ArrayList<>(10);
        HRComplexObjFieldInfo pkField = new HRComplexObjFieldInfo("id", "id");
        complexObjFieldInfoList.add(pkField);
        context.setComplexObjFieldInfoList(complexObjFieldInfoList);

        List<HRComplexObjJoinRelation> joinRelationList = new ArrayList<>(10);
        HRComplexObjJoinRelation joinRelation = new HRComplexObjJoinRelation();
        joinRelation.setJoinType("InnerJoin");
        joinRelation.setEntityAlias(curEntityAlias);
        joinRelation.setEntityNumber(curEntityNumber);
        // The complex property's type is the first-level base data entity; its primary key name
        // and entity number form the right side of the generated join.
        MainEntityType firstEntityType = (MainEntityType)((DynamicComplexProperty)property).getComplexType();
        String pkName = firstEntityType.getPrimaryKey().getName();
        String entityNumber = firstEntityType.getName();
        // Each generated join takes a fresh alias, so the two sides of one row never collide.
        String joinBdAlias = "joinbd_" + aliasIdx++;
        // The join starts from the base-data reference's id on the current entity, e.g. "dept.id"
        // or "B.dept.id".
        String leftJoinPropAlias = HRStringUtils.isEmpty(curEntityAlias) ? property.getName() + ".id" : curEntityAlias + '.' + property.getName() + ".id";
        String rightJoinPropAlias = joinBdAlias + '.' + pkName;

        joinRelation.setRelEntityNumber(entityNumber);
        joinRelation.setRelEntityAlias(joinBdAlias);
        // 由于BaseDataPrex用于处理左的多基础过滤条件的转换，以及判断一级属性还是二级属性，因此放到这里统一处理
        JoinConditionRowItem rowItem = JoinConditionRowItem.getInstance(curEntityNumber, curEntityAlias, leftJoinPropAlias, entityNumber, joinBdAlias, rightJoinPropAlias);
        // 右面要反转
        rowItem.setSwop(!isMainEntityProp);
        String baseDataPrex;
        if (HRStringUtils.isEmpty(curEntityAlias)) {
            baseDataPrex = fieldAliasArr[0];
        } else {
            baseDataPrex = curEntityAlias + '.' + fieldAliasArr[0];
        }
        rowItem.setBaseDataPrex(baseDataPrex);
        rowItem.setHostEntity(curEntityNumber);
        List<HRComplexObjConditionRow> condition = new ArrayList<>();
        condition.add(rowItem.genJoinConditionRow());
        joinRelation.setCondition(condition);

        // Filters grouped under this prefix now read from the generated alias; String.replace
        // rewrites every occurrence of the prefix text, so "dept.name" becomes "joinbd_0.name".
        // The group is removed from the map so it is attached only once.
        List<HRComplexObjConditionRow> filterRows = filterRowMap.get(rowItem.getBaseDataPrex());
        if (filterRows != null) {
            for (HRComplexObjConditionRow filterRow : filterRows) {
                String replace = filterRow.getLeftItem().replace(rowItem.getBaseDataPrex(), joinBdAlias);
                filterRow.setLeftItem(replace);
            }
            joinRelation.getCondition().addAll(filterRows);
            filterRowMap.remove(rowItem.getBaseDataPrex());
        }
        joinRelationList.add(joinRelation);

        String secondPropStr;
        // A one-segment path names the base data itself, so its id property is used.
        if (fieldAliasArr.length == 1) {
            secondPropStr = "id";
        } else {
            secondPropStr = fieldAliasArr[1];
        }
        DynamicProperty secondProp = firstEntityType.getProperty(secondPropStr);
        String secondPkAlias;
        if (secondProp instanceof DynamicComplexProperty) {
            MainEntityType secondEntityType = (MainEntityType) ((DynamicComplexProperty)secondProp).getComplexType();
            String secondPkName = secondEntityType.getPrimaryKey().getName();
            String secondEntityNumber = secondEntityType.getName();
            String secondBdAlias = "joinbd_" + aliasIdx++;
            if (fieldAliasArr.length == 3) {
                if (fieldAliasArr[2].equals(secondPkName)) {
                    String secondPropAlias = joinBdAlias + '.' + secondProp.getName();
                }
            }

            HRComplexObjJoinRelation rightJoinRelation = new HRComplexObjJoinRelation();
            rightJoinRelation.setJoinType("InnerJoin");
            rightJoinRelation.setEntityAlias(entityNumber);
            rightJoinRelation.setEntityNumber(joinBdAlias);
            rightJoinRelation.setRelEntityAlias(secondBdAlias);
            rightJoinRelation.setRelEntityNumber(secondEntityNumber);

            leftJoinPropAlias = joinBdAlias + '.' + secondProp.getName() + ".id";
            rightJoinPropAlias = secondBdAlias + '.' + secondPkName;

            // Recording the alias lets later path lookups resolve it to the second-level entity.
            relEntityMap.put(secondBdAlias, secondEntityNumber);

            rowItem = JoinConditionRowItem.getInstance(entityNumber, joinBdAlias, leftJoinPropAlias, secondEntityNumber, secondBdAlias, rightJoinPropAlias);

            rowItem.setSwop(!isMainEntityProp);

            if (HRStringUtils.isEmpty(curEntityAlias)) {
                rowItem.setBaseDataPrex(fieldAliasArr[0] + '.' + fieldAliasArr[1]);
            } else {
                rowItem.setBaseDataPrex(curEntityAlias + '.' + fieldAliasArr[0] + '.' + fieldAliasArr[1]);
            }
            rowItem.setHostEntity(curEntityNumber);
            List<HRComplexObjConditionRow> condition2 = new ArrayList<>();
            condition2.add(rowItem.genJoinConditionRow());
            rightJoinRelation.setCondition(condition2);

            filterRows = filterRowMap.get(rowItem.getBaseDataPrex());
            if (filterRows != null) {
                for (HRComplexObjConditionRow filterRow : filterRows) {
                    String replace = filterRow.getLeftItem().replace(rowItem.getBaseDataPrex(), secondBdAlias);
                    filterRow.setLeftItem(replace);
                }
                rightJoinRelation.getCondition().addAll(filterRows);
                filterRowMap.remove(rowItem.getBaseDataPrex());
            }
            joinRelationList.add(rightJoinRelation);
            DynamicProperty secondEntityProp = secondEntityType.getProperty(fieldAliasArr[2]);
            secondPkAlias = secondBdAlias + '.' + secondEntityProp.getName();
        } else {
            // Plain second property: the value is read from the first generated alias, e.g.
            // "joinbd_0.name".
            secondPkAlias = joinBdAlias + '.' + secondProp.getName();
        }

        context.setJoinRelationList(joinRelationList);
        return new Tuple2<>(secondPkAlias, context);
    }

    /**
     * True when any field-to-field row has a side that FieldFullPathParseUtil reports as a
     * multi-base-data property; filter rows alone never trigger resolution.
     */
    @ExcludeFromJacocoGeneratedReport
    private boolean needResolveRelation(Map<String, String> relEntityMap, HRComplexObjJoinRelation joinRelation) {
        List<HRComplexObjConditionRow> conditionRows = joinRelation.getCondition();
        for (HRComplexObjConditionRow conditionRow : conditionRows) {
            if (!conditionRow.isRightFieldItem()) {
                continue;
            }
            String leftItem = conditionRow.getLeftItem();
            String rightItem = conditionRow.getRightItem();
            if (FieldFullPathParseUtil.fieldIsMultiBdProp(leftItem, relEntityMap, complexObjCont.getEntityNumber(), mainEntityTypeUtil)
                    || FieldFullPathParseUtil.fieldIsMultiBdProp(rightItem, relEntityMap, complexObjCont.getEntityNumber(), mainEntityTypeUtil)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns one side of a compare row into generated joins. A path whose first segment is not a
     * known related alias is read on the main entity. A complex first property yields a join to
     * its base data under a new joinbd alias, and a complex second property adds another. Returns
     * the property to compare and the joins in join order, or null when the first property is
     * plain or the path is exactly "<prop>.id". Example with aliasIdx at 0: "dept.name" joins
     * "dept.id" to "joinbd_0.<pk>" and compares "joinbd_0.name".
     */
    @ExcludeFromJacocoGeneratedReport
    private ComplexJoinBo parseSingleItem(Map<String, String> relEntityMap, String fieldAlias, Map<String, List<HRComplexObjConditionRow>> filterRowMap, boolean isLeft) {
        String curEntityNumber, curEntityAlias;
        boolean isMainEntityProp = false;
        // 如果第一级别不是关联实体则说明是主实体的，有关联再解析
        String[] split = fieldAlias.split("\\.");
        // Only the first segment decides between the main entity and a related entity.
        String relEntityNumber = relEntityMap.get(split[0]);
        if (relEntityNumber == null) {
            isMainEntityProp = true;
            curEntityNumber = complexObjCont.getEntityNumber();
            curEntityAlias = "";
        } else {
            curEntityNumber = FieldFullPathParseUtil.getFieldEntityNumber(relEntityMap, fieldAlias);
            String[] fieldAliasArr = fieldAlias.split("\\.");
            curEntityAlias = fieldAliasArr[0];
            fieldAlias = fieldAlias.replaceFirst(curEntityAlias + "\\.", "");
        }
        MainEntityType entityType = mainEntityTypeUtil.getMainEntityType(curEntityNumber);
        String[] fieldAliasArr = fieldAlias.split("\\.");
        DynamicProperty property = entityType.getProperty(fieldAliasArr[0]);
        if (!(property instanceof DynamicComplexProperty)) {
            return null;
        }

        // "dept.id" already sits on the current entity as the reference's own key, so no join is
        // made.
        if (fieldAliasArr.length == 2 && fieldAliasArr[1].equals("id")) {
            return null;
        }
        // 补充关联关系
        List<HRComplexObjJoinRelation> joinRelationList = new ArrayList<>(10);
        // 第一级别的多基础资料
        MainEntityType firstEntityType = (MainEntityType) ((DynamicComplexProperty)property).getComplexType();
        String pkName = firstEntityType.getPrimaryKey().getName();
        String entityNumber = firstEntityType.getName();
        String joinBdAlias = "joinbd_" + aliasIdx++;
        // 首次关联左边是主实体或者已经关联的实体，字段始终为本实体的多基础资料的id
        String leftJoinPropAlias = HRStringUtils.isEmpty(curEntityAlias) ? property.getName() + ".id" : curEntityAlias + '.' + property.getName() + ".id";
        String rightJoinPropAlias = joinBdAlias + '.' + pkName;
        // Adding the alias to the shared map lets resolveRelation and the later filter passes
        // resolve "joinbd_N." paths to the base-data entity.
        relEntityMap.put(joinBdAlias, entityNumber);
        JoinConditionRowItem rowItem = JoinConditionRowItem.getInstance(curEntityNumber, curEntityAlias, leftJoinPropAlias, entityNumber, joinBdAlias, rightJoinPropAlias);
        // 右面要反转
        rowItem.setSwop(!isLeft);
        String baseDataPrex;
        if (HRStringUtils.isEmpty(curEntityAlias)) {
            baseDataPrex = fieldAliasArr[0];
        } else {
            baseDataPrex = curEntityAlias + '.' + fieldAliasArr[0];
        }
        rowItem.setBaseDataPrex(baseDataPrex);
        rowItem.setHostEntity(curEntityNumber);
        HRComplexObjJoinRelation joinRelation = rowItem.genJoinRelation();
        // Filters on this base data, grouped under the same prefix text, are rewritten onto the
        // generated alias, attached to this join and removed from the map, so each group lands on
        // exactly one relation.
        List<HRComplexObjConditionRow> filterRows = filterRowMap.get(rowItem.getBaseDataPrex());
        if (filterRows != null) {
            for (HRComplexObjConditionRow filterRow : filterRows) {
                String replace = filterRow.getLeftItem().replace(rowItem.getBaseDataPrex(), joinBdAlias);
                filterRow.setLeftItem(replace);
            }
            joinRelation.getCondition().addAll(filterRows);
            filterRowMap.remove(rowItem.getBaseDataPrex());
        }
        joinRelationList.add(joinRelation);

        String secondPropStr;
        // A one-segment path such as "dept" compares the base data's id property on joinbd_0.
        if (fieldAliasArr.length == 1) {
            secondPropStr = "id";
        } else {
            secondPropStr = fieldAliasArr[1];
        }
        // 要以第一级别的多基础资料才能找到第二级别的多基础资料
        DynamicProperty secondProp = firstEntityType.getProperty(secondPropStr);
        if (secondProp instanceof DynamicComplexProperty) {
            MainEntityType secondEntityType = (MainEntityType) ((DynamicComplexProperty)secondProp).getComplexType();
            String secondPkName = secondEntityType.getPrimaryKey().getName();
            // When the third segment is the second base data's primary key, the key is read from
            // the reference on the first generated alias, e.g. "dept.org.id" gives "joinbd_0.org",
            // and no second join or alias is created.
            if (fieldAliasArr.length == 3) {
                if (fieldAliasArr[2].equals(secondPkName)) {
                    String secondPropAlias = joinBdAlias + '.' + secondProp.getName();
                    return new ComplexJoinBo(secondPropAlias, joinRelationList);
                }
            }
            String secondEntityNumber = secondEntityType.getName();
            String secondBdAlias = "joinbd_" + aliasIdx++;

            // The second join compares the reference on the first alias with the second alias's
            // key, e.g. "joinbd_0.org.id" against "joinbd_1.<pk>".
            leftJoinPropAlias = joinBdAlias + '.' + secondProp.getName() + ".id";
            rightJoinPropAlias = secondBdAlias + '.' + secondPkName;

            relEntityMap.put(secondBdAlias, secondEntityNumber);

            rowItem = JoinConditionRowItem.getInstance(entityNumber, joinBdAlias, leftJoinPropAlias, secondEntityNumber, secondBdAlias,  rightJoinPropAlias);
            // 右面要反转
            rowItem.setSwop(!isMainEntityProp);

            if (HRStringUtils.isEmpty(curEntityAlias)) {
                rowItem.setBaseDataPrex(fieldAliasArr[0] + '.' + fieldAliasArr[1]);
            } else {
                rowItem.setBaseDataPrex(curEntityAlias + '.' + fieldAliasArr[0] + '.' + fieldAliasArr[1]);
            }

            rowItem.setHostEntity(curEntityNumber);

            joinRelation = rowItem.genJoinRelation();
            // Filters grouped under the two-segment prefix, such as "dept.org", move onto the
            // second alias and leave the map.
            filterRows = filterRowMap.get(rowItem.getBaseDataPrex());
            if (filterRows != null) {
                for (HRComplexObjConditionRow filterRow : filterRows) {
                    String replace = filterRow.getLeftItem().replace(rowItem.getBaseDataPrex(), secondBdAlias);
                    filterRow.setLeftItem(replace);
                }
                joinRelation.getCondition().addAll(filterRows);
                filterRowMap.remove(rowItem.getBaseDataPrex());
            }
            joinRelationList.add(joinRelation);
            // A path of two segments names the second base data itself, so its primary key is
            // read; otherwise the third path segment is read.
            DynamicProperty secondEntityProp = secondEntityType.getProperty(fieldAliasArr.length > 2 ? fieldAliasArr[2] : secondPkName);
            String secondPkAlias = secondBdAlias + '.' + secondEntityProp.getName();
            return new ComplexJoinBo(secondPkAlias, joinRelationList);
        } else {
            // Plain second property: compare against it on the first generated alias, e.g.
            // "dept.name" gives "joinbd_0.name".
            String secondPkAlias = joinBdAlias + '.' + secondProp.getName();
            return new ComplexJoinBo(secondPkAlias, joinRelationList);
        }
    }

    /**
     * Collects the rows that do not compare two fields and groups them by the key from
     * getJoinOnFilterPrex. The rows are the same objects held in the relation's condition list, so
     * rewriting a row's left item later changes it in that relation too.
     */
    private Map<String, List<HRComplexObjConditionRow>> groupByJoinFilterByPrex(Map<String, String> relEntityMap, List<HRComplexObjConditionRow> conditionRows) {
        List<HRComplexObjConditionRow> filterRow = conditionRows.stream().filter(row -> !row.isRightFieldItem()).collect(Collectors.toList());
        Map<String, List<HRComplexObjConditionRow>> filterRowMap = new HashMap<>(16);
        for (HRComplexObjConditionRow conditionRow : filterRow) {
            String leftItem = conditionRow.getLeftItem();
            MapCacheUtil.addMapListVal(filterRowMap, getJoinOnFilterPrex(leftItem, relEntityMap), conditionRow);
        }
        return filterRowMap;
    }

    /**
     * Walks every relation of the final list and rewrites each filter row whose left item reaches
     * past a base-data id. The row becomes a QFilter, is converted by transformBDQFilter, and its
     * property, operator and value are copied back; field-to-field rows and plain filters stay as
     * they are.
     */
    @ExcludeFromJacocoGeneratedReport
    private void resetJoinFilter(Map<String, String> relEntityMap, List<HRComplexObjJoinRelation> joinRelationList) {
        for (HRComplexObjJoinRelation joinRelation : joinRelationList) {
            List<HRComplexObjConditionRow> conditionRows = joinRelation.getCondition();
            for (HRComplexObjConditionRow conditionRow : conditionRows) {
                if (conditionRow.isRightFieldItem()) {
                    continue;
                }
                // 如果存在多基础资料字段则转成QFilter转成一个或者多个QFilter转成关联关系
                String leftItem = conditionRow.getLeftItem();
                String rightItem = conditionRow.getRightItem();
                boolean existsComplexProp = isComplexProperty(leftItem, relEntityMap);

                if (existsComplexProp) {
                    // The right item is text; condExprTransObj first turns it into a string, date
                    // or number for the QFilter.
                    QFilter qFilter = new QFilter(leftItem, conditionRow.getCompareOp(), condExprTransObj(rightItem));
                    qFilter = transformBDQFilter(qFilter, relEntityMap);
                    // 设置属性值
                    conditionRow.setLeftItem(qFilter.getProperty());
                    conditionRow.setCompareOp(qFilter.getCP());
                    // unknow 值替换
                    if (QUnknownValue.value.toString().equals(qFilter.getValue())) {
                        conditionRow.setRightItem(QUnknownValue.value.toString());
                    } else {
                        String itemVal = QFilterUtilHR.parametertoString(qFilter.getValue());
                        conditionRow.setRightItem(itemVal);
                    }
                }
            }
        }
    }

    /**
     * Turns a condition's right-hand text into a value: "'A'" gives A, "{ts'...'}" gives a parsed
     * date, and digit-only text gives a Long, e.g. "42" gives 42L. Empty text and any other text
     * come back unchanged, as does a date that fails to parse.
     */
    @ExcludeFromJacocoGeneratedReport
    private Object condExprTransObj(String expr) {
        if (!HRStringUtils.isEmpty(expr)) {
            if (expr.startsWith("'") && expr.endsWith("'")) {
                return expr.substring(1, expr.length() - 1);
            } else if (expr.startsWith("{ts'") && expr.endsWith("'}")) {
                String dateStr = expr.substring(4, expr.length() - 2);
                try {
                    return HRDateTimeUtils.parseDate(dateStr);
                } catch (ParseException e) {
                    return expr;
                }
            } else if (StringUtils.isNumeric(expr)) {
                try {
                    if (expr.indexOf('.') > 0) {
                        BigDecimal bigDecimal = new BigDecimal(expr);
                        return bigDecimal.doubleValue();
                    } else {
                        // A digit string too long for a long throws NumberFormatException and is
                        // returned as text.
                        return Long.parseLong(expr);
                    }
                } catch (NumberFormatException e) {
                    return expr;
                }
            }
        }
        return expr;
    }

    /**
     * Rewrites a filter on a base-data path through QFilterUtil. The entity is the related one
     * when the property starts with a related alias, otherwise the main entity. The result is then
     * normalized: the NOT_EXTID marker and an empty collection value both become "=" the unknown
     * marker, and "in" with a null value becomes "is null". The returned filter may be a different
     * object from the input.
     */
    @ExcludeFromJacocoGeneratedReport
    private QFilter transformBDQFilter(QFilter qFilter, Map<String, String> relEntityMap) {
        String entityName;
        boolean isMainEntity = false;
        entityName = FieldFullPathParseUtil.getFieldEntityNumber(relEntityMap, qFilter.getProperty());
        if (entityName == null) {
            entityName = complexObjCont.getEntityNumber();
            isMainEntity = true;
        }
        // The second-level conversion is tried first; a null result sends the filter through the
        // general nested conversion instead.
        NestedBasicDataPropertyVO vo = QFilterUtil.changeSecondLvBDToFirstLvBDByFilterEx(qFilter.getProperty(), qFilter, complexObjCont, mainEntityTypeUtil);
        if (vo == null) {
            vo = QFilterUtil.getNestedBasicDataPropertyVO(qFilter,entityName, isMainEntity, complexObjCont, mainEntityTypeUtil);
        }

        if (QFilterUtil.NOT_EXTID.equals(vo.getFilter().getValue())) {
            vo.getFilter().__setCP("=");
            vo.getFilter().__setValue(QUnknownValue.value.toString());
        }
        // An "in" whose value is null is turned into "is null"; the value stays null.
        if (vo.getFilter().getCP().equalsIgnoreCase("in") && vo.getFilter().getValue() == null) {
            vo.getFilter().__setCP("is null");
        }
        if (vo.getFilter().getValue() != null && vo.getFilter().getValue() instanceof  Collection) {
            Collection cl = (Collection) vo.getFilter().getValue();
            if (cl.isEmpty()) {
                vo.getFilter().__setCP("=");
                vo.getFilter().__setValue(QUnknownValue.value.toString());
            }
        }

        return vo.getFilter();
    }

    /**
     * True when the path, after any related alias is stripped, starts with a complex property and
     * is not exactly "<prop>.id". Examples: "dept.name" and "dept" are true, "dept.id" and "name"
     * are false, and a longer path such as "dept.org.id" counts as true.
     */
    private boolean isComplexProperty(String fieldAlias, Map<String, String> relEntityMap) {

        String relEntityNumber = FieldFullPathParseUtil.getFieldEntityNumber(relEntityMap, fieldAlias);
        String curEntityNumber;
        if (HRStringUtils.isEmpty(relEntityNumber)) {
            curEntityNumber = this.complexObjCont.getEntityNumber();
        } else {
            curEntityNumber = relEntityNumber;
            String[] fieldAliasArr = fieldAlias.split("\\.");
            String relEntityAlias = fieldAliasArr[0];
            fieldAlias = fieldAlias.replaceFirst(relEntityAlias + "\\.", "");
        }
        MainEntityType entityType = this.mainEntityTypeUtil.getMainEntityType(curEntityNumber);
        String[] fieldAliasArr = fieldAlias.split("\\.");
        DynamicProperty property = entityType.getProperty(fieldAliasArr[0]);
        if (!(property instanceof DynamicComplexProperty)) {
            return false;
        }
        DynamicComplexProperty dynamicComplexProperty = (DynamicComplexProperty)property;
        if (fieldAliasArr.length == 2 && fieldAliasArr[1].equals("id")) {
            return false;
        }
        return true;
    }

}
