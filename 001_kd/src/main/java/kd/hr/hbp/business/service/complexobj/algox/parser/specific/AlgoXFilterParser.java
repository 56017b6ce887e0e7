/*
 * Splits the query filters of a complex object into per-entity filter lists, one for the main
 * entity and one per joined entity alias, and renders them as parameterized expressions for the
 * AlgoX engine. The constructor runs init, which registers one bucket per join alias and then
 * sends every incoming filter through ftlike expansion, analyzeFilter and checkAdd into either the
 * plain or the empty-value buckets. getRelEntityWhereFilterStrParam later renders the context
 * filters as an and-joined expression with numbered parameter keys. initOptimizeFilterData must
 * run after init: it queries real data to derive extra in filters. These flow left to right into
 * relQFilterByMainData and right to left into mailQFilterByRelData, and the getters merge them
 * back into the filter lists.
 */
package kd.hr.hbp.business.service.complexobj.algox.parser.specific;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.JoinType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.fulltext.QMatches;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.complexobj.algox.model.AlgoXFieldInfo;
import kd.hr.hbp.business.service.complexobj.algox.optimization.RuleChecker;
import kd.hr.hbp.business.service.complexobj.algox.optimization.RuleExecuteClient;
import kd.hr.hbp.business.service.complexobj.algox.optimization.rules.AlgoXFilterRuleParam;
import kd.hr.hbp.business.service.complexobj.algox.optimization.rules.DataCountRule;
import kd.hr.hbp.business.service.complexobj.algox.optimization.rules.DimCountRule;
import kd.hr.hbp.business.service.complexobj.algox.parser.AlgoXParser;
import kd.hr.hbp.business.service.complexobj.algox.parser.IAlgoXParser;
import kd.hr.hbp.business.service.complexobj.algox.utils.FilterUtils;
import kd.hr.hbp.business.service.complexobj.util.ComplexObjQFilterUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;
import kd.hr.hbp.common.model.report.DateTransUtils;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.flink.api.java.tuple.Tuple2;

/**
 * description: AlgoX 查询条件解析，转换为对应的表达式
 *
 */
public class AlgoXFilterParser implements IAlgoXParser, RuleExecuteClient<String> {

    /**
     * Used only for info messages, when a narrowing query returns more distinct values for one
     * field than OPTIMIZE_DATA_COUNT.
     */
    private static final Log LOGGER = LogFactory.getLog(AlgoXFilterParser.class);
    private static final long serialVersionUID = 4150472841524338118L;
    /**
     * Prefix of every parameter placeholder written into an expression; buildParamKey appends the
     * running paramIndex, giving algox_param_0, algox_param_1 and so on.
     */
    private static final String ALGOX_PARAM_PREFIX = "algox_param_";
    private static final char SPACE_CHAR = ' ';
    /**
     * Upper bound on the distinct values of any single field returned by a narrowing query; above
     * it no in filter is derived from that query.
     */
    private static final long OPTIMIZE_DATA_COUNT = 10000L;

    /**
     * Counter behind buildParamKey. It is never reset, so keys stay unique across every
     * filterToExp call on this instance, including repeated calls of
     * getRelEntityWhereFilterStrParam.
     */
    private int paramIndex = 0;

    /**
     * 主实体查询条件集合
     */
    private final List<QFilter> mainEntityFilterList = new ArrayList<>();

    /**
     *
     * 关联实体查询条件集合（根据关联实体别名聚类）
     */
    private final Map<String, List<QFilter>> relEntityFilterMap = new LinkedHashMap<>();

    /**
     * 主实体查询条件集合 - 查询 is null 或 = ''
     */
    private final List<QFilter> mainEntityQueryEmptyFilterList = new ArrayList<>();

    /**
     *
     * 关联实体查询条件集合（根据关联实体别名聚类）- 查询 is null 或 = ''
     */
    private final Map<String, List<QFilter>> relEntityQueryEmptyFilterMap = new LinkedHashMap<>();

    /**
     * 保存主实体所有字段映射的视图名
     */
    private final Map<String, AlgoXFieldInfo> mainEntityAlgoxFieldInfoMap = new LinkedHashMap<>();

    /**
     * 保存每个关联实体所有字段映射的视图名
     */
    private final Map<String, Map<String, AlgoXFieldInfo>> relEntityAliasFieldInfoMap = new HashMap<>();


    /**
     * 通过分析主实体过滤条件后得到的关联(左)实体的过滤条件(优化过滤条件)
     */
    private final Map<String, List<QFilter>> relQFilterByMainData = Maps.newHashMapWithExpectedSize(16);

    /**
     * 通过分析关联(右)实体数据后得到的主实体过滤条件(优化过滤条件)
     */
    private final List<QFilter> mailQFilterByRelData = Lists.newArrayListWithExpectedSize(10);

    /**
     * 数据实体类型
     */
    private MainEntityType dataEntityType;

    /**
     * 复杂对象过滤条件上下文
     */
    private final HRComplexObjContext context;

    /**
     * AlgoX Sql解析器
     */
    private final AlgoXParser algoxParser;

    /**
     * 是否需要优化所有主实体过滤条件（生成最小化过滤条件集合，参数化设置）
     */
    private  boolean isAllOptimizeMainQFilter = true;

    /**
     * Construction already partitions the context filters, because init runs at the end, after
     * both fields it reads have been assigned.
     */
    public AlgoXFilterParser(HRComplexObjContext context, AlgoXParser algoxParser) {
        this.context = context;
        this.algoxParser = algoxParser;
        // init is final, so this call from the constructor cannot reach an override in a subclass
        // whose own fields are not yet set.
        this.init();
    }

    /**
     * 初始化过滤实体条件
     */
    @Override
    public final void init() {
        // 关联实体过滤条件分别存放在多个Map与List中，方便查找
        List<HRComplexObjJoinRelation> joinRelationList = context.getJoinRelationList();
        // 初始化关联实体过滤条件
        if (!CollectionUtils.isEmpty(joinRelationList)) {
            // One empty list or map is registered per join alias before any filter is routed.
            // putRelEntityFilterMap and putRelEntityQueryEmptyFilterMap look the alias up with get
            // and rely on this entry; a repeated alias simply overwrites its empty buckets.
            joinRelationList
                    .forEach(joinRelation -> {
                        String relEntityAlias = joinRelation.getRelEntityAlias();
                        relEntityFilterMap.put(relEntityAlias, new ArrayList<>());
                        relEntityQueryEmptyFilterMap.put(relEntityAlias, new ArrayList<>());
                        // The key set of this map is the set of aliases that initRelEntityQFilter
                        // later iterates, so only aliases registered here ever receive
                        // related-entity filters.
                        relEntityAliasFieldInfoMap.put(relEntityAlias, new LinkedHashMap<>());
                    });
        }
        // 获取主实体类型
        dataEntityType = algoxParser.getEntityTypeByAlias(context.getEntityNumber());

        // 初始化QFilter
        addInitFilter(context.getQfilterList());
    }

    /**
     * 添加初始查询条件到Map
     *
     * @param qFilterList qFilter集合
     */
    public void addInitFilter(Collection<QFilter> qFilterList) {
        // 分析or嵌套涉及的实体，涉及多个实体时不做拆分
        Set<String> entityNumberHasOrNestSet = Sets.newHashSet();
        // The first pass only gathers, for each filter that carries an or connector, the entities
        // named along its nest chain; null entries are skipped in both passes.
        for (QFilter filter : qFilterList) {
            if (filter == null) {
                continue;
            }
            analyzeFilterHasOrNest(filter, entityNumberHasOrNestSet);
        }
        // With two or more distinct entities in or chains, no filter can be split per entity
        // without changing its meaning. Example: a or b, both on the main entity, gives a set of
        // size 1 and splitting goes ahead; main.a or r.b gives size 2 and nothing is stored.
        boolean isHasOr = entityNumberHasOrNestSet.size() > 1;
        // 将过滤条件分主实体与多个关联实体过滤条件存放
        String mainEntityNumber = context.getEntityNumber();

        // 过滤 ftlike
        List<QFilter> filters = Lists.newArrayList();
        // ftlike expansion runs on the result of copy(), and a filter whose expansion yields null
        // is dropped from the list handed to both init methods.
        for (QFilter filter : qFilterList) {
            if (filter == null) {
                continue;
            }
            QFilter newFilter = transFtLike(filter);
            if (newFilter != null) {
                filters.add(newFilter);
            }
        }
        // 初始化主实体过滤条件
        initMainEntityQFilter(isHasOr, mainEntityNumber, filters);

        // 初始化关联实体过滤条件
        initRelEntityQFilter(isHasOr, filters);
    }

