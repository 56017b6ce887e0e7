package kd.hr.hbp.business.service.formula.helper;

import static kd.hr.hbp.business.service.formula.enums.CalItemTypeEnum.BASE_DATA;
import static kd.hr.hbp.business.service.formula.enums.DataTypeEnum.BASE;
import static kd.hr.hbp.business.service.formula.enums.DataTypeEnum.BOOLEAN;
import static kd.hr.hbp.business.service.formula.enums.DataTypeEnum.DATE;
import static kd.hr.hbp.business.service.formula.enums.DataTypeEnum.DATETIME;
import static kd.hr.hbp.business.service.formula.enums.DataTypeEnum.INT;
import static kd.hr.hbp.business.service.formula.enums.DataTypeEnum.MONEY;
import static kd.hr.hbp.business.service.formula.enums.DataTypeEnum.NULL;
import static kd.hr.hbp.business.service.formula.enums.DataTypeEnum.NUM;
import static kd.hr.hbp.business.service.formula.enums.DataTypeEnum.OBJECT;
import static kd.hr.hbp.business.service.formula.enums.DataTypeEnum.TEXT;
import static kd.hr.hbp.business.service.formula.enums.ExpressionNodeTypeEnum.EXIT;
import static kd.hr.hbp.business.service.formula.enums.ExpressionNodeTypeEnum.EXPORT;
import static kd.hr.hbp.business.service.formula.enums.ExpressionNodeTypeEnum.RESULT;
import static kd.hr.hbp.business.service.formula.enums.OperatorEnum.AND;
import static kd.hr.hbp.business.service.formula.enums.OperatorEnum.ASSIGNMENT;
import static kd.hr.hbp.business.service.formula.enums.OperatorEnum.CONTAIN;
import static kd.hr.hbp.business.service.formula.enums.OperatorEnum.DIVIDE;
import static kd.hr.hbp.business.service.formula.enums.OperatorEnum.EQUAL;
import static kd.hr.hbp.business.service.formula.enums.OperatorEnum.GT;
import static kd.hr.hbp.business.service.formula.enums.OperatorEnum.GTOREQUAL;
import static kd.hr.hbp.business.service.formula.enums.OperatorEnum.LPARENTHESES;
import static kd.hr.hbp.business.service.formula.enums.OperatorEnum.LT;
import static kd.hr.hbp.business.service.formula.enums.OperatorEnum.LTOREQUAL;
import static kd.hr.hbp.business.service.formula.enums.OperatorEnum.MULTIPLY;
import static kd.hr.hbp.business.service.formula.enums.OperatorEnum.OR;
import static kd.hr.hbp.business.service.formula.enums.OperatorEnum.PLUS;
import static kd.hr.hbp.business.service.formula.enums.OperatorEnum.RPARENTHESES;
import static kd.hr.hbp.business.service.formula.enums.OperatorEnum.SUBTRACT;
import static kd.hr.hbp.business.service.formula.enums.OperatorEnum.UNEQUAL;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Stack;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.service.formula.FormulaParseService;
import kd.hr.hbp.business.service.formula.entity.FormulaInfo;
import kd.hr.hbp.business.service.formula.entity.expression.ArrayIndexExpression;
import kd.hr.hbp.business.service.formula.entity.expression.AssExpression;
import kd.hr.hbp.business.service.formula.entity.expression.BooleanExpression;
import kd.hr.hbp.business.service.formula.entity.expression.CalExpression;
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
import kd.hr.hbp.business.service.formula.entity.expression.SpecialExpression;
import kd.hr.hbp.business.service.formula.entity.expression.StrExpression;
import kd.hr.hbp.business.service.formula.entity.floatcontrol.SelectItem;
import kd.hr.hbp.business.service.formula.entity.item.CalItem;
import kd.hr.hbp.business.service.formula.entity.item.DataGradeItem;
import kd.hr.hbp.business.service.formula.entity.item.FunctionItem;
import kd.hr.hbp.business.service.formula.entity.item.ParamItem;
import kd.hr.hbp.business.service.formula.entity.item.ResultItem;
import kd.hr.hbp.business.service.formula.entity.item.ReturnItem;
import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.hr.hbp.business.service.formula.enums.ExpressionNodeTypeEnum;
import kd.hr.hbp.business.service.formula.enums.OperatorEnum;
import kd.hr.hbp.business.service.formula.utils.FormulaUtils;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 表达式解析工具类
 */
public class ExpressionParseHelper {

    /**
     * Formula being compiled. The compile steps write into it (recorded source nodes, output
     * items, base data and enum codes, items whose value changes) and read from it (the result
     * item, the prorate flag, the id and the enum and base data lookup maps), so one helper works
     * against exactly one formula.
     */
    private final FormulaInfo formula;

    /**
     * Root expression compiled by the no-argument compile(); every other overload takes its input
     * as an argument and ignores this field.
     */
    private final Expression expression;

    /**
     * Keyword node whose position and text are reported when a CalExpression does not reduce to a
     * ResultExpression; when it is null, the generic result-expression message is thrown instead.
     */
    private final OriginalNode conditionNode;

    /**
     * Stores the three collaborators without checks; conditionNode may be null, while formula is
     * dereferenced by most compile paths.
     */
    public ExpressionParseHelper(FormulaInfo formula, Expression expression, OriginalNode conditionNode) {

        this.formula = formula;
        this.expression = expression;
        this.conditionNode = conditionNode;
    }

    /**
     * Entry point for the root expression given to the constructor; it returns null when that
     * expression's class is not one the dispatcher knows.
     */
    public ResultExpression compile() throws KDBizException {

        return compile(expression);
    }

    /**
     * Routes to the overload for the runtime class through instanceof, because the static type
     * here is only Expression. A ResultExpression comes back unchanged, which lets operator
     * folding call compile on operands that were compiled earlier without tagging or recording
     * their nodes a second time; any other class yields null, which the SpecialExpression step
     * treats as nothing to push back.
     */
    public ResultExpression compile(Expression expression) throws KDBizException {

        if (expression instanceof CalExpression) {

            return compile((CalExpression) expression);
        } else if (expression instanceof FunExpression) {

            return compile((FunExpression) expression);
        } else if (expression instanceof ItemExpression) {

            return compile((ItemExpression) expression);
        } else if (expression instanceof StrExpression) {

            return compile((StrExpression) expression);
        } else if (expression instanceof IntExpression) {

            return compile((IntExpression) expression);
        } else if (expression instanceof NumExpression) {

            return compile((NumExpression) expression);
        } else if (expression instanceof BooleanExpression) {

            return compile((BooleanExpression) expression);
        } else if (expression instanceof AssExpression) {

            return compile((AssExpression) expression);
        } else if (expression instanceof DataGradeExpression) {

            return compile((DataGradeExpression) expression);
        } else if (expression instanceof DateTimeExpression) {

            return compile((DateTimeExpression) expression);
        } else if (expression instanceof SelectItemExpression) {

            return compile((SelectItemExpression) expression);
        } else if (expression instanceof NullExpression) {

            return compile((NullExpression) expression);
        } else if (expression instanceof ExitExpression) {

            return compile((ExitExpression) expression);
        } else if (expression instanceof ExportExpression) {

            return compile((ExportExpression) expression);
        } else if (expression instanceof ResultExpression) {
            return (ResultExpression) expression;
        } else {
            return null;
        }
    }

    /**
     * The node text is pasted into the HRDateTimeUtils.parseDate call unchanged and without added
     * quotes. The data type is whatever the parser stored on the node, not a fixed DATE or
     * DATETIME.
     */
    private ResultExpression compile(DateTimeExpression dateTimeExpression) {

        String value = dateTimeExpression.getNode().getNodeText();
        String code = String.format("HRDateTimeUtils.parseDate(%s)", value);
        return new ResultExpression(RESULT, value, code,
                dateTimeExpression.getNode().getDataType(), dateTimeExpression, dateTimeExpression.getNode());
    }

    /**
     * The node text serves as both original and generated code, so any quoting must already be
     * part of that text; the type is fixed to TEXT.
     */
    private ResultExpression compile(StrExpression strExpression) {

        String value = strExpression.getNode().getNodeText();
        return new ResultExpression(RESULT, value, value, TEXT, strExpression, strExpression.getNode());
    }

    private ResultExpression compile(NumExpression numExpression) {

        String value = numExpression.getNode().getNodeText();
        String code;
        // Text accepted by FormulaUtils.isNumber goes through the String constructor, e.g. 12.50
        // gives new BigDecimal("12.50"), which keeps the written digits and scale; any other text
        // is pasted unquoted as the constructor argument and is evaluated as code.
        if (FormulaUtils.isNumber(value)) {
            code = String.format("new BigDecimal(\"%s\")", value);
        } else {
            code = String.format("new BigDecimal(%s)", value);
        }
        return new ResultExpression(RESULT, value, code, NUM, numExpression, numExpression.getNode());
    }

    /**
     * Boolean.valueOf(String) yields true only for a case-insensitive "true", so any other
     * spelling of the node text becomes false when the generated code runs.
     */
    private ResultExpression compile(BooleanExpression booleanExpression) {

        String value = booleanExpression.getNode().getNodeText();
        String code = String.format("Boolean.valueOf(\"%s\")", value);
        return new ResultExpression(RESULT, value, code, BOOLEAN, booleanExpression, booleanExpression.getNode());
    }

