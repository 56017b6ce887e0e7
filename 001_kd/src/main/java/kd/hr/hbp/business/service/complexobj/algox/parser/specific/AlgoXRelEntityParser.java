/*
 * Gathers, when the object is built, the join metadata for every related entity of a
 * complex-object query. It records join field pairs, value condition rows, condition rows on the
 * main entity, many-to-one and combined-join flags, field infos, and primary-key field infos, each
 * keyed by related-entity alias. The constructor runs init, which registers the main entity's
 * primary key, creates empty containers for each alias, and then lets parseJoinRelationList fill
 * them and choose the real main entity. The public methods only read these maps. They translate
 * stored field pairs through the shared AlgoXParser's field info map, or turn stored condition
 * rows into QFilter lists with extra filters on the join fields.
 */
package kd.hr.hbp.business.service.complexobj.algox.parser.specific;

import com.google.common.collect.Lists;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.JoinType;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.complexobj.algox.model.AlgoXFieldInfo;
import kd.hr.hbp.business.service.complexobj.algox.parser.AlgoXParser;
import kd.hr.hbp.business.service.complexobj.algox.parser.IAlgoXParser;
import kd.hr.hbp.business.service.complexobj.util.JoinExprUtil;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.HRComplexObjConditionRow;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;
import kd.hr.hbp.common.model.complexobj.SortFieldInfo;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.flink.api.java.tuple.Tuple2;

/**
 * 处理关联实体条件
 */
public class AlgoXRelEntityParser implements IAlgoXParser {

    private static final long serialVersionUID = 4150472841524338118L;

    /**
     * 关联实体AliasOnAlgoxAlias映射 分为左右连接字段
     */
    private final Map<String, Set<Tuple2<String, String>>> relEntityAliasOnAlgoxAliasMap = new HashMap<>();

    /**
     * 关联实体连接条件 条件别名
     */
    private final Map<String, Set<HRComplexObjConditionRow>> relEntityAliasAndConditionRowMap = new HashMap<>();

    /**
     * 主实体和关联实体连接条件 包含主实体别名
     */
    private final Map<String, Set<HRComplexObjConditionRow>> mainEntityToRelAliasAndMainConditionRowMap = new HashMap<>();

    /**
     * 是否多对一校验Map
     */
    private final Map<String, Boolean> isMultiToOneCheckMap = new HashMap<>();

    /**
     * 是否包含组合连接实体
     */
    private final Map<String, Boolean> combineJoinEntityMap = new HashMap<>();

    /**
     * 主实体 字段信息Map
     */
    private final Map<String, AlgoXFieldInfo> mainEntityAlgoxFieldInfoMap = new LinkedHashMap<>();

    /**
     * 关联实体别名 字段信息Map
     */
    private final Map<String, Map<String, AlgoXFieldInfo>> relEntityAliasFieldInfoMap = new HashMap<>();

    /**
     * 实体别名 主键字段信息Map
     */
    private final Map<String, AlgoXFieldInfo> entityNumberToPrimaryKeyMap = new LinkedHashMap<>();

    private final HRComplexObjContext context;

    private final AlgoXParser algoxParser;

    /**
     * Starts as the context entity number. parseJoinRelationList overwrites it on every join
     * relation, so after init it reflects only the last relation in the list.
     */
    private String realMainEntityAlias;

    /**
     * Set in the same places as realMainEntityAlias and always together with it, so the two always
     * describe the same entity.
     */
    private String realMainEntityNumber;

    /**
     * init runs inside the constructor, so context and algoxParser must be assigned first. The
     * AlgoXParser must already be able to resolve every relation alias to an entity number.
     */
    public AlgoXRelEntityParser(HRComplexObjContext context, AlgoXParser algoxParser) {
        this.context = context;
        this.algoxParser = algoxParser;
        this.realMainEntityAlias = context.getEntityNumber();
        this.realMainEntityNumber = context.getEntityNumber();
        init();
    }