    /**
     * 初始化主实体过滤条件
     *
     * @param isHasOr          元实体过滤条件存在or
     * @param mainEntityNumber 主实体编码
     * @param filters          过滤后过滤条件集合
     */
    private void initMainEntityQFilter(boolean isHasOr, String mainEntityNumber, List<QFilter> filters) {
        // analyzeFilter is called even when isHasOr is set, because it also registers the
        // referenced fields in the field-info maps and rewrites base-data properties to their .id
        // form; only the storing is skipped.
        for (QFilter filter : filters) {
            // 2.主实体过滤条件存放
            QFilter qFilter = analyzeFilter(mainEntityNumber, filter, true);
            // 存在or时，暂不对数据进行过滤
            if (qFilter == null || isHasOr) {
                continue;
            }
            // 过滤条件里没有or
            if (!ComplexObjQFilterUtils.isOrNestQFilterCheck(qFilter)) {
                // 仅仅是主表条件
                QFilter copy = qFilter.__copy(false);
                // Without an or connector, the node (as __copy(false)) and then each filter from
                // getNests(true) pass through checkAdd separately, and each accepted one becomes
                // its own entry in a bucket.
                if (checkAdd(copy)) {
                    // A QEmptyValue value marks a search for empty content; such filters go to the
                    // empty-value list, which only the WithQueryEmpty getters return.
                    if (copy.getValue() instanceof QEmptyValue) {
                        mainEntityQueryEmptyFilterList.add(copy);
                    } else {
                        mainEntityFilterList.add(copy);
                    }
                }

                List<QFilter.QFilterNest> nests = qFilter.getNests(true);
                for (QFilter.QFilterNest nest : nests) {
                    QFilter nestFilter = nest.getFilter();
                    if (checkAdd(nestFilter)) {
                        if (nestFilter.getValue() instanceof QEmptyValue) {
                            mainEntityQueryEmptyFilterList.add(nestFilter);
                        } else {
                            mainEntityFilterList.add(nestFilter);
                        }
                    }
                }
            } else if (ComplexObjQFilterUtils.isNullQFilterCheck(qFilter)) {
                // 同一个节点里有主表与关联表字段，且操作符为is null 或者 is not null
                if (checkAdd(qFilter)) {
                    // Kept whole rather than split, since splitting an or across its members would
                    // change the result; it is returned only by
                    // getMainEntityFilterListWithQueryEmpty.
                    mainEntityQueryEmptyFilterList.add(qFilter);
                }
            } else if (checkAdd(qFilter)) {
                // Any other or-nested filter that passes checkAdd is also kept whole, in the
                // ordinary list, so the or is evaluated as written.
                mainEntityFilterList.add(qFilter);
            }
        }
    }

    /**
     * 初始化关联实体过滤条件
     *
     * @param isHasOr 元实体过滤条件存在or
     * @param filters 初始过滤条件集合
     */
    private void initRelEntityQFilter(boolean isHasOr, List<QFilter> filters) {
        // Every filter is analyzed once per registered alias, so with n aliases and m filters
        // analyzeFilter runs n times m times; each run keeps only the parts whose property prefix
        // matches that alias.
        Set<String> relEntityAliasSet = relEntityAliasFieldInfoMap.keySet();
        for (String relEntityNumber : relEntityAliasSet) {
            for (QFilter filter : filters) {
                QFilter qFilter = analyzeFilter(relEntityNumber, filter, false);
                if (qFilter == null || isHasOr) {
                    continue;
                }
                // 过滤条件里没有or
                if (!ComplexObjQFilterUtils.isOrNestQFilterCheck(qFilter)) {
                    // Same split as for the main entity: the node and its nested conditions are
                    // stored separately, routed by whether the value is QEmptyValue.
                    this.buildAndRelEntityQFilterMap(relEntityNumber, qFilter);
                } else if (ComplexObjQFilterUtils.isNullQFilterCheck(qFilter)) {
                    // 同一个节点里有主表与关联表字段
                    putRelEntityQueryEmptyFilterMap(relEntityNumber, qFilter);
                } else if (checkAdd(qFilter)) {
                    // Only this or-nested branch is gated by checkAdd; the is null branch just
                    // above stores the whole filter for the alias directly.
                    putRelEntityFilterMap(relEntityNumber, qFilter);
                }
            }
        }
    }

    /**
     * 生成并添加关联实体Map
     *
     * @param relEntityNumber 关联实体编码
     * @param qFilter         过滤条件
     */
    private void buildAndRelEntityQFilterMap(String relEntityNumber, QFilter qFilter) {
        // 仅仅是关联一个表
        QFilter copy = qFilter.__copy(false);
        // Mirrors the no-or branch of initMainEntityQFilter for one alias: the top node copy and
        // each nested filter are gated by checkAdd and routed by whether the value is QEmptyValue.
        if (checkAdd(copy)) {
            if (copy.getValue() instanceof QEmptyValue) {
                putRelEntityQueryEmptyFilterMap(relEntityNumber, copy);
            } else {
                putRelEntityFilterMap(relEntityNumber, copy);
            }
        }

        List<QFilter.QFilterNest> nests = qFilter.getNests(true);
        for (QFilter.QFilterNest nest : nests) {
            QFilter nestFilter = nest.getFilter();
            if (checkAdd(nestFilter)) {
                if (nestFilter.getValue() instanceof QEmptyValue) {
                    putRelEntityQueryEmptyFilterMap(relEntityNumber, nestFilter);
                } else {
                    putRelEntityFilterMap(relEntityNumber, nestFilter);
                }
            }
        }
    }

    /**
     * 分析条件过滤中是否存在 or 嵌套
     *
     * @param filter               过滤条件
     * @param entityNumberSet or嵌套对应的实体编码集合
     */
    private void analyzeFilterHasOrNest(QFilter filter, Set<String> entityNumberSet) {
        // tempFilter trails one step behind the nest walk, so each pair of neighbouring conditions
        // contributes both of its entities. Example: a or r.b and c adds main for a, the alias r
        // for r.b, then main for c, leaving two entries.
        QFilter tempFilter = filter;
        // 遍历nest的所有过滤条件
        List<QFilter.QFilterNest> nests = filter.getNests(true);
        // nests中是否有or
        boolean hasOr = nests.stream().anyMatch(qFilterNest -> !qFilterNest.isAnd());
        // A chain made only of and connectors adds nothing, so and-only filters never block
        // splitting.
        if (hasOr) {
            for (QFilter.QFilterNest nest : nests) {
                QFilter nestFilter = nest.getFilter();
                addOrEntityNumberSet(entityNumberSet, tempFilter.getProperty());
                addOrEntityNumberSet(entityNumberSet, nestFilter.getProperty());
                tempFilter = nestFilter;
            }
        }
    }

    /**
     * 将AlgoX特殊编码属性转换为实体编码，并添加到实体集合中
     *
     * @param entityNumberSet 实体编码集合
     * @param propertyName    属性名称
     */
    private void addOrEntityNumberSet(Set<String> entityNumberSet, String propertyName) {
        // A property whose prefix is not a known related alias counts as the main entity, so main
        // fields and unknown prefixes collapse into one entry.
        String prefixAlias = algoxParser.parseAliasReturnRelEntityAlias(propertyName);
        String entityNumber = algoxParser.containsRelEntity(prefixAlias) ? prefixAlias : context.getEntityNumber();
        entityNumberSet.add(entityNumber);
    }