    /**
     * The bare node text is kept as the original code, which getParamCode compares with "0" when
     * an INT is passed where a BOOLEAN parameter is declared.
     */
    private ResultExpression compile(IntExpression intExpression) {

        String value = intExpression.getNode().getNodeText();
        String code = String.format("Integer.valueOf(\"%s\")", value);
        return new ResultExpression(RESULT, value, code, INT, intExpression, intExpression.getNode());
    }

    /**
     * Compiles an assignment target or output item. With a bound CalItem the code is the item's
     * unique code, used as a variable name, and the node is tagged with the expression's own type
     * and recorded on the formula; without one, the node's existing unique key and the
     * expression's declared type are used and nothing is recorded. The result takes the
     * expression's type as its node type rather than RESULT.
     */
    private ResultExpression compile(AssExpression assExpression) {

        CalItem calItem = assExpression.getCalItem();
        DataTypeEnum dataType;
        String code;
        OriginalNode itemNode = assExpression.getNode();
        if (Objects.nonNull(calItem)) {
            code = calItem.getUniqueCode();
            dataType = calItem.getDataType();
            itemNode.setKeyType(assExpression.getType());
            itemNode.setUniqueKey(code);
            formula.addOriginalKey(itemNode);
        } else {
            dataType = assExpression.getDataType();
            code = itemNode.getUniqueKey();
        }

        return new ResultExpression(assExpression.getType(), null, code, dataType, assExpression, assExpression.getNode());
    }

    /**
     * Compiles a calculation item reference into its unique code, then tags the source node as
     * ITEM with that code and records it. compile(CalExpression) calls this once when it meets the
     * item; later fold steps receive the ResultExpression, which the dispatcher passes through, so
     * the node is not tagged again.
     */
    public ResultExpression compile(ItemExpression itemExpression) {

        ResultExpression itemResultExpression = getCalItemResultExpression(itemExpression);
        CalItem calItem = itemExpression.getCalItem();
        String uniqueCode = calItem.getUniqueCode();
        OriginalNode itemNode = itemExpression.getNode();
        // 记录节点
        itemNode.setKeyType(ExpressionNodeTypeEnum.ITEM);
        itemNode.setUniqueKey(uniqueCode);
        formula.addOriginalKey(itemNode);

        return itemResultExpression;
    }

    /**
     * Emits the literal null with type NULL; isNotSameType and the assignment and equality
     * builders accept NULL against any other type.
     */
    private ResultExpression compile(NullExpression nullExpression) {
        String value = nullExpression.getNode().getNodeText();
        return new ResultExpression(RESULT, value, "null", NULL, nullExpression, nullExpression.getNode());
    }

    /**
     * Builds the statements run on an early exit: set isExit, store the result item's current
     * value through addResultValue under a key and the section key, then break out.
     */
    private ResultExpression compile(ExitExpression exitExpression) {
        String value = exitExpression.getNode().getNodeText();
        ResultItem item = formula.getResultItem();
        String itemUniqueCode = item.getUniqueCode();
        // The variable name is derived from the result item's code with '.' and '-' replaced by
        // '_', e.g. a.b-c gives a_b_c. It is computed before the prorate swap below, so it always
        // names the result item's variable even when the storage key becomes the formula id.
        String resultItemName = itemUniqueCode.replace('.', '_').replace('-', '_');
        // Prorate item formulas store the value under the formula id instead of the item's unique
        // code.
        if (formula.isProrateItemFormula()) {
            itemUniqueCode = formula.getId();
        }
        String code = String.format("isExit = true;\n    addResultValue(\"%s\",%s,sectionKey);\n    break", itemUniqueCode, resultItemName);
        return new ResultExpression(EXIT, value, code, NULL, exitExpression, exitExpression.getNode());
    }

    /**
     * The generated code is the item's unique code used directly as a variable name, typed with
     * the item's declared type; no original text is passed.
     */
    private ResultExpression getCalItemResultExpression(ItemExpression itemExpression) {

        CalItem calItem = itemExpression.getCalItem();
        DataTypeEnum itemType = calItem.getDataType();
        String uniqueCode = calItem.getUniqueCode();
        return new ResultExpression(RESULT, null, uniqueCode, itemType, itemExpression, itemExpression.getNode());
    }

    /**
     * Builds define(arg1,arg2,...) by compiling each argument in order and checking it against the
     * declared parameter at the same position. The function node is tagged and recorded only after
     * all arguments are compiled, so argument nodes are recorded first, and the result type comes
     * from the function's declared type string through DataTypeEnum.getDataType.
     */
    public ResultExpression compile(FunExpression funExpression) throws KDBizException {

        OriginalNode funNode = funExpression.getNode();
        // 获取函数本身
        FunctionItem functionItem = funExpression.getFunctionItem();
        // paramList is read with the argument's position for every argument, so each argument
        // needs a declared parameter at its index.
        List<ParamItem> paramList = functionItem.getParams();
        int index = 0;
        StringBuilder funcCode = new StringBuilder();
        funcCode.append(functionItem.getDefine());
        funcCode.append('(');
        for (Expression paramExp : funExpression.getParameter()) {

            ResultExpression paramResult = this.compile(paramExp);
            ParamItem paramItem = paramList.get(index);
            DataTypeEnum paramDataType = paramItem.getParamDataType();
            // A mismatch is tolerated only when a TEXT parameter receives a DATE value; every
            // other mismatch throws, reporting the one-based argument position and both type
            // aliases, with the column taken from the end of the function node.
            if (isNotSameType(paramDataType, paramResult.getDataType())) {
                if (TEXT != paramDataType || DATE != paramResult.getDataType()) {
                    String msg = ResManager.loadKDString("第{0}行，第{1}列，"
                        + "函数[{2}]的第{3}个参数不正确，"
                        + "函数[{4}]的第{5}个参数的数据类型必须是{6}，而维护的参数数据类型为{7}。",
                        "ExpressionParseHelper_1",
                        "hrmp-hbp-business", new Object[0]);
                    throw new KDBizException(MessageFormat.format(msg,
                            funNode.getLineIndex() + 1, funNode.getEndColumnIndex() + 1,
                            funNode.getNodeText(), index + 1, funNode.getNodeText(), index + 1,
                            paramDataType.getAlias(), paramResult.getDataType().getAlias()));
                }

                // In the tolerated DATE-for-TEXT case the argument is recompiled as a plain string
                // only if its node text reads as a string literal; otherwise the date code is
                // passed on unchanged.
                OriginalNode node = paramExp.getNode();
                // 用户可能选择了日期字段作为字符串参数，尝试按字符串重新解析为“字段名称”
                if (FormulaUtils.isString(node.getNodeText())) {
                    paramResult = compile(new StrExpression(node));
                }
            } else if (TEXT == paramDataType && TEXT == paramResult.getDataType()) {
                // 支持枚举选择
                paramResult = checkAndConvertEnumSelectExpression(paramResult);
            }

            // getParamCode applies the remaining conversions (INT into BOOLEAN, INT into NUM or
            // MONEY); any other accepted argument keeps its compiled code.
            String paramCode = getParamCode(paramResult, paramDataType);
            // The first argument is appended bare and later ones with a leading comma, giving
            // f(a,b,c) with no spaces.
            if (index == 0) {
                funcCode.append(paramCode);
            } else {
                funcCode.append(',').append(paramCode);
            }

            index++;
        }

        funcCode.append(')');

        // 关联节点信息
        funNode.setKeyType(ExpressionNodeTypeEnum.FUN);
        funNode.setUniqueKey(functionItem.getUniqueCode());
        formula.addOriginalKey(funNode);

        return new ResultExpression(RESULT, funcCode.toString(), funcCode.toString(), DataTypeEnum.getDataType(functionItem.getFuncDataType()),
                funExpression, funNode);
    }

