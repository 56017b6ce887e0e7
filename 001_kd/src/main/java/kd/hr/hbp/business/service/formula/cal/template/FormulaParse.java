/*
 * Holds the values that formula code reads and writes while accounting items are calculated, on
 * top of the inherited parameter and result maps. Typed getters that take a section key read from
 * a per-section parameter map when section mode is on and the item being calculated has two or
 * more sections; otherwise they fall back to the inherited unsectioned getters. Typed writers
 * either store per-section results in itemSectionResultMap, which sumItemResultValue later folds
 * into one value, or write resultMap and params directly. Numeric writes also update embedded-sum
 * totals, which later reads and getAddSumMap combine with the original parameter values. The
 * setters build the configuration this relies on, so they must run before any value is read or
 * written.
 */
package kd.hr.hbp.business.service.formula.cal.template;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.formula.cal.enums.AddSumTypeEnum;
import kd.hr.hbp.business.service.formula.cal.vo.AddSumVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalItemVO;
import kd.hr.hbp.business.service.formula.cal.vo.DataGradeVO;

/**
 * params, resultMap and originalParams are not declared here and are inherited, as are the
 * unsectioned getters, parseDate and the array helpers this class falls back on.
 */
public class FormulaParse extends ParentFormulaParse {
    /**
     * Used only by the two custom-item getters, which write the whole custom map and the requested
     * code at error level on each call.
     */
    private static final Log log = LogFactory.getLog(FormulaParse.class);
    /**
     * 当前节点类名标识
     */
    private String classNameKey;

    /**
     * 区间参数集合，key为sectionKey，value为对应区间的参数值
     */
    private Map<String, Map<String, Object>> sectionParamMap;

    /**
     * 核算项目(含自定义核算项目)按比例计算的比例值集合
     * <p>
     * proportionMap key为核算项目编码，value中的key为sectionKey，value为对应的比例值
     */
    private Map<String, Map<String, BigDecimal>> proportionMap = new HashMap<>(16);

    /**
     * itemSectionMap 核算项目编码对应区间段列表
     */
    private Map<String, List<String>> itemSectionMap;

    /**
     * 区别主项目和区间
     */
    private boolean isSection;

    /**
     * 区别按项目按比例计算 isCalProportion =true 按项目按比例计算;false 按区间按比例计算
     */
    private boolean isCalProration;

    /**
     * 公式 result拿上一个区间的值当做这一个区间的初始值
     */
    private Map<String, Map<String, Object>> sectionPriorResultMap = Maps.newHashMap();

    /**
     * 核算项目唯一编码与核算项目映射Map
     */
    private Map<String, CalItemVO> uniqueCodeCalItemMap;

    /**
     * 自定义核算项目值
     */
    private Map<String, Object> customCalItemMap;

    /**
     * 自定义核算项目实际计算值
     */
    private Map<String, Object> outputCustomCalItemValueMap;

    /**
     * 区间结果集
     */
    private Map<String, LinkedHashMap<String, Object>> itemSectionResultMap;

    /**
     * 默认value
     */
    private static final List<String> DEFAULT_SECTIONLIST = Collections.singletonList("1@30");

    /**
     * 嵌入逻辑汇总
     */
    private Map<String, AddSumVO> addSumMap;

    /**
     * 核算项目与嵌入汇总关系map
     */
    private Map<String, List<AddSumVO>> itemToAddSumMap;

    /**
     * 嵌入汇总计算后的value,会随着嵌入汇总逻辑需要计算的核算项目的更新而更新
     */
    private Map<String, Object> addSumValueMap;

    /**
     * Has no default and no setter guard, so setDataGradeMap must be called before any
     * getDataGradeResult method, because those methods read this map without a null check.
     */
    private Map<String, DataGradeVO> dataGradeMap;

    /***
     * 当前的区间值
     */
    private String currentSectionKey;

    /**
     * Replaces the inherited params and resultMap with fresh maps and gives the section,
     * proportion and custom maps empty defaults. addSumMap, itemToAddSumMap, addSumValueMap,
     * dataGradeMap and uniqueCodeCalItemMap stay null until their setters run, and the add-sum and
     * scale code checks for that.
     */
    public FormulaParse() {
        params = new HashMap<>();
        resultMap = new HashMap<>();
        proportionMap = new HashMap<>();
        itemSectionMap = new HashMap<>();
        itemSectionResultMap = new HashMap<>();
        sectionParamMap = new HashMap<>();
        customCalItemMap = new HashMap<>();
        outputCustomCalItemValueMap = new HashMap<>();
    }

    /**
     * 获取当前节点类名标识
     */
    public String getClassNameKey() {
        return classNameKey;
    }

    /**
     * 设置当前节点类名标识
     */
    public void setClassNameKey(String classNameKey) {
        this.classNameKey = classNameKey;
    }

    public boolean isSection() {
        return isSection;
    }

    /**
     * When true, section reads and writes apply, but only to items whose section list holds at
     * least two keys; see checkItemIsSection.
     */
    public void setSection(boolean isSection) {
        this.isSection = isSection;
    }

    /**
     * Reads the field isCalProration. When it is true, every typed section write goes to the
     * section result map whatever the item's section count, and the BigDecimal writer skips both
     * the proportion and the scale step.
     */
    public boolean isCalProportion() {
        return isCalProration;
    }

    public void setCalProportion(boolean isCalProration) {
        this.isCalProration = isCalProration;
    }

    public void setUniqueCodeCalItemMap(Map<String, CalItemVO> uniqueCodeCalItemMap) {
        this.uniqueCodeCalItemMap = uniqueCodeCalItemMap;
    }

    public Map<String, Map<String, Object>> getSectionParamMap() {
        return sectionParamMap;
    }

    /**
     * The outer key is a section key and the inner map is that section's parameter values by
     * unique code. A null argument becomes an empty map so the section getters can call get on it
     * without a check.
     */
    public void setSectionParamMap(Map<String, Map<String, Object>> sectionParamMap) {
        if (null == sectionParamMap) {
            sectionParamMap = new HashMap<>();
        }
        this.sectionParamMap = sectionParamMap;
    }