    /**
     * 分析Filter过滤条件
     *
     * @param entityNumber 需操作过滤条件的实体编码
     * @param sourceQFilter 当前需转换的过滤条件
     * @param isMainEntity                      是否为主实体过滤条件
     */
    private QFilter analyzeFilter(String entityNumber, QFilter sourceQFilter, boolean isMainEntity) {
        // Recursive: returns the part of the filter tree that belongs to entityNumber, rebuilt as
        // a new QFilter, or null when nothing in the tree belongs to it. On the way it renames
        // base-data properties and registers fields.
        if (sourceQFilter == null) {
            return null;
        }
        // 过滤条件字段别名转成全路径为查询实体数据提供条件
        String propertyName = sourceQFilter.getProperty();

        // 解析字段别名,并转换为真实的entityNumber或entityAlias
        String prefixAlias = algoxParser.parseAliasReturnRelEntityAlias(propertyName);

        // Drops the part after '!' (the transfer type that getFilterValue later passes to
        // DateTransUtils), so only the alias part is used for the ownership test.
        if (prefixAlias.contains("!")) {
            prefixAlias = prefixAlias.split("!")[0];
        }

        // For the main entity, ownership is decided by whether the main entity type has a property
        // at the parsed prefix.
        if (isMainEntity) {
            // 主实体查询判断，分为别名与Id两种格式
            final DynamicProperty property = dataEntityType.getProperty(prefixAlias);
            // 如果没有在实体中找到该字段对应的依赖实体字段，那么它就不是依赖实体过滤条件，不是当前子树上的过滤条件，故跳过
            if (property == null && !HRStringUtils.equals(propertyName, "1") && !checkPropertyIsNotEntityField(sourceQFilter)) {
                // An AlgoX field that the main type lacks belongs to a related entity: this node
                // is dropped and only its nests are searched, starting from a null seed.
                return analyzeFilterAndNests(entityNumber, sourceQFilter, true, null);
            } else if (property != null || !checkPropertyIsNotEntityField(sourceQFilter)) {
                // 非基础数据等属性不应转换，如转换应不影响原有过滤条件
                String idPropertyName = getBaseDataIdPropertyName(propertyName);

                // The rename is written into sourceQFilter before the seed below is built from it,
                // so the seed already carries the .id name.
                updateCurrentAndOriginalQFilterPropertyName(sourceQFilter, propertyName, idPropertyName);

                // Field info is registered only when the property really exists on the entity
                // type; the constant 1 and non-field conditions reach the seed without
                // registration.
                if (property != null) {
                    // 将转换后的过滤条件字段添加到字段集合中，否则不能被查询结果里包含它的查询字段集合命中
                    filterAddEntityFieldInfo(sourceQFilter, idPropertyName);
                }
            }
            // Conditions such as the constant 1, or ones on non-AlgoX properties, also fall
            // through to here and are kept as the seed for the main entity.
            return analyzeFilterAndNests(entityNumber, sourceQFilter, true, new QFilter(sourceQFilter.getProperty(),
                    sourceQFilter.getCP(), analyzeFilterValue(sourceQFilter)));
        }
        // For a related alias the node belongs to it only when the parsed prefix equals the alias;
        // an AlgoX field of another entity is dropped, while its nests are still searched.
        if (!HRStringUtils.equals(entityNumber, prefixAlias) && !HRStringUtils.equals(propertyName, "1") && !checkPropertyIsNotEntityField(sourceQFilter)) {
            return analyzeFilterAndNests(entityNumber, sourceQFilter, false, null);
        } else {
            if (HRStringUtils.equals(entityNumber, prefixAlias)) {
                // 关联实体查询,分为别名与Id两种格式
                DynamicProperty property = getDynamicPropertyByPropertyName(propertyName);
                // getDynamicPropertyByPropertyName shortens the path before the lookup, whereas
                // the main branch looks up the prefix directly.
                if (!checkPropertyIsNotEntityField(sourceQFilter) || property != null) {
                    // 非基础数据等属性不应转换，如转换应不影响原有过滤条件
                    String idPropertyName = getBaseDataIdPropertyName(propertyName);

                    updateCurrentAndOriginalQFilterPropertyName(sourceQFilter, propertyName, idPropertyName);

                    if (property != null) {
                        // 将转换后的过滤条件字段添加到字段集合中，否则不能被查询结果里包含它的查询字段集合命中
                        filterAddEntityFieldInfo(sourceQFilter, idPropertyName);
                    }
                }
            }
            // Here too the constant 1 and non-field conditions are kept as seeds, so every alias's
            // tree can contain them.
            return analyzeFilterAndNests(entityNumber, sourceQFilter, false, new QFilter(sourceQFilter.getProperty(),
                    sourceQFilter.getCP(), analyzeFilterValue(sourceQFilter)));
        }
    }

    /**
     * 获取过滤条件对应字段的值
     *
     * @param sourceQFilter 过滤条件
     * @return 字段对应的值
     */
    private Object analyzeFilterValue(QFilter sourceQFilter) {
        // Fields for which the parser knows no AlgoX data type keep their value unchanged.
        String propertyName = sourceQFilter.getProperty();
        final DataType datatype = this.algoxParser.getFieldDataType(propertyName);
        if (datatype == null) {
            return sourceQFilter.getValue();
        }
        Object filterValue = sourceQFilter.getValue();
        // Boolean fields get the strings 1 and 0 for true and false, so Boolean.TRUE becomes "1";
        // any other value, including an existing "1", passes through.
        if (datatype.equals(DataType.BooleanType)) {
            if ("true".equals(String.valueOf(filterValue))) {
                filterValue = "1";
            } else if ("false".equals(String.valueOf(filterValue))) {
                filterValue = "0";
            }
        }
        return filterValue;
    }

    /**
     * 遍历分析过滤对象中的nests集合
     *
     * @param entityNumber    实体编号
     * @param sourceQFilter   当前需转换的过滤条件
     * @param isMainEntity    是否为主实体过滤条件
     * @param newQFilter      新的过滤条件对象
     * @return 新的过滤条件对象
     */
    private QFilter analyzeFilterAndNests(String entityNumber, QFilter sourceQFilter, boolean isMainEntity, QFilter newQFilter) {
        // Nests are folded left to right onto newQFilter with their own and/or connector. When the
        // seed is null, the first surviving nest becomes the seed and its connector is not used.
        // Example: null seed with nests (and B, or C) gives B or C.
        for (QFilter.QFilterNest qFilterNest : sourceQFilter.getNests(false)) {
            QFilter tempQFilter = analyzeFilter(entityNumber, qFilterNest.getFilter(), isMainEntity);
            if (tempQFilter != null) {
                if (newQFilter == null) {
                    newQFilter = tempQFilter;
                } else if (qFilterNest.isAnd()) {
                    newQFilter.and(tempQFilter);
                } else {
                    newQFilter.or(tempQFilter);
                }
            }
        }
        return newQFilter;
    }


    /**
     * 处理过滤条件字段名称和值的key
     *
     * @param filter 过滤条件信息
     * @param propertyName 过滤条件转换后字段的名称
     */
    @ExcludeFromJacocoGeneratedReport
    private void filterAddEntityFieldInfo(QFilter filter, String propertyName) {
        // Registers the field in the main map or in the map of its related alias, both owned by
        // this parser, so it appears among the selected view fields.
        algoxParser.addEntityFieldInfo(propertyName, relEntityAliasFieldInfoMap, mainEntityAlgoxFieldInfoMap);
        // 筛选字段字段也应为视图字段
        if (ComplexObjQFilterUtils.fieldEqualsQFilterCheck(filter.__copy(false))) {
            // In a field-to-field comparison the value holds the other field's name behind the
            // KEY_FILTER_FIELD_EQUALS_TAG_ marker; stripping the marker and applying the .id rule
            // lets that field be registered too.
            String valueFiledAlias = String.valueOf(filter.getValue()).replaceFirst("KEY_FILTER_FIELD_EQUALS_TAG_", "");
            valueFiledAlias = getBaseDataIdPropertyName(valueFiledAlias);
            algoxParser.addEntityFieldInfo(valueFiledAlias, relEntityAliasFieldInfoMap, mainEntityAlgoxFieldInfoMap);
        }
        if (filter.isExpressValue()) {
            // 需要追加判断下内容是否是关联实体  主实体!关联实体.关联实体属性
            String expValue = String.valueOf(filter.getOriginValue());
            // An expression value pointing into a known related alias is rewritten to its .id form
            // inside the filter and registered; an expression on the main entity is left as is.
            String expPrefixAlias = algoxParser.parseAliasReturnRelEntityAlias(expValue);
            if (algoxParser.containsRelEntity(expPrefixAlias)) {
                expValue = getBaseDataIdPropertyName(expValue);
                filter.__setValue(expValue);
                algoxParser.addEntityFieldInfo(expValue, relEntityAliasFieldInfoMap, mainEntityAlgoxFieldInfoMap);
            }
        }
    }

    /**
     * 将关联实体过滤条件存放入对应的关联实体Map集合中
     *
     * @param relEntityAlias                       关联实体编码
     * @param filter                               过滤条件
     */
    private void putRelEntityFilterMap(String relEntityAlias, QFilter filter) {
        // The alias must have been registered by init; otherwise get returns null and add throws
        // NullPointerException.
        relEntityFilterMap.get(relEntityAlias).add(filter);
    }

    /**
     * 将关联实体过滤条件存放入对应的关联实体Map集合中
     *
     * @param relEntityAlias                       关联实体编码
     * @param filter                               过滤条件
     */
    private void putRelEntityQueryEmptyFilterMap(String relEntityAlias, QFilter filter) {
        // Same precondition as putRelEntityFilterMap: the alias must already have a list from
        // init.
        relEntityQueryEmptyFilterMap.get(relEntityAlias).add(filter);
    }


    /**
     * 如果包含 ftlike，进行转换
     */
    private QFilter transFtLike(QFilter originFilter) {
        // Works on copy(), so the expansion never rebuilds the caller's filter in place; returns
        // null for null input.
        if (originFilter == null) {
            return null;
        }
        QFilter transferred = originFilter.copy();
        if (transferred != null) {
            transferred = doTransFtLike(transferred);
        }
        return transferred;
    }