    /**
     * Emits method("grade code", result code,new Object[] {args}), where the accessor name is
     * chosen from the type of the grade's compiled result expression and that type also becomes
     * the type of the whole call. Arguments are compiled and checked against the grade's declared
     * parameters by position, the same way as function arguments, and then joined with commas
     * inside the array.
     */
    public ResultExpression compile(DataGradeExpression dataGradeExpression) throws KDBizException {
        OriginalNode dataGradeNode = dataGradeExpression.getNode();
        // 获取数据分级本身
        DataGradeItem dataGradeItem = dataGradeExpression.getDataGradeItem();
        List<ParamItem> paramList = dataGradeItem.getDataGradeParams();
        int index = 0;
        StringBuilder funcCode = new StringBuilder();
        ResultExpression resultExpression = this.compile(dataGradeExpression.getResultExpression());
        DataTypeEnum resultDataType = resultExpression.getDataType();
        // The result expression is compiled before any argument so its type can select the
        // accessor, e.g. a NUM or MONEY result selects getDataGradeResultToBigDecimal.
        String dataGradeMethodName = getDataGradeMethodName(resultDataType);
        funcCode.append(dataGradeMethodName);
        funcCode.append('(');
        funcCode.append('"').append(dataGradeItem.getUniqueCode()).append('"').append(", ");
        funcCode.append(resultExpression.getCode());
        List<String> paramCode = new ArrayList<>(dataGradeExpression.getParameter().size());
        for (Expression paramExp : dataGradeExpression.getParameter()) {
            ResultExpression paramResult = this.compile(paramExp);
            ParamItem paramItem = paramList.get(index);
            DataTypeEnum paramDataType = paramItem.getParamDataType();
            if (isNotSameType(paramDataType, paramResult.getDataType())) {

                boolean isError = true;
                // The one tolerated mismatch: a BASE parameter given a string constant, when the
                // parameter names an entity and the formula maps that entity number to a BASE_DATA
                // item with both an entity number and a property field. FormulaParseService then
                // tries to resolve the string to a selection; only a SelectItemExpression clears
                // the error, and it is compiled into a base data lookup.
                if (BASE == paramDataType && TEXT == paramResult.getDataType() && HRStringUtils.isNotEmpty(paramItem.getEntityNumber())) {
                    Expression originalExp = paramResult.getOriginalExp();
                    if (originalExp instanceof StrExpression) {
                        Map<String, CalItem> entityNumberCalItemMap = formula.getEntityNumberBaseDataCalItemMap();
                        if (entityNumberCalItemMap != null) {
                            CalItem calItem = entityNumberCalItemMap.get(paramItem.getEntityNumber());
                            if (calItem != null) {
                                OriginalNode originalNode = ((StrExpression) originalExp).getNode();
                                Expression selectOrStrExpression = null;
                                if (BASE_DATA == calItem.getItemType() && HRStringUtils.isNotEmpty(calItem.getEntityNumber()) && HRStringUtils.isNotEmpty(calItem.getPropertyField())) {
                                    selectOrStrExpression = FormulaParseService.getBaseDataOrStrExpression(originalNode, calItem);
                                }
                                if (selectOrStrExpression instanceof SelectItemExpression) {
                                    paramResult = this.compile(selectOrStrExpression);
                                    isError = false;
                                }
                            }
                        }
                    }
                }
                // Every other mismatch arrives here with isError still true and throws with both
                // type aliases; the reported column is the end of the grade node.
                if (isError) {
                    String msg = ResManager.loadKDString("第{0}行，第{1}列，"
                            + "数据分级[{2}]的第{3}个参数不正确，数据分级[{4}]的第{5}个参数的"
                            + "数据类型必须是{6}，而维护的参数数据类型为{7}。",
                        "ExpressionParseHelper_3",
                        "hrmp-hbp-business", new Object[0]);
                    throw new KDBizException(MessageFormat.format(msg,
                            dataGradeNode.getLineIndex() + 1, dataGradeNode.getEndColumnIndex() + 1,
                            dataGradeNode.getNodeText(), index + 1, dataGradeNode.getNodeText(), index + 1,
                            paramDataType.getAlias(), paramResult.getDataType().getAlias()));
                }
            } else if (TEXT == paramDataType && TEXT == paramResult.getDataType()) {
                // 支持枚举选择
                paramResult = checkAndConvertEnumSelectExpression(paramResult);
            }

            String code = getParamCode(paramResult, paramDataType);
            paramCode.add(code);
            index++;
        }

        // The array is always appended, so a grade without arguments still passes new Object[] {}.
        funcCode.append(',').append(String.format("new Object[] {%s}", StringUtils.join(paramCode, ",")));
        funcCode.append(')');
        // 关联节点信息
        dataGradeNode.setKeyType(ExpressionNodeTypeEnum.DATA_GRADE);
        dataGradeNode.setUniqueKey(dataGradeItem.getUniqueCode());
        formula.addOriginalKey(dataGradeNode);
        // The whole call is both original and generated code, typed by the result expression
        // rather than by any declared return type.
        return new ResultExpression(RESULT, funcCode.toString(), funcCode.toString(), resultDataType,
                dataGradeExpression, dataGradeNode);
    }

    /**
     * 判断是否支持枚举转换，尝试将用户选择的常量字符串(枚举值)转换为枚举选择
     * @param paramResult 常量字符串解析结果
     * @return 如果存在枚举选择按钮，返回枚举选择表达式的解析结果，否则返回常量字符串的解析结果
     */
    private ResultExpression checkAndConvertEnumSelectExpression(ResultExpression paramResult) {
        // Only a string constant is a candidate: its text is looked up in the formula's enum value
        // map, and the first item in the matching list decides how FormulaParseService rebuilds
        // the node. A SelectItemExpression is compiled, which records the enum code and node; when
        // the map is missing, the list is empty or the rebuild yields anything else, the original
        // result is returned untouched.
        Expression originalExp = paramResult.getOriginalExp();
        if (originalExp instanceof StrExpression) {

            Map<String, List<CalItem>> enumValueToCalItemMap = formula.getEnumValueToCalItemMap();
            if (enumValueToCalItemMap != null) {
                OriginalNode originalNode = ((StrExpression) originalExp).getNode();
                List<CalItem> calItems = enumValueToCalItemMap.get(originalNode.getNodeText());
                if (calItems != null && !calItems.isEmpty()) {
                    Expression selectOrStrExpression = FormulaParseService.getEnumOrStrExpression(originalNode, calItems.get(0));
                    if (selectOrStrExpression instanceof SelectItemExpression) {
                        paramResult = this.compile(selectOrStrExpression);
                    }
                }
            }
        }

        return paramResult;
    }

    /**
     * Base data selections become a getDynamicObjectByEntityNumberAndId call with the entity
     * number and executed value as string literals, and their unique key joins the formula's base
     * data set. Any other type becomes the executed value in double quotes, whose key joins the
     * enum set only when it is present. The node is tagged SELECT_ITEM in both cases but recorded
     * only with a non-empty unique key.
     */
    public ResultExpression compile(SelectItemExpression selectItemExpression) {

        SelectItem selectItem = selectItemExpression.getSelectItem();
        DataTypeEnum dataType = selectItem.getDataType();
        String code;
        OriginalNode node = selectItemExpression.getNode();
        if (BASE == dataType) {
            code = String.format("getDynamicObjectByEntityNumberAndId(\"%s\",\"%s\")", selectItem.getEntityNumber(),
                selectItem.getExecuteValue());
            formula.addBaseDataUniqueCodeSet(selectItem.getUniqueKey());
        } else {
            code = "\"" + selectItem.getExecuteValue() + "\"";
            if (HRStringUtils.isNotEmpty(selectItem.getUniqueKey())) {
                formula.addEnumUniqueCodeSet(selectItem.getUniqueKey());
            }

        }
        // 记录节点
        node.setKeyType(ExpressionNodeTypeEnum.SELECT_ITEM);
        node.setUniqueKey(selectItem.getUniqueKey());
        if (HRStringUtils.isNotEmpty(node.getUniqueKey())) {
            formula.addOriginalKey(node);
        }

        return new ResultExpression(RESULT, node.getNodeText(), code, dataType, selectItemExpression,
            node);
    }

    /**
     * Records the export node, then each AssExpression item that has a CalItem: custom items go to
     * the formula's custom output list, the rest to the normal output list, and the item's node is
     * recorded. Items of other classes, or without a CalItem, are passed over. The returned EXPORT
     * result has empty code and no data type, so it adds no text to the generated code.
     */
    public ResultExpression compile(ExportExpression exportExpression) {

        List<Expression> exportItems = exportExpression.getExportItems();
        OriginalNode expressionNode = exportExpression.getNode();
        formula.addOriginalKey(expressionNode);
        for (Expression exportItem : exportItems) {
            if (exportItem instanceof AssExpression) {
                CalItem calItem = ((AssExpression) exportItem).getCalItem();
                if (calItem != null) {
                    if (calItem.isCustomItem()) {
                        formula.addOutputCustomCalItem(calItem);
                    } else {
                        formula.addOutputCalItem(calItem);
                    }

                    formula.addOriginalKey(exportItem.getNode());
                }
            }
        }

        return new ResultExpression(EXPORT, "", "", null, expressionNode);
    }

    /**
     * INT, NUM together with MONEY, BASE and DATE have their own accessors; every other type,
     * including DATETIME, TEXT and BOOLEAN, falls back to the string accessor.
     */
    @NotNull
    private String getDataGradeMethodName(DataTypeEnum resultDataType) {

        switch (resultDataType) {
            case INT:
                return "getDataGradeResultToInteger";
            case NUM:
            case MONEY:
                return "getDataGradeResultToBigDecimal";
            case BASE:
                return "getDataGradeResultToDynamicObject";
            case DATE:
                return "getDataGradeResultToDate";
            default:
                return "getDataGradeResultToString";
        }
    }

    /**
     * Called for each argument once its type has been accepted or converted. An INT passed as
     * BOOLEAN becomes a constant: an original code of exactly "0" gives Boolean.valueOf(false),
     * any other INT gives Boolean.valueOf(true) and its own code is not emitted. An INT passed as
     * NUM or MONEY is wrapped, so Integer.valueOf("3") becomes new
     * BigDecimal(String.valueOf(Integer.valueOf("3"))); all other pairs keep their code.
     */
    private String getParamCode(ResultExpression paramResult, DataTypeEnum paramDataType) {
        String paramCode;
        if (paramDataType == DataTypeEnum.BOOLEAN && paramResult.getDataType() == DataTypeEnum.INT) {
            if (HRStringUtils.equals("0", paramResult.getOriginalCode())) {
                paramCode = "Boolean.valueOf(false)";
            } else {
                paramCode = "Boolean.valueOf(true)";
            }
        } else if ((paramDataType == DataTypeEnum.NUM || paramDataType == DataTypeEnum.MONEY )&& paramResult.getDataType() == DataTypeEnum.INT) {
            paramCode = String.format("new BigDecimal(String.valueOf(%s))", paramResult.getCode());
        } else {
            paramCode = paramResult.getCode();
        }
        return paramCode;
    }