    /**
     * The outer key is an item unique code and the inner key is a section key. Any value found
     * here replaces the computed section result in checkAndReturn.
     */
    public void setSectionPriorResultMap(Map<String, Map<String, Object>> sectionPriorResultMap) {
        if (null == sectionPriorResultMap) {
            sectionPriorResultMap = new HashMap<>();
        }
        this.sectionPriorResultMap = sectionPriorResultMap;
    }

    public Map<String, Map<String, Object>> getSectionPriorResultMap() {
        return sectionPriorResultMap;
    }

    /**
     * 核算项目唯一编码与核算项目VO映射map
     * 
     * @return 核算项目唯一编码与核算项目VO映射map
     */
    public Map<String, CalItemVO> getUniqueCodeCalItemMap() {
        return uniqueCodeCalItemMap;
    }

    /**
     * 根据唯一编码获取对应区间集合
     * 
     * @param uniqueCode 核算项目唯一编码
     * @return List<String> 区间集合
     */
    public List<String> getItemSectionList(String uniqueCode) {
        // Example: with no entry, or an empty list, for the code, the single default key list is
        // returned. A stored list such as two keys is returned as is.
        if (null == itemSectionMap) {
            return DEFAULT_SECTIONLIST;
        }
        List<String> sectionList = itemSectionMap.get(uniqueCode);
        if (null == sectionList || sectionList.size() == 0) {
            return DEFAULT_SECTIONLIST;
        }
        return sectionList;
    }

    public Map<String, Map<String, BigDecimal>> getProportionMap() {
        return proportionMap;
    }

    /**
     * Unlike most setters here, null is stored unchanged. convertItemValue reads this map on every
     * BigDecimal section write outside proportional mode, so a map must be present then.
     */
    public void setProportionMap(Map<String, Map<String, BigDecimal>> proportionMap) {
        this.proportionMap = proportionMap;
    }

    public Map<String, List<String>> getItemSectionMap() {
        return itemSectionMap;
    }

    /**
     * A null argument is replaced by an empty map, which makes every item count as unsectioned
     * rather than leaving the null check in checkItemIsSection to decide.
     */
    public void setItemSectionMap(Map<String, List<String>> itemSectionMap) {
        if (null == itemSectionMap) {
            itemSectionMap = new HashMap<>();
        }
        this.itemSectionMap = itemSectionMap;
    }

    public Map<String, LinkedHashMap<String, Object>> getItemSectionResultMap() {
        return itemSectionResultMap;
    }

    /**
     * No null guard: every section-routed addResultValue calls computeIfAbsent on this map.
     */
    public void setItemSectionResultMap(Map<String, LinkedHashMap<String, Object>> itemSectionResultMap) {
        this.itemSectionResultMap = itemSectionResultMap;
    }

    public Map<String, Object> getCustomCalItemMap() {
        return customCalItemMap;
    }

    /**
     * A null argument becomes an empty map. addCustomCalItemValue only overwrites keys already
     * present, so the keys given here fix which custom items can be written.
     */
    public void setCustomCalItemMap(Map<String, Object> customCalItemMap) {
        if (null == customCalItemMap) {
            customCalItemMap = new HashMap<>();
        }
        this.customCalItemMap = customCalItemMap;
    }

    public Map<String, Object> getOutputCustomCalItemValueMap() {
        return outputCustomCalItemValueMap;
    }

    public void setOutputCustomCalItemValueMap(Map<String, Object> outputCustomCalItemValueMap) {
        if (null == outputCustomCalItemValueMap) {
            outputCustomCalItemValueMap = new HashMap<>();
        }
        this.outputCustomCalItemValueMap = outputCustomCalItemValueMap;
    }

    /**
     * Resets the accumulated sum values and rebuilds the reverse index from each summed item to
     * the sums that include it. It must run before results are added, since addItemValueToSum
     * reads that index. Calling it again discards totals gathered so far.
     */
    public void setAddSumMap(Map<String, AddSumVO> addSumMap) {
        if (addSumMap == null) {
            addSumMap = new HashMap<>();
        }
        this.addSumMap = addSumMap;
        addSumValueMap = new HashMap<>(this.addSumMap.size());
        itemToAddSumMap = new HashMap<>();
        // Example: sum S over items A and B, and sum T over A, give A -> [S, T] and B -> [S]. Null
        // VOs are skipped.
        for (Map.Entry<String, AddSumVO> entry : addSumMap.entrySet()) {
            AddSumVO addSumVO = entry.getValue();
            if (addSumVO != null) {
                for (String itemUniqueCode : addSumVO.getAddSumItemUniqueCodeSet()) {
                    // computeIfAbsent guarantees a list, so the computeIfPresent that follows
                    // always finds one and appends this sum to it.
                    itemToAddSumMap.computeIfAbsent(itemUniqueCode, k -> new ArrayList<>());
                    itemToAddSumMap.computeIfPresent(itemUniqueCode, (k, v) -> {
                        v.add(addSumVO);
                        return v;
                    });
                }
            }
        }
    }


    /**
     * The sectioned branch is chosen by the item being calculated, calItemUniqueCode, not by the
     * field being read. A missing section map falls back to the unsectioned value, while a missing
     * field inside an existing section map gives an empty string.
     */
    @Override
    public String getFieldValueAsString(String uniqueCode, String sectionKey, String calItemUniqueCode) {
        if (isSection && checkItemIsSection(calItemUniqueCode)) {
            Map<String, Object> sectionParamMap = this.sectionParamMap.get(sectionKey);
            if (sectionParamMap == null) {
                return getFieldValueAsString(uniqueCode);
            }
            Object obj = sectionParamMap.get(uniqueCode);
            return obj == null ? "" : obj.toString();
        } else {
            return getFieldValueAsString(uniqueCode);
        }
    }

    @Override
    public Object getFieldValueAsObject(String uniqueCode, String sectionKey, String calItemUniqueCode) {
        // Same routing as the string getter. A field absent from an existing section map gives
        // null.
        if (isSection && checkItemIsSection(calItemUniqueCode)) {
            Map<String, Object> sectionParamMap = this.sectionParamMap.get(sectionKey);
            if (sectionParamMap == null) {
                return getFieldValueAsObject(uniqueCode);
            }
            return sectionParamMap.get(uniqueCode);
        } else {
            return getFieldValueAsObject(uniqueCode);
        }
    }

