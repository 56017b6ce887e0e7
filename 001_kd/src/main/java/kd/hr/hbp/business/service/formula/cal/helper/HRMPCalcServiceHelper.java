/*
 * Runs formula calculations for a list of calculation parameter ids and collects one
 * CalResultDetailVO per id in resultMap. The public itemCal clones the formula template and the
 * optional proportion template once, then reuses those clones for every id. When
 * calParamIdRelationMap lists child ids for a parameter, each child is calculated in order and its
 * item results are merged into one summary. For every parameter or child, section proportions are
 * computed first, because the formula instance reads the proportion map those steps leave behind.
 * Callers read the collected results through getResultMap after itemCal returns.
 */
package kd.hr.hbp.business.service.formula.cal.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.formula.cal.template.FormulaParse;
import kd.hr.hbp.business.service.formula.cal.utils.CalUtils;
import kd.hr.hbp.business.service.formula.cal.vo.AddSumVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalAllParamVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalItemVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalRecordVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalResultDetailVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalResultVO;
import kd.hr.hbp.business.service.formula.cal.vo.DataGradeVO;
import kd.hr.hbp.business.service.formula.cal.vo.ProportionRuleVO;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.hr.hbp.business.service.formula.utils.FormulaUtils;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * description: 计薪计算服务的帮助类
 */
public class HRMPCalcServiceHelper {

    private static final Log logger = LogFactory.getLog(HRMPCalcServiceHelper.class);

    /**
     * Used only to tag error log lines so failures can be matched to one calculation run.
     */
    private final String traceId;

    /**
     * Copied onto both cloned FormulaParse instances before any parameter is calculated.
     */
    private boolean openLog;

    /**
     * 计算参数主子集合
     * key:参数id
     * value:子参数id集合
     */
    private final Map<String, List<String>> calParamIdRelationMap;

    /**
     * 项目参数模板id对应的项目参数Map
     * key:paramId,value:<itemUniqueCode,itemVO>
     */
    private final Map<String, Map<String, Object>> paramIdToParamMap;
    /**
     * 项目参数模板id对应的项目(包含分段)参数Map
     * key:paramId,value:<itemUniqueCode,paramValue>
     */
    private final Map<String, Map<String, Map<String, Object>>> paramIdToSectionParamMap;

    /**
     * 项目参数模板id对应的项目分段Map
     * key:paramId,value:<itemUniqueCode,section>
     */
    private final Map<String, Map<String, List<String>>> itemSectionMap;

    /**
     * 以前分段结果参数<paramId<uniqueCode,<dateRange,value>>>
     */
    private final Map<String, Map<String, Map<String, Object>>> sectionPriorResultMap;


    /**
     * 自定义计算项目缓存<项目key,结果数据>
     * key={uniqueKey}#{calParamId}
     */
    private final Map<String, Object> customCalItemMap;

    /**
     * 项目唯一编码与项目对应关系map，用于函数内部计算过程中使用
     */
    private final Map<String, CalItemVO> uniqueCodeCalItemMap;


    /**
     * Filled by itemCal and keyed by the top-level parameter id, so calculating the same id twice
     * replaces the earlier result.
     */
    private final Map<String, CalResultDetailVO> resultMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * 累加子项的Map
     * key:paramId(参数ID),value:AddSumVO的Map
     * AddSumVO的Map,key:durationFuncRunCount(运行次数),value:AddSumVO
     */
    private final Map<String, Map<String, AddSumVO>> paramIdAddSumMap;

    //数据分层Map
    private final Map<String, DataGradeVO> dataGradeVOMap;

    /**
     * The default of 100 is always replaced in the constructor; the value is handed to both
     * formula instances before each run.
     */
    private int loopLimit = 100;

    /**
     * Per parameter, the section lists given to the proportion instance as its item section map; a
     * non-null entry alone makes a non-period parameter run the proportion step.
     */
    private final Map<String, Map<String, List<String>>> paramIdToConvertSectionMap;


    /**
     * Per parameter, item unique code, then section key, mapping to the rule that names the
     * numerator and denominator items plus the scale and rounding mode for their division.
     */
    private final Map<String, Map<String, Map<String, ProportionRuleVO>>> itemSectionProportionRuleMap;

