/*
 * Turns a complex-object query context into what an AlgoX pipeline needs: row metadata for each
 * entity, select and order lists, distinct keys, and join and where filters. The constructor runs
 * init, which maps each relation alias to its entity number and metadata, then builds five
 * sub-parsers (select, order, dimension, relation and filter), each handed this instance. Fields
 * are registered through parseAndAddEntityFieldInfo and addEntityFieldInfo. These fill the
 * caller's per-entity maps and also shared registries of normal, calculated and plugin fields,
 * keyed both by field alias and by AlgoX alias. Later calls such as getMainRowMeta,
 * getSelectAliasFieldList and getDistinctAlgoXAliasListWithDepend read those registries and the
 * sub-parsers' collections, so they reflect whatever was registered before they run.
 */
package kd.hr.hbp.business.service.complexobj.algox.parser;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.complexobj.algox.constants.AlgoXConstants;
import kd.hr.hbp.business.service.complexobj.algox.model.AlgoXFieldInfo;
import kd.hr.hbp.business.service.complexobj.algox.parser.specific.AlgoXDimFieldParser;
import kd.hr.hbp.business.service.complexobj.algox.parser.specific.AlgoXFilterParser;
import kd.hr.hbp.business.service.complexobj.algox.parser.specific.AlgoXOrderFieldParser;
import kd.hr.hbp.business.service.complexobj.algox.parser.specific.AlgoXRelEntityParser;
import kd.hr.hbp.business.service.complexobj.algox.parser.specific.AlgoXSelectFieldParser;
import kd.hr.hbp.business.service.complexobj.model.OrderField;
import kd.hr.hbp.business.service.complexobj.util.AlgoDataTypeTransUtil;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;
import kd.hr.hbp.common.model.complexobj.SortFieldInfo;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.flink.api.java.tuple.Tuple2;

/**
 * description: AlgoX解析器, 用于解析上下文
 */
public class AlgoXParser implements IAlgoXParser, AlgoXConstants {
    private static final long serialVersionUID = 1319565039704071899L;

    // 复杂对象上下文
    protected final HRComplexObjContext context;
    // selectField解析器
    protected AlgoXSelectFieldParser algoXSelectFieldParser;
    // orderField解析器
    protected AlgoXOrderFieldParser algoXOrderFieldParser;
    // dimField解析器
    protected AlgoXDimFieldParser algoXDimFieldParser;
    // filter解析器
    protected AlgoXFilterParser algoXFilterParser;
    // 关联关系解析器
    protected AlgoXRelEntityParser algoXRelEntityParser;

    // 关联实体MAP，KEY:别名 VALUE:全名
    protected final Map<String, String> relEntityMap = new LinkedHashMap<>();

    // 字段信息MAP，KEY:字段别名 VALUE:字段信息
    private final Map<String, AlgoXFieldInfo> allFieldInfoMap = new LinkedHashMap<>();
    // 计算字段信息MAP，KEY:字段别名 VALUE:字段信息
    private final Map<String, AlgoXFieldInfo> calculateFieldInfoMap = new LinkedHashMap<>();
    // 插件字段信息MAP，KEY:字段别名 VALUE:字段信息
    private final Map<String, AlgoXFieldInfo> pluginFieldInfoMap = Maps.newHashMapWithExpectedSize(16);
    // 预设指标字段信息MAP
    private final Map<String, AlgoXFieldInfo> presetIndexFieldInfoMap = new LinkedHashMap<>();
    // 字段别名MAP，KEY:AlgoX字段别名 VALUE:AlgoX字段信息
    private final Map<String, AlgoXFieldInfo> allFieldInfoAlgoXAliasMap = Maps.newHashMapWithExpectedSize(10);
    // 计算字段别名MAP，KEY:AlgoX字段别名 VALUE:AlgoX字段信息
    private final Map<String, AlgoXFieldInfo> calculateFieldInfoAlgoXAliasMap = Maps.newHashMapWithExpectedSize(10);
    // 插件字段别名MAP，KEY:AlgoX字段别名 VALUE:AlgoX字段信息
    private final Map<String, AlgoXFieldInfo> pluginFieldInfoAlgoXAliasMap = Maps.newHashMapWithExpectedSize(16);
    // 实体别名:实体元数据 缓存
    private final Map<String, MainEntityType> entityAliasToMetaCache = new HashMap<>();
    // AlgoX别名:字段别名集合
    private final Map<String, Set<String>> algoXAliasTransferFieldAliasMap = Maps.newHashMapWithExpectedSize(16);
    /**
     * start and limit stay at -1 until a caller sets them; this class only stores and returns them
     * and never reads them in its own logic.
     */
    private int start = -1;
    private int limit = -1;

    /**
     * The constructor calls init directly, so the relation maps, the sub-parsers and the filter
     * optimisation data all exist once construction returns. The context must be non-null because
     * init dereferences it at once.
     */
    public AlgoXParser(HRComplexObjContext context) {
        this.context = context;
        // 初始化解析器
        init();
    }

    /**
     * init is final because the constructor calls it; a subclass therefore cannot change the setup
     * order while the object is only partly built.
     */
    @Override
    public final void init() {
        List<HRComplexObjJoinRelation> joinRelationList = context.getJoinRelationList();
        // The main entity's metadata is cached under its entity number, not under an alias, so
        // getEntityTypeByAlias finds the main entity by number and each relation by its alias.
        entityAliasToMetaCache.put(context.getEntityNumber(), EntityMetadataCache.getDataEntityType(context.getEntityNumber()));
        // 初始化关联关系
        if (!CollectionUtils.isEmpty(joinRelationList)) {
            // Each relation adds alias→entity number to relEntityMap and alias→metadata to the
            // cache. A repeated relation alias overwrites the earlier values, and the
            // LinkedHashMap keeps the position of its first insertion.
            joinRelationList.forEach(joinRelation -> {
                String relEntityNumber = joinRelation.getRelEntityNumber();
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(
                        relEntityNumber);
                relEntityMap.put(joinRelation.getRelEntityAlias(), relEntityNumber);
                entityAliasToMetaCache.put(joinRelation.getRelEntityAlias(), dataEntityType);
            });
        }

        // The sub-parsers are created only after relEntityMap and the metadata cache are filled,
        // and each receives this parser, so any relation lookup they make while being built
        // already sees every relation.
        algoXSelectFieldParser = new AlgoXSelectFieldParser(context, this);
        algoXOrderFieldParser = new AlgoXOrderFieldParser(context, this);
        algoXDimFieldParser = new AlgoXDimFieldParser(context, this);
        algoXRelEntityParser = new AlgoXRelEntityParser(context, this);
        algoXFilterParser = new AlgoXFilterParser(context, this);
        // The filter optimisation data is prepared last, after all five sub-parsers exist, so any
        // of them can be consulted during that step.
        algoXFilterParser.initOptimizeFilterData();
    }

    /**
     * 获取主实体rowMeta
     *
     * @return AlgoXRowMeta
     */
    public RowMeta getMainRowMeta() {
        // The main-entity field collections of the five sub-parsers are merged in the order
        // select, order, relation, filter, dimension, and the RowMeta columns follow the merged
        // list.
        List<Field> fieldList = AlgoXFieldInfo.mergeSelectFieldList(
                algoXSelectFieldParser.getMainEntityAlgoxFieldInfoCollection(),
                algoXOrderFieldParser.getMainEntityAlgoxFieldInfoCollection(),
                algoXRelEntityParser.getMainEntityAlgoxFieldInfoCollection(),
                algoXFilterParser.getMainEntityAlgoxFieldInfoCollection(),
                algoXDimFieldParser.getMainEntityAlgoxFieldInfoCollection()
        );
        return new RowMeta(fieldList.toArray(new Field[0]));
    }