    @Override
    public BigDecimal getFieldValueAsBigDecimal(String uniqueCode, String sectionKey, String calItemUniqueCode) {
        // Section values are converted through their string form, so a non-numeric value throws
        // NumberFormatException. A missing value gives zero.
        if (isSection && checkItemIsSection(calItemUniqueCode)) {
            Map<String, Object> sectionParamMap = this.sectionParamMap.get(sectionKey);
            if (sectionParamMap == null) {
                return getFieldValueAsBigDecimal(uniqueCode);
            }
            Object obj = sectionParamMap.get(uniqueCode);
            return obj == null ? BigDecimal.ZERO : new BigDecimal(obj.toString());
        } else {
            // If the code names an embedded sum, the result is its original parameter value plus
            // the accumulated sum. USE_SUM_UPDATE sums are recomputed from current params on every
            // read, while other types return the stored total. Example: original 100, A=30 added,
            // B=10 subtracted gives 120. checkIsAddSum has confirmed a non-null VO.
            if (checkIsAddSum(uniqueCode)) {
                AddSumVO addSumVO = addSumMap.get(uniqueCode);
                if (AddSumTypeEnum.USE_SUM_UPDATE == addSumVO.getAddSumType()) {
                    calAddSumValue(uniqueCode);
                }
                return getAddSumValueAsBigDecimal(uniqueCode);
            } else {
                return getFieldValueAsBigDecimal(uniqueCode);
            }
        }
    }

    @Override
    public Integer getFieldValueAsInteger(String uniqueCode, String sectionKey, String calItemUniqueCode) {
        if (isSection && checkItemIsSection(calItemUniqueCode)) {
            Map<String, Object> sectionParamMap = this.sectionParamMap.get(sectionKey);
            if (sectionParamMap == null) {
                return getFieldValueAsInteger(uniqueCode);
            }
            Object obj = sectionParamMap.get(uniqueCode);
            // A BigDecimal is truncated by intValue, so 2.7 gives 2. Any other value goes through
            // Integer.parseInt, so a string such as "2.5" throws NumberFormatException.
            if (obj instanceof BigDecimal) {
                BigDecimal objvalue = (BigDecimal) obj;
                return objvalue.intValue();
            }
            return obj == null ? 0 : Integer.parseInt(obj.toString());
        } else {
            if (checkIsAddSum(uniqueCode)) {
                AddSumVO addSumVO = addSumMap.get(uniqueCode);
                if (AddSumTypeEnum.USE_SUM_UPDATE == addSumVO.getAddSumType()) {
                    calAddSumValue(uniqueCode);
                }
                // Same sum as the BigDecimal getter, truncated to an int.
                return getAddSumValueAsBigDecimal(uniqueCode).intValue();
            } else {
                return getFieldValueAsInteger(uniqueCode);
            }
        }
    }

    @Override
    public Boolean getFieldValueAsBoolean(String uniqueCode, String sectionKey, String calItemUniqueCode) {
        if (isSection && checkItemIsSection(calItemUniqueCode)) {
            Map<String, Object> sectionParamMap = this.sectionParamMap.get(sectionKey);
            if (sectionParamMap == null) {
                return getFieldValueAsBoolean(uniqueCode);
            }
            Object obj = sectionParamMap.get(uniqueCode);
            if (obj == null) {
                return Boolean.FALSE;
            }
            // A string "1" is true. Other strings go through parseBoolean, which is true only for
            // a case-insensitive "true". Non-strings are judged by their text, so Boolean.TRUE is
            // true but an Integer 1 is false.
            if (obj instanceof String) {
                if ("1".equals(obj.toString())) {
                    return Boolean.TRUE;
                }
                return Boolean.parseBoolean(String.valueOf(obj));
            }
            return Boolean.valueOf(obj.toString());
        } else {
            return getFieldValueAsBoolean(uniqueCode);
        }
    }

    @Override
    public Date getFieldValueAsDate(String uniqueCode, String sectionKey, String calItemUniqueCode) {
        if (isSection && checkItemIsSection(calItemUniqueCode)) {
            Map<String, Object> sectionParamMap = this.sectionParamMap.get(sectionKey);
            if (sectionParamMap == null) {
                return getFieldValueAsDate(uniqueCode);
            }
            // A Date is returned as is and a string is parsed with the inherited parseDate. Any
            // other type reaches the final return and gives null.
            Object obj = sectionParamMap.get(uniqueCode);
            if (obj == null) {
                return null;
            } else if (obj instanceof Date) {
                return (Date) obj;
            } else if (obj instanceof String) {
                return parseDate(String.valueOf(obj));
            }
        } else {
            return getFieldValueAsDate(uniqueCode);
        }
        return null;

    }

    @Override
    public DynamicObject getFieldValueAsDynamicObject(String uniqueCode, String sectionKey,
        String calItemUniqueCode) {
        if (isSection && checkItemIsSection(calItemUniqueCode)) {
            Map<String, Object> sectionParamMap = this.sectionParamMap.get(sectionKey);
            if (sectionParamMap == null) {
                return getFieldValueAsDynamicObject(uniqueCode);
            }
            // Only a DynamicObject value is returned. Any other type gives null.
            Object obj = sectionParamMap.get(uniqueCode);
            if (obj == null) {
                return null;
            } else if (obj instanceof DynamicObject) {
                return (DynamicObject) obj;
            }
        } else {
            return getFieldValueAsDynamicObject(uniqueCode);
        }
        return null;

    }

    @Override
    public DynamicObject getDynamicObjectByEntityNumberAndId(String entityNumber, Object id) {
        // Builds a new DynamicObject from the entity type that the metadata cache holds for the
        // number, with the given id.
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        return new DynamicObject(type, id);

    }

    /**
     * 根据核算项目编码，检查此核算项目是否有区间
     * 
     * @param uniqueCode 核算项目编码
     * @return boolean true-有区间 false-无区间
     */
    private boolean checkItemIsSection(String uniqueCode) {
        // At least two keys count as a sectioned item. A single key is treated as the plain
        // section 0. Example: two keys give true, one key or no entry gives false.
        if (null == itemSectionMap) {
            return false;
        }
        List<String> sectionKeyList = itemSectionMap.get(uniqueCode);
        /* 区间长度大于1，判断为区间，反之认为是区间0 */
        if (sectionKeyList != null && sectionKeyList.size() >= 2) {
            return true;
        }
        return false;
    }