    /**
     * Every lookup map and setting is read from paramVO here; resultMap is the only state this
     * class creates for itself.
     */
    public HRMPCalcServiceHelper(CalAllParamVO paramVO) {
        this.traceId = paramVO.getTraceId();
        this.openLog = paramVO.isOpenLog();
        this.paramIdToConvertSectionMap = paramVO.getParamIdToConvertSectionMap();
        this.itemSectionProportionRuleMap = paramVO.getItemSectionProportionRuleMap();
        this.calParamIdRelationMap = paramVO.getCalParamIdRelationMap();
        this.paramIdToParamMap = paramVO.getParamIdToParamMap();
        this.paramIdToSectionParamMap = paramVO.getParamIdToSectionParamMap();
        this.itemSectionMap = paramVO.getItemSectionMap();
        this.sectionPriorResultMap = paramVO.getSectionPriorResultMap();
        this.customCalItemMap = paramVO.getCustomCalItemMap();
        this.uniqueCodeCalItemMap = paramVO.getUniqueCodeCalItemMap();
        this.paramIdAddSumMap = paramVO.getParamIdAddSumMap();
        this.dataGradeVOMap = paramVO.getDataGradeVOMap();
        this.loopLimit = paramVO.getLoopLimit();
    }


    /**
     * Uses put, so an existing entry for paramId is overwritten.
     */
    private void addSumResultIntoMap(String paramId, CalResultDetailVO sumResultMap) {
        this.resultMap.put(paramId, sumResultMap);
    }

    public Map<String, CalResultDetailVO> getResultMap() {
        return resultMap;
    }


    /**
     * Returns without touching resultMap when the formula template is null or the id list is null
     * or empty; a null proportion template is allowed and skips every proportion step. One clone
     * of each template serves all ids, so settings applied for one id stay on the instance until
     * the next id replaces them.
     */
    public void itemCal(FormulaParse formulaCalTemplate, FormulaParse calProportionTemplate, List<String> paramIdList) {
        if (Objects.isNull(formulaCalTemplate) || Objects.isNull(paramIdList) || paramIdList.isEmpty()) {
            return;
        }
        FormulaParse calProportionObj = this.getActualCalClass(calProportionTemplate);
        FormulaParse formulaCalObj = this.getActualCalClass(formulaCalTemplate);
        if (null != calProportionObj) {
            calProportionObj.setOpenLog(openLog);
        }
        if (null != formulaCalObj) {
            formulaCalObj.setOpenLog(openLog);
        }
        for (String paramId : paramIdList) {
            this.itemCal(formulaCalObj, calProportionObj, paramId);
        }
        return;
    }

    /**
     * When validation fails the method returns before addSumResultIntoMap, so that parameter gets
     * no entry in resultMap and its failure record is dropped.
     */
    private void itemCal(FormulaParse formulaCalImpl, FormulaParse calProportionImpl, String paramId) {
        CalResultDetailVO result = new CalResultDetailVO(paramId);

        CalRecordVO calRecord = new CalRecordVO();
        result.setCalRecord(calRecord);

        calRecord.setParamId(String.valueOf(paramId));

        if (!this.checkParamValidate(calRecord, formulaCalImpl, calProportionImpl)) {
            return;
        }
        //是否升降级历史a+b+c型
        boolean isPeriodProportion = true;
        // With no child ids, the parameter is calculated as its own single entry and
        // isPeriodProportion stays false, which later selects direct storage of item results
        // instead of merging.
        List<String> tempParamIdList = this.calParamIdRelationMap.get(paramId);
        if (CollectionUtils.isEmpty(tempParamIdList)) {
            tempParamIdList = Lists.newArrayList();
            tempParamIdList.add(paramId);
            isPeriodProportion = false;
        }
        // Children run in list order; the first failed proportion or formula step stops the loop,
        // yet the partial result is still stored below with the failure held in the shared
        // calRecord.
        for (String tempParamId : tempParamIdList) {
            //计算参数项目的分段占比
            if (!this.calItemProportion(calProportionImpl, isPeriodProportion, tempParamId, calRecord)) {
                break;
            }

            // Must follow calItemProportion, because the proportion map copied here is the one
            // that call just computed or cleared.
            this.setFormulaCalImplProp(formulaCalImpl, calProportionImpl, isPeriodProportion, tempParamId);

            //添加结果集
            if (!this.calculate(formulaCalImpl, tempParamId, isPeriodProportion, result, calRecord)) {
                break;
            }
        }
        this.addSumResultIntoMap(paramId, result);

        return;
    }


