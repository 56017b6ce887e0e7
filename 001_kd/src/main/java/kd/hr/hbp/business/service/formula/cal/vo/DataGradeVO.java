/*
 * Evaluates a decision table: a JSON configuration is parsed into a row-by-column matrix of
 * condition cells and a parallel list of per-row result maps, and callers pass one input per
 * condition column to get a map from result name to value. Building happens once in the static
 * factory, which fills the matrices, the default results and the head lists, then loads every
 * referenced base-data record into an id-keyed cache that later lookups share. At lookup time each
 * input is normalized by its column's type (numbers rounded to the head's precision, base-data ids
 * swapped for loaded records) and matched against each cell's sub-conditions by operator. The
 * first fully matching row supplies the results; otherwise the configured defaults are returned
 * when enabled. Relative date operators compute their ranges from the current clock on every
 * check, and two small nested helpers handle quarters.
 */
package kd.hr.hbp.business.service.formula.cal.vo;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.formula.cal.enums.ConditionHitOperatorEnum;
import kd.hr.hbp.business.service.formula.cal.enums.DataGradeParamTypeEnum;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.datagrade.CValueVO;
import kd.hr.hbp.common.datagrade.ConditionValueVO;
import kd.hr.hbp.common.datagrade.DataGradeTableVO;
import kd.hr.hbp.common.datagrade.DefValue;
import kd.hr.hbp.common.datagrade.DefaultResult;
import kd.hr.hbp.common.datagrade.EntryVO;
import kd.hr.hbp.common.datagrade.ParamValue;
import kd.hr.hbp.common.datagrade.ResultValue;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

/**
 * Instances hold only state filled during construction; the lookup methods read that state and
 * never modify it, though the public setters can replace it.
 */
public class DataGradeVO implements Serializable {

    private static final long serialVersionUID = -2710621723954809807L;

    private static final Log LOGGER = LogFactory.getLog(DataGradeVO.class);

    /**
     * 多值分隔符
     */
    private static final String SPLIT_SYMBOL = ",";

    /**
     * 数据分级版本唯一标识
     */
    private String uniqueCode;

    /**
     * 无命中结果是否返回默认结果
     */
    private boolean isReturnDefaultResult;

    /**
     * 条件表头有序列表
     */
    private ArrayList<EntryVO> conditionHeadList;

    /**
     * 结果表头映射。key:结果值名称；value:对应的表头信息
     */
    private Map<String, EntryVO> resultHeadMap;

    /**
     * 默认结果映射。key:表头名称；value:默认结果对象
     */
    private Map<String, DefaultResult> defaultResultMap;

    /**
     * id映射对象
     */
    private Map<String, DynamicObject> idToDyMap;

    /**
     * 条件矩阵
     */
    private ArrayList<ArrayList<ConditionValueVO>> conditionList;

    /**
     * 结果矩阵
     */
    private ArrayList<Map<String, ResultValue>> resultList;


    /**
     * 构建数据分级对象
     *
     * @param uniqueCode         分级方案唯一标识
     * @param dataGradeTableVoStr 数据分级配置
     * @return 请合理缓存返回的对象
     */
    public static DataGradeVO getDataGradeVO(String uniqueCode, String dataGradeTableVoStr) {
        DataGradeVO dataGradeVO = new DataGradeVO();
        dataGradeVO.setUniqueCode(uniqueCode);
        try {
            // Parsing the JSON string into the table layout; an IOException raised inside this
            // block is logged and rethrown as a localized business exception, so callers never
            // receive a half-built object.
            DataGradeTableVO dataGradeParam = HRJSONUtils.cast(dataGradeTableVoStr, DataGradeTableVO.class);
            // The set-up calls below must run in this order: initProperties creates the row lists
            // and default map that the next two steps fill, and the base-data cache is loaded last
            // because every earlier step adds ids to metaNumberToIdsMap, keyed by base-data
            // metadata number.
            List<ParamValue> paramValues = dataGradeParam.getValue();
            List<EntryVO> conditionHead = dataGradeParam.getHead().getCondition();
            List<EntryVO> resultHeadList = dataGradeParam.getHead().getResult();
            DefValue defValue = dataGradeParam.getDefValue();

            // 初始化基础资料元数据number与IDs的映射
            Map<String, List<Object>> metaNumberToIdsMap = Maps.newHashMapWithExpectedSize(conditionHead.size() + resultHeadList.size());

            // 初始化字段属性
            initProperties(dataGradeVO, paramValues.size(), defValue);

            // 获取分级条件配置矩阵、分级结果配置矩阵
            setDataGradeConditionAndResultList(dataGradeVO, paramValues, resultHeadList, metaNumberToIdsMap);

            // 初始化默认结果
            setDataGradeDefaultResult(dataGradeVO, defValue.getDefaultValue(), resultHeadList, metaNumberToIdsMap);

            // 初始化条件有序表头列表
            setDataGradeConditionHeadList(dataGradeVO, conditionHead);

            // 初始化结果表头的映射
            setDataGradeResultHeadMap(dataGradeVO, resultHeadList);

            // 初始化基础资料数据的映射
            initBaseDataMap(dataGradeVO, metaNumberToIdsMap);
        } catch (IOException e) {
            // The parse error is logged with its details before the localized message replaces it
            // for the caller.
            LOGGER.error(e);
            throw new KDBizException(ResManager.loadKDString("数据分级参数解析失败！", "DataGradeVO_0", "hrmp-hbp-business"));
        }
        return dataGradeVO;
    }