    @Override
    public void addResultValue(String uniqueCode, BigDecimal value, String sectionKey) {
        // Order matters: the section proportion is applied first, then the item's scale, then the
        // value is stored. Example: 1000 with a section proportion of 0.5 gives 500, then scale 2
        // gives 500.00. In proportional mode both steps are skipped.
        if (!isCalProration) {
            value = convertItemValue(uniqueCode, value, sectionKey);
        }
        /* 若核算项有区间进行区间汇总 */
        if ((isSection && checkItemIsSection(uniqueCode)) || isCalProration) {
            // The LinkedHashMap keeps sections in write order, which sumItemResultValue relies on.
            // A prior result for the same item and section, if any, is stored instead of the
            // computed value.
            LinkedHashMap<String, Object> itemResultMap =
                itemSectionResultMap.computeIfAbsent(uniqueCode, k -> new LinkedHashMap<>());
            value = dealItemDataScal(uniqueCode, value);
            itemResultMap.put(sectionKey, checkAndReturn(uniqueCode, sectionKey, value));
        } else {
            value = dealItemDataScal(uniqueCode, value);
            addResultValue(uniqueCode, value);
        }
    }

    @Override
    public void addResultValue(String uniqueCode, BigDecimal value) {
        // Writes both maps so later formulas in the same run read the new value. The embedded-sum
        // update runs only after both puts.
        resultMap.put(uniqueCode, value);
        params.put(uniqueCode, value);
        addItemValueToSum(uniqueCode);
    }

    /**
     * 处理不区间核算项目按比例转换逻辑
     * 
     * @param uniqueCode 核算项目唯一编码
     * @param value 计算结果集
     * @param sectionKey 区间段标识
     * @return BigDecimal 转换后的数值
     */
    private BigDecimal convertItemValue(String uniqueCode, BigDecimal value, String sectionKey) {
        // A null value passes through. A missing proportion, whether for the item or for the
        // section, means 1. Example: proportions {A: {s1: 0.3}} turn 200 for A in s1 into 60 and
        // leave 200 in s2.
        if (null == value) {
            return value;
        }
        Map<String, BigDecimal> proportionMap = this.proportionMap.get(uniqueCode);
        BigDecimal proportion = null;
        if (null == proportionMap) {
            proportion = BigDecimal.ONE;
        } else {
            proportion = proportionMap.get(sectionKey);
            if (null == proportion) {
                proportion = BigDecimal.ONE;
            }
        }
        return proportion.multiply(value);
    }

    /**
     * Rounds to the item's configured scale and rounding mode, for example 3.14159 at scale 2
     * gives 3.14. Values are returned unchanged when null, in proportional mode, or when no item
     * metadata exists.
     */
    private BigDecimal dealItemDataScal(String uniqueCode, BigDecimal value) {
        /* 按区间按比例计算这里小数点是已经处理好的，按项目按比例这里计算没有必要处理小数点 */

        if (value == null || isCalProration || uniqueCodeCalItemMap == null) {
            return value;
        }
        CalItemVO item = uniqueCodeCalItemMap.get(uniqueCode);
        if (item == null) {
            return value;
        }
        return value.setScale(item.getScale(), item.getRoundingMode());
    }

    @Override
    public void addResultValue(String uniqueCode, Integer value, String sectionKey) {
        if ((isSection && checkItemIsSection(uniqueCode)) || isCalProration) {
            LinkedHashMap<String, Object> itemResultMap =
                itemSectionResultMap.computeIfAbsent(uniqueCode, k -> new LinkedHashMap<>());
            itemResultMap.put(sectionKey, checkAndReturn(uniqueCode, sectionKey, value));
        } else {
            addResultValue(uniqueCode, value);
        }
    }

    @Override
    public void addResultValue(String uniqueCode, Integer value) {
        // Integers also feed the embedded sums, like BigDecimal results.
        resultMap.put(uniqueCode, value);
        params.put(uniqueCode, value);
        addItemValueToSum(uniqueCode);
    }

    @Override
    public void addResultValue(String uniqueCode, Boolean value, String sectionKey) {
        if ((isSection && checkItemIsSection(uniqueCode)) || isCalProration) {
            LinkedHashMap<String, Object> itemResultMap =
                itemSectionResultMap.computeIfAbsent(uniqueCode, k -> new LinkedHashMap<>());
            itemResultMap.put(sectionKey, checkAndReturn(uniqueCode, sectionKey, value));
        } else {
            addResultValue(uniqueCode, value);
        }
    }

    @Override
    public void addResultValue(String uniqueCode, Boolean value) {
        // Boolean results, like Date, String, DynamicObject and plain Object results, are stored
        // without updating any embedded sum.
        resultMap.put(uniqueCode, value);
        params.put(uniqueCode, value);
    }

    @Override
    public void addResultValue(String uniqueCode, Date value, String sectionKey) {
        if ((isSection && checkItemIsSection(uniqueCode)) || isCalProration) {
            LinkedHashMap<String, Object> itemResultMap =
                itemSectionResultMap.computeIfAbsent(uniqueCode, k -> new LinkedHashMap<>());
            itemResultMap.put(sectionKey, checkAndReturn(uniqueCode, sectionKey, value));
        } else {
            addResultValue(uniqueCode, value);
        }
    }

    @Override
    public void addResultValue(String uniqueCode, Date value) {
        resultMap.put(uniqueCode, value);
        params.put(uniqueCode, value);
    }

    @Override
    public void addResultValue(String uniqueCode, String value, String sectionKey) {
        if ((isSection && checkItemIsSection(uniqueCode)) || isCalProration) {
            LinkedHashMap<String, Object> itemResultMap =
                itemSectionResultMap.computeIfAbsent(uniqueCode, k -> new LinkedHashMap<>());
            itemResultMap.put(sectionKey, checkAndReturn(uniqueCode, sectionKey, value));
        } else {
            addResultValue(uniqueCode, value);
        }
    }

    @Override
    public void addResultValue(String uniqueCode, String value) {
        resultMap.put(uniqueCode, value);
        params.put(uniqueCode, value);
    }

