/*
 * Turns the context's sort field list into ordering metadata for an AlgoX query. The constructor
 * runs init, which creates one empty field map per join relation before parseOrderBy registers
 * each sortable field through the AlgoXParser into those maps or the main-entity map. parseOrderBy
 * also records OrderField descriptors, depend-sort flags, the first sort field and, for
 * user-defined orders, a value-to-position map. getOrderByAlgoXAliasArr walks the same sort list
 * again to build order-by strings whose custom column names follow the same prefix and alias
 * rules. Getters hand out the internal collections themselves.
 */
package kd.hr.hbp.business.service.complexobj.algox.parser.specific;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.complexobj.algox.model.AlgoXFieldInfo;
import kd.hr.hbp.business.service.complexobj.algox.parser.AlgoXParser;
import kd.hr.hbp.business.service.complexobj.algox.parser.IAlgoXParser;
import kd.hr.hbp.business.service.complexobj.model.OrderField;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;
import kd.hr.hbp.common.model.complexobj.SortFieldInfo;
import kd.hr.hbp.common.util.HRStringUtils;

public class AlgoXOrderFieldParser implements IAlgoXParser{

    private static final long serialVersionUID = 4150472841524338118L;
    /**
     * Prefixes a generated integer column holding each value's position in a user-defined order;
     * parseOrderBy and getOrderByAlgoXAliasArr both build names with it.
     */
    public static final String CUSTOM_ORDER_FIELD_PREFIX = "CUSTOM_ORDER_";

    /**
     * Suffixes of a base-data name or number column; getBaseDataIdAlias strips the first one that
     * matches and appends the id column instead.
     */
    public static final String[] BASE_DATA_SUFFIX_ARRAY = new String[]{".name", "_DOC_SPLIT_name", ".number", "_DOC_SPLIT_number"};

    /**
     * Filled by addEntityFieldInfo; insertion order is kept, so values() follows the order fields
     * were registered.
     */
    private final Map<String, AlgoXFieldInfo> mainEntityAlgoXFieldInfoMap = new LinkedHashMap<>();
    /**
     * One map per relation alias, created in init; an alias outside the join relation list gives
     * null from getRelEntityFieldInfoMap.
     */
    private final Map<String, Map<String, AlgoXFieldInfo>> relEntityAliasFieldInfoMap = new HashMap<>();
    private final List<OrderField> orderFields = Lists.newArrayListWithExpectedSize(10);

    private final HRComplexObjContext context;
    private final AlgoXParser algoxParser;

    // 依赖排序的字段
    private final Map<String, Boolean> dependSortFieldMap = Maps.newHashMapWithExpectedSize(16);
    // 字段-->自定义排序值的位置
    private final Map<String, Map<String, Integer>> customOrderMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * First sort field that passed the calculate and plugin filters, or null if none did.
     */
    private SortFieldInfo firstSortField;

    public AlgoXOrderFieldParser(HRComplexObjContext context, AlgoXParser algoxParser) {
        this.context = context;
        this.algoxParser = algoxParser;
        init();
    }

    @Override
    public final void init() {
        List<HRComplexObjJoinRelation> joinRelationList = context.getJoinRelationList();
        if (!CollectionUtils.isEmpty(joinRelationList)) {
            joinRelationList.forEach(joinRelation -> {
               // The maps must exist before parseOrderBy so addEntityFieldInfo can fill them.
               relEntityAliasFieldInfoMap.put(joinRelation.getRelEntityAlias(), new LinkedHashMap<>());
            });
        }
        parseOrderBy();
    }