    /**
     * Gives the formula instance fresh result maps for each parameter, so values from the previous
     * parameter cannot leak in. customCalItemMap and uniqueCodeCalItemMap are the same objects on
     * every run. Section mode is on for child parameters, or when the parameter has a non-empty
     * item section map.
     */
    private void setFormulaCalImplProp(FormulaParse formulaCalImpl, FormulaParse calProportionImpl, boolean isPeriodProportion
            , String paramId) {
        formulaCalImpl.setParams(this.paramIdToParamMap.get(paramId));
        formulaCalImpl.setSectionPriorResultMap(this.sectionPriorResultMap.get(paramId));
        //未提供占比计算实例时，项目占比map为空
        formulaCalImpl.setProportionMap(Objects.nonNull(calProportionImpl) ? calProportionImpl
                .getProportionMap() : new HashMap<>(16));
        formulaCalImpl.setSectionParamMap(this.paramIdToSectionParamMap.get(paramId));
        formulaCalImpl.setItemSectionMap(this.itemSectionMap.get(paramId));
        formulaCalImpl.setUniqueCodeCalItemMap(this.uniqueCodeCalItemMap);
        formulaCalImpl.setCustomCalItemMap(this.customCalItemMap);
        formulaCalImpl.setItemSectionResultMap(new HashMap<>(16));
        formulaCalImpl.setResultMap(new HashMap<>(16));
        formulaCalImpl.setAddSumMap(this.paramIdAddSumMap.get(paramId));
        formulaCalImpl.setDataGradeMap(dataGradeVOMap);
        formulaCalImpl.setSection(isPeriodProportion || !CollectionUtils.isEmpty(this.itemSectionMap.get(paramId)));
        formulaCalImpl.setCalProportion(false);
        formulaCalImpl.setLoopLimit(loopLimit);
    }


    /**
     * 计算项目些的分段占比
     */
    private boolean calItemProportion(FormulaParse calProportionImpl, boolean isPeriodProportion,
                                      String paramId, CalRecordVO calRecord) {
        //项目id对应的项目分段占比Map
        Map<String, Map<String, BigDecimal>> proportionMap = new HashMap<>(16);
        // Record fields are written only in the branch that actually calculates; the skipped
        // branch leaves calRecord untouched and reports success.
        boolean isSuccess = true;
        String errorMsg = null;
        String errorTraceInfo = null;
        if (null != calProportionImpl && (isPeriodProportion || !Objects
                .isNull(this.paramIdToConvertSectionMap.get(paramId)))) {
            // The proportion instance runs in section mode over the converted sections, with empty
            // prior and result maps, so its item section results hold only this parameter's
            // values.
            calProportionImpl.setItemSectionMap(this.paramIdToConvertSectionMap.get(paramId));
            calProportionImpl.setParams(this.paramIdToParamMap.get(paramId));
            calProportionImpl.setSectionParamMap(this.paramIdToSectionParamMap.get(paramId));
            calProportionImpl.setSection(true);
            calProportionImpl.setCalProportion(true);
            calProportionImpl.setResultMap(new HashMap<>(16));
            calProportionImpl.setSectionPriorResultMap(new HashMap<>(16));
            calProportionImpl.setItemSectionResultMap(new HashMap<>(16));
            calProportionImpl.setCustomCalItemMap(this.customCalItemMap);
            calProportionImpl.setUniqueCodeCalItemMap(this.uniqueCodeCalItemMap);
            calProportionImpl.setLoopLimit(loopLimit);
            try {
                calProportionImpl.calculate();
                Map<String, LinkedHashMap<String, Object>> itemSectionResultMap = calProportionImpl
                        .getItemSectionResultMap();
                //设置分段占比Map
                Map<String, Map<String, ProportionRuleVO>> sectionProportionRuleMap
                        = this.itemSectionProportionRuleMap.get(paramId);
                // Turns the per-section item values into numerator over denominator ratios; a
                // KDBizException thrown there is caught below like any calculation failure.
                this.setCalProportionMap(proportionMap, itemSectionResultMap, sectionProportionRuleMap);

                // Stored on the proportion instance so setFormulaCalImplProp can pass the same map
                // to the formula instance.
                calProportionImpl.setProportionMap(proportionMap);
            } catch (KDBizException kdBizException) {
                logger.error("cal_error_traceId={},paramId={}", this.traceId, paramId, kdBizException);
                // A business exception keeps its own message, while other exceptions fall back to
                // a localized text when their message is null.
                errorMsg = kdBizException.getMessage();
                errorTraceInfo = ExceptionUtils.getStackTrace(kdBizException);
                isSuccess = false;
            } catch (Exception e) {
                logger.error("cal_error_traceId={},paramId={}", this.traceId, paramId, e);
                errorMsg = e.getMessage();
                errorTraceInfo = ExceptionUtils.getStackTrace(e);
                errorMsg = (errorMsg == null) ? ResManager.loadKDString("\u8ba1\u7b97\u9879\u76ee\u5206\u6bb5\u5360\u6bd4\u5931\u8d25\uff0c\u672a\u77e5\u5f02\u5e38", "HRMPCalcServiceHelper_01", "hrmp-hbp-business") : errorMsg;
                isSuccess = false;
            } finally {
                // Runs on success too, so a passing step overwrites any earlier error state in the
                // shared record; the result log is taken from the proportion instance.
                calRecord.setSuccess(isSuccess);
                calRecord.setErrorMsg(errorMsg);
                calRecord.setErrorTraceInfo(errorTraceInfo);
                calRecord.setResultLog(calProportionImpl.getResultLog());
            }
            return isSuccess;
        } else {
            if (Objects.nonNull(calProportionImpl)) {
                // Clears the previous parameter's ratios, which would otherwise be handed to the
                // formula instance for this parameter.
                calProportionImpl.setProportionMap(new HashMap<>());
            }
        }
        return true;
    }


