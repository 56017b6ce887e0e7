package kd.hr.hbp.business.service.formula;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.hr.hbp.business.service.formula.entity.FormulaInfo;
import kd.hr.hbp.business.service.formula.entity.floatcontrol.SelectItem;
import kd.hr.hbp.business.service.formula.entity.item.CalItem;
import kd.hr.hbp.business.service.formula.entity.item.DataGradeItem;
import kd.hr.hbp.business.service.formula.entity.item.FunctionItem;
import kd.hr.hbp.business.service.formula.entity.item.ResultItem;
import kd.hr.hbp.business.service.formula.entity.item.TreeNodeItem;
import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.CalItemTypeEnum;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.hr.hbp.business.service.formula.helper.FormulaDataServiceHelper;
import kd.hr.hbp.business.service.formula.helper.FormulaReplaceHelper;
import kd.hr.hbp.business.service.formula.helper.FormulaSplitHelper;
import kd.hr.hbp.business.service.formula.utils.FormulaCacheUtils;
import kd.hr.hbp.business.service.formula.utils.FormulaListUtils;
import kd.hr.hbp.business.service.formula.utils.FormulaUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class FormulaParseService {

	private static final char NEWLINE = '\n';

	private static final String ENDINDEX = "endIndex";

	private static final String EXPRESSIONFLAG = "expression";

	// 表示数据分级计算项结果的标识
	private static final String DATA_GRADE_RESULT_FLAG = "dataGradeResult";

	private static final String CONDITION_EXP_PLACEHOLDER = "CONDITION_EXP_PLACEHOLDER_";

	// 变量合规性校验
	private static final String JAVA_VARIABLE_REGULAR = "^[\\u4e00-\\u9fa5_a-zA-Z0-9]+$";

	/**
	 * 解析公式，设置公式元数据数据
	 *
	 * @param formula 公式界面模型
	 * @return 公式的实体类数据
	 */
	public final FormulaInfo parseFormula(DynamicObject formula, long formulaId, IFormView view) {
		// Order matters: setup fills metadata maps and the result item, parse needs them, and
		// replaceToUniqueKey needs the parsed nodes.
		FormulaInfo formulaInfo = getFormulaInfo();
		setFormulaInfo(formula, formulaId, formulaInfo, view);
		parse(formulaInfo);
		FormulaReplaceHelper.replaceToUniqueKey(formulaInfo);
		return formulaInfo;
	}

	public final DynamicObject parseFormulaDy(DynamicObject formula, long formulaId,
			String bizAppNumber, List<TreeNodeItem> treeNodeItems,
			List<ResultItem> resultItems, List<TreeNodeItem> dataGradeItems, boolean isParseByUniqueCodeExp) {
		FormulaInfo formulaInfo = getFormulaInfo();
		setFormulaInfo(formula, formulaId, formulaInfo, bizAppNumber, treeNodeItems, resultItems, dataGradeItems, isParseByUniqueCodeExp);
		parse(formulaInfo);
		FormulaReplaceHelper.replaceToUniqueKey(formulaInfo);
		// Writes results back onto the same DynamicObject, which is then returned; the caller's
		// object is modified in place.
		setFormulaParseValue(formulaInfo, formula);
		return formula;
	}

	/**
	 * 设置公式必备的数据
	 * @param formula
	 * @param formulaId
	 * @param formulaInfo
	 * @param bizAppNumber
	 * @param treeNodeItems
	 * @param resultItems
	 * @param dataGradeItems
	 */
	private void setFormulaInfo(DynamicObject formula,
								long formulaId,
								FormulaInfo formulaInfo,
								String bizAppNumber,
								List<TreeNodeItem> treeNodeItems,
								List<ResultItem> resultItems,
								List<TreeNodeItem> dataGradeItems, boolean isParseByUniqueCodeExp) throws KDBizException {

		formulaInfo.setId(String.valueOf(formulaId));
		// 指定字段名称 处理元数据

		IDataEntityProperty property = formula.getDataEntityType().getProperties().get("resultitem");
		String resultItemPropertyName = property.getDisplayName().getLocaleValue();
		formulaInfo.setResultItemPropertyName(resultItemPropertyName);
		// Must run before the result item check below, which reads the result item map filled
		// here.
		setFormulaMapData(formulaInfo, bizAppNumber, treeNodeItems, resultItems, dataGradeItems);
		DynamicObject resultItemObj = formula.getDynamicObject("resultitem");
		if (Objects.isNull(resultItemObj)) {
			// %1$s为空，请选择指定的%1$s。
			throw new KDBizException(String.format(Locale.ROOT, ResManager.loadKDString("%1$s为空，请选择指定的%1$s。", "FormulaParseService_50", "hrmp-hbp-business", new Object[0]), resultItemPropertyName));
		}
		// The original expression is either rebuilt from the unique code expression or read as
		// stored; the rebuild needs fcMap, so setFormulaMapData must run before this.
		if (isParseByUniqueCodeExp) {
			// Reads getFcMap() after setFormulaMapData; if no function list was returned, this
			// depends on FormulaInfo's default map.
			formulaInfo.setOriginalCode(getOriginalExpByUniqueCodeExp(formula, formulaInfo, formulaInfo.getFcMap().values(), treeNodeItems, dataGradeItems));
		} else {
			formulaInfo.setOriginalCode(formula.getString("originalexp"));
		}
		String resultItemName = resultItemObj.getString("name");
		ResultItem item = new ResultItem();
		item.setName(resultItemName);
		item.setItemCategory(resultItemObj.getString("itemcategory"));
		item.setUniqueCode(resultItemObj.getString("uniquecode"));
		item.setDataType(DataTypeEnum.getDataType(resultItemObj.getString("datatype")));
		// Only the string "1" marks a proration item; any other value, including null, means a
		// normal result item.
		item.setCalProportionItem("1".equals(resultItemObj.getString("issubsectionitem")));

		item.setDataLength(resultItemObj.getInt("datalength"));
		item.setScale(resultItemObj.getInt("scale"));

		formulaInfo.setResultItem(item);
		formulaInfo.setProrateItemFormula(item.isCalProportionItem());
		Map<String, ResultItem> resultItemMap = formulaInfo.getResultItemMap();
		// The lookup key must be built by FormulaUtils.getItemMapKey exactly as when the map was
		// filled, or every lookup misses.
		ResultItem findResultItem = resultItemMap.get(FormulaUtils.getItemMapKey(item.getItemCategory(), resultItemName));

		// A missing result item is tolerated only for proration formulas; any other formula fails
		// when its result item is not in the available result item map.
		if (Objects.isNull(findResultItem) && !formulaInfo.isProrateItemFormula()) {
			String msg = ResManager.loadKDString("%1$s[%2$s]不可用，请检查审核状态或是否删除。", "FormulaParseService_0", "hrmp-hbp-business", new Object[0]);
			throw new KDBizException(String.format(Locale.ROOT, msg, resultItemPropertyName, resultItemName));
		}
	}

	/**
	 * 设置公式必备的数据
	 * @param formulaInfo
	 * @param bizAppNumber
	 * @param treeNodeItems
	 * @param resultItems
	 * @param dataGradeItems
	 */
	private void setFormulaMapData(FormulaInfo formulaInfo,
								   String bizAppNumber,
								   List<TreeNodeItem> treeNodeItems,
								   List<ResultItem> resultItems,
								   List<TreeNodeItem> dataGradeItems){
		// Collects item categories from every source that was loaded, so it holds only categories
		// of functions and items actually present.
		Set<String> itemCategorySet = Sets.newHashSetWithExpectedSize(16);

		// 初始化函数
		FormulaDataServiceHelper.getFuncList(bizAppNumber, null, null).ifPresent(funcList -> {
			// only calculation function
			formulaInfo.setFcMap(funcList.stream()
					.filter(func -> func instanceof FunctionItem)
					.map(func -> (FunctionItem) func)
					.collect(Collectors.toMap(func ->
							FormulaUtils.getItemMapKey(func.getItemCategory(), func.getName()), Function.identity(), (v1, v2) -> v2)));

			itemCategorySet.addAll(FormulaUtils.getItemCategorySet(funcList));
		});

		// Each source list is optional; when null or empty its map setter is not called and
		// FormulaInfo keeps whatever default it has.
		if(treeNodeItems != null && treeNodeItems.size() > 0) {
			Map<String, CalItem> calItemMap = treeNodeItems.stream()
					.filter(item -> item instanceof CalItem)
					.map(item -> (CalItem) item)
					.collect(Collectors.toMap(item -> FormulaUtils.getItemMapKey(item.getItemCategory(), item.getName()), Function.identity(), (v1, v2) -> v2));

			formulaInfo.setCalItemMap(calItemMap);
			formulaInfo.setEntityNumberBaseDataCalItemMap(calItemMap.values().stream()
					.filter(item -> HRStringUtils.isNotEmpty(item.getEntityNumber()))
					.filter(item -> CalItemTypeEnum.BASE_DATA == item.getItemType())
					.collect(Collectors.toMap(CalItem::getEntityNumber, Function.identity(), (item1, item2) -> item2)));
			formulaInfo.setEnumValueToCalItemMap(
					getEnumShowValueToCalItemMap(calItemMap.values()));
			itemCategorySet.addAll(FormulaUtils.getItemCategorySet(treeNodeItems));
		}

		if(dataGradeItems!= null && dataGradeItems.size() > 0) {
			formulaInfo.setDataGradeMap(dataGradeItems.stream()
					.filter(dataGrade -> dataGrade instanceof DataGradeItem)
					.map(dataGrade -> (DataGradeItem) dataGrade)
					.collect(Collectors.toMap(dataGrade -> FormulaUtils.getItemMapKey(dataGrade.getItemCategory(), dataGrade.getName()), Function.identity(), (v1, v2) -> v2)));

			itemCategorySet.addAll(FormulaUtils.getItemCategorySet(dataGradeItems));
		}

		if(resultItems != null && resultItems.size() > 0) {
			formulaInfo.setResultItemMap(resultItems.stream()
					.collect(Collectors.toMap(resultItem -> FormulaUtils.getItemMapKey(resultItem.getItemCategory(), resultItem.getName()), Function.identity(), (v1, v2) -> v2)));

			itemCategorySet.addAll(FormulaUtils.getItemCategorySet(resultItems));
		}

		formulaInfo.setItemCategorySet(itemCategorySet);
	}

	// 通过uniqueCodeExp转换成originalCodeExp
	private String getOriginalExpByUniqueCodeExp(DynamicObject formula, FormulaInfo formulaInfo, Collection<FunctionItem> functionItems, List<TreeNodeItem> treeNodeItems, List<TreeNodeItem> dataGradeItems) {
		// Splits the unique code expression into nodes, maps each unique code back to its display
		// name, then formats the result so it matches a hand-typed original expression.
		String uniqueCodeExp = formula.getString("uniquecodeexp");
		// 处理唯一识别code
		FormulaSplitHelper splitHelper = new FormulaSplitHelper();
		List<OriginalNode> splitNodes = splitHelper.getOriginalNodes(uniqueCodeExp, null);
		// 获取 唯一识别码表达式->原始表达式 的替换map
		Map<String, String> uniqueCodeDisplayNameMap = FormulaReplaceHelper.getUniqueCodeToDisplayNameMap(formula, functionItems, dataGradeItems, treeNodeItems);
		// 格式化转换后的原始表达式
		return FormulaFormatService.formatFormulaExp(FormulaReplaceHelper.transfer(splitNodes, uniqueCodeDisplayNameMap), formulaInfo);
	}

	/**
	 * 设置解析后的值
	 * @param formulaInfo
	 * @param formula
	 */
	private void setFormulaParseValue(FormulaInfo formulaInfo, DynamicObject formula){
		formula.set("executeexp", formulaInfo.getExecuteCode());
		formula.set("uniquecodeexp", formulaInfo.getUniqueKeyCode());
		// 设置原始code
		formula.set("originalexp", formulaInfo.getOriginalCode());
		// 将草稿标识置为false
		formula.set("isdraft", Boolean.FALSE);

		// 依赖数据，按逗号分隔
		formula.set("dependentfunc", FormulaListUtils.join(formulaInfo.getFcUniqueCodeSet(), ","));
		formula.set("dependentcalitem", FormulaListUtils.join(formulaInfo.getCalUniqueCodeKeyMap().keySet(), ","));
		formula.set("dependentcustitem", FormulaListUtils.join(formulaInfo.getCalCustomUniqueCodeSet(), ","));
		formula.set("dependentcalitemforfunc", FormulaListUtils.join(formulaInfo.getCalForFuncUniqueCodeKeyMap().keySet(), ","));
		formula.set("dependentcalitemfordg", FormulaListUtils.join(formulaInfo.getCalForDataGradeUniqueCodeKeyMap().keySet(), ","));
		formula.set("dependentdatagrade", FormulaListUtils.join(formulaInfo.getDataGradeUniqueCodeSet(), ","));
		formula.set("dependentbasedata", FormulaListUtils.join(formulaInfo.getBaseDataUniqueCodeSet(), ","));
		formula.set("dependentenum", FormulaListUtils.join(formulaInfo.getEnumUniqueCodeSet(), ","));

		// 指定结果计算项元数据数据
		formula.set("resultitemcategory", formulaInfo.getResultItem().getItemCategory());
		formula.set("resultitemuniquecode", formulaInfo.getResultItem().getUniqueCode());
		// getDataType must not return null here, or name() throws; result items with an unknown
		// datatype fail at save time.
		formula.set("resultitemdatatype", formulaInfo.getResultItem().getDataType().name());
		formula.set("resultitemdatalength", formulaInfo.getResultItem().getDataLength());
		formula.set("resultitemscale", formulaInfo.getResultItem().getScale());
	}

	/**
	 * 设置公式必备的数据
	 * @param formula
	 * @param formulaId
	 * @param formulaInfo
	 * @param view
	 * @throws KDBizException 计算项结果必录
	 */
	private void setFormulaInfo(DynamicObject formula,
								long formulaId,
								FormulaInfo formulaInfo,
								IFormView view) throws KDBizException {
		formulaInfo.setId(String.valueOf(formulaId));
		formulaInfo.setName( formula.getString("name"));
		// Assumes the view has a BasedataEdit control named resultitem; its display name is used
		// in error messages.
		BasedataEdit control = (BasedataEdit) view.getControl("resultitem");
		String resultItemPropertyName = control.getProperty().getDisplayName().getLocaleValue();
		formulaInfo.setResultItemPropertyName(resultItemPropertyName);
		formulaInfo.setOriginalCode(formula.getString("originalexp"));
		// 函数信息，从缓存获取
		formulaInfo.setFcMap(FormulaCacheUtils.getMapCustValueFromFormulaPageCache(view,
				"formula_fuc_map_cache_key", FunctionItem.class));
		formulaInfo.setDataGradeMap(FormulaCacheUtils.getMapCustValueFromFormulaPageCache(view,
				"formula_data_grade_map_cache_key", DataGradeItem.class));

		// Unlike the other overload, this map comes from the page cache and is used without a null
		// check.
		Map<String, CalItem> calItemMap = FormulaCacheUtils.getMapCustValueFromFormulaPageCache(view,"formula_cal_item_map_cache_key", CalItem.class);
		formulaInfo.setCalItemMap(calItemMap);
		formulaInfo.setEntityNumberBaseDataCalItemMap(calItemMap.values().stream()
				.filter(item -> HRStringUtils.isNotEmpty(item.getEntityNumber()))
				.filter(item -> CalItemTypeEnum.BASE_DATA == item.getItemType())
				.collect(Collectors.toMap(CalItem::getEntityNumber, Function.identity(), (item1, item2) -> item2)));
		formulaInfo.setEnumValueToCalItemMap(
				getEnumShowValueToCalItemMap(calItemMap.values()));
		// 结果计算项，从缓存获取
		formulaInfo.setResultItemMap(FormulaCacheUtils.getMapCustValueFromFormulaPageCache(view,"formula_result_item_map_cache_key", ResultItem.class));
		// Copied into a new HashSet so later changes to the FormulaInfo set do not touch the
		// cached list.
		formulaInfo.setItemCategorySet(new HashSet<>(FormulaCacheUtils.getListBaseValueFromFormulaPageCache(view,"formula_item_category_set_cache_key", String.class)));

		DynamicObject resultItemObj = formula.getDynamicObject("resultitem");
		if (Objects.isNull(resultItemObj)) {
			// %1$s为空，请选择指定的%1$s。
			throw new KDBizException(String
					.format(Locale.ROOT, ResManager.loadKDString("%1$s为空，请选择指定的%1$s。", "FormulaParseService_50", "hrmp-hbp-business"
							, new Object[0]), resultItemPropertyName));
		}

		String resultItemName = resultItemObj.getString("name");

		ResultItem item = new ResultItem();
		item.setName(resultItemName);
		item.setItemCategory(resultItemObj.getString("itemcategory"));
		item.setUniqueCode(resultItemObj.getString("uniquecode"));
		item.setDataType(DataTypeEnum.getDataType(resultItemObj.getString("datatype")));
		item.setCalProportionItem("1".equals(resultItemObj.getString("issubsectionitem")));

		item.setDataLength(resultItemObj.getInt("datalength"));
		item.setScale(resultItemObj.getInt("scale"));

		formulaInfo.setResultItem(item);

		// 处理比例分摊标准项，公式等
		formulaInfo.setProrateItemFormula(item.isCalProportionItem());
		// 比例分摊公式不校验结果项是否存在
		Map<String, ResultItem> resultItemMap = formulaInfo.getResultItemMap();
		ResultItem findResultItem = resultItemMap.get(FormulaUtils.getItemMapKey(item.getItemCategory(), resultItemName));

		// Same rule as the other overload: proration formulas skip the existence check, all others
		// must find the result item by category and name.
		if (Objects.isNull(findResultItem) && !formulaInfo.isProrateItemFormula()) {
			String msg = ResManager.loadKDString("%1$s[%2$s]不可用，请检查审核状态或是否删除。", "FormulaParseService_0"
					, "hrmp-hbp-business"
					, new Object[0]);
			throw new KDBizException(String.format(Locale.ROOT, msg, resultItemPropertyName, resultItemName));
		}
		// Called last so subclasses see a fully populated FormulaInfo, including the validated
		// result item.
		childSetFormulaInfo(formula, formulaInfo, view);
	}

	private Map<String, List<CalItem>> getEnumShowValueToCalItemMap(Collection<CalItem> calItems) {
		Map<String, List<CalItem>> map = Maps.newHashMapWithExpectedSize(16);
		if (calItems == null) {
			return map;
		}
		// Only ENUM items with both an entity number and a property field are looked up; others
		// are skipped silently rather than failing.
		List<CalItem> enumItems = calItems.stream()
				.filter(item -> CalItemTypeEnum.ENUM == item.getItemType())
				.filter(item -> HRStringUtils.isNotEmpty(item.getEntityNumber()))
				.filter(item -> HRStringUtils.isNotEmpty(item.getPropertyField())).collect(Collectors.toList());
		for (CalItem item : enumItems) {
			MainEntityType entityType = EntityMetadataCache.getDataEntityType(item.getEntityNumber());
			DynamicProperty property = entityType.getProperty(item.getPropertyField());
			if (property instanceof ComboProp) {
				ComboProp prop = (ComboProp) property;
				List<ValueMapItem> comboItems = prop.getComboItems();
				for (ValueMapItem valueMapItem : comboItems) {
					// Enum values are keyed by their localized display label, so the map depends
					// on the current user's locale.
					String showKey = SelectItem.getShowKey(valueMapItem.getName().getLocaleValue());
					map.putIfAbsent(showKey, new ArrayList<>(10));
					// putIfAbsent guarantees a list exists, so computeIfPresent always runs and
					// appends this item; several enum calc items sharing one display label all end
					// up in the same list.
					map.computeIfPresent(showKey, (value1, value2) -> {
						value2.add(item);
						return value2;
					});
				}
			} else {
				// Any ENUM calc item whose property is not a ComboProp aborts the whole parse, so
				// every enum item with an entity number and field must point at a combo field.
				throw new KDBizException(MessageFormat.format("{0} is not a enum field in metadata {1}", item.getPropertyField(), item.getEntityNumber()));
			}
		}
		return map;
	}

}