    /**
     * 获取主实体迭代1 需要的RowMeta
     *
     * @return RowMeta
     */
    public RowMeta getMainTempRowMeta() {
        // Narrower than getMainRowMeta: only the main entity's primary key fields, the join fields
        // and the filter fields, with no select, order or dimension fields, for the first
        // iteration.
        List<Field> fieldList = AlgoXFieldInfo.mergeSelectFieldList(
                algoXRelEntityParser.getEntityPrimaryFieldInfoCollection(context.getEntityNumber()),
                algoXRelEntityParser.getMainEntityAlgoxFieldInfoCollection(),
                algoXFilterParser.getMainEntityAlgoxFieldInfoCollection()
        );
        return new RowMeta(fieldList.toArray(new Field[0]));
    }

    /**
     * 获取关联实体rowMeta,获取连接实体需要的RowMeta, 根据解析器得到
     *
     * @return RowMeta
     */
    public RowMeta getRelRowMeta(String relEntityAlias) {
        // Same five sources and order as getMainRowMeta, but each sub-parser is asked only for
        // fields that belong to the given relation alias.
        List<Field> fieldList = AlgoXFieldInfo.mergeSelectFieldList(
                algoXSelectFieldParser.getRelEntityFieldInfoCollection(relEntityAlias),
                algoXOrderFieldParser.getRelEntityFieldInfoCollection(relEntityAlias),
                algoXRelEntityParser.getRelEntityFieldInfoCollection(relEntityAlias),
                algoXFilterParser.getRelEntityFieldInfoCollection(relEntityAlias),
                algoXDimFieldParser.getRelEntityFieldInfoCollection(relEntityAlias)
        );
        return new RowMeta(fieldList.toArray(new Field[0]));
    }

    /**
     * 获取关联实体迭代1 需要的RowMeta
     *
     * @return RowMeta
     */
    @ExcludeFromJacocoGeneratedReport
    public RowMeta getRelTempRowMeta(String relEntityAlias) {
        // Relation counterpart of getMainTempRowMeta: the relation's primary key, its join fields
        // and its filter fields only.
        List<Field> fieldList = AlgoXFieldInfo.mergeSelectFieldList(
                algoXRelEntityParser.getEntityPrimaryFieldInfoCollection(relEntityAlias),
                algoXRelEntityParser.getRelEntityFieldInfoCollection(relEntityAlias),
                algoXFilterParser.getRelEntityFieldInfoCollection(relEntityAlias)
        );
        return new RowMeta(fieldList.toArray(new Field[0]));
    }

    /**
     * 获取select字段
     *
     * @param rowMeta RowMeta
     * @return String select字段, algoXAlias
     */
    public String getSelectFieldStr(RowMeta rowMeta) {
        // Column names are joined with a bare comma and no spaces; a RowMeta without fields gives
        // an empty string.
        return Arrays.stream(rowMeta.getFields())
                .map(Field::getName)
                .collect(Collectors.joining(","));
    }

    /**
     * 获取有字段参与的关联实体
     *
     * @return List<HRComplexObjJoinRelation>
     */
    public List<HRComplexObjJoinRelation> getHasFieldRelEntityAliasList() {
        // 有字段参与的关联实体
        List<HRComplexObjJoinRelation> relEntityAliasList = new ArrayList<>();
        // An empty or missing relation list returns an empty list; otherwise the result keeps the
        // order of context.getJoinRelationList().
        List<HRComplexObjJoinRelation> joinRelationList = context.getJoinRelationList();
        if (!CollectionUtils.isEmpty(joinRelationList)) {
            // 驱动的实体别名集合
            Set<String> driveEntityAliases = Sets.newHashSetWithExpectedSize(joinRelationList.size());
            // First pass collects the aliases that drive a join: LEFT marks the entity side, RIGHT
            // marks the related side, and any other join type (including an unset one) marks both
            // sides.
            for (HRComplexObjJoinRelation joinRelation : joinRelationList) {
                String joinType = joinRelation.getJoinType();
                if (JoinType.LEFT.getName().equals(joinType)) {
                    driveEntityAliases.add(joinRelation.getEntityAlias());
                } else if (JoinType.RIGHT.getName().equals(joinType)) {
                    driveEntityAliases.add(joinRelation.getRelEntityAlias());
                } else {
                    driveEntityAliases.add(joinRelation.getEntityAlias());
                    driveEntityAliases.add(joinRelation.getRelEntityAlias());
                }
            }

            // A relation is dropped only when all of these hold: its alias drives no join, the
            // select, order, dimension and filter parsers have no fields for it, its join type is
            // LEFT or INNER, and checkIsMultiToOne is true. Example: A LEFT JOIN B, where B is
            // never the entity side of another relation and no field uses B, with B multi-to-one,
            // leaves B out. Join fields held by the relation parser are not part of this emptiness
            // check.
            for (HRComplexObjJoinRelation joinRelation : joinRelationList) {
                String relEntityAlias = joinRelation.getRelEntityAlias();
                if (driveEntityAliases.contains(relEntityAlias)) {
                    relEntityAliasList.add(joinRelation);
                } else if (algoXSelectFieldParser.getRelEntityFieldInfoMap(relEntityAlias)
                        .isEmpty()
                        && algoXOrderFieldParser.getRelEntityFieldInfoMap(relEntityAlias)
                        .isEmpty()
                        && algoXDimFieldParser.getRelEntityFieldInfoMap(relEntityAlias)
                        .isEmpty()
                        && algoXFilterParser.getRelEntityFieldInfoMap(relEntityAlias).isEmpty()) {
                    // 无字段参与的非驱动关联实体：左连接或内连接时仅保留非多对一的关联
                    String joinType = joinRelation.getJoinType();
                    if (!JoinType.LEFT.getName().equals(joinType) && !JoinType.INNER.getName().equals(joinType)) {
                        relEntityAliasList.add(joinRelation);
                    } else if (!algoXRelEntityParser.checkIsMultiToOne(relEntityAlias)) {
                        relEntityAliasList.add(joinRelation);
                    }
                } else {
                    relEntityAliasList.add(joinRelation);
                }
            }
        }
        return relEntityAliasList;
    }

    /**
     * 校验是否是主实体多关联实体
     *
     * @param relEntityAlias 关联实体别名
     * @return 是否是主实体多关联实体
     */
    public boolean checkIsMultiToOne(String relEntityAlias) {
        return algoXRelEntityParser.checkIsMultiToOne(relEntityAlias);
    }

    /**
     * 判断是否包含简单关联实体
     *
     * @param relEntityAlias 别名
     * @return 是否包含
     */
    public boolean containsRelEntity(String relEntityAlias) {
        // Only relation aliases are keys of relEntityMap, so the main entity's alias or number
        // gives false here.
        return relEntityMap.containsKey(relEntityAlias);
    }

    /**
     * 获取关联实体全名
     *
     * @param relEntityAlias 别名
     * @return 获取关联实体全名
     */
    public String getRelEntityNumber(String relEntityAlias) {
        // Returns null for any alias that is not a relation alias; getFieldDataType relies on that
        // null to fall back to the main entity.
        return relEntityMap.get(relEntityAlias);
    }