    /**
     * 设置占比Map数据
     */
    private void setCalProportionMap(Map<String, Map<String, BigDecimal>> proportionMap,
                                     Map<String, LinkedHashMap<String, Object>> itemSectionResultMap,
                                     Map<String, Map<String, ProportionRuleVO>> sectionProportionRuleMap) {
        // Outer keys are item unique codes and inner keys are section keys; each computed ratio is
        // stored under the same pair, which is how setProportionValue later finds it.
        for (Map.Entry<String, Map<String, ProportionRuleVO>> entry : sectionProportionRuleMap.entrySet()) {
            for (Map.Entry<String, ProportionRuleVO> temp : entry.getValue().entrySet()) {
                ProportionRuleVO tempProportionRule = temp.getValue();
                LinkedHashMap<String, Object> tempMap = itemSectionResultMap
                        .get(tempProportionRule.getNumeratorId().toString());
                // A numerator or denominator item with no section results at all is skipped
                // silently, while an item that has results but lacks this section throws.
                if (null == tempMap) {
                    continue;
                }
                BigDecimal numerator = (BigDecimal) tempMap.get(temp.getKey());
                if (Objects.isNull(numerator)) {
                    throw new KDBizException(String.format(Locale.ROOT,
                            ResManager.loadKDString("\u8ba1\u7b97\u5206\u6bb5\u5360\u6bd4\u5931\u8d25\uff0c\u5206\u5b50\u4e3a\u7a7a\uff0c\u8ba1\u7b97\u9879\u76ee\u552f\u4e00\u7f16\u7801=%1$s\uff0c\u65e5\u671f\u533a\u95f4=%2$s",
                                    "HRMPCalcServiceHelper_02", "hrmp-hbp-business"),
                            entry.getKey(), temp.getKey()));
                }
                tempMap = itemSectionResultMap.get(tempProportionRule.getDenominatorId().toString());
                if (null == tempMap) {
                    continue;
                }
                BigDecimal denominator = (BigDecimal) tempMap.get(temp.getKey());
                // A denominator that is null or compares equal to zero throws before the division,
                // so division by zero cannot occur here.
                if (Objects.isNull(denominator) || BigDecimal.ZERO.compareTo(denominator) == 0) {
                    throw new KDBizException(String.format(Locale.ROOT,
                            ResManager.loadKDString("\u8ba1\u7b97\u5206\u6bb5\u5360\u6bd4\u5931\u8d25\uff0c\u5206\u6bcd\u4e3a\u7a7a\u6216\u8005\u4e3a\u96f6\uff0c\u8ba1\u7b97\u9879\u76ee\u552f\u4e00\u7f16\u7801=%1$s\uff0c\u65e5\u671f\u533a\u95f4=%2$s",
                                    "HRMPCalcServiceHelper_03", "hrmp-hbp-business"),
                            entry.getKey(), temp.getKey()));
                }
                // For example, numerator 15 and denominator 30 with scale 4 and HALF_UP give
                // 0.5000.
                BigDecimal result = numerator.divide(denominator, tempProportionRule.getScale(), tempProportionRule
                        .getRoundingMode());
                Map<String, BigDecimal> dateRangeMap = proportionMap.computeIfAbsent(entry.getKey(), k -> new HashMap<>());
                dateRangeMap.put(temp.getKey(), result);
            }
        }
        return;
    }