    /**
     * 获取数据分级结果
     *
     * @param conditions 数据分级条件的具体值（按照模型的条件配置顺序传入）
     * @return 结果名称与结果值的映射。
     * 【请合理使用】考虑性能问题，这里未采用深克隆进行返回。若需要自行修改返回值的内容，请注意原DataGradeVO内的对象修改、互相影响等问题。
     */
    public Map<String, Object> getDataGradeResultMap(Object... conditions) {
        // The map is sized to the result heads because a completed lookup, whether matched or
        // defaulted, puts one entry per result head; a null argument array returns this map empty,
        // with no defaults applied.
        Map<String, Object> resultMap = Maps.newHashMapWithExpectedSize(resultHeadMap.size());
        if (Objects.isNull(conditions)) {
            return resultMap;
        }
        // 条件匹配
        int rowIndex = 0;
        // Rows are scanned top to bottom and the first row whose every column hits wins; later
        // rows are never checked. When a column misses, the label jumps straight to the next row.
        // When all columns hit, the trailing break stops scanning with rowIndex on the current row.
        boWhile:
        while (rowIndex < conditionList.size()) {
            ArrayList<ConditionValueVO> conditionValueVOS = conditionList.get(rowIndex);
            int columnSize = conditionValueVOS.size();
            // Inputs are matched to columns by position, so inputs beyond a row's cell count are
            // ignored for that row.
            if (conditions.length >= columnSize) {
                for (int columnIndex = 0; columnIndex < columnSize; columnIndex++) {
                    Object condition = conditions[columnIndex];
                    ConditionValueVO conditionValueVO = conditionValueVOS.get(columnIndex);
                    // The head is taken from conditionHeadList at the same index as the cell, so
                    // the head list and each row's cells must line up column for column.
                    EntryVO conditionHead = conditionHeadList.get(columnIndex);
                    // A null cell or null head sets no condition on this column; the remaining
                    // columns are still checked.
                    if (Objects.isNull(conditionValueVO) || Objects.isNull(conditionHead)) {
                        // This warning is logged for every such cell on every lookup.
                        LOGGER.warn("conditionValueVO_or_conditionHead_is_null");
                        continue;
                    }
                    // Normalizing the input with the column head makes it comparable with the
                    // cell: a NUMBER head with precision 2 turns input 3.456 into 3.46, and a BASE
                    // head turns an id into its loaded record when that record is cached.
                    condition = dealConditionOrResultValue(condition, conditionHead);
                    // 命中操作符的具体匹配
                    if (!checkConditionWhetherHit(condition, conditionValueVO, conditionHead)) {
                        rowIndex++;
                        continue boWhile;
                    }
                }
            } else {
                // This branch ends the whole scan, so a row with more cells than inputs stops
                // matching even when later rows have fewer cells.
                LOGGER.warn("input_conditions_length_less_than_conditionTable_size");
                // too few inputs match no row: the default result applies
                rowIndex = conditionList.size();
            }
            break;
        }
        // Each result head gets a value from the matched row, or from the defaults when no row
        // matched; resultList is bounded too because result rows are read by the same index as
        // condition rows.
        for (Map.Entry<String, EntryVO> resultHeadEntry : resultHeadMap.entrySet()) {
            Object resultValue;
            if (rowIndex == conditionList.size() || rowIndex >= resultList.size()) {
                resultValue = getDefaultResult(resultHeadEntry.getKey(), resultHeadEntry.getValue());
            } else {
                Map<String, ResultValue> resultValueMap = resultList.get(rowIndex);
                // A matched row with no entry for this head yields null rather than the default.
                resultValue = getResultValue(resultValueMap.get(resultHeadEntry.getKey()), resultHeadEntry.getValue());
            }
            resultMap.put(resultHeadEntry.getKey(), resultValue);
        }
        return resultMap;
    }

    /**
     * 构建数据分级对象
     *
     * @param dy 数据分级模型的动态对象
     * @return 请合理缓存返回的对象
     */
    public static DataGradeVO getDataGradeVO(DynamicObject dy) {
        // Reads the unique code and the JSON configuration from the model's uniquecode and
        // datagradeparam fields.
        return getDataGradeVO(dy.getString("uniquecode"), dy.getString("datagradeparam"));
    }


    /**
     * 获取某一行(resultKey列)结果
     *
     * @param resultKey 结果值名称(即：数据分级模型条件页签中的'结果'表头)
     * @param conditions 数据分级条件的具体值（按照模型的顺序传入）
     * @return 对应结果
     */
    public Object getDataGradeResult(String resultKey, Object... conditions) {
        // Computes the full result map and picks one entry, so a key that is not a result head
        // name returns null.
        return getDataGradeResultMap(conditions).get(resultKey);
    }

    /**
     * 获取数据分级结果（通过ID值）
     *
     * @param params  数据分级条件的具体值，key为数据分级模型中维度列的ID，值为具体取值
     * @return 结果名称与结果值的映射
     */
    public Map<String, Object> getDataGradeResultMap(Map<String, Object> params) {
        // Inputs are keyed by the decimal text of each condition head's id and laid out in head
        // order: heads with ids 101 and 102 and params {"101": 5} give [5, null], so a missing key
        // becomes a null input.
        Object[] paramArray = new Object[this.conditionHeadList.size()];
        for (int index = 0; index < this.conditionHeadList.size(); index++) {
            EntryVO head = this.conditionHeadList.get(index);
            paramArray[index] = params.get(String.valueOf(head.getId()));
        }
        return getDataGradeResultMap(paramArray);
    }

    /**
     * 构造属性
     */
    private static void initProperties(DataGradeVO dataGradeVO, int rowNumber, DefValue defValue) {
        // Both row lists start empty and are filled in step, so row i of conditionList pairs with
        // row i of resultList.
        dataGradeVO.setConditionList(Lists.newArrayListWithExpectedSize(rowNumber));
        dataGradeVO.setResultList(Lists.newArrayListWithExpectedSize(rowNumber));
        // defValue.isShow() decides whether unmatched lookups fall back to the default results.
        dataGradeVO.setReturnDefaultResult(defValue.isShow());
        // Capacity covers every configured default, or 16 when none are configured; the map is
        // created even when it stays empty, so later puts and gets have a map to work on.
        dataGradeVO.setDefaultResultMap(Maps.newHashMapWithExpectedSize(Objects.nonNull(defValue.getDefaultValue()) ? defValue.getDefaultValue().size() : 16));
    }

