/*
 * Loads one calculation rule, its items, optional proportion (split) rules, the stored item values
 * of the given people and the functions the formulas depend on. It turns them into formula,
 * function and parameter objects, runs them through DefaultHRMPCalcService, and writes the results
 * back as summary rows and section rows. CalByPersonId drives this: it collects rule data, calls
 * getCalAllParamVO to build per-person maps keyed by the person id as a string, compiles the
 * formulas, calculates, then calls saveData, which uses setSubDy to flatten nested section
 * results. calFormulaTest instead runs one formula against caller-supplied parameters, with
 * getFunctionVos and getDataGradeVos loading what that formula depends on.
 */
package kd.hr.hbp.business.service.formula.demo;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.formula.cal.enums.AddSumTypeEnum;
import kd.hr.hbp.business.service.formula.cal.enums.SubsectionSummaryType;
import kd.hr.hbp.business.service.formula.cal.service.AbsHRMPCalcService;
import kd.hr.hbp.business.service.formula.cal.service.DefaultHRMPCalcService;
import kd.hr.hbp.business.service.formula.cal.template.FormulaParse;
import kd.hr.hbp.business.service.formula.cal.vo.AddSumVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalAllParamVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalItemVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalResultDetailVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalResultVO;
import kd.hr.hbp.business.service.formula.cal.vo.DataGradeVO;
import kd.hr.hbp.business.service.formula.cal.vo.FormulaVO;
import kd.hr.hbp.business.service.formula.cal.vo.FunctionVO;
import kd.hr.hbp.business.service.formula.cal.vo.ProportionRuleVO;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang.StringUtils;