    private QFilter doTransFtLike(QFilter filter) {
        QFilter newQFilter = null;
        // ftlike becomes an or of like conditions, one per property and value; for example two
        // properties and three values give six like conditions.
        if ("ftlike".equals(filter.getCP())) {
            // 构造字段
            String filterValue = String.valueOf(filter.getValue());
            String[] properties = filter.getProperties();

            String[] values;
            // For a match-slot property, the text after the first '#' is split on the backspace
            // character into several values; with no '#', indexOf returns -1 and the whole string
            // is kept.
            if (QMatches._isMatchSolt(filter.getProperty())) {
                // handle builder filed
                int splitIndex = filterValue.indexOf('#');
                values = filterValue.substring(splitIndex + 1).split("\b");
            } else {
                values = new String[]{filterValue};
            }

            // or构造
            for (String property : properties) {
                for (String value : values) {
                    if (newQFilter == null) {
                        newQFilter = QFilter.like(property, value);
                    } else {
                        newQFilter.or(QFilter.like(property, value));
                    }
                }
            }
        } else {
            // Every other operator is rebuilt as a new QFilter with the same property, operator,
            // value and expression flag; its nests are reattached below after their own
            // conversion.
            newQFilter = new QFilter(filter.getProperty(), filter.getCP(), filter.getValue(), filter.isExpressValue());
        }

        // nested
        if (newQFilter != null) {
            List<QFilter.QFilterNest> nestList = filter.getNests(false);
            for (QFilter.QFilterNest nest : nestList) {
                // Nests are converted recursively, so ftlike is expanded at any depth, and each
                // keeps its original and/or connector.
                QFilter transfer = doTransFtLike(nest.getFilter());
                if (transfer != null) {
                    if (nest.isAnd()) {
                        newQFilter.and(transfer);
                    } else {
                        newQFilter.or(transfer);
                    }
                }
            }
        }

        return newQFilter;
    }

    /**
     * 获取关联实体的参数化过滤条件
     *
     * @return 配置后的过滤条件
     */
    public Tuple2<String, Map<String, Object>> getRelEntityWhereFilterStrParam() {

        // 过滤 ftlike
        List<QFilter> filters = Lists.newArrayList();
        // Reads the context filter list again rather than the buckets, so the expression covers
        // every filter, including or-mixed ones; base-data renames made during init already apply
        // to these filters.
        for (QFilter filter : context.getQfilterList()) {
            if (filter == null) {
                continue;
            }
            QFilter newFilter = transFtLike(filter);
            if (newFilter != null) {
                filters.add(newFilter);
            }
        }

        List<String> exprList = Lists.newArrayList();
        Map<String, Object> params = Maps.newHashMapWithExpectedSize(16);
        for (QFilter qFilter : filters) {
            // params is shared by all filters, so placeholder keys and their values accumulate in
            // one map.
            String filterExpStr = this.filterToExp(qFilter, params);
            if (HRStringUtils.isNotEmpty(filterExpStr)) {
                // Each non-empty expression is wrapped in parentheses; a filter that renders to
                // nothing, such as the constant 1 alone, is dropped.
                filterExpStr = "(" + filterExpStr + ")";
                exprList.add(filterExpStr);
            }
        }

        // Example: expressions a and b give (a) and (b); with no filters the result is an empty
        // string and an empty map.
        String expr = String.join(" and ", exprList);
        return new Tuple2<>(expr, params);
    }

    /**
     * 将超级表过滤条件参数化
     *
     * @param filter     原始过滤条件
     * @param params     要查询的参数化配置
     * @return 解析后的表达式
     */
    public String filterToExp(QFilter filter, Map<String, Object> params) {
        // A not exists operator is rewritten as property = QEmptyValue on the same property, so it
        // takes the empty-value path of filterToExpBuilder.
        StringBuilder builder = new StringBuilder();
        if (filter.getCP().equalsIgnoreCase("not exists")) {
            QFilter qFilter = new QFilter(filter.getProperty(), "=", QEmptyValue.value);
            this.filterToExpBuilder(qFilter, params, builder);
        } else {
            this.filterToExpBuilder(filter, params, builder);
        }
        String property = filter.getProperty();
        List<QFilter.QFilterNest> nests = filter.getNests(false);
        // Each nest wraps everything built so far: an opening parenthesis goes in front, and the
        // connector, the nest and a closing parenthesis go at the end, giving left-associative
        // grouping. Example: a=1 and b=2 or c=3 renders as (((a = k0) and (b = k1)) or (c = k2)).
        for (QFilter.QFilterNest nest : nests) {
            builder.insert(0, '(');
            // !TRUE !1是过滤条件里的条件 不该在算法引擎里体现
            if (!HRStringUtils.equals(property, "1")) {
                if (nest.isAnd()) {
                    builder.append(" and");
                } else {
                    builder.append(" or");
                }
            }
            QFilter nestQFilter = nest.getFilter();
            // A nest with nests of its own is rendered recursively, sharing params and therefore
            // the key counter.
            if (!nestQFilter.getNests(false).isEmpty()) {
                builder.append(SPACE_CHAR).append(filterToExp(nestQFilter, params));
            } else {
                builder.append(SPACE_CHAR);
                filterToExpBuilder(nestQFilter, params, builder);
            }
            builder.append(')');
            property = nestQFilter.getProperty();
        }
        return builder.toString();
    }

    /**
     * 过滤条件转成表达式放到StringBuilder中
     *
     * @param filter     过滤条件
     * @param params     动态参数
     * @param builder    算法引擎过滤条件
     */
    private void filterToExpBuilder(QFilter filter, Map<String, Object> params,
                                    StringBuilder builder) {
        // The constant 1 condition renders nothing.
        if (HRStringUtils.equals(filter.getProperty(), "1")) {
            return;
        }
        // getFilterValue may reset the property to the part before '!' for Date values, so the
        // data type and alias lookups run after it and see the updated name.
        Object filterValue = getFilterValue(filter);
        DataType datatype = this.algoxParser.getFieldDataType(filter.getProperty());
        String propertyAlias = algoxParser.getAlgoXAliasByAlias(filter.getProperty());
        String cp = filter.getCP();
        // An expression value compares two fields, so both sides are written as AlgoX aliases and
        // no parameter is created.
        if (filter.isExpressValue()) {
            // 比较运算符是两个algox字段进行比较，则需要在对应前后分别加算法引擎别名
            builder.append(propertyAlias);
            builder.append(SPACE_CHAR).append(cp).append(SPACE_CHAR);
            builder.append(algoxParser.getAlgoXAliasByAlias(String.valueOf(filterValue)));
        } else if (cp.equalsIgnoreCase("is null") || cp.equalsIgnoreCase("is not null")) {
            builder.append(propertyAlias);
            builder.append(SPACE_CHAR).append(cp);
        } else if (cp.equalsIgnoreCase("like") || cp.equalsIgnoreCase("not like")) {
            builder.append(propertyAlias);
            builder.append(SPACE_CHAR).append(cp).append(SPACE_CHAR);
            // like patterns are inlined as double-quoted literals, not bound as parameters, after
            // backslashes and quotes are escaped.
            builder.append('"').append(handleSpecilaChar(String.valueOf(filterValue))).append('"');
        } else if (cp.equalsIgnoreCase("in") || cp.equalsIgnoreCase("not in")) {
            // in and not in bind the whole value collection to one parameter key inside
            // parentheses.
            builder.append('(').append(propertyAlias);
            builder.append(SPACE_CHAR).append(cp).append(SPACE_CHAR);
            String paramKey = buildParamKey();
            builder.append(paramKey).append(')');
            params.put(paramKey, filterValue);
        } else {
            builder.append('(');
            // An empty value on a type with no default, meaning anything but integer, long or
            // string, renders as a plain is null.
            if (filter.getValue() == QEmptyValue.value && filterValue == null) {
                // 空值且无可比较的默认值时，转成 is null
                builder.append(propertyAlias).append(" is null ");
            } else if (ComplexObjQFilterUtils.fieldEqualsQFilterCheck(filter.__copy(false))) {
                // 比较运算符是两个字段进行比较
                builder.append(propertyAlias);
                builder.append(SPACE_CHAR).append(cp).append(SPACE_CHAR);
                // The value here is already the compared field's AlgoX alias from getFilterValue,
                // so it is written directly instead of being bound.
                builder.append(filterValue);
            } else {
                builder.append(propertyAlias);
                builder.append(SPACE_CHAR).append(cp).append(SPACE_CHAR);
                // Ordinary comparisons bind the value to a fresh key, for example (f =
                // algox_param_3) with algox_param_3 mapped to the value.
                String paramKey = buildParamKey();
                builder.append(paramKey);
                params.put(paramKey, filterValue);

                // 判断 字段是否为空
                if (filter.getValue() == QEmptyValue.value) {
                    // For an EMPTY search the default from getFilterValue is compared and or is
                    // null is appended; a string field also gets or = '' under its own key.
                    // Example: f = EMPTY on a string field binds a single space and an empty
                    // string to two keys.
                    builder.append(" or ").append(propertyAlias).append(" is null ");
                    // 同步orm逻辑(简化后的or条件)
                    if (datatype.equals(DataType.StringType)) {
                        paramKey = buildParamKey();
                        builder.append(" or ").append(propertyAlias).append(" = ").append(paramKey);
                        params.put(paramKey, "");
                    }
                }
            }
            builder.append(')');
        }
    }