    /**
     * 处理值类型转换（如：数值按表头精度四舍五入、基础资料id转为对象等）
     * @param head 配置的表头信息
     * @param value 原始值
     * @return 处理后的值
     */
    private Object dealConditionOrResultValue(Object value, EntryVO head) {
        // The column's type is read from its props name; any type other than MONEY, NUMBER and
        // BASE, or a name with no matching type, returns the value as given.
        DataGradeParamTypeEnum typeEnum = DataGradeParamTypeEnum.getTypeEnumByCode(head.getPropsName());
        if (Objects.isNull(typeEnum)) {
            return value;
        }
        switch (typeEnum) {
            case MONEY:
            case NUMBER:
                // Null or empty input is passed through, but non-numeric text makes
                // parseBigDecimal throw a business exception rather than returning the raw value.
                BigDecimal num = parseBigDecimal(value);
                if (Objects.isNull(num)) {
                    return value;
                }
                // HALF_UP at the head's precision: with precision 2, 2.345 becomes 2.35 and 2.344
                // becomes 2.34; with precision 0, 2.5 becomes 3.
                return num.setScale(head.getPrecision(), RoundingMode.HALF_UP);
            case BASE:
                if (value instanceof DynamicObject) {
                    return value;
                }
                // Ids are looked up by their text form because initBaseDataMap keys the cache by
                // String.valueOf of each record's primary key; an id not in the cache is returned
                // as given.
                DynamicObject resultDy = idToDyMap.get(String.valueOf(value));
                return Objects.nonNull(resultDy) ? resultDy : value;
            default:
                return value;
        }
    }

    /**
     * 查看条件是否命中
     * @param condition                 具体的条件值
     * @param dataGradeCondition        条件配置
     * @param conditionHead             条件对应表头
     * @return                          是否命中
     */
    private boolean checkConditionWhetherHit(Object condition, ConditionValueVO dataGradeCondition, EntryVO conditionHead) {
        // A cell joins its sub-conditions with and only when its compare field is exactly and; any
        // other value, including null, joins them with or. With an empty sub-condition list, and
        // hits while or misses.
        Stream<CValueVO> stream = dataGradeCondition.getValue().stream();
        if ("and".equals(dataGradeCondition.getCompare())) {
            return stream.allMatch(conditionVO -> checkHit(condition, conditionVO, conditionHead));
        } else {
            return stream.anyMatch(conditionVO -> checkHit(condition, conditionVO, conditionHead));
        }
    }

    /**
     * 设置条件头排序列表
     * @param dataGradeVO   当前分级信息
     * @param conditionHead 条件维度信息
     */
    private static void setDataGradeConditionHeadList(DataGradeVO dataGradeVO, List<EntryVO> conditionHead) {
        // The heads are copied into a new list, so later changes to the parsed list do not reorder
        // the columns used in lookups.
        dataGradeVO.setConditionHeadList(new ArrayList<>(conditionHead));
    }

    /**
     * 设置结果列表
     * @param dataGradeVO   当前分级信息
     * @param resultHeadList    结果维度信息
     */
    private static void setDataGradeResultHeadMap(DataGradeVO dataGradeVO, List<EntryVO> resultHeadList) {
        // Result heads are keyed by name; Collectors.toMap without a merge function throws
        // IllegalStateException if two result heads share a name.
        dataGradeVO.setResultHeadMap(resultHeadList.stream().collect(Collectors.toMap(EntryVO::getName, result -> result)));
    }

    /**
     * 设置分级条件配置矩阵、分级结果配置矩阵
     * @param dataGradeVO           当前分级信息
     * @param paramValues           分级配置参数
     * @param resultHeadList        结果维度列表
     * @param metaNumberToIdsMap    暂存基础资料的ids
     */
    private static void setDataGradeConditionAndResultList(DataGradeVO dataGradeVO, List<ParamValue> paramValues, List<EntryVO> resultHeadList, Map<String, List<Object>> metaNumberToIdsMap) {
        for (ParamValue paramValue : paramValues) {
            // Each row's condition cells are copied into a new list and appended, keeping the
            // configured row order; base-data ids in every cell are gathered here for the later
            // bulk load.
            ArrayList<ConditionValueVO> conditionValueVOS = Lists.newArrayList(paramValue.getCondition());
            dataGradeVO.getConditionList().add(conditionValueVOS);
            conditionValueVOS.forEach(conditionValueVO -> setBaseDataIds(metaNumberToIdsMap, conditionValueVO));

            List<ResultValue> resultValues = paramValue.getResult();
            Map<String, ResultValue> resultNameMap = Maps.newHashMapWithExpectedSize(resultValues.size());
            // Result values are paired with result heads by position and stored under the head's
            // name; a row with more result values than heads fails with IndexOutOfBoundsException,
            // while a row with fewer leaves the later heads unmapped.
            for (int colIndex = 0; colIndex < resultValues.size(); colIndex++) {
                EntryVO resultHead = resultHeadList.get(colIndex);
                ResultValue resultValue = resultValues.get(colIndex);
                resultNameMap.put(resultHead.getName(), resultValue);
                setBaseDataIds(metaNumberToIdsMap, resultValue);
            }
            dataGradeVO.getResultList().add(resultNameMap);
        }
    }

    /**
     * 查询条件的基础数据ids
     */
    private static void setBaseDataIds(Map<String, List<Object>> metaNumberToIdsMap, ConditionValueVO conditionValueVO) {
        // Only cells tied to a base-data field contribute ids, and ids are grouped per metadata
        // number so initBaseDataMap can load each kind in one call.
        if (Objects.nonNull(conditionValueVO) && StringUtils.isNotBlank(conditionValueVO.getBasedatafield())) {
            List<Object> ids = metaNumberToIdsMap.get(conditionValueVO.getBasedatafield());
            if (Objects.isNull(ids)) {
                ids = new ArrayList<>(10);
                metaNumberToIdsMap.put(conditionValueVO.getBasedatafield(), ids);
            }
            List<CValueVO> vos = conditionValueVO.getValue();
            if (Objects.nonNull(vos)) {
                for (CValueVO value : vos) {
                    String baseDataId = value.getBasedataId();
                    ConditionHitOperatorEnum hitEnum = ConditionHitOperatorEnum.getHitEnum(value.getKey());
                    // IN and NOT_IN hold a comma list, so each part is added: 12,34 adds 12L and
                    // 34L. Duplicates across cells are not removed.
                    if (ConditionHitOperatorEnum.IN == hitEnum || ConditionHitOperatorEnum.NOT_IN == hitEnum) {
                        if (StringUtils.isNotBlank(baseDataId)) {
                            ids.addAll(Stream.of(baseDataId.split(SPLIT_SYMBOL)).map(DataGradeVO::convertIdType).collect(Collectors.toList()));
                        }
                    } else if (ConditionHitOperatorEnum.IS_NULL != hitEnum) {
                        if (StringUtils.isNotBlank(baseDataId)) {
                            ids.add(convertIdType(baseDataId));
                        }
                    }
                }
            }
        }
    }