    /**
     * 解析字段信息
     *
     * @param complexObjFieldInfoList       complexObjFieldInfoList
     * @param relEntityAliasFieldInfoMap    relEntityAliasFieldInfoMap
     * @param mainEntityAlgoXFieldInfoMap   mainEntityAlgoXFieldInfoMap
     */
    public void parseAndAddEntityFieldInfo(List<HRComplexObjFieldInfo> complexObjFieldInfoList,
                                           Map<String, Map<String, AlgoXFieldInfo>> relEntityAliasFieldInfoMap,
                                           Map<String, AlgoXFieldInfo> mainEntityAlgoXFieldInfoMap) {
        // 非正常字段集合
        Set<String> calculateFieldSet = getContext().getComplexObjFieldInfoList().stream()
                .filter(complexObjFieldInfo -> !HRStringUtils.equals(complexObjFieldInfo.getFieldType(),
                        "1")).map(HRComplexObjFieldInfo::getAlias).collect(Collectors.toSet());

        // calculateFieldSet, built just above from the context's full field list, holds every
        // alias whose type is not "1" (plugin type "4" included). The pivot-index set covers only
        // the list passed in.
        Set<String> anObjPivotIndexSet = complexObjFieldInfoList.stream()
                .filter(HRComplexObjFieldInfo::isAnObjPivotIndex).map(HRComplexObjFieldInfo::getAlias).collect(Collectors.toSet());

        // 字段信息
        for (HRComplexObjFieldInfo complexObjFieldInfo : complexObjFieldInfoList) {
            // Type "1" is a normal field whose data type is re-read from metadata when its alias
            // carries "!". Type "4" is a plugin field. Every other type is handled as a calculated
            // field.
            if (HRStringUtils.equals(complexObjFieldInfo.getFieldType(), "1")) {
                // 正常字段
                addEntityFieldInfo(complexObjFieldInfo, relEntityAliasFieldInfoMap, mainEntityAlgoXFieldInfoMap, true);
            } else if (HRStringUtils.equals(complexObjFieldInfo.getFieldType(), "4")) {
                // 插件字段
                addPluginFieldInfo(complexObjFieldInfo);
            } else {
                // 计算字段
                // 解析计算字段表达式
                Set<String> refFieldAliasSet = complexObjFieldInfo.getRefFieldAliasSet();
                // Each alias that a calculated field references is registered as an entity field,
                // so its column gets queried. This is skipped when the alias is itself a
                // non-normal field in the context, a pivot index in this batch, or in the field's
                // own pivot-reference set. getRefFieldAliasSet must not be null.
                for (String refFieldAlias : refFieldAliasSet) {
                    if (!isCalculateField(refFieldAlias, calculateFieldSet) && !anObjPivotIndexSet.contains(refFieldAlias)
                            && !complexObjFieldInfo.getRefFieldIsAnObjPivotIndexSet().contains(refFieldAlias)) {
                        // 非计算字段、预设指标
                        addEntityFieldInfo(refFieldAlias, relEntityAliasFieldInfoMap, mainEntityAlgoXFieldInfoMap);
                    }
                }
                // The calculated field is registered after its references; a later field with the
                // same alias replaces it in both calculated maps.
                addCalculateFieldInfo(complexObjFieldInfo);
            }
        }
    }

    /**
     * 解析字段别名, 添加实体字段对象
     *
     * @param alias                      字段别名
     * @param relEntityAliasFieldInfoMap relEntityAliasFieldInfoMap
     * @param mainEntityAlgoXFieldInfoMap mainEntityAlgoXFieldInfoMap
     */
    public void addEntityFieldInfo(String alias, Map<String, Map<String, AlgoXFieldInfo>> relEntityAliasFieldInfoMap,
                                          Map<String, AlgoXFieldInfo> mainEntityAlgoXFieldInfoMap) {
        // Full path and data type come from the alias itself via the relation prefix and metadata.
        // Because the type is already resolved, false is passed so the "!" branch keeps this type.
        String fullPath = parseAliasReturnFullPath(alias);
        DataTypeEnum dataTypeEnum = AlgoDataTypeTransUtil.getDataTypeEnum(getFieldDataType(alias));
        addEntityFieldInfo(new HRComplexObjFieldInfo(fullPath, dataTypeEnum, alias),
                relEntityAliasFieldInfoMap, mainEntityAlgoXFieldInfoMap, false);
    }

    /**
     * 添加实体字段对象,如果是主实体字段添加到主实体集合中,关联实体字段添加到关联实体Map中对应集合里
     *
     * @param fieldInfo                   字段对象
     * @param relEntityAliasFieldInfoMap  relEntityAliasFieldInfoMap
     * @param mainEntityAlgoXFieldInfoMap mainEntityAlgoXFieldInfoMap
     * @param needResetDataType           needResetDataType
     */
    public void addEntityFieldInfo(HRComplexObjFieldInfo fieldInfo,
                                          Map<String, Map<String, AlgoXFieldInfo>> relEntityAliasFieldInfoMap,
                                          Map<String, AlgoXFieldInfo> mainEntityAlgoXFieldInfoMap,
                                          boolean needResetDataType) {
        // originalAlias keeps the full text, including any "!" suffix, because the suffix is read
        // again after alias has been shortened.
        String alias = fieldInfo.getAlias();
        String originalAlias = alias;
        boolean isTransfer = false;
        // An alias with "!" is registered under the text before the first "!", so every suffixed
        // variant of one field shares one AlgoXFieldInfo and one AlgoX alias. The text after it is
        // kept as a transfer alias.
        if (alias.contains("!")) {
            DataTypeEnum dataTypeEnum = fieldInfo.getDataType();
            // With needResetDataType set, the type is looked up again through getFieldDataType,
            // which itself drops the "!" part before asking metadata.
            if (needResetDataType) {
                dataTypeEnum = AlgoDataTypeTransUtil.getDataTypeEnum(getFieldDataType(alias));
            }
            // 迁移字段
            alias = alias.split("!")[0];
            // The replacement info keeps the field type, referenced aliases, depend flag and pivot
            // flags; only the alias, and possibly the data type, change.
            HRComplexObjFieldInfo newFieldInfo = new HRComplexObjFieldInfo(alias, fieldInfo.getFieldType(), alias,
                    dataTypeEnum, fieldInfo.getRefFieldAliasSet());
            newFieldInfo.setDependField(fieldInfo.isDependField());
            newFieldInfo.setAnObjPivotIndex(fieldInfo.isAnObjPivotIndex());
            newFieldInfo.setRefFieldIsAnObjPivotIndexSet(fieldInfo.getRefFieldIsAnObjPivotIndexSet());
            fieldInfo = newFieldInfo;
            isTransfer = true;
        }

        // The owner map is picked by relation prefix: a known relation alias selects that
        // relation's inner map from relEntityAliasFieldInfoMap, which must already hold an entry
        // for it; anything else goes to the main-entity map.
        String prefixAlias = parseAliasReturnRelEntityAlias(alias);
        Map<String, AlgoXFieldInfo> entityAlgoxFieldInfoMap = containsRelEntity(
                prefixAlias) ? relEntityAliasFieldInfoMap.get(prefixAlias) : mainEntityAlgoXFieldInfoMap;

        // allFieldInfoMap is shared by every caller. The first registration of an alias creates
        // the info as a relation or main field, and later calls reuse it, so a field used by both
        // select and filter is one object. It is also indexed by AlgoX alias for reverse lookup.
        AlgoXFieldInfo algoxFieldInfo = allFieldInfoMap.get(alias);
        if (algoxFieldInfo == null) {
            // 当前字段没有加入其它主表或关联实体, 新创建
            algoxFieldInfo = containsRelEntity(prefixAlias) ? AlgoXFieldInfo.createRelFieldInfo(fieldInfo)
                    : AlgoXFieldInfo.createMainFieldInfo(fieldInfo);
            allFieldInfoMap.put(alias, algoxFieldInfo);
            allFieldInfoAlgoXAliasMap.put(algoxFieldInfo.getAlgoXAlias(), algoxFieldInfo);
        }
        // Only the second "!" segment is recorded, in a set under the AlgoX alias. Example: "f!a"
        // and then "f!b" give one info for "f" and the set {a, b}; any text after a second "!" is
        // ignored.
        if (isTransfer) {
            String[] aliasArray = originalAlias.split("!");
            Set<String> transferAliases = algoXAliasTransferFieldAliasMap.get(algoxFieldInfo.getAlgoXAlias());
            if (transferAliases == null) {
                transferAliases = Sets.newHashSetWithExpectedSize(16);
            }
            transferAliases.add(aliasArray[1]);
            algoXAliasTransferFieldAliasMap.put(algoxFieldInfo.getAlgoXAlias(), transferAliases);
        }
        // 所属实体加入当前字段
        if (!containsEntityField(alias, entityAlgoxFieldInfoMap)) {
            // An existing entry in the owner map wins, so registering the same alias twice for one
            // entity leaves the map unchanged.
            entityAlgoxFieldInfoMap.put(alias, algoxFieldInfo);
        }
    }