    private void parseOrderBy() {
        List<SortFieldInfo> sortFieldInfoList = context.getSortFieldInfoList();
        if (sortFieldInfoList != null) {
            for (SortFieldInfo sortFieldInfo : sortFieldInfoList) {
                String fieldAlias = sortFieldInfo.getFieldAlias();
                // Calculated and plugin fields are skipped entirely: no field info, no OrderField
                // and no chance to become firstSortField.
                if (algoxParser.containsCalculateField(fieldAlias)) {
                    continue;
                }
                if (algoxParser.containsPluginField(fieldAlias)) {
                    continue;
                }
                if (sortFieldInfo.isDependSort()) {
                    dependSortFieldMap.put(AlgoXFieldInfo.replaceAlgoxAlias(fieldAlias), true);
                }
                algoxParser.addEntityFieldInfo(fieldAlias, relEntityAliasFieldInfoMap, mainEntityAlgoXFieldInfoMap);

                if (this.firstSortField == null) {
                    this.firstSortField = sortFieldInfo;
                }
                // For a user-defined order the position map is keyed by the column that holds the
                // compared value.
                if (SortFieldInfo.SORTORD_USER_DEFINED.equals(sortFieldInfo.getSortord())) {
                    // A base-data name or number such as "org.name" is ordered by its id "org.id",
                    // and that id field is added to the group and field lists so the column is
                    // present in the result.
                    String baseDataIdAlias = getBaseDataIdAlias(fieldAlias);
                    if (baseDataIdAlias != null) {
                        algoxParser.addEntityFieldInfo(baseDataIdAlias, relEntityAliasFieldInfoMap, mainEntityAlgoXFieldInfoMap);
                        AlgoXFieldInfo idFieldInfo = algoxParser.getNormalAlgoXFieldInfo(baseDataIdAlias);
                        List<HRComplexObjFieldInfo> groupFieldList = context.getGroupFieldList();
                        groupFieldList.add(idFieldInfo.getFieldInfo());
                        List<HRComplexObjFieldInfo> complexObjFieldInfoList = context.getComplexObjFieldInfoList();
                        complexObjFieldInfoList.add(idFieldInfo.getFieldInfo());
                        fieldAlias = idFieldInfo.getAlgoXAlias();
                    } else {
                        AlgoXFieldInfo fieldInfo = algoxParser.getNormalAlgoXFieldInfo(fieldAlias);
                        // Non-base-data fields are keyed by the enum's original value column.
                        fieldAlias = "ORIGINAL_ENUM_VALUE_" + fieldInfo.getAlgoXAlias();
                    }
                    List<String> value = sortFieldInfo.getValue();
                    // The first sort entry for a key wins; a later entry on the same column keeps
                    // the earlier map, and a null value list stores a null map.
                    if (!customOrderMap.containsKey(fieldAlias)) {
                        Map<String, Integer> indexMap = null;
                        if (value != null) {
                            indexMap = Maps.newHashMapWithExpectedSize(value.size());
                            for (int i = 0; i < value.size(); i++) {
                                // 值重复时保留首次出现的位置
                                indexMap.putIfAbsent(value.get(i), i);
                            }
                        }
                        customOrderMap.put(fieldAlias, indexMap);
                    }
                    // The custom column is always sorted ascending as an integer; the final flag
                    // marks it as a custom order.
                    orderFields.add(new OrderField(sortFieldInfo.getFieldAlias(), CUSTOM_ORDER_FIELD_PREFIX + AlgoXFieldInfo.replaceAlgoxAlias(fieldAlias), DataTypeEnum.INTEGER, SortFieldInfo.SORTORD_ASC, true));
                } else {
                    orderFields.add(new OrderField(sortFieldInfo.getFieldAlias(), AlgoXFieldInfo.replaceAlgoxAlias(fieldAlias), sortFieldInfo.getDataType(), sortFieldInfo.getSortord(), false));
                }
            }
        }
    }

    public String[] getOrderByAlgoXAliasArr() {
        return getOrderByAlgoXAliasArr(null);
    }