    @Override
    public final void init() {
        List<HRComplexObjJoinRelation> joinRelationList = context.getJoinRelationList();
        // 检索主实体字段并记录
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(context.getEntityNumber());
        mainEntityType.getPrimaryKey().getName();
        // The main entity's primary key is registered under its bare property name, with no alias
        // prefix. Related-entity keys are registered as "alias.key".
        algoxParser.addEntityFieldInfo(mainEntityType.getPrimaryKey().getName(), relEntityAliasFieldInfoMap, mainEntityAlgoxFieldInfoMap);
        // 主实体主键ID
        entityNumberToPrimaryKeyMap.put(context.getEntityNumber(), algoxParser.getNormalAlgoXFieldInfo(mainEntityType.getPrimaryKey().getName()));
        // 关联实体连接条件初始化
        if (!CollectionUtils.isEmpty(joinRelationList)) {
            joinRelationList.forEach(joinRelation -> {
                String relEntityAlias = joinRelation.getRelEntityAlias();
                // 关联实体AliasOnAlgoxAlias映射 分为左右连接字段
                relEntityAliasOnAlgoxAliasMap.put(relEntityAlias, new HashSet<>());
                // 关联实体连接条件 条件别名
                relEntityAliasAndConditionRowMap.put(relEntityAlias, new HashSet<>());
                // 包含组合连接实体
                combineJoinEntityMap.put(relEntityAlias, false);
                // An insertion-ordered map keeps each related entity's fields in the order they
                // are registered, which is the order getRelEntityFieldInfoCollection returns them.
                relEntityAliasFieldInfoMap.put(relEntityAlias, new LinkedHashMap<>());
            });
            parseJoinRelationList(joinRelationList);
        }
    }