    /**
     * Starts from getOriginValue rather than getValue and derives the value the engine compares
     * with.
     */
    private Object getFilterValue(QFilter filter) {
        Object filterValue = filter.getOriginValue();
        DataType datatype = this.algoxParser.getFieldDataType(filter.getProperty());
        // EMPTY becomes a type default: 0 for integer, 0L for long, a single space for string, and
        // null otherwise, which filterToExpBuilder turns into is null.
        if (filterValue == QEmptyValue.value) {
            // 字段值为EMPTY关键字时，按字段类型转换成默认值
            if (DataType.IntegerType.equals(datatype)) {
                filterValue = 0;
            } else if (DataType.LongType.equals(datatype)) {
                filterValue = 0L;
            } else if (DataType.StringType.equals(datatype)) {
                filterValue = " ";
            } else {
                filterValue = null;
            }
        }
        // Boolean fields map "1" or "true" to true and "0" or "false" to false; inside lists only
        // "1" and "0" are mapped, and other members are kept as they are.
        if (DataType.BooleanType.equals(datatype)) {
            if (filterValue instanceof List) {
                List<Object> tempFilterValue = new ArrayList<>(4);
                for (Object obj : (List<?>) filterValue) {
                    if ("1".equals(String.valueOf(obj))) {
                        tempFilterValue.add(true);
                    } else if ("0".equals(String.valueOf(obj))) {
                        tempFilterValue.add(false);
                    } else {
                        tempFilterValue.add(obj);
                    }
                }
                filterValue = tempFilterValue;
            } else if ("1".equals(String.valueOf(filterValue)) || "true".equals(String.valueOf(filterValue))) {
                filterValue = true;
            } else if ("0".equals(String.valueOf(filterValue)) || "false".equals(String.valueOf(filterValue))) {
                filterValue = false;
            }
        }

        String property = filter.getProperty();
        // A property of the form field!type names a transfer type after '!'; list members and
        // string values are converted by DateTransUtils.transferKey with that type.
        if (property.contains("!")) {
            String[] keys = property.split("!");
            String transType = keys[1];
            if (filterValue instanceof List) {
                // 批量值，要转key
                List<Object> tempFilterValue = Lists.newArrayListWithExpectedSize(((List<?>) filterValue).size());
                for (Object obj : (List<?>) filterValue) {
                    tempFilterValue.add(DateTransUtils.transferKey(String.valueOf(obj), transType));
                }
                filterValue = tempFilterValue;
            } else if (filterValue instanceof Date) {
                // A Date value is left unconverted; instead the passed filter itself is renamed to
                // the field part before '!', a change that outlasts this call.
                filter.__setProperty(keys[0]);
            } else if (filterValue instanceof String) {
                filterValue = DateTransUtils.transferKey((String) filterValue, transType);
            }
        }

        // 比较两字段时，处理比较值真实字段字符串
        if (ComplexObjQFilterUtils.fieldEqualsQFilterCheck(filter.__copy(false))) {
            // 转换拥有自定义分割符号字节的键值
            filterValue = AlgoXFieldInfo.replaceAlgoxAlias(String.valueOf(filter.getValue()).replaceFirst("KEY_FILTER_FIELD_EQUALS_TAG_", ""));
        }
        // For a field-to-field comparison the returned value is the other field's AlgoX alias,
        // replacing whatever the steps above produced.
        return filterValue;
    }

    /**
     * 处理特殊字符，转义反斜杠与双引号
     *
     * @param value 原始值
     * @return 转义后的值
     */
    @ExcludeFromJacocoGeneratedReport
    private String handleSpecilaChar(String value) {
        // Backslashes are doubled before quotes are escaped; in the other order the backslash
        // added before each quote would be doubled as well. Example: a"b\c becomes a\"b\\c.
        value = value.replace("\\", "\\\\").replace("\"", "\\\"");
        return value;
    }


    /**
     * 生成参数key，由prefix + 参数计数增量算法组成
     *
     * @return 参数key
     */
    private String buildParamKey() {
        // Post-increment, so the first key is algox_param_0.
        return ALGOX_PARAM_PREFIX + (paramIndex++);
    }

    /**
     * 获取当前主实体的qfilterList
     *
     * @return List<QFilter>
     */
    public List<QFilter> getMainEntityFilterList() {
        // Returns copies of the stored main filters followed by copies of the filters derived from
        // related data, leaving out the empty-value filters; callers may change the result without
        // touching the buckets.
        List<QFilter> allMainFilter = Lists.newArrayListWithExpectedSize(mainEntityFilterList.size() + mailQFilterByRelData.size());
         allMainFilter.addAll(mainEntityFilterList.stream().map(QFilter::copy).collect(Collectors.toList()));
         allMainFilter.addAll(mailQFilterByRelData.stream().map(QFilter::copy).collect(Collectors.toList()));
         return allMainFilter;
    }

    /**
     * 获取当前主实体的qfilterList（包含查询空值的过滤条件）
     *
     * @return List<QFilter>
     */
    public List<QFilter> getMainEntityFilterListWithQueryEmpty() {
        List<QFilter> allMainFilter = Lists.newArrayListWithExpectedSize(mainEntityFilterList.size() + mailQFilterByRelData.size() + mainEntityQueryEmptyFilterList.size());
        allMainFilter.addAll(mainEntityFilterList.stream().map(QFilter::copy).collect(Collectors.toList()));
        allMainFilter.addAll(mailQFilterByRelData.stream().map(QFilter::copy).collect(Collectors.toList()));
        // Empty-value filters are added as the stored objects, not copies, so a caller's changes
        // to them reach this parser's list.
        allMainFilter.addAll(mainEntityQueryEmptyFilterList);
        return allMainFilter;
    }

    /**
     * 获取当前主实体的通过关联表数据推出的QFilter
     *
     * @return List<QFilter>
     */
    public List<QFilter> getMainEntityFilterListByRelData() {
        // Copies only the main-entity filters derived from related data by the right pass.
        List<QFilter> allMainFilter = Lists.newArrayListWithExpectedSize(mailQFilterByRelData.size());
        allMainFilter.addAll(mailQFilterByRelData.stream().map(QFilter::copy).collect(Collectors.toList()));
        return allMainFilter;
    }

    /**
     * 获取关联实体的qfilterList
     *
     * @return List<QFilter>
     */
    public List<QFilter> getRelEntityFilterList(String relEntityAlias) {
        // Merges copies of the alias's own filters with copies of those derived for it from other
        // entities' data; an alias with neither yields an empty list.
        List<QFilter> relOriginalQFilters = relEntityFilterMap.get(relEntityAlias);
        int filterNum = 0;

        if (relOriginalQFilters != null) {
            filterNum += relOriginalQFilters.size();
        }
        List<QFilter> relByMainDataQFilters = relQFilterByMainData.get(relEntityAlias);
        if (relByMainDataQFilters != null) {
            filterNum += relByMainDataQFilters.size();
        }
        List<QFilter> allRelQFilter = Lists.newArrayListWithExpectedSize(filterNum);
        if (relOriginalQFilters != null) {
            // 这里有可能存在多次调用的情况，故需复制，而非获取源数据
            allRelQFilter.addAll(relOriginalQFilters.stream().map(QFilter::copy).collect(Collectors.toList()));
        }
        if (relByMainDataQFilters != null) {
            allRelQFilter.addAll(relByMainDataQFilters.stream().map(QFilter::copy).collect(Collectors.toList()));
        }
        return allRelQFilter;
    }

    /**
     * 获取关联实体的qfilterList（包含查询空值的过滤条件）
     *
     * @return List<QFilter>
     */
    @ExcludeFromJacocoGeneratedReport
    public List<QFilter> getRelEntityFilterListWithQueryEmpty(String relEntityAlias) {
        // Appends the alias's empty-value filters, uncopied, to the fresh list from
        // getRelEntityFilterList.
        List<QFilter> relEntityFilterList = this.getRelEntityFilterList(relEntityAlias);
        List<QFilter> relQueryEmptyQFilterList = this.relEntityQueryEmptyFilterMap.get(relEntityAlias);
        if (relQueryEmptyQFilterList != null) {
            relEntityFilterList.addAll(relQueryEmptyQFilterList);
        }
        return relEntityFilterList;
    }

