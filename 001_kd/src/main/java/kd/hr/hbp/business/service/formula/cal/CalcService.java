/*
 * Runs a rule-driven bonus calculation for a list of people and stores the results. CalByPersonId
 * loads the rule record "testrule" and walks its entries to collect the main formulas, the
 * numerator and denominator formulas of proportion rules, the function codes they depend on, item
 * metadata and accumulation items. It then loads each person's item values and packs them into a
 * CalAllParamVO of nested maps keyed by the person id as a string. BonusCalcService compiles the
 * formulas and computes the results, and saveData replaces the stored result rows. The order
 * matters: getProportionRuleMap fills the item id set that the value query needs, and the rule
 * loop must finish before functions are fetched. setFormulaInfo, handleCustomCalItem and
 * cachePaysubjectData instead fill a shared parameter map, and handleCustomCalItem reads a key
 * that setFormulaInfo writes.
 */
package kd.hr.hbp.business.service.formula.cal;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.formula.cal.enums.AddSumTypeEnum;
import kd.hr.hbp.business.service.formula.cal.enums.SubsectionSummaryType;
import kd.hr.hbp.business.service.formula.cal.template.FormulaParse;
import kd.hr.hbp.business.service.formula.cal.vo.AddSumVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalAllParamVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalItemVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalResultDetailVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalResultVO;
import kd.hr.hbp.business.service.formula.cal.vo.FormulaVO;
import kd.hr.hbp.business.service.formula.cal.vo.FunctionVO;
import kd.hr.hbp.business.service.formula.cal.vo.ProportionRuleVO;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * @Description 计算规则执行
 **/
public class CalcService {

    /**
     * Accessor for the rule entity; CalByPersonId loads the record numbered "testrule" from it,
     * and its entry collection drives the whole run.
     */
    private static final HRBaseServiceHelper RULE_DEMO_HELPER = new HRBaseServiceHelper("hrcs_calruledemo");

    /**
     * Accessor for the result entity. saveData deletes and saves rows through it, and setSubDy
     * creates its empty row objects from it.
     */
    private static final HRBaseServiceHelper CAL_ITEM_LIST_DEMO_HELPER = new HRBaseServiceHelper("hrcs_calitemlistdemo");

    /**
     * Accessor for proportion rule records, which getProportionRuleMap loads by id in a single
     * query.
     */
    private static final HRBaseServiceHelper CAL_PROPORTION_DEMO_HELPER = new HRBaseServiceHelper("hrcs_calproportiondemo");

    private static final Log log = LogFactory.getLog(CalcService.class);

