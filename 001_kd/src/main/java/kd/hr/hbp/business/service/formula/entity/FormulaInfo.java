/*
 * Collects what parsing one formula produces: its result item, the code before and after
 * translation, the split lines and keyword nodes, and the unique codes and lookup maps of the
 * function, data-range, value-taking, base-data, enum and custom items it refers to. Callers fill
 * it through add and set methods while parsing and read it back through getters. No method here
 * reads one field to compute another. The sets and the key lists start as null and are created on
 * the first add call, while the maps exist from construction. The maps filled by add methods are
 * keyed by each item's getUniqueCode(); the temporary-variable map is keyed by variable name.
 */
package kd.hr.hbp.business.service.formula.entity;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.hr.hbp.business.service.formula.entity.item.CalItem;
import kd.hr.hbp.business.service.formula.entity.item.DataGradeItem;
import kd.hr.hbp.business.service.formula.entity.item.FunctionItem;
import kd.hr.hbp.business.service.formula.entity.item.ResultItem;
import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;

/**
 * 根据公式规则，生成出来的公式信息
 */
@SuppressWarnings("DefaultAnnotationParam")
public class FormulaInfo implements Serializable {

    /**
     * Kept fixed so serialized instances stay readable after compatible class changes; changing it
     * makes previously serialized FormulaInfo objects fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 7772958135222895673L;

    private String name;

    /*** 计算公式项 */
    private ResultItem resultItem;

    private String resultItemPropertyName;

    /*** 未转义前的原始代码 */
    private String originalCode;

    /*** 转换后的执行代码 */
    private String executeCode;

    /**
     * Null until addFcUniqueCode first runs, and there is no setter, so readers of
     * getFcUniqueCodeSet must handle null; dataGradeUniqueCodeSet below follows the same rule with
     * addDataGradeUniqueCode.
     */
    private Set<String> fcUniqueCodeSet; // 公式算法

    private Set<String> dataGradeUniqueCodeSet;// 数据范围

    /**
     * This map and the other final maps are created with the object and have no setters, so they
     * are never null; they change only through their add methods or the live map their getters
     * return.
     */
    private final Map<String, CalItem> calForDataGradeUniqueCodeKeyMap = Maps.newHashMapWithExpectedSize(16);// 取值算法

    private final Map<String, CalItem> calUniqueCodeKeyMap = Maps.newHashMapWithExpectedSize(16);// 公式算法里面用到的取值算法集合

    /**
     * Null until addCalCustomUniqueCode or the setter gives it a value.
     */
    private Set<String> calCustomUniqueCodeSet;

    private final Map<String, CalItem> calForFuncUniqueCodeKeyMap = Maps.newHashMapWithExpectedSize(16);// 公式算法里面取值算法所查的字段

    private Set<String> baseDataUniqueCodeSet;// 基础资料

    private Set<String> enumUniqueCodeSet;// 枚举类型

    /*** 原始节点列表 */
    private List<OriginalNode> originalNodes;

    /*** 原始的公式行代码列表（解析后能执行的代码集合）*/
    private String[] originalLines;

    /*** 未转义前的原始关键字列表 */
    private List<OriginalNode> originalKeys;

    /*** 转义后的执行行代码列表 */
    private String[] lines;

    /*** 转义后的执行关键字列表 */
    private List<OriginalNode> keys;

    /*** 唯一标识的key值 */
    private String uniqueKeyCode;

    /*** 方案集离线公式转化为多语文本时自定义的唯一键 */
    private Map<String, String> localeCodes;

    private String id;

    /*** 是否为项目取值算法的公式 */
    private boolean isProrateItemFormula;

    /*** 要项目级分摊的项目类别集合 */
    private Set<String> itemCategorySet;

    /**
     * The non-final maps from here on can be replaced, or set to null, through their setters;
     * getFcMap rebuilds an empty map on null, but most of the other getters hand null straight
     * back.
     */
    private Map<String, FunctionItem> fcMap = Maps.newHashMapWithExpectedSize(16);// 公式算法

    private Map<String, DataGradeItem> dataGradeMap = Maps.newHashMapWithExpectedSize(16);// 数据范围

    private Map<String, CalItem> calItemMap = Maps.newHashMapWithExpectedSize(16);// 取值算法

    private Map<String, ResultItem> resultItemMap = Maps.newHashMapWithExpectedSize(16);// 结果项

    private Map<String, OriginalNode> tempVariableMap = Maps.newHashMapWithExpectedSize(16);// 临时变量

    private Map<String, CalItem> entityNumberBaseDataCalItemMap = Maps.newHashMapWithExpectedSize(16);// 实体编码算法集