    /**
     * 执行计算
     *
     * @param formulaCalImpl     -计算实例
     * @param paramId            -计算参数id
     * @param isPeriodProportion -是否升降级型计算
     * @param result             -结果集
     * @param calRecord          -计算记录
     * @return 是否计算成功
     */
    private boolean calculate(FormulaParse formulaCalImpl, String paramId,
                              boolean isPeriodProportion, CalResultDetailVO result, CalRecordVO calRecord) {
        // Returns false instead of throwing, so itemCal can stop the child loop while the partial
        // result is still stored.
        boolean isSuccess = true;
        String errorMsg = null;
        String errorTraceInfo = null;
        try {
            this.calculateDetail(formulaCalImpl, paramId, isPeriodProportion, result, calRecord);
        } catch (KDBizException kdBizException) {
            errorTraceInfo = ExceptionUtils.getStackTrace(kdBizException);
            logger.error("cal_error_traceDetail{}", errorTraceInfo);
            logger.error("cal_error_traceId={},paramId={}", this.traceId, paramId, kdBizException);
            isSuccess = false;
            // Takes the error code's message here, unlike calItemProportion, which uses the
            // exception's own message.
            errorMsg = kdBizException.getErrorCode().getMessage();
        } catch (Exception e) {
            errorTraceInfo = ExceptionUtils.getStackTrace(e);
            logger.error("cal_error_traceId={},paramId={}", this.traceId, paramId, e);
            logger.error("cal_error_traceDetail{}", errorTraceInfo);
            errorMsg = e.getMessage();
            errorMsg = (Objects.isNull(errorMsg)) ? ResManager.loadKDString("\u8ba1\u7b97\u5931\u8d25\uff0c\u672a\u77e5\u5f02\u5e38", "HRMPCalcServiceHelper_04", "hrmp-hbp-business") : errorMsg;
            isSuccess = false;
        } finally {
            // Always runs, so the record reflects only the latest child calculated, including the
            // formula instance's result log.
            calRecord.setErrorMsg(errorMsg);
            calRecord.setErrorTraceInfo(errorTraceInfo);
            calRecord.setSuccess(isSuccess);
            calRecord.setResultLog(formulaCalImpl.getResultLog());
        }
        return isSuccess;
    }