    /**
     * 获取关联实体从主实体数据中推出的qfilterList
     *
     * @return List<QFilter>
     */
    @ExcludeFromJacocoGeneratedReport
    public List<QFilter> getRelEntityFilterListByMainData(String relEntityAlias) {
        // 这里有可能存在多次调用的情况，故需复制，而非获取源数据
        List<QFilter> relByMainDataQFilters = relQFilterByMainData.get(relEntityAlias);
        // Copies the derived filters, or returns an empty list when nothing was derived for the
        // alias.
        if (relByMainDataQFilters != null) {
            return relByMainDataQFilters.stream().map(QFilter::copy).collect(Collectors.toList());
        }
        return Lists.newArrayListWithExpectedSize(0);
    }

    /**
     * 获取主实体算法引擎中的字段集合
     *
     * @return 字段集合
     */
    public Collection<AlgoXFieldInfo> getMainEntityAlgoxFieldInfoCollection() {
        // Returns the live values view of the map, which keeps growing as analyzeFilter registers
        // fields.
        return mainEntityAlgoxFieldInfoMap.values();
    }


    /**
     * 获取该关联实体中算法引擎别名
     *
     * @param relEntityAlias 关联实体别名
     *
     * @return map
     */
    public Map<String, AlgoXFieldInfo> getRelEntityFieldInfoMap(String relEntityAlias) {
        // Returns null for an alias that init did not register.
        return relEntityAliasFieldInfoMap.get(relEntityAlias);
    }

    /**
     * 获取该关联实体中算法引擎别名集合
     *
     * @param relEntityAlias 关联实体别名
     *
     * @return 算法引擎别名集合
     */
    public Collection<AlgoXFieldInfo> getRelEntityFieldInfoCollection(String relEntityAlias) {
        // The alias must be registered by init; otherwise get returns null and values() throws
        // NullPointerException.
        return relEntityAliasFieldInfoMap.get(relEntityAlias).values();
    }

    /**
     * 将过滤条件中的别名替换成关联实体字段名对外返回
     *
     * @param relQFilterList 待转换过滤条件
     * @return 转换后的过滤条件
     */
    public List<QFilter> replaceAliasToRealFileNameWithRelQFilterList(List<QFilter> relQFilterList) {
        // Each filter is copied before the rename, so the stored filters keep their alias names.
        List<QFilter> resultList = new ArrayList<>(relQFilterList.size());
        for (QFilter qFilter : relQFilterList) {
            qFilter = qFilter.copy();
            replaceAliasToRealFileNameWithRelQFilter(qFilter);
            resultList.add(qFilter);
        }
        return resultList;
    }

    /**
     * 将过滤条件中的别名替换成关联实体字段名对外返回
     *
     * @param qFilter 待转换过滤条件
     */
    private void replaceAliasToRealFileNameWithRelQFilter(QFilter qFilter) {
        // Renames the node and, recursively, every nest from AlgoX alias to real field name,
        // skipping the constant 1.
        String property = qFilter.getProperty();
        if (!HRStringUtils.equals(property, "1")) {
            qFilter.__setProperty(algoxParser.getRealFileNameByAlias(property));
        }
        List<QFilter.QFilterNest> qFilterNestList = qFilter.getNests(false);
        for (QFilter.QFilterNest qFilterNest : qFilterNestList) {
            QFilter subFilter = qFilterNest.getFilter();
            replaceAliasToRealFileNameWithRelQFilter(subFilter);
        }
    }

    /**
     * 通过规则引擎检查是否需要对过滤条件进行优化
     *
     * @param ruleChecker     规则检查引擎
     * @param entityAlias     实体别名
     * @return 规则执行结果
     */
    private boolean checkIfOptimize(RuleChecker<String> ruleChecker, String entityAlias) {
        // Delegates to the rules added to ruleChecker; both passes treat true as permission to
        // query data for this alias.
        return ruleChecker.executeRules(entityAlias);
    }


    /**
     * 通过关联实体过滤条件分析出的数据（缩小范围优化）
     */
    public final void initOptimizeFilterData() {
        // 关联实体List为空
        List<HRComplexObjJoinRelation> relEntityAliasList = context.getJoinRelationList();
        // Must run after init has filled the buckets, because the rule parameters and both passes
        // read them; a null relation list means there is nothing to narrow.
        if (relEntityAliasList == null) {
            return;
        }
        // 标记主实体过滤该条件是否进行过优化
        boolean isOptimizeMainQFilter = false;

        List<AlgoXFilterRuleParam> params = Lists.newArrayListWithExpectedSize(context.getJoinRelationList().size() + 1);
        if (relEntityAliasList.size() > 0) {
            // The main entity gets a rule parameter only when at least one join exists, and its
            // filter list is passed as the live list.
            params.add(new AlgoXFilterRuleParam(context.getEntityNumber(), context.getEntityNumber(), relEntityAliasList, mainEntityFilterList));
        }
        Map<String, List<QFilter>> relJoinEntityAliasToFilter = Maps.newHashMapWithExpectedSize(relEntityAliasList.size());
        for (HRComplexObjJoinRelation joinRelation : relEntityAliasList) {
            // Each alias's filters are converted to real field names once and reused both for the
            // rules and for the right pass.
            List<QFilter> qFilterList = replaceAliasToRealFileNameWithRelQFilterList(relEntityFilterMap.get(joinRelation.getRelEntityAlias()));
            params.add(new AlgoXFilterRuleParam(joinRelation.getRelEntityAlias(), joinRelation.getRelEntityNumber(), joinRelation, qFilterList));
            relJoinEntityAliasToFilter.put(joinRelation.getRelEntityAlias(), qFilterList);
        }

        RuleChecker<String> ruleChecker = new RuleChecker<>();
        // Both rules receive the same parameter list; addRule is inherited from RuleExecuteClient.
        addRule(ruleChecker, new DataCountRule(context, params));
        addRule(ruleChecker, new DimCountRule(context, params));

        // 从左表向右表查询是否需要范围优化
        analyzeQFilterDataToRelFromLeft(ruleChecker, context.getEntityNumber(), context.getEntityNumber(), context.getJoinRelationList());
        // 反向分析是否可以优化主实体过滤条件
        isOptimizeMainQFilter = analyzeQFilterDataToRelFromRight(ruleChecker, context.getJoinRelationList(), relJoinEntityAliasToFilter, false);
        // The right pass can add filters to mailQFilterByRelData; since getMainEntityFilterList
        // includes them, the left pass runs again so related aliases are narrowed by the tighter
        // main data.
        if (isOptimizeMainQFilter) {
            // 主实体过滤条件已优化，再次从左表向右表分析
            analyzeQFilterDataToRelFromLeft(ruleChecker, context.getEntityNumber(), context.getEntityNumber(), context.getJoinRelationList());
        }
    }

    /**
     * 分析关联后表查询出的数据，得到主表缩小范围的筛选条件
     *
     * @param joinRelation     计算关联关系
     * @param qFilterList      关联表过滤条件
     * @return                 是否对主实体进行了过滤范围优化
     */
    private boolean analyzeRelQFilterToMain(HRComplexObjJoinRelation joinRelation, List<QFilter> qFilterList) {

        // Narrows the main entity from one related alias's data. A left join whose related side
        // has no filter returns false at once, since every main row is kept whatever the related
        // data holds.
        boolean isOptimizeMainQFilter = false;
        if (FilterUtils.checkQFilterIsEmpty(qFilterList) && JoinType.LEFT.getName().equals(joinRelation.getJoinType())) {
            return false;
        }
        List<AlgoXFieldInfo> selectFieldInfo = Lists.newArrayListWithExpectedSize(16);
        algoxParser.addTempSelectFieldInfo(joinRelation.getRelEntityAlias(), selectFieldInfo, false);
        if (!selectFieldInfo.isEmpty()) {
            Map<String, Set<Object>> filterData = FilterUtils.getFilterData(selectFieldInfo, joinRelation.getRelEntityNumber(), qFilterList);
            // getMax of an empty summary is Integer.MIN_VALUE, so an empty result passes the cap
            // and is caught by the isEmpty check below.
            long dataMax = filterData.values().stream().map(Set::size).collect(Collectors.summarizingInt(value -> value)).getMax();
            if (dataMax > OPTIMIZE_DATA_COUNT) {
                LOGGER.info("analyzeRelQFilterToMain_filterData_is_more_than_max_count_{}", dataMax);
                return false;
            }
            // 实际数据有时候可能为空
            if (!filterData.isEmpty()) {
                // joinRelation中关联实体别名会存在多次对不同表信息进行关联，对应的字段全路径会不相同，此处会出现多个过滤条件
                Set<Tuple2<String, String>> tuple2Set = algoxParser.relEntityAliasOnRealFileNameSet(joinRelation.getRelEntityAlias());
                // Values read under f1 from the related entity's data become an in filter on field
                // f0, merged into mailQFilterByRelData.
                for (Tuple2<String, String> tuple2 : tuple2Set) {
                    Set<Object> filterValues = filterData.get(tuple2.f1);
                    // null is removed from the set here, whereas the two passes skip a tuple whose
                    // values contain null.
                    filterValues.remove(null);
                    QFilter qFilter = new QFilter(tuple2.f0, "in", filterValues);
                    FilterUtils.addFilterAndMerge(mailQFilterByRelData, qFilter);
                    isOptimizeMainQFilter = true;
                }
            }
        }
       return isOptimizeMainQFilter;
    }