    /**
     * @param orderByAlgoXAliasList 需要order的字段
     * @return 返回order by sql中需要使用到的字段
     */
    public String[] getOrderByAlgoXAliasArr(List<String> orderByAlgoXAliasList) {
        // A null list means no filter: every sort field may appear.
        Set<String> orderByAlgoXAliasSet = null;
        if (orderByAlgoXAliasList != null) {
            orderByAlgoXAliasSet = Sets.newHashSet(orderByAlgoXAliasList);
        }
        String queryMode = context.getQueryMode();
        List<String> dimDistinctAlgoXAliasArr = null;
        // Only in query mode "2" are the parser's dim-distinct aliases appended after the sort
        // fields.
        if ("2".equals(queryMode)) {
            dimDistinctAlgoXAliasArr = algoxParser.getDimDistinctAlgoXAliasArr();
        }
        List<SortFieldInfo> sortFieldInfoList = context.getSortFieldInfoList();
        // With no sort fields and no dim-distinct aliases the result is null rather than an empty
        // array.
        if (sortFieldInfoList == null || sortFieldInfoList.isEmpty()) {
            if (dimDistinctAlgoXAliasArr == null) {
                return null;
            }
            sortFieldInfoList = Lists.newArrayListWithExpectedSize(0);
        }
        List<String> resultList = new ArrayList<>();
        Set<String> duplicateSet = Sets.newHashSetWithExpectedSize(sortFieldInfoList.size());
        // 根据sort存放顺序，按照对应key进行sort
        for (SortFieldInfo sortFieldInfo : sortFieldInfoList) {
            String algoXAlias = algoxParser.getAlgoXAliasByAlias(sortFieldInfo.getFieldAlias());
            // 跳过重复字段及不在指定范围内的字段
            if (duplicateSet.contains(algoXAlias) || (orderByAlgoXAliasSet != null && !orderByAlgoXAliasSet.contains(algoXAlias))) {
                continue;
            }
            duplicateSet.add(algoXAlias);
            if (!SortFieldInfo.SORTORD_USER_DEFINED.equals(sortFieldInfo.getSortord())) {
                // Each entry is the alias followed by the sort order, separated by one space.
                resultList.add(algoXAlias + " " + sortFieldInfo.getSortord());
                continue;
            }
            // Here the base-data check runs on the AlgoX alias, e.g. "org.name" becomes
            // "CUSTOM_ORDER_org.id" plus SORTORD_ASC.
            String baseDataIdAlias = getBaseDataIdAlias(algoXAlias);
            if (baseDataIdAlias != null) {
                algoXAlias = baseDataIdAlias;
            } else {
                algoXAlias = "ORIGINAL_ENUM_VALUE_" + algoXAlias;
            }
            // 升序
            resultList.add(CUSTOM_ORDER_FIELD_PREFIX + algoXAlias + " " + SortFieldInfo.SORTORD_ASC);
        }
        // dim distinct 时处理
        if (dimDistinctAlgoXAliasArr != null && !dimDistinctAlgoXAliasArr.isEmpty()) {
            for (String dimAlgoXAlias : dimDistinctAlgoXAliasArr) {
                // add returns false for aliases already ordered, so dim aliases are appended
                // ascending only once and never repeat a sort field.
                if (duplicateSet.add(dimAlgoXAlias)) {
                    resultList.add(dimAlgoXAlias + " " + SortFieldInfo.SORTORD_ASC);
                }
            }
        }
        return resultList.toArray(new String[0]);
    }

    public Collection<AlgoXFieldInfo> getMainEntityAlgoxFieldInfoCollection() {
        return mainEntityAlgoXFieldInfoMap.values();
    }

    public Map<String, AlgoXFieldInfo> getRelEntityFieldInfoMap(String relEntityAlias) {
        return relEntityAliasFieldInfoMap.get(relEntityAlias);
    }

    public Collection<AlgoXFieldInfo> getRelEntityFieldInfoCollection(String relEntityAlias) {
        return relEntityAliasFieldInfoMap.get(relEntityAlias).values();
    }

    public Map<String, Map<String, Integer>> getCustomOrderMap() {
        return customOrderMap;
    }

    /**
     * Returns null for an empty alias or one with no matching suffix. The separator comes from
     * whether the whole alias contains ".", not from the matched suffix: "org_DOC_SPLIT_number"
     * gives "org_DOC_SPLIT_id", but "a.b_DOC_SPLIT_name" gives "a.b.id".
     */
    public static String getBaseDataIdAlias(String fieldAlias) {
        String baseIdAlias = null;
        if (HRStringUtils.isNotEmpty(fieldAlias)) {
            for (String suffix : BASE_DATA_SUFFIX_ARRAY) {
                if (fieldAlias.endsWith(suffix)) {
                    baseIdAlias = fieldAlias.substring(0, fieldAlias.length() - suffix.length());

                    String idAliasPrefix = "_DOC_SPLIT_";
                    if (fieldAlias.contains(".")) {
                        idAliasPrefix = ".";
                    }
                    baseIdAlias = baseIdAlias + idAliasPrefix + "id";
                    return baseIdAlias;
                }
            }
        }
        return baseIdAlias;
    }

    public Map<String, AlgoXFieldInfo> getAllOrderFieldInfoAlgoXAliasMap() {
        // When the context asks for depend order values all registered fields are mapped;
        // otherwise only the selected ones.
        if (context.isReturnDependOrderValue()) {
            return algoxParser.getAllFieldAlgoXAliasMap(this.mainEntityAlgoXFieldInfoMap, this.relEntityAliasFieldInfoMap);
        }
        return algoxParser.getAllSelectFieldAlgoXAliasMap(this.mainEntityAlgoXFieldInfoMap, this.relEntityAliasFieldInfoMap);
    }

    public List<OrderField> getOrderFields() {
        return orderFields;
    }

    public boolean isDependSortField(String algoXAlias) {
        // Fields never flagged in parseOrderBy are absent from the map and report false.
        Boolean isDependSort = dependSortFieldMap.get(algoXAlias);
        if (isDependSort == null) {
            return false;
        }
        return isDependSort;
    }

    public SortFieldInfo getFirstSortField() {
        return firstSortField;
    }


}