    /**
     * Runs the formulas, then the add-sum step, which must come after all formulas have produced
     * values. For each item in the formula result map it builds a CalResultVO. Without children
     * the result goes straight into sumResultMap; with children it is merged into the parent
     * summary. It then attaches one sub-result per section value.
     */
    private void calculateDetail(FormulaParse formulaCalImpl, String paramId,
                                 boolean isPeriodProportion, CalResultDetailVO result, CalRecordVO calRecord) {
        Map<String, CalResultVO> sumResultMap = result.getSumResultMap();
        formulaCalImpl.calculate();
        formulaCalImpl.calAddSumValueAfterAllCal();

        Map<String, Object> calResultMap = formulaCalImpl.getResultMap();
        Map<String, LinkedHashMap<String, Object>> itemSectionResultMap = formulaCalImpl.getItemSectionResultMap();
        for (Map.Entry<String, Object> entry : calResultMap.entrySet()) {
            String itemUniqueCode = entry.getKey();

            CalResultVO calResult = new CalResultVO();
            //汇总项目计算结果
            CalResultVO sumResult = sumResultMap.get(itemUniqueCode);
            // Without children, the result built here is stored as the summary for this item,
            // replacing any earlier value under the same code.
            if (!isPeriodProportion) {
                sumResult = calResult;
            }
            CalItemVO tempCalItem = this.uniqueCodeCalItemMap.get(itemUniqueCode);
            this.setCalResult(formulaCalImpl, paramId, entry, calResult, tempCalItem);
            //升降级时需要合并数据
            if (isPeriodProportion) {
                // Receives the record's parameter id, which is the top-level id, so merged
                // summaries are labelled with the parent and not the child.
                this.mergeCalResultValue(sumResultMap, calResult, calRecord.getParamId(), tempCalItem);
            }

            //获取分段项目结果集(多段情况)
            LinkedHashMap<String, Object> itemResultMap = itemSectionResultMap.get(itemUniqueCode);

            if (!CollectionUtils.isEmpty(itemResultMap)) {
                for (Map.Entry<String, Object> itemEntry : itemResultMap.entrySet()) {
                    try {
                        // A KDBizException from a section value is rethrown with its message
                        // inside a localized prefix; other exceptions pass unchanged to calculate.
                        calResult.addItemSubResult(this
                                .getItemSubCalResult(formulaCalImpl, paramId, itemUniqueCode, tempCalItem, itemEntry));
                    } catch (KDBizException kdBizException) {
                        throw new KDBizException(MessageFormat
                                .format(ResManager.loadKDString("\u5206\u6bb5\u9879\u76ee\u7ed3\u679c\u83b7\u53d6\u5931\u8d25\uff1a{0}", "HRMPCalcServiceHelper_05", "hrmp-hbp-business"),
                                        kdBizException.getMessage()));
                    }
                }
            }
            if (!isPeriodProportion) {
                sumResultMap.put(itemUniqueCode, sumResult);
            }
        }

        //处理有添加记录的map
        result.getAddSumMap().putAll(formulaCalImpl.getAddSumMap());
        Map<String, Object> outCustomItemResultMap = result.getOutCustomItemResultMap();
        Map<String, Object> outputCustomCalItemValueMap = formulaCalImpl.getOutputCustomCalItemValueMap();
        outCustomItemResultMap.putAll(outputCustomCalItemValueMap);

    }


    /**
     * 设置结果
     */
    private void setCalResult(FormulaParse formulaCalImpl, String paramId, Map.Entry<String, Object> entry
            , CalResultVO calResult, CalItemVO tempCalItem) {
        String itemUniqueCode = entry.getKey();
        calResult.setItemProrateDetailId(paramId);
        calResult.setParamId(paramId);
        calResult.setUniqueCode(itemUniqueCode);
        if (Objects.isNull(tempCalItem)) {
            throw new KDBizException(ResManager.loadKDString("\u552f\u4e00\u7f16\u7801\u83b7\u53d6\u7684\u8ba1\u7b97\u9879\u76ee\u8be6\u60c5\u4e3a\u7a7a\uff01", "HRMPCalcServiceHelper_06", "hrmp-hbp-business"));
        }
        calResult.setItemId(tempCalItem.getId());
        calResult.setDataType(tempCalItem.getDataType());
        this.dealDataAccuracy(tempCalItem, entry.getValue(), calResult);
        this.setProportionValue(this.getPeriodDateRange(formulaCalImpl.getItemSectionMap(), itemUniqueCode)
                , calResult, formulaCalImpl.getProportionMap().get(itemUniqueCode));
    }

    /**
     * Builds one section sub-result, taking the section key from itemEntry as its detail id and as
     * the lookup key for its proportion.
     */
    private CalResultVO getItemSubCalResult(FormulaParse formulaCalImpl, String paramId
            , String itemUniqueCode, CalItemVO tempCalItem, Map.Entry<String, Object> itemEntry) {
        CalResultVO itemSubResult = new CalResultVO();
        itemSubResult.setParamId(paramId);
        itemSubResult.setItemProrateDetailId(itemEntry.getKey());
        itemSubResult.setUniqueCode(itemUniqueCode);
        itemSubResult.setItemId(tempCalItem.getId());
        itemSubResult.setDataType(tempCalItem.getDataType());
        this.dealDataAccuracy(tempCalItem, itemEntry.getValue(), itemSubResult);

        this.setProportionValue(itemEntry.getKey(), itemSubResult, formulaCalImpl
                .getProportionMap().get(itemUniqueCode));
        return itemSubResult;
    }