    @Override
    public void addResultValue(String uniqueCode, DynamicObject value, String sectionKey) {
        if ((isSection && checkItemIsSection(uniqueCode)) || isCalProration) {
            LinkedHashMap<String, Object> itemResultMap =
                itemSectionResultMap.computeIfAbsent(uniqueCode, k -> new LinkedHashMap<>());
            itemResultMap.put(sectionKey, checkAndReturn(uniqueCode, sectionKey, value));
        } else {
            addResultValue(uniqueCode, value);
        }
    }

    @Override
    public void addResultValue(String uniqueCode, DynamicObject value) {
        resultMap.put(uniqueCode, value);
        params.put(uniqueCode, value);
    }

    @Override
    public void addResultValue(String uniqueCode, Object value, String sectionKey) {
        // The generic overload follows the same section-or-global routing as the typed ones, with
        // no conversion.
        if ((isSection && checkItemIsSection(uniqueCode)) || isCalProration) {
            LinkedHashMap<String, Object> itemResultMap =
                itemSectionResultMap.computeIfAbsent(uniqueCode, k -> new LinkedHashMap<>());
            itemResultMap.put(sectionKey, checkAndReturn(uniqueCode, sectionKey, value));
        } else {
            addResultValue(uniqueCode, value);
        }
    }

    @Override
    public void addResultValue(String uniqueCode, Object value) {
        resultMap.put(uniqueCode, value);
        params.put(uniqueCode, value);
    }

    /**
     * 区间结果集相加
     * 
     * @param uniqueCode 核算项目编码
     */
    public void sumItemResultValue(String uniqueCode) {
        // Runs only in section mode outside proportional mode, and does nothing if the item has no
        // section results. BigDecimal sections are added up, for example s1=100 and s2=50 give
        // 150. If any section holds another type, the last such value in write order is stored
        // instead of the sum. The maps are written directly, without the embedded-sum update that
        // addResultValue performs.
        if (isSection && !isCalProration) {
            LinkedHashMap<String, Object> itemResultMap = itemSectionResultMap.get(uniqueCode);
            if (null == itemResultMap || itemResultMap.size() == 0) {
                return;
            }
            BigDecimal result = BigDecimal.ZERO;
            Object otherResult = null;
            for (Map.Entry<String, Object> entry : itemResultMap.entrySet()) {
                Object value = entry.getValue();
                if (value instanceof BigDecimal) {
                    result = result.add((BigDecimal)value);
                } else {
                    otherResult = value;
                }
            }
            if (otherResult != null) {
                resultMap.put(uniqueCode, otherResult);
                params.put(uniqueCode, otherResult);
            } else {
                resultMap.put(uniqueCode, result);
                params.put(uniqueCode, result);
            }
        }
    }

    /**
     * 检查当前公式 符合区间计算逻辑,若符合将区间值返回
     * 
     * @param uniqueCode 核算项目编码
     * @param sectionKey 区间值
     * @param value 计算结果
     * @return Object 区间值
     */
    private Object checkAndReturn(String uniqueCode, String sectionKey, Object value) {
        // A prior result for the same item and section replaces the computed value. Example: prior
        // {A: {s1: 80}} makes a write of 100 for A in s1 store 80.
        Map<String, Object> priorSectionResultMap = sectionPriorResultMap.get(uniqueCode);
        if (priorSectionResultMap == null) {
            return value;
        }
        Object result = priorSectionResultMap.get(sectionKey);
        if (result == null) {
            return value;
        }
        return result;
    }

    /**
     * 设置当前计算区间
     * 
     * @param sectionKey 当前计算区间值
     */
    protected void setCurrentSectionKey(String sectionKey) {
        this.currentSectionKey = sectionKey;
    }


    /**
     * 获取自定义核算项目value
     * 
     * @param uniqueCode 自定义核算项目唯一编码
     * @return String 核算项目值
     */
    public String getCustomCalItemValue(String uniqueCode) {
        // A null map or an absent code gives an empty string, and otherwise the stored value's
        // string form.
        if (customCalItemMap != null) {
            log.error("customCalItemMap = " + customCalItemMap + ", uniqueCode=" + uniqueCode);
            Object obj = customCalItemMap.get(uniqueCode);
            return obj == null ? "" : obj.toString();
        } else {
            return "";
        }
    }

    /**
     * 自定义动态对象类型核算项目
     * 
     * @param uniqueCode uniqueCode
     * @return DynamicObject
     */
    public DynamicObject getCustomCalItemValueAsDynamicObj(String uniqueCode) {
        // Gives null unless the stored value is a DynamicObject.
        if (customCalItemMap != null) {
            log.error("customCalItemMap = " + customCalItemMap + ", uniqueCode=" + uniqueCode);
            Object obj = customCalItemMap.get(uniqueCode);
            if (obj instanceof DynamicObject) {
                return (DynamicObject)obj;
            }
        }
        return null;
    }

    /**
     * 添加自定义核算项目value
     * 
     * @param uniqueCode 自定义核算项目唯一编码
     * @param value 核算项目值
     */
    public void addCustomCalItemValue(String uniqueCode, Object value) {
        // Codes missing from the map are ignored silently, so only items configured through
        // setCustomCalItemMap can be changed.
        if (!customCalItemMap.containsKey(uniqueCode)) {
            return;
        }
        customCalItemMap.put(uniqueCode, value);
    }

    /**
     * 添加输出的自定义核算项目实际值
     * 
     * @param uniqueCode 自定义核算项目唯一编码
     * @param value 核算项目值
     */
    public void addOutputCustomCalItemValue(String uniqueCode, Object value) {
        // Unlike addCustomCalItemValue, any code is accepted here.
        outputCustomCalItemValueMap.put(uniqueCode, value);
    }

    /**
     * 获取对象数组型的核算项目值 uniqueCode：核算项目编码 sectionKey：区间值 calItemUniqueCode：当前计算项目的编码，用于判断当前计算项目是否区间计算
     */
    @Override
    public Object[] getFieldValueAsObjectArray(String uniqueCode, String sectionKey, String calItemUniqueCode) {
        // With no map for the section, proportional mode reads the unsectioned value and other
        // modes return an empty array. A section value that is not an Object array also gives an
        // empty array.
        if (isSection && checkItemIsSection(calItemUniqueCode)) {
            Map<String, Object> sectionParamMap = this.sectionParamMap.get(sectionKey);
            if (sectionParamMap == null) {
                /* 若计算项是按比例计算，则按不区间取值 */
                if (isCalProration) {
                    return getFieldValueAsObjectArray(uniqueCode);
                } else {
                    return new String[0];
                }
            }
            Object obj = sectionParamMap.get(uniqueCode);
            return obj instanceof Object[] ? (Object[])obj : new Object[0];
        } else {
            return getFieldValueAsObjectArray(uniqueCode);
        }
    }