    /**
     * Relations are handled in list order. For each one, the related primary key is registered
     * first, then each condition row is sorted into field-to-field join pairs or value conditions,
     * and finally the real main entity is chosen.
     */
    private void parseJoinRelationList(List<HRComplexObjJoinRelation> joinRelationList) {
        MainEntityTypeUtil mainEntityTypeUtil = new MainEntityTypeUtil();
        for (HRComplexObjJoinRelation joinRelation : joinRelationList) {
            List<HRComplexObjConditionRow> complexObjConditionRowList = joinRelation.getCondition();
            String relEntityAlias = joinRelation.getRelEntityAlias();
            String joinType = joinRelation.getJoinType();
            String relEntityNumber = algoxParser.getRelEntityNumber(relEntityAlias);
            MainEntityType relEntityType = mainEntityTypeUtil.getMainEntityType(relEntityNumber);
            ISimpleProperty primaryKey = relEntityType.getPrimaryKey();
            // For example, alias "rel1" with primary key "id" gives "rel1.id". The same string is
            // then the key for the relation's primary-key field info.
            String relPrimaryAlias = relEntityAlias + "." + primaryKey.getName();
            algoxParser.addEntityFieldInfo(relPrimaryAlias, relEntityAliasFieldInfoMap, mainEntityAlgoxFieldInfoMap);
            //关联实体主键ID
            entityNumberToPrimaryKeyMap.put(relEntityAlias,algoxParser.getNormalAlgoXFieldInfo(relPrimaryAlias));
            for (HRComplexObjConditionRow conditionRow : complexObjConditionRowList) {
                // A right field item means the row compares two fields and defines the join
                // itself. Any other row compares a field with a literal value and becomes a
                // filter.
                if (conditionRow.isRightFieldItem()) {
                    Set<Tuple2<String, String>> joinEntityAliasOnFieldSet = relEntityAliasOnAlgoxAliasMap.get(relEntityAlias);
                    String leftItem = conditionRow.getLeftItem();
                    String rightItem = conditionRow.getRightItem();
                    String prefixAlias = algoxParser.parseAliasReturnRelEntityAlias(leftItem);
                    if (HRStringUtils.equals(prefixAlias, relEntityAlias)) {
                        // Pairs are always stored as (field outside the related entity, field of
                        // the related entity), whichever side the user wrote it on.
                        // addRelExtraQFilters depends on f1 carrying the alias prefix.
                        joinEntityAliasOnFieldSet.add(new Tuple2<>(rightItem, leftItem));
                        // Removes the alias and its dot. For example, "rel1.number" with alias
                        // "rel1" gives substring(5), which is "number".
                        String fieldName = leftItem.substring(relEntityAlias.length() + 1);
                        //判断是否是多对一
                        if (primaryKey.getName().equals(fieldName)) {
                            isMultiToOneCheckMap.put(relEntityAlias, Boolean.TRUE);
                        }
                    } else {
                        joinEntityAliasOnFieldSet.add(new Tuple2<>(leftItem, rightItem));
                        // The prefix is removed by length, assuming rightItem begins with
                        // "alias.".
                        if (rightItem.contains(relEntityAlias)) {
                            String fieldName = rightItem.substring(relEntityAlias.length() + 1);
                            if (primaryKey.getName().equals(fieldName)) {
                                isMultiToOneCheckMap.put(relEntityAlias, Boolean.TRUE);
                            }
                        }
                    }
                    // Both fields are registered so that relEntityAliasOnAlgoXAliasSet and
                    // relEntityAliasOnRealFileNameSet can later find them in the parser's field
                    // info map.
                    algoxParser.addEntityFieldInfo(leftItem, relEntityAliasFieldInfoMap, mainEntityAlgoxFieldInfoMap);
                    algoxParser.addEntityFieldInfo(rightItem, relEntityAliasFieldInfoMap, mainEntityAlgoxFieldInfoMap);
                } else {
                    String leftItem = conditionRow.getLeftItem();
                    String prefixAlias = algoxParser.parseAliasReturnRelEntityAlias(leftItem);
                    // A value condition on the preserved side of an outer join marks a combined
                    // join. For a LEFT join that is a field outside the related entity; for a
                    // RIGHT join it is a field of the related entity.
                    if (JoinType.LEFT.getName().equals(joinType) && !HRStringUtils.equals(prefixAlias, relEntityAlias)) {
                        // 左连接且条件字段不属于关联实体，标记为组合连接
                        combineJoinEntityMap.put(relEntityAlias, true);
                    } else if (JoinType.RIGHT.getName().equals(joinType) && HRStringUtils.equals(prefixAlias, relEntityAlias)) {
                        // 右连接且条件字段属于关联实体，标记为组合连接
                        combineJoinEntityMap.put(relEntityAlias, true);
                    }
                    if (!HRStringUtils.equals(prefixAlias, relEntityAlias)) {
                        // 主实体条件
                        mainEntityToRelAliasAndMainConditionRowMap.putIfAbsent(relEntityAlias, new HashSet<>());
                        // Together with putIfAbsent, this appends the row to the alias's set of
                        // main-entity conditions. Duplicate rows collapse in the HashSet.
                        mainEntityToRelAliasAndMainConditionRowMap.computeIfPresent(relEntityAlias, (key, set) -> {
                            set.add(conditionRow);
                            return set;
                        });
                    }
                    // Every value condition goes here, including main-entity ones.
                    // getRelJoinQFilterList keeps only the related-entity rows unless isAllFilter
                    // is true.
                    relEntityAliasAndConditionRowMap.get(relEntityAlias).add(conditionRow);
                    algoxParser.addEntityFieldInfo(leftItem, relEntityAliasFieldInfoMap, mainEntityAlgoxFieldInfoMap);
                }
            }
            // RIGHT join: the related entity becomes the real main entity. INNER join: it does so
            // only when the first sort field's entity alias equals this relation's alias. Any
            // other join type, and an INNER join with no sort field, resets to the context entity.
            if (JoinType.RIGHT.getName().equals(joinType)) {
                this.realMainEntityAlias = joinRelation.getRelEntityAlias();
                this.realMainEntityNumber = joinRelation.getRelEntityNumber();
            } else if (JoinType.INNER.getName().equals(joinType)) {
                SortFieldInfo firstSortFieldInfo = algoxParser.getFirstSortFieldInfo();
                if (firstSortFieldInfo != null) {
                    String entityAlias = algoxParser.parseAliasReturnEntityAlias(firstSortFieldInfo.getFieldAlias());
                    if (joinRelation.getRelEntityAlias().equals(entityAlias)) {
                        this.realMainEntityAlias = joinRelation.getRelEntityAlias();
                        this.realMainEntityNumber = joinRelation.getRelEntityNumber();
                    } else {
                        this.realMainEntityAlias = context.getEntityNumber();
                        this.realMainEntityNumber = context.getEntityNumber();
                    }
                } else {
                    this.realMainEntityAlias = context.getEntityNumber();
                    this.realMainEntityNumber = context.getEntityNumber();
                }
            } else {
                this.realMainEntityAlias = context.getEntityNumber();
                this.realMainEntityNumber = context.getEntityNumber();
            }
        }
    }