    /**
     * 查询结果值的基础数据ids
     */
    private static void setBaseDataIds(Map<String, List<Object>> metaNumberToIdsMap, ResultValue resultValue) {
        // A result value contributes at most one id, converted to a Long when its text is a plain
        // long.
        if (Objects.nonNull(resultValue) && StringUtils.isNotBlank(resultValue.getBasedatafield())) {
            List<Object> ids = metaNumberToIdsMap.get(resultValue.getBasedatafield());
            if (Objects.isNull(ids)) {
                ids = new ArrayList<>(10);
                metaNumberToIdsMap.put(resultValue.getBasedatafield(), ids);
            }
            String id = resultValue.getBasedataId();
            if (StringUtils.isNotBlank(id)) {
                ids.add(convertIdType(id));
            }
        }
    }

    /**
     * 设置默认结果
     * @param dataGradeVO           当前分级信息
     * @param defaultResultList     默认结果配置
     * @param resultHeadList        结果维度列表
     * @param metaNumberToIdsMap    基础数据映射ids
     */
    private static void setDataGradeDefaultResult(DataGradeVO dataGradeVO, List<DefaultResult> defaultResultList, List<EntryVO> resultHeadList, Map<String, List<Object>> metaNumberToIdsMap) {
        // Defaults are linked to result heads by id, keeping the last head when ids repeat, but
        // stored under the head's name, the same key lookups use.
        Map<Long, EntryVO> idToResultHeadMap = resultHeadList.stream().collect(Collectors.toMap(EntryVO::getId, head -> head, (oldData, newData) -> newData));
        // No configured defaults leaves defaultResultMap empty, so unmatched lookups yield null
        // for every head.
        if (Objects.isNull(defaultResultList)) {
            return;
        }
        for (DefaultResult defaultResult : defaultResultList) {
            EntryVO resultHead = idToResultHeadMap.get(defaultResult.getId());
            // A default whose id matches no result head is dropped and contributes no base-data
            // id.
            if (Objects.nonNull(resultHead)) {
                dataGradeVO.defaultResultMap.put(resultHead.getName(), defaultResult);
                setBaseDataIds(metaNumberToIdsMap, defaultResult);
            }
        }
    }

    /**
     * 设置默认结果的基础资料ids
     */
    private static void setBaseDataIds(Map<String, List<Object>> metaNumberToIdsMap, DefaultResult defaultResult) {
        // Works like the result-value case: one optional id per default, grouped under its
        // base-data field.
        if (Objects.nonNull(defaultResult) && StringUtils.isNotBlank(defaultResult.getBasedatafield())) {
            List<Object> ids = metaNumberToIdsMap.get(defaultResult.getBasedatafield());
            if (Objects.isNull(ids)) {
                ids = new ArrayList<>(10);
                metaNumberToIdsMap.put(defaultResult.getBasedatafield(), ids);
            }
            String id = defaultResult.getBasedataId();
            if (StringUtils.isNotBlank(id)) {
                ids.add(convertIdType(id));
            }
        }
    }

    /**
     * 初始化基础资料数据的映射
     * @param dataGradeVO   当前分级信息
     * @param metaNumberToIdsMap    key:元数据标识；value：ids
     */
    private static void initBaseDataMap(DataGradeVO dataGradeVO, Map<String, List<Object>> metaNumberToIdsMap) {
        // With no base-data field seen anywhere in the table, idToDyMap is not created.
        if (Objects.isNull(metaNumberToIdsMap) || metaNumberToIdsMap.isEmpty()) {
            return;
        }
        dataGradeVO.idToDyMap = Maps.newHashMapWithExpectedSize(16);
        for (Map.Entry<String, List<Object>> entry : metaNumberToIdsMap.entrySet()) {
            List<Object> ids = entry.getValue();
            // A field whose cells carried no ids, such as cells using only IS_NULL, is skipped so
            // no empty load is issued.
            if (Objects.isNull(ids) || ids.isEmpty()) {
                continue;
            }
            HRBaseServiceHelper helper = new HRBaseServiceHelper(entry.getKey());
            // One bulk load per metadata number; records are keyed by the text of their primary
            // key, matching the String.valueOf lookups in dealConditionOrResultValue, and ids
            // absent from the loaded array stay out of the cache, so those values remain raw ids.
            DynamicObject[] dys = helper.loadDynamicObjectArray(ids.toArray());
            for (DynamicObject dy : dys) {
                dataGradeVO.getIdToDyMap().put(String.valueOf(dy.getPkValue()), dy);
            }
        }
    }

    /**
     * 获取结果值
     * @param resultValue   结果配置信息
     * @param resultHead    结果维度信息
     * @return  结果值
     */
    private Object getResultValue(ResultValue resultValue, EntryVO resultHead) {
        // A missing cell or head yields null. BASE results come from the stored base-data id,
        // turned into its cached record when loaded; other types take the stored value, with
        // numbers rounded to the head's precision.
        if (Objects.nonNull(resultValue) && Objects.nonNull(resultHead)) {
            DataGradeParamTypeEnum typeEnum = DataGradeParamTypeEnum.getTypeEnumByCode(resultHead.getPropsName());
            switch (typeEnum) {
                case BASE:
                    return dealConditionOrResultValue(resultValue.getBasedataId(), resultHead);
                default:
                    return dealConditionOrResultValue(resultValue.getValue(), resultHead);
            }
        }
        return null;
    }