    @Override
    public String[] getFieldValueAsStringArray(String uniqueCode, String sectionKey, String calItemUniqueCode) {
        // Same fallback as the Object array getter. A stored value is used only if it is a String
        // array.
        if (isSection && checkItemIsSection(calItemUniqueCode)) {
            Map<String, Object> sectionParamMap = this.sectionParamMap.get(sectionKey);
            if (sectionParamMap == null) {
                if (isCalProration) {
                    return getFieldValueAsStringArray(uniqueCode);
                } else {
                    return new String[0];
                }
            }
            Object obj = sectionParamMap.get(uniqueCode);
            return obj instanceof String[] ? (String[])obj : new String[0];
        } else {
            return getFieldValueAsStringArray(uniqueCode);
        }
    }

    @Override
    public BigDecimal[] getFieldValueAsBigDecimalArray(String uniqueCode, String sectionKey,
        String calItemUniqueCode) {
        // Same fallback. A stored value is used only if it is a BigDecimal array.
        if (isSection && checkItemIsSection(calItemUniqueCode)) {
            Map<String, Object> sectionParamMap = this.sectionParamMap.get(sectionKey);
            if (sectionParamMap == null) {
                if (isCalProration) {
                    return getFieldValueAsBigDecimalArray(uniqueCode);
                } else {
                    return new BigDecimal[0];
                }
            }
            Object obj = sectionParamMap.get(uniqueCode);
            return obj instanceof BigDecimal[] ? (BigDecimal[])obj : new BigDecimal[0];
        } else {
            return getFieldValueAsBigDecimalArray(uniqueCode);
        }
    }

    @Override
    public Boolean[] getFieldValueAsBooleanArray(String uniqueCode, String sectionKey, String calItemUniqueCode) {
        // Same fallback. A stored section value is converted by the inherited getBooleanArray.
        if (isSection && checkItemIsSection(calItemUniqueCode)) {
            Map<String, Object> sectionParamMap = this.sectionParamMap.get(sectionKey);
            if (sectionParamMap == null) {
                if (isCalProration) {
                    return getFieldValueAsBooleanArray(uniqueCode);
                } else {
                    return new Boolean[0];
                }
            }
            Object obj = sectionParamMap.get(uniqueCode);
            return getBooleanArray(obj);
        } else {
            return getFieldValueAsBooleanArray(uniqueCode);
        }
    }

    @Override
    public Integer[] getFieldValueAsIntegerArray(String uniqueCode, String sectionKey, String calItemUniqueCode) {
        // Same fallback. A stored section value is converted by the inherited getIntArray.
        if (isSection && checkItemIsSection(calItemUniqueCode)) {
            Map<String, Object> sectionParamMap = this.sectionParamMap.get(sectionKey);
            if (sectionParamMap == null) {
                if (isCalProration) {
                    return getFieldValueAsIntegerArray(uniqueCode);
                } else {
                    return new Integer[0];
                }
            }
            Object obj = sectionParamMap.get(uniqueCode);
            return getIntArray(obj);
        } else {
            return getFieldValueAsIntegerArray(uniqueCode);
        }
    }

    @Override
    public Date[] getFieldValueAsDateArray(String uniqueCode, String sectionKey, String calItemUniqueCode) {
        // Same fallback. A stored section value is converted by the inherited getDateArray.
        if (isSection && checkItemIsSection(calItemUniqueCode)) {
            Map<String, Object> sectionParamMap = this.sectionParamMap.get(sectionKey);
            if (sectionParamMap == null) {
                if (isCalProration) {
                    return getFieldValueAsDateArray(uniqueCode);
                } else {
                    return new Date[0];
                }
            }
            Object obj = sectionParamMap.get(uniqueCode);
            return getDateArray(obj);
        } else {
            return getFieldValueAsDateArray(uniqueCode);
        }
    }


    /**
     * 计算核算项目所有区间计算后，再计算嵌入汇总逻辑
     */
    public void calAddSumValueAfterAllCal() {
        // Meant to run once every item and section has its value. Only AFTER_CAL_SUM sums are
        // recomputed, each from the current params.
        if (addSumMap == null) {
            return;
        }
        for (Map.Entry<String, AddSumVO> entry : addSumMap.entrySet()) {
            if (entry.getValue() != null && AddSumTypeEnum.AFTER_CAL_SUM == entry.getValue().getAddSumType()) {
                calAddSumValue(entry.getKey());
            }
        }
    }

    /**
     * 获取嵌入汇总逻辑各个数据使用情况Map，具体数据参照AddSumVO : </br>
     * originalValue:原始值 totalValue:计算后总值 currentCalValue:当前计算后的值
     * 
     * @return key 与入参uniqueCode对应
     */
    public Map<String, AddSumVO> getAddSumMap() {
        // Updates and returns the live VOs held by this object. A null map gives a new empty map
        // that is not stored.
        if (addSumMap == null) {
            return new HashMap<>();
        }
        for (Map.Entry<String, AddSumVO> entry : addSumMap.entrySet()) {
            BigDecimal sumAfterCal = BigDecimal.ZERO;
            AddSumVO addSumVO = entry.getValue();
            if (addSumVO == null) {
                continue;
            }
            // The total is the original value plus the accumulated value. A non-numeric original
            // counts as zero.
            Object originalValue = originalParams.get(entry.getKey());
            Object afterCalValue = addSumValueMap.get(entry.getKey());
            if (originalValue instanceof BigDecimal) {
                sumAfterCal = sumAfterCal.add((BigDecimal)originalValue);
            } else if (originalValue instanceof Integer) {
                sumAfterCal = sumAfterCal.add(new BigDecimal((Integer)originalValue));
            }
            if (afterCalValue instanceof Integer) {
                afterCalValue = new BigDecimal((Integer)afterCalValue);
            }
            // With a scale, the accumulated value is rounded first and then the total. Example:
            // original 100, accumulated 33.335, scale 2 half-up give 33.34 and 133.34.
            Integer scale = addSumVO.getScale();
            if (Objects.nonNull(scale) && afterCalValue instanceof BigDecimal) {
                afterCalValue = ((BigDecimal)afterCalValue).setScale(scale, addSumVO.getRoundingMode());
            }
            if (afterCalValue instanceof BigDecimal) {
                sumAfterCal = sumAfterCal.add(((BigDecimal)afterCalValue));
                if (Objects.nonNull(scale)) {
                    sumAfterCal = sumAfterCal.setScale(scale, addSumVO.getRoundingMode());
                }
            }
            addSumVO.setOriginalValue(originalValue);
            addSumVO.setCurrentCalValue(afterCalValue);
            addSumVO.setTotalValue(sumAfterCal);
        }
        return addSumMap;
    }