public class CalDemoServiceTest {
	/**
	 * Helper for the rule entity; CalByPersonId loads exactly one rule from it, selected by the
	 * number "testrule".
	 */
	private static final HRBaseServiceHelper RULE_DEMO_HELPER = new HRBaseServiceHelper("hrcs_calruledemo");
	/**
	 * Helper for the result entity; saveData deletes and re-saves rows through it, and setSubDy
	 * creates section rows from it.
	 */
	private static final HRBaseServiceHelper CAL_ITEM_LIST_DEMO_HELPER = new HRBaseServiceHelper("hrcs_calitemlistdemo");
	/**
	 * Helper for the split rule entity; all referenced split rules are loaded from it in one query
	 * by id.
	 */
	private static final HRBaseServiceHelper CAL_PROPORTION_DEMO_HELPER = new HRBaseServiceHelper("hrcs_calproportiondemo");
	/**
	 * A null or empty id list returns before any query is made. The rule entries are read twice:
	 * once to collect ids for the batch queries, then again to build the calculation objects from
	 * the loaded data.
	 */
	public static void CalByPersonId(List<Long> personIds) throws Exception {
		if (CollectionUtils.isEmpty(personIds)) {
			return;
		}
		// 1.查询出年终奖计算规则
		DynamicObject ruleDemo = RULE_DEMO_HELPER.loadDynamicObject(new QFilter("number", "=", "testrule"));
		DynamicObjectCollection calRules = ruleDemo.getDynamicObjectCollection("calruleitementry");
		Set<Long> calItemIds = new HashSet<>(calRules.size());
		// Maps an item unique code to its full split rule; whether this map is empty later decides
		// if getCalAllParamVO builds section parameters at all.
		Map<String, DynamicObject> calUniqueCodeToProportionRule = new HashMap<>(calRules.size());
		List<FormulaVO> calFormulaList = new ArrayList<>();
		// Keyed by formula id, so a numerator or denominator formula shared by several split rules
		// is added once.
		Map<Long, FormulaVO> proportionFormulaMap = new HashMap<>();
		// A set, so a function named by several formulas is queried and compiled once.
		Set<String> functionUniqueCodes = new HashSet<>();
		List<FunctionVO> functionVOList = new ArrayList<>();
		Set<Long> ruleIdSet = new HashSet<>();
		Map<Long, DynamicObject> proportionRuleMap = new HashMap<>();
		// 2.去重
		for (DynamicObject rule : calRules) {
			// 2.1取出计算项id
			long calItemId = rule.getLong("calitem.id");
			// 2.2取出自定义拆分规则
			DynamicObject customproportionrule = rule.getDynamicObject("customproportionrule");
			// Only entries that have a custom split rule add an id; the set drops repeats.
			if (Objects.nonNull(customproportionrule)) {
				ruleIdSet.add(customproportionrule.getLong("id"));
			}
			calItemIds.add(calItemId);
		}
		// The query is skipped when no entry has a split rule, leaving the map empty.
		// Collectors.toMap throws IllegalStateException if two loaded rows share an id.
		if (!ruleIdSet.isEmpty()) {
			proportionRuleMap = Stream.of(CAL_PROPORTION_DEMO_HELPER.loadDynamicObjectArray(new QFilter[] {new QFilter("id", "in", ruleIdSet)}))
					.collect(Collectors.toMap(r -> r.getLong("id"), r -> r));
		}
		// 3.人员值查询
		HRBaseServiceHelper personDataHelper = new HRBaseServiceHelper("hrcs_calpeoplevalue");
		// Loads every value row for the chosen items and persons, both rows with a subtag (section
		// values) and rows without one (plain values).
		DynamicObject[] personItemValues = personDataHelper.loadDynamicObjectArray(new QFilter[] {new QFilter("calitem.id", "in", calItemIds), new QFilter("person.id", "in", personIds)});
		// Groups only rows with a non-blank subtag by person; getCalAllParamVO reads these lists
		// to learn each person's sections. A person with several sectioned items appears once per
		// row, so a subtag can repeat in the list.
		Map<Long, List<DynamicObject>> subTags = Stream.of(personItemValues)
				.filter(dy -> StringUtils.isNotBlank(dy.getString("subtag")))
				.collect(Collectors.groupingBy(dy -> dy.getLong("person.id")));
		Map<String, CalItemVO> uniqueCodeCalItemMap = new HashMap<>(16);
		Map<String, AddSumVO> addSumMap = new HashMap<>();
		// 4.构建计算需要的数据
		for (DynamicObject rule : calRules) {
			DynamicObject customProportionRule = rule.getDynamicObject("customproportionrule");
			if (Objects.nonNull(customProportionRule)) {
				// The full rule object comes from the map loaded above, not from the entry itself.
				DynamicObject allRuleObj = proportionRuleMap.get(customProportionRule.getLong("id"));
				calUniqueCodeToProportionRule.put(rule.getString("calitem.uniquecode"), allRuleObj);
				long numeratorId = allRuleObj.getLong("numerator.id");
				long denominatorId = allRuleObj.getLong("denominator.id");
				// Each formula id is registered once, and its dependent function codes are
				// collected only the first time it is seen. Example: two items whose split rules
				// both use numerator 10 yield one FormulaVO for id 10.
				if (!proportionFormulaMap.containsKey(numeratorId)) {
					FormulaVO formulaVO = new FormulaVO();
					formulaVO.setName(allRuleObj.getString("numerator.name"));
					formulaVO.setExecuteCode(allRuleObj.getString("numerator.executeexp"));
					proportionFormulaMap.put(numeratorId, formulaVO);
					String dependentFunc = allRuleObj.getString("numerator.dependentfunc");
					if (HRStringUtils.isNotEmpty(dependentFunc)) {
						// The dependent function field holds function unique codes separated by
						// commas.
						functionUniqueCodes.addAll(Arrays.asList(dependentFunc.split(",")));
					}
				}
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
			DynamicObject formulaDyObj = rule.getDynamicObject("formula");
			if (Objects.nonNull(formulaDyObj)) {
				// A formula without executable text adds no FormulaVO, but its dependent functions
				// are still collected below.
				String executeExp = formulaDyObj.getString("executeexp");
				if (HRStringUtils.isNotEmpty(executeExp)) {
					String formulaName = formulaDyObj.getString("name");
					FormulaVO formulaVO = new FormulaVO();
					formulaVO.setName(formulaName);
					formulaVO.setExecuteCode(executeExp);
					calFormulaList.add(formulaVO);
				}
				String dependentFunc = formulaDyObj.getString("dependentfunc");
				if (HRStringUtils.isNotEmpty(dependentFunc)) {
					functionUniqueCodes.addAll(Arrays.asList(dependentFunc.split(",")));
				}
			}
			// computeIfAbsent keeps the first entry seen for a unique code; later entries with the
			// same code change nothing. Every item gets SUM as summary type and HALF_UP rounding.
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
			// The add-sum flag is compared as the text "true"; the items to sum are read as a
			// comma-separated list of unique codes.
			if ("true".equals(rule.getString("calitem.isaddsum"))) {
				addSumMap.computeIfAbsent(rule.getString("calitem.uniquecode"), k -> {
					AddSumVO addSumVO = new AddSumVO();
					addSumVO.setAddSumId(rule.getString("calitem.id"));
					addSumVO.setUniqueCode(rule.getString("calitem.uniquecode"));
					addSumVO.setAddSumItemUniqueCodeSet(new HashSet<>(Arrays.asList(rule.getString("calitem.addsumitems").split(","))));
					addSumVO.setAddSumType(AddSumTypeEnum.AFTER_CAL_SUM);
					return addSumVO;
				});
			}
		}
		// Function definitions are matched by unique code, and only name and expression are passed
		// on; codes with no matching row produce no FunctionVO.
		if (!CollectionUtils.isEmpty(functionUniqueCodes)) {
			HRBaseServiceHelper fucHelper = new HRBaseServiceHelper("hrcs_funcdefine");
			QFilter uniqueCodeFilter = new QFilter("uniquecode", "in", functionUniqueCodes);
			DynamicObject[] fucArray = fucHelper.query("id,name,funcexp", new QFilter[] {uniqueCodeFilter});
			for (DynamicObject fuc : fucArray) {
				functionVOList.add(new FunctionVO(fuc.getString("name"), fuc.getString("funcexp")));
			}
		}
		// 5.解析param
		CalAllParamVO paramVO = getCalAllParamVO(calUniqueCodeToProportionRule, personItemValues, uniqueCodeCalItemMap, subTags, addSumMap);
		// 6.解析公式
		FormulaParse formulaClassImpl = DefaultHRMPCalcService.getInstance().createClassImpl(null, calFormulaList, functionVOList);
		// 7.解析拆分公式
		FormulaParse calProportionImpl = DefaultHRMPCalcService.getInstance().createClassImpl(null, new ArrayList<>(proportionFormulaMap.values()), functionVOList);
		// 8.调用服务计算
		Map<String, CalResultDetailVO> cal = DefaultHRMPCalcService.getInstance().calc(formulaClassImpl, calProportionImpl, paramVO, personIds.stream().map(String::valueOf).collect(Collectors.toList()));
		// 9.保存值
		saveData(personIds, cal);
	}

	/**
	 * Deletes every existing result row of the given persons before saving, so a rerun replaces
	 * rows instead of adding more, and the delete happens even when nothing is saved afterwards.
	 * Each result key is split on "-" and its first part is the person id, for example "1001-x"
	 * gives 1001. Each result adds one summary row (caltype "1"); section rows (caltype "2") are
	 * collected in subMap.
	 */
	private static void saveData(List<Long> personIds, Map<String, CalResultDetailVO> cal) {
		QFilter personIdFilter = new QFilter("person.id","in",personIds);
		CAL_ITEM_LIST_DEMO_HELPER.deleteByFilter(new QFilter[] {personIdFilter});
		List<DynamicObject> saveData = Lists.newArrayListWithExpectedSize(cal.size());
		Map<String, DynamicObject> subMap = new HashMap<>();
		for (Map.Entry<String, CalResultDetailVO> entry : cal.entrySet()) {
			CalResultDetailVO value = entry.getValue();
			String personIdStr = entry.getKey().split("-")[0];
			DynamicObject sumValue = CAL_ITEM_LIST_DEMO_HELPER.generateEmptyDynamicObject();
			sumValue.set("caltype","1");
			sumValue.set("person", Long.valueOf(Long.parseLong(personIdStr)));
			sumValue.set("status","C");
			sumValue.set("enable","1");
			for (Map.Entry<String, CalResultVO> sumResult : value.getSumResultMap().entrySet()) {
				CalResultVO resultValue = sumResult.getValue();
				String propertyKey = "";
				// Only these three sum keys map to columns; any other key leaves propertyKey
				// empty, so no column is set, yet setSubDy still runs and still creates its
				// section rows without a value.
				switch (sumResult.getKey()){
					case "S_yearendbonuspayable":
						propertyKey = "yearendbonuspayable";
						break;
					case "S_taxamount":
						propertyKey = "taxamount";
						break;
					case "S_actualyearendbonus":
						propertyKey = "actualyearendbonus";
						break;
					default:
				}
				if(StringUtils.isNotBlank(propertyKey)) {
					sumValue.set(propertyKey,resultValue.getCalResultValue());
				}
				// Item and time section results share subMap, so results with the same prorate
				// detail id merge into one row.
				setSubDy(subMap, personIdStr, propertyKey, resultValue.getItemSubsectionResult());
				setSubDy(subMap, personIdStr, propertyKey, resultValue.getTimeSubsectionResult());

			}
			// Every add-sum entry writes the same three columns, so with several entries the last
			// one iterated wins.
			Set<Map.Entry<String, AddSumVO>> entries = value.getAddSumMap().entrySet();
			for (Map.Entry<String, AddSumVO> addSumVO : entries) {
				AddSumVO addSumValue = addSumVO.getValue();
				sumValue.set("originaladdsumresult",addSumValue.getOriginalValue());
				sumValue.set("currentaddsumresult",addSumValue.getCurrentCalValue());
				sumValue.set("totaladdsumresult",addSumValue.getTotalValue());
			}
			saveData.add(sumValue);
		}
		// Section rows are appended after all summary rows and saved in the same call.
		saveData.addAll(subMap.values());
		if(!CollectionUtils.isEmpty(saveData)){
			CAL_ITEM_LIST_DEMO_HELPER.save(saveData.toArray(new DynamicObject[0]));
		}
	}

	/**
	 * Creates one row per prorate detail id, reusing an existing row so that a row reached from
	 * several sum keys collects one column per key. Person, type, status and enable are set again
	 * on every visit. Recursion follows nested item section results only, not nested time results.
	 */
	private static void setSubDy(Map<String, DynamicObject> subMap, String personIdStr, String propertyKey, List<CalResultVO> subResultList) {
		for (CalResultVO itemResult : subResultList) {
			DynamicObject itemValue = subMap.get(itemResult.getItemProrateDetailId());
			if(Objects.isNull(itemValue)){
				itemValue = CAL_ITEM_LIST_DEMO_HELPER.generateEmptyDynamicObject();
				subMap.put(itemResult.getItemProrateDetailId(), itemValue);
			}
			itemValue.set("caltype","2");
			itemValue.set("person", Long.valueOf(Long.parseLong(personIdStr)));
			itemValue.set("status","C");
			itemValue.set("enable","1");
			if(StringUtils.isNotBlank(propertyKey)) {
				itemValue.set(propertyKey,itemResult.getCalResultValue());
			}
			if(!CollectionUtils.isEmpty(itemResult.getItemSubsectionResult())){
				setSubDy(subMap, personIdStr, propertyKey, itemResult.getItemSubsectionResult());
			}
		}
	}

	/**
	 * Builds every per-person map keyed by String.valueOf(personId): plain parameters, section
	 * parameters (subtag to unique code to value), split rules per item and section, sections per
	 * split formula id, and sections per item. Only persons with at least one value row get
	 * entries.
	 */
	private static CalAllParamVO getCalAllParamVO(Map<String, DynamicObject> calUniqueCodeToProportionRule, DynamicObject[] personItemValues,
                                                  Map<String, CalItemVO> uniqueCodeCalItemMap, Map<Long, List<DynamicObject>> subTags, Map<String, AddSumVO> addSumMap) {
		CalAllParamVO paramVO = new CalAllParamVO();
		Map<String, Map<String, List<String>>> paramIdToConvertSectionMap = new HashMap<>();
		Map<String, Map<String, Map<String, ProportionRuleVO>>> itemSectionProportionRuleMap = new HashMap<>();
		Map<String, Map<String, Map<String, Object>>> paramIdToSectionParamMap = new HashMap<>();
		Map<String, Map<String, Object>> paramIdToParamMap = new HashMap<>();
		Map<String, Map<String, List<String>>> itemSectionMap = new HashMap<>();
		Map<String, Map<String, AddSumVO>> paramIdAddSumMap = new HashMap<>();
		Set<Long> personIds = Sets.newHashSetWithExpectedSize(personItemValues.length);
		for (DynamicObject personItemValue : personItemValues) {
			long personId  = personItemValue.getLong("person.id");
			personIds.add(personId);
			// Empty containers are created for each person here, so the later get calls on these
			// maps find a map instead of null.
			itemSectionProportionRuleMap.computeIfAbsent(String.valueOf(personId),k -> new HashMap<>());
			paramIdToConvertSectionMap.computeIfAbsent(String.valueOf(personId),k -> new LinkedHashMap<>());
			paramIdToSectionParamMap.computeIfAbsent(String.valueOf(personId),k -> new LinkedHashMap<>());
			itemSectionMap.computeIfAbsent(String.valueOf(personId),k -> new HashMap<>());
			// Every person is given the same addSumMap instance, not a copy.
			paramIdAddSumMap.computeIfAbsent(String.valueOf(personId),k -> addSumMap);
			DynamicObject calItem = personItemValue.getDynamicObject("calitem");
			// When no item uses a proportion rule, only values without a subtag are copied, into the
			// flat parameters, and the section parameter maps stay empty.
			if (!CollectionUtils.isEmpty(calUniqueCodeToProportionRule)) {
				// Example: a row for person 7 with subtag "A", item "base", type "num" and value
				// "100" puts {"base": 100} under "A" in that person's section map.
				String subTag = personItemValue.getString("subtag");
				if (HRStringUtils.isNotEmpty(subTag)) {
					Map<String, Map<String, Object>> sectionParamMap = paramIdToSectionParamMap.get(String.valueOf(personId));
					sectionParamMap.computeIfAbsent(subTag,k -> new HashMap<>());
					sectionParamMap.computeIfPresent(subTag, (k, value) -> {
						value.put(calItem.getString("uniquecode"),
								convertValueByType(calItem.getString("datatype"), personItemValue.getString("calitemvalue")));
						return value;
					}) ;
				}
				else {
					// A value without a subtag is copied into every section of the person, so each
					// section formula can see it. A person without any section row has no list
					// here and gets no section values.
					List<DynamicObject> subTagObjs = subTags.getOrDefault(personId, new ArrayList<>());
					for (DynamicObject subTagObj : subTagObjs) {
						Map<String, Map<String, Object>> sectionParamMap = paramIdToSectionParamMap.get(String.valueOf(personId));
						sectionParamMap.computeIfAbsent(subTagObj.getString("subtag"),k -> new HashMap<>());
						sectionParamMap.computeIfPresent(subTagObj.getString("subtag"), (k, value) -> {
							value.put(calItem.getString("uniquecode"),
									convertValueByType(calItem.getString("datatype"), personItemValue.getString("calitemvalue")));
							return value;
						}) ;
					}
					
					// The plain value is also kept among the person's flat parameters.
					paramIdToParamMap.computeIfAbsent(String.valueOf(personId), k -> new HashMap<>());
					paramIdToParamMap.computeIfPresent(String.valueOf(personId), (k, value) -> {
						value.put(calItem.getString("uniquecode"), convertValueByType(calItem.getString("datatype"), personItemValue.getString("calitemvalue")));
						return value;
					});
				}
			}
			else if (HRStringUtils.isEmpty(personItemValue.getString("subtag"))) {
				paramIdToParamMap.computeIfAbsent(String.valueOf(personId), k -> new HashMap<>())
						.put(calItem.getString("uniquecode"), convertValueByType(calItem.getString("datatype"), personItemValue.getString("calitemvalue")));
			}
		}
		// For each item with a split rule, each person and each of that person's section rows, a
		// new ProportionRuleVO is built; a repeated subtag replaces the earlier VO with one of
		// equal content.
		for (Map.Entry<String, DynamicObject> entry : calUniqueCodeToProportionRule.entrySet()) {
			for (Long personId : personIds) {
				// A person with no section rows has no list here and gets no section rules.
				List<DynamicObject> subTagObjs = subTags.getOrDefault(personId, new ArrayList<>());
				for (DynamicObject subTagObj : subTagObjs) {
					Map<String, Map<String, ProportionRuleVO>> itemSectionProportionRule = itemSectionProportionRuleMap.get(String.valueOf(personId));
					itemSectionProportionRule.computeIfAbsent(entry.getKey(),k -> new LinkedHashMap<>());
					itemSectionProportionRule.computeIfPresent(entry.getKey(), (k, value) -> {
						ProportionRuleVO ruleVO = new ProportionRuleVO();
						ruleVO.setId(entry.getValue().getString("id"));
						ruleVO.setNumeratorId(entry.getValue().getLong("numerator.id"));
						ruleVO.setDenominatorId(entry.getValue().getLong("denominator.id"));
						ruleVO.setScale(entry.getValue().getInt("scale"));
						value.put(subTagObj.getString("subtag"),ruleVO);
						return value;
					});
					
					// Records, per numerator and per denominator formula id (as text), the
					// sections in which it must be evaluated; the contains check keeps each tag
					// once. Example: numerator 10 and section rows A, A, B give ["A", "B"].
					Map<String, List<String>> convertSectionTagMap = paramIdToConvertSectionMap.get(String.valueOf(personId));
					convertSectionTagMap.computeIfAbsent(entry.getValue().getString("numerator.id"),k->new ArrayList<>());
					convertSectionTagMap.computeIfPresent(entry.getValue().getString("numerator.id"), (k, value) -> {
						if (!value.contains(subTagObj.getString("subtag"))) {
							value.add(subTagObj.getString("subtag"));
						}
						return value;
					});
					convertSectionTagMap.computeIfAbsent(entry.getValue().getString("denominator.id"),k->new ArrayList<>());
					
					convertSectionTagMap.computeIfPresent(entry.getValue().getString("denominator.id"), (k, value) -> {
						if (!value.contains(subTagObj.getString("subtag"))) {
							value.add(subTagObj.getString("subtag"));
						}
						return value;
					});
					
					// Records the sections of each split item, deduplicated the same way;
					// computeIfPresent works because the person's map was created in the first
					// loop.
					itemSectionMap.computeIfPresent(String.valueOf(personId), (k, v) ->{
						v.computeIfAbsent(entry.getKey(),c->new ArrayList<>());
						v.computeIfPresent(entry.getKey(),(c,l)->{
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
	 * Returns null when either argument is empty. "num" and "amount" become BigDecimal, which
	 * throws NumberFormatException on non-numeric text; "int" becomes Integer; "boolean" is true
	 * only for "true" in any case; an unparsable date becomes null; unknown types keep the raw
	 * string.
	 */
	private static Object convertValueByType(String valueType, String value) {
		if (HRStringUtils.isEmpty(value) || HRStringUtils.isEmpty(valueType)) {
			return null;
		}
		switch (valueType) {
			case "num":
				return new BigDecimal(value);
			case "string":
				return value;
			case "boolean":
				return Boolean.parseBoolean(value);
			case "int":
				return Integer.valueOf(value);
			case "date":
				try {
					return HRDateTimeUtils.parseDate(value);
				}
				catch (ParseException e) {
					return null;
				}
			case "amount":
				return new BigDecimal(value);
			default:
				return value;
		}
	}
	/**
	 * Same as the five-argument form with no add-sum map.
	 */
	public static CalResultDetailVO calFormulaTest(DynamicObject formulaObj, Map<String, Object> params, Map<String, CalItemVO> uniqueCodeCalItemMap,
                                                   Map<String, Object> customParams) throws Exception {
		return calFormulaTest(formulaObj, params, uniqueCodeCalItemMap, customParams,null);
	}
	/**
	 * Runs one formula for one parameter set under the fixed id "test" and returns that entry of
	 * the result. The caller's params map is placed directly under that id. With no executable
	 * text the formula list is empty. Add-sum data is attached only when the map is non-empty,
	 * logging is switched on, no split formulas are passed, and any exception is rethrown
	 * unchanged.
	 */
	public static CalResultDetailVO calFormulaTest(DynamicObject formulaObj, Map<String, Object> params, Map<String, CalItemVO> uniqueCodeCalItemMap,
			Map<String, Object> customParams, Map<String, AddSumVO> addSumVOMap) throws Exception {
		String paramId = "test";
		String dependentFunc = formulaObj.getString("dependentfunc");
		List<FunctionVO> functionVOList = new ArrayList<>(10);
		getFunctionVos(dependentFunc, functionVOList);
		String dependentDg = formulaObj.getString("dependentdatagrade");
		Map<String, DataGradeVO> dataGradeVOMap = getDataGradeVos(dependentDg);
		List<FormulaVO> calFormulaList = new ArrayList<>(10);
		String executeExp = formulaObj.getString("executeexp");
		if (HRStringUtils.isNotEmpty(executeExp)) {
			String formulaName = formulaObj.getString("name");
			FormulaVO formulaVO = new FormulaVO();
			formulaVO.setName(formulaName);
			formulaVO.setExecuteCode(executeExp);
			calFormulaList.add(formulaVO);
		}

		CalAllParamVO paramVO = new CalAllParamVO();
		Map<String, Map<String, Object>> paramIdToParamMap = new HashMap<>(1);
		paramIdToParamMap.put(paramId, params);
		paramVO.setParamIdToParamMap(paramIdToParamMap);
		paramVO.setUniqueCodeCalItemMap(uniqueCodeCalItemMap);
		paramVO.setDataGradeVOMap(dataGradeVOMap);
		paramVO.setCustomCalItemMap(customParams);
		if(null != addSumVOMap && addSumVOMap.size() > 0){
			Map<String, Map<String, AddSumVO>> paramIdAddSumMap = new HashMap<>(1);
			paramIdAddSumMap.put(paramId,addSumVOMap);
			paramVO.setParamIdAddSumMap(paramIdAddSumMap);
		}
		paramVO.setOpenLog(true);
		AbsHRMPCalcService service = DefaultHRMPCalcService.getInstance();
		try {
			FormulaParse formulaClassImpl = service.createClassImpl(null, calFormulaList, functionVOList);
			Map<String, CalResultDetailVO> cal = service.calc(formulaClassImpl, null, paramVO, ImmutableList.of(paramId));
			return cal.get(paramId);
		}
		catch (Exception ex) {
			throw ex;
		}
	}
	/**
	 * Appends to the caller's list. Codes come from a comma-separated string with repeats dropped;
	 * nothing is queried when it is empty. This reads the hrcs_function entity including import
	 * codes, unlike CalByPersonId, which reads name and expression from hrcs_funcdefine.
	 */
	private static void getFunctionVos(String dependentFunc, List<FunctionVO> functionVOList) {
		Set<String> functionUniqueCodes = new HashSet<>(16);
		if (HRStringUtils.isNotEmpty(dependentFunc)) {
			functionUniqueCodes.addAll(Arrays.asList(dependentFunc.split(",")));
		}
		if (!CollectionUtils.isEmpty(functionUniqueCodes)) {
			HRBaseServiceHelper fucHelper = new HRBaseServiceHelper("hrcs_function");
			QFilter uniqueCodeFilter = new QFilter("uniquecode", "in", functionUniqueCodes);
			DynamicObject[] fucArray = fucHelper.query("id,name,funcexp,importentry.importcode", new QFilter[] {uniqueCodeFilter});
			for (DynamicObject fuc : fucArray) {
				functionVOList.add(FunctionVO.getFunctionVO(fuc));
			}
		}
	}

	/**
	 * The argument is the comma-separated data grade code list read from dependentdatagrade. An
	 * empty argument returns an empty map without a query; results are keyed by each VO's unique
	 * code, so a repeated code keeps the last row.
	 */
	private static Map<String, DataGradeVO> getDataGradeVos(String dependentFunc) {
		Map<String, DataGradeVO> dataGradeVOs = new HashMap<>(16);
		Set<String> dataGradeUniqueCodes = new HashSet<>(16);
		if (HRStringUtils.isNotEmpty(dependentFunc)) {
			dataGradeUniqueCodes.addAll(Arrays.asList(dependentFunc.split(",")));
		}
		if (!CollectionUtils.isEmpty(dataGradeUniqueCodes)) {
			HRBaseServiceHelper fucHelper = new HRBaseServiceHelper("hbp_datagrade_unittest");
			QFilter uniqueCodeFilter = new QFilter("uniquecode", "in", dataGradeUniqueCodes);
			DynamicObject[] fucArray = fucHelper.query("id,uniquecode,datagradeparam", new QFilter[] {uniqueCodeFilter});
			for (DynamicObject fuc : fucArray) {
				DataGradeVO dataGradeVO = DataGradeVO.getDataGradeVO(fuc);
				dataGradeVOs.put(dataGradeVO.getUniqueCode(), dataGradeVO);
			}
		}
		return dataGradeVOs;
	}
}