    /**
     * 从左表向计算表优化表查询范围
     *
     * @param ruleChecker       规则执行器
     * @param entityNumber      实体编码
     * @param entityAlias       实体别名
     * @param joinRelationList 待分析的关联关系集合
     */
    private void analyzeQFilterDataToRelFromLeft(RuleChecker<String> ruleChecker, String entityNumber, String entityAlias, List<HRComplexObjJoinRelation> joinRelationList) {
        // An alias equal to the main entity number means the main entity, read with its derived
        // filters; any other alias reads its own and derived filters, renamed to real field names
        // for the data query.
        boolean isMain = context.getEntityNumber().equals(entityAlias);
        List<QFilter> queryQFilters = isMain ? getMainEntityFilterList() : getRelEntityFilterList(entityAlias);
        if (!isMain) {
            queryQFilters = replaceAliasToRealFileNameWithRelQFilterList(queryQFilters);
        }
        // The list is copied because relations are removed as they are handled, which leaves the
        // caller's list intact.
        List<HRComplexObjJoinRelation> copyRelations = Lists.newArrayList(joinRelationList);
        if (!checkIfOptimize(ruleChecker, entityAlias)) {
            // When the rules refuse, relations starting from this alias are skipped, and the walk
            // jumps to the left entity of the first relation from a different alias, passing the
            // shortened list; relations from this alias that come after it are not reached in this
            // call.
            Iterator<HRComplexObjJoinRelation> iterator = copyRelations.iterator();
            while (iterator.hasNext()) {
                HRComplexObjJoinRelation joinRelation = iterator.next();
                if (!joinRelation.getEntityAlias().equals(entityAlias)) {
                    // 查询条件过滤不会带来积极影响，向下一个表分析
                    analyzeQFilterDataToRelFromLeft(ruleChecker, joinRelation.getEntityNumber(), joinRelation.getEntityAlias(),  copyRelations);
                    return;
                }
                iterator.remove();
            }
        } else {
            // 添加查询时所有关联别名集合所需字段，以应对关联表依赖主表字段扫描，避免遗漏情况产生
            List<AlgoXFieldInfo> selectFieldInfo = Lists.newArrayListWithExpectedSize(16);
            for (HRComplexObjJoinRelation joinRelation: copyRelations) {
                if (joinRelation.getEntityAlias().equals(entityAlias)) {
                    // Fields for every relation leaving this alias are gathered first, so one
                    // query serves all of them.
                    algoxParser.addTempSelectFieldInfo(joinRelation.getRelEntityAlias(), selectFieldInfo, true);
                }
            }
            if (!selectFieldInfo.isEmpty()) {
                // Queries entityNumber with this entity's filters and gets back a set of distinct
                // values per field name.
                Map<String, Set<Object>> filterData = FilterUtils.getFilterData(selectFieldInfo, entityNumber, queryQFilters);
                long dataMax = filterData.values().stream().map(Set::size).collect(Collectors.summarizingInt(value -> value)).getMax();
                // Above the cap no filter is derived and the walk stops here, so later relations
                // are not narrowed either.
                if (dataMax > OPTIMIZE_DATA_COUNT) {
                    LOGGER.info("analyzeQFilterDataToRel_filterData_is_more_than_max_count_{}", dataMax);
                    return;
                }
                // 实际数据有时候可能为空
                if (!filterData.isEmpty()) {
                    Iterator<HRComplexObjJoinRelation> iterator = copyRelations.iterator();
                    while (iterator.hasNext()) {
                        HRComplexObjJoinRelation joinRelation = iterator.next();
                        // Reaching a relation from another entity ends this level: the walk
                        // continues from that relation's left entity with a fresh copy, so the
                        // nested call's removals do not disturb this list.
                        if (!joinRelation.getEntityAlias().equals(entityAlias)) {
                            // 向下一个表分析（需要将计算关系保留一份，一个表可能对接多个表）
                            analyzeQFilterDataToRelFromLeft(ruleChecker, joinRelation.getEntityNumber(), joinRelation.getEntityAlias(), Lists.newArrayList(copyRelations));
                            return;
                        }
                        String relEntityAlias = joinRelation.getRelEntityAlias();
                        // joinRelation中关联实体别名会存在多次对不同表信息进行关联，对应的字段全路径会不相同，此处会出现多个过滤条件
                        Set<Tuple2<String, String>> tuple2Set = algoxParser.relEntityAliasOnRealFileNameSet(relEntityAlias);
                        for (Tuple2<String, String> tuple2 : tuple2Set) {
                            // The roles are the reverse of the right pass: values read under f0
                            // filter the related field f1.
                            Set<Object> filterValues = filterData.get(tuple2.f0);
                            // A null among the values skips the tuple, since an in list never
                            // matches rows whose key is null.
                            if (filterValues.contains(null)) {
                                continue;
                            }
                            QFilter qFilter = new QFilter(tuple2.f1, "in", filterValues);
                            List<QFilter> qFilterList = relQFilterByMainData.get(relEntityAlias);
                            // addFilterAndMerge receives the current list, which is null for the
                            // first filter, and its return value is stored back for the alias.
                            relQFilterByMainData.put(relEntityAlias, FilterUtils.addFilterAndMerge(qFilterList, qFilter));
                        }
                        // 处理完成后移除，避免重复
                        iterator.remove();
                    }
                }
            }
        }

    }


    /**
     * 从右表向左表分析表优化范围
     * 结果：
     * 1、更新查询条件
     * 2、更新关联数据筛选条件
     *
     * @param ruleChecker             规则执行器
     * @param joinRelationList        要处理的计算表（关联实体）
     * @param relJoinEntityAliasToFilter 关联实体的过滤条件
     * @param lastOptimizeSuccess     上一次分析是否成功
     * @return 是否优化主实体过滤条件
     */
    private boolean analyzeQFilterDataToRelFromRight(RuleChecker<String> ruleChecker, List<HRComplexObjJoinRelation> joinRelationList, Map<String, List<QFilter>> relJoinEntityAliasToFilter, boolean lastOptimizeSuccess) {
        // 标记主实体过滤该条件是否进行过优化
        boolean isOptimizeMainQFilter = false;
        // Processes relations from last to first: each call removes the last relation and recurses
        // on the rest, so the last join in the list is handled first.
        if (joinRelationList.isEmpty()) {
            return false;
        }
        LinkedList<HRComplexObjJoinRelation> copyRelations = Lists.newLinkedList(joinRelationList);
        HRComplexObjJoinRelation joinRelation = copyRelations.removeLast();
        String relEntityAlias = joinRelation.getRelEntityAlias();
        // Includes filters already derived for this alias, so a narrowing found for a relation
        // later in the list applies here.
        List<QFilter> queryQFilters = getRelEntityFilterList(relEntityAlias);
        boolean isMain = context.getEntityNumber().equals(joinRelation.getEntityAlias());
        // 判断实际查询哪个主体的数据
        if (!context.getEntityNumber().equals(relEntityAlias)) {
            queryQFilters = replaceAliasToRealFileNameWithRelQFilterList(queryQFilters);
        }
        // 当前要做操作的实体过滤条件
        List<QFilter> originalQFilters = relJoinEntityAliasToFilter.get(relEntityAlias);
        // A refusing rule is overridden when the step just before derived a filter for a non-main
        // entity, so that narrowing is carried on toward the main entity.
        if (!checkIfOptimize(ruleChecker, relEntityAlias) && !lastOptimizeSuccess) {
            if (!FilterUtils.checkQFilterIsEmpty(originalQFilters)) {
                // An alias with its own filters that is not queried leaves the main-side narrowing
                // incomplete, so isAllOptimizeMainQFilter becomes false; an alias without filters
                // does not affect it.
                isAllOptimizeMainQFilter = false;
            }
        } else {
            List<AlgoXFieldInfo> selectFieldInfo = Lists.newArrayListWithExpectedSize(16);
            algoxParser.addTempSelectFieldInfo(relEntityAlias, selectFieldInfo, false);
            if (!selectFieldInfo.isEmpty()) {
                Map<String, Set<Object>> filterData = FilterUtils.getFilterData(selectFieldInfo, joinRelation.getRelEntityNumber(), queryQFilters);
                long dataMax = filterData.values().stream().map(Set::size).collect(Collectors.summarizingInt(value -> value)).getMax();
                if (dataMax > OPTIMIZE_DATA_COUNT) {
                    LOGGER.info("analyzeQFilterDataToRel_filterData_is_more_than_max_count_{}", dataMax);
                    isAllOptimizeMainQFilter = false;
                    // Above the cap the whole pass ends with false, without visiting the relations
                    // earlier in the list.
                    return false;
                }
                // 实际数据有时候可能为空
                if (!filterData.isEmpty()) {
                    // joinRelation中关联实体别名会存在多次对不同表信息进行关联，对应的字段全路径会不相同，此处会出现多个过滤条件
                    Set<Tuple2<String, String>> tuple2Set = algoxParser.relEntityAliasOnRealFileNameSet(relEntityAlias);
                    for (Tuple2<String, String> tuple2 : tuple2Set) {
                        // Values read under f1 from the related entity filter the joining field
                        // f0.
                        Set<Object> filterValues = filterData.get(tuple2.f1);
                        if (filterValues.contains(null)) {
                            isAllOptimizeMainQFilter = false;
                            continue;
                        }
                        QFilter qFilter = new QFilter(tuple2.f0, "in", filterValues);
                        // On a relation starting at the main entity the in filter lands in
                        // mailQFilterByRelData and lastOptimizeSuccess resets to false; otherwise
                        // it is stored for the left alias, which getRelEntityFilterList picks up
                        // in the next step, and lastOptimizeSuccess forces that query.
                        if (isMain) {
                            // 下一个表为主表
                            FilterUtils.addFilterAndMerge(mailQFilterByRelData, qFilter);
                            isOptimizeMainQFilter = true;
                            lastOptimizeSuccess = false;
                        } else {
                            List<QFilter> qFilterList = relQFilterByMainData.get(joinRelation.getEntityAlias());
                            relQFilterByMainData.put(joinRelation.getEntityAlias(), FilterUtils.addFilterAndMerge(qFilterList, qFilter));
                            isAllOptimizeMainQFilter = false;
                            lastOptimizeSuccess = true;
                        }
                    }
                }
            }
        }
        // Returns true if this step or any earlier relation narrowed the main entity. Example: for
        // main->A, A->B the first call narrows A from B's data, and the second queries A with that
        // filter and narrows main.
        boolean optimizeResult = analyzeQFilterDataToRelFromRight(ruleChecker, copyRelations, relJoinEntityAliasToFilter, lastOptimizeSuccess);
        if (!isOptimizeMainQFilter) {
            return optimizeResult;
        }
        return true;
    }