    /**
     * 判断字段是否在对应实体间
     *
     * @param alias                   别名
     * @param entityAlgoXFieldInfoMap 实体字段实体
     * @return 是否包含
     */
    private boolean containsEntityField(String alias,
                                        Map<String, AlgoXFieldInfo> entityAlgoXFieldInfoMap) {
        return entityAlgoXFieldInfoMap.containsKey(alias);
    }

    /**
     * 解析字段全名
     *
     * @param alias 字段别名
     * @return 字段全名
     */
    private String parseAliasReturnFullPath(String alias) {
        // The relation prefix decides whether the alias is rewritten against a relation entity or
        // returned as a main-entity path.
        String prefixAlias = parseAliasReturnRelEntityAlias(alias);
        return parseAliasReturnFullPath(prefixAlias, alias);
    }

    /**
     * 解析字段全名
     *
     * @param relEntityAlias 关联别名
     * @param fieldAlias     字段别名
     * @return 字段全名
     */
    public String parseAliasReturnFullPath(String relEntityAlias, String fieldAlias) {
        // Only the prefix is replaced; the rest, separator included, is kept. Example: with
        // relation alias "r1" mapped to entity X, field alias "r1" + ".name" becomes X + ".name".
        // A non-relation prefix returns the alias unchanged.
        if (containsRelEntity(relEntityAlias)) {
            String entityNumber = getRelEntityNumber(relEntityAlias);
            return entityNumber + fieldAlias.substring(relEntityAlias.length());
        }
        return fieldAlias;
    }

    /**
     * 添加计算字段对象
     *
     * @param complexObjFieldInfo 计算字段
     */
    public void addCalculateFieldInfo(HRComplexObjFieldInfo complexObjFieldInfo) {
        // Calculated fields are indexed both by field alias and by AlgoX alias, so both
        // getAlgoXAliasByAlias and getAlgoXFieldInfoByAlgoXAlias can find them.
        AlgoXFieldInfo calculateFieldInfo = AlgoXFieldInfo.createCalculateFieldInfo(complexObjFieldInfo);
        calculateFieldInfoMap.put(complexObjFieldInfo.getAlias(), calculateFieldInfo);
        calculateFieldInfoAlgoXAliasMap.put(calculateFieldInfo.getAlgoXAlias(), calculateFieldInfo);
    }

    /**
     * 添加插件字段对象
     *
     * @param complexObjFieldInfo 插件字段
     */
    public void addPluginFieldInfo(HRComplexObjFieldInfo complexObjFieldInfo) {
        // Plugin fields are stored in hash maps, so their iteration order is not their
        // registration order, unlike normal and calculated fields.
        AlgoXFieldInfo algoXFieldInfo = AlgoXFieldInfo.createPluginFieldInfo(complexObjFieldInfo);
        pluginFieldInfoMap.put(complexObjFieldInfo.getAlias(), algoXFieldInfo);
        pluginFieldInfoAlgoXAliasMap.put(algoXFieldInfo.getAlgoXAlias(), algoXFieldInfo);
    }

    /**
     * 添加预设指标字段对象
     *
     * @param complexObjFieldInfo 预设指标字段对象
     */
    public void addPresetIndexFieldInfo(HRComplexObjFieldInfo complexObjFieldInfo) {
        // Preset index fields get calculated-style info but go only into presetIndexFieldInfoMap.
        // No alias lookup or select map here reads them; only hasPresetIndex does.
        presetIndexFieldInfoMap.put(complexObjFieldInfo.getAlias(), AlgoXFieldInfo.createCalculateFieldInfo(complexObjFieldInfo));
    }

    /**
     * 是否包含预设指标字段对象
     *
     * @return 是否包含预设指标字段对象
     */
    public boolean hasPresetIndex() {
        return !presetIndexFieldInfoMap.isEmpty();
    }

    /**
     * 是否包含计算字段
     *
     * @return 是否包含计算字段
     */
    public boolean hasCalculateField() {
        return !calculateFieldInfoMap.isEmpty();
    }

    /**
     * 是否包含插件字段
     *
     * @return 是否包含插件字段
     */
    public boolean hasPluginField() {
        return !pluginFieldInfoMap.isEmpty();
    }

    /**
     * 判断是否包含计算字段
     *
     * @param refFieldAlias 关联字段
     * @return 是否包含计算字段
     */
    public boolean containsCalculateField(String refFieldAlias) {
        // Checks the registry of calculated fields already added, unlike isCalculateField, which
        // checks a set supplied by the caller.
        return calculateFieldInfoMap.containsKey(refFieldAlias);
    }

    /**
     * 判断是否包含插件字段
     *
     * @param refFieldAlias 关联字段
     * @return 是否包含插件字段
     */
    public boolean containsPluginField(String refFieldAlias) {
        return pluginFieldInfoMap.containsKey(refFieldAlias);
    }


    /**
     * 是否计算字段
     *
     * @param refFieldAlias 字段别名
     * @param calculateFieldSet 计算字段别名集合
     * @return 是否计算字段
     */
    public boolean isCalculateField(String refFieldAlias, Set<String> calculateFieldSet) {
        // parseAndAddEntityFieldInfo passes the context-wide set, so a reference to a calculated
        // field that has not been registered yet still counts as calculated.
        return calculateFieldSet.contains(refFieldAlias);
    }

    /**
     * 解析字段最终别名
     *
     * @param alias 别名
     * @return 字段最终别名
     */
    public String getAlgoXAliasByAlias(String alias) {
        // Lookup order is normal, then calculated, then plugin; the first hit wins, so a normal
        // field hides a calculated field with the same alias.
        AlgoXFieldInfo algoxFieldInfo = allFieldInfoMap.get(alias);
        if (algoxFieldInfo == null) {
            algoxFieldInfo = calculateFieldInfoMap.get(alias);
        }
        if (algoxFieldInfo == null) {
            algoxFieldInfo = pluginFieldInfoMap.get(alias);
        }
        // An unregistered alias containing "!" is converted by replaceAlgoxAlias instead of giving
        // null; any other unknown alias gives null.
        if (algoxFieldInfo == null && alias.contains("!")) {
            return AlgoXFieldInfo.replaceAlgoxAlias(alias);
        }
        if (algoxFieldInfo == null) {
            return null;
        }
        return algoxFieldInfo.getAlgoXAlias();
    }

    /**
     * 根据别名获取字段对象
     *
     * @param algoXAlias algoXAlias
     * @return 字段对象
     */
    public AlgoXFieldInfo getAlgoXFieldInfoByAlgoXAlias(String algoXAlias) {
        // Reverse lookup by AlgoX alias in the same order. Preset index fields are never found
        // here, and null means no registry holds the alias.
        AlgoXFieldInfo algoXFieldInfo = allFieldInfoAlgoXAliasMap.get(algoXAlias);
        if (algoXFieldInfo == null) {
            algoXFieldInfo = calculateFieldInfoAlgoXAliasMap.get(algoXAlias);
        }
        if (algoXFieldInfo == null) {
            algoXFieldInfo = pluginFieldInfoAlgoXAliasMap.get(algoXAlias);
        }
        return algoXFieldInfo;
    }

    /**
     * 解析真实字段名
     *
     * @param alias 别名
     * @return 真实字段名
     */
    @ExcludeFromJacocoGeneratedReport
    public String getRealFileNameByAlias(String alias) {
        // Unlike getAlgoXAliasByAlias, an unknown alias is returned unchanged rather than as null.
        AlgoXFieldInfo algoxFieldInfo = allFieldInfoMap.get(alias);
        if (algoxFieldInfo == null) {
            algoxFieldInfo = calculateFieldInfoMap.get(alias);
        }
        if (algoxFieldInfo == null) {
            algoxFieldInfo = pluginFieldInfoMap.get(alias);
        }
        if (algoxFieldInfo == null) {
            return alias;
        }
        return algoxFieldInfo.getRealFieldName();
    }