    /**
     * Reads the return item's declared type, defaulting to TEXT when DataTypeEnum.getDataType
     * finds no match, and emits only the quoted return value key, so the generated code is a
     * string literal while the reported type is the declared one.
     */
    private ResultExpression compile(DataGradeResultExpression dataGradeResultExpression) {

        ReturnItem returnItem = dataGradeResultExpression.getReturnItem();
        String resultDataTypeStr = returnItem.getReturnDataType();
        String valueKey = returnItem.getReturnValueKey();
        DataTypeEnum dataType = DataTypeEnum.getDataType(resultDataTypeStr);
        if (Objects.isNull(dataType)) {
            dataType = TEXT;
        }
        String code = String.format("\"%s\"", valueKey);
        return new ResultExpression(RESULT, dataGradeResultExpression.getNode().getNodeText(), code,
                dataType, dataGradeResultExpression, dataGradeResultExpression.getNode());
    }

    /**
     * 判断两个数据类型是不是不同类型
     *
     * @param dataType1 数据类型1
     * @param dataType2 数据类型2
     * @return 如果不同类型，返回true。
     */
    private boolean isNotSameType(DataTypeEnum dataType1, DataTypeEnum dataType2) {

        // The first argument is the expected type and the second the actual one, and the rules run
        // one way: a NUM or MONEY slot takes INT, NUM or MONEY, a BOOLEAN slot takes INT, any slot
        // takes NULL, and DATE and DATETIME stand in for each other. Everything else must match
        // exactly, so an INT slot given a NUM is a mismatch.
        if ((NUM == dataType1 || MONEY == dataType1) && (INT == dataType2 || MONEY == dataType2 || NUM == dataType2)) {
            return false;
        }

        if (dataType1 == BOOLEAN && dataType2 == INT) {
            return false;
        }

        if (dataType2 == DataTypeEnum.NULL) {
            return false;
        }

        if ((DATE == dataType1 || DATETIME == dataType1) && (DATE == dataType2 || DATETIME == dataType2)) {
            return false;
        }

        return dataType1 != dataType2;
    }