    private Map<String, List<CalItem>> enumValueToCalItemMap = Maps.newHashMapWithExpectedSize(16);//枚举值取值算法集

    private Map<String, CalItem> calCustomItemMap = Maps.newHashMapWithExpectedSize(16);//自定义取值项

    private final Map<String, CalItem> calItemValueChangeMap = Maps.newHashMapWithExpectedSize(16);//推送结果值发生改变取值算法集

    private final Map<String, CalItem> outputCalItemMap = Maps.newHashMapWithExpectedSize(16);//输出结果的取值算法集

    private final Map<String, CalItem> outputCustomCalItemMap = Maps.newHashMapWithExpectedSize(16);//输出结果的自定义取值项

    /**
     * Boxed Integer starting at 0; addResultCount is its only writer, so it equals the number of
     * calls to that method.
     */
    private Integer resultCount = 0;// 标记该公式是该计算引擎计算的第几个公式

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ResultItem getResultItem() {
        return resultItem;
    }

    public void setResultItem(ResultItem resultItem) {
        this.resultItem = resultItem;
    }

    public String getResultItemPropertyName() {
        return resultItemPropertyName;
    }

    public void setResultItemPropertyName(String resultItemPropertyName) {
        this.resultItemPropertyName = resultItemPropertyName;
    }

    public String getOriginalCode() {
        return originalCode;
    }

    public void setOriginalCode(String originalCode) {
        this.originalCode = originalCode;
    }

    public String getExecuteCode() {
        return executeCode;
    }

    public void setExecuteCode(String executeCode) {
        this.executeCode = executeCode;
    }

    /**
     * Returns a read-only view rather than a copy, so callers cannot modify the list but still see
     * its current contents; a null field is returned as null.
     */
    public List<OriginalNode> getOriginalNodes() {
        if (originalNodes == null) {
            return null;
        }
        return Collections.unmodifiableList(originalNodes);
    }

    /**
     * Wraps the caller's list without copying, so later changes the caller makes to that list show
     * through; a null argument throws NullPointerException from Collections.unmodifiableList.
     */
    public void setOriginalNodes(List<OriginalNode> originalNodes) {
        this.originalNodes = Collections.unmodifiableList(originalNodes);
    }

    public List<OriginalNode> getOriginalKeys() {
        if (originalKeys == null) {
            return null;
        }
        return Collections.unmodifiableList(originalKeys);
    }

    public void setOriginalKeys(List<OriginalNode> originalKeys) {
        this.originalKeys = Collections.unmodifiableList(originalKeys);
    }

    /**
     * Returns a fresh shallow copy so callers cannot alter the stored array; the String elements
     * themselves are shared, and strings are immutable.
     */
    public String[] getOriginalLines() {
        if (this.originalLines == null) {
            return null;
        }
        return originalLines.clone();
    }

    /**
     * Stores a clone so later edits to the caller's array do not reach this object; passing null
     * throws NullPointerException at clone(). setLines follows the same rule.
     */
    public void setOriginalLines(String[] originalLines) {
        this.originalLines = originalLines.clone();
    }

    public String[] getLines() {
        if (this.lines == null) {
            return null;
        }
        return lines.clone();
    }

    public void setLines(String[] lines) {
        this.lines = lines.clone();
    }

    public List<OriginalNode> getKeys() {
        if (this.keys == null) {
            return null;
        }
        return Collections.unmodifiableList(keys);
    }

    public void setKeys(List<OriginalNode> keys) {
        this.keys = Collections.unmodifiableList(keys);
    }

    public String getUniqueKeyCode() {
        return uniqueKeyCode;
    }

    public void setUniqueKeyCode(String uniqueKeyCode) {
        this.uniqueKeyCode = uniqueKeyCode;
    }

    /**
     * Creates a modifiable ArrayList on first use. If setOriginalKeys already ran, the field holds
     * an unmodifiable view and add throws UnsupportedOperationException, so a key list is built
     * either by repeated add calls or by one setter call, not by add after set.
     */
    public void addOriginalKey(OriginalNode originalKey) {
        if (originalKeys == null) {
            originalKeys = new ArrayList<>();
        }
        originalKeys.add(originalKey);
    }

    /**
     * Same lazy creation and the same add-after-set rule as addOriginalKey, applied to the
     * translated executable keywords in keys.
     */
    public void addKey(OriginalNode key) {
        if (keys == null) {
            keys = new ArrayList<>();
        }
        keys.add(key);
    }

    public Map<String, String> getLocaleCodes() {
        return localeCodes;
    }