    /**
     * 获取默认结果值
     * @param resultKey 结果表头名称
     * @param resultHead 结果维度信息
     * @return 结果值
     */
    private Object getDefaultResult(String resultKey, EntryVO resultHead) {
        // Defaults apply only when the model enables them and the head is known; otherwise, and
        // when this head has no configured default, the result is null.
        if (this.isReturnDefaultResult && !Objects.isNull(resultHead)) {
            // 获取默认结果
            DefaultResult defaultResult = defaultResultMap.get(resultKey);
            if (Objects.nonNull(defaultResult)) {
                // Same value choice as getResultValue: the base-data id for BASE heads, the plain
                // value otherwise.
                DataGradeParamTypeEnum typeEnum = DataGradeParamTypeEnum.getTypeEnumByCode(resultHead.getPropsName());
                switch (typeEnum) {
                    case BASE:
                        return dealConditionOrResultValue(defaultResult.getBasedataId(), resultHead);
                    default:
                        return dealConditionOrResultValue(defaultResult.getValue(), resultHead);
                }
            }
            return null;
        }
        return null;
    }

    /**
     * 校验一个具体条件命中配置的某个小条件
     * @param condition 条件值
     * @param valueVO 某个小条件配置内容
     * @param conditionHead 条件维度信息
     * @return 是否命中
     */
    private boolean checkHit(Object condition, CValueVO valueVO, EntryVO conditionHead) {
        // 命中操作符的具体匹配
        ConditionHitOperatorEnum hitEnum = ConditionHitOperatorEnum.getHitEnum(valueVO.getKey());
        // The operator comes from the sub-condition's key and the type from the column head; an
        // unrecognized operator or type never hits.
        DataGradeParamTypeEnum typeEnum = DataGradeParamTypeEnum.getTypeEnumByCode(conditionHead.getPropsName());
        if (Objects.isNull(hitEnum) || Objects.isNull(typeEnum)) {
            return false;
        }
        switch (hitEnum) {
            case CONTAINS:
                // String operators compare the text form of the input against the configured text;
                // a null input fails CONTAINS, STARTS_WITH and ENDS_WITH but passes NOT_CONTAINS.
                return Objects.nonNull(condition) && String.valueOf(condition).contains(valueVO.getValue());
            case NOT_CONTAINS:
                return Objects.isNull(condition) || !String.valueOf(condition).contains(valueVO.getValue());
            case STARTS_WITH:
                return Objects.nonNull(condition) && String.valueOf(condition).startsWith(valueVO.getValue());
            case ENDS_WITH:
                return Objects.nonNull(condition) && String.valueOf(condition).endsWith(valueVO.getValue());
            // Relative date operators compute their range from the current clock on each call and
            // test whether the input's day lies between 00:00 of the first day and 23:59:59.999 of
            // the last; inputs that are neither Date nor String never hit.
            case TODAY:
                // 当天
                return timeCompare(condition, new DateTime().withTimeAtStartOfDay(), new DateTime().millisOfDay().withMaximumValue());
            case YESTERDAY:
                // 昨天
                return timeCompare(condition, new DateTime().minusDays(1).withTimeAtStartOfDay(),
                        new DateTime().minusDays(1).millisOfDay().withMaximumValue());
            case TOMORROW:
                // 明天
                return timeCompare(condition, new DateTime().plusDays(1).withTimeAtStartOfDay(),
                        new DateTime().plusDays(1).millisOfDay().withMaximumValue());
            // Week bounds are the minimum and maximum day-of-week of Joda's default ISO
            // chronology, Monday through Sunday.
            case THIS_WEEK:
                // 本周
                return timeCompare(condition, new DateTime().dayOfWeek().withMinimumValue().withTimeAtStartOfDay(),
                        new DateTime().dayOfWeek().withMaximumValue().millisOfDay().withMaximumValue());
            case LAST_WEEK:
                // 上周
                return timeCompare(condition, new DateTime().minusWeeks(1).dayOfWeek().withMinimumValue().withTimeAtStartOfDay(),
                        new DateTime().minusWeeks(1).dayOfWeek().withMaximumValue().millisOfDay().withMaximumValue());
            case NEXT_WEEK:
                // 下周
                return timeCompare(condition, new DateTime().plusWeeks(1).dayOfWeek().withMinimumValue().withTimeAtStartOfDay(),
                        new DateTime().plusWeeks(1).dayOfWeek().withMaximumValue().millisOfDay().withMaximumValue());
            // Month bounds use the minimum and maximum day of the month, so February ends on the
            // 28th or 29th as the calendar gives.
            case THIS_MONTH:
                // 本月
                return timeCompare(condition, new DateTime().dayOfMonth().withMinimumValue().withTimeAtStartOfDay(),
                        new DateTime().dayOfMonth().withMaximumValue().millisOfDay().withMaximumValue());
            case LAST_MONTH:
                // 上月
                return timeCompare(condition, new DateTime().minusMonths(1).dayOfMonth().withMinimumValue().withTimeAtStartOfDay(),
                        new DateTime().minusMonths(1).dayOfMonth().withMaximumValue().millisOfDay().withMaximumValue());
            case NEXT_MONTH:
                // 下月
                return timeCompare(condition, new DateTime().plusMonths(1).dayOfMonth().withMinimumValue().withTimeAtStartOfDay(),
                        new DateTime().plusMonths(1).dayOfMonth().withMaximumValue().millisOfDay().withMaximumValue());
            // The range covers the three whole calendar months before the current one: in May it
            // runs from February 1 to April 30, so the current month is outside it.
            case LAST_THREE_MONTH:
                // 最近三个月
                return timeCompare(condition, new DateTime().minusMonths(3).dayOfMonth().withMinimumValue().withTimeAtStartOfDay(),
                        new DateTime().minusMonths(1).dayOfMonth().withMaximumValue().millisOfDay().withMaximumValue());
            // The range covers the three whole calendar months after the current one: in May it
            // runs from June 1 to August 31.
            case NEXT_THREE_MONTH:
                // 未来三个月
                return timeCompare(condition, new DateTime().plusMonths(1).dayOfMonth().withMinimumValue().withTimeAtStartOfDay(),
                        new DateTime().plusMonths(3).dayOfMonth().withMaximumValue().millisOfDay().withMaximumValue());
            case THIS_QUARTER:
                // 本季度
                Quarter thisQuarter = new Quarter();
                return timeCompare(condition, thisQuarter.getThisQuarter().startTime, thisQuarter.getThisQuarter().endTime);
            case LAST_QUARTER:
                // 上季度
                thisQuarter = new Quarter();
                return timeCompare(condition, thisQuarter.getLastQuarter().startTime, thisQuarter.getLastQuarter().endTime);
            case NEXT_QUARTER:
                // 下季度
                thisQuarter = new Quarter();
                return timeCompare(condition, thisQuarter.getNextQuarter().startTime, thisQuarter.getNextQuarter().endTime);
            case THIS_YEAR:
                // 本年
                return timeCompare(condition, new DateTime().dayOfYear().withMinimumValue().withTimeAtStartOfDay(),
                        new DateTime().dayOfYear().withMaximumValue().millisOfDay().withMaximumValue());
            case LAST_YEAR:
                // 去年
                return timeCompare(condition, new DateTime().minusYears(1).dayOfYear().withMinimumValue().withTimeAtStartOfDay(),
                        new DateTime().minusYears(1).dayOfYear().withMaximumValue().millisOfDay().withMaximumValue());
            case NEXT_YEAR:
                // 明年
                return timeCompare(condition, new DateTime().plusYears(1).dayOfYear().withMinimumValue().withTimeAtStartOfDay(),
                        new DateTime().plusYears(1).dayOfYear().withMaximumValue().millisOfDay().withMaximumValue());
            // Equality works per type: BASE on ids, DATE on days, other types on normalized text.
            case EQUAL:
                // 等于
                return equalsCheck(condition, valueVO, typeEnum, conditionHead);
            case NOT_EQUAL:
                // 不等于
                return !equalsCheck(condition, valueVO, typeEnum, conditionHead);
            // The lists hold the compareTo signs that count as a hit, which assumes results of -1,
            // 0 or 1 as BigDecimal.compareTo returns; LESS_EQUAL accepts -1 or 0, and only MONEY,
            // NUMBER and DATE columns can hit.
            case LESS_EQUAL:
                // 小于等于
                return compareTo(condition, valueVO.getValue(), typeEnum, Arrays.asList(-1, 0));
            case MORE_EQUAL:
                // 大于等于
                return compareTo(condition, valueVO.getValue(), typeEnum, Arrays.asList(1, 0));
            case LESS_THAN:
                // 小于
                return compareTo(condition, valueVO.getValue(), typeEnum, Collections.singletonList(-1));
            case MORE_THAN:
                // 大于
                return compareTo(condition, valueVO.getValue(), typeEnum, Collections.singletonList(1));
            // NOT_IN is the plain negation of IN, so a null input or an empty configured list,
            // which both fail IN, pass NOT_IN.
            case IN:
                // 在...中
                return conditionInCheck(condition, valueVO, typeEnum);
            case NOT_IN:
                // 不在...中
                return !conditionInCheck(condition, valueVO, typeEnum);
            // String.valueOf(null) is the text null, so the null test is what catches a null
            // input; an empty string also counts as empty.
            case IS_NULL:
                // 为空
                return HRStringUtils.isEmpty(String.valueOf(condition)) || Objects.isNull(condition);
            case IS_NOT_NULL:
                // 不为空
                return HRStringUtils.isNotEmpty(String.valueOf(condition)) && Objects.nonNull(condition);
            default:
                return false;
        }
    }

