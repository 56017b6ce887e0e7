/*
 * Runs formula calculation in a fixed order. It first builds or reuses a FormulaParse instance for
 * the main formulas and one for the proportion formulas. It then calls the subclass hooks
 * handleCalProportion and getCalItemData on the parameter object, and hands the ids to
 * HRMPCalcServiceHelper for the results. Built instances go into a static cache shared by every
 * subclass and thread, keyed by a class name derived from the formula and function lists. calc's
 * finally block removes those entries, so a cached instance lasts only as long as the call that
 * built or received it.
 */
package kd.hr.hbp.business.service.formula.cal.service;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.formula.cal.FormulaAnalysis;
import kd.hr.hbp.business.service.formula.cal.helper.HRMPCalcServiceHelper;
import kd.hr.hbp.business.service.formula.cal.template.FormulaParse;
import kd.hr.hbp.business.service.formula.cal.vo.CalAllParamVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalResultDetailVO;
import kd.hr.hbp.business.service.formula.cal.vo.FormulaVO;
import kd.hr.hbp.business.service.formula.cal.vo.FunctionVO;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.collections.CollectionUtils;

@SdkPublic
public abstract class AbsHRMPCalcService implements IHRMPCalcService {

    private static final Log LOG = LogFactory.getLog(AbsHRMPCalcService.class);

    /**
     * Static, so all services and threads share the same entries. ConcurrentHashMap allows
     * concurrent get, put and remove.
     */
    private static final Map<String, FormulaParse> formulaParseTemplateCache = new ConcurrentHashMap<>();


    /**
     * @param paramVO     计算所需参数
     * @param paramIdList 计算对象的id集合
     * @return 以ParamId和计算结果
     */
    public Map<String, CalResultDetailVO> calc(CalAllParamVO paramVO, List<String> paramIdList) throws Exception {

        // Both parse instances are null here, so calc builds them from paramVO.
        return this.calc(null, null, paramVO, paramIdList);
    }

    @Override
    public Map<String, CalResultDetailVO> calc(FormulaParse formulaParse, FormulaParse calProportionClass
            , CalAllParamVO paramVO, List<String> paramIdList) throws Exception {

        try {

            //构建执行实例
            if (null == formulaParse) {
                // Passing null for the name is harmless, because createClassImpl always derives
                // the name itself.
                formulaParse = createBizClassImpl(null, paramVO);
            }
            if (null == formulaParse) {
                // Null means the main formula list was null or empty. The finally block still runs
                // but has nothing to clear.
                return null;
            }
            if (null == calProportionClass) {
                // Stays null when there are no proportion formulas, and handleCal then receives
                // null for it.
                calProportionClass = createBizProportionClassImpl(null, paramVO);
            }

            //处理比例计算的配置数据json
            this.handleCalProportion(paramVO);

            //获取计算对象集合
            this.getCalItemData(paramVO);

            //调用计算方法
            return this.handleCal(formulaParse, calProportionClass, paramVO, paramIdList);

        } catch (Exception ex) {
            // Logs with the request's trace id, then rethrows the same exception so the caller
            // sees the original failure.
            LOG.error("deal_calc_error_traceId={}", paramVO.getTraceId(), ex);
            throw ex;
        } finally {
            // This also clears instances the caller passed in. An instance with an empty
            // classNameKey is skipped by clear.
            if (null != formulaParse) {
                this.clear(formulaParse.getClassNameKey());
            }
            if (null != calProportionClass) {
                this.clear(calProportionClass.getClassNameKey());
            }
        }
    }

    @Override
    public FormulaParse createBizClassImpl(String className, CalAllParamVO paramVO) throws Exception {

        return this.createClassImpl(className, paramVO.getFormulaVOList(), paramVO.getFunctionVOList());
    }

    @Override
    public FormulaParse createBizProportionClassImpl(String className, CalAllParamVO paramVO) throws Exception {

        List<FormulaVO> proportionFormulaVOList = paramVO.getProportionFormulaVOList();

        // A null or empty proportion list returns null instead of building an instance.
        if (!Objects.isNull(proportionFormulaVOList) && !proportionFormulaVOList.isEmpty()) {
            return this.createClassImpl(className, proportionFormulaVOList, paramVO.getFunctionVOList());
        }
        return null;

    }

    /**
     * 生成公式class类
     */
    @Override
    public FormulaParse createClassImpl(String className, List<FormulaVO> formulaInfoList,
                                        List<FunctionVO> fcDetailList) throws Exception {
        // A null or empty list returns null, which makes calc return null early.
        if (CollectionUtils.isEmpty(formulaInfoList)) {
            // 传入参数为空
            LOG.error("className_or_formulaInfoList_is_empty");
            return null;
        }

        // The className argument is overwritten. The same formula and function lists give the same
        // key, so they reuse the cached instance.
        className = FormulaAnalysis.generateClassName(formulaInfoList, fcDetailList);

        if (Objects.nonNull(formulaParseTemplateCache.get(className))) {
            //从缓存中获取
            return formulaParseTemplateCache.get(className);
        }
        LOG.info("formula parse begin,start time is:{}", System.currentTimeMillis());
        FormulaParse formulaParse = FormulaAnalysis.getFormulaExecuteInstance(className, formulaInfoList, fcDetailList);
        /*记录className方便处理完成后清除*/
        formulaParse.setClassNameKey(className);
        formulaParseTemplateCache.put(className, formulaParse);
        LOG.info("formula parse end,end time is:{}", System.currentTimeMillis());
        return formulaParse;
    }

    @Override
    public abstract void handleCalProportion(CalAllParamVO paramVO);

    @Override
    public abstract void getCalItemData(CalAllParamVO paramVO);

    /**
     * 处理计算任务
     *
     * @param paramVO     计算所需参数
     * @param paramIdList 计算对象的id集合
     * @return 以ParamId和计算结果
     */
    @Override
    public Map<String, CalResultDetailVO> handleCal(FormulaParse formulaParse, FormulaParse calProportionClass, CalAllParamVO paramVO, List<String> paramIdList) {
        LOG.info("handleCal_CalAllParamVO_{}", paramVO);
        // A new helper is made per call from paramVO, and it collects the results that
        // getResultMap returns.
        HRMPCalcServiceHelper calServiceHelper = new HRMPCalcServiceHelper(paramVO);

        // A null or empty id list returns null without running any formula.
        if (CollectionUtils.isEmpty(paramIdList)) {
            return null;
        }
        // 开始计算
        calServiceHelper.itemCal(formulaParse, calProportionClass, paramIdList);

        return calServiceHelper.getResultMap();

    }

    @Override
    public void clear(String formulaCode) {
        // A null or empty key is ignored, so instances without a recorded key leave the cache
        // untouched.
        if (HRStringUtils.isNotEmpty(formulaCode)) {
            /*处理完成后清除缓存*/
            formulaParseTemplateCache.remove(formulaCode);
        }

    }

}