    public void setLocaleCodes(Map<String, String> localeCodes) {
        this.localeCodes = localeCodes;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isProrateItemFormula() {
        return isProrateItemFormula;
    }

    public void setProrateItemFormula(boolean prorateItemFormula) {
        isProrateItemFormula = prorateItemFormula;
    }

    /**
     * Rebuilds an empty HashMap when setFcMap(null) left the field null, so this getter never
     * returns null; it returns the stored map itself, so puts into it change this object.
     */
    public Map<String, FunctionItem> getFcMap() {
        if (null == fcMap) {
            fcMap = new HashMap<>();
        }
        return fcMap;
    }

    public void setFcMap(Map<String, FunctionItem> fcMap) {
        this.fcMap = fcMap;
    }

    public Set<String> getFcUniqueCodeSet() {
        return fcUniqueCodeSet;
    }

    public Map<String, ResultItem> getResultItemMap() {
        return resultItemMap;
    }

    public void setResultItemMap(Map<String, ResultItem> resultItemMap) {
        this.resultItemMap = resultItemMap;
    }

    /**
     * HashSet drops duplicates, so adding the same unique code twice leaves one entry.
     */
    public void addFcUniqueCode(String uniqueCode) {
        if (fcUniqueCodeSet == null) {
            fcUniqueCodeSet = new HashSet<>();
        }
        fcUniqueCodeSet.add(uniqueCode);
    }

    public Set<String> getItemCategorySet() {
        return itemCategorySet;
    }

    public void setItemCategorySet(Set<String> itemCategorySet) {
        this.itemCategorySet = itemCategorySet;
    }

    public Map<String, CalItem> getCalItemMap() {
        return calItemMap;
    }

    public void setCalItemMap(Map<String, CalItem> calItemMap) {
        this.calItemMap = calItemMap;
    }

    public Map<String, CalItem> getCalUniqueCodeKeyMap() {
        return calUniqueCodeKeyMap;
    }

    public Set<String> getCalCustomUniqueCodeSet() {
        return calCustomUniqueCodeSet;
    }

    public void setCalCustomUniqueCodeSet(Set<String> calCustomUniqueCodeSet) {
        this.calCustomUniqueCodeSet = calCustomUniqueCodeSet;
    }

    public Map<String, CalItem> getCalForFuncUniqueCodeKeyMap() {
        return calForFuncUniqueCodeKeyMap;
    }

    public Map<String, OriginalNode> getTempVariableMap() {
        return tempVariableMap;
    }

    public void setTempVariableMap(Map<String, OriginalNode> tempVariableMap) {
        this.tempVariableMap = tempVariableMap;
    }

    /**
     * Returns the stored map itself, so entries put through it and through
     * addCalCustomItemInfoToMap land in one map.
     */
    public Map<String, CalItem> getCalCustomItemMap() {
        if (Objects.isNull(calCustomItemMap)) {
            calCustomItemMap = new HashMap<>();
        }
        return calCustomItemMap;
    }

    public Integer getResultCount() {
        return resultCount;
    }

    /**
     * Keyed by calItem.getUniqueCode(): adding item A and then item B, both with code X, leaves
     * only B under X. A null calItem throws NullPointerException here, because getUniqueCode is
     * called without a check.
     */
    public void addDependCalItem(CalItem calItem) {
        calUniqueCodeKeyMap.put(calItem.getUniqueCode(), calItem);
    }

    public void addCalCustomUniqueCode(String uniqueCode) {
        if (calCustomUniqueCodeSet == null) {
            calCustomUniqueCodeSet = new HashSet<>();
        }
        calCustomUniqueCodeSet.add(uniqueCode);
    }

    /**
     * Same keying, replace-on-duplicate and null behavior as addDependCalItem, but into
     * calForFuncUniqueCodeKeyMap; addCalDependForDataGrade does the same for
     * calForDataGradeUniqueCodeKeyMap.
     */
    public void addCalDependForFunc(CalItem calItem) {
        calForFuncUniqueCodeKeyMap.put(calItem.getUniqueCode(), calItem);
    }

    /**
     * Assigning the same variable name again replaces its node; the map is recreated if
     * setTempVariableMap(null) cleared it.
     */
    public void addTempVariable(String tempVariable, OriginalNode node) {
        if (tempVariableMap == null) {
            tempVariableMap = new HashMap<>();
        }
        tempVariableMap.put(tempVariable, node);
    }

    /**
     * The map is created when needed even for a null argument; a null item is then skipped, so
     * getUniqueCode is never called on it.
     */
    public void addCalCustomItemInfoToMap(CalItem calItem) {
        if (calCustomItemMap == null) {
            calCustomItemMap = new HashMap<>();
        }
        if (Objects.nonNull(calItem)) {
            calCustomItemMap.put(calItem.getUniqueCode(), calItem);
        }
    }

    /**
     * Unboxes, adds one and reboxes the counter; for example, three calls from the initial 0 leave
     * getResultCount() at 3.
     */
    public void addResultCount() {
        resultCount += 1;
    }

    public Map<String, DataGradeItem> getDataGradeMap() {
        return dataGradeMap;
    }

    public void setDataGradeMap(Map<String, DataGradeItem> dataGradeMap) {
        this.dataGradeMap = dataGradeMap;
    }

    public Set<String> getDataGradeUniqueCodeSet() {
        return dataGradeUniqueCodeSet;
    }

    public Map<String, CalItem> getCalForDataGradeUniqueCodeKeyMap() {
        return calForDataGradeUniqueCodeKeyMap;
    }

    public Set<String> getBaseDataUniqueCodeSet() {
        return baseDataUniqueCodeSet;
    }

    public void setBaseDataUniqueCodeSet(Set<String> baseDataUniqueCodeSet) {
        this.baseDataUniqueCodeSet = baseDataUniqueCodeSet;
    }

    public Set<String> getEnumUniqueCodeSet() {
        return enumUniqueCodeSet;
    }

    public void setEnumUniqueCodeSet(Set<String> enumUniqueCodeSet) {
        this.enumUniqueCodeSet = enumUniqueCodeSet;
    }

    public void addDataGradeUniqueCode(String uniqueCode) {
        if (dataGradeUniqueCodeSet == null) {
            dataGradeUniqueCodeSet = new HashSet<>();
        }
        dataGradeUniqueCodeSet.add(uniqueCode);
    }

    public void addCalDependForDataGrade(CalItem calItem) {
        calForDataGradeUniqueCodeKeyMap.put(calItem.getUniqueCode(), calItem);
    }

    /**
     * Creates the set on the first call, or again after setBaseDataUniqueCodeSet(null). A set
     * passed to that setter is stored as given, so codes added here also appear in the caller's
     * set.
     */
    public void addBaseDataUniqueCodeSet(String uniqueCode) {
        if (baseDataUniqueCodeSet == null) {
            baseDataUniqueCodeSet = new HashSet<>();
        }
        baseDataUniqueCodeSet.add(uniqueCode);
    }

    /**
     * Same lazy creation and the same sharing of a set passed to the setter as
     * addBaseDataUniqueCodeSet.
     */
    public void addEnumUniqueCodeSet(String uniqueCode) {
        if (enumUniqueCodeSet == null) {
            enumUniqueCodeSet = new HashSet<>();
        }
        enumUniqueCodeSet.add(uniqueCode);
    }

    public Map<String, CalItem> getEntityNumberBaseDataCalItemMap() {
        return entityNumberBaseDataCalItemMap;
    }

    public void setEntityNumberBaseDataCalItemMap(Map<String, CalItem> entityNumberBaseDataCalItemMap) {
        this.entityNumberBaseDataCalItemMap = entityNumberBaseDataCalItemMap;
    }

    /**
     * Each enum value maps to a list of items, so one value can stand for several value-taking
     * items; this map is filled only by callers through the returned map or the setter.
     */
    public Map<String, List<CalItem>> getEnumValueToCalItemMap() {
        return enumValueToCalItemMap;
    }

    public void setEnumValueToCalItemMap(Map<String, List<CalItem>> enumValueToCalItemMap) {
        this.enumValueToCalItemMap = enumValueToCalItemMap;
    }

    /**
     * Ignores null; otherwise replaces any earlier item with the same unique code.
     */
    public void addCalItemValueChange(CalItem calItem) {
        if (calItem != null) {
            calItemValueChangeMap.put(calItem.getUniqueCode(), calItem);
        }
    }

    public Map<String, CalItem> getCalItemValueChangeMap() {
        return calItemValueChangeMap;
    }

    /**
     * Same null skip and replace rule as addCalItemValueChange; ordinary and custom output items
     * go to separate maps, so each kind can be read on its own.
     */
    public void addOutputCalItem(CalItem calItem) {
        if (calItem != null) {
            outputCalItemMap.put(calItem.getUniqueCode(), calItem);
        }
    }

    public void addOutputCustomCalItem(CalItem calItem) {
        if (calItem != null) {
            outputCustomCalItemMap.put(calItem.getUniqueCode(), calItem);
        }
    }

    public Map<String, CalItem> getOutputCalItemMap() {
        return outputCalItemMap;
    }

    public Map<String, CalItem> getOutputCustomCalItemMap() {
        return outputCustomCalItemMap;
    }

}