    /**
     * 等值判断
     */
    private boolean equalsCheck(Object condition, CValueVO valueVO, DataGradeParamTypeEnum typeEnum, EntryVO conditionHead) {
        // The configured text is normalized like the input, so with precision 2 a configured 5
        // becomes 5.00 and equals an input of 5, which was already rounded to 5.00 before
        // matching.
        Object checkValue = dealConditionOrResultValue(valueVO.getValue(), conditionHead);
        Object conditionValue = condition;
        // Base data compares the configured base-data id with the input's primary key, both as
        // text, since a cached id has been replaced by its record by this point.
        if (DataGradeParamTypeEnum.BASE == typeEnum) {
            checkValue = valueVO.getBasedataId();
            if (condition instanceof DynamicObject) {
                conditionValue = ((DynamicObject) condition).getPkValue();
            }
        } else if (DataGradeParamTypeEnum.DATE == typeEnum) {
            // Dates are compared by day: both sides are truncated to midnight and their millis
            // compared, and an input that is neither a Date nor a String never equals.
            DateTime conditionDateTime = getDateTime(condition);
            if (Objects.isNull(conditionDateTime)) {
                return false;
            } else {
                DateTime checkValueDateTime = getDateTime(valueVO.getValue());
                if (Objects.isNull(checkValueDateTime)) {
                    return true;
                } else {
                    checkValue = checkValueDateTime.getMillis();
                    conditionValue = conditionDateTime.getMillis();
                }
            }
        }
        // The final comparison is on text forms, so 5.00 and 5.0 differ; rounding both sides to
        // the head's precision is what makes numbers comparable.
        return String.valueOf(checkValue).equals(String.valueOf(conditionValue));
    }

    /**
     * in、not in 判断
     */
    private boolean conditionInCheck(Object condition, CValueVO valueVO, DataGradeParamTypeEnum typeEnum) {
        // IN lists are comma-separated text compared with the text form of the input.
        String checkValue = valueVO.getValue();
        Object conditionValue = condition;
        if (DataGradeParamTypeEnum.BASE == typeEnum) {
            checkValue = valueVO.getBasedataId();
            if (condition instanceof DynamicObject) {
                conditionValue = ((DynamicObject) condition).getPkValue();
            }
            return inCheck(conditionValue, checkValue);
        } else if ((DataGradeParamTypeEnum.MONEY == typeEnum || DataGradeParamTypeEnum.NUMBER == typeEnum)
                && condition instanceof BigDecimal && HRStringUtils.isNotEmpty(checkValue)) {
            // A number first tries an exact text hit, then compares each list item rounded to the
            // input's scale: input 3.50 against list 3.5,4 misses on text, but 3.5 rounds to 3.50
            // and hits.
            BigDecimal num = (BigDecimal) condition;
            return inCheck(conditionValue, checkValue)
                    || Stream.of(checkValue.split(SPLIT_SYMBOL)).anyMatch(item -> numberTextEquals(item, num));
        } else {
            return inCheck(conditionValue, checkValue);
        }
    }