    /**
     * 返回关联实体连接字段的算法别名对
     */
    public Set<Tuple2<String, String>> relEntityAliasOnAlgoXAliasSet(String relEntityAlias) {
        // Each stored (outside field, related field) pair is mapped to the AlgoX aliases of both
        // fields. Because the result is a Set, pairs that map to the same aliases collapse. An
        // alias absent from the context's join relations gives a null set and the stream call
        // throws.
        Set<Tuple2<String, String>> relEntityAliasOnFieldSet = relEntityAliasOnAlgoxAliasMap.get(relEntityAlias);
        Map<String, AlgoXFieldInfo> allFieldInfoMap = algoxParser.getAllFieldInfoMap();
        return relEntityAliasOnFieldSet.stream().map(joinEntityAliasOnField -> new Tuple2<String, String>(
                allFieldInfoMap.get(joinEntityAliasOnField.f0).getAlgoXAlias(), allFieldInfoMap.get(joinEntityAliasOnField.f1).getAlgoXAlias()
        )).collect(Collectors.toSet());
    }


    /**
     * 返回关联实体连接字段的真实字段名对
     */
    public Set<Tuple2<String, String>> relEntityAliasOnRealFileNameSet(String relEntityAlias) {
        // Same pairing as relEntityAliasOnAlgoXAliasSet, but the result holds each field's real
        // field name instead of its AlgoX alias.
        Set<Tuple2<String, String>> relEntityAliasOnFieldSet = relEntityAliasOnAlgoxAliasMap.get(relEntityAlias);
        Map<String, AlgoXFieldInfo> allFieldInfoMap = algoxParser.getAllFieldInfoMap();
        return relEntityAliasOnFieldSet.stream().map(joinEntityAliasOnField -> new Tuple2<String, String>(
                allFieldInfoMap.get(joinEntityAliasOnField.f0).getRealFieldName(),
                allFieldInfoMap.get(joinEntityAliasOnField.f1).getRealFieldName()
        )).collect(Collectors.toSet());
    }

    /**
     * 返回关联实体连接条件的过滤条件
     */
    public List<QFilter> getRelJoinQFilterList(String relEntityAlias, boolean isAllFilter) {
        // Converts the alias's value conditions to QFilters. When isAllFilter is false, only rows
        // whose left field belongs to the related entity are kept. The extra non-empty filters on
        // the related join fields are then appended.
        List<QFilter> relQFilterList = new ArrayList<>();
        Set<HRComplexObjConditionRow> conditionRowSet = relEntityAliasAndConditionRowMap.get(relEntityAlias);
        for (HRComplexObjConditionRow conditionRow : conditionRowSet) {
            String leftItem = conditionRow.getLeftItem();
            String prefixAlias = algoxParser.parseAliasReturnRelEntityAlias(leftItem);
            if (isAllFilter || relEntityAlias.equals(prefixAlias)) {
                QFilter qFilter = conditionTransToQfilter(conditionRow);
                // The filter was built on the AlgoX alias. The row's original leftItem is then
                // passed to __setProperty.
                qFilter.__setProperty(leftItem);
                relQFilterList.add(qFilter);
            }
        }
        addRelExtraQFilters(relEntityAlias, relQFilterList, false);
        return relQFilterList;
    }