    /**
     * 计算嵌入汇总逻辑的值
     * 
     * @param uniqueCode 嵌入汇总逻辑的唯一编码
     */
    private void calAddSumValue(String uniqueCode) {
        // Recomputes the sum from scratch and replaces the stored total, unlike the incremental
        // update in addItemValueToSum.
        if (addSumMap == null) {
            return;
        }
        AddSumVO addSumVO = addSumMap.get(uniqueCode);
        if (Objects.nonNull(addSumVO)) {
            BigDecimal addSumValue = BigDecimal.ZERO;
            Set<String> addSumItemUniqueCodeSet = addSumVO.getAddSumItemUniqueCodeSet();
            for (String itemUniqueCode : addSumItemUniqueCodeSet) {
                Object itemValue = params.get(itemUniqueCode);
                BigDecimal proportion = BigDecimal.ONE;
                if (Objects.nonNull(addSumVO.getItemProportionMap().get(itemUniqueCode))) {
                    proportion = addSumVO.getItemProportionMap().get(itemUniqueCode);
                }
                // A string value is parsed, so non-numeric text throws NumberFormatException.
                // Values of other non-numeric types, and missing ones, are skipped.
                if (itemValue instanceof String) {
                    itemValue = new BigDecimal(String.valueOf(itemValue));
                }
                // A missing proportion means 1. A null or true flag adds the item and false
                // subtracts it. Example: A=30 added and B=10 subtracted, both at proportion 1,
                // give 20.
                Boolean isAdd = addSumVO.getItemIsAddMap().get(itemUniqueCode);
                if (itemValue instanceof BigDecimal) {
                    if (Objects.isNull(isAdd) || isAdd) {
                        addSumValue = addSumValue.add(((BigDecimal)itemValue).multiply(proportion));
                    } else {
                        addSumValue = addSumValue.subtract(((BigDecimal)itemValue).multiply(proportion));
                    }
                } else if (itemValue instanceof Integer) {
                    if (Objects.isNull(isAdd) || isAdd) {
                        addSumValue =
                            addSumValue.add(new BigDecimal(((Integer)itemValue)).multiply(proportion));
                    } else {
                        addSumValue =
                            addSumValue.subtract(new BigDecimal(((Integer)itemValue)).multiply(proportion));
                    }
                }
            }
            addSumValueMap.put(uniqueCode, addSumValue);
        }
    }

    /**
     * 当核算项目计算值更新时，更新他所影响的嵌入汇总逻辑对应的值
     * 
     * @param itemUniqueCode 核算项目编码
     */
    private void addItemValueToSum(String itemUniqueCode) {
        // Incremental: each numeric write of an item adds or subtracts its value times its
        // proportion into every ITEM_UPDATE_SUM sum that lists it. Writing the same item twice
        // counts it twice, so A=30 then A=40 leaves 70. Other sum types are skipped.
        if (itemToAddSumMap == null) {
            return;
        }
        List<AddSumVO> addSums = itemToAddSumMap.get(itemUniqueCode);
        if (addSums == null || addSums.isEmpty()) {
            return;
        }
        for (AddSumVO addSum : addSums) {
            if (AddSumTypeEnum.ITEM_UPDATE_SUM != addSum.getAddSumType()) {
                continue;
            }
            Object addSumValue = addSumValueMap.get(addSum.getUniqueCode());
            // The item's value is read back through the unsectioned getter after it has been
            // stored.
            BigDecimal itemValue = getFieldValueAsBigDecimal(itemUniqueCode);
            BigDecimal proportion = BigDecimal.ONE;
            if (Objects.nonNull(addSum.getItemProportionMap().get(itemUniqueCode))) {
                proportion = addSum.getItemProportionMap().get(itemUniqueCode);
            }
            Boolean isAdd = addSum.getItemIsAddMap().get(itemUniqueCode);
            // A sum with no stored value yet starts from zero. A stored Integer is widened to
            // BigDecimal before the update.
            if (addSumValue == null) {
                addSumValue = BigDecimal.ZERO;
            }
            if (addSumValue instanceof BigDecimal) {
                if (Objects.isNull(isAdd) || isAdd) {
                    addSumValue = ((BigDecimal)addSumValue).add(itemValue.multiply(proportion));
                } else {
                    addSumValue = ((BigDecimal)addSumValue).subtract(itemValue.multiply(proportion));
                }
            } else if (addSumValue instanceof Integer) {
                if (Objects.isNull(isAdd) || isAdd) {
                    addSumValue =
                        new BigDecimal(((Integer)addSumValue)).add(itemValue.multiply(proportion));
                } else {
                    addSumValue =
                        new BigDecimal(((Integer)addSumValue)).subtract(itemValue.multiply(proportion));
                }
            }
            addSumValueMap.put(addSum.getUniqueCode(), addSumValue);
        }
    }

    /**
     * 检查嵌入汇总逻辑是否存在
     * 
     * @param uniqueCode 嵌入汇总逻辑唯一编码
     * @return 若存在则返回true,反则false
     */
    private boolean checkIsAddSum(String uniqueCode) {
        // True only when the code maps to a non-null VO.
        if (addSumMap == null) {
            return false;
        }
        AddSumVO addSumVO = addSumMap.get(uniqueCode);
        return addSumVO != null;
    }