    /**
     * 列表项按条件值的精度四舍五入后与条件值比较
     */
    private static boolean numberTextEquals(String item, BigDecimal num) {
        try {
            // Rounding uses the input's own scale: item 1.005 against input 1.01 rounds to 1.01
            // and matches, and a non-numeric item does not match.
            return new BigDecimal(item).setScale(num.scale(), RoundingMode.HALF_UP).compareTo(num) == 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * condition是否在value列表中
     */
    private boolean inCheck(Object condition, String value) {
        // An empty configured list or a null input never hits; the split items are not trimmed, so
        // the list 1, 2 matches 1 but not 2.
        if (HRStringUtils.isEmpty(value) || Objects.isNull(condition)) {
            return false;
        }
        Set<String> valueSet = new HashSet<>(Arrays.asList(value.split(SPLIT_SYMBOL)));
        return valueSet.contains(String.valueOf(condition));
    }

    /**
     * 比较
     */
    private boolean compareTo(Object condition, String value, DataGradeParamTypeEnum typeEnum, List<Integer> resultList) {
        // Types without an order, such as text or base data, never satisfy an ordering operator.
        switch (typeEnum) {
            case MONEY:
            case NUMBER:
                return numberCompare(condition, value, resultList);
            case DATE:
                return dateCompare(condition, value, resultList);
            default:
                return false;
        }
    }

    /**
     * 日期比较
     * resultList < -1 < = 0 < = 1 >
     */
    private boolean dateCompare(Object condition, String value, List<Integer> resultList) {
        // Both sides are truncated to the day, so times within the same day compare equal; a null
        // input never hits.
        DateTime conditionTime = getDateTime(condition);
        DateTime compareValue = getDateTime(value);
        if (conditionTime == null) {
            return false;
        }
        int result = conditionTime.compareTo(compareValue);
        return resultList.contains(result);
    }

    /**
     * 获取日期的日期属性值（yyyy-MM-dd 00:00:00.000）
     * @param value 日期
     * @return DateTime对象
     */
    private DateTime getDateTime(Object value) {
        // Strings are parsed by HRDateTimeUtils.parseDate and a parse failure becomes a business
        // exception naming the text; Date values, subclasses included, are wrapped directly;
        // anything else returns null.
        DateTime time;
        if (value instanceof String) {
            try {
                time = new DateTime(HRDateTimeUtils.parseDate(String.valueOf(value)));
            } catch (ParseException e) {
                throw new KDBizException(String.format(Locale.ROOT, ResManager.loadKDString("日期解析失败！日期=%1$s", "DataGradeVO_1", "hrmp-hbp-business"), value));
            }
        } else if (value instanceof Date) {
            time = new DateTime(value);
        } else {
            return null;
        }
        // Truncation to midnight in the default time zone makes every date check day-based.
        return time.withTimeAtStartOfDay();
    }

    /**
     * 数字比较
     * resultList < -1 < = 0 < = 1 >
     */
    private boolean numberCompare(Object condition, String value, List<Integer> resultList) {
        // Null or empty input never hits; non-numeric text raises a business exception through
        // parseBigDecimal.
        BigDecimal conditionValue = parseBigDecimal(condition);
        if (Objects.isNull(conditionValue)) {
            return false;
        }
        BigDecimal compareValue = parseBigDecimal(value);
        // BigDecimal.compareTo ignores scale, so 2.5 and 2.50 compare as 0 here, unlike the text
        // comparison in equalsCheck.
        int result = conditionValue.compareTo(compareValue);
        return resultList.contains(result);
    }

    /**
     * 解析数字
     * @param value 数字
     * @return BigDecimal
     */
    private BigDecimal parseBigDecimal(Object value) {
        try {
            // Null and values whose text is empty both yield null; a BigDecimal is returned as is
            // and anything else is parsed from its text, so 1e2 becomes 1E+2.
            if (Objects.isNull(value) || HRStringUtils.isEmpty(String.valueOf(value))) {
                return null;
            }
            if (value instanceof BigDecimal) {
                return (BigDecimal) value;
            } else {
                return new BigDecimal(String.valueOf(value));
            }
        } catch (NumberFormatException nf) {
            throw new KDBizException(String.format(Locale.ROOT, ResManager.loadKDString("数字解析失败！失败数字为%1$s", "DataGradeVO_2", "hrmp-hbp-business"), value));
        }
    }

    /**
     * 时间比较，判断条件日期是否在[startTime, endTime]内
     * @param condition 条件值
     * @param startTime 起始时间
     * @param endTime 终止时间
     * @return 是否在范围内
     */
    private boolean timeCompare(Object condition, DateTime startTime, DateTime endTime) {
        DateTime time = getDateTime(condition);
        if (time == null) {
            return false;
        }
        // Widening each bound by one millisecond turns the strict isBefore and isAfter tests into
        // an inclusive range, so an input on the first or last day hits; the input is already at
        // midnight from getDateTime.
        return startTime.minusMillis(1).isBefore(time) && endTime.plusMillis(1).isAfter(time);
    }

    /**
     * Text that parses as a long becomes a Long, so 123 becomes 123L; anything else, such as abc
     * or an id with a leading space, is returned unchanged.
     */
    private static Object convertIdType(Object id) {
        try {
            return Long.parseLong(String.valueOf(id));
        } catch (NumberFormatException ne) {
            return id;
        }
    }

    /**
     * 季度信息
     * List内的DateRange表示为:[1~3, 4~6, 7~9, 10~12]
     */
    private static class Quarter {
        /**
         * Holds the four quarter ranges of the current year, computed when the Quarter is
         * constructed.
         */
        List<DateRange> quarters = new ArrayList<>();

        Quarter() {
            // Month is set before day on today's date, and DateRange normalizes each range to
            // whole days, so the first quarter runs from January 1 00:00 to March 31 23:59:59.999.
            quarters.add(new DateRange(new DateTime().monthOfYear().setCopy(1).dayOfMonth().setCopy(1),
                    new DateTime().monthOfYear().setCopy(3).dayOfMonth().setCopy(31)));
            quarters.add(new DateRange((new DateTime().monthOfYear().setCopy(4).dayOfMonth().setCopy(1)),
                    new DateTime().monthOfYear().setCopy(6).dayOfMonth().setCopy(30)));
            quarters.add(new DateRange((new DateTime().monthOfYear().setCopy(7).dayOfMonth().setCopy(1)),
                    new DateTime().monthOfYear().setCopy(9).dayOfMonth().setCopy(30)));
            quarters.add(new DateRange((new DateTime().monthOfYear().setCopy(10).dayOfMonth().setCopy(1)),
                    new DateTime().monthOfYear().setCopy(12).dayOfMonth().setCopy(31)));
        }

        private DateRange getThisQuarter() {
            int quarterIndex = getQuarterIndex();
            return quarters.get(quarterIndex);
        }

        private int getQuarterIndex() {
            // Months 1 to 3 map to index 0, 4 to 6 to 1, 7 to 9 to 2, and any other month to 3.
            int month = new DateTime().getMonthOfYear();
            int quarterIndex;
            if (1 <= month && month <= 3) {
                quarterIndex = 0;
            } else if (4 <= month && month <= 6) {
                quarterIndex = 1;
            } else if (7 <= month && month <= 9) {
                quarterIndex = 2;
            } else {
                quarterIndex = 3;
            }
            return quarterIndex;
        }

        private DateRange getLastQuarter() {
            int quarterIndex = getQuarterIndex();
            // Stepping back from the first quarter wraps to the fourth quarter of the previous
            // year: in February the result is October 1 to December 31 of last year.
            if (--quarterIndex < 0) {
                return quarters.get(3).minusYear();
            } else {
                return quarters.get(quarterIndex);
            }
        }

        private DateRange getNextQuarter() {
            int quarterIndex = getQuarterIndex();
            // Stepping forward from the fourth quarter wraps to the first quarter of next year: in
            // November the result is January 1 to March 31 of next year.
            if (++quarterIndex > 3) {
                return quarters.get(0).addYear();
            } else {
                return quarters.get(quarterIndex);
            }
        }
    }

    /**
     * 时间范围
     */
    private static class DateRange {
        DateTime startTime;
        DateTime endTime;

        DateRange(DateTime startTime, DateTime endTime) {
            // The constructor normalizes any times to whole days, start at 00:00 and end at
            // 23:59:59.999, and the shifted copies below pass through it again.
            this.startTime = startTime.withTimeAtStartOfDay();
            this.endTime = endTime.millisOfDay().withMaximumValue();
        }

        /**
         * 时间范围整体后移一年
         */
        DateRange addYear() {
            // Both bounds shift together and are rebuilt through the constructor, keeping the
            // whole-day normalization.
            return new DateRange(this.startTime.plusYears(1), this.endTime.plusYears(1));
        }

        /**
         * 时间范围整体前移一年
         */
        DateRange minusYear() {
            return new DateRange(this.startTime.minusYears(1), this.endTime.minusYears(1));
        }
    }

    // getter/setter
    public String getUniqueCode() {
        return uniqueCode;
    }

    public void setUniqueCode(String uniqueCode) {
        this.uniqueCode = uniqueCode;
    }

    public boolean isReturnDefaultResult() {
        return isReturnDefaultResult;
    }

    public void setReturnDefaultResult(boolean returnDefaultResult) {
        isReturnDefaultResult = returnDefaultResult;
    }

    /**
     * Getters return the stored collections themselves, so changes made through them affect later
     * lookups on this instance.
     */
    public ArrayList<EntryVO> getConditionHeadList() {
        return conditionHeadList;
    }

    public void setConditionHeadList(ArrayList<EntryVO> conditionHeadList) {
        this.conditionHeadList = conditionHeadList;
    }

    public Map<String, EntryVO> getResultHeadMap() {
        return resultHeadMap;
    }

    public void setResultHeadMap(Map<String, EntryVO> resultHeadMap) {
        this.resultHeadMap = resultHeadMap;
    }

    public Map<String, DefaultResult> getDefaultResultMap() {
        return defaultResultMap;
    }

    public void setDefaultResultMap(Map<String, DefaultResult> defaultResultMap) {
        this.defaultResultMap = defaultResultMap;
    }

    public Map<String, DynamicObject> getIdToDyMap() {
        return idToDyMap;
    }

    public void setIdToDyMap(Map<String, DynamicObject> idToDyMap) {
        this.idToDyMap = idToDyMap;
    }

    public ArrayList<ArrayList<ConditionValueVO>> getConditionList() {
        return conditionList;
    }

    public void setConditionList(ArrayList<ArrayList<ConditionValueVO>> conditionList) {
        this.conditionList = conditionList;
    }

    public ArrayList<Map<String, ResultValue>> getResultList() {
        return resultList;
    }

    public void setResultList(ArrayList<Map<String, ResultValue>> resultList) {
        this.resultList = resultList;
    }

    @Override
    public String toString() {
        // Prints every field, including all cached base-data records, so the text grows with the
        // size of the table.
        return "DataGradeVO{" +
                "uniqueCode='" + uniqueCode + '\'' +
                ", isReturnDefaultResult=" + isReturnDefaultResult +
                ", conditionHeadList=" + conditionHeadList +
                ", resultHeadMap=" + resultHeadMap +
                ", defaultResultMap=" + defaultResultMap +
                ", idToDyMap=" + idToDyMap +
                ", conditionList=" + conditionList +
                ", resultList=" + resultList +
                '}';
    }
}