    /**
     * Supports only "in", "not in", "=" and "!=". For example, "in" with right value "1,2,3" and
     * no date expression gives QFilter.of("<algoXAlias> in (1,2,3)").
     */
    private QFilter conditionTransToQfilter(HRComplexObjConditionRow conditionRow) {
        QFilter qFilter;
        String leftItem = conditionRow.getLeftItem();
        String rightItemVal = conditionRow.getRightItem();
        String compareOp = conditionRow.getCompareOp();
        if ("in".equals(compareOp) || "not in".equals(compareOp)) {
            // 获取in后的值
            String[] split = rightItemVal.split(",");
            String firstFilterVal = split[0];
            // Only the first listed value decides the date path. Once it is taken, every value
            // must parse as a date, or a KDBizException carrying the whole right value is thrown.
            if (JoinExprUtil.isDateExpr(firstFilterVal)) {
                List<Date> filterDateList = new ArrayList<>(split.length);
                for (String filterDateStr : split) {
                    Date date;
                    try {
                        date = JoinExprUtil.exprToDate(filterDateStr);
                    } catch (ParseException e) {
                        throw new KDBizException("date error:" + rightItemVal);
                    }
                    filterDateList.add(date);
                }
                qFilter = new QFilter(algoxParser.getAlgoXAliasByAlias(leftItem), compareOp, filterDateList);
            } else {
                qFilter = QFilter.of(algoxParser.getAlgoXAliasByAlias(leftItem) + " " + compareOp + " (" + rightItemVal + ")");
            }
        } else if ("=".equals(compareOp) || "!=".equals(compareOp)) {
            if (JoinExprUtil.isDateExpr(rightItemVal)) {
                Date date;
                try {
                    date = JoinExprUtil.exprToDate(rightItemVal);
                } catch (ParseException e) {
                    throw new KDBizException("date error:" + rightItemVal);
                }
                qFilter = new QFilter(algoxParser.getAlgoXAliasByAlias(leftItem), compareOp, date);
            } else {
                qFilter = QFilter.of(algoxParser.getAlgoXAliasByAlias(leftItem) + " " + compareOp + " " + rightItemVal);
            }
        } else {
            // Any other operator, such as ">", is rejected with a localized KDBizException.
            throw new KDBizException(
                    String.format(Locale.ROOT,ResManager.loadKDString("不支持的比较符类型：%1$s","AlgoXRelEntityParser_0","hrmp-hbp-business"), compareOp));
        }
        return qFilter;
    }

    /**
     * 额外追加QFilter
     */
    private void addRelExtraQFilters(String relEntityAlias, List<QFilter> relQFilterList, boolean isMain) {
        Set<Tuple2<String, String>> tuple2Set = relEntityAliasOnAlgoxAliasMap.get(relEntityAlias);
        // 核对连接的字段
        String entityAlias = isMain ? context.getEntityNumber() : relEntityAlias;
        MainEntityType entityType = algoxParser.getEntityTypeByAlias(entityAlias);
        for (Tuple2<String, String> tuple2 : tuple2Set) {
            // For example, f1 "rel1.org.id" with alias "rel1" gives "org.id".
            String relFieldName = isMain ? tuple2.f0 : tuple2.f1.substring(relEntityAlias.length() + 1);
            // 分录(子实体)或基础资料属性
            if (relFieldName.contains(".")) {
                String[] split = relFieldName.split("\\.");
                Map<String, EntityType> allEntities = entityType.getAllEntities();
                EntityType entryType = allEntities.get(split[0]);
                DynamicProperty property;
                if (entryType != null) {
                    property = entryType.getProperty(split[1]);
                } else {
                    property = entityType.getProperty(split[0]);
                }
                addQFilterByPropertyType(property, relQFilterList, relFieldName);
            } else {
                DynamicProperty property = entityType.getProperty(relFieldName);
                addQFilterByPropertyType(property, relQFilterList, relFieldName);
            }
        }
    }

