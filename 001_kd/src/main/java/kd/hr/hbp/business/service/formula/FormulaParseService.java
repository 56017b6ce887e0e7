/*
 * Parses a formula's text into condition blocks and typed expressions, validates them and
 * generates Java source that evaluates the formula once per section key. parseFormula takes its
 * lookup maps from a form view's page cache, while parseFormulaDy builds them from lists and
 * writes the results back onto the record. Both fill a FormulaInfo. Then parse splits the text,
 * getConditionExpressionList groups the nodes, checkCondition validates the block structure, and
 * parseAndBuildExecuteExp emits code through transferExp, getExpression and getResultJavaCode.
 * FormulaInfo collects dependencies, temporary variables and keys along the way, so these steps
 * must run in this order.
 */
package kd.hr.hbp.business.service.formula;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;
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
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.formula.entity.FormulaInfo;
import kd.hr.hbp.business.service.formula.entity.expression.ArrayIndexExpression;
import kd.hr.hbp.business.service.formula.entity.expression.AssExpression;
import kd.hr.hbp.business.service.formula.entity.expression.BooleanExpression;
import kd.hr.hbp.business.service.formula.entity.expression.CalExpression;
import kd.hr.hbp.business.service.formula.entity.expression.ConditionExpression;
import kd.hr.hbp.business.service.formula.entity.expression.DataGradeExpression;
import kd.hr.hbp.business.service.formula.entity.expression.DataGradeResultExpression;
import kd.hr.hbp.business.service.formula.entity.expression.DateExpression;
import kd.hr.hbp.business.service.formula.entity.expression.DateTimeExpression;
import kd.hr.hbp.business.service.formula.entity.expression.ExitExpression;
import kd.hr.hbp.business.service.formula.entity.expression.ExportExpression;
import kd.hr.hbp.business.service.formula.entity.expression.Expression;
import kd.hr.hbp.business.service.formula.entity.expression.FunExpression;
import kd.hr.hbp.business.service.formula.entity.expression.IntExpression;
import kd.hr.hbp.business.service.formula.entity.expression.InvokeMethodExpression;
import kd.hr.hbp.business.service.formula.entity.expression.ItemExpression;
import kd.hr.hbp.business.service.formula.entity.expression.NullExpression;
import kd.hr.hbp.business.service.formula.entity.expression.NumExpression;
import kd.hr.hbp.business.service.formula.entity.expression.OperatorExpression;
import kd.hr.hbp.business.service.formula.entity.expression.ResultExpression;
import kd.hr.hbp.business.service.formula.entity.expression.SelectItemExpression;
import kd.hr.hbp.business.service.formula.entity.expression.StrExpression;
import kd.hr.hbp.business.service.formula.entity.floatcontrol.SelectItem;
import kd.hr.hbp.business.service.formula.entity.item.CalItem;
import kd.hr.hbp.business.service.formula.entity.item.DataGradeItem;
import kd.hr.hbp.business.service.formula.entity.item.FunctionItem;
import kd.hr.hbp.business.service.formula.entity.item.ParamItem;
import kd.hr.hbp.business.service.formula.entity.item.ResultItem;
import kd.hr.hbp.business.service.formula.entity.item.ReturnItem;
import kd.hr.hbp.business.service.formula.entity.item.TreeNodeItem;
import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.CalItemParamsEnum;
import kd.hr.hbp.business.service.formula.enums.CalItemTypeEnum;
import kd.hr.hbp.business.service.formula.enums.ConditionEnum;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.hr.hbp.business.service.formula.enums.ExpressionNodeTypeEnum;
import kd.hr.hbp.business.service.formula.enums.FormulaKeyEnum;
import kd.hr.hbp.business.service.formula.enums.InvokeMethodEnum;
import kd.hr.hbp.business.service.formula.enums.OperatorEnum;
import kd.hr.hbp.business.service.formula.helper.ExpressionParseHelper;
import kd.hr.hbp.business.service.formula.helper.FormulaDataServiceHelper;
import kd.hr.hbp.business.service.formula.helper.FormulaReplaceHelper;
import kd.hr.hbp.business.service.formula.helper.FormulaSplitHelper;
import kd.hr.hbp.business.service.formula.utils.FormulaCacheUtils;
import kd.hr.hbp.business.service.formula.utils.FormulaListUtils;
import kd.hr.hbp.business.service.formula.utils.FormulaUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.annotation.SdkPublic;

import org.jetbrains.annotations.NotNull;

/**
 * 公式解析
 * 公式解析服务类
 * <p>
 * 公式解析服务<br/>
 * </p>
 *
 */
@SdkPublic
public class FormulaParseService {

	private static final char NEWLINE = '\n';

	/**
	 * Same text as the map key under which getParamExpressionResultMap stores the index of the
	 * last node an argument consumed.
	 */
	private static final String ENDINDEX = "endIndex";

	/**
	 * Same text as the map key under which getParamExpressionResultMap stores the parsed argument
	 * expression.
	 */
	private static final String EXPRESSIONFLAG = "expression";

	// 表示数据分级计算项结果的标识
	private static final String DATA_GRADE_RESULT_FLAG = "dataGradeResult";