    /**
     * Works in two phases. getCalStack reorders the flat token list into postfix order, compiling
     * functions, data grades and exports on the spot; then this loop reads that stack from bottom
     * to top, since iterating a java.util.Stack follows insertion order, and folds it on
     * resultStack. Literals are pushed raw and compiled only when an operator consumes them, while
     * items and assignment targets are compiled as soon as they are met.
     */
    public ResultExpression compile(CalExpression calExpression) throws KDBizException {
        Stack<Expression> calStack = getCalStack(calExpression.getParameter());
        Stack<Expression> resultStack = new Stack<>();
        // E.g. 1+2*3, when * ranks above +, arrives as 1 2 3 * +: the * combines 2 and 3 into one
        // result, then + combines 1 with that result.
        for (Expression exp : calStack) {

            if (exp instanceof StrExpression || exp instanceof IntExpression
                || exp instanceof NumExpression || exp instanceof ResultExpression
                || exp instanceof BooleanExpression || exp instanceof DateTimeExpression
                || exp instanceof SelectItemExpression || exp instanceof NullExpression) {

                resultStack.push(exp);
            } else if (exp instanceof ItemExpression) {

                ResultExpression resultExp = compile((ItemExpression) exp);
                resultStack.push(resultExp);

            } else if (exp instanceof OperatorExpression) {

                pushResultExpressionToStack(resultStack, exp);
            } else if (exp instanceof AssExpression) {

                ResultExpression resultExp = compile((AssExpression) exp);
                resultStack.push(resultExp);
            } else if (exp instanceof SpecialExpression) {

                // A SpecialExpression marks a closing parenthesis: the operand on top, built from
                // the bracketed group, is compiled (a pass-through if already compiled) and its
                // code wrapped in parentheses so the grouping survives in the generated text. If
                // compile returns null, the popped entry is not pushed back.
                ResultExpression result = compile(resultStack.pop());
                if (result != null) {

                    result.setCode(String.format("(%s)", result.getCode()));
                    resultStack.push(result);
                }
            } else if (exp instanceof ArrayIndexExpression) {
                // Indexing attaches to the operand just before it: the index code is appended to
                // both codes and the type is narrowed from an array type to its element type. If
                // that operand is still a raw literal rather than a ResultExpression, nothing
                // changes and the token has no effect.
                ArrayIndexExpression arrayExp = (ArrayIndexExpression) exp;
                Expression previousExp = resultStack.peek();
                if (previousExp instanceof ResultExpression) {
                    ResultExpression resExp = (ResultExpression) previousExp;
                    resExp.setCode(resExp.getCode() + arrayExp.getCode());
                    resExp.setOriginalCode(resExp.getOriginalCode() + arrayExp.getCode());
                    //设置为单值类型
                    resExp.setDataType(DataTypeEnum.changeArrayToSingleType(resExp.getDataType()));
                }
            } else if (exp instanceof InvokeMethodExpression) {
                // The invoke expression may wrap the combined receiver-and-call code through
                // boxCode; the original code gains the node text, and the type becomes the
                // method's declared return type.
                InvokeMethodExpression invokeExp = (InvokeMethodExpression) exp;
                Expression previousExp = resultStack.peek();
                if (previousExp instanceof ResultExpression) {
                    ResultExpression resExp = (ResultExpression) previousExp;
                    resExp.setCode(invokeExp.boxCode(resExp.getCode() + invokeExp.getCode()));
                    resExp.setOriginalCode(resExp.getOriginalCode() + invokeExp.getNode().getNodeText());
                    resExp.setDataType(invokeExp.getReturnDataType());
                }
            }
        }

        // The top of the result stack is the value of the whole expression. Only a
        // ResultExpression counts as finished; a raw literal left on top, as when the list is a
        // single constant with no operator, reaches the error branch, whose wording depends on
        // whether a condition keyword node was supplied.
        Expression express = resultStack.pop();
        if (express instanceof ResultExpression) {

            return (ResultExpression) express;
        } else {

            if (conditionNode != null) {

                String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，"
                    + "关键字[{2}]后面的表达式维护不正确。", "ExpressionParseHelper_4", "hrmp-hbp-business", new Object[0]);
                throw new KDBizException(MessageFormat.format(errorMsg, conditionNode.getLineIndex() + 1,
                    conditionNode.getStartColumnIndex() + 1, conditionNode.getNodeText()));
            } else {

                String errorMsg = ResManager.loadKDString("结果表达式维护不正确。", "ExpressionParseHelper_5", "hrmp-hbp-business", new Object[0]);
                throw new KDBizException(errorMsg);
            }
        }
    }

    /**
     * Applies one binary operator. The right operand is popped first and the left second, so their
     * order in the generated code follows the source; both are compiled, with already-compiled
     * ones passing through, and the operator picks the builder for arithmetic, equality, ordering,
     * AND/OR, assignment or contains, each of which type-checks both sides and returns one
     * combined result.
     */
    private void pushResultExpressionToStack(Stack<Expression> resultStack, Expression exp)
        throws KDBizException {

        OperatorEnum operatorEnum = FormulaUtils.getOperatorEnum((OperatorExpression) exp);
        OriginalNode operatorNode = ((OperatorExpression) exp).getNode();
        // E.g. for 1+2 the fold holds 1 and 2 raw; it pops 2 then 1, compiles them into
        // Integer.valueOf calls and pushes a single INT result in their place.
        if (resultStack.size() >= 2) {

            Expression calExp2 = resultStack.pop();
            Expression calExp1 = resultStack.pop();
            ResultExpression result1 = compile(calExp1);
            ResultExpression result2 = compile(calExp2);
            ResultExpression resultExp = null;
            if (operatorEnum == PLUS || operatorEnum == SUBTRACT || operatorEnum == MULTIPLY
                || operatorEnum == DIVIDE) {

                resultExp = getCalResultExpression(operatorEnum, operatorNode, result1, result2);
            } else if (operatorEnum == EQUAL || operatorEnum == UNEQUAL) {

                resultExp = getEqualOrUnEqualResultExpression(operatorEnum, operatorNode, result1,
                    result2);
            } else if (operatorEnum == GT || operatorEnum == GTOREQUAL || operatorEnum == LT
                || operatorEnum == LTOREQUAL) {

                resultExp = getCompareResultExpression(operatorEnum, operatorNode, result1, result2);
            } else if (operatorEnum == AND || operatorEnum == OR) {

                resultExp = getConditionResultExpression(operatorEnum, operatorNode, result1, result2);
            } else if (operatorEnum == ASSIGNMENT) {

                resultExp = getAssResultExpression(operatorEnum, operatorNode, result1, result2);
            } else if (operatorEnum == CONTAIN) {

                resultExp = getContainsResultExpression(operatorEnum, operatorNode, result1, result2);
            }

            // The combined result replaces both operands, so each applied operator shrinks the
            // result stack by one.
            resultStack.push(resultExp);
        } else {

            // With fewer than two operands the operator cannot be applied. A left parenthesis gets
            // here when it never met its right one and was flushed at the end of reordering: for
            // (1+2, the + folds 1 and 2 first, then the ( finds only one operand. An incomplete =
            // gets its own message, anything else the generic incomplete-expression one.
            if (operatorEnum == LPARENTHESES) {

                String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，"
                    + "缺少与左括号[{2}]匹配的右括号[{3}]。", "ExpressionParseHelper_6", "hrmp-hbp-business", new Object[0]);
                throw new KDBizException(
                    MessageFormat.format(errorMsg, operatorNode.getLineIndex() + 1,
                        operatorNode.getStartColumnIndex() + 1, LPARENTHESES.getAlias(),
                        RPARENTHESES.getAlias()));
            } else if (operatorEnum == ASSIGNMENT) {
                String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，"
                        + "运算符[{2}]所在的赋值表达式不完整或后面存在其他语法错误的计算符号。", "ExpressionParseHelper_22", "hrmp-hbp-business", new Object[0]);
                throw new KDBizException(
                        MessageFormat.format(errorMsg, operatorNode.getLineIndex() + 1,
                                operatorNode.getStartColumnIndex() + 1, EQUAL.getAlias()));
            } else {
                String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，"
                        + "运算符[{2}]所在的表达式不完整。", "ExpressionParseHelper_7", "hrmp-hbp-business", new Object[0]);
                throw new KDBizException(
                        MessageFormat.format(errorMsg, operatorNode.getLineIndex() + 1,
                                operatorNode.getStartColumnIndex() + 1, operatorNode.getNodeText()));
            }
        }
    }

    /**
     * Both sides must be TEXT; the result is left.contains(right) typed BOOLEAN. The operator node
     * receives its unique key but, unlike AND and OR, is neither tagged with a key type nor
     * recorded on the formula.
     */
    @NotNull
    private ResultExpression getContainsResultExpression(OperatorEnum operatorEnum, OriginalNode operatorNode,
                                                         ResultExpression result1, ResultExpression result2) {

        if (result1.getDataType() != TEXT) {

            String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，"
                    + "关键字[{3}]左边表达式的返回值数据类型为{2}，而[{3}]左右两边的表达式返回值的数据类型必须是[{4}]。",
                "ExpressionParseHelper_8", "hrmp-hbp-business", new Object[0]);
            throw new KDBizException(MessageFormat.format(errorMsg, operatorNode.getLineIndex() + 1,
                operatorNode.getStartColumnIndex() + 1, result1.getDataType().getAlias(), OperatorEnum.CONTAIN.getAlias(),
                    TEXT.getAlias()));
        }

        if (result2.getDataType() != TEXT) {

            String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，"
                            + "关键字[{3}]右边表达式的返回值数据类型为{2}，而[{3}]左右两边的表达式返回值的数据类型必须是[{4}]。",
                    "ExpressionParseHelper_9", "hrmp-hbp-business", new Object[0]);
            throw new KDBizException(MessageFormat.format(errorMsg, operatorNode.getLineIndex() + 1,
                    operatorNode.getStartColumnIndex() + 1, result2.getDataType().getAlias(), OperatorEnum.CONTAIN.getAlias(),
                    TEXT.getAlias()));
        }

        operatorNode.setUniqueKey(operatorEnum.getName());
        String code = String.format("%s.contains(%s)", result1.getCode(), result2.getCode());
        return new ResultExpression(RESULT, code, code, BOOLEAN,
                operatorNode);
    }

    /**
     * Builds left=value, with left being the target's code. When the types differ, the first
     * matching rule converts the value: an INT target from NUM, MONEY or OBJECT truncates through
     * BigDecimal.intValue; a NUM or MONEY target from numeric or OBJECT goes through new
     * BigDecimal(String.valueOf(...)); a NULL value is taken as is and makes the result type NULL;
     * date targets wrap date or OBJECT values in new DateTime(...).toDate(); an OBJECT target
     * takes anything; an OBJECT value is cast to the target type.
     */
    private ResultExpression getAssResultExpression(OperatorEnum operatorEnum,
        OriginalNode operatorNode,
        ResultExpression result1, ResultExpression result2) {

        DataTypeEnum dataType = null;
        String tempCode = null;
        ResultExpression resultExp;
        Expression originalExp = result1.getOriginalExp();
        if (result1.getDataType() != result2.getDataType()) {
            boolean isError = true;
            // E.g. an INT item assigned 7.9 gives new Integer(new BigDecimal(String.valueOf(new
            // BigDecimal("7.9"))).intValue()), which stores 7 because intValue discards the
            // fraction.
            if (result1.getDataType() == INT && (result2.getDataType() == NUM || result2.getDataType() == MONEY || result2.getDataType() == OBJECT)) {
                tempCode = String.format(Locale.ROOT, "new Integer(new BigDecimal(String.valueOf(%s)).intValue())",
                    result2.getCode());
                dataType = result1.getDataType();
                isError = false;
            } else if ((result1.getDataType() == NUM || result1.getDataType() == MONEY) && (result2.getDataType() == INT || result2.getDataType() == MONEY || result2.getDataType() == NUM || result2.getDataType() == OBJECT)) {
                tempCode = String.format(Locale.ROOT, "new BigDecimal(String.valueOf(%s))",
                    result2.getCode());
                dataType = result1.getDataType();
                isError = false;
            } else if (result2.getDataType() == DataTypeEnum.NULL) {
                tempCode = result2.getCode();
                dataType = result2.getDataType();
                isError = false;
            } else if ((result1.getDataType() == DATETIME || result1.getDataType() == DATE) && (result2.getDataType() == DATE || result2.getDataType() == DATETIME || result2.getDataType() == OBJECT)) {
                tempCode = String.format(Locale.ROOT, "new DateTime(%s).toDate()", result2.getCode());
                dataType = result1.getDataType();
                isError = false;
            } else if (result1.getDataType() == OBJECT) {
                tempCode = result2.getCode();
                dataType = result1.getDataType();
                isError = false;
            } else if (result2.getDataType() == OBJECT) {
                dataType = result1.getDataType();
                if (result1.getDataType() == TEXT) {
                    tempCode = String.format(Locale.ROOT, "String.valueOf(%s)", result2.getCode());
                } else if (result1.getDataType() == BOOLEAN) {
                    tempCode = String.format(Locale.ROOT, "Boolean.parseBoolean(String.valueOf(%s))", result2.getCode());
                } else if (result1.getDataType() == BASE) {
                    tempCode = String.format(Locale.ROOT, "((DynamicObject) %s)", result2.getCode());
                } else {
                    tempCode = result2.getCode();
                }
                isError = false;
            } else if (result1.getDataType() == BASE && result2.getDataType() == TEXT && originalExp instanceof AssExpression && result2.getOriginalExp() instanceof StrExpression) {
                CalItem calItem = ((AssExpression) originalExp).getCalItem();
                if (HRStringUtils.isNotEmpty(calItem.getEntityNumber())) {
                    MainEntityType entityType = EntityMetadataCache.getDataEntityType(calItem.getEntityNumber());
                    String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，"
                            + "计算项目[{2}]的[=]赋值操作必须赋值[{3}]类型的基础资料数据。",
                        "ExpressionParseHelper_23", "hrmp-hbp-business", new Object[0]);
                    throw new KDBizException(
                        MessageFormat.format(errorMsg, operatorNode.getLineIndex() + 1, operatorNode.getStartColumnIndex() + 1, calItem.getName(), entityType.getDisplayName().getLocaleValue()));
                }
            }
            // Any type pair not matched above, including the base data case without an entity
            // number, throws the generic message that both sides of = must share a data type.
            if (isError) {
                String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，"
                        + "运算符[=]两边表达式返回值的数据类型必须一致。",
                    "ExpressionParseHelper_10", "hrmp-hbp-business", new Object[0]);
                throw new KDBizException(MessageFormat.format(errorMsg, operatorNode.getLineIndex() + 1,
                    operatorNode.getStartColumnIndex() + 1));
            }
        } else if (result1.getDataType() == result2.getDataType() && result1.getDataType() == TEXT) {
            tempCode = String.format("String.valueOf(%s)", result2.getCode());
            dataType = TEXT;
        } else {
            tempCode = result2.getCode();
            dataType = result1.getDataType();
        }

        String code = String.format("%s%s%s", result1.getCode(),
            operatorEnum == ASSIGNMENT ? "=" : operatorEnum.getCode(), tempCode);
        // The result is typed ASS and reuses the target's original expression and node, so later
        // steps see it as the assignment target rather than as an operator result.
        resultExp = new ResultExpression(ExpressionNodeTypeEnum.ASS, code, code, dataType, originalExp,
            originalExp.getNode());

        // 记录参与赋值的计算项目
        if (originalExp instanceof ItemExpression) {
            formula.addCalItemValueChange(((ItemExpression) originalExp).getCalItem());
        }

        return resultExp;
    }

    /**
     * Arithmetic on two INTs keeps the codes as they are; any other pair requires each side to be
     * NUM, MONEY or INT, and an INT side has its code wrapped into a BigDecimal in place. E.g.
     * 2*1.5: the left INT becomes new BigDecimal(String.valueOf(Integer.valueOf("2"))) and the
     * result is NUM. A TEXT, DATE or other side throws with that side's type alias. The code is
     * the operator's code applied as op(left,right).
     */
    private ResultExpression getCalResultExpression(OperatorEnum operatorEnum,
        OriginalNode operatorNode, ResultExpression result1,
        ResultExpression result2) throws KDBizException {

        ResultExpression resultExp;
        DataTypeEnum dataType;

        // 两边都是整数时，加减结果仍为整数，乘除结果为数值
        if (result1.getDataType() == INT && result2.getDataType() == INT) {
            if (operatorEnum == PLUS || operatorEnum == SUBTRACT) {
                dataType = INT;
            } else {

                dataType = NUM;
            }
        } else {

            // 整数参与计算时需转换为BigDecimal
            if (result1.getDataType() == NUM || result1.getDataType() == MONEY) {
                // 不做处理
            } else if (result1.getDataType() == INT) {
                // 转为BigDecimal
                result1.setCode(String.format("new BigDecimal(String.valueOf(%s))", result1.getCode()));
            } else {
                String errorMsg = ResManager.loadKDString(
                        "第{0}行，第{1}列，运算符[{2}]左边表达式返回值的数据类型是{3}，而加、"
                                + "减、乘、除等运算符左右两边的表达式返回值的数据类型必须是数值。",
                        "ExpressionParseHelper_11", "hrmp-hbp-business", new Object[0]);
                throw new KDBizException(MessageFormat
                    .format(errorMsg, operatorNode.getLineIndex() + 1,
                        operatorNode.getStartColumnIndex() + 1, operatorNode.getNodeText(),
                            result1.getDataType().getAlias()));
            }

            if (result2.getDataType() == NUM || result2.getDataType() == MONEY) {
                // 不做处理
            } else if (result2.getDataType() == INT) {
                // 转为BigDecimal
                result2.setCode(String.format("new BigDecimal(String.valueOf(%s))", result2.getCode()));
            } else {
                String errorMsg = ResManager.loadKDString(
                        "第{0}行，第{1}列，运算符[{2}]右边表达式返回值的数据类型是{3}，而加、"
                                + "减、乘、除等运算符左右两边的表达式返回值的数据类型必须是数值。",
                        "ExpressionParseHelper_12", "hrmp-hbp-business", new Object[0]);
                throw new KDBizException(MessageFormat
                    .format(errorMsg, operatorNode.getLineIndex() + 1,
                        operatorNode.getStartColumnIndex() + 1, operatorNode.getNodeText(),
                            result2.getDataType().getAlias()));
            }

            // Every mixed numeric pair gives NUM, so even MONEY with MONEY yields NUM, not MONEY.
            dataType = NUM;
        }

        String code = String
            .format("%s(%s,%s)", operatorEnum.getCode(), result1.getCode(), result2.getCode());

        resultExp = new ResultExpression(RESULT, code, code, dataType, operatorNode);
        return resultExp;
    }

    /**
     * Direct comparison is allowed when either side is NULL or both are TEXT, INT, BOOLEAN, BASE
     * or date types. Numeric pairs accepted by DataTypeEnum.checkAndChangeIsNumType have their
     * INT, NUM and MONEY sides wrapped into BigDecimal first. Any other pair throws with both type
     * aliases, and the result is always BOOLEAN.
     */
    private ResultExpression getEqualOrUnEqualResultExpression(OperatorEnum operatorEnum,
        OriginalNode operatorNode, ResultExpression result1,
        ResultExpression result2) throws KDBizException {

        ResultExpression resultExp;
        String code;
        if (result1.getDataType() == NULL || result2.getDataType() == NULL || (result1.getDataType() == TEXT && result2.getDataType() == TEXT) || (result1.getDataType() == INT && result2.getDataType() == INT) || (result1.getDataType() == BOOLEAN && result2.getDataType() == BOOLEAN) || isDateCompare(result1.getDataType(), result2.getDataType()) || (result1.getDataType() == BASE && result2.getDataType() == BASE)) {

            // Only date pairs can take the third false argument; two DATE items with no time part
            // compare as op(a,b,false), while any timed side keeps the two-argument form.
            if (isDateCompare(result1.getDataType(), result2.getDataType()) && checkDateCompareNotIncludeHourMinSec(result1, result2)) {

                code = String.format("%s(%s,%s,false)", operatorEnum.getCode(),
                    result1.getCode(), result2.getCode());
            } else {

                code = String.format("%s(%s,%s)", operatorEnum.getCode(),
                    result1.getCode(), result2.getCode());
            }
        } else if (DataTypeEnum.checkAndChangeIsNumType(result1.getDataType(), result2.getDataType())) {
            changeResultExpressionCodeToBigDecimal(result1, result2);
            code = String.format("%s(%s,%s)", operatorEnum.getCode(),
                result1.getCode(), result2.getCode());
        } else {

            String errorMsg = ResManager.loadKDString(
                    "第{0}行，第{1}列，运算符[{2}]左右两边的表达式返回值的数据类型不一致，"
                            + "左边表达式返回值的数据类型为{3}，右边表达式返回值的数据类型为{4}。",
                    "ExpressionParseHelper_13", "hrmp-hbp-business", new Object[0]);
            throw new KDBizException(MessageFormat
                .format(errorMsg, operatorNode.getLineIndex() + 1,
                    operatorNode.getStartColumnIndex() + 1, operatorNode.getNodeText(),
                        result1.getDataType().getAlias(), result2.getDataType().getAlias()));
        }

        resultExp = new ResultExpression(RESULT, code, code, BOOLEAN, operatorNode);
        return resultExp;
    }

    /**
     * Same shape as equality, but only INT pairs, date pairs and numeric pairs can be ordered. On
     * failure the message blames the right side when the left already has a number or date type,
     * otherwise the left side, so for TEXT > 1 the left side is reported.
     */
    private ResultExpression getCompareResultExpression(OperatorEnum operatorEnum,
        OriginalNode operatorNode, ResultExpression result1,
        ResultExpression result2) throws KDBizException {

        ResultExpression resultExp;
        String code;
        if ((result1.getDataType() == INT && result2.getDataType() == INT) || isDateCompare(result1.getDataType(), result2.getDataType())) {

            if (isDateCompare(result1.getDataType(), result2.getDataType()) && checkDateCompareNotIncludeHourMinSec(result1, result2)) {

                code = String.format("%s(%s,%s,false)", operatorEnum.getCode(),
                    result1.getCode(), result2.getCode());
            } else {

                code = String.format("%s(%s,%s)", operatorEnum.getCode(),
                    result1.getCode(), result2.getCode());
            }
        } else if (DataTypeEnum.checkAndChangeIsNumType(result1.getDataType(), result2.getDataType())) {
            changeResultExpressionCodeToBigDecimal(result1, result2);
            code = String.format("%s(%s,%s)", operatorEnum.getCode(),
                result1.getCode(), result2.getCode());
        } else {

            String errorMsg;
            if (result1.getDataType() == INT || result1.getDataType() == NUM || result1.getDataType() == DATE || result1.getDataType() == DATETIME || result1.getDataType() == MONEY) {

                errorMsg = ResManager.loadKDString(
                        "第{0}行，第{1}列，运算符号[{2}]右边表达式返回值的数据类型为{3}，不正确，"
                                + "大于、小于、大于等于和小于等于"
                                + "等运算符号左右两边的表达式返回值的数据类型必须都是数值或日期。",
                        "ExpressionParseHelper_15", "hrmp-hbp-business", new Object[0]);
                throw new KDBizException(MessageFormat
                    .format(errorMsg, operatorNode.getLineIndex() + 1,
                        operatorNode.getStartColumnIndex() + 1, operatorNode.getNodeText(),
                            result2.getDataType().getAlias()));
            } else {

                errorMsg = ResManager.loadKDString(
                        "第{0}行，第{1}列，运算符号[{2}]左边表达式返回值的数据类型为{3}，不正确，"
                                + "大于、小于、大于等于和小于等于"
                                + "等运算符号左右两边的表达式返回值的数据类型必须都是数值或日期。",
                        "ExpressionParseHelper_14", "hrmp-hbp-business", new Object[0]);
                throw new KDBizException(MessageFormat
                    .format(errorMsg, operatorNode.getLineIndex() + 1,
                        operatorNode.getStartColumnIndex() + 1, operatorNode.getNodeText(),
                            result1.getDataType().getAlias()));
            }
        }

        resultExp = new ResultExpression(RESULT, code, code, BOOLEAN, operatorNode);
        return resultExp;
    }

    /**
     * Both sides must be BOOLEAN. The code is plain infix concatenation with the operator's code
     * and no added parentheses; grouping in the output comes only from SpecialExpression wrapping.
     */
    private ResultExpression getConditionResultExpression(OperatorEnum operatorEnum,
        OriginalNode operatorNode,
        ResultExpression result1, ResultExpression result2) throws KDBizException {

        ResultExpression resultExp;
        if (result1.getDataType() != BOOLEAN) {

            String errorMsg = ResManager.loadKDString(
                    "第{0}行，第{1}列，条件语句[{2}]左边表达式返回值的数据类型不是逻辑类型。",
                    "ExpressionParseHelper_16", "hrmp-hbp-business", new Object[0]);
            throw new KDBizException(MessageFormat
                .format(errorMsg, operatorNode.getLineIndex() + 1,
                    operatorNode.getStartColumnIndex() + 1, operatorNode.getNodeText()));
        }

        if (result2.getDataType() != BOOLEAN) {

            String errorMsg = ResManager.loadKDString(
                    "第{0}行，第{1}列，条件语句[{2}]右边表达式返回值的数据类型不是逻辑类型。",
                    "ExpressionParseHelper_17", "hrmp-hbp-business", new Object[0]);
            throw new KDBizException(MessageFormat
                .format(errorMsg, operatorNode.getLineIndex() + 1,
                    operatorNode.getStartColumnIndex() + 1, operatorNode.getNodeText()));
        }

        String code = String
            .format("%s%s%s", result1.getCode(), operatorEnum.getCode(), result2.getCode());

        // 记录节点信息
        operatorNode.setKeyType(ExpressionNodeTypeEnum.OPERATOR);
        operatorNode.setUniqueKey(operatorEnum.getName());
        formula.addOriginalKey(operatorNode);

        resultExp = new ResultExpression(RESULT, code, code, BOOLEAN, operatorNode);
        return resultExp;
    }

    /**
     * Shunting-yard pass over the token list. Operands go straight to calStack, operators go
     * through operatorStack via setCalAndOperatorStack, and function, data grade and export tokens
     * are compiled here and pushed as finished results, so their nodes are recorded before the
     * later fold begins. previousExp carries the last token seen so adjacency errors can be
     * raised.
     */
    private Stack<Expression> getCalStack(List<Expression> list) throws KDBizException {

        Stack<Expression> calStack = new Stack<>();
        Stack<Expression> operatorStack = new Stack<>();
        Expression previousExp = null;
        int size = list.size();
        for (int index = 0; index < size; index++) {

            Expression expression = list.get(index);
            if (expression instanceof StrExpression || expression instanceof IntExpression || expression instanceof NumExpression
                || expression instanceof BooleanExpression || expression instanceof AssExpression || expression instanceof ArrayIndexExpression
                    || expression instanceof InvokeMethodExpression || expression instanceof DateTimeExpression || expression instanceof SelectItemExpression
                    || expression instanceof NullExpression) {

                // Each placed token is first checked against the previous one, which rejects
                // tokens that touch a parenthesis without an operator between them.
                previousExp = checkTwoParenthesesHaveOperator(previousExp, expression);
                calStack.push(expression);
            } else if (expression instanceof OperatorExpression) {

                previousExp = checkTwoParenthesesHaveOperator(previousExp, expression);
                setCalAndOperatorStack(list, calStack, operatorStack, index, expression);
            } else if (expression instanceof FunExpression) {

                previousExp = checkTwoParenthesesHaveOperator(previousExp, expression);
                FunExpression funExp = (FunExpression) expression;
                // The compiled function enters calStack as a ResultExpression, which the fold loop
                // pushes as it is.
                ResultExpression resultExp = compile(funExp);
                calStack.push(resultExp);
            } else if (expression instanceof DataGradeExpression) {

                previousExp = checkTwoParenthesesHaveOperator(previousExp, expression);
                DataGradeExpression dataGradeExp = (DataGradeExpression) expression;
                ResultExpression resultExp = compile(dataGradeExp);
                calStack.push(resultExp);
            } else if (expression instanceof ExportExpression) {
                previousExp = checkTwoParenthesesHaveOperator(previousExp, expression);
                ExportExpression exportExpression = (ExportExpression) expression;
                ResultExpression resultExp = compile(exportExpression);
                calStack.push(resultExp);
            }
        }

        // Leftover operators are moved top first, so the most recently stacked one is applied
        // first; an unmatched ( also ends up here.
        while (!operatorStack.isEmpty()) {
            Expression pop = operatorStack.pop();
            calStack.push(pop);
        }

        return calStack;
    }

    /**
     * Places one operator token: ( is pushed, ) unwinds to its partner, and other operators are
     * placed by precedence. Comparisons pop everything down to the nearest ( or AND/OR, AND and OR
     * pop everything down to the nearest (, and the rest use FormulaUtils.compareOperatorPriority,
     * popping while the stacked operator ranks equal or higher.
     */
    private void setCalAndOperatorStack(List<Expression> list, Stack<Expression> calStack,
        Stack<Expression> operatorStack, int index, Expression expression) {

        OperatorExpression operExpression = (OperatorExpression) expression;
        OriginalNode nodeTemp = operExpression.getNode();
        if (isLParentheses(expression)) {

            operatorStack.push(expression);
        } else if (isRParentheses(expression)) {

            // A ) with nothing stacked has no partner.
            if (operatorStack.isEmpty()) {

                String errorMsg = ResManager
                    .loadKDString("第{0}行，第{1}列，存在多余的右括号[{2}]。", "ExpressionParseHelper_18", "hrmp-hbp-business",
                        new Object[0]);
                throw new KDBizException(MessageFormat
                    .format(errorMsg, nodeTemp.getLineIndex() + 1, nodeTemp.getStartColumnIndex() + 1,
                        nodeTemp.getNodeText()));
            }

            // Operators above the ( are emitted in pop order. The unwind also stops at an
            // assignment operator; then the ( is left on the operator stack and the assignment is
            // emitted right after the group marker.
            Expression pop = operatorStack.pop();
            while (!operatorStack.isEmpty() && !isLParentheses(pop)) {

                if (isAssOperator(pop)) {
                    break;
                }
                calStack.push(pop);
                pop = operatorStack.pop();
            }

            // Getting here without a ( or an assignment means the stack ran out first: for 1+2)
            // the + is the only stacked operator, so pop ends as + and the extra-parenthesis error
            // follows.
            if (!isLParentheses(pop) && !isAssOperator(pop)) {

                String errorMsg = ResManager
                    .loadKDString("第{0}行，第{1}列，存在多余的右括号[{2}]。", "ExpressionParseHelper_18", "hrmp-hbp-business",
                        new Object[0]);
                throw new KDBizException(MessageFormat
                    .format(errorMsg, nodeTemp.getLineIndex() + 1, nodeTemp.getStartColumnIndex() + 1,
                        nodeTemp.getNodeText()));
            }

            // The marker makes the fold parenthesize the operand built from the group.
            calStack.push(new SpecialExpression());
            if (isAssOperator(pop)) {
                calStack.push(pop);
            }
        } else {

            OperatorEnum operatorEnum = FormulaUtils.getOperatorEnum(operExpression);
            // 退化处理，如果操作为 -或 + 如果位于一开始或者(,运算符位于前一个元素的位置前边
            // 则由0 - 或 0 +进行描述。
            if ((operExpression.getNode().getNodeText().equals(SUBTRACT.getAlias()) || operExpression.getNode().getNodeText().equals(PLUS.getAlias()))
                && (index == 0 || (list.get(index - 1) instanceof OperatorExpression && (isLParentheses(list.get(index - 1)) || isSpecialOperator((OperatorExpression) list.get(index - 1)))))) {

                // For x = -3, when = ranks below -, the zero is pushed after x and before - is
                // placed, giving x 0 3 - =, so the fold computes 0-3 before assigning.
                OriginalNode thisNode = operExpression.getNode();
                OriginalNode zeroNode = new OriginalNode();
                zeroNode.setLineIndex(thisNode.getLineIndex());
                zeroNode.setStartColumnIndex(thisNode.getStartColumnIndex());
                zeroNode.setStartColumnIndex(thisNode.getStartColumnIndex());
                zeroNode.setNodeText("0");
                zeroNode.setKeyType(ExpressionNodeTypeEnum.INT);
                calStack.push(new IntExpression(zeroNode));
            }

            // With an empty stack or a ( on top there is nothing to compare against, so the
            // operator is simply stacked by the final else.
            Expression top = getTop(operatorStack);
            if (!isLParentheses(top) && top != null) {

                // A comparison flushes arithmetic and other comparisons above the nearest ( or
                // AND/OR, so a+b>c becomes a b + c >; the ( or AND/OR that stopped the unwind is
                // pushed back.
                if (isBooleanOperator(operatorEnum)) {

                    if (!operatorStack.isEmpty()) {

                        Expression temp = operatorStack.pop();
                        while (!operatorStack.isEmpty() && !isLParentheses(temp)) {

                            if (isAndOrOperator((OperatorExpression) temp)) {
                                break;
                            }
                            calStack.push(temp);
                            temp = operatorStack.pop();
                        }

                        if (isLParentheses(temp) || isAndOrOperator((OperatorExpression) temp)) {
                            operatorStack.push(temp);
                        } else {
                            calStack.push(temp);
                        }
                    }

                    operatorStack.push(expression);
                } else if (isAndOrOperator(operExpression)) {

                    if (!operatorStack.isEmpty()) {

                        Expression temp = operatorStack.pop();
                        while (!operatorStack.isEmpty() && !isLParentheses(temp)) {

                            calStack.push(temp);
                            temp = operatorStack.pop();
                        }

                        if (isLParentheses(temp)) {

                            operatorStack.push(temp);
                        } else {

                            calStack.push(temp);
                        }

                    }

                    operatorStack.push(expression);
                } else {

                    // num >= 0 means the stacked operator binds at least as tightly, so it is
                    // emitted first, and popping continues until a ( or a lower-ranked operator.
                    // With equal ranks, 8-3-1 gives 8 3 - 1 -, keeping left-to-right order.
                    int num = FormulaUtils
                        .compareOperatorPriority((OperatorExpression) top, (OperatorExpression) expression);

                    if (num >= 0) {

                        calStack.push(operatorStack.pop());
                        while (!operatorStack.isEmpty()) {

                            Expression op = operatorStack.peek();
                            if (isLParentheses(op)) {
                                break;
                            }
                            int priority = FormulaUtils
                                .compareOperatorPriority((OperatorExpression) op, (OperatorExpression) expression);
                            if (priority < 0) {
                                break;
                            }

                            calStack.push(operatorStack.pop());
                        }

                        operatorStack.push(expression);
                    } else {

                        operatorStack.push(expression);
                    }
                }
            } else {

                operatorStack.push(expression);
            }
        }
    }

    /**
     * Comparison operators only; AND, OR, assignment and contains are not included, so contains is
     * placed by plain priority.
     */
    private boolean isBooleanOperator(OperatorEnum operatorEnum) {

        return operatorEnum == EQUAL || operatorEnum == UNEQUAL || operatorEnum == GT
            || operatorEnum == LT || operatorEnum == GTOREQUAL || operatorEnum == LTOREQUAL;
    }

    private boolean isAndOrOperator(OperatorExpression operatorExpression) {

        boolean flag = false;
        OperatorEnum operatorEnum = FormulaUtils.getOperatorEnum(operatorExpression);
        if (operatorEnum == AND || operatorEnum == OR) {

            flag = true;
        }
        return flag;
    }

    /**
     * Checks each pair of consecutive tokens: ) followed by (, ) followed by a non-operator, a
     * non-operator followed by (, and ( directly followed by ) all throw, reporting one-based
     * positions. The current token is returned so the caller can carry it as the next previous
     * token; the first token is never checked.
     */
    private Expression checkTwoParenthesesHaveOperator(Expression previousExp,
        Expression currentExp) throws KDBizException {

        if (previousExp == null) {
            return currentExp;
        }

        if (isRParentheses(previousExp) && isLParentheses(currentExp)) {

            OperatorExpression previous = (OperatorExpression) previousExp;
            OperatorExpression current = (OperatorExpression) currentExp;
            OriginalNode previousNode = previous.getNode();
            OriginalNode currentNode = current.getNode();
            String msg = ResManager.loadKDString(
                    "第{0}行，第{1}列，右括号[{2}]与第{3}行第{4}列的左括号[{5}]之间没有操作符，"
                            + "需要通过运算符连接。",
                    "ExpressionParseHelper_19", "hrmp-hbp-business", new Object[0]);
            throw new KDBizException(MessageFormat
                .format(msg, previousNode.getLineIndex() + 1, previousNode.getStartColumnIndex() + 1,
                    previousNode.getNodeText(), currentNode.getLineIndex() + 1,
                    currentNode.getStartColumnIndex() + 1, currentNode.getNodeText()));
        } else if (isRParentheses(previousExp) && !(currentExp instanceof OperatorExpression)) {

            String msg = ResManager.loadKDString(
                    "第{0}行，第{1}列，[{2}]与第{3}行第{4}列的[{5}]之间没有操作符，需要通过运算符连接。",
                    "ExpressionParseHelper_20", "hrmp-hbp-business", new Object[0]);
            // For classes getExpressionNode does not list, the reported position and text come
            // from a new, empty OriginalNode.
            OriginalNode currentNode = getExpressionNode(currentExp);
            OperatorExpression opExp = (OperatorExpression) previousExp;
            OriginalNode previousNode = opExp.getNode();
            throw new KDBizException(MessageFormat
                .format(msg, previousNode.getLineIndex() + 1, previousNode.getStartColumnIndex() + 1,
                    previousNode.getNodeText(), currentNode.getLineIndex() + 1,
                    currentNode.getStartColumnIndex() + 1, currentNode.getNodeText()));

        } else if (isLParentheses(currentExp) && !(previousExp instanceof OperatorExpression)) {

            String msg = ResManager.loadKDString(
                    "第{0}行，第{1}列，[{2}]与第{3}行第{4}列的[{5}]之间没有操作符，需要通过运算符连接。",
                    "ExpressionParseHelper_20", "hrmp-hbp-business", new Object[0]);
            OriginalNode previousNode = getExpressionNode(previousExp);
            OperatorExpression opExp = (OperatorExpression) currentExp;
            OriginalNode currentNode = opExp.getNode();
            throw new KDBizException(MessageFormat
                .format(msg, previousNode.getLineIndex() + 1,
                    previousNode.getStartColumnIndex() + 1, previousNode.getNodeText(),
                    currentNode.getLineIndex() + 1, currentNode.getStartColumnIndex() + 1,
                    currentNode.getNodeText()));
        } else if (isLParentheses(previousExp) && isRParentheses(currentExp)) {

            OperatorExpression opExp = (OperatorExpression) previousExp;
            OriginalNode node = opExp.getNode();
            String msg = ResManager
                .loadKDString("第{0}行，第{1}列，括号内必须维护值。", "ExpressionParseHelper_21", "hrmp-hbp-business",
                    new Object[0]);
            throw new KDBizException(MessageFormat
                .format(msg, node.getLineIndex() + 1, node.getStartColumnIndex() + 1));
        }

        return currentExp;
    }

    /**
     * Supplies the node for the literal, item, function and boolean classes used in adjacency
     * messages; any other class gets a new OriginalNode.
     */
    private OriginalNode getExpressionNode(Expression exp) {

        if (exp instanceof StrExpression) {

            StrExpression str = (StrExpression) exp;
            return str.getNode();
        } else if (exp instanceof IntExpression) {

            IntExpression intExp = (IntExpression) exp;
            return intExp.getNode();
        } else if (exp instanceof NumExpression) {

            NumExpression numExp = (NumExpression) exp;
            return numExp.getNode();
        } else if (exp instanceof ItemExpression) {

            ItemExpression itemExp = (ItemExpression) exp;
            return itemExp.getNode();
        } else if (exp instanceof FunExpression) {

            FunExpression funcExp = (FunExpression) exp;
            return funcExp.getNode();
        } else if (exp instanceof BooleanExpression) {

            BooleanExpression booleanExp = (BooleanExpression) exp;
            return booleanExp.getNode();
        } else {

            return new OriginalNode();
        }
    }

    /**
     * Parentheses are detected by comparing the node text with the enum alias, not through
     * FormulaUtils.getOperatorEnum; a token that is not an OperatorExpression never counts as one.
     */
    private boolean isLParentheses(Expression expression) {

        if (expression instanceof OperatorExpression) {
            return ((OperatorExpression) expression).getNode().getNodeText()
                .equals(LPARENTHESES.getAlias());
        } else {
            return false;
        }
    }

    /**
     * Same text test for the assignment alias; setCalAndOperatorStack uses it to stop unwinding at
     * an assignment.
     */
    private boolean isAssOperator(Expression expression) {

        if (expression instanceof OperatorExpression) {
            return expression.getNode().getNodeText().equals(ASSIGNMENT.getAlias());
        } else {
            return false;
        }
    }

    private boolean isRParentheses(Expression expression) {

        if (expression instanceof OperatorExpression) {
            return ((OperatorExpression) expression).getNode().getNodeText()
                .equals(RPARENTHESES.getAlias());
        } else {
            return false;
        }
    }

    /**
     * 判断运算符是不是特殊运算符（比较运算符或赋值运算符）。
     *
     * @param expression 节点
     * @return true表示特殊运算符
     */
    private boolean isSpecialOperator(OperatorExpression expression) {

        // Used by the unary sign check: a + or - right after any of these texts starts a new
        // operand and gets a zero in front.
        OriginalNode node = expression.getNode();
        return HRStringUtils.equals(node.getNodeText(), EQUAL.getAlias())
            || HRStringUtils.equals(node.getNodeText(), ASSIGNMENT.getAlias())
            || HRStringUtils.equals(node.getNodeText(), UNEQUAL.getAlias())
            || HRStringUtils.equals(node.getNodeText(), GT.getAlias())
            || HRStringUtils.equals(node.getNodeText(), LT.getAlias())
            || HRStringUtils.equals(node.getNodeText(), GTOREQUAL.getAlias())
            || HRStringUtils.equals(node.getNodeText(), LTOREQUAL.getAlias());
    }

    /**
     * 获取指定栈顶部的元素
     *
     * @param stack 栈
     * @return 栈顶部，栈为空时返回null
     */
    private Expression getTop(Stack<Expression> stack) {
        // Reads by index so an empty stack gives null instead of the EmptyStackException that
        // Stack.peek throws.
        if (stack.isEmpty()) {
            return null;
        } else {
            int top = stack.size() - 1;
            return stack.get(top);
        }
    }

    /**
     * Wraps the code of every INT, MONEY or NUM result as new BigDecimal(String.valueOf(...)) in
     * place and leaves other types alone, so Integer.valueOf("1") compared with new
     * BigDecimal("1.0") ends up as two BigDecimal operands.
     */
    private void changeResultExpressionCodeToBigDecimal(ResultExpression... resultExpressions) {
        if (Objects.nonNull(resultExpressions)) {
            for (ResultExpression resultExpression : resultExpressions) {
                if (INT == resultExpression.getDataType() || MONEY == resultExpression.getDataType() || NUM == resultExpression.getDataType()) {
                    resultExpression.setCode(String.format("new BigDecimal(String.valueOf(%s))",
                            resultExpression.getCode()));
                }
            }
        }
    }

    /**
     * True only when no result carries a time part; one timed side is enough to keep the full
     * comparison, e.g. a DATE item against a DateTimeExpression literal gives false and no false
     * argument is added.
     */
    private boolean checkDateCompareNotIncludeHourMinSec(ResultExpression... results) {

        for (ResultExpression result : results) {

            if (checkDateHourMinSec(result)) {

                return false;
            }
        }

        return true;
    }

    /**
     * A DateExpression counts as date-only and a DateTimeExpression literal as timed; an item
     * counts as timed when it is flagged to check hour, minute and second or typed DATETIME. Any
     * other origin, such as a function result, counts as date-only.
     */
    private boolean checkDateHourMinSec(ResultExpression result) {

        Expression originalExp = result.getOriginalExp();
        if (originalExp instanceof DateExpression) {
            return false;
        } else if (originalExp instanceof DateTimeExpression) {
            return true;
        } else if (originalExp instanceof ItemExpression) {
            CalItem calItem = ((ItemExpression) originalExp).getCalItem();
            return calItem.isCheckHourMinSec() || calItem.getDataType() == DataTypeEnum.DATETIME;
        } else {
            return false;
        }
    }

    /**
     * True only when every given type is DATE or DATETIME; with no arguments it returns true,
     * although every caller passes two.
     */
    private boolean isDateCompare(DataTypeEnum... dataTypes) {

        for (DataTypeEnum dataType : dataTypes) {

            if (dataType != DATETIME && dataType != DATE) {

                return false;
            }
        }

        return true;
    }
}