    @ExcludeFromJacocoGeneratedReport
    private void addQFilterByPropertyType(DynamicProperty property, List<QFilter> relQFilterList, String relFieldName) {
        if (property instanceof BasedataProp) {
            IDataEntityType complexType = ((BasedataProp) property).getComplexType();
            ISimpleProperty primaryKey = complexType.getPrimaryKey();
            if (primaryKey instanceof LongProp) {
                // 长整型主键的基础资料
                if (relFieldName.endsWith(".id")) {
                    relQFilterList.add(new QFilter(relFieldName, ">", 0L));
                } else {
                    int dotIndex = relFieldName.lastIndexOf('.');
                    // For example, "org.name" gives "org" and then "org.id > 0". A name without a
                    // dot, such as "org", gives "org.id > 0".
                    String basedataName = dotIndex < 0 ? relFieldName : relFieldName.substring(0, dotIndex);
                    relQFilterList.add(new QFilter(basedataName + ".id", ">", 0L));
                }
            } else {
                relQFilterList.add(new QFilter(relFieldName, "is not null", null));
            }
        } else if (property instanceof LongProp) {
            // 长整型字段
            relQFilterList.add(new QFilter(relFieldName, ">", 0L));
        } else {
            relQFilterList.add(new QFilter(relFieldName, "is not null", null));
        }
    }

    /**
     * Builds filters only from the rows that parseJoinRelationList stored as main-entity
     * conditions for this alias. If there are none, only the extra join-field filters for the main
     * side are returned.
     */
    public List<QFilter> getMainJoinQFilterList(String relEntityAlias) {
        List<QFilter> qFilterList = new ArrayList<>();
        Set<HRComplexObjConditionRow> conditionRowSet = mainEntityToRelAliasAndMainConditionRowMap.get(relEntityAlias);
        if (conditionRowSet != null) {
            for (HRComplexObjConditionRow conditionRow : conditionRowSet) {
                String leftItem = conditionRow.getLeftItem();
                QFilter qFilter = conditionTransToQfilter(conditionRow);
                qFilter.__setProperty(leftItem);
                qFilterList.add(qFilter);
            }
        }
        addRelExtraQFilters(relEntityAlias, qFilterList, true);
        return qFilterList;
    }

    public Boolean checkIsMultiToOne(String relEntityAlias) {
        // Defaults to false when no join pair used the related entity's primary key.
        return isMultiToOneCheckMap.getOrDefault(relEntityAlias, Boolean.FALSE);
    }

    public boolean containsCombineJoinEntity(String relEntityAlias) {
        // Unboxes the stored Boolean. init sets an entry for every join relation alias, so any
        // other alias throws NullPointerException.
        return combineJoinEntityMap.get(relEntityAlias);
    }

    public Collection<AlgoXFieldInfo> getMainEntityAlgoxFieldInfoCollection() {
        // Returns a live view of the insertion-ordered map, so callers see the order in which
        // fields were registered.
        return mainEntityAlgoxFieldInfoMap.values();
    }

    public Collection<AlgoXFieldInfo> getRelEntityFieldInfoCollection(String relEntityAlias) {
        return relEntityAliasFieldInfoMap.get(relEntityAlias).values();
    }

    public AlgoXFieldInfo getEntityPrimaryFieldInfo(String entityAlias) {
        // Keys are the context entity number, for the main entity, and each related-entity alias.
        return entityNumberToPrimaryKeyMap.get(entityAlias);
    }

    public Collection<AlgoXFieldInfo> getEntityPrimaryFieldInfoCollection(String entityAlias) {
        // Always returns a one-element list. For an unknown alias that element is null.
        return Lists.newArrayList(getEntityPrimaryFieldInfo(entityAlias));
    }

    public String getRealMainEntityAlias() {
        return realMainEntityAlias;
    }

    public String getRealMainEntityNumber() {
        return realMainEntityNumber;
    }

}