    /**
     * 获取BigDecimal格式的计算值（原始值加嵌入汇总计算值）
     */
    private BigDecimal getAddSumValueAsBigDecimal(String uniqueCode) {
        // Returns the original value plus the accumulated sum, with null or non-numeric parts
        // counted as zero. If originalParams is null, zero is returned without the accumulated
        // part.
        BigDecimal returnValue = BigDecimal.ZERO;
        if (originalParams == null) {
            return returnValue;
        }
        Object originalValue = originalParams.get(uniqueCode);
        if (originalValue == null) {
            originalValue = BigDecimal.ZERO;
        }
        if (originalValue instanceof BigDecimal) {
            returnValue = returnValue.add((BigDecimal)originalValue);
        } else if (originalValue instanceof Integer) {
            returnValue = returnValue.add(new BigDecimal((Integer)originalValue));
        }
        if (addSumValueMap == null) {
            return returnValue;
        }
        Object calculatingValue = addSumValueMap.get(uniqueCode);
        if (calculatingValue == null) {
            calculatingValue = BigDecimal.ZERO;
        }
        if (calculatingValue instanceof BigDecimal) {
            returnValue = returnValue.add((BigDecimal)calculatingValue);
        } else if (calculatingValue instanceof Integer) {
            returnValue = returnValue.add(new BigDecimal((Integer)calculatingValue));
        }
        return returnValue;
    }

    /**
     * 取得自定义取值分组整型计算结果
     * 
     * @param dataGradeUniqueCode 取值分组唯一编码
     * @param resultKey 结果映射值
     * @param params 入参
     * @return Integer 计算结果
     */
    public Integer getDataGradeResultToInteger(String dataGradeUniqueCode, String resultKey, Object... params) {
        // A missing group or a null result gives 0. Other results go through Integer.parseInt on
        // their text, so "3.0" throws NumberFormatException.
        DataGradeVO dataGradeVO = dataGradeMap.get(dataGradeUniqueCode);
        if (Objects.nonNull(dataGradeVO)) {
            Object result = dataGradeVO.getDataGradeResult(resultKey, params);
            return Objects.isNull(result) ? 0 : Integer.parseInt(result.toString());
        }
        return 0;
    }

    /**
     * 取得自定义取值分组BigDecimal计算结果
     * 
     * @param dataGradeUniqueCode 取值分组唯一编码
     * @param resultKey 结果映射值
     * @param params 入参
     * @return BigDecimal 计算结果
     */
    public BigDecimal getDataGradeResultToBigDecimal(String dataGradeUniqueCode, String resultKey, Object... params) {
        // A missing group or a null result gives zero. Other results are parsed from their text.
        DataGradeVO dataGradeVO = dataGradeMap.get(dataGradeUniqueCode);
        if (Objects.nonNull(dataGradeVO)) {
            Object result = dataGradeVO.getDataGradeResult(resultKey, params);
            return Objects.isNull(result) ? BigDecimal.ZERO : new BigDecimal(result.toString());
        }
        return BigDecimal.ZERO;
    }

    /**
     * 取得自定义取值分组String计算结果
     * 
     * @param dataGradeUniqueCode 取值分组唯一编码
     * @param resultKey 结果映射值
     * @param params 入参
     * @return String 计算结果
     */
    public String getDataGradeResultToString(String dataGradeUniqueCode, String resultKey, Object... params) {
        // A missing group or a null result gives an empty string.
        DataGradeVO dataGradeVO = dataGradeMap.get(dataGradeUniqueCode);
        if (Objects.nonNull(dataGradeVO)) {
            Object result = dataGradeVO.getDataGradeResult(resultKey, params);
            return Objects.isNull(result) ? "" : result.toString();
        }
        return "";
    }

    /**
     * 取得自定义取值分组DynamicObject计算结果
     * 
     * @param dataGradeUniqueCode 取值分组唯一编码
     * @param resultKey 结果映射值
     * @param params 入参
     * @return 计算结果为动态类型
     */
    public DynamicObject getDataGradeResultToDynamicObject(String dataGradeUniqueCode, String resultKey,
        Object... params) {
        // Gives null unless the group exists and its result is a DynamicObject.
        DataGradeVO dataGradeVO = dataGradeMap.get(dataGradeUniqueCode);
        if (Objects.nonNull(dataGradeVO)) {
            Object result = dataGradeVO.getDataGradeResult(resultKey, params);
            if (result instanceof DynamicObject) {
                return (DynamicObject)result;
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * 取得自定义取值分组Date计算结果
     * 
     * @param dataGradeUniqueCode 取值分组唯一编码
     * @param resultKey 结果映射值
     * @param params 入参
     * @return Date 计算结果
     */
    public Date getDataGradeResultToDate(String dataGradeUniqueCode, String resultKey, Object... params) {
        // A Date is returned as is and a string is parsed with parseDate. Anything else gives
        // null.
        DataGradeVO dataGradeVO = dataGradeMap.get(dataGradeUniqueCode);
        if (Objects.nonNull(dataGradeVO)) {
            Object result = dataGradeVO.getDataGradeResult(resultKey, params);
            if (result instanceof Date) {
                return (Date)result;
            }
            if (result instanceof String) {
                return parseDate(String.valueOf(result));
            }
        }
        return null;
    }

    /**
     * 设置自定义取值分组Map
     * 
     * @param dataGradeMap 自定义取值分组Map
     */
    public void setDataGradeMap(Map<String, DataGradeVO> dataGradeMap) {
        this.dataGradeMap = dataGradeMap;
    }

    /**
     * 更新当前计算项的值
     * 
     * @param uniqueCode 计算项编码
     * @param value 计算项值
     */
    public void updateCalItemValue(String uniqueCode, Object value) {
        // Only params changes: resultMap and the embedded sums are not touched.
        params.put(uniqueCode, value);
    }

    /**
     * 对于区间计算，更新当前区间值
     */
    public void updateCalItemValue(String uniqueCode, Object value, String sectionKey, String calItemUniqueCode) {
        // Uses the same routing as the getters, but a missing section map drops the value instead
        // of falling back to the unsectioned params.
        if (isSection && checkItemIsSection(calItemUniqueCode)) {
            Map<String, Object> sectionParamMap = this.sectionParamMap.get(sectionKey);
            if (sectionParamMap == null) {
                return;
            }
            sectionParamMap.put(uniqueCode, value);
        } else {
            updateCalItemValue(uniqueCode, value);
        }
    }
}