    /**
     * 获取查询字段(algoXAlias as algoXAlias)
     *
     * @param algoXAliasArr algoXAliasArr
     * @param returnOnlySelectField returnOnlySelectField
     * @return List<String>
     */
    public List<String> getSelectAliasFieldList(String[] algoXAliasArr, boolean returnOnlySelectField) {
        // The candidate map is rebuilt on each call, so fields registered later are included the
        // next time.
        Map<String, AlgoXFieldInfo> allFieldAlgoXAliasMap = getSelectAliasFieldAllMap(returnOnlySelectField);

        return Arrays.stream(algoXAliasArr)
                .filter(algoXAlias -> {
                    // The filter tests a stripped key: without the enum prefix when the context
                    // asks for original enum values, otherwise the text before the transfer
                    // marker. The reassignment is local to this lambda, so the map step still sees
                    // the original alias. Example: "F_TRANSFER_ALIAS_SPLIT_a" is kept if "F" is a
                    // candidate.
                    if(getContext().isReturnEnumOriginalValue()
                            && algoXAlias.startsWith("ORIGINAL_ENUM_VALUE_")){
                        algoXAlias = algoXAlias.replace("ORIGINAL_ENUM_VALUE_", "");
                    } else if(algoXAlias.contains("_TRANSFER_ALIAS_SPLIT_")){
                        algoXAlias  = algoXAlias.split("_TRANSFER_ALIAS_SPLIT_")[0];
                    }
                    return allFieldAlgoXAliasMap.containsKey(algoXAlias);
                })
                .map(algoXAlias -> {
                    // Enum-prefixed aliases select themselves under the same name. Transfer
                    // aliases get the name from algoXAliasReturnAlias. Others use their field
                    // info's select expression. Output follows the input array's order, and
                    // aliases without a match are dropped.
                    if(getContext().isReturnEnumOriginalValue()
                            && algoXAlias.startsWith("ORIGINAL_ENUM_VALUE_")){
                        return algoXAlias + " as " + algoXAlias;
                    }
                    if(algoXAlias.contains("_TRANSFER_ALIAS_SPLIT_")){
                        return algoXAlias + " as "
                                + AlgoXFieldInfo.algoXAliasReturnAlias(algoXAlias);
                    }
                    return allFieldAlgoXAliasMap.get(algoXAlias).selectAliasField();
                })
                .collect(Collectors.toList());
    }

    /**
     * 获取所有字段的map
     *
     * @param returnOnlySelectField returnOnlySelectField
     * @return 所有字段的map
     */
    private Map<String, AlgoXFieldInfo> getSelectAliasFieldAllMap(boolean returnOnlySelectField) {
        // The base is either only the select parser's fields or every normal field. Order,
        // calculated and plugin fields are then added on top, so for a shared AlgoX alias the
        // later source wins: plugin over calculated over order over base.
        Map<String, AlgoXFieldInfo> allFieldAlgoXAliasMap = Maps.newHashMapWithExpectedSize(16);
        if (returnOnlySelectField) {
            allFieldAlgoXAliasMap.putAll(algoXSelectFieldParser.getAllSelectFieldAlgoxAliasMap());
        } else {
            // Collectors.toMap here has no merge function, so two normal fields sharing an AlgoX
            // alias would make it throw IllegalStateException; the calculated and plugin streams
            // below follow the same rule.
            allFieldAlgoXAliasMap.putAll(
                    allFieldInfoMap.values().stream().collect(Collectors.toMap(AlgoXFieldInfo::getAlgoXAlias, fieldInfo -> fieldInfo)));
        }
        // 添加排序字段
        allFieldAlgoXAliasMap.putAll(algoXOrderFieldParser.getAllOrderFieldInfoAlgoXAliasMap());
        // 添加计算字段
        allFieldAlgoXAliasMap.putAll(calculateFieldInfoMap.values().stream().
                collect(Collectors.toMap(AlgoXFieldInfo::getAlgoXAlias, calculateFieldInfo -> calculateFieldInfo)));
        // 添加插件字段
        allFieldAlgoXAliasMap.putAll(pluginFieldInfoMap.values().stream().
                collect(Collectors.toMap(AlgoXFieldInfo::getAlgoXAlias, pluginFieldInfo -> pluginFieldInfo)));
        return allFieldAlgoXAliasMap;
    }

    /**
     * 获取计算字段
     *
     * @return 无别名计算字段(AlgoXAlias)
     */
    public List<Field> getCalculateFieldList() {
        // Fields follow the registration order of calculated fields, because calculateFieldInfoMap
        // is a LinkedHashMap, and each call builds new Field objects.
        List<Field> fieldList = new ArrayList<>(calculateFieldInfoMap.size());
        for (Map.Entry<String, AlgoXFieldInfo> calculateFieldInfoEntry : calculateFieldInfoMap.entrySet()) {
            AlgoXFieldInfo calculateFieldInfo = calculateFieldInfoEntry.getValue();
            fieldList.add(calculateFieldInfo.buildAlgoField());
        }
        return fieldList;
    }

    /**
     * 获取所有字段信息
     *
     * @return 所有字段信息
     */
    public Map<String, AlgoXFieldInfo> getAllFieldInfoMap() {
        // The live registry is returned, not a copy, so callers that write to it change what every
        // lookup in this parser sees.
        return allFieldInfoMap;
    }

    /**
     * 获取自定义普通字段对象
     *
     * @param alias 字段别名
     * @return algoX字段对象
     */
    public AlgoXFieldInfo getNormalAlgoXFieldInfo(String alias) {
        return allFieldInfoMap.get(alias);
    }

    /**
     * 获取计算字段对象
     *
     * @return Map<String, AlgoXFieldInfo>
     */
    public Map<String, AlgoXFieldInfo> getCalculateFieldInfoMap() {
        // Live map as well; changes by a caller affect hasCalculateField and getFieldDataType.
        return calculateFieldInfoMap;
    }

    /**
     * 获取插件字段对象
     *
     * @return Map<String, AlgoXFieldInfo>
     */
    public Map<String, AlgoXFieldInfo> getPluginFieldInfoMap() {
        return pluginFieldInfoMap;
    }

    /**
     * 获取计算字段对象
     *
     * @param alias 字段别名
     * @return algoX字段对象
     */
    public AlgoXFieldInfo getCalculateFieldInfo(String alias) {
        return calculateFieldInfoMap.get(alias);
    }

    /**
     * 获取插件字段对象
     *
     * @param alias 字段别名
     * @return algoX字段对象
     */
    public AlgoXFieldInfo getPluginFieldInfo(String alias) {
        return pluginFieldInfoMap.get(alias);
    }

    /**
     * 获取引用字段列表
     *
     * @param refFieldAliasSet refFieldAliasSet
     * @return List<AlgoXFieldInfo>
     */
    public List<AlgoXFieldInfo> getAlgoXFieldInfoListWithCalculate(final Set<String> refFieldAliasSet) {
        // A normal field is returned as registered. A calculated field is rebuilt as a new info
        // each call, with the calculated field's full path and AlgoX alias under the referenced
        // alias. Each alias must be one of the two kinds, and the result follows the set's
        // iteration order.
        List<AlgoXFieldInfo> resultList = new ArrayList<>(refFieldAliasSet.size());
        for (String refFieldAlias : refFieldAliasSet) {
            AlgoXFieldInfo algoxFieldInfo = allFieldInfoMap.get(refFieldAlias);
            if (algoxFieldInfo == null) {
                // 计算字段
                AlgoXFieldInfo calculateFieldInfo = calculateFieldInfoMap.get(refFieldAlias);
                algoxFieldInfo = AlgoXFieldInfo.createCalculateFieldInfo(calculateFieldInfo.getFullPath(),
                        refFieldAlias, calculateFieldInfo.getAlgoXAlias());
            }
            resultList.add(algoxFieldInfo);
        }
        return resultList;
    }