	/**
	 * Prefix of the marker nodes that getActualChildAndSetExpressions inserts for nested condition
	 * blocks. The numeric suffix is the block's position among the parent's nested blocks.
	 * isChildConditionKey recognises the marker and addChildConditionExpression decodes the
	 * suffix.
	 */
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
		// getFormulaInfo is protected, so a subclass can supply its own FormulaInfo type.
		// setFormulaInfo must come first because parse reads the original code, the lookup maps
		// and the item category set that it stores.
		FormulaInfo formulaInfo = getFormulaInfo();
		setFormulaInfo(formula, formulaId, formulaInfo, view);
		parse(formulaInfo);
		// Runs after parse, when the nodes carry the unique keys that parsing assigned.
		FormulaReplaceHelper.replaceToUniqueKey(formulaInfo);
		return formulaInfo;
	}

	/**
	 * Variant that takes the lookup lists directly instead of a form view. It writes the generated
	 * code, unique-code expression, original text and dependency lists onto the given
	 * DynamicObject and returns that same object. When isParseByUniqueCodeExp is true, the source
	 * text is rebuilt from the stored uniquecodeexp field instead of being read from originalexp.
	 */
	public final DynamicObject parseFormulaDy(DynamicObject formula, long formulaId,
			String bizAppNumber, List<TreeNodeItem> treeNodeItems,
			List<ResultItem> resultItems, List<TreeNodeItem> dataGradeItems, boolean isParseByUniqueCodeExp) {
		FormulaInfo formulaInfo = getFormulaInfo();
		setFormulaInfo(formula, formulaId, formulaInfo, bizAppNumber, treeNodeItems, resultItems, dataGradeItems, isParseByUniqueCodeExp);
		parse(formulaInfo);
		FormulaReplaceHelper.replaceToUniqueKey(formulaInfo);
		// Writes into the caller's formula object, so the return value is the argument itself.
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

		// Fills formulaInfo from the formula record and the supplied lists. It throws
		// KDBizException when resultitem is empty, or when the result item is not in resultItemMap
		// and the formula is not a proportion formula.
		formulaInfo.setId(String.valueOf(formulaId));
		formulaInfo.setName(formula.getString("name"));
		// 指定字段名称 处理元数据

		IDataEntityProperty property = formula.getDataEntityType().getProperties().get("resultitem");
		// The property's localized display name is stored so that every later error message names
		// the result field the way the form shows it.
		String resultItemPropertyName = property.getDisplayName().getLocaleValue();
		formulaInfo.setResultItemPropertyName(resultItemPropertyName);
		// Must run before the original text is rebuilt below, because
		// getOriginalExpByUniqueCodeExp reads the function map that this call fills.
		setFormulaMapData(formulaInfo, bizAppNumber, treeNodeItems, resultItems, dataGradeItems);
		DynamicObject resultItemObj = formula.getDynamicObject("resultitem");
		// The message template uses %1$s twice, so the single display-name argument fills both
		// places.
		if (Objects.isNull(resultItemObj)) {
			// %1$s为空，请选择指定的%1$s。
			throw new KDBizException(String.format(Locale.ROOT, ResManager.loadKDString("%1$s为空，请选择指定的%1$s。", "FormulaParseService_50", "hrmp-hbp-business", new Object[0]), resultItemPropertyName));
		}
		// With the flag set, the text comes from uniquecodeexp translated back to display names
		// and reformatted. Otherwise originalexp is used unchanged.
		if (isParseByUniqueCodeExp) {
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
		// Only the exact string "1" marks a proportion item; null or any other value gives false.
		item.setCalProportionItem("1".equals(resultItemObj.getString("issubsectionitem")));

		item.setDataLength(resultItemObj.getInt("datalength"));
		item.setScale(resultItemObj.getInt("scale"));

		formulaInfo.setResultItem(item);
		formulaInfo.setProrateItemFormula(item.isCalProportionItem());
		Map<String, ResultItem> resultItemMap = formulaInfo.getResultItemMap();
		// The lookup key is built with FormulaUtils.getItemMapKey from category and name, the same
		// form setFormulaMapData uses when it builds resultItemMap.
		ResultItem findResultItem = resultItemMap.get(FormulaUtils.getItemMapKey(item.getItemCategory(), resultItemName));

		// Proportion formulas skip this existence check, so their result item need not be among
		// the supplied result items.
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
		// Collects the item categories of all supplied functions, calculation items, data grades
		// and result items; parse later hands this set to FormulaSplitHelper when splitting the
		// text. A null or empty list leaves its map on FormulaInfo unset here.
		Set<String> itemCategorySet = Sets.newHashSetWithExpectedSize(16);

		// 初始化函数
		FormulaDataServiceHelper.getFuncList(bizAppNumber, null, null).ifPresent(funcList -> {
			// only calculation function
			formulaInfo.setFcMap(funcList.stream()
					.filter(func -> func instanceof FunctionItem)
					.map(func -> (FunctionItem) func)
					.collect(Collectors.toMap(func ->
							FormulaUtils.getItemMapKey(func.getItemCategory(), func.getName()), Function.identity(), (v1, v2) -> v2)));

			// Runs only when getFuncList yields a list. fcMap above keeps only FunctionItem
			// entries, keyed by category plus name, and on a duplicate key the later entry wins.
			itemCategorySet.addAll(FormulaUtils.getItemCategorySet(funcList));
		});

		if(treeNodeItems != null && treeNodeItems.size() > 0) {
			// Only the CalItem entries of treeNodeItems are kept; when two share a
			// category-plus-name key, the last one is kept.
			Map<String, CalItem> calItemMap = treeNodeItems.stream()
					.filter(item -> item instanceof CalItem)
					.map(item -> (CalItem) item)
					.collect(Collectors.toMap(item -> FormulaUtils.getItemMapKey(item.getItemCategory(), item.getName()), Function.identity(), (v1, v2) -> v2));

			formulaInfo.setCalItemMap(calItemMap);
			// Secondary index from entity number to the base-data item that uses it. Items without
			// an entity number or of another type are left out, and when two items share an entity
			// number the later one wins.
			formulaInfo.setEntityNumberBaseDataCalItemMap(calItemMap.values().stream()
					.filter(item -> HRStringUtils.isNotEmpty(item.getEntityNumber()))
					.filter(item -> CalItemTypeEnum.BASE_DATA == item.getItemType())
					.collect(Collectors.toMap(CalItem::getEntityNumber, Function.identity(), (item1, item2) -> item2)));
			// Built from the same items so that string literals can later be matched to enum
			// options; see getEnumShowValueToCalItemMap.
			formulaInfo.setEnumValueToCalItemMap(
					getEnumShowValueToCalItemMap(calItemMap.values()));
			itemCategorySet.addAll(FormulaUtils.getItemCategorySet(treeNodeItems));
		}

		// Only DataGradeItem entries are kept, keyed like the other maps by category plus name.
		if(dataGradeItems!= null && dataGradeItems.size() > 0) {
			formulaInfo.setDataGradeMap(dataGradeItems.stream()
					.filter(dataGrade -> dataGrade instanceof DataGradeItem)
					.map(dataGrade -> (DataGradeItem) dataGrade)
					.collect(Collectors.toMap(dataGrade -> FormulaUtils.getItemMapKey(dataGrade.getItemCategory(), dataGrade.getName()), Function.identity(), (v1, v2) -> v2)));

			itemCategorySet.addAll(FormulaUtils.getItemCategorySet(dataGradeItems));
		}

		// Result items are keyed by category plus name; setFormulaInfo looks the chosen result
		// item up in this map.
		if(resultItems != null && resultItems.size() > 0) {
			formulaInfo.setResultItemMap(resultItems.stream()
					.collect(Collectors.toMap(resultItem -> FormulaUtils.getItemMapKey(resultItem.getItemCategory(), resultItem.getName()), Function.identity(), (v1, v2) -> v2)));

			itemCategorySet.addAll(FormulaUtils.getItemCategorySet(resultItems));
		}

		// Set even when empty, so parse always receives a non-null category set from this path.
		formulaInfo.setItemCategorySet(itemCategorySet);
	}

	// 通过uniqueCodeExp转换成originalCodeExp
	private String getOriginalExpByUniqueCodeExp(DynamicObject formula, FormulaInfo formulaInfo, Collection<FunctionItem> functionItems, List<TreeNodeItem> treeNodeItems, List<TreeNodeItem> dataGradeItems) {
		// The unique-code text is split with an empty category set. Every unique code is then
		// replaced by its display name from a map built over functions, data grades and tree
		// items, and the joined text is reformatted against formulaInfo.
		String uniqueCodeExp = formula.getString("uniquecodeexp");
		// 处理唯一识别code
		FormulaSplitHelper splitHelper = new FormulaSplitHelper();
		List<OriginalNode> splitNodes = splitHelper.getOriginalNodes(uniqueCodeExp, new HashSet<>());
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
		// Each field mirrors a FormulaInfo value produced by parse: the generated Java code, the
		// text keyed by unique codes, and the display-name text.
		formula.set("executeexp", formulaInfo.getExecuteCode());
		formula.set("uniquecodeexp", formulaInfo.getUniqueKeyCode());
		// 设置原始code
		formula.set("originalexp", formulaInfo.getOriginalCode());
		// 将草稿标识置为false
		formula.set("isdraft", Boolean.FALSE);

		// 依赖数据，按逗号分隔
		formula.set("dependentfunc", FormulaListUtils.join(formulaInfo.getFcUniqueCodeSet(), ","));
		// Dependency fields store comma-joined unique codes; for the cal-item maps only the keys
		// are stored.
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
		// The data type is saved as the enum constant's name.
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
		// Form-view variant. The lookup maps come from the view's page cache under fixed cache
		// keys, so the form must have stored them before this runs. The result item property name
		// comes from the resultitem control, which must be a BasedataEdit for the cast below to
		// succeed.
		formulaInfo.setId(String.valueOf(formulaId));
		formulaInfo.setName( formula.getString("name"));
		BasedataEdit control = (BasedataEdit) view.getControl("resultitem");
		String resultItemPropertyName = control.getProperty().getDisplayName().getLocaleValue();
		formulaInfo.setResultItemPropertyName(resultItemPropertyName);
		// This variant always uses originalexp; only parseFormulaDy offers the unique-code
		// reconstruction.
		formulaInfo.setOriginalCode(formula.getString("originalexp"));
		// 函数信息，从缓存获取
		formulaInfo.setFcMap(FormulaCacheUtils.getMapCustValueFromFormulaPageCache(view,
				"formula_fuc_map_cache_key", FunctionItem.class));
		// Functions, data grades, calculation items, result items and item categories are each
		// read from their own page-cache key on the view.
		formulaInfo.setDataGradeMap(FormulaCacheUtils.getMapCustValueFromFormulaPageCache(view,
				"formula_data_grade_map_cache_key", DataGradeItem.class));

		Map<String, CalItem> calItemMap = FormulaCacheUtils.getMapCustValueFromFormulaPageCache(view,"formula_cal_item_map_cache_key", CalItem.class);
		formulaInfo.setCalItemMap(calItemMap);
		// Same base-data and enum indexes as in setFormulaMapData, built here from the cached
		// calculation items.
		formulaInfo.setEntityNumberBaseDataCalItemMap(calItemMap.values().stream()
				.filter(item -> HRStringUtils.isNotEmpty(item.getEntityNumber()))
				.filter(item -> CalItemTypeEnum.BASE_DATA == item.getItemType())
				.collect(Collectors.toMap(CalItem::getEntityNumber, Function.identity(), (item1, item2) -> item2)));
		formulaInfo.setEnumValueToCalItemMap(
				getEnumShowValueToCalItemMap(calItemMap.values()));
		// 结果计算项，从缓存获取
		formulaInfo.setResultItemMap(FormulaCacheUtils.getMapCustValueFromFormulaPageCache(view,"formula_result_item_map_cache_key", ResultItem.class));
		// The categories are cached as a list and turned into a set here, so duplicates collapse.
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
		// Any failure in these checks happens before the subclass hook below runs.
		ResultItem findResultItem = resultItemMap.get(FormulaUtils.getItemMapKey(item.getItemCategory(), resultItemName));

		if (Objects.isNull(findResultItem) && !formulaInfo.isProrateItemFormula()) {
			String msg = ResManager.loadKDString("%1$s[%2$s]不可用，请检查审核状态或是否删除。", "FormulaParseService_0"
					, "hrmp-hbp-business"
					, new Object[0]);
			throw new KDBizException(String.format(Locale.ROOT, msg, resultItemPropertyName, resultItemName));
		}
		// Hook for subclasses, called last, after the result item has been checked; the base
		// implementation does nothing.
		childSetFormulaInfo(formula, formulaInfo, view);
	}

	/**
	 * Maps each enum option's show key to every ENUM calculation item whose combo field offers
	 * that option. For example, if two items both use a combo with an option named A,
	 * SelectItem.getShowKey of A maps to a list holding both items. Items without an entity number
	 * or property field are skipped, and a property that is not a ComboProp raises KDBizException.
	 */
	private Map<String, List<CalItem>> getEnumShowValueToCalItemMap(Collection<CalItem> calItems) {
		Map<String, List<CalItem>> map = Maps.newHashMapWithExpectedSize(16);
		// A null collection yields an empty map rather than an exception.
		if (calItems == null) {
			return map;
		}
		List<CalItem> enumItems = calItems.stream()
				.filter(item -> CalItemTypeEnum.ENUM == item.getItemType())
				.filter(item -> HRStringUtils.isNotEmpty(item.getEntityNumber()))
				.filter(item -> HRStringUtils.isNotEmpty(item.getPropertyField())).collect(Collectors.toList());
		for (CalItem item : enumItems) {
			// The metadata is looked up per item through EntityMetadataCache; getProperty must
			// return a combo property for the item to be accepted.
			MainEntityType entityType = EntityMetadataCache.getDataEntityType(item.getEntityNumber());
			DynamicProperty property = entityType.getProperty(item.getPropertyField());
			if (property instanceof ComboProp) {
				ComboProp prop = (ComboProp) property;
				List<ValueMapItem> comboItems = prop.getComboItems();
				for (ValueMapItem valueMapItem : comboItems) {
					// Only the localized option name is indexed here, not the stored option value.
					String showKey = SelectItem.getShowKey(valueMapItem.getName().getLocaleValue());
					// putIfAbsent followed by computeIfPresent appends the item to the list for
					// this key. If one combo has two options with the same show key, the item is
					// appended once for each.
					map.putIfAbsent(showKey, new ArrayList<>(10));
					map.computeIfPresent(showKey, (value1, value2) -> {
						value2.add(item);
						return value2;
					});
				}
			} else {
				throw new KDBizException(MessageFormat.format("{0} is not a enum field in metadata {1}", item.getPropertyField(), item.getEntityNumber()));
			}
		}
		return map;
	}

    /**
     * 语法树
     *
     * @param nodes    表达式
     * @param isRoot   是否是根节点
     * @return 表达式
     */
    private List<ConditionExpression> getConditionExpressionList(List<OriginalNode> nodes, boolean isRoot) {
        // Groups a flat node list into condition blocks. Each IF, ELSEIF, WHILE, THEN, ELSE, ENDIF
        // or END_WHILE node opens a ConditionExpression whose expressions are the nodes that
        // follow it; other nodes go to a block with a null node. THEN and ELSE recurse over the
        // rest of the list. complex counts the open IF and WHILE blocks, so a nested call stops at
        // the first ELSEIF, ELSE, THEN, ENDIF or END_WHILE that belongs to its caller.
        int complex = 0;
        List<ConditionExpression> expressionList = new ArrayList<>(10);
        Map<String, ConditionEnum> conditionKeyMap = FormulaUtils.getConditionMap();
        // The current block starts as a statement group with no condition node; nodes before the
        // first keyword collect here.
        ConditionExpression conditionExpression = new ConditionExpression(null);
        for(int nodesIndex=0; nodesIndex<nodes.size();){
            OriginalNode node=nodes.get(nodesIndex);
            // A null lookup means the node is an ordinary token, not a condition keyword.
            ConditionEnum conditionEnum = conditionKeyMap.get(node.getNodeText());
            if (null != conditionEnum) {
                boolean conditionIsEndIFOrEndWhileOrElseIF = ConditionEnum.ENDIF == conditionEnum
                        || ConditionEnum.END_WHILE == conditionEnum || ConditionEnum.ELSEIF == conditionEnum;
                if (conditionIsEndIFOrEndWhileOrElseIF) {
                    // Flushes the pending group only when it has content and no condition node. A
                    // keyword block was already added to the list when it was created, so adding
                    // it again would duplicate it.
                    if(!(CollectionUtils.isEmpty(conditionExpression.getExpressions()) || Objects.nonNull(conditionExpression.getNode()))){
                        expressionList.add(conditionExpression);
                    }
                    // In a nested call with no open IF or WHILE of its own, this keyword closes
                    // the caller's THEN or ELSE body. The call stops here and leaves the keyword
                    // for the caller, which resumes at this node.
                    if(complex==0 && !isRoot){
                        break;
                    }
                    // ENDIF, END_WHILE and ELSEIF each become their own block; ELSEIF then
                    // collects its condition tokens the way IF does.
                    conditionExpression = new ConditionExpression(node);
                    conditionExpression.setConditionEnum(conditionEnum);
                    expressionList.add(conditionExpression);
                    // After an end keyword, the following tokens start a fresh group with no
                    // condition node, and the count of open blocks drops by one.
                    boolean conditionIsComplexEnd = ConditionEnum.ENDIF == conditionEnum || ConditionEnum.END_WHILE == conditionEnum;
                    if (conditionIsComplexEnd) {
                        conditionExpression = new ConditionExpression(null);
                        // 遇到 endif 或者 endwhile 代表是复杂 if 条件，遇到 else 或者 then 不代表是复杂 if 条件
                        complex--;
                    }
                    nodesIndex++;
                    continue;
                }else if (ConditionEnum.THEN == conditionEnum || ConditionEnum.ELSE == conditionEnum) {
                    if(!(CollectionUtils.isEmpty(conditionExpression.getExpressions()) || Objects.nonNull(conditionExpression.getNode()))){
                        expressionList.add(conditionExpression);
                    }
                    // A THEN or ELSE at depth zero in a nested call also belongs to the caller,
                    // for example the ELSE that ends the THEN body being parsed.
                    if(complex==0 && !isRoot){
                        break;
                    }
                    // The body is parsed from the node after THEN or ELSE up to wherever the
                    // nested call stops.
                    List<OriginalNode> childNodes =nodes.stream().skip(nodesIndex+1).collect(Collectors.toList());
                    conditionExpression = new ConditionExpression(node);
                    conditionExpression.setConditionEnum(conditionEnum);
                    // Worked example for "if a > 1 then result = 2 endif". At THEN (index 4) the
                    // child call gets result, =, 2, endif; it groups the three tokens and stops at
                    // endif. The skip count is 3 expression nodes plus 0 child keyword nodes plus
                    // 1 for THEN, so nodesIndex moves from 4 to 8, the endif, which this level
                    // then handles.
                    List<ConditionExpression> childConditions =getConditionExpressionList(childNodes, false);
                    // 跳过子条件已处理的节点
                    nodesIndex+=getExpressionNodesCount(childConditions)+getCurrentConditionExpressionNodesCount(childConditions)+1;
                    // Statements of the body move into the THEN or ELSE block itself, while nested
                    // keyword blocks stay as children referenced through marker nodes.
                    conditionExpression.setChildConditionExpressions(getActualChildAndSetExpressions(conditionExpression,childConditions));
                    expressionList.add(conditionExpression);
                    continue;
                }else{
                    // Same flush rule as above, applied before a new keyword block starts.
                    if (!(CollectionUtils.isEmpty(conditionExpression.getExpressions()) || Objects.nonNull(conditionExpression.getNode()))){
                        expressionList.add(conditionExpression);
                    }
                    // Only IF and WHILE open a level; other keywords reaching here do not change
                    // the count.
                    boolean conditionIsComplexStart = ConditionEnum.IF == conditionEnum || ConditionEnum.WHILE == conditionEnum;
                    if (conditionIsComplexStart){
                        complex++;
                    }
                    conditionExpression = new ConditionExpression(node);
                    conditionExpression.setConditionEnum(conditionEnum);
                    expressionList.add(conditionExpression);
                }
            }else {
                // Tokens go to whichever block is current: a keyword block's condition or body, or
                // the pending statement group.
                conditionExpression.addExpression(node);
            }
            // Any block containing the result keyword is flagged, which later makes string and
            // date literals in it take their type from the result item.
            if(isResultKey(node.getNodeText())){
                conditionExpression.setIsResult(Boolean.TRUE);
            }
            nodesIndex++;
        }
        // 外层聚合剩余节点
        boolean isOutermostAndExpIsNotEmpty = isRoot && !(CollectionUtils.isEmpty(conditionExpression.getExpressions()) || Objects.nonNull(conditionExpression.getNode()));
        // Only the outermost call keeps trailing statements. A nested call that runs to the end of
        // the list without meeting a closing keyword does not add its last group.
        if(isOutermostAndExpIsNotEmpty){
            expressionList.add(conditionExpression);
        }
        return expressionList;
    }

    /**
     * Counts the tokens held by these blocks and, recursively, by their children. Marker nodes in
     * a nested body are counted too. Each marker stands for one nested keyword node that
     * getCurrentConditionExpressionNodesCount only counts at the top level, so the total matches
     * the tokens the nested call consumed.
     */
    private int getExpressionNodesCount(List<ConditionExpression> conditionExpressions){
        if(CollectionUtils.isEmpty(conditionExpressions)){
            return 0;
        }
        int count=conditionExpressions.stream().filter(exp -> !CollectionUtils.isEmpty(exp.getChildConditionExpressions())).mapToInt(exp->getExpressionNodesCount(exp.getChildConditionExpressions())).sum();
        return count+conditionExpressions.stream().mapToInt(exp->exp.getExpressions().size()).sum();
    }



    /**
     * Counts the blocks that carry a keyword node, which is one per keyword token at this level;
     * null-node statement groups add nothing.
     */
    private int getCurrentConditionExpressionNodesCount(List<ConditionExpression> conditionExpressions){
        if(CollectionUtils.isEmpty(conditionExpressions)){
            return 0;
        }
        return (int) conditionExpressions.stream().filter(exp->Objects.nonNull(exp.getNode())).count();
    }




    /**
     * Folds a THEN or ELSE body into its block. Statement groups without a keyword node are merged
     * into the parent's expressions. Each keyword block is replaced by a marker node named with
     * the prefix and a running number. The returned list holds only the keyword blocks, so marker
     * n names element n of it, which addChildConditionExpression relies on.
     */
    private List<ConditionExpression> getActualChildAndSetExpressions(ConditionExpression parentConditionExp, List<ConditionExpression> childConditionExpressions) {
        if (CollectionUtils.isEmpty(childConditionExpressions)) {
            return childConditionExpressions;
        }
        // 全局占位节点标号
        int index = 0;
        for (ConditionExpression childExp : childConditionExpressions) {
            // 外层 then||else 判断公共语句，仅作树结构使用
            if (Objects.isNull(childExp.getNode())) {
                // Plain statements of the body need no separate block; they become part of the
                // THEN or ELSE block's own token list.
                childExp.getExpressions().forEach(parentConditionExp::addExpression);
                continue;
            }
           // 非公共语句
            OriginalNode node = new OriginalNode();
            // index counts keyword blocks only and skips merged groups, so the numbers stay
            // aligned with the filtered list returned below.
            node.setNodeText("CONDITION_EXP_PLACEHOLDER_" + index);
            parentConditionExp.addExpression(node);
            index++;
        }
        return childConditionExpressions.stream().filter(childExp -> Objects.nonNull(childExp.getNode())).collect(Collectors.toList());
    }


    /**
     * 处理子语句
     *
     * @param conditionExpression 已处理的 expression
     * @param nodes               剩余待处理的节点
     * @return 子语句 expression
     */
    public List<Expression> getExpression(ConditionExpression conditionExpression, List<OriginalNode> nodes, FormulaInfo formula) {
        // Turns one statement's tokens into expressions. Each branch consumes one or more nodes
        // through LoopIndex and advances its cursor. The order of the tests decides how a name
        // that matches several kinds is read: function first, then data grade, custom item,
        // calculation item and temporary variable. Operand-like expressions collect in one shared
        // list, while each nested condition marker becomes its own single-element list in
        // expressionLists.
        List<List<Expression>> expressionLists = new ArrayList<>(10);
        // The scan state lives in a LoopIndex starting at node 0; see that class for the cursor,
        // bracket counts and adjacency state.
        LoopIndex loopIndex = new LoopIndex(nodes, 0);
        while (loopIndex.getCurrIndex() < loopIndex.getLen()) {
            OriginalNode node = loopIndex.getOriginalNode();

            // Hook that lets a subclass inspect every node before it is classified; the base
            // version does nothing.
            checkDetailNode(node, nodes, loopIndex.getSubExpList(), formula);

            if (FormulaUtils.isFunction(formula, node.getNodeText())) {
                // 判断是否是 内置函数
                addFunctionExpression(nodes, formula, null, loopIndex);
            }else if (FormulaUtils.isDataGrade(formula, node.getNodeText())) {
                // 判断是否是 机构下特殊管理层级
                addDataGradeExpression(nodes, formula, null, loopIndex);
            } else if (FormulaUtils.isCalCustomItem(formula, node.getNodeText())) {
                // 判断是否是 自定义计算项
                addCalCustomExpression(formula, null, CalItemParamsEnum.COMMON, loopIndex);
            } else if (FormulaUtils.isCalItem(formula, node.getNodeText())) {
                // 判断是否是 计算项
                addCalExpression(formula, null, CalItemParamsEnum.COMMON, loopIndex);
            } else if (FormulaUtils.isTempVariable(formula, node.getNodeText())) {
                // 判断是否是 临时变量
                addTempVariableExpression(formula, null, loopIndex, node);
            } else if (FormulaUtils.isInvokeMethod(node.getNodeText())) {
                // 判断是否是 包含 . 的语句
                addInvokeMethodExpression(null, loopIndex, node);
            } else if (FormulaUtils.isDate(node.getNodeText())) {
                // The block's isResult flag makes the literal take the result item's date type;
                // without a block the flag is false.
                boolean isResult = Objects.nonNull(conditionExpression) && conditionExpression.getIsResult();
                // 日期数据类型处理 (包括普通文字)
                Expression dateOrStrExpression = getDateOrStrExpression(nodes, formula, loopIndex.currIndex, loopIndex.subExpList, null, isResult);
                addSimpleNotOperatorExpression(null, loopIndex, node, dateOrStrExpression);
            } else if (FormulaUtils.isString(node.getNodeText())) {
                boolean isResult = Objects.nonNull(conditionExpression) && conditionExpression.getIsResult();
                // 字符串处理 (下拉选择项|普通文字)
                Expression selectOrStrExpression = getSelectOrStrExpression(nodes, formula, loopIndex.currIndex, null, null, isResult);
                addSimpleNotOperatorExpression(null, loopIndex, node, selectOrStrExpression);
            } else if (FormulaUtils.isOperation(node.getNodeText()) && !isAssignmentKey(node.getNodeText())) {
                // 添加四则运算符
                addSimpleOperatorExpression(formula, conditionExpression, null, loopIndex, node);
            } else if (FormulaUtils.isInteger(node.getNodeText())) {
                //  判断是否是 数字
                //  整形
                // 验证整型是否获取到值的合法性
                checkIntegerValue(loopIndex.getCurrIndex(), nodes, node);
                // checkIntegerValue has already range-checked the literal, taking a preceding
                // minus sign into account.
                addSimpleNotOperatorExpression(null, loopIndex, node, new IntExpression(node));
            } else if (FormulaUtils.isNumber(node.getNodeText())) {
                //  浮点型
                addSimpleNotOperatorExpression(null, loopIndex, node, new NumExpression(node));
            } else if (FormulaUtils.isBoolean(node.getNodeText())) {
                //  布尔型
                addSimpleNotOperatorExpression(null, loopIndex, node, new BooleanExpression(node));
            } else if(isChildConditionKey(node.getNodeText())){
                // Each marker node hands over the nested condition block it names and keeps it
                // apart from the flat expression list.
                addChildConditionExpression(conditionExpression, expressionLists, loopIndex, node);
            } else if (FormulaUtils.isExit(node.getNodeText())) {
                // 判断是否是 exit 关键字
                addSimpleNotOperatorExpression(null, loopIndex, node, new ExitExpression(node));
            } else if (FormulaUtils.isNullType(node.getNodeText())) {
                //  判断是否是 Null 关键字
                addSimpleNotOperatorExpression(null, loopIndex, node, new NullExpression(node));
            } else if (isExportKey(node.getNodeText())) {
                // 判断是否为 export 导出语句
                addExportExpression(nodes, formula, loopIndex);
            } else if (FormulaUtils.isDataType(node.getNodeText())) {
                // A data type keyword adds no expression; it is remembered so that the following =
                // becomes an assignment.
                addDataTypeExpression(nodes, formula, loopIndex, node);
            } else if(!FormulaUtils.isArrayIndex(node, formula)){
                String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，存在未定义的关键字[{2}]。",
                        "FormulaParseService_1", "hrmp-hbp-business",
                        new Object[0]);
                throw new KDBizException(MessageFormat.format(errorMsg, node.getLineIndex() + 1, node.getStartColumnIndex() + 1, node.getNodeText()));
            }else{
                // 判断是否是数组下标，这里仅作拼接处理
                addArrayExpression(loopIndex, node);
            }
            // 当前语句即将处理结束，
            // 续上当前复杂 if 的联合计算项语句集合
            if (loopIndex.getCurrIndex() == loopIndex.getLen() && loopIndex.getSubExpList().size() > 0) {
                // Added only when the cursor reaches the end, so all non-condition expressions of
                // the statement end up in one list, placed after any nested condition blocks met
                // during the scan.
                expressionLists.add(loopIndex.getSubExpList());
            }

        }
        // Single-element lists are unwrapped and longer ones are wrapped in a CalExpression.
        return addCalExpressionAndReturnCommonList(expressionLists);
    }

    /**
     * 下拉框类型 或者 文本类型
     *
     * @param nodes            上下文
     * @param formula          计算公式
     * @param currentIndex     当前遍历的字符串的游标位置，角标从 0 开始
     * @param entityNode       如果是被赋值的语句，则字符串一定是某个选择框的，可直接拿到被赋值的语句
     * @param complexNode      如果是复杂字符串，会进行数据的合并
     * @param isResult         是否是结果的赋值语句
     * @return 是 下拉框则返回 SelectItem 否则， 返回 StrExpression ，不返回 null
     */
    private Expression getSelectOrStrExpression(List<OriginalNode> nodes, FormulaInfo formula,int currentIndex, OriginalNode entityNode,OriginalNode complexNode, boolean isResult) {
        // Decides whether a quoted literal names a base-data record or an enum option, giving a
        // SelectItemExpression, or stays plain text. Inside a function or data-grade argument
        // (complexNode set) it is always text. Otherwise the owning item is the given entityNode,
        // or the result item when isResult is set, or one found by scanning: first leftwards
        // through every earlier node, nearest first, then the next two nodes to the right.
        OriginalNode node = nodes.get(currentIndex);
        if (Objects.nonNull(complexNode)) {
            // 当前为复杂语句，这里设置为文本
            return new StrExpression(node);
        }
        // 判断是否是下拉框的选择项字符串
        // 1、当前字符串是否为被赋值的语句最后一个字符串
        // 2、当前字符串是否为被赋值的语句中的任一个字符串
        if (Objects.isNull(entityNode) && !isResult) {
            // nodesIndex - 1 walks from the node just left of the literal back to node 0. For
            // nodes x, =, 'A' with x an item, the walk finds x at index 0.
            for(int nodesIndex=currentIndex; nodesIndex>=1;nodesIndex--){
                OriginalNode preNode=nodes.get(nodesIndex-1);
                if (FormulaUtils.isItem(formula, preNode.getNodeText())) {
                    entityNode = preNode;
                    break;
                }
            }
            // 左侧没有计算项时，向右最多查找两个节点
            if(entityNode==null){
                int lineSize=nodes.size();
                // The rightward look needs two nodes after the literal to exist; a literal that is
                // last or next-to-last skips it.
                if(currentIndex+2<lineSize){
                    int nodeIndex=currentIndex;
                    for(int time=0;time<2;time++){
                        OriginalNode afterNode=nodes.get(nodeIndex+1);
                        if (FormulaUtils.isItem(formula, afterNode.getNodeText())) {
                            entityNode = afterNode;
                            break;
                        }
                        nodeIndex++;
                    }
                }
            }
        }
        // 如果该字符串不是选择项的字符串，直接返回。
        if (Objects.isNull(entityNode) && !isResult) {
            // No owning item was found and this is not a result statement, so the literal is plain
            // text.
            return new StrExpression(node);
        }
        CalItem calItem;
        // In a result statement the result item's own type and source decide; ResultItem is used
        // here as a CalItem.
        if (isResult) {
            calItem = formula.getResultItem();
        } else {
            // The item is looked up by the node text in calItemMap; a name missing there falls
            // back to text just below.
            calItem = formula.getCalItemMap().get(entityNode.getNodeText());
        }
        if (calItem == null) {
            return new StrExpression(node);
        }
        // 找到字符串或直接对应的计算项
        // 当前字符串属于被赋值语句
        if (CalItemTypeEnum.BASE_DATA == calItem.getItemType() && HRStringUtils.isNotEmpty(calItem.getEntityNumber()) && HRStringUtils.isNotEmpty(calItem.getPropertyField())) {
            // 基础资料类型
            return getBaseDataOrStrExpression(node, calItem);
        } else if (CalItemTypeEnum.ENUM == calItem.getItemType() && HRStringUtils.isNotEmpty(calItem.getEntityNumber()) && HRStringUtils.isNotEmpty(calItem.getPropertyField())) {
            // 枚举类型
            return getEnumOrStrExpression(node, calItem);
        } else {
            return new StrExpression(node);
        }
    }

    /**
     * 判断日期
     *
     * @param nodes            上下文
     * @param formula          计算公式
     * @param currentIndex     当前遍历的字符串的游标位置，角标从 0 开始
     * @param expressionList   已解析的表达式
     * @param complexNode      如果是复杂字符串，会进行数据的合并
     * @param isResult         是否是结果的赋值语句
     * @return 返回 StrExpression 、DateExpression 、DateTimeExpression 三选一且不返回 null
     */
    private Expression getDateOrStrExpression( List<OriginalNode> nodes, FormulaInfo formula,int currentIndex,List<Expression> expressionList, OriginalNode complexNode, boolean isResult) {
        // Picks the kind of a date-shaped literal: text, date or date-time. The first rule that
        // applies wins. Inside a function or data-grade argument, the text itself decides (a colon
        // means date-time). Then, in order: the result item's type in a result statement, the
        // assignment target two expressions back, an item two nodes to the right, and finally the
        // colon test again. Every date outcome also records the chosen data type on the node.
        OriginalNode node = nodes.get(currentIndex);
        if (Objects.nonNull(complexNode)) {
            // 复杂语句，return
            if (node.getNodeText().contains(":")) {
                // yyyy-MM-dd HH:mm:ss
                node.setDataType(DataTypeEnum.DATETIME);
                return new DateTimeExpression(node);
            } else {
                // yyyy-MM-dd
                node.setDataType(DataTypeEnum.DATE);
                return new DateExpression(node);
            }
        }
        // 当前字符串一定是赋值语句的最后一个字符串
        if (isResult) {
            // 如果是对结果的赋值
            ResultItem resultItem = formula.getResultItem();
            // 取结果的类型
            DataTypeEnum dataType = resultItem.getDataType();
            if (DataTypeEnum.TEXT == dataType) {
                // 如果我们指定了结果返回为字符串，则当前为字符串
                return new StrExpression(node);
            } else if (DataTypeEnum.DATETIME == dataType) {
                // 日期时间
                node.setDataType(DataTypeEnum.DATETIME);
                return new DateTimeExpression(node);
            } else {
                // 日期
                node.setDataType(DataTypeEnum.DATE);
                return new DateExpression(node);
            }
        }

        // 找到等号左边的参数
        // 当前语句已经找到当前字符串是属于稍左赋值语句的最后一位
        int expressionSize=expressionList.size();
        // The literal has not been added yet, so the last expression is the operator before it and
        // the one at size - 2 is its left operand. For "x = literal" with x a temporary variable,
        // x is that operand.
        if (expressionSize - 2 >= 0) {
            Expression expression = expressionList.get(expressionSize - 2);
            if (expression instanceof AssExpression) {
                CalItem calItem = ((AssExpression) expression).getCalItem();
                DataTypeEnum dataTypeEnum;
                // Custom items carry a CalItem, while temporary variables carry only the data type
                // stored on the expression.
                if (calItem != null) {
                    dataTypeEnum = calItem.getDataType();
                } else {
                    dataTypeEnum = ((AssExpression) expression).getDataType();
                }
                if (DataTypeEnum.TEXT == dataTypeEnum) {
                    // 如果被赋值的计算项返回为字符串，则当前也是字符串
                    return new StrExpression(node);
                } else if (DataTypeEnum.DATETIME == dataTypeEnum) {
                    // 日期时间
                    node.setDataType(DataTypeEnum.DATETIME);
                    return new DateTimeExpression(node);
                } else {
                    // 日期
                    node.setDataType(DataTypeEnum.DATE);
                    return new DateExpression(node);
                }
            }
        }
        // 向右找关系比较的参数
        if (currentIndex + 2 < nodes.size()) {
            // Looking two nodes to the right covers the pattern literal, comparison operator,
            // item.
            OriginalNode itemNode = nodes.get(currentIndex + 2);
            if (FormulaUtils.isItem(formula, itemNode.getNodeText())) {
                // An item that FormulaUtils.isItem accepts is read from calItemMap by its text,
                // and its type is used as is.
                CalItem calItem = formula.getCalItemMap().get(itemNode.getNodeText());
                DataTypeEnum dataTypeEnum = calItem.getDataType();
                if (DataTypeEnum.TEXT == dataTypeEnum) {
                    // 如果比较的计算项为字符串，则当前为字符串
                    return new StrExpression(node);
                } else if (DataTypeEnum.DATETIME == dataTypeEnum) {
                    // 日期时间
                    node.setDataType(DataTypeEnum.DATETIME);
                    return new DateTimeExpression(node);
                } else {
                    // 日期
                    node.setDataType(DataTypeEnum.DATE);
                    return new DateExpression(node);
                }
            }

        }

        // 包含了 : 则一定是时间
        if (node.getNodeText().contains(":")) {
            // 日期时间
            node.setDataType(DataTypeEnum.DATETIME);
            return new DateTimeExpression(node);
        } else {
            // 日期
            node.setDataType(DataTypeEnum.DATE);
            return new DateExpression(node);
        }
    }


    /**
     * Resolves a quoted literal to one base-data record. The literal's first and last characters
     * are dropped as delimiters. With several comma-separated property fields, the rest is split
     * on underscores and matched to the fields in order: for fields number,name and the literal
     * '01_Sales', the filters are number = 01 and name = Sales. A part-count mismatch or no
     * matching record gives a StrExpression.
     */
    public static Expression getBaseDataOrStrExpression(OriginalNode node, CalItem calItem) {
        String entityNumber = calItem.getEntityNumber();
        String propertyField = calItem.getPropertyField();
        String[] fields = propertyField.split(",");
        String[] splitStr;
        if (fields.length == 1) {
            // A single field takes the whole inner text, underscores included. The text must be at
            // least two characters long, or substring throws.
            splitStr = new String[]{node.getNodeText().substring(1, node.getNodeText().length() - 1)};
        } else {
            splitStr = node.getNodeText().substring(1, node.getNodeText().length() - 1).split("_");
        }
        // For example, two fields and a literal without underscores give one part against two
        // fields, which returns text here.
        if (splitStr.length != fields.length) {
            return new StrExpression(node);
        }
        List<QFilter> qFilterList = Lists.newArrayListWithExpectedSize(splitStr.length);
        for (int index = 0; index < splitStr.length; index++) {
            qFilterList.add(new QFilter(fields[index], "=", splitStr[index]));
        }
        // The item's own filters are added on top of the field matches, and its orders are passed
        // to the query.
        QFilter[] qFilters = calItem.getqFilters();
        if (qFilters != null && qFilters.length > 0) {
            qFilterList.addAll(Arrays.asList(qFilters));
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        // Reads one row with id and the property fields through HRBaseServiceHelper on the item's
        // entity.
        DynamicObject baseData = helper.queryOriginalOne("id," + calItem.getPropertyField(),
                qFilterList.toArray(new QFilter[0]), calItem.getOrders());
        if (Objects.nonNull(baseData)) {
            return new SelectItemExpression(node, SelectItem.getSelectItemByBaseData(calItem, baseData));
        } else {
            return new StrExpression(node);
        }
    }

    /**
     * Matches the literal against the combo options of the item's field, using the show key of
     * either the localized name or the stored value, and returns the first match as a
     * SelectItemExpression. This path never falls back to text: a literal that is not an option, a
     * null option list or a non-combo field each raise KDBizException.
     */
    public static Expression getEnumOrStrExpression( OriginalNode node, CalItem calItem) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(calItem.getEntityNumber());
        DynamicProperty property = mainEntityType.getProperty(calItem.getPropertyField());
        if (property instanceof ComboProp) {
            // 下拉框获取的内容
            List<ValueMapItem> comboItems = ((ComboProp) property).getComboItems();
            if (comboItems == null) {
                // 如果下拉框配置为空，则抛错
                throw new KDBizException(MessageFormat.format("{0} is empty enum select in metadata {1}",
                        calItem.getPropertyField(), calItem.getEntityNumber()));
            }
            ValueMapItem item = null;
            // 匹配当前值是否在枚举选项中
            for (ValueMapItem valueMapItem : comboItems) {
                String name = valueMapItem.getName().getLocaleValue();
                String value = valueMapItem.getValue();
                if (node.getNodeText().equals(SelectItem.getShowKey(name))
                        || node.getNodeText().equals(SelectItem.getShowKey(value))) {
                    item = valueMapItem;
                    break;
                }
            }
            if (item != null) {
                // 当前值是枚举值，设置为下拉
                return new SelectItemExpression(node, SelectItem.getSelectItemByValueMapItem(calItem, item));
            } else {
                // 当前值不是枚举值，抛错
                String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，[{2}]在计算项目[{3}]的枚举选项中不存在。",
                        "FormulaParseService_57", "hrmp-hbp-business",
                        new Object[0]);
                throw new KDBizException(MessageFormat.format(errorMsg,
                        node.getLineIndex() + 1,
                        node.getStartColumnIndex() + 1,
                        node.getNodeText(),
                        calItem.getName()));
            }
        } else {
            // 当前计算项的属性配置不正确：选择枚举类型来源于非枚举类型的字段
            throw new KDBizException(MessageFormat.format("{0} is not a enum field in metadata {1}",
                    calItem.getPropertyField(), calItem.getEntityNumber()));
        }
    }

    /**
     * Produces one output expression per collected list, in list order.
     */
    private List<Expression> addCalExpressionAndReturnCommonList(List<List<Expression>> expressionLists) {
        List<Expression> expresses = new ArrayList<>(expressionLists.size());
        for (List<Expression> expList : expressionLists) {
            Expression expression;
            if (expList.size() == 1) {
                // 如果只有一个参数，则直接取出来添加到结果集中
                expression = expList.get(0);
            } else {
                // 如果有多个参数，封装为多项表达式
                CalExpression calExp = new CalExpression();
                calExp.setParameter(expList);
                expression = calExp;
            }
            expresses.add(expression);
        }
        return expresses;
    }

    /**
     * An index attaches to the expression just before it. It cannot open a line, and it can only
     * follow an AssExpression of an array type.
     */
    private void addArrayExpression(LoopIndex loopIndex, OriginalNode node) {
        // 数组索引不能作为一行公式的开头
        if (loopIndex.getCurrIndex() == 0) {
            String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，不能以数组索引[{2}]作为一行公式定义的开头。",
                    "FormulaParseService_2", "hrmp-hbp-business", new Object[0]);
            throw new KDBizException(
                    MessageFormat.format(errorMsg, node.getLineIndex() + 1, node.getStartColumnIndex() + 1,
                            node.getNodeText()));
        }

        // 校验数组索引的前一个表达式
        checkArrayIndexPreviousExpression(loopIndex.getSubExpList().get(loopIndex.getSubExpList().size() - 1), node);

        loopIndex.addExpressionInSubList(new ArrayIndexExpression(node));
        loopIndex.addCurrentIndex();
    }

    /**
     * 添加数据类型节点，记录为临时节点
     */
    private void addDataTypeExpression(List<OriginalNode> nodes, FormulaInfo formula, LoopIndex loopIndex,
                                       OriginalNode node) {
        // 判断当前表达式是否与前一个类型相同
        loopIndex.setPreviousType(checkIsSameExpressType(loopIndex.getPreviousType(), "assType", node));
        loopIndex.addCurrentIndex();
        // Kept on the scan state so that addSimpleOperatorExpression can turn the next top-level =
        // into an assignment node; it is cleared there when used.
        loopIndex.setTempNode(node);
    }

    /**
     * 组装复杂表达式的条件,添加子条件表达式
     */
    private void addChildConditionExpression(ConditionExpression conditionExpression,
                                                    List<List<Expression>> expressionLists, LoopIndex loopIndex, OriginalNode node) {
        List<ConditionExpression> childConditionExpressions = conditionExpression.getChildConditionExpressions();
        // The marker's suffix is its position in the current block's child list; for
        // CONDITION_EXP_PLACEHOLDER_2 the third child is taken.
        int index = Integer.parseInt(node.getNodeText().replace("CONDITION_EXP_PLACEHOLDER_", ""));
        // A suffix beyond the child list means the markers and the children are out of step, which
        // is reported as a failed complex condition parse.
        if (childConditionExpressions.size() <= index) {
            // 复杂条件表达式解析失败
            String errorMsg = ResManager.loadKDString("复杂条件表达式解析失败。",
                    "FormulaParseService_4", "hrmp-hbp-business", new Object[0]);
            throw new KDBizException(errorMsg);
        }
        List<Expression> childConditionKey = new ArrayList<>(1);
        childConditionKey.add(childConditionExpressions.get(index));
        // Each nested block is its own list, so addCalExpressionAndReturnCommonList emits it as a
        // separate expression.
        expressionLists.add(childConditionKey);
        loopIndex.addCurrentIndex();
    }

    /**
     * 添加输出表达式
     */
    private void addExportExpression(List<OriginalNode> nodes, FormulaInfo formula, LoopIndex loopIndex) {

        // Parses "export item, item, ..." to the end of the node list. After the keyword, items
        // and commas must alternate, starting with an item. Every error is reported at the export
        // keyword's position.
        OriginalNode exportNode = loopIndex.getOriginalNode();
        // 判断当前表达式是否与前一个类型相同
        loopIndex.setPreviousType(checkIsSameExpressType(loopIndex.getPreviousType(), "otherType", exportNode));
        // 当前节点的下一个节点开始算计算项目
        int currIndex = loopIndex.getCurrIndex();
        // The keyword alone, with no node after it, is rejected.
        int nextIndex = currIndex + 1;
        if (nextIndex >= nodes.size()) {
            // 第{0}行，第{1}列，输出语句必须满足格式：[{2} 计算项目]，输出多个计算项目则通过逗号对计算项目进行分割。
            String errorMsg = ResManager.loadKDString(
                    "第{0}行，第{1}列，输出语句必须满足格式：[{2} 计算项目]，输出多个计算项目则通过逗号对计算项目进行分割。",
                    "FormulaParseService_64", "hrmp-hbp-business", new Object[0]);
            throw new KDBizException(
                    MessageFormat.format(errorMsg, exportNode.getLineIndex()+1, exportNode.getStartColumnIndex()+1, exportNode.getNodeText()));
        }
        // The node is tagged as an export key, with the EXPORT alias as its unique key.
        exportNode.setKeyType(ExpressionNodeTypeEnum.EXPORT);
        exportNode.setUniqueKey(FormulaKeyEnum.EXPORT.getAlias());
        ExportExpression exportExpression = new ExportExpression(exportNode);
        // 第一个元素需要是计算项目
        boolean checkItem = true;
        for (; nextIndex < nodes.size(); nextIndex++) {
            OriginalNode nextNode = nodes.get(nextIndex);
            if (checkItem) {
                // 校验是否是计算项目，并添加到输出项目中
                try {
                    // Each item goes through the normal item check, which also records it as a
                    // common dependency; any error from that check is replaced by the export
                    // format message.
                    checkItemAndAddItemExpression(nextNode, formula, exportExpression.getExportItems(),
                            CalItemParamsEnum.COMMON);
                } catch (KDBizException kdBizException) {
                    // 第{0}行，第{1}列，输出语句必须满足格式：[{2} 计算项目]，输出多个计算项目则通过逗号对计算项目进行分割。
                    String errorMsg = ResManager.loadKDString(
                            "第{0}行，第{1}列，输出语句必须满足格式：[{2} 计算项目]，输出多个计算项目则通过逗号对计算项目进行分割。",
                            "FormulaParseService_64", "hrmp-hbp-business", new Object[0]);
                    throw new KDBizException(
                            MessageFormat.format(errorMsg, exportNode.getLineIndex()+1, exportNode.getStartColumnIndex()+1, exportNode.getNodeText()));
                }
                // 语法检查，下一个需要是","
                checkItem = false;
            } else {
                // Between items, only a comma node is accepted.
                if (!",".equals(nextNode.getNodeText())) {
                    String errorMsg = ResManager.loadKDString(
                            "第{0}行，第{1}列，[{2}]后面多个计算元素使用[,]进行分割。", "FormulaParseService_63",
                            "hrmp-hbp-business", new Object[0]);
                    throw new KDBizException(
                            MessageFormat.format(errorMsg, exportNode.getLineIndex()+1, exportNode.getStartColumnIndex()+1, exportNode.getNodeText()));
                }
                // 语法检查，下一个需要跟项目
                checkItem = true;
            }
        }
        loopIndex.addExpressionInSubList(exportExpression);

        // The export statement always consumes the rest of the list, so the scan in getExpression
        // ends after it.
        loopIndex.setCurrIndex(nextIndex);
    }

    /**
     * 检查是否是计算项目，并且添加到集合中
     */
    private void checkAssItemAndAddAssExpression(OriginalNode node, FormulaInfo formula,
                                                        List<Expression> expressionList, CalItemParamsEnum paramType) throws KDBizException {
        // Used for custom items. It builds an AssExpression instead of an ItemExpression. A name
        // missing from calItemMap raises, with line and column counted from 1.
        String nodeText = node.getNodeText();
        // 检查计算项目是否存在
        CalItem calItem = getCalItem(formula, nodeText);
        // 第{0}行，第{1}列，计算项目[{2}]不存在。
        if (null == calItem) {
            throw new KDBizException(
                    MessageFormat.format(
                            ResManager.loadKDString("第{0}行，第{1}列，计算项目[{2}]不存在。", "FormulaParseService_6",
                                    "hrmp-hbp-business", new Object[0]),
                            node.getLineIndex()+1, node.getStartColumnIndex()+1, nodeText));
        }
        AssExpression assExpression;
        // originalKeys holds condition and result keyword nodes in the order getResultExpression
        // and getResultExpressionNodes add them. When the most recent entry is the result keyword,
        // the AssExpression is created with the RESULT type.
        List<OriginalNode> originalKeys = formula.getOriginalKeys();
        if (originalKeys != null) {
            OriginalNode lastKey = originalKeys.get(originalKeys.size() - 1);
            // 当result关键字存在的时候，将计算项目的值赋值给result
            if (FormulaKeyEnum.RESULT.getCode().equals(lastKey.getUniqueKey())) {
                assExpression = new AssExpression(ExpressionNodeTypeEnum.RESULT, node);
            } else {
                assExpression = new AssExpression(node);
            }
        } else {
            assExpression = new AssExpression(node);
        }
        assExpression.setCalItem(calItem);
        assExpression.setItemType(calItem.getItemCategory());
        expressionList.add(assExpression);
        // 添加计算项目的唯一编码到集合中
        addUniqueCodeByItemType(calItem, formula, paramType);
    }

    /**
     * Validates the variable name after a data type keyword and registers it in FormulaInfo's
     * temporary-variable map; despite its name, it adds no expression. In order, it rejects names
     * of items, custom items, functions or data grades; names outside the pattern; and operators,
     * markers, data types or formula keywords. Redeclaring a name is allowed only with the same
     * type.
     */
    private void checkAssTempVariableDefineAndAddAssExpression(OriginalNode node, OriginalNode afterNode, FormulaInfo formula) throws KDBizException {
        // 校验变量名节点
        Pattern pattern = Pattern.compile("^[\\u4e00-\\u9fa5_a-zA-Z0-9]+$");
        String afterNodeText = afterNode.getNodeText();
        if (FormulaUtils.isCalItem(formula, afterNodeText) || FormulaUtils.isCalCustomItem(formula, afterNodeText) || FormulaUtils.isFunction(formula,
                afterNodeText) || FormulaUtils.isDataGrade(formula, afterNodeText)) {
            throw new KDBizException(
                    MessageFormat.format(
                            ResManager.loadKDString("第{0}行，第{1}列，[{2}]变量名涉及计算元素,请修改。", "FormulaParseService_62",
                                    "hrmp-hbp-business", new Object[0]),
                            afterNode.getLineIndex()+1, afterNode.getStartColumnIndex()+1, afterNodeText));
        }
        // The pattern accepts one or more characters from the CJK range U+4E00 to U+9FA5,
        // underscore, ASCII letters and digits, so x_1 passes and x.y does not.
        if (!pattern.matcher(afterNodeText).matches()) {
            throw new KDBizException(
                    MessageFormat.format(
                            ResManager.loadKDString("第{0}行，第{1}列，[{2}]变量名命名不规范,只支持英文中文以及下划线。",
                                    "FormulaParseService_7", "hrmp-hbp-business", new Object[0]),
                            afterNode.getLineIndex()+1, afterNode.getStartColumnIndex()+1, afterNodeText));
        }
        if (FormulaUtils.isOperation(afterNodeText) || isChildConditionKey(afterNodeText) || FormulaUtils.isDataType(
                afterNodeText) || FormulaUtils.isFormulaKey(afterNodeText)) {
            // 请改个变量名。第{0}行，第{1}列，[{2}]变量名涉及部分关键字,请修改。
            throw new KDBizException(
                    MessageFormat.format(
                            ResManager.loadKDString("第{0}行，第{1}列，[{2}]变量名涉及部分关键字,请修改。", "FormulaParseService_8",
                                    "hrmp-hbp-business", new Object[0]),
                            afterNode.getLineIndex()+1, afterNode.getStartColumnIndex()+1, afterNodeText));
        }
        //判断变量是否已经存在，并且和目前的类型不同
        String nodeText = node.getNodeText();
        // The declared type is looked up from the keyword text in the data type map.
        DataTypeEnum typeEnum = FormulaUtils.getDataTypeMap().get(nodeText);
        OriginalNode tempVariableNode = formula.getTempVariableMap()
                .get(FormulaUtils.getTempVariableCode(afterNodeText));
        // A second declaration with the same type replaces the stored node below; only a different
        // type is an error.
        if (Objects.nonNull(tempVariableNode) && tempVariableNode.getDataType() != typeEnum) {
            // 请改个变量名。第{0}行，第{1}列，[{2}]变量重复声明，并且赋值类型不一致，请修改。
            throw new KDBizException(
                    MessageFormat.format(
                            ResManager.loadKDString("第{0}行，第{1}列，[{2}]变量重复声明，并且赋值类型不一致，请修改。",
                                    "FormulaParseService_9", "hrmp-hbp-business", new Object[0]),
                            afterNode.getLineIndex()+1, afterNode.getStartColumnIndex()+1, afterNodeText));
        }
        // 保存临时变量
        afterNode.setUniqueKey(FormulaUtils.getTempVariableCode(afterNodeText));
        // The variable node carries its code as unique key and the declared type, which
        // getTempVariableCodeStr later uses to declare it in the generated code.
        afterNode.setDataType(typeEnum);
        // 把临时变量放入map
        formula.addTempVariable(FormulaUtils.getTempVariableCode(afterNodeText), afterNode);
    }

    /**
     * 检查赋值表达式的临时变量
     */
    private void checkAssTempVariableAndAddAssExpression(OriginalNode node, FormulaInfo formula,
                                                                List<Expression> expressionList) throws KDBizException {
        // Both callers reach here only after FormulaUtils.isTempVariable accepted the name, so the
        // map lookup is expected to find the variable.
        String nodeText = node.getNodeText();
        OriginalNode tempVariableNode = formula.getTempVariableMap().get(FormulaUtils.getTempVariableCode(nodeText));
        AssExpression assExpression;
        //把当前变量设置到结点里面 以便后续区分变量类型
        node.setUniqueKey(FormulaUtils.getTempVariableCode(nodeText));
        // The reference node takes the declared type, so later type checks see the variable's
        // type.
        node.setDataType(tempVariableNode.getDataType());
        List<OriginalNode> originalKeys = formula.getOriginalKeys();
        if (originalKeys != null) {
            OriginalNode lastKey = originalKeys.get(originalKeys.size() - 1);
            // 当result关键字存在的时候，将计算项目的值赋值给result
            if (FormulaKeyEnum.RESULT.getCode().equals(lastKey.getUniqueKey())) {
                assExpression = new AssExpression(ExpressionNodeTypeEnum.RESULT, node, tempVariableNode.getDataType());
            } else {
                assExpression = new AssExpression(node, tempVariableNode.getDataType());
            }
        } else {
            assExpression = new AssExpression(node, tempVariableNode.getDataType());
        }
        expressionList.add(assExpression);
    }

    /**
     * 校验项目关键字，并且添加到表达式中
     */
    private void checkItemAndAddItemExpression(OriginalNode node, FormulaInfo formula,
                                                      List<Expression> expressionList, CalItemParamsEnum paramType) throws KDBizException {
        // Plain calculation items become ItemExpression entries; a name missing from calItemMap
        // raises, with line and column counted from 1.
        String nodeText = node.getNodeText();
        // 检查计算项目是否存在
        CalItem calItem = getCalItem(formula, nodeText);
        // 第{0}行，第{1}列，计算项目[{2}]不存在。
        if (null == calItem) {
            throw new KDBizException(
                    MessageFormat.format(
                            ResManager.loadKDString("第{0}行，第{1}列，计算项目[{2}]不存在。", "FormulaParseService_6",
                                    "hrmp-hbp-business", new Object[0]),
                            node.getLineIndex()+1, node.getStartColumnIndex()+1, nodeText));
        }
        //用uniqueKey计算公式，方便计算公式转换唯一key
        node.setUniqueKey(calItem.getUniqueCode());
        ItemExpression itemExpression = new ItemExpression(node);
        itemExpression.setCalItem(calItem);
        itemExpression.setItemType(calItem.getItemCategory());
        expressionList.add(itemExpression);
        // 添加计算项目的唯一编码到集合中
        addUniqueCodeByItemType(calItem, formula, paramType);
    }

    /**
     * 根据项目类型，添加项目到不同的容器中，包括自定义项目、函数依赖项目、数据分级依赖项目和普通依赖项目。
     */
    private void addUniqueCodeByItemType(CalItem calItem, FormulaInfo formula, CalItemParamsEnum paramType) {
        // Custom items always go to the custom set and map, whatever paramType is;
        // setFormulaParseValue and getCustomItemCodeStr read them back.
        if (calItem.isCustomItem()) {
            // 自定义项目
            formula.addCalCustomUniqueCode(calItem.getUniqueCode());
            formula.addCalCustomItemInfoToMap(calItem);
            return;
        }
        // Other items are filed by where they occur: function arguments, data-grade arguments, or
        // anywhere else. getCalItemCodeStr later merges all three maps to emit field reads.
        switch (paramType) {
            case FUNCTION:
                formula.addCalDependForFunc(calItem);
                break;
            case DATA_GRADE:
                formula.addCalDependForDataGrade(calItem);
                break;
            default:
                formula.addDependCalItem(calItem);
                break;
        }
    }

    /**
     * Looks up by the raw node text, so the node text must match the keys of calItemMap.
     */
    private CalItem getCalItem(FormulaInfo formula, String nodeText) {
        return formula.getCalItemMap().get(nodeText);
    }

    /**
     * Range-checks an integer literal, first deciding whether a minus sign in front makes it
     * negative. A minus counts when it is the first node and the literal the second, or when the
     * node before the minus passes isSpecialOperator. So 2147483648 after such a minus is checked
     * as -2147483648; after an addition operator and a minus it is checked as positive.
     */
    private void checkIntegerValue(int index, List<OriginalNode> nodeList, OriginalNode node) throws KDBizException {
        String value = node.getNodeText();
        //当第一个节点为负数时校验
        if (index == 1 && "-".equals(nodeList.get(0).getNodeText())) {
            value = "-" + value;
        } else if (index > 1 && "-".equals(nodeList.get(index - 1).getNodeText())) {
            //负号前面是比较运算符或左括号时，视为负数
            OriginalNode tempNode = nodeList.get(index - 2);
            if (isSpecialOperator(tempNode)) {
                value = "-" + value;
            }
        }
        if (FormulaUtils.isGtMaxInteger(value)) {
            // 整数过大，整数数据不能超出整数的最大值2147483647
            String errorMsg = ResManager.loadKDString(
                    "第{0}行，第{1}列，整数[{2}]数据过大，整数数据不能超出整数的最大值2147483647。", "FormulaParseService_11",
                    "hrmp-hbp-business", new Object[0]);
            throw new KDBizException(
                    MessageFormat.format(errorMsg, node.getLineIndex()+1, node.getStartColumnIndex()+1, node.getNodeText()));
        } else if (FormulaUtils.isLtMinInteger(value)) {
            // 整数过小，整数数据不能小于整数的最小值-2147483648
            String errorMsg = ResManager.loadKDString(
                    "第{0}行，第{1}列，整数[-{2}]数据过小，整数数据不能小于整数的最小值-2147483648。", "FormulaParseService_12",
                    "hrmp-hbp-business", new Object[0]);
            throw new KDBizException(
                    MessageFormat.format(errorMsg, node.getLineIndex()+1, node.getStartColumnIndex()+1, node.getNodeText()));
        }
    }

    /**
     * True for the aliases of EQUAL, UNEQUAL, GT, LT, GTOREQUAL, LTOREQUAL and LPARENTHESES, the
     * positions after which a minus is treated as a sign rather than subtraction.
     */
    private boolean isSpecialOperator(OriginalNode node) {
        return HRStringUtils.equals(node.getNodeText(), OperatorEnum.EQUAL.getAlias()) || HRStringUtils.equals(
                node.getNodeText(), OperatorEnum.UNEQUAL.getAlias()) || HRStringUtils.equals(node.getNodeText(),
                OperatorEnum.GT.getAlias()) || HRStringUtils.equals(node.getNodeText(),
                OperatorEnum.LT.getAlias()) || HRStringUtils.equals(node.getNodeText(),
                OperatorEnum.GTOREQUAL.getAlias()) || HRStringUtils.equals(node.getNodeText(),
                OperatorEnum.LTOREQUAL.getAlias()) || HRStringUtils.equals(node.getNodeText(),
                OperatorEnum.LPARENTHESES.getAlias());
    }

    /**
     * 检查当前表达式是否与前一个类型相同，相同且不是运算符类型则报错
     */
    private String checkIsSameExpressType(String previousType, String currentType, OriginalNode node)
            throws KDBizException {
        // 当前节点是nodeList中的第一个节点
        if (previousType == null) {
            // The first node of a scan has nothing before it to compare with.
            return currentType;
        }
        // 满足条件现阶段只有：前一个和当前都是项目、函数、常量等，不包括运算符
        // 第{0}行，第{1}列，关键字[{2}]维护不正确，项目、函数、字符串、数字等关键字不能连续出现，中间必须有运算符号、条件关键字。
        if (HRStringUtils.equals(previousType, currentType)
                && !HRStringUtils.equals("operatorType", previousType)) {
            // Two operands of the same kind in a row, such as two items or an item then a number,
            // fail here. Two operators in a row pass at top level. assType after otherType also
            // passes because the kinds differ, as for a method call after a variable.
            String errorMsg = ResManager.loadKDString(
                    "第{0}行，第{1}列，关键字[{2}]维护不正确，项目、函数、字符串、数字等关键字不能连续出现，中间必须有运算符号、条件关键字。",
                    "FormulaParseService_13", "hrmp-hbp-business", new Object[0]);
            throw new KDBizException(
                    MessageFormat.format(errorMsg, node.getLineIndex()+1, node.getStartColumnIndex()+1, node.getNodeText()));
        } else {
            return currentType;
        }
    }

    /**
     * Only an AssExpression, as this class builds for temporary variables and custom items, can
     * precede an index, and its data type must pass DataTypeEnum.isArrayType.
     */
    private void checkArrayIndexPreviousExpression(Expression expression, OriginalNode node) throws KDBizException {
        if (expression instanceof AssExpression) {
            DataTypeEnum typeEnum = ((AssExpression) expression).getDataType();
            if (!DataTypeEnum.isArrayType(typeEnum)) {
                throw new KDBizException(
                        MessageFormat.format(
                                ResManager.loadKDString(
                                        "第{0}行，第{1}列，数组索引[{2}]维护不正确，数组索引前一个节点必须是数组类型的节点。",
                                        "FormulaParseService_14", "hrmp-hbp-business", new Object[0]),
                                node.getLineIndex() + 1, node.getStartColumnIndex() + 1, node.getNodeText()));
            }
        } else {
            throw new KDBizException(
                    MessageFormat.format(
                            ResManager.loadKDString(
                                    "第{0}行，第{1}列，数组索引[{2}]维护不正确，数组索引前一个节点必须是数组类型的节点。",
                                    "FormulaParseService_14", "hrmp-hbp-business", new Object[0]),
                            node.getLineIndex() + 1, node.getStartColumnIndex() + 1, node.getNodeText()));
        }
    }

    /**
     * Same rule for method calls, but the allowed data types come from the InvokeMethodEnum found
     * for the node.
     */
    private void checkInvokeMethodPreviousExpression(Expression expression, OriginalNode node,
            InvokeMethodEnum invokeMethodEnum) throws KDBizException {
        if (expression instanceof AssExpression) {
            DataTypeEnum typeEnum = ((AssExpression) expression).getDataType();
            if (!invokeMethodEnum.getInvokeDataType().contains(typeEnum)) {
                throw new KDBizException(
                        MessageFormat.format(
                                ResManager.loadKDString(
                                        "第{0}行，第{1}列，调用方法[{2}]维护不正确，该方法前一个节点不支持该类型的变量或节点。",
                                        "FormulaParseService_15", "hrmp-hbp-business", new Object[0]),
                                node.getLineIndex() + 1, node.getStartColumnIndex() + 1, node.getNodeText()));
            }
        } else {
            throw new KDBizException(
                    MessageFormat.format(
                            ResManager.loadKDString(
                                    "第{0}行，第{1}列，调用方法[{2}]维护不正确，该方法前一个节点不支持该类型的变量或节点。",
                                    "FormulaParseService_15", "hrmp-hbp-business", new Object[0]),
                            node.getLineIndex() + 1, node.getStartColumnIndex() + 1, node.getNodeText()));
        }
    }

    /**
     * Parses the arguments of a function call, starting at its name, and returns the index of the
     * closing parenthesis. The next node must be a left parenthesis. getParamExp parses each
     * argument and returns the last node it used. For f ( a , b ) at indices 0 to 5: the first
     * argument ends at 2 and the cursor moves to the comma at 3; the second ends at 4 and the
     * cursor reaches the parenthesis at 5, so 5 is returned.
     */
    private int getFunctionExpression(FunExpression expression, List<OriginalNode> nodes, int index,
            FormulaInfo formula) throws KDBizException {
        OriginalNode function = nodes.get(index);
        index++;
        // 下一个节点是左括号
        if (index >= nodes.size()) {
            throw new KDBizException(
                    MessageFormat.format(
                            ResManager.loadKDString("第{0}行，第{1}列，函数[{2}]缺少括号。", "FormulaParseService_18",
                                    "hrmp-hbp-business", new Object[0]),
                            function.getLineIndex() + 1, function.getStartColumnIndex() + 1, function.getNodeText()));
        }
        OriginalNode firstNode = nodes.get(index);
        if (firstNode.getNodeText().equals(OperatorEnum.LPARENTHESES.getAlias())) {
            int loopIndex = index + 1;
            int len = nodes.size();
            while (loopIndex < len) {
                OriginalNode node = nodes.get(loopIndex);
                if (node.getNodeText().equals(OperatorEnum.RPARENTHESES.getAlias())) {
                    break;
                }
                // A comma means the next argument starts right after it; endIndex + 1 then lands
                // on the following delimiter.
                if (node.getNodeText().equals(OperatorEnum.COMMA.getAlias())) {
                    Map<String, Object> temResultMap =
                            getParamExp(nodes, loopIndex + 1, formula, function, CalItemParamsEnum.FUNCTION);
                    expression.addParameter((Expression) temResultMap.get("expression"));
                    int endIndex = (int) temResultMap.get("endIndex");
                    loopIndex = endIndex + 1;
                    continue;
                }
                // Only the node right after the left parenthesis may start an argument without a
                // comma; any other non-delimiter here is a misplaced parameter.
                if (loopIndex == index + 1) {
                    // 是第一个参数
                    Map<String, Object> temResultMap =
                            getParamExp(nodes, loopIndex, formula, function, CalItemParamsEnum.FUNCTION);
                    expression.addParameter((Expression) temResultMap.get("expression"));
                    int endIndex = (int) temResultMap.get("endIndex");
                    loopIndex = endIndex + 1;
                } else {
                    throw new KDBizException(
                            MessageFormat.format(
                                    ResManager.loadKDString("第{0}行，第{1}列，函数[{2}]存在错误的参数[{3}]。",
                                            "FormulaParseService_16", "hrmp-hbp-business", new Object[0]),
                                    function.getLineIndex() + 1, function.getStartColumnIndex() + 1,
                                    function.getNodeText(), node.getNodeText()));
                }
            }
            // The loop can also end by running past the list, which is reported as a missing right
            // parenthesis.
            if (loopIndex < len) {
                OriginalNode lastNode = nodes.get(loopIndex);
                if (!lastNode.getNodeText().equals(OperatorEnum.RPARENTHESES.getAlias())) {
                    throw new KDBizException(MessageFormat.format(
                            ResManager.loadKDString("第{0}行，第{1}列，函数[{2}]缺失右括号。", "FormulaParseService_17",
                                    "hrmp-hbp-business", new Object[0]),
                            function.getLineIndex() + 1, function.getStartColumnIndex() + 1, function.getNodeText()));
                }

                // 处理完成，返回右括号的位置
                int endIndex = loopIndex;
                // 校验参数个数与维护的是否一致
                checkFuncParams(expression, formula);

                // checkFuncParams has already compared the argument count with the function's
                // declared parameters, so f() passes only for a function with no parameters.
                return endIndex;
            } else {
                throw new KDBizException(MessageFormat.format(
                        ResManager.loadKDString("第{0}行，第{1}列，函数[{2}]缺失右括号。", "FormulaParseService_17",
                                "hrmp-hbp-business", new Object[0]),
                        function.getLineIndex() + 1, function.getStartColumnIndex() + 1, function.getNodeText()));
            }
        } else {
            throw new KDBizException(MessageFormat.format(
                    ResManager.loadKDString("第{0}行，第{1}列，函数[{2}]缺少括号。", "FormulaParseService_18",
                            "hrmp-hbp-business", new Object[0]),
                    firstNode.getLineIndex() + 1, firstNode.getStartColumnIndex() + 1, function.getNodeText()));
        }
    }

    /**
     * Same argument parsing as getFunctionExpression, for a data grade. The difference is that
     * arguments go through addParamsExpAndGetEndIndex, which keeps a data-grade result argument
     * apart from the ordinary parameters.
     */
    private int getDataGradeExpression(DataGradeExpression expression, List<OriginalNode> nodes, int index,
            FormulaInfo formula) throws KDBizException {
        OriginalNode function = nodes.get(index);
        index++;
        // 下一个节点是左括号
        if (index >= nodes.size()) {
            throw new KDBizException(
                    MessageFormat.format(
                            ResManager.loadKDString("第{0}行，第{1}列，数据分级[{2}]缺少括号。", "FormulaParseService_21",
                                    "hrmp-hbp-business", new Object[0]),
                            function.getLineIndex() + 1, function.getStartColumnIndex() + 1, function.getNodeText()));
        }
        OriginalNode firstNode = nodes.get(index);
        if (firstNode.getNodeText().equals(OperatorEnum.LPARENTHESES.getAlias())) {
            int nowIndex = index + 1;
            int len = nodes.size();
            while (nowIndex < len) {
                OriginalNode node = nodes.get(nowIndex);
                if (node.getNodeText().equals(OperatorEnum.RPARENTHESES.getAlias())) {
                    break;
                }
                if (node.getNodeText().equals(OperatorEnum.COMMA.getAlias())) {
                    int endIndex =
                            addParamsExpAndGetEndIndex(expression, nodes, formula, function, nowIndex + 1);
                    nowIndex = endIndex + 1;
                    continue;
                }
                if (nowIndex == index + 1) {
                    // 是第一个参数
                    int endIndex = addParamsExpAndGetEndIndex(expression, nodes, formula, function, nowIndex);
                    nowIndex = endIndex + 1;
                } else {
                    throw new KDBizException(
                            MessageFormat.format(
                                    ResManager.loadKDString("第{0}行，第{1}列，数据分级[{2}]存在错误的参数[{3}]。",
                                            "FormulaParseService_19", "hrmp-hbp-business", new Object[0]),
                                    function.getLineIndex() + 1, function.getStartColumnIndex() + 1,
                                    function.getNodeText(), node.getNodeText()));
                }
            }
            if (nowIndex < len) {
                OriginalNode lastNode = nodes.get(nowIndex);
                if (!lastNode.getNodeText().equals(OperatorEnum.RPARENTHESES.getAlias())) {
                    throw new KDBizException(
                            MessageFormat.format(
                                    ResManager.loadKDString("第{0}行，第{1}列，数据分级[{2}]缺失右括号。",
                                            "FormulaParseService_20", "hrmp-hbp-business", new Object[0]),
                                    function.getLineIndex() + 1, function.getStartColumnIndex() + 1,
                                    function.getNodeText()));
                }

                // 处理完成，返回右括号的位置
                int endIndex = nowIndex;
                // 校验参数个数与维护的是否一致
                checkDataGradeParams(expression, formula);
                return endIndex;
            } else {
                throw new KDBizException(
                        MessageFormat.format(
                                ResManager.loadKDString("第{0}行，第{1}列，数据分级[{2}]缺失右括号。",
                                        "FormulaParseService_20", "hrmp-hbp-business", new Object[0]),
                                function.getLineIndex() + 1, function.getStartColumnIndex() + 1,
                                function.getNodeText()));
            }
        } else {
            throw new KDBizException(
                    MessageFormat.format(
                            ResManager.loadKDString("第{0}行，第{1}列，数据分级[{2}]缺少括号。", "FormulaParseService_21",
                                    "hrmp-hbp-business", new Object[0]),
                            firstNode.getLineIndex() + 1, firstNode.getStartColumnIndex() + 1,
                            function.getNodeText()));
        }
    }

    /**
     * A single-expression argument that names one of the data grade's return values becomes the
     * result expression instead of a parameter, so checkDataGradeParams does not count it.
     */
    private int addParamsExpAndGetEndIndex(DataGradeExpression expression, List<OriginalNode> nodes,
            FormulaInfo formula, OriginalNode node, int index) {
        Map<String, Object> temResultMap = getParamExp(nodes, index, formula, node, CalItemParamsEnum.DATA_GRADE);
        if (Boolean.TRUE.equals(temResultMap.get("dataGradeResult"))) {
            expression.setResultExpression((DataGradeResultExpression) temResultMap.get("expression"));
        } else {
            expression.addParameter((Expression) temResultMap.get("expression"));
        }
        return (int) temResultMap.get("endIndex");
    }

    // 检查函数参数个数是否合法
    private void checkFuncParams(FunExpression expression, FormulaInfo formula) throws KDBizException {
        // Compares the number of parsed arguments with the function's declared parameters. The
        // function is looked up by node text in fcMap, where addFunctionExpression already found
        // it.
        OriginalNode funcNode = expression.getNode();
        List<Expression> parameters = expression.getParameter();
        Map<String, FunctionItem> fcMap = formula.getFcMap();
        FunctionItem functionItem = fcMap.get(funcNode.getNodeText());
        List<ParamItem> paramItems = functionItem.getParams();
        if (parameters.size() != paramItems.size()) {
            throw new KDBizException(
                    MessageFormat.format(
                            ResManager.loadKDString("第{0}行，第{1}列，函数[{2}]的参数有{3}个，维护了{4}个，不正确。",
                                    "FormulaParseService_22", "hrmp-hbp-business", new Object[0]),
                            funcNode.getLineIndex() + 1, funcNode.getStartColumnIndex() + 1, funcNode.getNodeText(),
                            paramItems.size(), parameters.size()));
        }
    }

    // 检查数据分级参数个数是否合法
    private void checkDataGradeParams(DataGradeExpression expression, FormulaInfo formula) throws KDBizException {
        OriginalNode dataGradeNode = expression.getNode();
        List<Expression> parameters = expression.getParameter();
        // The data grade was found under the same key in addDataGradeExpression; only ordinary
        // parameters are compared with getDataGradeParams.
        DataGradeItem dataGradeItem = (DataGradeItem) formula.getDataGradeMap().get(dataGradeNode.getNodeText());
        List<ParamItem> paramItems = dataGradeItem.getDataGradeParams();
        if (parameters.size() != paramItems.size()) {
            throw new KDBizException(
                    MessageFormat.format(
                            ResManager.loadKDString("第{0}行，第{1}列，数据分级[{2}]的参数有{3}个，维护了{4}个，不正确。",
                                    "FormulaParseService_23", "hrmp-hbp-business", new Object[0]),
                            dataGradeNode.getLineIndex() + 1, dataGradeNode.getStartColumnIndex() + 1,
                            dataGradeNode.getNodeText(), paramItems.size(), parameters.size()));
        }
    }

    /**
     * 解析公共参数
     * @param nodes 源节点列表
     * @param index 起始节点索引
     * @param formula 子公式对象
     * @param complexNode 复合表达式对应的原始节点
     * @param paramType 计算项/自定义项参数类型
     * @return 拆解完成的前置表达式
     * @throws KDBizException KDBizException
     */
    private Map<String, Object> getParamExp(List<OriginalNode> nodes, int index, FormulaInfo formula,
                                            OriginalNode complexNode, CalItemParamsEnum paramType) throws KDBizException {
        // Parses one argument of a function or data grade, starting at index. It stops at a comma
        // or right parenthesis only when its own left and right bracket counts are equal, so inner
        // brackets stay part of the argument. For "( a + b ) , c", the first right parenthesis
        // raises rPress to 1, and the comma then ends the argument. Nested calls consume their own
        // brackets through addFunctionExpression.
        LoopIndex loopIndex = new LoopIndex(nodes, index);
        while (loopIndex.getCurrIndex() < loopIndex.getLen()) {
            OriginalNode node = loopIndex.getOriginalNode();
            boolean nodeTextEquals = node.getNodeText().equals(OperatorEnum.RPARENTHESES.getAlias())
                    || node.getNodeText().equals(OperatorEnum.COMMA.getAlias());
            if (loopIndex.getlPress() == loopIndex.getrPress() && nodeTextEquals) {
                break;
            }
            // Brackets are added as OperatorExpression entries and counted; the loop then
            // continues without classifying them further.
            if (checkIsParentheses(loopIndex, node)) {
                continue;
            }

            if (FormulaUtils.isFunction(formula, node.getNodeText())) {
                addFunctionExpression(nodes, formula, complexNode, loopIndex);

            } else if (FormulaUtils.isDataGrade(formula, node.getNodeText())) {
                addDataGradeExpression(nodes, formula, complexNode, loopIndex);

            } else if (FormulaUtils.isDataGradeResult(formula, complexNode.getNodeText(), node.getNodeText(),
                    loopIndex.getCurrIndex(), nodes)) {
                // The return value definition comes from the data grade named by complexNode,
                // keyed by this node's text.
                DataGradeResultExpression dataGradeResultExpression = new DataGradeResultExpression(node, formula.getDataGradeMap().
                        get(complexNode.getNodeText()).getReturnDataMap().get(node.getNodeText()));
                addSimpleNotOperatorExpression(complexNode, loopIndex, node, dataGradeResultExpression);
                // The flag matters only when this is the argument's only expression; see
                // getParamExpressionResultMap.
                loopIndex.setDataGradeResult(true);

            } else if (FormulaUtils.isCalCustomItem(formula, node.getNodeText())) {
                addCalCustomExpression(formula, complexNode, paramType, loopIndex);

            } else if (FormulaUtils.isCalItem(formula, node.getNodeText())) {
                addCalExpression(formula, complexNode, paramType, loopIndex);

            } else if (FormulaUtils.isTempVariable(formula, node.getNodeText())) {
                addTempVariableExpression(formula, complexNode, loopIndex, node);

            } else if (FormulaUtils.isInvokeMethod(node.getNodeText())) {
                addInvokeMethodExpression(complexNode, loopIndex, node);

            } else if (FormulaUtils.isDate(node.getNodeText())) {
                Expression dateOrStrExpression = getDateOrStrExpression(nodes, formula, loopIndex.currIndex, loopIndex.subExpList, complexNode, false);
                addSimpleNotOperatorExpression(complexNode, loopIndex, node, dateOrStrExpression);

            } else if (FormulaUtils.isString(node.getNodeText())) {
                Expression selectOrStrExpression = getSelectOrStrExpression(nodes, formula, loopIndex.currIndex, null, null, false);
                addSimpleNotOperatorExpression(complexNode, loopIndex, node, selectOrStrExpression);

            } else if (FormulaUtils.isOperation(node.getNodeText())) {
                addSimpleOperatorExpression(formula, null, complexNode, loopIndex, node);

            } else if (FormulaUtils.isInteger(node.getNodeText())) {
                checkIntegerValue(loopIndex.getCurrIndex(), nodes, node);
                addSimpleNotOperatorExpression(complexNode, loopIndex, node, new IntExpression(node));

            } else if (FormulaUtils.isNumber(node.getNodeText())) {
                addSimpleNotOperatorExpression(complexNode, loopIndex, node, new NumExpression(node));

            } else if (FormulaUtils.isNullType(node.getNodeText())) {
                // The null keyword is type-checked with the top-level rule because it is passed no
                // complexNode.
                addSimpleNotOperatorExpression(null, loopIndex, node, new NullExpression(node));

            } else if (FormulaUtils.isBoolean(node.getNodeText())) {
                addSimpleNotOperatorExpression(complexNode, loopIndex, node, new BooleanExpression(node));
            } else {
                // An unknown token stops the parse; the message gets line and column counted from
                // 1 and the node text.
                loopIndex.setErrorMsg(ResManager.loadKDString("\u7b2c{0}\u884c\uff0c\u7b2c{1}\u5217\uff0c\u5b58\u5728\u5206\u7ea7/\u51fd\u6570\u4e2d\u672a\u5b9a\u4e49\u7684\u5173\u952e\u5b57[{2}]\u3002",
                        "FormulaParseService_55", "hrmp-hbp-business", new Object[]{}));
                throw new KDBizException(MessageFormat.format(loopIndex.getErrorMsg(), node.getLineIndex() + 1,
                        node.getStartColumnIndex() + 1, node.getNodeText()));
            }
        }

        //左右括号此时如果不相等则语法错误
        checkParentheses(loopIndex);
        return getParamExpressionResultMap(complexNode, loopIndex);
    }

    /**
     * A method call is an assType node. It needs the previous expression to be an AssExpression of
     * a type the method supports, and it is appended after that expression.
     */
    private void addInvokeMethodExpression(OriginalNode complexNode, LoopIndex loopIndex, OriginalNode node) {
        InvokeMethodEnum methodEnum = InvokeMethodEnum.getInvokeMethodEnum(node.getNodeText());
        if (Objects.isNull(complexNode)) {
            loopIndex.setPreviousType(checkIsSameExpressType(loopIndex.getPreviousType(), "assType", node));
        } else {
            loopIndex.setPreviousType(checkParamsExpressionType(loopIndex.getPreviousType(), "assType", node, complexNode));
        }
        // Takes the last collected expression, so the call must follow its target directly.
        checkInvokeMethodPreviousExpression(loopIndex.getSubExpList().get(loopIndex.getSubExpList().size() - 1), node, methodEnum);
        loopIndex.addExpressionInSubList(new InvokeMethodExpression(node, methodEnum));
        loopIndex.addCurrentIndex();
    }

    /**
     * Reference to a declared temporary variable: the AssExpression is added first, then the
     * adjacency check runs with otherType.
     */
    private void addTempVariableExpression(FormulaInfo formula, OriginalNode complexNode, LoopIndex loopIndex, OriginalNode node) {
        // 判断临时变量的该变量是否已经声明过，如果没有声明过则不能引用，直接加入到表达式中
        checkAssTempVariableAndAddAssExpression(node, formula, loopIndex.getSubExpList());
        if (Objects.isNull(complexNode)) {
            loopIndex.setPreviousType(checkIsSameExpressType(loopIndex.getPreviousType(), "otherType", node));
        } else {
            loopIndex.setPreviousType(checkParamsExpressionType(loopIndex.getPreviousType(), "otherType", node, complexNode));
        }
        loopIndex.addCurrentIndex();
    }

    /**
     * Adds a calculation item reference. The top-level adjacency rule applies to common items and
     * outside any argument; inside arguments the parameter rule applies. Afterwards, a text
     * literal three expressions back may be reinterpreted now that the item is known.
     */
    private void addCalExpression(FormulaInfo formula, OriginalNode complexNode, CalItemParamsEnum paramType,
                                  LoopIndex loopIndex) {
        OriginalNode node = loopIndex.getOriginalNode();
        checkItemAndAddItemExpression(node, formula, loopIndex.getSubExpList(), paramType);
        if (CalItemParamsEnum.COMMON == paramType || Objects.isNull(complexNode)) {
            loopIndex.setPreviousType(checkIsSameExpressType(loopIndex.getPreviousType(), "otherType", node));
        } else {
            loopIndex.setPreviousType(checkParamsExpressionType(loopIndex.getPreviousType(), "otherType", node, complexNode));
        }
        loopIndex.addCurrentIndex();
        replaceFrontStrExpression(formula, complexNode, loopIndex, node);
    }

    /**
     * 加入自定义计算项表达式
     */
    private void addCalCustomExpression(FormulaInfo formula, OriginalNode complexNode, CalItemParamsEnum paramType, LoopIndex loopIndex) {
        // Same as addCalExpression but for custom items, which become assignable AssExpression
        // entries.
        OriginalNode node = loopIndex.getOriginalNode();
        checkAssItemAndAddAssExpression(node, formula, loopIndex.getSubExpList(), paramType);
        if (CalItemParamsEnum.COMMON == paramType || Objects.isNull(complexNode)) {
            loopIndex.setPreviousType(checkIsSameExpressType(loopIndex.getPreviousType(), "otherType", node));
        } else {
            loopIndex.setPreviousType(checkParamsExpressionType(loopIndex.getPreviousType(), "otherType", node, complexNode));
        }
        loopIndex.addCurrentIndex();
        replaceFrontStrExpression(formula, complexNode, loopIndex, node);
    }

    /**
     * 替换之前的StrExpression
     */
    private void replaceFrontStrExpression(FormulaInfo formula, OriginalNode complexNode, LoopIndex loopIndex, OriginalNode node) {
        // Handles a literal written before its item, as in 'A' = status. After the item is added,
        // the literal is three expressions back, and three nodes back since the cursor has moved
        // past the item: in that example, cursor 3 minus 3 gives node 0. The literal is re-read
        // with the item as owner and replaced only if it now resolves to a select item. Inside an
        // argument, complexNode is set and getSelectOrStrExpression keeps it as text.
        CalItem calItem = getCalItem(formula, node.getNodeText());
        // 计算项带实体编码且往前第三个表达式为字符串时，尝试替换为selectItem表达式
        if (HRStringUtils.isNotEmpty(calItem.getEntityNumber()) && loopIndex.getSubExpList().size() > 2) {
            // Applies only when the item has an entity number and at least three expressions
            // exist.
            Expression expression = loopIndex.getSubExpList().get(loopIndex.getSubExpList().size() - 3);
            if (expression instanceof StrExpression) {
                List<OriginalNode> nodes = loopIndex.getNodes();
                // 对取selectItemExpression的参数位置进行修正
                Expression selectOrStrExpression = getSelectOrStrExpression(nodes, formula, loopIndex.getCurrIndex() - 3
                        , node , complexNode, false);
                if (selectOrStrExpression instanceof SelectItemExpression) {
                    loopIndex.getSubExpList().set(loopIndex.getSubExpList().size() - 3, selectOrStrExpression);
                }
            }
        }
    }

    /**
     * 加入数据分级表达式
     */
    private void addDataGradeExpression(List<OriginalNode> nodes, FormulaInfo formula, OriginalNode complexNode, LoopIndex loopIndex) {
        // Looks up the data grade, checks adjacency, parses its bracketed arguments, records its
        // unique code as a dependency, and moves the cursor past the closing parenthesis. For a
        // missing entry, the error shows the name through FormulaUtils.subStringNodeText.
        OriginalNode node = loopIndex.getOriginalNode();
        DataGradeItem dataGradeItem = formula.getDataGradeMap().get(node.getNodeText());
        if (Objects.isNull(dataGradeItem)) {
            throw new KDBizException(MessageFormat.format(ResManager.loadKDString("\u7b2c{0}\u884c\uff0c\u7b2c{1}\u5217\uff0c\u6570\u636e\u5206\u7ea7[{2}]\u4e0d\u5b58\u5728\u3002",
                    "FormulaParseService_24", "hrmp-hbp-business", new Object[]{}), node.getLineIndex() + 1, node.getStartColumnIndex() + 1, FormulaUtils.subStringNodeText(node.getNodeText())));
        }
        if (Objects.isNull(complexNode)) {
            loopIndex.setPreviousType(checkIsSameExpressType(loopIndex.getPreviousType(), "otherType", node));
        } else {
            loopIndex.setPreviousType(checkParamsExpressionType(loopIndex.getPreviousType(), "otherType", node, complexNode));
        }
        DataGradeExpression expression = new DataGradeExpression(node);
        expression.setDataGradeItem(dataGradeItem);
        int tmpEndIndex = getDataGradeExpression(expression, nodes, loopIndex.getCurrIndex(), formula);
        loopIndex.addExpressionInSubList(expression);
        formula.addDataGradeUniqueCode(dataGradeItem.getUniqueCode());
        loopIndex.setCurrIndex(tmpEndIndex + 1);
    }

    /**
     * 加入函数表达式
     */
    private void addFunctionExpression(List<OriginalNode> nodes, FormulaInfo formula, OriginalNode complexNode, LoopIndex loopIndex) {
        // Same steps as addDataGradeExpression, for a function: lookup in fcMap, adjacency check,
        // argument parsing, dependency record, and a jump to the node after the closing
        // parenthesis.
        OriginalNode node = loopIndex.getOriginalNode();
        FunctionItem functionItem = formula.getFcMap().get(node.getNodeText());
        if (Objects.isNull(functionItem)) {
            throw new KDBizException(MessageFormat.format(ResManager.loadKDString("\u7b2c{0}\u884c\uff0c\u7b2c{1}\u5217\uff0c\u51fd\u6570[{2}]\u4e0d\u5b58\u5728\u3002",
                    "FormulaParseService_25", "hrmp-hbp-business", new Object[]{}), node.getLineIndex() + 1, node.getStartColumnIndex() + 1, FormulaUtils.subStringNodeText(node.getNodeText())));
        }
        if (Objects.isNull(complexNode)) {
            loopIndex.setPreviousType(checkIsSameExpressType(loopIndex.getPreviousType(), "otherType", node));
        } else {
            loopIndex.setPreviousType(checkParamsExpressionType(loopIndex.getPreviousType(), "otherType", node, complexNode));
        }
        FunExpression expression = new FunExpression(node);
        expression.setFunctionItem(functionItem);
        int tmpEndIndex = getFunctionExpression(expression, nodes, loopIndex.getCurrIndex(), formula);
        loopIndex.addExpressionInSubList(expression);
        formula.addFcUniqueCode(functionItem.getUniqueCode());
        loopIndex.setCurrIndex(tmpEndIndex + 1);
    }

    /**
     * 判断是否是左括号和右括号，使用单独方法判断
     */
    private boolean checkIsParentheses(LoopIndex loopIndex, OriginalNode node) {
        // Every left parenthesis is remembered so that checkParentheses can point to one if the
        // counts do not match.
        if (node.getNodeText().equals(OperatorEnum.LPARENTHESES.getAlias())) {
            loopIndex.addIntoLeftParenthesesList(node);
            loopIndex.addExpressionInSubList(new OperatorExpression(node));
            loopIndex.addLeftParenthesesIndex();
            loopIndex.addCurrentIndex();
            return true;
        } else if (node.getNodeText().equals(OperatorEnum.RPARENTHESES.getAlias())) {
            loopIndex.addExpressionInSubList(new OperatorExpression(node));
            loopIndex.addRightParenthesesIndex();
            loopIndex.addCurrentIndex();
            return true;
        }
        return false;
    }

    @NotNull
    private Map<String, Object> getParamExpressionResultMap(OriginalNode complexNode, LoopIndex loopIndex) {
        // Builds getParamExp's result. endIndex is the node before the cursor, which is the
        // argument's last node, because the cursor stopped on the delimiter. An argument with no
        // expressions, such as the second one in f(a,), is rejected at the function or data
        // grade's position.
        Map<String, Object> resultMap = new HashMap<>(2);
        loopIndex.setEndIndex(loopIndex.getCurrIndex() - 1);
        if (loopIndex.getSubExpList().size() == 0) {
            String errorMsg = ResManager.loadKDString("\u7b2c{0}\u884c\uff0c\u7b2c{1}\u5217\uff0c[{2}]\u7684\u53c2\u6570\u586b\u5199\u4e0d\u6b63\u786e\u3002",
                    "FormulaParseService_26", "hrmp-hbp-business", new Object[]{});
            throw new KDBizException(MessageFormat.format(errorMsg, complexNode.getLineIndex() + 1,
                    complexNode.getStartColumnIndex() + 1, complexNode.getNodeText()));
            // 当前项表达式list只有一个则直接放入返回对象
        } else if (loopIndex.getSubExpList().size() == 1) {
            resultMap.put("expression", loopIndex.getSubExpList().get(0));
            // The data-grade result flag is set only when the argument is that single expression.
            // With more expressions, the whole argument is wrapped as a CalExpression and treated
            // as a parameter.
            if (loopIndex.isDataGradeResult()) {
                resultMap.put("dataGradeResult", Boolean.TRUE);
            }
        } else {
            // 当前项表达式超过1个则都放入计算项表达式中
            CalExpression calExp = new CalExpression();
            calExp.setParameter(loopIndex.getSubExpList());
            resultMap.put("expression", calExp);
        }
        resultMap.put("endIndex", loopIndex.getEndIndex());
        return resultMap;
    }

    private void checkParentheses(LoopIndex loopIndex) {
        // More left than right brackets makes the error point to the first left bracket of the
        // argument.
        if (loopIndex.getlPress() > loopIndex.getrPress()) {
            OriginalNode node = loopIndex.getlParenthesesList().get(0);
            String errorMsg = ResManager.loadKDString("\u7b2c{0}\u884c\uff0c\u7b2c{1}\u5217\u5b58\u5728\u4e0d\u5339\u914d\u7684\u7b26\u53f7[{2}]\u3002",
                    "FormulaParseService_27", "hrmp-hbp-business", new Object[]{});
            throw new KDBizException(MessageFormat.format(errorMsg, node.getLineIndex() + 1, node.getStartColumnIndex() + 1, node.getNodeText()));
        } else if (loopIndex.getlPress() < loopIndex.getrPress()) {
            OriginalNode node = loopIndex.getlParenthesesList().get(loopIndex.getlParenthesesList().size() - 1);
            String errorMsg = ResManager.loadKDString("\u7b2c{0}\u884c\uff0c\u7b2c{1}\u5217\u5b58\u5728\u4e0d\u5339\u914d\u7684\u7b26\u53f7[{2}]\u3002",
                    "FormulaParseService_27", "hrmp-hbp-business", new Object[]{});
            throw new KDBizException(MessageFormat.format(errorMsg, node.getLineIndex() + 1, node.getStartColumnIndex() + 1, node.getNodeText()));
        }
    }

    /**
     * 加入简单运算符号表达式
     */
    private void addSimpleOperatorExpression(FormulaInfo formula, ConditionExpression conditionExpression,
                                                               OriginalNode complexNode, LoopIndex loopIndex, OriginalNode node) {
        // Checks adjacency and decides whether an = is an assignment. This applies only at top
        // level and outside IF, ELSEIF and WHILE conditions; inside those conditions and inside
        // arguments, = stays a comparison. The three assignment cases are a pending data type
        // keyword, a preceding node that FormulaUtils.isAssignmentMeaning accepts, and a preceding
        // array index.
        if (Objects.isNull(complexNode)) {
            loopIndex.setPreviousType(checkIsSameExpressType(loopIndex.getPreviousType(), "operatorType", node));
        } else {
            loopIndex.setPreviousType(checkParamsExpressionType(loopIndex.getPreviousType(), "operatorType", node, complexNode));
        }
        if (HRStringUtils.equals(node.getNodeText(), OperatorEnum.EQUAL.getAlias())
                && Objects.isNull(complexNode)
                && (Objects.isNull(conditionExpression)
                ||(conditionExpression.getConditionEnum() != ConditionEnum.IF
                && conditionExpression.getConditionEnum() != ConditionEnum.ELSEIF
                && conditionExpression.getConditionEnum() != ConditionEnum.WHILE))) {

            OriginalNode tempNode = loopIndex.getTempNode();
            List<OriginalNode> nodes = loopIndex.getNodes();
            // For "int x = 5", the data type node itself becomes the assignment operator: it takes
            // the = node's column and the ASSIGN alias, and the original = node is not added.
            if (Objects.nonNull(tempNode) && isDataTypeKey(tempNode.getNodeText())) {
                int startColumnIndex = node.getStartColumnIndex();
                tempNode.setStartColumnIndex(startColumnIndex);
                tempNode.setNodeText(FormulaKeyEnum.ASSIGN.getAlias());
                node = tempNode;
                loopIndex.setTempNode(null);
            } else if (FormulaUtils.isAssignmentMeaning(formula, nodes, loopIndex.getCurrIndex() - 1)) {
                //检查前一个节点是否能被赋值
                if (!FormulaUtils.checkIsCanAssignment(formula, nodes, loopIndex.getCurrIndex() - 1)) {
                    // The previous node looks like an assignment target but
                    // FormulaUtils.checkIsCanAssignment refuses it; the message names that node.
                    String errorMsg = ResManager.loadKDString("\u7b2c{0}\u884c\uff0c\u7b2c{1}\u5217\uff0c\u8ba1\u7b97\u9879\u76ee[{2}]\u4e0d\u80fd\u8fdb\u884c\u8d4b\u503c\u3002",
                            "FormulaParseService_5", "hrmp-hbp-business", new Object[]{});
                    throw new KDBizException(MessageFormat.format(errorMsg, node.getLineIndex() + 1,
                            node.getStartColumnIndex() + 1, nodes.get(loopIndex.getCurrIndex() - 1).getNodeText()));
                }
                //将此节点变为赋值
                node.setNodeText(FormulaKeyEnum.ASSIGN.getAlias());
            } else if (!loopIndex.getSubExpList().isEmpty() && loopIndex.getSubExpList().get(loopIndex.getSubExpList().size() - 1) instanceof ArrayIndexExpression){
                // An = right after an array index assigns to that element.
                node.setNodeText(FormulaKeyEnum.ASSIGN.getAlias());
            }
        }
        // When the node became an assignment, its text was changed in place, so later stages see
        // the ASSIGN alias.
        loopIndex.addExpressionInSubList(new OperatorExpression(node));
        loopIndex.addCurrentIndex();
    }

	/**
	 * Common step for operands: an adjacency check with otherType, then append the expression and
	 * advance by one node.
	 */
	private void addSimpleNotOperatorExpression(OriginalNode complexNode, LoopIndex loopIndex, OriginalNode node,
			Expression expression) {
		// 如果0层级=中括号为空，则判断当前的节点和上个节点的类型是不是相同
		if (Objects.isNull(complexNode)) {
			loopIndex.setPreviousType(
					checkIsSameExpressType(loopIndex.getPreviousType(), "otherType",
							node));
		} else {
			// 否则判断当前节点作为复杂节点参数时与上个节点的类型是否相同
			loopIndex.setPreviousType(checkParamsExpressionType(loopIndex.getPreviousType(),
					"otherType", node, complexNode));
		}
		// 添加到表达式列表中
		loopIndex.addExpressionInSubList(expression);
		loopIndex.addCurrentIndex();
	}

	/**
	 * 判断当前的表达式是否相同类型，如果相同则抛出异常
	 *
	 * @param previousType 上个节点类型
	 * @param currentType  当前节点类型
	 * @param node         提示节点
	 * @param complexNode  复杂节点
	 * @return 当前节点类型
	 * @throws KDBizException
	 */
	private String checkParamsExpressionType(String previousType, String currentType, OriginalNode node,
			OriginalNode complexNode)
			throws KDBizException {
		// Inside arguments, the first operand has nothing to compare with.
		if (HRStringUtils.isEmpty(previousType)) {
			return currentType;
		}
		// Unlike checkIsSameExpressType, any repeat fails here, including two operators in a row.
		// The message is chosen by kind and names the enclosing function or data grade.
		if (HRStringUtils.equals(previousType, currentType)) {
			String errorMsg;
			if (HRStringUtils.equals(currentType, "otherType")) {
				errorMsg = ResManager.loadKDString(
						"第{0}行，第{1}列，[{2}]的参数[{3}]维护不正确，项目、函数、字符串、数字等关键字不能连续出现。",
						"FormulaParseService_28", "hrmp-hbp-business",
						new Object[0]);
			} else {
				errorMsg = ResManager.loadKDString(
						"第{0}行，第{1}列，[{2}]的运算符号[{3}]维护不正确，运算符号关键字不能连续出现。",
						"FormulaParseService_29", "hrmp-hbp-business",
						new Object[0]);
			}
			throw new KDBizException(
					MessageFormat.format(errorMsg, complexNode.getLineIndex() + 1,
							complexNode.getStartColumnIndex() + 1,
							complexNode.getNodeText(), node.getNodeText()));
		}
		return currentType;
	}

	/**
	 * 执行公式解析
	 *
	 * @param formula 公式值信息
	 * @throws KDBizException 没有有效的公式内容时抛出
	 */
	private void parse(FormulaInfo formula) throws KDBizException {
		// A null FormulaInfo is ignored silently.
		if (Objects.isNull(formula)) {
			return;
		}
		// 解析公式代码
		FormulaSplitHelper splitHelper = new FormulaSplitHelper();
		// 获取公式所有的字符代码对象
		List<OriginalNode> nodes = splitHelper.getOriginalNodes(formula.getOriginalCode(),
				formula.getItemCategorySet());
		// Text that splits into no nodes at all is rejected here. Text with only comments passes
		// this check and fails later, when no result statement is found.
		if (nodes == null || nodes.size() == 0) {
			throw new KDBizException(
					ResManager.loadKDString("没有配置有效的公式内容。", "FormulaParseService_30",
							"hrmp-hbp-business", new Object[0]));
		}
		// All nodes, comments included, are kept on FormulaInfo; only the non-comment nodes are
		// parsed below.
		formula.setOriginalNodes(nodes);
		// 去除所有的注释符号
		List<OriginalNode> codeNodes = nodes.stream().filter(node -> !node.isAnnotation())
				.collect(Collectors.toList());
		// 创建条件表达式对象
		List<ConditionExpression> conditionExpList = getConditionExpressionList(codeNodes, true);
		// 检查表达式中的各个条件的结构是否正确
		checkCondition(formula, conditionExpList);
		// 解析并构建执行表达式
		parseAndBuildExecuteExp(formula, conditionExpList);
	}

	/**
	 * 解析并构建执行代码
	 *
	 * @param formula 公式
	 * @param expList 条件表达式列表
	 * @throws KDBizException
	 */
	private void parseAndBuildExecuteExp(FormulaInfo formula, List<ConditionExpression> expList)
			throws KDBizException {
		// Builds the Java source. startCode holds the log setup, the opening try, and the result
		// variable and while_index declarations, followed later by the calculation, custom and
		// temporary variable declarations. resultCode holds a loop over getItemSectionList that
		// reads item values, runs the formula and records results per section key, then sums the
		// results and logs. Declarations are appended after the formula code is built because
		// parsing fills the dependency maps and temporary variables.
		ResultItem item = formula.getResultItem();
		StringBuilder startCode = new StringBuilder();
		// 结果计算代码
		StringBuilder resultCode = new StringBuilder();
		// 自定义计算项
		Map<String, CalItem> customCalItemMap = new HashMap<>(16);
		// 获取结果项数据类型
		DataTypeEnum type = item.getDataType();
		// 获取定义结果项代码
		String typeStr = getDefineType(type);
		// 获取输出项唯一标识
		String itemUniqueCode = item.getUniqueCode();
		// The result variable name is the unique code with dots and hyphens turned into
		// underscores, so a.b-c becomes a_b_c.
		String resultItemName = itemUniqueCode.replace('.', '_').replace('-', '_');
		// Proportion formulas register and sum results under the formula id instead of the result
		// item code; the variable name above is unchanged.
		if (formula.isProrateItemFormula()) {
			itemUniqueCode = formula.getId();
		}
		// Values placed inside generated string literals are escaped so that quotes, backslashes
		// and control characters cannot break the code.
		String formulaId = toStringLiteralContent(formula.getId());
		String formulaName = toStringLiteralContent(formula.getName());
		String itemUniqueCodeLiteral = toStringLiteralContent(itemUniqueCode);
		startCode.append(String.format(Locale.ROOT, "String formulaName = \"%s\";",
				formulaName)).append('\n');
		startCode.append("String params = null;").append('\n');
		startCode.append("if (isOpenLog()) {").append('\n');
		startCode.append("    params = JSONObject.toJSONString(this.params);").append('\n');
		startCode.append("}").append('\n');
		startCode.append("try {").append('\n');
		// typeStr has one %s, filled with the result variable name.
		startCode.append(String.format(Locale.ROOT, typeStr, resultItemName)).append('\n');
		startCode.append("    int while_index = 0;").append('\n');
		// Section loop: everything appended to resultCode until its closing brace runs once per
		// section key.
		resultCode.append(String.format(Locale.ROOT, "    List itemSectionList =  "
				+ "getItemSectionList(\"%s\");", itemUniqueCodeLiteral))
				.append('\n');
		resultCode.append("    String sectionKey = null;").append('\n');
		resultCode.append("    for(int for_index = 0; for_index < itemSectionList.size(); for_index++)"
				+ " {")
				.append('\n');
		resultCode.append("        sectionKey = (String)itemSectionList.get(for_index);").append('\n');
		resultCode.append("        setCurrentSectionKey(sectionKey);").append('\n');
		resultCode.append("        boolean isExit = false;").append('\n');
		// Formula statements are built separately and appended after the per-section item reads
		// that getCalItemCodeStr adds.
		StringBuilder formulaCode = new StringBuilder();
		// The previous sibling's condition keyword lets a THEN block know it belongs to a WHILE.
		ConditionEnum preConditionEnum = null;
		// 逐条进行取值表达式与运算符进行构造，构造成Java代码
		for (ConditionExpression conditionExpression : expList) {
			// 递归获取并拼接执行代码
			getResultExpression(formula, item, formulaCode, customCalItemMap, resultItemName,
					conditionExpression, false, preConditionEnum);
			preConditionEnum = conditionExpression.getConditionEnum();
		}
		// 获取计算项项定义代码
		getCalItemCodeStr(formula, startCode, resultCode);
		// Item reads come first in the loop body so that the statements see the current section's
		// values.
		resultCode.append(formulaCode);
		// 验证结果表达式符合规则
		validatorResultExp(formula.getResultCount());
		resultCode.append('\n');
		// Custom item and temporary variable declarations join startCode only now, after every
		// statement has been parsed.
		getCustomItemCodeStr(formula, startCode);
		// 获取临时变量代码
		getTempVariableCodeStr(formula, startCode);
		// Guard after the statements: a loop that ran more than getLoopLimit iterations raises
		// through throwLoopException.
		resultCode.append("        if(while_index > getLoopLimit()) {").append('\n');
		resultCode.append("            throwLoopException();").append('\n');
		resultCode.append("        }").append('\n');
		// 获取修改自定义计算项表达式代码
		setCalCustomValueGlobalEffect(resultCode, customCalItemMap);
		// Order in the loop tail: global custom item values, changed item values, exported item
		// results, then the result itself.
		setCalItemValueChangeEffect(formula, resultCode);
		setOutputAddResultCalItem(formula, resultCode);
		// 保存计算结果集
		resultCode.append(String.format(Locale.ROOT, "        addResultValue(\"%s\",%s,sectionKey);",
				itemUniqueCodeLiteral, resultItemName)).append('\n');
		resultCode.append("    }").append('\n');
		// After the loop, exported items and the result are summed across sections.
		setOutputSumResultCalItem(formula, resultCode);
		resultCode.append(String.format(Locale.ROOT, "    sumItemResultValue(\"%s\");",
				itemUniqueCodeLiteral)).append('\n');
		setOutputCustomCalItem(formula, resultCode);
		resultCode.append("            if (isOpenLog()) {").append('\n');
		resultCode.append(String.format(Locale.ROOT, "             logResult(new FormulaLog"
				+ "(\"%s\", \"%s\", params, JSONObject.toJSONString(this.resultMap), null));}",
				formulaId, formulaName)).append('\n');
		// Any exception is logged when logging is on, then rethrown as KDBizException with an
		// error code made of the formula id and name.
		resultCode.append("} catch (Exception e) {").append('\n');
		resultCode.append("            if (isOpenLog()) {").append('\n');
		resultCode.append(String
				.format(Locale.ROOT, "             logResult(new FormulaLog(\"%s\", \"%s\", "
						+ "params,null, e.getMessage()));}", formulaId,
						formulaName))
				.append('\n');
		resultCode.append(String.format(Locale.ROOT, "throw new KDBizException(e, new ErrorCode(\"%s\""
				+ ", \"%s\"), "
				+ "null);", formulaId, formulaName)).append('\n');
		resultCode.append("}").append('\n');
		startCode.append(resultCode);
		formula.setExecuteCode(startCode.toString());
	}

	/**
	 * 转换为Java字符串字面量中的内容
	 *
	 * @param value 原始值
	 * @return 字面量内容
	 */
	private static String toStringLiteralContent(String value) {
		// Escapes a value for use between double quotes in generated Java. Backslash and quote get
		// a backslash, \n and \r get their escapes, and other characters below 0x20 get a
		// three-digit octal escape, so a tab becomes \011. Null stays null.
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length() + 16);
		for (int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);
			if (ch == '\\') {
				sb.append("\\\\");
			} else if (ch == '"') {
				sb.append("\\\"");
			} else if (ch == '\n') {
				sb.append("\\n");
			} else if (ch == '\r') {
				sb.append("\\r");
			} else if (ch < 0x20) {
				sb.append(String.format(Locale.ROOT, "\\%03o", (int) ch));
			} else {
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * Emits the code for one block into resultCode, recursing into nested blocks. Keyword nodes
	 * are recorded in originalKeys. ENDIF and END_WHILE only get their unique key and emit
	 * nothing, because the THEN and ELSE blocks close their own braces. Nested blocks write into
	 * this call's codeStr, which replaceJAVACode then wraps according to this block's keyword.
	 */
	private void getResultExpression(FormulaInfo formula, ResultItem item, StringBuilder resultCode,
			Map<String, CalItem> customCalItemMap, String resultItemName,
			ConditionExpression conditionExpression, boolean isRecursion,
			ConditionEnum preConditionEnum) {
		OriginalNode conditionNode = conditionExpression.getNode();
		ConditionEnum conditionEnum = conditionExpression.getConditionEnum();
		if (conditionNode != null) {
			// 添加表达式对象（条件）
			conditionNode.setKeyType(ExpressionNodeTypeEnum.CONDITION);
			formula.addOriginalKey(conditionNode);
			if (conditionEnum == ConditionEnum.ENDIF) {
				conditionNode.setUniqueKey(ConditionEnum.ENDIF.getName());
				return;
			}
			if (ConditionEnum.END_WHILE == conditionEnum) {
				conditionNode.setUniqueKey(ConditionEnum.END_WHILE.getName());
				return;
			}
		}
		// transferExp validates the block's tokens and returns its expressions, with nested blocks
		// included as ConditionExpression entries.
		List<Expression> expressions = transferExp(conditionExpression, formula);
		StringBuilder codeStr = new StringBuilder();
		boolean conditionEnumEquals = ConditionEnum.ELSE == conditionEnum
				|| ConditionEnum.THEN == conditionEnum;
		// A nested IF, ELSEIF or WHILE first ends the statement before it with a semicolon; THEN
		// and ELSE bodies continue the preceding condition and need none.
		if (isRecursion && !conditionEnumEquals) {
			resultCode.append(';');
		}
		// Tracks the previous sibling's keyword so that a nested THEN knows whether a WHILE came
		// before it.
		ConditionEnum preChildConditionEnum = preConditionEnum;
		for (Expression expression : expressions) {
			if (expression instanceof ConditionExpression) {
				getResultExpression(formula, item, codeStr, customCalItemMap, resultItemName,
						(ConditionExpression) expression, true, preChildConditionEnum);
				preChildConditionEnum = ((ConditionExpression) expression).getConditionEnum();
			} else {
				getResultJavaCode(formula, item, customCalItemMap, resultItemName, conditionNode,
						conditionEnum, codeStr, expression);
			}
		}
		// 把生成的Java代码进行替换处理
		replaceJAVACode(resultCode, preConditionEnum, conditionNode, conditionEnum, codeStr);
	}

	/**
	 * Wraps codeStr according to the keyword. A plain group becomes statements, IF and WHILE a
	 * condition header, ELSEIF an else-if header joined to the previous closing brace, and THEN
	 * and ELSE a braced body. Each keyword node also gets its ConditionEnum name as unique key.
	 */
	private void replaceJAVACode(StringBuilder resultCode, ConditionEnum preConditionEnum,
			OriginalNode conditionNode,
			ConditionEnum conditionEnum, StringBuilder codeStr) {
		if (null == conditionEnum && codeStr.length() > 0) {
			resultCode.append(
					String.format(Locale.ROOT, "\t    %s;\n", codeStr));
			return;
		}
		// A keyword-less group with no code emits nothing.
		if (null == conditionNode) {
			return;
		}
		String semicolon = ";";
		// A body that ends with a nested block's closing brace gets no extra semicolon.
		if (codeStr.length() >= 2
				&& "}\n".equals(codeStr.substring(codeStr.length() - 2, codeStr.length()))) {
			semicolon = "";
		}
		if (conditionEnum == ConditionEnum.IF) {
			// 设置IF条件
			resultCode.append(String.format(Locale.ROOT, "\n    if(%s)", codeStr));
			conditionNode.setUniqueKey(ConditionEnum.IF.getName());
		} else if (ConditionEnum.WHILE == conditionEnum) {
			// 设置While条件
			codeStr.append(" && while_index <= getLoopLimit()");
			// The loop condition also tests while_index against getLoopLimit, so the loop stops
			// once the counter passes the limit.
			resultCode.append(String.format(Locale.ROOT, "\n    while(%s)", codeStr));
			conditionNode.setUniqueKey(ConditionEnum.WHILE.getName());
		} else if (conditionEnum == ConditionEnum.ELSEIF) {
			// 设置else IF条件
			deleteLastChar(';', resultCode);
			// Removing the trailing semicolon and newline puts "else if" directly after the
			// previous THEN block's closing brace.
			deleteLastChar('\n', resultCode);
			resultCode.append(String.format(Locale.ROOT, "    else if(%s)", codeStr));
			conditionNode.setUniqueKey(ConditionEnum.ELSEIF.getName());
		} else if (conditionEnum == ConditionEnum.ELSE) {
			// 设置else代码
			deleteLastChar('\n', resultCode);
			resultCode.append(String.format(Locale.ROOT, "    else{\n\t    %s%s\n    }", codeStr, semicolon))
					.append('\n');
			conditionNode.setUniqueKey(ConditionEnum.ELSE.getName());
		} else if (conditionEnum == ConditionEnum.THEN) {
			// 设置then代码
			String whileIndex = "";
			// In a WHILE body the counter is incremented first, and after the block an isExit
			// check with break is emitted.
			if (ConditionEnum.WHILE == preConditionEnum) {
				whileIndex = "while_index ++;\n\t";
			}
			resultCode.append(
					String.format(Locale.ROOT, "{\n\t    %s%s%s\n    }", whileIndex, codeStr, semicolon))
					.append('\n');
			if (ConditionEnum.WHILE == preConditionEnum) {
				resultCode.append("    if (isExit) {\n");
				resultCode.append("        break;\n");
				resultCode.append("    }\n");
			}
			conditionNode.setUniqueKey(ConditionEnum.THEN.getName());
		}
	}

	/**
	 * The builder must not be empty, or charAt(-1) throws.
	 */
	private void deleteLastChar(char ch, StringBuilder resultCode) {
		// 最后的字符为指定字符时删除
		if (ch == resultCode.charAt(resultCode.length() - 1)) {
			resultCode.deleteCharAt(resultCode.length() - 1);
		}
	}

	/**
	 * 获取自定义计算项定义JAVA代码
	 *
	 * @param formula    公式
	 * @param returnCode JAVA代码
	 */
	private void getCustomItemCodeStr(FormulaInfo formula, StringBuilder returnCode) {
		// Each custom item is declared with its type and loaded from getCustomCalItemValue;
		// addUniqueCodeByItemType adds to this set and to the custom item map together.
		Set<String> calCustomUniqueCodeSet = formula.getCalCustomUniqueCodeSet();
		if (calCustomUniqueCodeSet != null) {
			// 定义自定义计算项的变量定义
			for (String calCustomUniqueCode : calCustomUniqueCodeSet) {
				CalItem calItem = formula.getCalCustomItemMap().get(calCustomUniqueCode);
				DataTypeEnum dataType = calItem.getDataType();
				returnCode.append(String.format(Locale.ROOT, getDefineType(dataType), calCustomUniqueCode))
						.append('\n');
				// All three %s slots take the same unique code: once as the variable name and
				// twice as the item key.
				String expCode = String.format(Locale.ROOT, getCustomItemDefineCode(dataType),
						calCustomUniqueCode, calCustomUniqueCode, calCustomUniqueCode);
				returnCode.append(expCode).append('\n');
			}
		}
	}

	/**
	 * 获取计算项定义JAVA代码
	 *
	 * @param formula    公式
	 * @param defineCode 定义JAVA代码
	 * @param assCode    赋值JAVA代码
	 */
	private void getCalItemCodeStr(FormulaInfo formula, StringBuilder defineCode, StringBuilder assCode) {
		// Declares each item the formula reads and emits its per-section read. The three
		// dependency maps are merged, with later maps overwriting equal keys. Declarations go to
		// defineCode; reads go to assCode, which becomes part of the section loop.
		ResultItem resultItem = formula.getResultItem();
		// 汇总所有计算项
		Map<String, CalItem> calItemMap = Maps.newHashMapWithExpectedSize(16);
		calItemMap.putAll(formula.getCalUniqueCodeKeyMap());
		calItemMap.putAll(formula.getCalForFuncUniqueCodeKeyMap());
		calItemMap.putAll(formula.getCalForDataGradeUniqueCodeKeyMap());
		if (!calItemMap.isEmpty()) {
			for (Map.Entry<String, CalItem> calItemEntry : calItemMap.entrySet()) {
				CalItem calItem = calItemEntry.getValue();
				String calUniqueCode = calItem.getUniqueCode();
				String itemUniqueCode;
				if (formula.isProrateItemFormula()) {
					itemUniqueCode = formula.getId();
				} else {
					itemUniqueCode = resultItem.getUniqueCode();
				}
				DataTypeEnum dataType = calItem.getDataType();
				// No declaration is emitted for an item whose unique code equals the result
				// item's, but its read is still emitted.
				if (!calUniqueCode.equals(resultItem.getUniqueCode())) {
					defineCode.append(String.format(Locale.ROOT, getDefineType(dataType), calUniqueCode))
							.append('\n');
				}
				// Template slots: variable name, item code, and the owning code, which is the
				// formula id for proportion formulas.
				String expCode = String.format(Locale.ROOT, getCalItemDefineCode(dataType), calUniqueCode,
						calUniqueCode, itemUniqueCode);
				assCode.append(expCode).append('\n');
			}
		}
	}

	/**
	 * 添加全局生效的自定义计算项的值
	 *
	 * @param resultCode   结果代码
	 * @param customCalMap 自定义计算项
	 */
	private void setCalCustomValueGlobalEffect(StringBuilder resultCode, Map<String, CalItem> customCalMap) {
		for (Map.Entry<String, CalItem> itemMap : customCalMap.entrySet()) {
			CalItem customCalItem = itemMap.getValue();
			String uniqueCode = itemMap.getKey();
			// Only custom items flagged as global effect write their value back after each
			// section. customCalMap holds the items recorded from assignment results in
			// getResultJavaCode.
			if (customCalItem.isGlobalEffect()) {
				resultCode.append(String.format("    addCustomCalItemValue(\"%s\",%s);\n", uniqueCode, uniqueCode));
			}
		}
	}

	/**
	 * 添加计算项值变更代码
	 *
	 * @param formula    公式
	 * @param resultCode 结果代码
	 */
	private void setCalItemValueChangeEffect(FormulaInfo formula, StringBuilder resultCode) {
		// Items in getCalItemValueChangeMap are written back per section, except the result item,
		// which the addResultValue line already records.
		Map<String, CalItem> calItemValueChangeMap = formula.getCalItemValueChangeMap();
		String resultUniqueCode = formula.getResultItem().getUniqueCode();
		for (Map.Entry<String, CalItem> itemMap : calItemValueChangeMap.entrySet()) {
			CalItem calItem = itemMap.getValue();
			String uniqueCode = calItem.getUniqueCode();
			if (resultUniqueCode.equals(uniqueCode)) {
				continue;
			}
			String itemUniqueCode;

			if (formula.isProrateItemFormula()) {
				itemUniqueCode = formula.getId();
			} else {
				itemUniqueCode = resultUniqueCode;
			}

			resultCode.append(String.format("    updateCalItemValue(\"%s\", %s, sectionKey, \"%s\");\n", uniqueCode,
					uniqueCode, itemUniqueCode));
		}
	}

	/**
	 * 添加输出计算项结果值代码
	 *
	 * @param formula    公式
	 * @param resultCode 结果代码
	 */
	private void setOutputAddResultCalItem(FormulaInfo formula, StringBuilder resultCode) {
		// Exported items other than the result are added per section here and summed after the
		// loop by setOutputSumResultCalItem.
		Map<String, CalItem> outputCalItemMap = formula.getOutputCalItemMap();
		String resultUniqueCode = formula.getResultItem().getUniqueCode();
		for (Map.Entry<String, CalItem> itemMap : outputCalItemMap.entrySet()) {
			CalItem calItem = itemMap.getValue();
			String uniqueCode = calItem.getUniqueCode();
			if (resultUniqueCode.equals(uniqueCode)) {
				continue;
			}
			resultCode.append(String.format(Locale.ROOT, "        addResultValue(\"%s\",%s,sectionKey);\n", uniqueCode,
					uniqueCode));
		}
	}

	/**
	 * 添加输出计算项结果汇总代码
	 *
	 * @param formula    公式
	 * @param resultCode 结果代码
	 */
	private void setOutputSumResultCalItem(FormulaInfo formula, StringBuilder resultCode) {
		Map<String, CalItem> outputCalItemMap = formula.getOutputCalItemMap();
		String resultUniqueCode = formula.getResultItem().getUniqueCode();
		for (Map.Entry<String, CalItem> itemMap : outputCalItemMap.entrySet()) {
			CalItem calItem = itemMap.getValue();
			String uniqueCode = calItem.getUniqueCode();
			if (resultUniqueCode.equals(uniqueCode)) {
				continue;
			}
			resultCode
					.append(String.format(Locale.ROOT, "    sumItemResultValue(\"%s\");\n",
							uniqueCode));
		}
	}

	/**
	 * 添加输出自定义计算项值代码
	 *
	 * @param formula    公式
	 * @param resultCode 结果代码
	 */
	private void setOutputCustomCalItem(FormulaInfo formula, StringBuilder resultCode) {
		// Custom items marked for output are added once after the loop, not per section.
		Map<String, CalItem> outputCalItemMap = formula.getOutputCustomCalItemMap();
		for (Map.Entry<String, CalItem> itemMap : outputCalItemMap.entrySet()) {
			CalItem calItem = itemMap.getValue();
			String uniqueCode = calItem.getUniqueCode();
			resultCode.append(String.format(Locale.ROOT, "    addOutputCustomCalItemValue(\"%s\",%s);\n", uniqueCode,
					uniqueCode));
		}
	}

	/**
	 * 获取临时变量定义代码
	 *
	 * @param formula    公式
	 * @param returnCode 定义代码
	 */
	private void getTempVariableCodeStr(FormulaInfo formula, StringBuilder returnCode) {
		// 定义临时变量的变量定义
		Map<String, OriginalNode> tempVariableMap = formula.getTempVariableMap();
		if (tempVariableMap != null) {
			for (Map.Entry<String, OriginalNode> entry : tempVariableMap.entrySet()) {
				OriginalNode node = entry.getValue();
				// Each temporary variable is declared under its map key, with the type recorded on
				// its node.
				DataTypeEnum dataType = node.getDataType();
				returnCode.append(String.format(Locale.ROOT, getDefineType(dataType), entry.getKey()))
						.append('\n');
			}
		}
	}

	/**
	 * 验证公式规则，结果表达式必须有一个或者以上
	 *
	 * @param resultCount 结果语句数量
	 */
	private void validatorResultExp(int resultCount) {
		// At least one result statement outside conditions must have been emitted;
		// getResultJavaCode counts them.
		if (resultCount < 1) {
			String errorMsg = ResManager.loadKDString("公式至少需要一个[{0}]语句。", "FormulaParseService_31",
					"hrmp-hbp-business", new Object[0]);
			throw new KDBizException(
					MessageFormat.format(errorMsg, FormulaKeyEnum.RESULT.getAlias()));
		}
	}

    /**
     * 解析结果代码块
     *
     * @param formula             公式
     * @param item                结果计算项
     * @param customCalItemMap    自定义项
     * @param resultItemName      当前结果计算项的名称
     * @param conditionNode       当前执行条件
     * @param conditionEnum       当前执行条件类型
     * @param codeStr             代码片段
     * @param resultExpOrCondExp  表达式
     */
    private void getResultJavaCode(FormulaInfo formula, ResultItem item, Map<String, CalItem> customCalItemMap, String resultItemName, OriginalNode conditionNode, ConditionEnum conditionEnum, StringBuilder codeStr, Expression resultExpOrCondExp) {
        // Compiles one expression and appends its code to codeStr. Statement blocks (no keyword,
        // THEN or ELSE) are type-checked against the result item and may be coerced, while IF,
        // ELSEIF and WHILE blocks must yield a boolean. Assignments record their custom item or
        // temporary variable, and exports emit nothing. Result statements outside conditions are
        // prefixed with the result variable and counted.
        ExpressionParseHelper calExpHelper = new ExpressionParseHelper(formula, resultExpOrCondExp, conditionNode);
        ResultExpression resultExp = calExpHelper.compile();
        if (conditionEnum == null || conditionEnum == ConditionEnum.ELSE || conditionEnum == ConditionEnum.THEN) {
            // A null compile result in a statement block means the expression was an operator,
            // which is reported together with the result keyword.
            if (null == resultExp) {
                OperatorExpression opExp = (OperatorExpression) resultExpOrCondExp;
                String msg = ResManager.loadKDString("第{0}行，第{1}列，结果表达语句中[{2} = {3}]维护不正确,\"{4} =\"后面不能是运算符。", "FormulaParseService_32", "hrmp-hbp-business");
                msg = MessageFormat.format(msg,
                        opExp.getNode().getLineIndex() + 1, opExp.getNode().getStartColumnIndex() + 1,
                        FormulaKeyEnum.RESULT.getAlias(),
                        opExp.getNode().getNodeText(), FormulaKeyEnum.RESULT.getAlias());
                throw new KDBizException(msg);
            }
            checkResultExpressionAndChangeType(formula, item, conditionNode, resultExp);
        } else {
            checkCommonExpression(item, conditionNode, resultExp);
        }
        //赋值表达式：记录自定义计算项或临时变量
        if (resultExp.getType() == ExpressionNodeTypeEnum.ASS) {
            getCustomCalItemOrTempVariableMap(customCalItemMap, resultExp, formula);
            // When the compiled expression is itself the AssExpression, no code is appended; only
            // the recording above happens.
            if (resultExpOrCondExp instanceof AssExpression) {
                return;
            }
        }
        //导出表达式不需要生成代码
        if (resultExp.getType() == ExpressionNodeTypeEnum.EXPORT) {
            return;
        }
        // Statements in one buffer are separated by a semicolon and newline, unless the previous
        // one ended with a block's closing brace.
        if (codeStr.length() > 0) {
            if (!"}\n".equals(codeStr.substring(codeStr.length() - 2, codeStr.length()))) {
                codeStr.append(";\n    ");
            }
        }
        boolean conditionEquals = conditionEnum == ConditionEnum.IF || ConditionEnum.WHILE == conditionEnum || conditionEnum == ConditionEnum.ELSEIF;
        if (resultExp.getType() == ExpressionNodeTypeEnum.RESULT && !conditionEquals) {
            // Result statements in bodies assign to the result variable, and each one raises the
            // result count.
            codeStr.append(String.format(Locale.ROOT, "\t    %s=", resultItemName));
            formula.addResultCount();
        }
        codeStr.append(resultExp.getCode());
    }

    private void checkCommonExpression(ResultItem item, OriginalNode conditionNode, ResultExpression resultExp) {
        // Conditions must be boolean; an assignment inside a condition must also match the result
        // item's type.
        if (resultExp.getDataType() != DataTypeEnum.BOOLEAN) {
            String msg = ResManager.loadKDString("第{0}行，第{1}列，关键字[{2}]后面必须是判断表达式。",
                    "FormulaParseService_33", "hrmp-hbp-business");
            msg = MessageFormat.format(msg,
                    conditionNode.getLineIndex() + 1, conditionNode.getStartColumnIndex() + 1,
                    conditionNode.getNodeText());
            throw new KDBizException(msg);
        }

        // 赋值表达式 =两边类型一致
        if (resultExp.getType() == ExpressionNodeTypeEnum.ASS && item.getDataType() != resultExp.getDataType()) {
            String msg = ResManager.loadKDString("第{0}行，第{1}列，运算符[=]两边表达式返回值的数据类型必须一致。",
                    "FormulaParseService_34", "hrmp-hbp-business");
            msg = MessageFormat.format(msg,
                    conditionNode.getLineIndex() + 1, conditionNode.getStartColumnIndex() + 1);
            throw new KDBizException(msg);
        }
    }

    /**
     * Compares the result expression's type with the result item's and coerces where allowed;
     * assignments, exports and exits are not checked. The first matching rule wins. An INT or
     * OBJECT item with a NUM, MONEY or OBJECT value gets an Integer conversion; numeric items with
     * numeric or OBJECT values get BigDecimal; date items with date or OBJECT values get a
     * DateTime conversion. So an OBJECT item with an INT value becomes BigDecimal, but with a NUM
     * value becomes Integer.
     */
    private void checkResultExpressionAndChangeType(FormulaInfo formula, ResultItem item, OriginalNode conditionNode, ResultExpression resultExp) {
        if (
                resultExp.getType() != ExpressionNodeTypeEnum.ASS
                        && resultExp.getType() != ExpressionNodeTypeEnum.EXPORT
                        && resultExp.getType() != ExpressionNodeTypeEnum.EXIT
        ) {
            if (item.getDataType() != resultExp.getDataType()) {
                OriginalNode node = resultExp.getNode();
                boolean itemTypeIsIntAndResultIsNumOrObjEtc = (item.getDataType() == DataTypeEnum.INT || item.getDataType() == DataTypeEnum.OBJECT)
                        && (resultExp.getDataType() == DataTypeEnum.NUM || resultExp.getDataType() == DataTypeEnum.MONEY || resultExp.getDataType() == DataTypeEnum.OBJECT);

                boolean itemTypeIsNumAndResultIsIntOrObjEtc = (item.getDataType() == DataTypeEnum.NUM || item.getDataType() == DataTypeEnum.MONEY || item.getDataType() == DataTypeEnum.OBJECT)
                        && (resultExp.getDataType() == DataTypeEnum.INT || resultExp.getDataType() == DataTypeEnum.MONEY
                        || resultExp.getDataType() == DataTypeEnum.NUM || resultExp.getDataType() == DataTypeEnum.OBJECT);

                boolean itemTypeIsDateAndResultIsTimeOrObjEtc = (item.getDataType() == DataTypeEnum.DATETIME
                        || item.getDataType() == DataTypeEnum.DATE || item.getDataType() == DataTypeEnum.OBJECT)
                        && (resultExp.getDataType() == DataTypeEnum.DATE || resultExp.getDataType() == DataTypeEnum.DATETIME || resultExp.getDataType() == DataTypeEnum.OBJECT);

                if (itemTypeIsIntAndResultIsNumOrObjEtc) {
                    resultExp.setCode(String.format(Locale.ROOT, "new Integer(new BigDecimal(String.valueOf(%s)).intValue())", resultExp.getCode()));
                } else if (itemTypeIsNumAndResultIsIntOrObjEtc) {
                    resultExp.setCode(String.format(Locale.ROOT, "new BigDecimal(String.valueOf(%s))", resultExp.getCode()));
                } else if (itemTypeIsDateAndResultIsTimeOrObjEtc) {
                    resultExp.setCode(String.format(Locale.ROOT, "new DateTime(%s).toDate()", resultExp.getCode()));
                } else if (resultExp.getDataType() == DataTypeEnum.OBJECT) {
                    // Any other item type receiving an OBJECT value is converted to text, boolean
                    // or DynamicObject according to its own type, or else rejected.
                    String tempCode;
                    if (item.getDataType() == DataTypeEnum.TEXT) {
                        tempCode = String.format(Locale.ROOT, "String.valueOf(%s)", resultExp.getCode());
                    } else if (item.getDataType() == DataTypeEnum.BOOLEAN) {
                        tempCode = String.format(Locale.ROOT, "Boolean.parseBoolean(String.valueOf(%s))", resultExp.getCode());
                    } else if (item.getDataType() == DataTypeEnum.BASE) {
                        tempCode = String.format(Locale.ROOT, "((DynamicObject) %s)", resultExp.getCode());
                    } else {
                        String msg = ResManager.loadKDString("第{0}行，第{1}列，结果表达式返回值的数据类型与{5}[{2}]的数据类型不匹配，{5}的数据类型为{3}，而结果表达式返回值的数据类型为{4}。",
                                "FormulaParseService_58", "hrmp-hbp-business");
                        msg = MessageFormat.format(msg,
                                node.getLineIndex() + 1, node.getStartColumnIndex() + 1, item.getName(), item.getDataType().getAlias(),
                                resultExp.getDataType().getAlias(), formula.getResultItemPropertyName());
                        throw new KDBizException(msg);
                    }
                    resultExp.setCode(tempCode);
                } else if (DataTypeEnum.NULL != resultExp.getDataType()) {
                    // A NULL value passes unchanged. Other mismatches are reported, with line and
                    // column when the expression has a node.
                    if (null != node) {
                        String msg = ResManager.loadKDString("第{0}行，第{1}列，结果表达式返回值的数据类型与{5}[{2}]的数据类型不匹配，{5}的数据类型为{3}，而结果表达式返回值的数据类型为{4}。",
                                "FormulaParseService_58", "hrmp-hbp-business");
                        msg = MessageFormat.format(msg,
                                node.getLineIndex() + 1, node.getStartColumnIndex() + 1, item.getName(), item.getDataType().getAlias(),
                                resultExp.getDataType().getAlias(), formula.getResultItemPropertyName());
                        throw new KDBizException(msg);
                    }
                    String msg = ResManager.loadKDString("结果表达式返回值的数据类型与{3}[{0}]的数据类型不匹配，{3}的数据类型为{1}，而结果表达式返回值的数据类型为{2}。",
                            "FormulaParseService_36", "hrmp-hbp-business");
                    msg = MessageFormat.format(msg,
                            item.getName(), item.getDataType().getAlias(),
                            resultExp.getDataType().getAlias(), formula.getResultItemPropertyName());
                    throw new KDBizException(msg);
                }
            }
        }
    }

    /**
     * 记录自定义计算项或临时变量
     *
     * @param customCalMap custom cal map
     * @param resultExp    result exp
     * @param formula      formula info
     */
    private void getCustomCalItemOrTempVariableMap(Map<String, CalItem> customCalMap, ResultExpression resultExp, FormulaInfo formula) {
        // Called only for ASS results, and casts the original expression to AssExpression. Custom
        // items go into the map by unique code; temporary variables go back into FormulaInfo under
        // the node's unique key.
        AssExpression exp = (AssExpression) resultExp.getOriginalExp();
        CalItem calItem = exp.getCalItem();
        if (Objects.nonNull(calItem)) {
            String uniqueCode = calItem.getUniqueCode();
            customCalMap.put(uniqueCode, calItem);
        } else {
            OriginalNode item = exp.getNode();
            formula.addTempVariable(item.getUniqueKey(), item);
        }
    }

    /**
     * Returns a format template with three %s slots: the variable name, then the item key twice.
     * An empty stored value maps to a default: zero for NUM/MONEY/INT, FALSE for BOOLEAN, null for
     * DATE and "" for the fallback. The empty test uses equals, so a stored empty text that is
     * not the interned "" maps to the default too.
     */
    private String getCustomItemDefineCode(DataTypeEnum type) {
        String typeStr;
        if (type == DataTypeEnum.NUM || type == DataTypeEnum.MONEY) {
            typeStr = "    %s=\"\".equals(getCustomCalItemValue(\"%s\"))? BigDecimal.ZERO:new BigDecimal(getCustomCalItemValue(\"%s\"));";
        } else if (type == DataTypeEnum.INT) {
            typeStr = "    %s=\"\".equals(getCustomCalItemValue(\"%s\"))? Integer.valueOf(0) : Integer.valueOf(getCustomCalItemValue(\"%s\"));";
        } else if (type == DataTypeEnum.DATE || type == DataTypeEnum.DATETIME) {
            typeStr = "    %s=\"\".equals(getCustomCalItemValue(\"%s\"))? null: parseDate(getCustomCalItemValue(\"%s\"));";
        } else if (type == DataTypeEnum.BOOLEAN) {
            typeStr = "    %s=\"\".equals(getCustomCalItemValue(\"%s\"))? Boolean.FALSE : Boolean.valueOf(getCustomCalItemValue(\"%s\"));";
        }
        //计算项是基础资料
        else if (type == DataTypeEnum.BASE) {
            typeStr = "    %s=getCustomCalItemValueAsDynamicObj(\"%s\") == null ? null : getCustomCalItemValueAsDynamicObj(\"%s\");";
        } else {
            typeStr = "    %s=getCustomCalItemValue(\"%s\")==\"\"?\"\":getCustomCalItemValue(\"%s\");";
        }
        return typeStr;
    }

    /**
     * Returns a template with three %s slots: variable name, item code and owning code; sectionKey
     * in it refers to the generated loop variable. NUM and MONEY both read as BigDecimal, DATE and
     * DATETIME as Date, and TEXT or any unlisted type as String.
     */
    private String getCalItemDefineCode(DataTypeEnum type) {
        String itemCode;
        if (type == DataTypeEnum.NUM) {
            //num类型返回十进制类型
            itemCode = "    %s=getFieldValueAsBigDecimal(\"%s\",sectionKey,\"%s\");";
        } else if (type == DataTypeEnum.INT) {
            itemCode = "    %s=getFieldValueAsInteger(\"%s\",sectionKey,\"%s\");";
        } else if (type == DataTypeEnum.BOOLEAN) {
            itemCode = "    %s=getFieldValueAsBoolean(\"%s\",sectionKey,\"%s\");";
        } else if (type == DataTypeEnum.DATE || type == DataTypeEnum.DATETIME) {
            itemCode = "    %s=getFieldValueAsDate(\"%s\",sectionKey,\"%s\");";
        } else if (type == DataTypeEnum.ARRAY_OBJECT) {
            itemCode = "    %s=getFieldValueAsObjectArray(\"%s\",sectionKey,\"%s\");";
        } else if (type == DataTypeEnum.ARRAY_STRING) {
            itemCode = "    %s=getFieldValueAsStringArray(\"%s\",sectionKey,\"%s\");";
        } else if (type == DataTypeEnum.ARRAY_NUM) {
            itemCode = "    %s=getFieldValueAsBigDecimalArray(\"%s\",sectionKey,\"%s\");";
        } else if (type == DataTypeEnum.ARRAY_BOOLEAN) {
            itemCode = "    %s=getFieldValueAsBooleanArray(\"%s\",sectionKey,\"%s\");";
        } else if (type == DataTypeEnum.ARRAY_INT) {
            itemCode = "    %s=getFieldValueAsIntegerArray(\"%s\",sectionKey,\"%s\");";
        } else if (type == DataTypeEnum.ARRAY_DATE) {
            itemCode = "    %s=getFieldValueAsDateArray(\"%s\",sectionKey,\"%s\");";
        } else if (DataTypeEnum.MONEY == type) {
            //金额类型返回十进制类型
            itemCode = "    %s=getFieldValueAsBigDecimal(\"%s\",sectionKey,\"%s\");";
        } else if (DataTypeEnum.BASE == type) {
            itemCode = "    %s=getFieldValueAsDynamicObject(\"%s\",sectionKey,\"%s\");";
        } else if (DataTypeEnum.OBJECT == type) {
            itemCode = "    %s=getFieldValueAsObject(\"%s\",sectionKey,\"%s\");";
        } else {
            itemCode = "    %s=getFieldValueAsString(\"%s\",sectionKey,\"%s\");";
        }
        return itemCode;
    }

    /**
     * Returns a declaration template with one %s for the variable name, initialized to null. The
     * Java type follows the data type: NUM and MONEY give BigDecimal, DATE and DATETIME give Date,
     * and TEXT or any unlisted type gives String. getCalItemDefineCode reads values of the same
     * types.
     */
    private String getDefineType(DataTypeEnum type) {
        String typeStr;
        if (type == DataTypeEnum.NUM || type == DataTypeEnum.MONEY) {
            //金额和十进制类型使用高精度类型BigDecimal
            typeStr = "    BigDecimal %s=null;";
        } else if (type == DataTypeEnum.INT) {
            typeStr = "    Integer %s=null;";
        } else if (type == DataTypeEnum.BOOLEAN) {
            typeStr = "    Boolean %s=null;";
        } else if (type == DataTypeEnum.DATE || type == DataTypeEnum.DATETIME) {
            typeStr = "    Date %s=null;";
        } else if (DataTypeEnum.ARRAY_NUM == type) {
            //高精度的十进制类型
            typeStr = "    BigDecimal[] %s=null;";
        } else if (DataTypeEnum.ARRAY_STRING == type) {
            typeStr = "    String[] %s=null;";
        } else if (DataTypeEnum.ARRAY_BOOLEAN == type) {
            typeStr = "    Boolean[] %s=null;";
        } else if (DataTypeEnum.ARRAY_INT == type) {
            typeStr = "    Integer[] %s=null;";
        } else if (DataTypeEnum.ARRAY_DATE == type) {
            typeStr = "    Date[] %s=null;";
        } else if (DataTypeEnum.ARRAY_OBJECT == type) {
            typeStr = "    Object[] %s=null;";
        } else if (DataTypeEnum.BASE == type) {
            typeStr = "    DynamicObject %s=null;";
        } else if (DataTypeEnum.OBJECT == type) {
            typeStr = "    Object %s=null;";
        } else {
            typeStr = "    String %s=null;";
        }
        return typeStr;
    }

    /**
     * 检查条件表达式
     * 1、执行条件一致
     * 2、复杂表达式
     *
     * @param conditionExpList 条件语句列表
     * @throws KDBizException 条件解析异常
     */
    private void checkCondition(FormulaInfo formula, List<ConditionExpression> conditionExpList) throws KDBizException {
        // 复杂字段数量（逐步读取条件语句时记录，判断时使用）
        int complex = 0;
        // 上一个条件节点（逐步读取条件语句时记录，判断时使用）
        OriginalNode previousNode = null;
        // 第一个条件节点
        OriginalNode firstConditionNode = null;
        // 逐步读取条件语句，进行判断
        for (int index = 0; index < conditionExpList.size(); index++) {
            // Validates one level of condition blocks, recursing into nested bodies. Statement
            // groups are checked for a valid first word. Keyword blocks are checked for a proper
            // first keyword, valid neighbours and a matching end keyword. Across the whole level,
            // IF or WHILE must balance their ends.
            ConditionExpression conditionExp = conditionExpList.get(index);
            OriginalNode condition = conditionExp.getNode();
            List<OriginalNode> expressions = conditionExp.getExpressions();
            // Statement groups are only added when non-empty, so checkFirstLine can read
            // expressions.get(0).
            if (condition == null) {
                // 校验第一行以及表达式
                if (checkFirstLine(formula, conditionExpList, index, expressions)) {
                    // A formula made of one statement group has nothing else to check.
                    return;
                }
            } else {
                // Only the first keyword of this level is checked for being IF or WHILE.
                if (firstConditionNode == null) {
                    firstConditionNode = condition;
                    // 校验第一个条件节点
                    checkFirstConditionNode(firstConditionNode);
                }
                //判断子条件表达式
                if (!CollectionUtils.isEmpty(conditionExp.getChildConditionExpressions())) {
                    // Nested levels get their own check, with their own counters.
                    checkCondition(formula, conditionExp.getChildConditionExpressions());
                }
                // 判断前后条件节点，有效性
                previousNode = checkConditionIsMatch(previousNode, condition);
                // 校验最后一个条件语句是否为复杂条件语句
                checkLastComplexConditionNode(conditionExpList, index, condition);
                // 处理复杂表达式
                complex = handleComplex(complex, condition);
            }
        }
        // 校验复杂语句数量
        checkComplex(complex);
    }

    /**
     * 检测最后一个条件表达式
     */
    private void checkLastComplexConditionNode(List<ConditionExpression> conditionExpList, int index, OriginalNode condition) {
        // End keywords search back for their opener. The last block of the level, if it is not an
        // end keyword, is compared with the last IF or WHILE to report a missing end.
        boolean textEqualsEnd = HRStringUtils.equals(condition.getNodeText(), FormulaKeyEnum.ENDIF.getAlias()) || HRStringUtils.equals(condition.getNodeText(), FormulaKeyEnum.ENDWHILE.getAlias());
        if (index == conditionExpList.size() - 1 || textEqualsEnd) {
            if (textEqualsEnd) {
                ConditionExpression beforeTwoCondition = null;
                // 筛选else前面的两个对象
                int loopCount = 2;
                if (index >= loopCount) {
                    // Walk backwards from index and count only entries whose condition enum is
                    // set. The entry reached when the count equals loopCount becomes
                    // beforeTwoCondition. Each ELSE passed raises loopCount by one, so an else
                    // branch is stepped over. For example, with entries IF, THEN, ELSE, ENDIF and
                    // index 3, the walk visits ELSE (loopCount becomes 3), then THEN, then IF, and
                    // IF is kept. Entries with a null enum are stepped over and not counted.
                    for (int reIndex = 1; reIndex <= loopCount && index - reIndex >= 0; ) {
                        ConditionExpression conditionExpression = conditionExpList.get(index - reIndex);
                        if (conditionExpression.getConditionEnum() != null) {
                            if (reIndex == loopCount) {
                                beforeTwoCondition = conditionExpression;
                            }
                            reIndex++;
                            if (conditionExpression.getConditionEnum() == ConditionEnum.ELSE) {
                                loopCount++;
                            }
                        } else {
                            reIndex++;
                            loopCount++;
                        }
                    }
                }

                // If no opener is found, no check is made here; checkComplex still compares the
                // counts.
                if (beforeTwoCondition != null) {
                    checkEndCondition(beforeTwoCondition, condition, true);
                }
            } else {
                // For a level ending in THEN without ENDIF, for example, the last IF is found and
                // checkEndCondition reports the missing ENDIF.
                List<ConditionExpression> conditionExpressions = conditionExpList.stream().filter(exp -> Objects.nonNull(exp.getNode())).filter(exp -> ConditionEnum.IF == exp.getConditionEnum() || ConditionEnum.WHILE == exp.getConditionEnum()).collect(Collectors.toList());
                if (conditionExpressions.isEmpty()) {
                    String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，不能以[{2}]作为当前条件判断内容的最后一个关键字。", "FormulaParseService_37", "hrmp-hbp-business", new Object[0]);
                    throw new KDBizException(MessageFormat.format(errorMsg, condition.getLineIndex() + 1, condition.getStartColumnIndex() + 1, condition.getNodeText()));
                }
                ConditionExpression LastConditionExp = conditionExpressions.get(conditionExpressions.size() - 1);
                checkEndCondition(LastConditionExp, condition, false);
            }
        }
    }

    /**
     * Pairs an opener with an end: WHILE needs ENDWHILE, and IF and ELSEIF need ENDIF. When the
     * current node is an end keyword, an opener of another kind means the end is superfluous, and
     * a wrong pairing is reported against both nodes. Otherwise the missing end is reported at the
     * opener.
     */
    private void checkEndCondition(ConditionExpression beforeCondition, OriginalNode currentCondition, boolean currentNodeTextEqualsEnd) {
        OriginalNode beforeExpCondition = beforeCondition.getNode();
        boolean beforeNodeTextEqualsStart = HRStringUtils.equals(beforeExpCondition.getNodeText(), FormulaKeyEnum.IF.getAlias()) || HRStringUtils.equals(beforeExpCondition.getNodeText(), FormulaKeyEnum.WHILE.getAlias()) || HRStringUtils.equals(beforeExpCondition.getNodeText(), FormulaKeyEnum.ELSEIF.getAlias());

        // 只有endif或者endwhile才会走这个分支，当前条件结点是endif，但之前条件却不是if、else if、while，则是endif多余
        if (currentNodeTextEqualsEnd && !beforeNodeTextEqualsStart) {
            String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，出现多余的关键词[{2}]。", "FormulaParseService_60", "hrmp-hbp-business", new Object[0]);
            throw new KDBizException(MessageFormat.format(errorMsg, currentCondition.getLineIndex() + 1, currentCondition.getStartColumnIndex() + 1, currentCondition.getNodeText()));
        }

        // 条件表达式匹配异常
        String endNodeText = null;
        boolean isError = false;

        boolean beforeTextIsIfOrElseIf = HRStringUtils.equals(FormulaKeyEnum.IF.getAlias(), beforeExpCondition.getNodeText()) || HRStringUtils.equals(FormulaKeyEnum.ELSEIF.getAlias(), beforeExpCondition.getNodeText());
        if (HRStringUtils.equals(FormulaKeyEnum.WHILE.getAlias(), beforeExpCondition.getNodeText()) && !HRStringUtils.equals(currentCondition.getNodeText(), FormulaKeyEnum.ENDWHILE.getAlias())) {
            // while需要判断当前条件结点是不是endwhile
            endNodeText = FormulaKeyEnum.ENDWHILE.getAlias();
            isError = true;
        } else if (beforeTextIsIfOrElseIf && !HRStringUtils.equals(currentCondition.getNodeText(), FormulaKeyEnum.ENDIF.getAlias())) {
            // if和else if需要判断当前条件结点是不是endif
            endNodeText = FormulaKeyEnum.ENDIF.getAlias();
            isError = true;
        }

        if (isError) {
            if (currentNodeTextEqualsEnd) {
                String errorMsg = ResManager.loadKDString("嵌套[{0}]语句，第{1}行，第{2}列，[{0}]之匹配的是[{3}],而不是第{4}行，第{5}列的[{6}]。", "FormulaParseService_61", "hrmp-hbp-business", new Object[0]);
                throw new KDBizException(MessageFormat.format(errorMsg, beforeExpCondition.getNodeText(), beforeExpCondition.getLineIndex() + 1, beforeExpCondition.getStartColumnIndex() + 1, endNodeText, currentCondition.getLineIndex() + 1, currentCondition.getStartColumnIndex() + 1, currentCondition.getNodeText()));
            }

            String errorMsg = ResManager.loadKDString("嵌套[{0}]语句，缺少[{1}]语句，第{2}行，第{3}列，[{0}]缺少与之匹配的[{1}]。", "FormulaParseService_59", "hrmp-hbp-business", new Object[0]);
            throw new KDBizException(MessageFormat.format(errorMsg, beforeExpCondition.getNodeText(), endNodeText, beforeExpCondition.getLineIndex() + 1, beforeExpCondition.getStartColumnIndex() + 1));

        }

    }

    /**
     * 处理复杂判断条件关键字
     */
    private int handleComplex(int complex, OriginalNode condition) {
        // Returns the running balance: +1 for IF or WHILE, -1 for ENDIF or ENDWHILE, unchanged
        // otherwise.
        if (HRStringUtils.equals(condition.getNodeText(), FormulaKeyEnum.IF.getAlias()) || HRStringUtils.equals(condition.getNodeText(), FormulaKeyEnum.WHILE.getAlias())) {
            //出现一个if或者while加1
            complex = complex + 1;
        }
        if (HRStringUtils.equals(condition.getNodeText(), FormulaKeyEnum.ENDIF.getAlias()) || HRStringUtils.equals(condition.getNodeText(), FormulaKeyEnum.ENDWHILE.getAlias())) {
            //出现一个endif,endwhile减1
            complex = complex - 1;
        }
        return complex;
    }

    /**
     * 检测公式第一个条件判段关键字
     */
    private void checkFirstConditionNode(OriginalNode firstConditionNode) {
        // The first keyword of a level must be IF or WHILE; a level whose first keyword is THEN or
        // ELSE fails here.
        if (firstConditionNode == null) {
            return;
        }
        //如果第一个条件关键字并不是以if或while开始
        boolean nodeTextEquals = HRStringUtils.equals(firstConditionNode.getNodeText(), FormulaKeyEnum.IF.getAlias()) || HRStringUtils.equals(firstConditionNode.getNodeText(), FormulaKeyEnum.WHILE.getAlias());
        if (!nodeTextEquals) {
            String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，公式的第一个条件表达式关键词只能以[{2}]或[{3}]开始。", "FormulaParseService_51", "hrmp-hbp-business", new Object[0]);
            throw new KDBizException(MessageFormat.format(errorMsg, firstConditionNode.getLineIndex() + 1, firstConditionNode.getStartColumnIndex() + 1, FormulaKeyEnum.IF.getAlias(), FormulaKeyEnum.WHILE.getAlias()));
        }
    }

    /**
     * 判断以条件表达式开始，是否以对应的结束关键字结束
     */
    private void checkComplex(int complex) {
        // A positive balance means missing end keywords and a negative one extra ones; the message
        // shows the absolute count.
        if (complex != 0) {
            String errorMsg;
            if (complex > 0) {//如果条件表达式开始的关键字多于结束的关键字
                errorMsg = ResManager.loadKDString("该公式的结束关键字缺少了{0}个,请检查。", "FormulaParseService_38", "hrmp-hbp-business", new Object[0]);

            } else {
                errorMsg = ResManager.loadKDString("该公式的结束关键字多余了{0}个,请检查。", "FormulaParseService_39", "hrmp-hbp-business", new Object[0]);
            }
            throw new KDBizException(MessageFormat.format(errorMsg, Math.abs(complex)));
        }
    }


    /**
     * 检测第一行和其之后的每一行的首个单词是否符合对应关系
     */
    private boolean checkFirstLine(FormulaInfo formula, List<ConditionExpression> conditionExpList, int index, List<OriginalNode> expressions) {
        // Returns true only for a whole formula made of one statement group whose first word is
        // valid, which ends the structural check. Otherwise a valid first word returns false and
        // an invalid one raises.
        OriginalNode firstNode = expressions.get(0);
        String nodeText = firstNode.getNodeText();
        if (conditionExpList.size() == 1 && index == 0) {
            //第一行的第一个单词只能为结果、导出、计算项目、数据类型
            if (FormulaUtils.isCalItem(formula, nodeText)
                    || FormulaUtils.isCalCustomItem(formula, nodeText)
                    || isResultKey(nodeText)
                    || isDataTypeKey(nodeText)
                    || isExportKey(nodeText)) {
                return true;
            } else {
                String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，公式只能以[{2}]、[{4}]、计算项目或者数据类型关键字开始,当前以[{3}]开始。", "FormulaParseService_40", "hrmp-hbp-business", new Object[0]);
                throw new KDBizException(MessageFormat.format(errorMsg, 1, 1, FormulaKeyEnum.RESULT.getAlias(), nodeText, FormulaKeyEnum.EXPORT.getAlias()));

            }
        } else {
            if (FormulaUtils.isCalItem(formula, nodeText)
                    || FormulaUtils.isCalCustomItem(formula, nodeText)
                    || isResultKey(nodeText)
                    || isDataTypeKey(nodeText)
                    || isExportKey(nodeText)) {
                return false;
            }
            //条件表达式后面只能为结果、导出、计算项目或者数据类型
            String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，条件表达式后面只能以[{2}]、[{4}]、计算项目或者数据类型关键字开始,当前以[{3}]开始。", "FormulaParseService_41", "hrmp-hbp-business", new Object[0]);
            throw new KDBizException(MessageFormat.format(errorMsg, firstNode.getLineIndex() + 1, firstNode.getStartColumnIndex() + 1, FormulaKeyEnum.RESULT.getAlias(), nodeText, FormulaKeyEnum.EXPORT.getAlias()));
        }

    }

    /**
     * 检测关键字的下一个单词是否符合正确的关系
     *
     * @param previousNode 上一个单词
     * @param condition    当前单词
     * @return 当前单词
     * @throws KDBizException 关键字前后关系不符合时
     */
    private OriginalNode checkConditionIsMatch(OriginalNode previousNode, OriginalNode condition) throws KDBizException {
        // Returns the current node so the caller can pass it back as previousNode next time. When
        // there is no previous node, or either FormulaKeyEnum.getByAlias lookup gives null,
        // nothing is checked.
        if (Objects.isNull(previousNode) || Objects.isNull(condition)) {
            return condition;
        }
        FormulaKeyEnum previousKeyEnum = FormulaKeyEnum.getByAlias(previousNode.getNodeText());
        FormulaKeyEnum currentKeyEnum = FormulaKeyEnum.getByAlias(condition.getNodeText());

        //如果存在前一个单词不是关键字和当前单词不是关键字的情况，则不做校验。
        if (Objects.isNull(previousKeyEnum) || Objects.isNull(currentKeyEnum)) {
            return condition;
        }

        //if后面只能为then
        if (checkAroundConditionKey(previousKeyEnum, FormulaKeyEnum.IF, currentKeyEnum, true, FormulaKeyEnum.THEN)) {
            // IF must be followed by THEN; checkAroundConditionKey returns true on a violation.
            String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，此处不能是[{2}]；第{3}行，第{4}列的[{5}]后面的条件关键字必须是[{6}]。", "FormulaParseService_42", "hrmp-hbp-business", new Object[0]);
            throw new KDBizException(MessageFormat.format(errorMsg, condition.getLineIndex() + 1, condition.getStartColumnIndex() + 1, condition.getNodeText(), previousNode.getLineIndex() + 1, previousNode.getStartColumnIndex() + 1, previousNode.getNodeText(), FormulaKeyEnum.THEN.getAlias()));
        }
        //then后面只能为dataType、结果、另一个if,或者else If、else、endif
        if (checkAroundConditionKey(previousKeyEnum, FormulaKeyEnum.THEN, currentKeyEnum, false, FormulaKeyEnum.THEN)) {
            // After THEN, any keyword except another THEN is allowed, because checkIsOrNot false
            // inverts the test.
            String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，此处不能是[{2}]；第{3}行，第{4}列的[{5}]后面的条件关键字可以是[{6}]、[{7}]、[{8}]、[{9}]。", "FormulaParseService_43", "hrmp-hbp-business", new Object[0]);
            throw new KDBizException(MessageFormat.format(errorMsg, condition.getLineIndex() + 1, condition.getStartColumnIndex() + 1, condition.getNodeText(), previousNode.getLineIndex() + 1, previousNode.getStartColumnIndex() + 1, previousNode.getNodeText(), FormulaKeyEnum.ELSEIF.getAlias(), FormulaKeyEnum.ELSE.getAlias(), FormulaKeyEnum.ENDIF.getAlias(), FormulaKeyEnum.IF.getAlias()));
        }

        //else IF后面只能为then
        if (checkAroundConditionKey(previousKeyEnum, FormulaKeyEnum.ELSEIF, currentKeyEnum, true, FormulaKeyEnum.THEN)) {
            String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，此处不能是[{2}]；第{3}行，第{4}列的[{5}]后面的条件关键字必须是[{6}]。", "FormulaParseService_42", "hrmp-hbp-business", new Object[0]);
            throw new KDBizException(MessageFormat.format(errorMsg, condition.getLineIndex() + 1, condition.getStartColumnIndex() + 1, condition.getNodeText(), previousNode.getLineIndex() + 1, previousNode.getStartColumnIndex() + 1, previousNode.getNodeText(), FormulaKeyEnum.THEN.getAlias()));
        }

        //endif后面只能为if，endif,whilte,endwhile,为空
        if (checkAroundConditionKey(previousKeyEnum, FormulaKeyEnum.ENDIF, currentKeyEnum, true, FormulaKeyEnum.IF, FormulaKeyEnum.ENDIF, FormulaKeyEnum.WHILE, FormulaKeyEnum.ENDWHILE)) {
            // After ENDIF, only IF, ENDIF, WHILE or ENDWHILE may follow.
            String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，此处不能是[{2}]；第{3}行，第{4}列的[{5}]后面的条件关键字必须是[{6}],或是[{7}],或者为空。", "FormulaParseService_44", "hrmp-hbp-business", new Object[0]);
            throw new KDBizException(MessageFormat.format(errorMsg, condition.getLineIndex() + 1, condition.getStartColumnIndex() + 1, condition.getNodeText(), previousNode.getLineIndex() + 1, previousNode.getStartColumnIndex() + 1, previousNode.getNodeText(), FormulaKeyEnum.IF.getAlias(), FormulaKeyEnum.ENDIF.getAlias()));
        }

        //while后面只能为then
        if (checkAroundConditionKey(previousKeyEnum, FormulaKeyEnum.WHILE, currentKeyEnum, true, FormulaKeyEnum.THEN)) {
            String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，此处不能是[{2}]；第{3}行，第{4}列的[{5}]后面的条件关键字必须是[{6}]。", "FormulaParseService_42", "hrmp-hbp-business", new Object[0]);
            throw new KDBizException(MessageFormat.format(errorMsg, condition.getLineIndex() + 1, condition.getStartColumnIndex() + 1, condition.getNodeText(), previousNode.getLineIndex() + 1, previousNode.getStartColumnIndex() + 1, previousNode.getNodeText(), FormulaKeyEnum.THEN.getAlias()));
        }

        //else后面只能为endif、if、while
        if (checkAroundConditionKey(previousKeyEnum, FormulaKeyEnum.ELSE, currentKeyEnum, true, FormulaKeyEnum.ENDIF, FormulaKeyEnum.IF, FormulaKeyEnum.WHILE)) {
            // After ELSE, only ENDIF, IF or WHILE may follow.
            String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，此处不能是[{2}]；第{3}行，第{4}列的[{5}]后面的条件关键字可以是[{6}]、[{7}]。", "FormulaParseService_52", "hrmp-hbp-business", new Object[0]);
            throw new KDBizException(MessageFormat.format(errorMsg, condition.getLineIndex() + 1, condition.getStartColumnIndex() + 1, condition.getNodeText(), previousNode.getLineIndex() + 1, previousNode.getStartColumnIndex() + 1, previousNode.getNodeText(), FormulaKeyEnum.ENDIF.getAlias(), FormulaKeyEnum.IF.getAlias()));
        }

        return condition;
    }

    /**
     * Checks a block's token count and shape, then returns its expressions. Condition blocks need
     * tokens. One token is valid only as exit; two tokens only as a declaration like "int x" or an
     * export of one item. Statement blocks with three or more tokens are split into statements,
     * each checked by its first word and parsed on its own; condition blocks are parsed whole.
     */
    private List<Expression> transferExp(ConditionExpression conditionExpression, FormulaInfo formula) throws KDBizException {

        OriginalNode conditionNode = conditionExpression.getNode();
        ConditionEnum conditionEnum = conditionExpression.getConditionEnum();
        //全部表达式节点
        List<OriginalNode> expressionList = conditionExpression.getExpressions();
        if (conditionEnum != null && expressionList.size() == 0) {
            String msg = ResManager.loadKDString("第{0}行，第{1}列，条件语句[{2}]后面没有表达式。",
                    "FormulaParseService_45", "hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(msg,
                    conditionNode.getLineIndex() + 1,
                    (conditionNode.getStartColumnIndex() + 1),
                    conditionNode.getNodeText()));
        }

        // The list is not empty here: keyword blocks without tokens failed above, and statement
        // groups are only created with tokens.
        boolean hasExit = FormulaUtils.isExit((expressionList.get(expressionList.size() - 1)).getNodeText());

        if (expressionList.size() == 1 && !hasExit) {
            //表达式语句缺失
            OriginalNode node = expressionList.get(0);
            String msg = ResManager.loadKDString("第{0}行，第{1}列，表达式[{2}]不完整。",
                    "FormulaParseService_47", "hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(msg,
                    node.getLineIndex() + 1,
                    (node.getStartColumnIndex() + 1),
                    node.getNodeText()));
        } else if (expressionList.size() == 2) {
            //表达式语句缺失
            OriginalNode node1 = expressionList.get(0);
            OriginalNode node2 = expressionList.get(1);
            if (hasExit) {
                String msg = ResManager.loadKDString("第{0}行，第{1}列，表达式[{2}]不完整。",
                        "FormulaParseService_47", "hrmp-hbp-business");
                throw new KDBizException(MessageFormat.format(msg,
                        node1.getLineIndex() + 1,
                        (node1.getStartColumnIndex() + 1),
                        node1.getNodeText()));
            }

            //数据类型需要把变量存入缓存
            if (FormulaUtils.isDataType(node1.getNodeText())) {
                // The declaration registers the variable, and getExpression below then parses the
                // pair.
                isDataTypeKeyAndAddTempVariableIntoCache(expressionList, 0, node1, formula);
            } else if (!isExportKey(node1.getNodeText())) {
                String msg = ResManager.loadKDString("第{0}行，第{1}列，表达式[{2} {3}]不完整。",
                        "FormulaParseService_54", "hrmp-hbp-business");
                throw new KDBizException(MessageFormat.format(msg,
                        node1.getLineIndex() + 1,
                        (node1.getStartColumnIndex() + 1),
                        node1.getNodeText(),node2.getNodeText()));
            }
        } else {
            //组成结果表达式
            if (conditionEnum == null || conditionEnum == ConditionEnum.ELSE || conditionEnum == ConditionEnum.THEN) {
                // Three tokens ending in exit are rejected as an incomplete statement made of the
                // first two.
                if (hasExit && expressionList.size() == 3) {
                    OriginalNode node1 = expressionList.get(0);
                    OriginalNode node2 = expressionList.get(1);
                    String msg = ResManager.loadKDString("第{0}行，第{1}列，表达式[{2} {3}]不完整。",
                            "FormulaParseService_54", "hrmp-hbp-business");
                    throw new KDBizException(MessageFormat.format(msg,
                            node1.getLineIndex() + 1,
                            (node1.getStartColumnIndex() + 1),
                            node1.getNodeText(),node2.getNodeText()));
                }


                List<List<OriginalNode>> originalNodeList = new ArrayList(10);
                //拆分若干子表达式
                resealOriginalNodeList(formula, conditionNode, expressionList, originalNodeList);

                List<Expression> expList = new ArrayList<>(10);
                // Each statement is normalized by its first word before parsing. Result statements
                // lose their "result =" prefix, declarations and assignments are marked ASS, and
                // exit must stand alone.
                for (List<OriginalNode> nodeList : originalNodeList) {
                    OriginalNode node1 = nodeList.get(0);

                    if (isResultKey(node1.getNodeText())) {
                        nodeList = getResultExpressionNodes(conditionExpression, formula, nodeList, node1);
                    } else if (isDataTypeKey(node1.getNodeText())) {
                        checkAndSetTempVariableAssignmentNode(conditionExpression, nodeList, node1);

                    } else if (FormulaUtils.isAssignmentMeaning(formula, nodeList, 0)) {
                        checkAndSetAssignmentNode(conditionExpression, nodeList, node1);
                    } else if (FormulaUtils.isExit(node1.getNodeText())) {
                        checkExitNode(nodeList, node1);
                    }
                    expList.addAll(getExpression(conditionExpression, nodeList, formula));
                }
                return expList;

            }
        }

        return getExpression(conditionExpression, expressionList, formula);
    }

    private void checkAndSetTempVariableAssignmentNode(ConditionExpression conditionExpression, List<OriginalNode> nodeList, OriginalNode keyNode) {
        // A declaration may be two tokens (type and name) or at least four (type, name, =, value);
        // one or three tokens are rejected.
        if (nodeList.size() != 2 &&
                nodeList.size() < 4) {
            DataTypeEnum typeEnum = DataTypeEnum.getByAlias(keyNode.getNodeText());
            String keyAlias = typeEnum.getAlias();
            String msg = ResManager.loadKDString("第{0}行，第{1}列，[{2}]语句必须满足格式：{2} [变量 = 表达式]。",
                    "FormulaParseService_46", "hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(msg,
                    keyNode.getLineIndex() + 1,
                    (keyNode.getStartColumnIndex() + 1),
                    keyAlias
            ));
        }
        OriginalNode node2 = nodeList.get(1);
        //设置不为结果语句
        conditionExpression.setIsResult(Boolean.FALSE);
        //设置为赋值关键字
        node2.setKeyType(ExpressionNodeTypeEnum.ASS);
        node2.setUniqueKey(node2.getNodeText());
    }

    /**
     * An assignment needs at least a target, = and a value. The target is marked ASS, and the
     * block is no longer a result statement.
     */
    private void checkAndSetAssignmentNode(ConditionExpression conditionExpression, List<OriginalNode> nodeList, OriginalNode keyNode) {
        //表达式长度错误
        if (nodeList.size() < 3) {
            String msg = ResManager.loadKDString("第{0}行，第{1}列，赋值语句必须满足格式：[计算项目 = 表达式]。",
                    "FormulaParseService_53", "hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(msg, keyNode.getLineIndex() + 1,
                    (keyNode.getStartColumnIndex() + 1)));
        }

        conditionExpression.setIsResult(Boolean.FALSE);
        keyNode.setKeyType(ExpressionNodeTypeEnum.ASS);
        keyNode.setUniqueKey(keyNode.getNodeText());
    }

    /**
     * exit must be the only token of its statement.
     */
    private void checkExitNode(List<OriginalNode> nodeList, OriginalNode keyNode) {
        if (nodeList.size() > 1) {
            String msg = ResManager.loadKDString("第{0}行，第{1}列，[{2}]表达式代表所在公式块逻辑已结束,后面不能存在其他语句。",
                    "FormulaParseService_56", "hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(msg
                    , keyNode.getLineIndex() + 1
                    , (keyNode.getStartColumnIndex() + 1), keyNode.getNodeText()));
        }
        keyNode.setKeyType(ExpressionNodeTypeEnum.EXIT);
        keyNode.setUniqueKey(keyNode.getNodeText());
    }

    @NotNull
    private List<OriginalNode> getResultExpressionNodes(ConditionExpression conditionExpression, FormulaInfo formula, List<OriginalNode> nodeList, OriginalNode resultKeyNode) {
        // A result statement needs = right after the keyword. The two tokens are dropped, the
        // block is marked as a result statement, and the keyword goes to originalKeys, whose last
        // entry checkAssItemAndAddAssExpression and checkAssTempVariableAndAddAssExpression
        // inspect. For "result = a + 1", the returned list is a, +, 1.
        if (nodeList.size() < 2) {
            String msg = ResManager.loadKDString("第{0}行，第{1}列，表达式[{2}]不完整。",
                    "FormulaParseService_47", "hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(msg,
                    resultKeyNode.getLineIndex() + 1,
                    (resultKeyNode.getStartColumnIndex() + 1),
                    resultKeyNode.getNodeText()));
        }
        OriginalNode node2 = nodeList.get(1);
        if (!OperatorEnum.EQUAL.getAlias().equals(node2.getNodeText())) {
            String msg = ResManager.loadKDString("第{0}行，第{1}列，结果表达语句[{2} {3}]不正确，请修改为[{4} =]。",
                    "FormulaParseService_48", "hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(msg, node2.getLineIndex() + 1,
                    (node2.getStartColumnIndex() + 1),
                    resultKeyNode.getNodeText(),
                    node2.getNodeText(),
                    FormulaKeyEnum.RESULT.getAlias()));
        }
        // 只保留“=”后面的右值表达式
        nodeList = getNewExpressionList(nodeList);
        conditionExpression.setIsResult(Boolean.TRUE);
        resultKeyNode.setKeyType(ExpressionNodeTypeEnum.OPERATOR);
        //赋予一个唯一的值
        resultKeyNode.setUniqueKey(OperatorEnum.RESULT.getName());
        formula.addOriginalKey(resultKeyNode);
        return nodeList;
    }

    /**
     * @Description 按关键字把表达式节点拆分为若干子语句
     **/
    private void resealOriginalNodeList(FormulaInfo formula,
                                        OriginalNode conditionNode,
                                        List<OriginalNode> expressionList,
                                        List<List<OriginalNode>> originalNodeList) {

        // Splits a statement block's tokens into statements. A new statement starts at the result
        // or export keyword, a marker, a non-null data type keyword, a node that
        // FormulaUtils.isAssignmentMeaning accepts, or exit. Items right after export, or after a
        // comma in an export, stay in that export. Each non-null data type keyword met also
        // registers its variable, and a first token that starts no statement raises.
        List<OriginalNode> newOriginalNodes = null;
        int index = 0;
        int len = expressionList.size();
        boolean isExport = false;
        OriginalNode node;
        while (index < len) {
            node = expressionList.get(index);
            //数据类型需要把变量存入缓存
            isDataTypeKeyAndAddTempVariableIntoCache(expressionList, index, node, formula);

            //特殊的保留字直接生成新的语句表达式，比如结果表达式、输出表达式、子条件表达式、空类型
            if (isResultKey(node.getNodeText())
                    || isExportKey(node.getNodeText())
                    || isChildConditionKey(node.getNodeText())
                    || FormulaUtils.isNotNullDataType(node.getNodeText())
                    || FormulaUtils.isAssignmentMeaning(formula, expressionList, index)
                    || FormulaUtils.isExit(node.getNodeText())) {
                //输出语句后面的计算项目仍归属于当前输出语句
                if ((FormulaUtils.isCalItem(formula, node.getNodeText())
                        || FormulaUtils.isCalCustomItem(formula, node.getNodeText()))
                        && isExport
                        && index > 0) {
                    OriginalNode preNode = expressionList.get(index - 1);
                    if ((isExportKey(preNode.getNodeText())
                            || ",".equals(preNode.getNodeText()))
                            && newOriginalNodes != null) {
                        newOriginalNodes.add(node);
                        index++;
                        continue;
                    }
                }

                // A new list is opened and added at once; the following tokens are appended to it
                // until the next start token.
                newOriginalNodes = new ArrayList(10);
                originalNodeList.add(newOriginalNodes);
                // Remembers whether the open statement is an export, for the item rule above.
                isExport = isExportKey(node.getNodeText());
            }
            //开头不是任何可识别的语句关键字
            if (newOriginalNodes == null) {
                String msg = ResManager.loadKDString("第{0}行，第{1}列，[{2}]后面必须是计算项目赋值语句或[{3}]或[{4}]语句或数据类型关键字或[{5}]语句或[{6}]语句。",
                        "FormulaParseService_49", "hrmp-hbp-business");
                throw new KDBizException(MessageFormat.format(msg
                        , node.getLineIndex() + 1
                        , (node.getStartColumnIndex() + 1)
                        , conditionNode.getNodeText()
                        , FormulaKeyEnum.RESULT.getAlias()
                        , FormulaKeyEnum.IF.getAlias()
                        , FormulaKeyEnum.NULL.getAlias()
                        , FormulaKeyEnum.EXPORT.getAlias()
                ));
            }
            newOriginalNodes.add(node);
            index++;
        }
    }

    private boolean isAssignmentKey(String nodeText) {
        return FormulaKeyEnum.ASSIGN.getAlias().equals(nodeText);
    }

    /**
     * Drops the first two nodes, the result keyword and =; lists shorter than two become empty.
     */
    private List<OriginalNode> getNewExpressionList(List<OriginalNode> expressionList) {
        List<OriginalNode> newExpressionList = new ArrayList(expressionList.size());
        int index = 0;
        for (OriginalNode node : expressionList) {
            if (index != 0 && index != 1) {
                newExpressionList.add(node);
            } else {
                //[结果 =] 语句这里只保留“=”后面的表达式
                index++;
            }
        }
        return newExpressionList;
    }

    private boolean isResultKey(String nodeText) {
        return FormulaKeyEnum.RESULT.getAlias().equals(nodeText);
    }

    private boolean isExportKey(String nodeText) {
        return FormulaKeyEnum.EXPORT.getAlias().equals(nodeText);
    }

    /**
     * Matches any text that contains the marker prefix, not only text that starts with it.
     */
    private boolean isChildConditionKey(String nodeText) {
        return HRStringUtils.isNotEmpty(nodeText) && nodeText.contains("CONDITION_EXP_PLACEHOLDER_");
    }

    /**
     * @Description 是数据类型
     **/
    private boolean isDataTypeKey(String nodeText) {
        return FormulaUtils.isDataType(nodeText);
    }

    /**
     * @Description 非空数据类型时，校验后面的变量并存入缓存
     **/
    private void isDataTypeKeyAndAddTempVariableIntoCache(List<OriginalNode> nodes, int index, OriginalNode dataTypeKeyNode, FormulaInfo formula) {

        // Null data types are not declarations and are skipped.
        if (FormulaUtils.isNotNullDataType(dataTypeKeyNode.getNodeText())) {
            // The keyword cannot be the last node, since a variable name must follow.
            if (index + 1 == nodes.size()) {
                String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，[{2}]类型后面需要加具体的变量名称和值。",
                        "FormulaParseService_3", "hrmp-hbp-business");
                throw new KDBizException(MessageFormat.format(errorMsg
                        , dataTypeKeyNode.getLineIndex() + 1
                        , dataTypeKeyNode.getStartColumnIndex() + 1
                        , dataTypeKeyNode.getNodeText()));
            }
            checkAssTempVariableDefineAndAddAssExpression(dataTypeKeyNode, nodes.get(index + 1), formula);
        }
    }

    /**
     * Factory for the FormulaInfo used by both entry points; subclasses may return a subclass.
     */
    protected FormulaInfo getFormulaInfo(){
        return new FormulaInfo();
    }
    
    /**
     * Called at the end of the form-view setFormulaInfo, after all checks; it does nothing here.
     */
    protected void childSetFormulaInfo(DynamicObject formula, FormulaInfo formulaInfo, IFormView view){

    }

    /**
     * Returns true when a rule is broken. It applies only when the previous keyword equals
     * previousCheckEnum. With checkIsOrNot true, the current keyword must be one of
     * currentCheckArray; with false, it must be none of them. Example: previous IF, rule THEN
     * required, current ELSE: no match, so the result is true.
     */
    private boolean checkAroundConditionKey(FormulaKeyEnum previousKeyEnum, FormulaKeyEnum previousCheckEnum, FormulaKeyEnum currentKeyEnum, boolean checkIsOrNot, FormulaKeyEnum... currentCheckArray) {
        if (previousCheckEnum == previousKeyEnum) {
            boolean checkSuccess = false;
            for (FormulaKeyEnum currentCheckEnum : currentCheckArray) {
                if (currentCheckEnum == currentKeyEnum) {
                    checkSuccess = true;
                    break;
                }
            }
            //checkIsOrNot true表示是必须满足条件 false表示必须不满足条件
            if (!checkIsOrNot) {
                checkSuccess = !checkSuccess;
            }
            return !checkSuccess;
        }
        return false;
    }

    /**
     * @desc 子类按需重写，对当前节点做校验。
     **/
    protected void checkDetailNode(OriginalNode currentNode, List<OriginalNode> totalNodeList, List<Expression> expressions, FormulaInfo formulaInfo) {

    }

    /**
     * Scan state for one pass over a node list in getExpression or getParamExp. The add methods
     * advance currIndex by one node or jump it past a bracketed call or an export, and they append
     * expressions to subExpList.
     */
    private static class LoopIndex {
        int currIndex;
        /**
         * Index of an argument's last node, set by getParamExpressionResultMap.
         */
        int endIndex;
        /**
         * lPress and rPress count the left and right brackets met by checkIsParentheses in this
         * pass; getParamExp stops at a delimiter only when they are equal.
         */
        int lPress = 0;
        int rPress = 0;
        int len;

        List<OriginalNode> nodes;
        boolean isDataGradeResult;
        /**
         * Kind of the last node: operatorType, otherType or assType, used by the adjacency checks;
         * null before the first node.
         */
        String previousType;

        /**
         * Expressions collected in this pass, in node order.
         */
        final List<Expression> subExpList;
        /**
         * Left bracket nodes in the order met, used for error positions.
         */
        final List<OriginalNode> lParenthesesList = new ArrayList<>(10);
        String errorMsg;
        /**
         * Pending data type keyword waiting for its =; cleared when consumed.
         */
        OriginalNode tempNode;

        public int getCurrIndex() {
            return currIndex;
        }

        public void setCurrIndex(int currIndex) {
            this.currIndex = currIndex;
        }

        public int getEndIndex() {
            return endIndex;
        }

        public void setEndIndex(int endIndex) {
            this.endIndex = endIndex;
        }

        public int getlPress() {
            return lPress;
        }

        public void setlPress(int lPress) {
            this.lPress = lPress;
        }

        public int getrPress() {
            return rPress;
        }

        public void setrPress(int rPress) {
            this.rPress = rPress;
        }

        public int getLen() {
            return len;
        }

        public List<OriginalNode> getNodes() {
            return nodes;
        }

        public boolean isDataGradeResult() {
            return isDataGradeResult;
        }

        public void setDataGradeResult(boolean dataGradeResult) {
            isDataGradeResult = dataGradeResult;
        }

        public String getPreviousType() {
            return previousType;
        }

        public void setPreviousType(String previousType) {
            this.previousType = previousType;
        }

        public List<Expression> getSubExpList() {
            return subExpList;
        }

        public List<OriginalNode> getlParenthesesList() {
            return lParenthesesList;
        }

        public String getErrorMsg() {
            return errorMsg;
        }

        public void setErrorMsg(String errorMsg) {
            this.errorMsg = errorMsg;
        }

        public OriginalNode getTempNode() {
            return tempNode;
        }

        public void setTempNode(OriginalNode tempNode) {
            this.tempNode = tempNode;
        }

        /**
         * A null index leaves the cursor at 0.
         */
        public LoopIndex(List<OriginalNode> nodes, Integer index) {
            this.nodes = nodes;
            this.subExpList = new ArrayList<>(nodes.size());
            this.len = nodes.size();
            if (Objects.nonNull(index)) {
                this.currIndex = index;
            }
        }

        public OriginalNode getOriginalNode() {
            return this.nodes.get(currIndex);
        }

        /**
         * @Description 添加到子表达式集合
         **/
        public void addExpressionInSubList(Expression expression) {
            subExpList.add(expression);
        }

        public void addIntoLeftParenthesesList(OriginalNode node) {
            lParenthesesList.add(node);
        }

        /**
         * @Description 左括号多一个
         **/
        public void addLeftParenthesesIndex() {
            this.lPress++;
        }

        /**
         * @Description 右括号多一个
         **/
        public void addRightParenthesesIndex() {
            this.rPress++;
        }

        /**
         * @Description 让当前索引+1
         **/
        public void addCurrentIndex() {
            currIndex++;
        }
    }
}