    /**
     * Applies a base-data rename both to the filter being analyzed and to every matching top-level
     * and getNests(true) filter in the context list, so later reads of the context filters, as in
     * getRelEntityWhereFilterStrParam, use the same .id name.
     */
    @ExcludeFromJacocoGeneratedReport
    private void updateCurrentAndOriginalQFilterPropertyName(QFilter newQFilter, String originalPropertyName, String newPropertyName) {
        // 如转换不影响原有过滤条件，则原样保留
        if (originalPropertyName.equals(newPropertyName)) {
            // Equal names mean the property is not base data, so nothing is renamed.
            return;
        }
        // 转换后的字段信息，因转换了传参字段进行查询，本结果集筛选时也应更新
        newQFilter.__setProperty(newPropertyName);
        // 更新原始过滤条件中同名字段，使解析属性一致
        List<QFilter> qFilterList = context.getQfilterList();
        for (QFilter qFilter : qFilterList) {
            if (qFilter.getProperty().equals(originalPropertyName)) {
                qFilter.__setProperty(newPropertyName);
            }
            List<QFilter.QFilterNest> nests = qFilter.getNests(true);
            for (QFilter.QFilterNest nest : nests) {
                QFilter filter = nest.getFilter();
                if (filter.getProperty().equals(originalPropertyName)) {
                    filter.__setProperty(newPropertyName);
                }
            }
        }
    }

    /**
     * 基础数据字段返回带 .id 的属性名，否则原样返回
     *
     * @param propertyName 属性字符串
     * @return 转换后的属性名
     */
    private String getBaseDataIdPropertyName(String propertyName) {
        // 解析字段别名,并转换为真实的entityNumber或entityAlias
        String prefixAlias = algoxParser.parseAliasReturnRelEntityAlias(propertyName);
        // The entity type is that of the related alias when the prefix is a known alias, otherwise
        // the main entity type.
        final MainEntityType mainEntityType;
        if (algoxParser.containsRelEntity(prefixAlias)) {
            mainEntityType = algoxParser.getEntityTypeByAlias(prefixAlias);
        } else {
            mainEntityType = this.dataEntityType;
        }
        // 转换为逻辑字段路径后，获取对应属性，判断该字段是否为基础数据
        String fullPath = algoxParser.parseAliasReturnFullPath(prefixAlias, propertyName);
        fullPath = AlgoXFieldInfo.replaceRealFieldName(fullPath);
        DynamicProperty property = mainEntityType.getProperty(fullPath);
        // A property whose path resolves to a BasedataProp, for example dept, becomes dept.id; any
        // other property, or one not found on the type, is returned unchanged.
        if (property instanceof BasedataProp) {
            return propertyName + ".id";
        }
        // 如不为基础数据则应和非转换后字段保持一致
        return propertyName;
    }

    /**
     * Resolves the owning entity type the same way as getBaseDataIdPropertyName, but looks up a
     * shortened path.
     */
    private DynamicProperty getDynamicPropertyByPropertyName(String propertyName) {
        MainEntityType mainEntityType;
        // 解析字段别名,并转换为真实的entityNumber或entityAlias
        String prefixAlias = algoxParser.parseAliasReturnRelEntityAlias(propertyName);
        if (algoxParser.containsRelEntity(prefixAlias)) {
            mainEntityType = algoxParser.getEntityTypeByAlias(prefixAlias);
        } else {
            mainEntityType = this.dataEntityType;
        }

        String fullPath = algoxParser.parseAliasReturnFullPath(prefixAlias, propertyName);
        fullPath = AlgoXFieldInfo.replaceRealFieldName(fullPath);
        // 最多去掉两级末尾路径，如 a.b.c.d -> a.b
        if (fullPath.contains(".")) {
            fullPath = fullPath.substring(0, fullPath.lastIndexOf("."));
        }
        // Example: a.b becomes a after the first cut and stays a after the second; a single
        // segment is left as is.
        if (fullPath.contains(".")) {
            fullPath = fullPath.substring(0, fullPath.lastIndexOf("."));
        }
        // May return null when the shortened path is not a property of the type, which
        // analyzeFilter treats as no real property.
        return mainEntityType.getProperty(fullPath);
    }

    /**
     * False once the right pass left some related filter out of the main-side narrowing or hit the
     * cap; it starts true and is never set back to true.
     */
    public boolean isAllOptimizeMainQFilter() {
        return isAllOptimizeMainQFilter;
    }

    /**
     * A filter is stored only if neither it nor any filter from getNests(true) fails one of three
     * checks, namely the data-split check, the AlgoX field check and the field-to-field comparison
     * check; the first failure returns false.
     */
    @ExcludeFromJacocoGeneratedReport
    private boolean checkAdd(QFilter qFilter) {
        if (ComplexObjQFilterUtils.dataSpiltQFilterCheckAndChangeProperty(qFilter)) {
            return false;
        }
        if (this.checkPropertyIsNotEntityField(qFilter)) {
            return false;
        }
        // 筛选内字段比较，外部无需过滤
        if (ComplexObjQFilterUtils.fieldEqualsQFilterCheck(qFilter)) {
            return false;
        }
        List<QFilter.QFilterNest> nests = qFilter.getNests(true);
        for (QFilter.QFilterNest nest : nests) {
            QFilter nestFilter = nest.getFilter();
            if (ComplexObjQFilterUtils.dataSpiltQFilterCheckAndChangeProperty(nestFilter)) {
                return false;
            }
            if (this.checkPropertyIsNotEntityField(nestFilter)) {
                return false;
            }
            // 筛选内字段比较，外部无需过滤
            if (ComplexObjQFilterUtils.fieldEqualsQFilterCheck(nestFilter)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the node or any filter from getNests(true) names a property without AlgoX field
     * info.
     */
    private boolean hasNotEntityFieldQFilter(QFilter qFilter) {
        if (this.checkPropertyIsNotEntityField(qFilter)) {
            return true;
        }
        List<QFilter.QFilterNest> nests = qFilter.getNests(true);
        for (QFilter.QFilterNest nest : nests) {
            QFilter nestFilter = nest.getFilter();
            if (checkPropertyIsNotEntityField(nestFilter)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A property counts as an entity field only if getNormalAlgoXFieldInfo finds it; analyzeFilter
     * tests the constant 1 separately from this check.
     */
    private boolean checkPropertyIsNotEntityField(QFilter qFilter) {
        // 比如过滤条件里是 exists(select...)
        return algoxParser.getNormalAlgoXFieldInfo(qFilter.getProperty()) == null;
    }
}