    /**
     * 获取去重algoXAlias数组
     *
     * @return 去重algoXAlias
     */
    public List<String> getDistinctAlgoXAliasList() {
        // Returns an empty list unless the context asks for distinct rows.
        return context.isDistinct() ? algoXSelectFieldParser.getDistinctAlgoXAliasList() : Lists.newArrayListWithExpectedSize(0);
    }

    /**
     * 获取去重algoXAlias数组
     *
     * @param complexObjFieldInfoList complexObjFieldInfoList
     * @return 去重algoXAlias
     */
    public List<String> getDistinctAlgoXAliasList(List<HRComplexObjFieldInfo> complexObjFieldInfoList) {
        // Unregistered aliases fall back to replaceAlgoxAlias. Repeats and aliases that the order
        // parser marks as depend sort fields are skipped, and first-seen order is kept; contains
        // is a linear scan of the list.
        List<String> distinctAlgoXAliasList = new ArrayList<>(complexObjFieldInfoList.size());
        for (HRComplexObjFieldInfo complexObjFieldInfo : complexObjFieldInfoList) {
            String alias = complexObjFieldInfo.getAlias();
            AlgoXFieldInfo algoxFieldInfo = getNormalAlgoXFieldInfo(alias);
            if (algoxFieldInfo == null) {
                // 计算字段
                algoxFieldInfo = getCalculateFieldInfo(alias);
            }
            if (algoxFieldInfo == null) {
                // 插件字段
                algoxFieldInfo = getPluginFieldInfo(alias);
            }
            String algoXAlias;
            if (algoxFieldInfo != null) {
                algoXAlias = algoxFieldInfo.getAlgoXAlias();
            } else {
                algoXAlias = AlgoXFieldInfo.replaceAlgoxAlias(alias);
            }
            if (!distinctAlgoXAliasList.contains(algoXAlias)
                    && !algoXOrderFieldParser.isDependSortField(algoXAlias)) {
                distinctAlgoXAliasList.add(algoXAlias);
            }
        }
        return distinctAlgoXAliasList;
    }

    /**
     * 获取去重algoXAlias数组
     *
     * @param complexObjFieldInfoList complexObjFieldInfoList
     * @return 去重algoXAlias
     */
    public List<String> getDistinctAlgoXAliasListWithDepend(List<HRComplexObjFieldInfo> complexObjFieldInfoList) {
        List<String> distinctAlgoXAliasList = new ArrayList<>(complexObjFieldInfoList.size());
        for (HRComplexObjFieldInfo complexObjFieldInfo : complexObjFieldInfoList) {
            String alias = complexObjFieldInfo.getAlias();
            // A "!" suffix is cut off for the registry lookup and then re-attached with the
            // _TRANSFER_ALIAS_SPLIT_ marker that getSelectAliasFieldList recognises. Example:
            // "f!a" with AlgoX alias F yields "F_TRANSFER_ALIAS_SPLIT_a".
            String transSuffix = null;
            if(alias.contains("!")){
                String[] splitArray = alias.split("!");
                alias = splitArray[0];
                transSuffix = splitArray[1];
            }
            AlgoXFieldInfo algoxFieldInfo = getNormalAlgoXFieldInfo(alias);
            if (algoxFieldInfo == null) {
                // 计算字段
                algoxFieldInfo = getCalculateFieldInfo(alias);
            }
            if (algoxFieldInfo == null) {
                // 插件字段
                algoxFieldInfo = getPluginFieldInfo(alias);
            }
            // Unlike getDistinctAlgoXAliasList, there is no fallback and depend sort fields are
            // kept, so every alias, after its suffix is removed, must be registered as a normal,
            // calculated or plugin field.
            String algoXAlias = algoxFieldInfo.getAlgoXAlias();
            if(transSuffix != null){
                algoXAlias = algoXAlias + "_TRANSFER_ALIAS_SPLIT_" + transSuffix;
            }

            if (!distinctAlgoXAliasList.contains(algoXAlias)) {
                distinctAlgoXAliasList.add(algoXAlias);
            }
        }
        return distinctAlgoXAliasList;
    }

    /**
     * 获取OrderBy字段列表
     *
     * @return OrderBy字段列表
     */
    public String[] getOrderByAlgoXAliasArr() {
        return algoXOrderFieldParser.getOrderByAlgoXAliasArr();
    }

    /**
     * 获取主实体的筛选字段
     *
     * @return 主实体的筛选字段
     */
    public List<QFilter> getMainEntityFilterList() {
        return algoXFilterParser.getMainEntityFilterList();
    }

    /**
     * 获取主实体迭代一不需要查询结果集的业务主键过滤
     *
     * @return List<QFilter> 主实体的筛选字段
     */
    public List<QFilter> getMainEntityFilterListWithQueryEmpty() {
        return algoXFilterParser.getMainEntityFilterListWithQueryEmpty();
    }

    /**
     * 获取主实体迭代一需要的、依赖关联数据的过滤条件
     *
     * @return 主实体的筛选字段
     */
    public List<QFilter> getMainEntityFilterListByRelData() {
        return algoXFilterParser.getMainEntityFilterListByRelData();
    }

    /**
     * 获取关联实体where过滤条件
     *
     * @return tuple2<过滤条件, 配置参数>
     */
    public Tuple2<String, Map<String, Object>> getRelEntityWhereFilterStrParam() {
        return algoXFilterParser.getRelEntityWhereFilterStrParam();
    }

    /**
     * 过滤条件转表达式
     *
     * @param qFilter qFilter
     * @param params  params
     * @return 表达式
     */
    public String filterToExp(QFilter qFilter, Map<String, Object> params) {
        return algoXFilterParser.filterToExp(qFilter, params);
    }

    /**
     * 判断是否是多值关联
     *
     * @param relEntityAlias 别名
     * @return 是否是多值关联
     */
    public boolean containsCombineJoinEntity(String relEntityAlias) {
        return algoXRelEntityParser.containsCombineJoinEntity(relEntityAlias);
    }

    /**
     * 获取关联实体连接及where过滤条件
     *
     * @param relEntityAlias 别名
     * @return 关联实体连接及where过滤条件
     */
    public List<QFilter> getRelJoinAndWhereQFilterList(String relEntityAlias) {
        // Join conditions for the relation come first, with the flag false, and its where filters
        // are added after them. The aliases in the combined list are then replaced by real field
        // names; the join list must accept addAll.
        List<QFilter> relQFilterList = algoXRelEntityParser.getRelJoinQFilterList(relEntityAlias, false);
        relQFilterList.addAll(algoXFilterParser.getRelEntityFilterList(relEntityAlias));
        return algoXFilterParser.replaceAliasToRealFileNameWithRelQFilterList(relQFilterList);
    }

    /**
     * 获取Where过滤字段列表
     *
     * @param relEntityAlias 别名
     * @return Where过滤字段列表
     */
    @ExcludeFromJacocoGeneratedReport
    public List<QFilter> getRelWhereQFilterList(String relEntityAlias) {
        List<QFilter> relQFilterList = algoXFilterParser.getRelEntityFilterList(relEntityAlias);
        return algoXFilterParser.replaceAliasToRealFileNameWithRelQFilterList(relQFilterList);
    }

    /**
     * 获取不需要查询关联结果集的Where过滤字段列表
     *
     * @param relEntityAlias 别名
     * @return Where过滤字段列表
     */
    @ExcludeFromJacocoGeneratedReport
    public List<QFilter> getRelWhereQFilterListWithQueryEmpty(String relEntityAlias) {
        List<QFilter> relQFilterList = algoXFilterParser.getRelEntityFilterListWithQueryEmpty(relEntityAlias);
        return algoXFilterParser.replaceAliasToRealFileNameWithRelQFilterList(relQFilterList);
    }