    /**
     * 处理计算结果数据：校验长度，数字与金额转为BigDecimal，整数校验取值范围
     */
    private void dealDataAccuracy(CalItemVO calItem, Object value, CalResultVO calResult)
            throws KDBizException {
        if (Objects.isNull(value)) {
            return;
        } else {
            this.checkResultValueLength(calItem, value);
        }
        if (DataTypeEnum.NUM == calItem.getDataType() || DataTypeEnum.MONEY == calItem.getDataType()) {
            BigDecimal calAmountValue = new BigDecimal(String.valueOf(value));

            calResult.setCalResultValue(calAmountValue);
        } else if (DataTypeEnum.INT == calItem.getDataType()) {
            if (FormulaUtils.isGtMaxInteger(String.valueOf(value))) {
                String msg = ResManager
                        .loadKDString("\u9879\u76ee[%s]\u7684\u8ba1\u7b97\u7ed3\u679c\u6570\u636e\u8fc7\u5927\uff0c\u8d85\u51fa\u4e86\u6574\u6570\u7684\u6700\u5927\u503c(2147483647)", "HRMPCalcServiceHelper_07", "hrmp-hbp-business");
                throw new KDBizException(String.format(msg, calItem.getName()));
            } else if (FormulaUtils.isLtMinInteger(String.valueOf(value))) {
                String msg = ResManager
                        .loadKDString("\u9879\u76ee[%s]\u7684\u8ba1\u7b97\u7ed3\u679c\u6570\u636e\u8fc7\u5c0f\uff0c\u5c0f\u4e8e\u6574\u6570\u7684\u6700\u5c0f\u503c(-2147483648)", "HRMPCalcServiceHelper_08", "hrmp-hbp-business");
                throw new KDBizException(String.format(msg, calItem.getName()));
            }
            calResult.setCalResultValue(value);
        } else {
            calResult.setCalResultValue(value);
        }
    }


    /**
     * 设置项目占比，如果占比Map参数为空，则项目占比为0
     */
    private void setProportionValue(String dateRange, CalResultVO calResult
            , Map<String, BigDecimal> itemProportionMap) {
        if (null == itemProportionMap || itemProportionMap.size() == 0) {
            calResult.setProportion(BigDecimal.ZERO);
            return;
        }
        BigDecimal tempProportionValue = itemProportionMap.get(dateRange);
        if (null == tempProportionValue) {
            calResult.setProportion(BigDecimal.ZERO);
            return;
        }
        calResult.setProportion(tempProportionValue);
        return;
    }


    /**
     * 获取期间日期，当项目不是期间型时，期间日期为空
     */
    private String getPeriodDateRange(Map<String, List<String>> itemSectionMap, String uniqueCode) {
        if (null == itemSectionMap || itemSectionMap.size() == 0) {
            return null;
        }
        List<String> dateRangeList = itemSectionMap.get(uniqueCode);
        if (null == dateRangeList || dateRangeList.size() == 0) {
            return null;
        }
        return dateRangeList.get(0);
    }


    /**
     * 从多期间计算结果中合并含时字段计算的结果集
     */
    private void mergeCalResultValue(Map<String, CalResultVO> sumResultMap
            , CalResultVO timeSubResult, String mainParamId, CalItemVO tempCalItem) {
        CalResultVO sumResult = sumResultMap.get(timeSubResult.getUniqueCode());
        if (null == sumResult) {
            sumResult = CalUtils.cloneCalResultProp(timeSubResult);
            sumResult.setParamId(mainParamId);

            sumResultMap.put(timeSubResult.getUniqueCode(), sumResult);
        }


        //数字与金额按汇总方式取首值、末值或求和，其他类型取当前结果
        if (DataTypeEnum.NUM == tempCalItem.getDataType() || DataTypeEnum.MONEY == tempCalItem.getDataType()) {
            // Only NUM and MONEY items follow the summary type: FIRST and LAST copy one child's
            // value, and any other type adds the values. Other data types take the latest child's
            // value, so the last child calculated wins.
            switch (tempCalItem.getSummaryType()) {
                case FIRST:
                    this.setFirstOrLastItemValue(mainParamId, timeSubResult, sumResult, true);
                    break;
                case LAST:
                    this.setFirstOrLastItemValue(mainParamId, timeSubResult, sumResult, false);
                    break;
                default:
                    sumItemValue(timeSubResult, sumResult);
                    break;
            }
        } else {
            sumResult.setCalResultValue(timeSubResult.getCalResultValue());
        }

        sumResult.addTimeSubResult(timeSubResult);

    }