    public static void CalByPersonId(List<Long> personIds) throws Exception {
        // A null or empty list returns at once, so nothing is queried, deleted or saved.
        if (ObjectUtils.isEmpty(personIds)) {
            return;
        }
        // 加载计算规则
        DynamicObject ruleDemo = RULE_DEMO_HELPER.loadDynamicObject(new QFilter("number", "=", "testrule"));
        // Each entry is one rule line that references a calculation item, an optional formula and
        // an optional custom proportion rule.
        DynamicObjectCollection calRules = ruleDemo.getDynamicObjectCollection("calruleitementry");

        // Starts empty and is filled as a side effect of getProportionRuleMap with every rule
        // line's item id, before the value query below uses it.
        Set<Long> calItemIds = Sets.newHashSetWithExpectedSize(calRules.size());

        //  存储计算项uniqueCode与分比规则的映射
        Map<String, DynamicObject> calUniqueCodeToProportionRule = Maps.newHashMapWithExpectedSize(calRules.size());
        // Collects the main formulas in rule order. Lines whose formula has no execute expression
        // add nothing here.
        List<FormulaVO> calFormulaList = Lists.newArrayListWithExpectedSize(10);
        // Keyed by formula id, so a numerator or denominator formula shared by several proportion
        // rules is compiled only once.
        Map<Long, FormulaVO> proportionFormulaMap = Maps.newHashMapWithExpectedSize(16);
        // A set, so function codes named by several formulas are fetched once; it gathers codes
        // from both the main and the proportion formulas.
        Set<String> functionUniqueCodes = Sets.newHashSetWithExpectedSize(16);
        List<FunctionVO> functionVOList = Lists.newArrayListWithExpectedSize(10);
        //proportion id-rule
        Map<Long, DynamicObject> proportionRuleMap = getProportionRuleMap(calRules, calItemIds);

        //取计算项基础数据
        HRBaseServiceHelper personDataHelper = new HRBaseServiceHelper("hrcs_calpeoplevalue");
        // Loads value rows for every pair of rule item and requested person. A row may carry a
        // subtag, which later decides which section map receives its value.
        DynamicObject[] personItemValues = personDataHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("calitem.id", "in", calItemIds), new QFilter("person.id", "in", personIds)});

        // 存储计算项uniquecode ->calitem  映射（计算项主数据）
        Map<String, CalItemVO> uniqueCodeCalItemMap = Maps.newHashMapWithExpectedSize(16);
        // Filled once from the rule lines. getCalAllParamVO later hands this same map instance to
        // every person.
        Map<String, AddSumVO> addSumMap = Maps.newHashMapWithExpectedSize(16);

        // 3、解析计算规则
        for (DynamicObject rule : calRules) {
            // (1)查找计算公式对应分比公式的
            buildFunctionUniqueCodes(calUniqueCodeToProportionRule, proportionFormulaMap, functionUniqueCodes, proportionRuleMap, rule);
            // (2)查找计算公式
            buildExecuteExp(calFormulaList, functionUniqueCodes, rule);
            // (3)计算项主数据
            buildUniqueCodeCalItemMap(uniqueCodeCalItemMap, rule);
            // (4) 汇总项
            buildAddSumMap(addSumMap, rule);
        }

        // 4. 获取函数
        if (ObjectUtils.isNotEmpty(functionUniqueCodes)) {
            // Queried only when some formula named a dependent function; otherwise both compiled
            // formula sets get an empty function list.
            HRBaseServiceHelper fucHelper = new HRBaseServiceHelper("hrcs_function");
            QFilter uniqueCodeFilter = new QFilter("uniquecode", "in", functionUniqueCodes);
            DynamicObject[] fucArray = fucHelper.query("id,name,funcexp", new QFilter[]{uniqueCodeFilter});
            for (DynamicObject fuc : fucArray) {
                // One FunctionVO per function row found (name and expression). Both FormulaParse
                // instances below share this list.
                functionVOList.add(new FunctionVO(fuc.getString("name"), fuc.getString("funcexp")));
            }
        }

        // 计算比例，拆分参数-----------------------------------------------------------------------------
        // 5.计算值参数
        /*
        {
            subtag:
                     计算项uniqId->值
                        ...
            ...
        }
         */
        // 人员id -> (子标 <- (计算项uniqId - > 计算值) )
        CalAllParamVO paramVO = getCalAllParamVO(calUniqueCodeToProportionRule, personItemValues, uniqueCodeCalItemMap, addSumMap);

        // 6. 计算公式
        BonusCalcService SERVICE = BonusCalcService.getService();
        // The main formulas and the proportion formulas are compiled into two separate
        // implementations, each with the same function list.
        FormulaParse formulaClassImpl = SERVICE.createClassImpl(null, calFormulaList, functionVOList);
        // Holds one formula per distinct numerator or denominator id collected across all rule
        // lines.
        FormulaParse calProportionImpl = SERVICE.createClassImpl(null, new ArrayList<>(proportionFormulaMap.values()), functionVOList);
        // 7. 计算
        Map<String, CalResultDetailVO> cal = SERVICE.calc(formulaClassImpl, calProportionImpl, paramVO
                , personIds.stream().map(String::valueOf).collect(Collectors.toList()));
        // 8. 保存
        saveData(personIds, cal);
    }

    /**
     * Adds each rule line's item id to calItemIds, whether or not it has a proportion rule, and
     * returns proportion rule id to record. With no referenced rule it returns an empty mutable
     * map without querying. Example: three lines, two pointing at rule 7, give ruleIdSet {7} and
     * one query.
     */
    private static Map<Long, DynamicObject> getProportionRuleMap(DynamicObjectCollection calRules, Set<Long> calItemIds) {
        Map<Long, DynamicObject> proportionRuleMap = new HashMap<>();
        Set<Long> ruleIdSet = new HashSet<>();
        for (DynamicObject rule : calRules) {
            long calItemId = rule.getLong("calitem.id");
            DynamicObject customproportionrule = rule.getDynamicObject("customproportionrule");
            if(Objects.nonNull(customproportionrule)){
                ruleIdSet.add(customproportionrule.getLong("id"));
            }
            // Added for every line, so values of items without a proportion rule are still loaded
            // for each person.
            calItemIds.add(calItemId);
        }
        if(!ruleIdSet.isEmpty()){
            // 分比计算demo数据
             proportionRuleMap = Stream.of(CAL_PROPORTION_DEMO_HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", ruleIdSet)})).collect(Collectors.toMap(r -> r.getLong("id"), r -> r));
        }
        return proportionRuleMap;
    }

    /**
     * @param calFormulaList
     * @param functionUniqueCodes
     * @param rule
     * @desc 构建计算公式
     */
    private static void buildExecuteExp(List<FormulaVO> calFormulaList, Set<String> functionUniqueCodes, DynamicObject rule) {
        // A rule line with no formula adds neither a formula nor any function codes.
        DynamicObject formulaDyObj = rule.getDynamicObject("formula");
        if (Objects.nonNull(formulaDyObj)) {
            String executeExp = formulaDyObj.getString("executeexp");
            // A formula with an empty execute expression is not compiled, but its dependent
            // functions are still collected below.
            if (HRStringUtils.isNotEmpty(executeExp)) {
                String formulaName = formulaDyObj.getString("name");
                FormulaVO formulaVO = new FormulaVO();
                formulaVO.setName(formulaName);
                formulaVO.setExecuteCode(executeExp);
                calFormulaList.add(formulaVO);
            }
            String dependentFunc = formulaDyObj.getString("dependentfunc");
            if (HRStringUtils.isNotEmpty(dependentFunc)) {
                // Codes are split on commas without trimming, so "f1, f2" yields " f2" with a
                // leading space. The set absorbs repeats.
                functionUniqueCodes.addAll(Arrays.asList(dependentFunc.split(",")));
            }
        }
    }

    /**
     * @param calUniqueCodeToProportionRule
     * @param proportionFormulaMap
     * @param functionUniqueCodes
     * @param proportionRuleMap
     * @param rule
     * @desc 构建分比计算公式
     */
    private static void buildFunctionUniqueCodes(Map<String, DynamicObject> calUniqueCodeToProportionRule, Map<Long, FormulaVO> proportionFormulaMap, Set<String> functionUniqueCodes, Map<Long, DynamicObject> proportionRuleMap, DynamicObject rule) {
        // Lines without a custom proportion rule add nothing here, so their item never gets
        // subsection entries in buildProportionRule.
        DynamicObject customProportionRule = rule.getDynamicObject("customproportionrule");
        if (Objects.isNull(customProportionRule)) {
            return;
        }
        // 分比计算公式
        DynamicObject allRuleObj = proportionRuleMap.get(customProportionRule.getLong("id"));
        // calitem.uniquecode -> 分比公式
        calUniqueCodeToProportionRule.put(rule.getString("calitem.uniquecode"), allRuleObj);
        // 分比公式分子
        long numeratorId = allRuleObj.getLong("numerator.id");
        // 分比公式分母
        long denominatorId = allRuleObj.getLong("denominator.id");

        // Registers the numerator only the first time its id is seen. Its dependent functions are
        // collected at that moment, and they are the same on later sightings because the id names
        // the same formula.
        if (!proportionFormulaMap.containsKey(numeratorId)) {
            FormulaVO formulaVO = new FormulaVO();
            formulaVO.setName(allRuleObj.getString("numerator.name"));
            formulaVO.setExecuteCode(allRuleObj.getString("numerator.executeexp"));
            proportionFormulaMap.put(numeratorId, formulaVO);
            String dependentFunc = allRuleObj.getString("numerator.dependentfunc");
            if (HRStringUtils.isNotEmpty(dependentFunc)) {
                functionUniqueCodes.addAll(Arrays.asList(dependentFunc.split(",")));
            }

        }

        // If a rule uses one formula as both numerator and denominator, the ids are equal, and
        // this block is skipped after the numerator registered it.
        if (!proportionFormulaMap.containsKey(denominatorId)) {
            FormulaVO formulaVO = new FormulaVO();
            formulaVO.setName(allRuleObj.getString("denominator.name"));
            formulaVO.setExecuteCode(allRuleObj.getString("denominator.executeexp"));
            proportionFormulaMap.put(denominatorId, formulaVO);
            String dependentFunc = allRuleObj.getString("denominator.dependentfunc");
            if (HRStringUtils.isNotEmpty(dependentFunc)) {
                functionUniqueCodes.addAll(Arrays.asList(dependentFunc.split(",")));
            }
        }
    }

    /**
     * @param addSumMap
     * @param rule
     * @desc 构建累加项
     */
    private static void buildAddSumMap(Map<String, AddSumVO> addSumMap, DynamicObject rule) {
        // Only items whose flag reads exactly "true" become accumulation items.
        if ("true".equals(rule.getString("calitem.isaddsum"))) {

            // Keyed by unique code, so when several rule lines reference the same item, the first
            // line's data is kept.
            addSumMap.computeIfAbsent(rule.getString("calitem.uniquecode"), k -> {
                AddSumVO addSumVO = new AddSumVO();
                addSumVO.setAddSumId(rule.getString("calitem.id"));
                addSumVO.setUniqueCode(rule.getString("calitem.uniquecode"));
                // The comma-separated list of summed item codes becomes a set, so repeated codes
                // collapse to one.
                addSumVO.setAddSumItemUniqueCodeSet(new HashSet<>(Arrays.asList(rule.getString("calitem.addsumitems").split(","))));
                // 目前普通累加为计算汇总之后累加
                addSumVO.setAddSumType(AddSumTypeEnum.AFTER_CAL_SUM);
                return addSumVO;
            });
        }
    }

    /**
     * @param uniqueCodeCalItemMap
     * @param rule
     * @desc 构建计算项
     */
    private static void buildUniqueCodeCalItemMap(Map<String, CalItemVO> uniqueCodeCalItemMap, DynamicObject rule) {
        // The first rule line per unique code wins. Data type, name, length and scale come from
        // the item, while the summary type SUM and HALF_UP rounding are set the same for every
        // item.
        uniqueCodeCalItemMap.computeIfAbsent(rule.getString("calitem.uniquecode"), k -> {
            CalItemVO calItemVO = new CalItemVO();
            calItemVO.setId(rule.getString("calitem.id"));
            calItemVO.setDataType(DataTypeEnum.getDataType(rule.getString("calitem.datatype")));
            calItemVO.setName(rule.getString("calitem.name"));
            calItemVO.setUniqueCode(rule.getString("calitem.uniquecode"));
            calItemVO.setSummaryType(SubsectionSummaryType.SUM);
            calItemVO.setDataLength(rule.getInt("calitem.datalength"));
            calItemVO.setScale(rule.getInt("calitem.scale"));
            calItemVO.setRoundingMode(RoundingMode.HALF_UP);
            return calItemVO;
        });
    }


    /**
     * Turns the flat value rows into the per-person maps BonusCalcService reads. Every outer key
     * is String.valueOf(person id), matching the string person ids CalByPersonId passes to calc.
     */
    private static CalAllParamVO getCalAllParamVO(Map<String, DynamicObject> calUniqueCodeToProportionRule, DynamicObject[] personItemValues, Map<String, CalItemVO> uniqueCodeCalItemMap, Map<String, AddSumVO> addSumMap) {
        // 计算比例，拆分参数
        CalAllParamVO paramVO = new CalAllParamVO();
        // 人员id -> (分子/分母公式id -> [子标])
        Map<String, Map<String, List<String>>> paramIdToConvertSectionMap = new HashMap<>();
        // Person, then item unique code, then subtag, mapped to that section's proportion rule.
        Map<String, Map<String, Map<String, ProportionRuleVO>>> itemSectionProportionRuleMap = new HashMap<>();
        // Person, then subtag, then item unique code, mapped to the converted value used when
        // calculating that section.
        Map<String, Map<String, Map<String, Object>>> paramIdToSectionParamMap = new HashMap<>();
        // Person, then item unique code, mapped to the value of rows without a subtag.
        Map<String, Map<String, Object>> paramIdToParamMap = new HashMap<>();
        // Person, then item unique code, mapped to the list of subtags that item is split into.
        Map<String, Map<String, List<String>>> itemSectionMap = new HashMap<>();
        // 人员id -> (累加项uniqueCode -> 累加项)
        Map<String, Map<String, AddSumVO>> paramIdAddSumMap = new HashMap<>();
        // 所有人员id
        Set<Long> personIds = Sets.newHashSetWithExpectedSize(personItemValues.length);
        // 人员 -> subTag
        Map<Long, List<DynamicObject>> subTags = Stream.of(personItemValues).filter(dy -> StringUtils.isNotBlank(dy.getString("subtag"))).collect(Collectors.groupingBy(dy -> dy.getLong("person.id")));
        // subTags groups only the rows with a non-blank subtag, by person. It holds rows, not
        // distinct tags, so a subtag that appears on two rows is listed twice.
        for (DynamicObject personItemValue : personItemValues) {
            long personId = personItemValue.getLong("person.id");
            personIds.add(personId);
            // These containers are created for every person who has at least one value row, so
            // buildProportionRule can call get on them without a null check.
            itemSectionProportionRuleMap.computeIfAbsent(String.valueOf(personId), k -> new HashMap<>());
            paramIdToConvertSectionMap.computeIfAbsent(String.valueOf(personId), k -> new LinkedHashMap<>());
            itemSectionMap.computeIfAbsent(String.valueOf(personId), k -> new HashMap<>());
            // Every person is mapped to the same addSumMap instance; no per-person copy is made
            // here.
            paramIdAddSumMap.computeIfAbsent(String.valueOf(personId), k -> addSumMap);

            parseSubTag(calUniqueCodeToProportionRule, paramIdToSectionParamMap, paramIdToParamMap, subTags, personItemValue);
        }

        // Runs after all rows are parsed, because it needs the complete person set and the subtag
        // groups.
        buildProportionRule(calUniqueCodeToProportionRule, paramIdToConvertSectionMap, itemSectionProportionRuleMap, itemSectionMap, personIds, subTags);

        paramVO.setParamIdToConvertSectionMap(paramIdToConvertSectionMap);
        paramVO.setItemSectionProportionRuleMap(itemSectionProportionRuleMap);
        paramVO.setParamIdToSectionParamMap(paramIdToSectionParamMap);
        paramVO.setParamIdToParamMap(paramIdToParamMap);
        paramVO.setItemSectionMap(itemSectionMap);
        paramVO.setUniqueCodeCalItemMap(uniqueCodeCalItemMap);
        paramVO.setParamIdAddSumMap(paramIdAddSumMap);
        return paramVO;
    }


    /**
     * For each item with a proportion rule, each person and each of that person's tagged rows, it
     * records the rule per subtag and registers the subtag under the numerator id, the denominator
     * id and the item. Example: item A with rule (numerator 11, denominator 12) and person tags s1
     * and s2 gives {A: {s1, s2}}, {"11": [s1, s2], "12": [s1, s2]} and {A: [s1, s2]}.
     */
    private static void buildProportionRule(Map<String, DynamicObject> calUniqueCodeToProportionRule, Map<String, Map<String, List<String>>> paramIdToConvertSectionMap, Map<String, Map<String, Map<String, ProportionRuleVO>>> itemSectionProportionRuleMap, Map<String, Map<String, List<String>>> itemSectionMap, Set<Long> personIds, Map<Long, List<DynamicObject>> subTags) {
        // 分比参数
        for (Map.Entry<String, DynamicObject> entry : calUniqueCodeToProportionRule.entrySet()) {
            for (Long personId : personIds) {
                // A person with no tagged rows is skipped, so their proportion and section maps
                // stay empty.
                List<DynamicObject> subTagObjs = subTags.getOrDefault(personId, new ArrayList<>());
                for (DynamicObject subTagObj : subTagObjs) {
                    // Cannot be null: personIds and these maps were filled from the same rows in
                    // getCalAllParamVO.
                    Map<String, Map<String, ProportionRuleVO>> itemSectionProportionRule = itemSectionProportionRuleMap.get(String.valueOf(personId));
                    // key -> (subtag -> 分比公式)
                    itemSectionProportionRule.computeIfAbsent(entry.getKey(), k -> new LinkedHashMap<>());
                    // A fresh ProportionRuleVO is built for each tagged row; repeated subtags
                    // simply overwrite the entry with equal content.
                    itemSectionProportionRule.computeIfPresent(entry.getKey(), (k, value) -> {
                        ProportionRuleVO ruleVO = new ProportionRuleVO();
                        ruleVO.setId(entry.getValue().getString("id"));
                        ruleVO.setNumeratorId(entry.getValue().getLong("numerator.id"));
                        ruleVO.setDenominatorId(entry.getValue().getLong("denominator.id"));
                        // The rounding scale of the ratio comes from the proportion rule record
                        // itself.
                        ruleVO.setScale(entry.getValue().getInt("scale"));
                        value.put(subTagObj.getString("subtag"), ruleVO);
                        return value;
                    });

                    // Keyed by the formula id as a string; the LinkedHashMap keeps ids in the
                    // order they were first registered.
                    Map<String, List<String>> convertSectionTagMap = paramIdToConvertSectionMap.get(String.valueOf(personId));
                    /*
                        paramId-> ( numeratorId/denominatorId ->[subTag])
                     */
                    convertSectionTagMap.computeIfAbsent(entry.getValue().getString("numerator.id"),k -> new ArrayList<>());
                    convertSectionTagMap.computeIfPresent(entry.getValue().getString("numerator.id"), (k, value) -> {
                        // The contains check keeps each subtag once even when it appears on
                        // several rows. When numerator and denominator ids are equal, both blocks
                        // update the same list.
                        if (!value.contains(subTagObj.getString("subtag"))) {
                            value.add(subTagObj.getString("subtag"));
                        }
                        return value;
                    });
                    convertSectionTagMap.computeIfAbsent(entry.getValue().getString("denominator.id"), k -> new ArrayList<>());
                    convertSectionTagMap.computeIfPresent(entry.getValue().getString("denominator.id"), (k, value) -> {
                        if (!value.contains(subTagObj.getString("subtag"))) {
                            value.add(subTagObj.getString("subtag"));
                        }
                        return value;
                    });

                    /*
                        itemSectionMap -> key(人员id) ->
                                                      key(计算项uniqueCode)-> [subTag]
                     */
                    itemSectionMap.computeIfPresent(String.valueOf(personId), (k, v) -> {
                        // The item entry is created on first use and then given the subtag if it
                        // is not already listed.
                        v.computeIfAbsent(entry.getKey(), c ->new ArrayList<>());
                        v.computeIfPresent(entry.getKey(), (c,l) -> {
                            if (!l.contains(subTagObj.getString("subtag"))) {
                                l.add(subTagObj.getString("subtag"));
                            }
                            return l;
                        });
                        return v;
                    });
                }

            }

        }
    }

    private static void parseSubTag(Map<String, DynamicObject> calUniqueCodeToProportionRule, Map<String, Map<String, Map<String, Object>>> paramIdToSectionParamMap, Map<String, Map<String, Object>> paramIdToParamMap, Map<Long, List<DynamicObject>> subTags, DynamicObject personItemValue) {
        // Routes one value row into the section maps or the person-level map, converting the text
        // value by the item's data type.
        long personId = personItemValue.getLong("person.id");
        DynamicObject calItem = personItemValue.getDynamicObject("calitem");
        // Created even when no proportion rules exist, so every person who has value rows has a
        // section map entry.
        paramIdToSectionParamMap.computeIfAbsent(String.valueOf(personId), k -> new LinkedHashMap<>());
        // Without any proportion rule, only values without a subtag are recorded, in the
        // person-level parameter map.
        String subTag = personItemValue.getString("subtag");
        if (CollectionUtils.isEmpty(calUniqueCodeToProportionRule)) {
            if (HRStringUtils.isEmpty(subTag)) {
                paramIdToParamMap.computeIfAbsent(String.valueOf(personId), k -> new HashMap<>())
                        .put(calItem.getString("uniquecode"), convertValueByType(calItem.getString("datatype"), personItemValue.getString("calitemvalue")));
            }
            return;
        }
        // A tagged row's value goes only into its own subtag section.
        if (HRStringUtils.isNotEmpty(subTag)) {
            Map<String, Map<String, Object>> sectionParamMap = paramIdToSectionParamMap.get(String.valueOf(personId));
            sectionParamMap.computeIfAbsent(subTag, k -> new HashMap<>());
            sectionParamMap.computeIfPresent(subTag, (k, value) -> {
                value.put(calItem.getString("uniquecode"), convertValueByType(calItem.getString("datatype"), personItemValue.getString("calitemvalue")));
                return value;
            });
        } else {
            // An untagged row is copied into every subtag section of the person and also into the
            // person map, so each section sees the base values. Sections not yet seen are created
            // here, so the result does not depend on row order.
            List<DynamicObject> subTagObjs = subTags.getOrDefault(personId, new ArrayList<>());
            for (DynamicObject subTagObj : subTagObjs) {
                // Non-null because the entry for this person was created at the top of this
                // method.
                Map<String, Map<String, Object>> sectionParamMap = paramIdToSectionParamMap.get(String.valueOf(personId));
                sectionParamMap.computeIfAbsent(subTagObj.getString("subtag"), k -> new HashMap<>());
                sectionParamMap.computeIfPresent(subTagObj.getString("subtag"), (k, value) -> {
                    value.put(calItem.getString("uniquecode"), convertValueByType(calItem.getString("datatype"), personItemValue.getString("calitemvalue")));
                    return value;
                });
            }
            // Untagged values are also kept at person level, apart from any section.
            paramIdToParamMap.computeIfAbsent(String.valueOf(personId), k -> new HashMap<>());
            paramIdToParamMap.computeIfPresent(String.valueOf(personId), (k, value) -> {
                value.put(calItem.getString("uniquecode"), convertValueByType(calItem.getString("datatype"), personItemValue.getString("calitemvalue")));
                return value;
            });
        }
    }

    /**
     * @param calCacheParamMap
     * @param formulabaseIdList
     * @desc 设置计算公式，以及公式依赖的基础数据
     * @return void
     */
    private static void setFormulaInfo(Map<String, Object> calCacheParamMap, List<Long> formulabaseIdList) throws KDBizException  {
        // 存储公式依赖计算项
        List<String> uniqueCodeList = new ArrayList<>();
        // 存储公式依赖的函数
        List<String> fcUniqueCodeList = new ArrayList<>();
        // 存储公式依赖的自定义计算项
        List<String> customUniqueCodeList = new ArrayList<>();
        // Each element is a LinkedHashMap with the keys executeCode, name and resultitem, so the
        // keys stay in insertion order.
        List<LinkedHashMap<String, Object>> list = new LinkedList<>();
        // 存储公式中的计算项
        List<String> needSaveItemList = new LinkedList<>();

        // Loads every requested formula in one query; ids that are not found are simply missing
        // from the array.
        DynamicObject[] formulaArray  = getFormulaData(formulabaseIdList);

        // 为避免重复查询，在此处缓存计算公式依赖的薪酬项
        List<String> salaryItemIdList = Lists.newArrayListWithExpectedSize(formulaArray.length);
        // Builds one descriptor per formula and merges its dependency lists into the shared lists
        // without duplicates.
        for (DynamicObject formulaTemp : formulaArray) {
            /*
            ["executeCode":count(){},
            "name":"instance test1",
            "resultitem":["uniqueCode":SL1365426998430448640, "name":"山寺桃花始盛开", "id":1365426998430448640]
            ]
            */
            LinkedHashMap<String, Object> map = new LinkedHashMap<>();
            map.put("executeCode", formulaTemp.getString("executeexp"));
            map.put("name", formulaTemp.getString("name"));
            list.add(map);
            // 只保留初始化时需要使用的字段，其他减少数据量
            CalItemVO itemVO = new CalItemVO();
            itemVO.setId(formulaTemp.getString("resultitem.id"));
            // The result item's code is "SL" followed by its id, so id 42 gives "SL42". The scale
            // below is fixed at 5.
            itemVO.setUniqueCode("SL" + formulaTemp.getLong("resultitem.id"));
            itemVO.setName(formulaTemp.getString("resultitem.name"));
            itemVO.setScale(5);
            map.put("resultitem", itemVO);
            // 用于公式计算项批量查询薪酬主数据
            salaryItemIdList.add(String.valueOf(formulaTemp.getLong("resultitem.id")));

            // 公式中依赖的函数
            addItemCodeToList(formulaTemp.getString("dependentfunc"), fcUniqueCodeList);
            // 公式中依赖的计算项
            addItemCodeToList(formulaTemp.getString("dependentcalitemforfunc"), uniqueCodeList);
            // Both dependency fields feed the same list, so an item named in both appears once.
            addItemCodeToList(formulaTemp.getString("dependentcalitem"), uniqueCodeList);
            // 公式中依赖的自定义计算项
            addItemCodeToList(formulaTemp.getString("dependentcustitem"), customUniqueCodeList);

            // 存储需要保存的计算项uniqueCode
            addItemCodeToList(formulaTemp.getString("resultitemuniquecode"), needSaveItemList);
        }
        // Result codes come first, then dependencies. addAll does not deduplicate, so a code that
        // is both a result and a dependency appears twice.
        needSaveItemList.addAll(uniqueCodeList);

        // Only the functions named by the formulas are looked up. The lists below are stored under
        // fixed keys that later steps such as handleCustomCalItem read.
        Map<String, String> fcMap = getFuncMap(fcUniqueCodeList);
        // 计算函数
        calCacheParamMap.put("fcMapKey", fcMap);
        // 计算项
        calCacheParamMap.put("uniqueCodeList", uniqueCodeList);
        // 自定义计算项
        calCacheParamMap.put("customUniqueCodeList", customUniqueCodeList);
        // 依赖计算项+结果项
        calCacheParamMap.put("needSaveItemList", needSaveItemList);
        // 公式集合
        calCacheParamMap.put("formulaList", list);
        // 计算公式对应的薪酬主数据
        calCacheParamMap.put("calSalaryItemIdList", salaryItemIdList);
    }

    /**
     * @desc 拆分依赖内容，去重后加入列表
     * @param dependOnItems 依赖内容
     * @param itemUniqueCodeList 存储上列表
     * @return void
     */
    public static void addItemCodeToList(String dependOnItems, List<String> itemUniqueCodeList){
        // Null or empty input adds nothing.
        if(HRStringUtils.isEmpty(dependOnItems)){
            return;
        }
        // Splits on commas without trimming. String.split keeps leading and inner empty pieces, so
        // ",a" adds an empty code. Example: "a,b,a" added to ["x"] gives ["x","a","b"].
        String[] array = dependOnItems.split(",");
        for(String uniqueCode:array){
            if(!itemUniqueCodeList.contains(uniqueCode)){
                itemUniqueCodeList.add(uniqueCode);
            }
        }
    }

    /**
     * @param uniqueCodeList 需要查询的函数代码
     * @return java.util.Map<java.lang.String,java.lang.String>  函数代码与函数param
     * @desc 查询依赖的函数，并组装
     */
    public static Map<String, String> getFuncMap(List<String> uniqueCodeList) {
        // Filters by unique code but keys the result by the number field, mapped to the function
        // expression.
        Map<String, String> fcMap = new HashMap<>(16);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbp_formula_cache_key");
        QFilter qFilter = new QFilter("uniquecode","in",uniqueCodeList);
        DynamicObjectCollection fcData = helper.queryOriginalCollection("number,name,funcexp", new QFilter[]{qFilter});
        // No matching rows yields an empty map, not null.
        if(null == fcData || fcData.size() == 0){
            return fcMap;
        }
        for (DynamicObject fc : fcData) {
            // If two rows share a number, the later row overwrites the earlier one.
            fcMap.put(fc.getString("number"), fc.getString("funcexp"));
        }
        return fcMap;
    }


    /**
     * @desc 从数据库查询公式信息，
     * @param formulabaseIdList 计算逻辑（公式）id
     * @return kd.bos.dataentity.entity.DynamicObject[]
     */
    private static DynamicObject[] getFormulaData(List<Long> formulabaseIdList) {
        // Selects only the fields setFormulaInfo reads: the expression, the dependency lists and
        // the result item.
        HRBaseServiceHelper formulaHelper = new HRBaseServiceHelper("t_hrcs_formulatestdemo");
        String fields = "id,number,name,executeexp,dependentfunc,dependentcalitem,dependentcalitemforfunc,dependentcustitem,resultitemuniquecode,resultitem";
        DynamicObject[] formulaArray = formulaHelper.query(fields, new QFilter[]{
                new QFilter("id", "in", formulabaseIdList)
        });
        return formulaArray;
    }

    /**
     * @desc 单次核算,查询自定义查询项目的数据
     * @param calParamMap 核算参数
     * @return void
     */
    private static void handleCustomCalItem(Map<String, Object> calParamMap){
        // Reads the list that setFormulaInfo stored, so it must run after setFormulaInfo on the
        // same map. A missing or empty list returns without querying.
        List<String> customCalItemList =(List<String>) calParamMap.get("customUniqueCodeList");
        if(org.apache.commons.collections.CollectionUtils.isEmpty(customCalItemList)){
            return;
        }
        HRBaseServiceHelper spHelper = new HRBaseServiceHelper("hsas_supportitem");
        QFilter filter = new QFilter("uniquecode","in",customCalItemList);
        // 查询支持自定义的项目
        filter.and(new QFilter("effectivesection","=","2"));
        DynamicObjectCollection spData = spHelper.queryOriginalCollection("id,uniquecode,datatype,defaultvalue", new QFilter[]{filter});

        // Unique code mapped to the item's default value; if codes repeat, the last row wins.
        Map<String, Object> customDataMap = new HashMap<>(3);
        for(DynamicObject spItem:spData){
            String uniquecode = spItem.getString("uniquecode");
            Object value = spItem.get("defaultvalue");
            customDataMap.put(uniquecode,value);
        }

        // Written whenever the list was non-empty, even if no item matched, in which case the map
        // is empty.
        calParamMap.put("customMapKey",customDataMap);
    }

    /**
     * @desc 查询薪酬项以及项目精度等信息
     * @param uniqueCodeList 薪酬项code
     * @return kd.bos.dataentity.entity.DynamicObject[]
     */
    private static DynamicObject[] getSalaryItemCollection(List<String> uniqueCodeList) {
        // Loads display type, precision, rounding, length and prorate summary type for the given
        // unique codes in one query.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hsbs_salaryitem");
        String selectProperties = "id,name,number,uniquecode,datatype.showtype,dataprecision.scale,dataround.id,datalength,proratesummarytype";
        QFilter filter = new QFilter("uniquecode", "in", uniqueCodeList);
        return helper.query(selectProperties, new QFilter[]{filter});
    }


    /**
     * @desc 获得薪酬项对象
     * @param item 薪酬项基础信息
     * @param amtPrecision 核算精度
     * @return kd.hr.hbp.business.service.formula.cal.vo.CalItemVO
     */
    private static CalItemVO getSalaryItemObj(DynamicObject item, int amtPrecision) {
        // Copies unique code, name, id and data length. The data type is fixed to DataTypeEnum.INT
        // whatever the record holds, and no scale is set.
        CalItemVO salaryItem = new CalItemVO();
        salaryItem.setUniqueCode(item.getString("uniquecode"));
        salaryItem.setName(item.getString("name"));
        salaryItem.setId(item.getString("id"));
        salaryItem.setDataLength(item.getInt("datalength"));
        salaryItem.setDataType(DataTypeEnum.INT);
        return salaryItem;
    }

    /**
     * @desc 缓存支付主体的精度数据
     * @param calData 核算缓存参数
     * @return int 核算精度
     */
    private static int cachePaysubjectData(Map<String, Object> calData){
        // Returns 0 and writes nothing when the id is absent or not positive.
        Long paySubjectHisId = (Long)calData.get("paySubjectHisId");
        int amtPrecision = 0;
        if(null != paySubjectHisId && paySubjectHisId > 0){
            HRBaseServiceHelper paySubjectHelper = new HRBaseServiceHelper("hsbs_paysubjecthis");
            StringBuilder fields = new StringBuilder();
            // 精度，四舍五入，核算精度
            fields.append("id,dataprecision.scale,dataround.id,currency.amtprecision");
            QFilter qFilter = new QFilter("id","=",paySubjectHisId);
            DynamicObject paySubject = paySubjectHelper.queryOne(fields.toString(), new QFilter[]{qFilter});
            Map<String, Object> paySubjectMap = new HashMap<>(2);
            // Found: scale, rounding id and the currency's amount precision. Not found: scale 2
            // and precision 2, with no rounding id.
            if(paySubject != null) {
                // 组装核算精度数据
                paySubjectMap.put("scale", paySubject.getInt("dataprecision.scale"));
                paySubjectMap.put("dataroundId", paySubject.getLong("dataround.id"));
                amtPrecision = paySubject.getInt("currency.amtprecision");
            }else{
                paySubjectMap.put("scale", 2);
                amtPrecision = 2;
            }
            // Stored under a key built from the id; for id 1001 the key is "cal_paysubject_1001".
            calData.put(String.format("cal_paysubject_%s",paySubjectHisId),paySubjectMap);
            return amtPrecision;
        }
        return amtPrecision;
    }

    private static void saveData(List<Long> personIds, Map<String, CalResultDetailVO> cal) {

        // Every existing result row for these persons is deleted first, so a rerun replaces the
        // earlier results. The delete happens even when cal is empty.
        QFilter personIdFilter = new QFilter("person.id", "in", personIds);
        CAL_ITEM_LIST_DEMO_HELPER.deleteByFilter(new QFilter[]{personIdFilter});

        List<DynamicObject> saveData = Lists.newArrayListWithExpectedSize(cal.size());
        Map<String, DynamicObject> subMap = new HashMap<>();
        for (Map.Entry<String, CalResultDetailVO> entry : cal.entrySet()) {
            CalResultDetailVO value = entry.getValue();
            // The person id is the part of the result key before the first "-"; for "1001-x" it is
            // 1001. Each key gives its own summary row.
            String personIdStr = entry.getKey().split("-")[0];
            DynamicObject sumValue = CAL_ITEM_LIST_DEMO_HELPER.generateEmptyDynamicObject();
            // Summary rows carry caltype "1"; subsection rows written by setSubDy carry "2".
            sumValue.set("caltype", "1");
            sumValue.set("person", Long.parseLong(personIdStr));
            sumValue.set("status", "C");
            sumValue.set("enable", "1");
            for (Map.Entry<String, CalResultVO> sumResult : value.getSumResultMap().entrySet()) {
                CalResultVO resultValue = sumResult.getValue();
                String propertyKey = "";
                // Only these three sum results map to columns. Any other key leaves propertyKey
                // empty, so no value is set, but its subsection rows are still created.
                switch (sumResult.getKey()) {
                    case "S_yearendbonuspayable":
                        propertyKey = "yearendbonuspayable";
                        break;
                    case "S_taxamount":
                        propertyKey = "taxamount";
                        break;
                    case "S_actualyearendbonus":
                        propertyKey = "actualyearendbonus";
                        break;
                }

                if (StringUtils.isNotBlank(propertyKey)) {
                    sumValue.set(propertyKey, resultValue.getCalResultValue());
                }

                // Item and time subsections share subMap, keyed by prorate detail id, so one
                // detail seen under several sum results becomes a single row with several columns.
                setSubDy(subMap, personIdStr, propertyKey, resultValue.getItemSubsectionResult());
                setSubDy(subMap, personIdStr, propertyKey, resultValue.getTimeSubsectionResult());
            }

            Set<Map.Entry<String, AddSumVO>> entries = value.getAddSumMap().entrySet();
            // Each accumulation entry writes the same three columns, so with several entries only
            // the last one iterated remains.
            for (Map.Entry<String, AddSumVO> addSumVO : entries) {
                AddSumVO addSumValue = addSumVO.getValue();
                sumValue.set("originaladdsumresult", addSumValue.getOriginalValue());
                sumValue.set("currentaddsumresult", addSumValue.getCurrentCalValue());
                sumValue.set("totaladdsumresult", addSumValue.getTotalValue());
            }
            saveData.add(sumValue);
        }

        // Subsection rows are appended after all summary rows, and everything is saved in one
        // call.
        saveData.addAll(subMap.values());

        if (!CollectionUtils.isEmpty(saveData)) {
            CAL_ITEM_LIST_DEMO_HELPER.save(saveData.toArray(new DynamicObject[]{}));
        }
    }


    private static void setSubDy(Map<String, DynamicObject> subMap, String personIdStr, String propertyKey, List<CalResultVO> subResultList) {
        // Reuses one row per prorate detail id across calls. Example: detail "d1" seen under
        // S_taxamount and S_yearendbonuspayable ends as one row holding both amounts.
        for (CalResultVO itemResult : subResultList) {
            DynamicObject itemValue = subMap.get(itemResult.getItemProrateDetailId());
            if (Objects.isNull(itemValue)) {
                itemValue = CAL_ITEM_LIST_DEMO_HELPER.generateEmptyDynamicObject();
                subMap.put(itemResult.getItemProrateDetailId(), itemValue);
            }
            // These fields are set again on each visit, always with the same values for this
            // person.
            itemValue.set("caltype", "2");
            itemValue.set("person", Long.parseLong(personIdStr));
            itemValue.set("status", "C");
            itemValue.set("enable", "1");
            if (StringUtils.isNotBlank(propertyKey)) {
                itemValue.set(propertyKey, itemResult.getCalResultValue());
            }

            // Nested item subsections are written with the same person and column and also join
            // subMap by their own detail ids.
            if (!CollectionUtils.isEmpty(itemResult.getItemSubsectionResult())) {
                setSubDy(subMap, personIdStr, propertyKey, itemResult.getItemSubsectionResult());
            }

        }

    }


    /**
     * @desc  根据数据类型将值转换为正确的类型，便于公式执行
     * @param valueType 数据类型
     * @param value 需要转换的值
     * @return java.lang.Object
     */
    private static Object convertValueByType(String valueType, String value){
        // An empty value or an empty type yields null, so the formula receives no value for that
        // item.
        if (HRStringUtils.isEmpty(value) || HRStringUtils.isEmpty(valueType)) {
            return null;
        }
        switch (valueType) {
            case "int":
                // Integer.valueOf throws NumberFormatException for text that is not a whole
                // number, such as "1.5".
                return Integer.valueOf(value);
            case "string":
                return value;
            case "boolean":
                // Boolean.parseBoolean returns true only for "true" in any letter case; any other
                // text gives false.
                return Boolean.parseBoolean(value);
            case "date":
                try{
                    // Unparseable dates become null instead of raising an error.
                    return HRDateTimeUtils.parseDate(value);
                }catch(ParseException e){
                    return null;
                }
            case "amount":
            case "num":
                // Amount and number values become BigDecimal, so the text's decimal digits are
                // kept exactly. Non-numeric text throws NumberFormatException.
                return new BigDecimal(value);
            default:
                // Unknown types pass the text through unchanged, the same as "string".
                return value;
        }
    }
}