    /**
     * 获取依赖主实体数据的关联实体Where过滤字段列表
     *
     * @param relEntityAlias 别名
     * @return Where过滤字段列表
     */
    @ExcludeFromJacocoGeneratedReport
    public List<QFilter> getRelWhereQFilterListByMainData(String relEntityAlias) {
        return algoXFilterParser.getRelEntityFilterListByMainData(relEntityAlias);
    }

    /**
     * 根据关联别名，获取AlgoX连接过滤条件
     *
     * @param relEntityAlias 关联实体别名
     * @return 连接过滤条件列表
     */
    public List<QFilter> getMainOnRelQFilterList(String relEntityAlias) {
        // Only the relation parser's join conditions from the main side are used, with aliases
        // rewritten to real field names.
        List<QFilter> relQFilterList = algoXRelEntityParser.getMainJoinQFilterList(relEntityAlias);
        return algoXFilterParser.replaceAliasToRealFileNameWithRelQFilterList(relQFilterList);
    }

    /**
     * 根据关联实体别名，获取AlgoX连接对应字段 algoX别名
     *
     * @param relEntityAlias 关联实体别名
     * @return tuple2<主实体关联字段algoX别名, 关联实体关联字段algoX别名>
     */
    public Set<Tuple2<String, String>> relEntityAliasOnAlgoXAliasSet(String relEntityAlias) {
        return algoXRelEntityParser.relEntityAliasOnAlgoXAliasSet(relEntityAlias);
    }

    /**
     * 根据关联实体别名，获取AlgoX连接对应字段 字段全串
     *
     * @param relEntityAlias 关联实体别名
     * @return tuple2<主实体关联字段真实字段名, 关联实体关联字段真实字段名>
     */
    public Set<Tuple2<String, String>> relEntityAliasOnRealFileNameSet(String relEntityAlias) {
        return algoXRelEntityParser.relEntityAliasOnRealFileNameSet(relEntityAlias);
    }

    /**
     * 获取主维度实体RowMeta
     *
     * @return AlgoXRowMeta
     */
    public RowMeta getMainDimRowMeta() {
        // Same sources as getMainRowMeta but in the order select, dimension, order, relation,
        // filter, so the merged columns can come out in a different order.
        List<Field> fieldList = AlgoXFieldInfo.mergeSelectFieldList(
                algoXSelectFieldParser.getMainEntityAlgoxFieldInfoCollection(),
                algoXDimFieldParser.getMainEntityAlgoxFieldInfoCollection(),
                algoXOrderFieldParser.getMainEntityAlgoxFieldInfoCollection(),
                algoXRelEntityParser.getMainEntityAlgoxFieldInfoCollection(),
                algoXFilterParser.getMainEntityAlgoxFieldInfoCollection()
        );
        return new RowMeta(fieldList.toArray(new Field[0]));
    }

    /**
     * 获取维度关联实体rowMeta,获取连接实体需要的RowMeta, 根据解析器得到
     *
     * @return RowMeta
     */
    public RowMeta getRelDimRowMeta(String relEntityAlias) {
        // Relation counterpart of getMainDimRowMeta, with the same source order.
        List<Field> fieldList = AlgoXFieldInfo.mergeSelectFieldList(
                algoXSelectFieldParser.getRelEntityFieldInfoCollection(relEntityAlias),
                algoXDimFieldParser.getRelEntityFieldInfoCollection(relEntityAlias),
                algoXOrderFieldParser.getRelEntityFieldInfoCollection(relEntityAlias),
                algoXRelEntityParser.getRelEntityFieldInfoCollection(relEntityAlias),
                algoXFilterParser.getRelEntityFieldInfoCollection(relEntityAlias)
        );
        return new RowMeta(fieldList.toArray(new Field[0]));
    }

    /**
     * 获取有维度字段参与的关联实体，右连接的关联实体均包含
     *
     * @return List<HRComplexObjJoinRelation>
     */
    public List<HRComplexObjJoinRelation> getHasDimFieldRelEntityAliasList() {
        // 有字段参与的关联实体
        List<HRComplexObjJoinRelation> relEntityAliasList = new ArrayList<>();
        // The dimension variant has no driving-alias pass: every RIGHT join is kept. Other
        // relations are kept when the order, dimension or filter parser has fields for them, or
        // when they are not multi-to-one; select fields are not consulted.
        List<HRComplexObjJoinRelation> joinRelationList = context.getJoinRelationList();
        if (!CollectionUtils.isEmpty(joinRelationList)) {
            for (HRComplexObjJoinRelation joinRelation : joinRelationList) {
                String relEntityAlias = joinRelation.getRelEntityAlias();
                if (HRStringUtils.equals(JoinType.RIGHT.getName(), joinRelation.getJoinType())) {
                    relEntityAliasList.add(joinRelation);
                } else if (algoXOrderFieldParser.getRelEntityFieldInfoMap(relEntityAlias).isEmpty()
                        && algoXDimFieldParser.getRelEntityFieldInfoMap(relEntityAlias).isEmpty()
                        && algoXFilterParser.getRelEntityFieldInfoMap(relEntityAlias).isEmpty()) {
                    if (!algoXRelEntityParser.checkIsMultiToOne(relEntityAlias)) {
                        relEntityAliasList.add(joinRelation);
                    }
                } else {
                    relEntityAliasList.add(joinRelation);
                }
            }
        }
        return relEntityAliasList;
    }

    /**
     * 获取维度详情计算字段
     *
     * @return 维度详情计算字段
     */
    public List<Field> getDimCalculateFieldList() {
        return algoXDimFieldParser.getDimCalculateFieldList();
    }


    /**
     * 获取维度详情插件字段
     *
     * @return 维度详情插件字段
     */
    public List<AlgoXFieldInfo> getDimPluginFieldInfoList() {
        return algoXDimFieldParser.getDimPluginFieldInfoList();
    }

    /**
     * 获取维度去重字段
     *
     * @return 维度去重字段
     */
    public List<String> getDimDistinctAlgoXAliasArr() {
        return algoXDimFieldParser.getDimDistinctAlgoXAliasList();
    }

    /**
     * 获取维度详情计算字段MAP
     *
     * @return 维度详情计算字段MAP
     */
    public Map<String, AlgoXFieldInfo> getDimCalculateFieldInfoMap() {
        return algoXDimFieldParser.getDimCalculateFieldInfoMap();
    }

    /**
     * 获取维度详情的排序字段(需要加上查询字段)
     *
     * @return 排序字段(需要加上查询字段)
     */
    public String[] getDimOrderByStrArr() {
        // The dimension detail's order-by is built by the order parser on top of the select
        // parser's distinct AlgoX aliases, with depend fields included.
        List<String> orderByAlgoXAliasList = algoXSelectFieldParser.getDistinctAlgoXAliasListWithDepend();
        return algoXOrderFieldParser.getOrderByAlgoXAliasArr(orderByAlgoXAliasList);
    }

    /**
     * 获取上下文
     *
     * @return 上下文
     */
    public HRComplexObjContext getContext() {
        return context;
    }

    /**
     * 获取字段类型
     *
     * @param alias 字段别名
     * @return 字段类型
     */
    public DataType getFieldDataType(String alias) {
        // For a relation prefix, the entity switches to the relation's and the prefix plus one
        // separator character is dropped; a two-character prefix removes the first three
        // characters. Any "!" suffix is then cut off.
        String entityNumber = context.getEntityNumber();
        String prefixAlias = parseAliasReturnRelEntityAlias(alias);
        String joinEntityNumber = getRelEntityNumber(prefixAlias);
        if (HRStringUtils.isNotEmpty(joinEntityNumber)) {
            entityNumber = joinEntityNumber;
            alias = alias.substring(prefixAlias.length() + 1);
        }
        if(alias.contains("!")){
            alias = alias.split("!")[0];
        }

        // Calculated and plugin fields are checked by the shortened alias before metadata is
        // consulted, so their declared types override anything in the entity.
        if (containsCalculateField(alias)) {
            AlgoXFieldInfo calculateFieldInfo = getCalculateFieldInfo(alias);
            DataTypeEnum dataType = calculateFieldInfo.getFieldInfo().getDataType();
            return AlgoDataTypeTransUtil.getDataType(dataType);
        }
        if (containsPluginField(alias)) {
            AlgoXFieldInfo pluginFieldInfo = getPluginFieldInfo(alias);
            DataTypeEnum dataType = pluginFieldInfo.getFieldInfo().getDataType();
            return AlgoDataTypeTransUtil.getDataType(dataType);
        }

        // Otherwise a one-column RowMeta is built for that entity and field, and its single
        // column's type is returned.
        RowMeta rowMeta = ORM.create().createRowMeta(entityNumber, alias);
        return rowMeta.getFieldDataType(0);
    }