    /**
     * Null on either side counts as zero: an existing 100 plus a new 50 gives 150, and an existing
     * null plus 50 gives 50. Both values are cast to BigDecimal, which dealDataAccuracy produces
     * for NUM and MONEY items.
     */
    private void sumItemValue(CalResultVO calResult, CalResultVO resultVO) {
        // 总值相加
        BigDecimal existCalValue = (BigDecimal) resultVO.getCalResultValue();
        BigDecimal newCalValue = (BigDecimal) calResult.getCalResultValue();
        if (existCalValue == null) {
            existCalValue = BigDecimal.ZERO;
        }
        if (newCalValue == null) {
            newCalValue = BigDecimal.ZERO;
        }
        existCalValue = existCalValue.add(newCalValue);
        resultVO.setCalResultValue(existCalValue);
    }


    /**
     * 设置项目首值与末尾值
     */
    private void setFirstOrLastItemValue(String mainParamId, CalResultVO calResult
            , CalResultVO resultVO, boolean isFirstFag) {
        List<String> paramSubIdList = this.calParamIdRelationMap.get(mainParamId);
        int index;
        if (isFirstFag) {
            index = 0;
        } else {
            index = paramSubIdList.size() - 1;
        }
        String calSubParamId = paramSubIdList.get(index);
        if (!calResult.getParamId().equals(calSubParamId)) {
            return;
        }
        resultVO.setCalResultValue(calResult.getCalResultValue());

    }


    /**
     * 检查参数是否可用，如不可用记录失败结果
     */
    private boolean checkParamValidate(CalRecordVO recordVO, FormulaParse calFormulaImpl
            , FormulaParse calProportionImpl) {
        boolean isValidate = true;
        StringBuilder msg = new StringBuilder();
        boolean isFirst = true;
        if (Objects.isNull(this.calParamIdRelationMap)) {
            msg.append("calParamIdRelationMap");
            isFirst = false;
            isValidate = false;
        }
        if (Objects.isNull(calFormulaImpl)) {
            if (!isFirst) {
                msg.append(',');
            }
            msg.append("calFormulaImpl");
            isFirst = false;
            isValidate = false;
        }
        if (!isValidate) {
            msg.append("_is_null");
            recordVO.setSuccess(false);
            recordVO.setErrorMsg(msg.toString());
        }
        return isValidate;
    }

    /**
     * Calculates on a clone, so the settings and results applied in this class never land on the
     * caller's template.
     */
    private FormulaParse getActualCalClass(FormulaParse template) {
        if (Objects.isNull(template)) {
            return null;
        }
        return (FormulaParse) template.clone();
    }


    /**
     * 检查计算结果长度是否超长
     */
    private void checkResultValueLength(CalItemVO calItem, Object value) {
        Integer dataLength = calItem.getDataLength();
        // 字段长度未设置，不校验长度
        if (Objects.isNull(dataLength)) {
            return;
        }
        String msg = ResManager.loadKDString(
                "\u9879\u76ee[{0}]\u7684\u8ba1\u7b97\u7ed3\u679c[{1}]\u6570\u636e\u957f\u5ea6\u8fc7\u957f\uff0c\u8d85\u51fa\u4e86\u9879\u76ee\u8bbe\u7f6e\u7684\u6570\u636e\u957f\u5ea6[{2}]", "HRMPCalcServiceHelper_09", "hrmp-hbp-business");
        if (value instanceof String || value instanceof Integer || value instanceof BigDecimal) {
            if (String.valueOf(value).length() > dataLength) {
                throw new KDBizException(MessageFormat.format(msg, calItem.getName(), String.valueOf(value), dataLength));
            }
        } else if (value instanceof String[] && ((String[]) value).length > dataLength) {
            throw new KDBizException(MessageFormat.format(msg, calItem.getName(), ((String[]) value).length, dataLength));
        } else if (value instanceof Boolean[] && ((Boolean[]) value).length > dataLength) {
            throw new KDBizException(MessageFormat.format(msg, calItem.getName(), ((Boolean[]) value).length, dataLength));
        } else if (value instanceof Date[] && ((Date[]) value).length > dataLength) {
            throw new KDBizException(MessageFormat.format(msg, calItem.getName(), ((Date[]) value).length, dataLength));
        } else if (value instanceof Integer[] && ((Integer[]) value).length > dataLength) {
            throw new KDBizException(MessageFormat.format(msg, calItem.getName(), ((Integer[]) value).length, dataLength));
        } else if (value instanceof BigDecimal[] && ((BigDecimal[]) value).length > dataLength) {
            throw new KDBizException(MessageFormat.format(msg, calItem.getName(), ((BigDecimal[]) value).length, dataLength));
        }
    }
}
