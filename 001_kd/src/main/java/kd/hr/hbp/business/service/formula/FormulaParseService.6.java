package kd.hr.hbp.business.service.formula;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.service.formula.entity.FormulaInfo;
import kd.hr.hbp.business.service.formula.entity.expression.ConditionExpression;
import kd.hr.hbp.business.service.formula.entity.expression.Expression;
import kd.hr.hbp.business.service.formula.entity.item.CalItem;
import kd.hr.hbp.business.service.formula.entity.item.ResultItem;
import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.ConditionEnum;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.hr.hbp.business.service.formula.enums.ExpressionNodeTypeEnum;
import kd.hr.hbp.business.service.formula.enums.FormulaKeyEnum;
import kd.hr.hbp.business.service.formula.helper.FormulaSplitHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.annotation.SdkPublic;

/**
 * 公式解析服务类
 */
@SdkPublic
public class FormulaParseService {

	private void addSimpleNotOperatorExpression(OriginalNode complexNode, LoopIndex loopIndex, OriginalNode node,
			Expression expression) {
		// 如果0层级=中括号为空，则判断当前的节点和上个节点的类型是不是相同
		if (Objects.isNull(complexNode)) {
			// With no enclosing complex node, the check runs at top level. Otherwise the node is
			// checked as a parameter of that complex node.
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
		// An empty previous type means this is the first parameter, so there is nothing to compare
		// against.
		if (HRStringUtils.isEmpty(previousType)) {
			return currentType;
		}
		// Two operands in a row, or two operators in a row, are rejected. Positions in the message
		// are shown 1-based by adding 1 to each index.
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
		// A null formula is silently skipped and no executeCode is set.
		if (Objects.isNull(formula)) {
			return;
		}
		// 解析公式代码
		FormulaSplitHelper splitHelper = new FormulaSplitHelper();
		// 获取公式所有的字符代码对象
		List<OriginalNode> nodes = splitHelper.getOriginalNodes(formula.getOriginalCode(),
				formula.getItemCategorySet());
		// An empty list and a null list are both rejected before any later step runs.
		if (nodes == null || nodes.size() == 0) {
			throw new KDBizException(
					ResManager.loadKDString("没有配置有效的公式内容。", "FormulaParseService_30",
							"hrmp-hbp-business", new Object[0]));
		}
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
		// Dots and hyphens are not legal in a Java identifier, so the generated local variable
		// swaps them for underscores, e.g. "a.b-c" becomes "a_b_c". The unmodified code is still
		// what goes into string literals.
		String resultItemName = itemUniqueCode.replace('.', '_').replace('-', '_');
		// For a prorate-item formula, the formula id replaces the result item's code as the key
		// for sections and results. resultItemName is computed before this and still comes from
		// the item.
		if (formula.isProrateItemFormula()) {
			itemUniqueCode = formula.getId();
		}
		// Every value spliced between quotes in the generated source is escaped first, so a quote,
		// backslash or line break in an id or name cannot end the literal early or break
		// compilation.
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
		startCode.append(String.format(Locale.ROOT, typeStr, resultItemName)).append('\n');
		startCode.append("    int while_index = 0;").append('\n');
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
		StringBuilder formulaCode = new StringBuilder();
		ConditionEnum preConditionEnum = null;
		// 逐条进行取值表达式与运算符进行构造，构造成Java代码
		for (ConditionExpression conditionExpression : expList) {
			// 递归获取并拼接执行代码
			getResultExpression(formula, item, formulaCode, customCalItemMap, resultItemName,
					conditionExpression, false, preConditionEnum);
			// This is passed to the next expression so that a THEN can see the WHILE before it.
			preConditionEnum = conditionExpression.getConditionEnum();
		}
		// 获取计算项项定义代码
		getCalItemCodeStr(formula, startCode, resultCode);
		resultCode.append(formulaCode);
		// 验证结果表达式符合规则
		validatorResultExp(formula.getResultCount());
		resultCode.append('\n');
		// These definitions are appended to startCode, so they come before every resultCode
		// statement in the final source even though they are built later.
		getCustomItemCodeStr(formula, startCode);
		// 获取临时变量代码
		getTempVariableCodeStr(formula, startCode);
		resultCode.append("        if(while_index > getLoopLimit()) {").append('\n');
		resultCode.append("            throwLoopException();").append('\n');
		resultCode.append("        }").append('\n');
		// 获取修改自定义计算项表达式代码
		setCalCustomValueGlobalEffect(resultCode, customCalItemMap);
		setCalItemValueChangeEffect(formula, resultCode);
		setOutputAddResultCalItem(formula, resultCode);
		// 保存计算结果集
		resultCode.append(String.format(Locale.ROOT, "        addResultValue(\"%s\",%s,sectionKey);",
				itemUniqueCodeLiteral, resultItemName)).append('\n');
		resultCode.append("    }").append('\n');
		setOutputSumResultCalItem(formula, resultCode);
		resultCode.append(String.format(Locale.ROOT, "    sumItemResultValue(\"%s\");",
				itemUniqueCodeLiteral)).append('\n');
		setOutputCustomCalItem(formula, resultCode);
		resultCode.append("            if (isOpenLog()) {").append('\n');
		resultCode.append(String.format(Locale.ROOT, "             logResult(new FormulaLog"
				+ "(\"%s\", \"%s\", params, JSONObject.toJSONString(this.resultMap), null));}",
				formulaId, formulaName)).append('\n');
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
		// Final layout: variable definitions, then the section loop and its outputs, all inside
		// the try/catch opened in startCode.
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
		if (value == null) {
			// A null input stays null, and String.format then writes the text "null" between the
			// quotes.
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
				// Any other control character below 0x20 is written as a three-digit octal escape,
				// e.g. a tab (9) becomes \011. This is valid inside a Java string literal.
				sb.append(String.format(Locale.ROOT, "\\%03o", (int) ch));
			} else {
				sb.append(ch);
			}
		}
		return sb.toString();
	}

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
			// ENDIF and END_WHILE only mark where a block ends. They are recorded as keys but emit
			// no code.
			if (conditionEnum == ConditionEnum.ENDIF) {
				conditionNode.setUniqueKey(ConditionEnum.ENDIF.getName());
				return;
			}
			if (ConditionEnum.END_WHILE == conditionEnum) {
				conditionNode.setUniqueKey(ConditionEnum.END_WHILE.getName());
				return;
			}
		}
		List<Expression> expressions = transferExp(conditionExpression, formula);
		StringBuilder codeStr = new StringBuilder();
		boolean conditionEnumEquals = ConditionEnum.ELSE == conditionEnum
				|| ConditionEnum.THEN == conditionEnum;
		// A nested condition other than ELSE or THEN starts a new statement. The semicolon closes
		// whatever was appended to the caller's buffer before it.
		if (isRecursion && !conditionEnumEquals) {
			resultCode.append(';');
		}
		// Each child receives the enum of the sibling before it, so a THEN can tell whether it
		// belongs to a WHILE.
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

	private void replaceJAVACode(StringBuilder resultCode, ConditionEnum preConditionEnum,
			OriginalNode conditionNode,
			ConditionEnum conditionEnum, StringBuilder codeStr) {
		// A plain statement outside any condition is written as a single indented line ending in a
		// semicolon.
		if (null == conditionEnum && codeStr.length() > 0) {
			resultCode.append(
					String.format(Locale.ROOT, "\t    %s;\n", codeStr));
			return;
		}
		// A non-null enum without a node generates nothing.
		if (null == conditionNode) {
			return;
		}
		String semicolon = ";";
		// When the body already ends with a closing brace and newline (a nested block), no extra
		// semicolon is added after it.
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
			resultCode.append(String.format(Locale.ROOT, "\n    while(%s)", codeStr));
			conditionNode.setUniqueKey(ConditionEnum.WHILE.getName());
		} else if (conditionEnum == ConditionEnum.ELSEIF) {
			// 设置else IF条件
			deleteLastChar(';', resultCode);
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
			// Only a THEN block that directly follows a WHILE condition raises the counter and
			// checks isExit. A THEN after an IF gets neither.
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
	 * Reads the last character without a length check, so resultCode must not be empty when this
	 * is called.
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
		Set<String> calCustomUniqueCodeSet = formula.getCalCustomUniqueCodeSet();
		if (calCustomUniqueCodeSet != null) {
			// 定义自定义计算项的变量定义
			for (String calCustomUniqueCode : calCustomUniqueCodeSet) {
				// Each code in the set must have an entry in getCalCustomItemMap.
				CalItem calItem = formula.getCalCustomItemMap().get(calCustomUniqueCode);
				DataTypeEnum dataType = calItem.getDataType();
				returnCode.append(String.format(Locale.ROOT, getDefineType(dataType), calCustomUniqueCode))
						.append('\n');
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
		ResultItem resultItem = formula.getResultItem();
		// 汇总所有计算项
		Map<String, CalItem> calItemMap = Maps.newHashMapWithExpectedSize(16);
		// Later putAll calls overwrite earlier ones when a key appears in more than one map.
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
				// The result item is already declared from typeStr, so declaring it again would
				// define the variable twice. It still receives its assignment.
				if (!calUniqueCode.equals(resultItem.getUniqueCode())) {
					defineCode.append(String.format(Locale.ROOT, getDefineType(dataType), calUniqueCode))
							.append('\n');
				}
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
		Map<String, CalItem> calItemValueChangeMap = formula.getCalItemValueChangeMap();
		String resultUniqueCode = formula.getResultItem().getUniqueCode();
		for (Map.Entry<String, CalItem> itemMap : calItemValueChangeMap.entrySet()) {
			CalItem calItem = itemMap.getValue();
			String uniqueCode = calItem.getUniqueCode();
			// The result item is left out here and in the two output methods below, because it is
			// already added and summed explicitly under its own code.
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
		// A null map is skipped, but each value must have a data type.
		if (tempVariableMap != null) {
			for (Map.Entry<String, OriginalNode> entry : tempVariableMap.entrySet()) {
				OriginalNode node = entry.getValue();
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
		// Zero result statements is an error. One or more passes.
		if (resultCount < 1) {
			String errorMsg = ResManager.loadKDString("公式至少需要一个[{0}]语句。", "FormulaParseService_31",
					"hrmp-hbp-business", new Object[0]);
			throw new KDBizException(
					MessageFormat.format(errorMsg, FormulaKeyEnum.RESULT.getAlias()));
		}
	}

}