    /**
     * 设置调用参数
     *
     * @param start 偏移量
     */
    public void setStart(int start) {
        this.start = start;
    }

    /**
     * 获取调用参数
     *
     * @return 偏移量
     */
    public int getStart() {
        return start;
    }

    /**
     * 获取limit
     *
     * @return limit
     */
    public int getLimit() {
        return limit;
    }

    /**
     * 设置limit
     *
     * @param limit limit
     */
    public void setLimit(int limit) {
        this.limit = limit;
    }

    @ExcludeFromJacocoGeneratedReport
    public Tuple2<String, Map<String, Object>> qFilterToTuple2(List<QFilter> qFilters) {
        // One params map is shared by all filters, so each filterToExp adds its parameters to the
        // same map. Expressions are joined with " and ", and an empty list gives an empty
        // expression with no parameters.
        List<String> exprList = new ArrayList<>(10);
        Map<String, Object> params = Maps.newHashMapWithExpectedSize(16);
        for (QFilter qFilter : qFilters) {
            exprList.add(filterToExp(qFilter, params));
        }
        String expr = String.join(" and ", exprList);
        return new Tuple2(expr, params);
    }

    /**
     * 获取对应实体的主键
     *
     * @param entityAlias 必须是主表或者关联表的别名
     * @return 主键AlgoX别名
     */
    public String getPrimaryAlias(String entityAlias) {
        // Returns null when the relation parser has no primary key info for the alias; the alias
        // must be the main entity's or a relation's.
        AlgoXFieldInfo entityPrimaryFieldInfo =  algoXRelEntityParser.getEntityPrimaryFieldInfo(entityAlias);
        if (entityPrimaryFieldInfo != null) {
            return entityPrimaryFieldInfo.getAlgoXAlias();
        }
        return null;
    }

    /**
     * Custom ordering comes straight from the order parser; this class neither builds nor changes
     * it.
     */
    public Map<String, Map<String, Integer>> getCustomOrderMap() {
        return algoXOrderFieldParser.getCustomOrderMap();
    }

    public Map<String, AlgoXFieldInfo> getAllSelectFieldAlgoXAliasMap(Map<String, AlgoXFieldInfo> mainEntityAlgoXAliasFieldInfoMap,
                                                                      Map<String, Map<String, AlgoXFieldInfo>> relEntityAlgoXAliasFieldInfoMap) {
        // Only non-depend fields are kept, keyed by AlgoX alias, and within one map the later of
        // two duplicates wins. Relation maps are added after the main map, so a relation field
        // replaces a main field with the same AlgoX alias, and later relations replace earlier
        // ones.
        Map<String, AlgoXFieldInfo> resultMap = new HashMap<>(mainEntityAlgoXAliasFieldInfoMap.values().stream()
                .filter(fieldInfo -> !fieldInfo.isDepend())
                .collect(Collectors.toMap(AlgoXFieldInfo::getAlgoXAlias, fieldInfo -> fieldInfo, (x, y) -> y)));

        // 关联实体字段
        relEntityAlgoXAliasFieldInfoMap.values().forEach(relMap -> resultMap.putAll(relMap.values().stream()
                .filter(fieldInfo -> !fieldInfo.isDepend())
                .collect(Collectors.toMap(AlgoXFieldInfo::getAlgoXAlias, fieldInfo -> fieldInfo, (x, y) -> y))));

        return resultMap;
    }

    public Map<String, AlgoXFieldInfo> getAllFieldAlgoXAliasMap(Map<String, AlgoXFieldInfo> mainEntityAlgoXAliasFieldInfoMap,
                                                                Map<String, Map<String, AlgoXFieldInfo>> relEntityAlgoXAliasFieldInfoMap) {
        // Same merge rules as getAllSelectFieldAlgoXAliasMap, but depend fields are included.
        Map<String, AlgoXFieldInfo> resultMap = new HashMap<>(mainEntityAlgoXAliasFieldInfoMap.values().stream()
                .collect(Collectors.toMap(AlgoXFieldInfo::getAlgoXAlias, fieldInfo -> fieldInfo, (x, y) -> y)));

        // 关联实体字段
        relEntityAlgoXAliasFieldInfoMap.values().forEach(relMap -> resultMap.putAll(relMap.values().stream()
                .collect(Collectors.toMap(AlgoXFieldInfo::getAlgoXAlias, fieldInfo -> fieldInfo, (x, y) -> y))));

        return resultMap;
    }

    public void addTempSelectFieldInfo(String entityAlias,
                                              List<AlgoXFieldInfo> tempSelectFieldInfo, boolean isLeft) {
        // 按真实字段名去重
        Set<String> tempSelectFields = Sets.newHashSetWithExpectedSize(16);
        // isLeft picks f0, the main-side join field, otherwise f1, the relation-side one. Join
        // aliases that are not registered are skipped. Real field names are de-duplicated only
        // within this call; entries already in tempSelectFieldInfo are not checked.
        Set<Tuple2<String, String>> tuple2Set2 = relEntityAliasOnAlgoXAliasSet(entityAlias);
        for (Tuple2<String, String> tuple2 : tuple2Set2) {
            AlgoXFieldInfo algoXFieldInfo = getAlgoXFieldInfoByAlgoXAlias(isLeft ? tuple2.f0 : tuple2.f1);
            if (algoXFieldInfo != null && !tempSelectFields.contains(algoXFieldInfo.getRealFieldName())) {
                tempSelectFields.add(algoXFieldInfo.getRealFieldName());
                tempSelectFieldInfo.add(algoXFieldInfo);
            }
        }
    }

    public String getRealMainEntityAlias() {
        return algoXRelEntityParser.getRealMainEntityAlias();
    }


    public String getRealMainEntityNumber() {
        return algoXRelEntityParser.getRealMainEntityNumber();
    }

    public List<OrderField> getOrderFields() {
        return algoXOrderFieldParser.getOrderFields();
    }

    public SortFieldInfo getFirstSortFieldInfo() {
        return algoXOrderFieldParser.getFirstSortField();
    }

    public List<QFilter> replaceQFilterAliasToRealFileName(List<QFilter> qFilters) {
        return algoXFilterParser.replaceAliasToRealFileNameWithRelQFilterList(qFilters);
    }

    public MainEntityType getEntityTypeByAlias(String entityAlias) {
        // The main entity is keyed by its entity number and each relation by its alias, as init
        // stored them.
        return entityAliasToMetaCache.get(entityAlias);
    }

    public boolean isAllOptimizeMainQFilter() {
        // Delegates to the filter parser, whose optimisation data init prepared.
        return algoXFilterParser.isAllOptimizeMainQFilter();
    }

    public Set<String> getAlgoXAliasTransferFieldAliases(String algoXAlias) {
        // A missing key gives a new empty set that is not stored, so adding to it registers
        // nothing.
        return algoXAliasTransferFieldAliasMap.getOrDefault(algoXAlias, Sets.newHashSetWithExpectedSize(0));
    }

    public Map<String, Set<String>> getAlgoXAliasTransferFieldAliasMap() {
        return algoXAliasTransferFieldAliasMap;
    }

}
