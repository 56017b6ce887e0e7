package kd.hr.hbp.business.service.formula;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.service.formula.entity.FormulaInfo;
import kd.hr.hbp.business.service.formula.entity.expression.ArrayIndexExpression;
import kd.hr.hbp.business.service.formula.entity.expression.BooleanExpression;
import kd.hr.hbp.business.service.formula.entity.expression.CalExpression;
import kd.hr.hbp.business.service.formula.entity.expression.ConditionExpression;
import kd.hr.hbp.business.service.formula.entity.expression.DataGradeExpression;
import kd.hr.hbp.business.service.formula.entity.expression.DataGradeResultExpression;
import kd.hr.hbp.business.service.formula.entity.expression.Expression;
import kd.hr.hbp.business.service.formula.entity.expression.FunExpression;
import kd.hr.hbp.business.service.formula.entity.expression.IntExpression;
import kd.hr.hbp.business.service.formula.entity.expression.InvokeMethodExpression;
import kd.hr.hbp.business.service.formula.entity.expression.NullExpression;
import kd.hr.hbp.business.service.formula.entity.expression.NumExpression;
import kd.hr.hbp.business.service.formula.entity.expression.OperatorExpression;
import kd.hr.hbp.business.service.formula.entity.expression.SelectItemExpression;
import kd.hr.hbp.business.service.formula.entity.expression.StrExpression;
import kd.hr.hbp.business.service.formula.entity.item.CalItem;
import kd.hr.hbp.business.service.formula.entity.item.DataGradeItem;
import kd.hr.hbp.business.service.formula.entity.item.FunctionItem;
import kd.hr.hbp.business.service.formula.entity.item.ReturnItem;
import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.CalItemParamsEnum;
import kd.hr.hbp.business.service.formula.enums.ConditionEnum;
import kd.hr.hbp.business.service.formula.enums.FormulaKeyEnum;
import kd.hr.hbp.business.service.formula.enums.InvokeMethodEnum;
import kd.hr.hbp.business.service.formula.enums.OperatorEnum;
import kd.hr.hbp.business.service.formula.utils.FormulaUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.annotation.SdkPublic;

import org.jetbrains.annotations.NotNull;

@SdkPublic
public class FormulaParseService {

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
        // LoopIndex carries the cursor, the bracket counts, the sub-expression list and the
        // previous-type state for this one parameter. It is local, so nested calls never share
        // counters.
        LoopIndex loopIndex = new LoopIndex(nodes, index);
        while (loopIndex.getCurrIndex() < loopIndex.getLen()) {
            OriginalNode node = loopIndex.getOriginalNode();
            boolean nodeTextEquals = node.getNodeText().equals(OperatorEnum.RPARENTHESES.getAlias())
                    || node.getNodeText().equals(OperatorEnum.COMMA.getAlias());
            // A ")" or "," ends the parameter only at bracket depth zero inside this parameter.
            // Nested ones are consumed by checkIsParentheses below. Running off the end of the
            // nodes also stops the loop, and checkParentheses then reports any imbalance.
            if (loopIndex.getlPress() == loopIndex.getrPress() && nodeTextEquals) {
                break;
            }
            // Brackets are handled before every keyword test, so "(" and ")" never reach the
            // classifiers.
            if (checkIsParentheses(loopIndex, node)) {
                continue;
            }

            // Branch order matters: function, data grade, data grade result and custom item must
            // be tested before cal item, string, number and so on, because the first match decides
            // how the node is parsed.
            if (FormulaUtils.isFunction(formula, node.getNodeText())) {
                addFunctionExpression(nodes, formula, complexNode, loopIndex);

            } else if (FormulaUtils.isDataGrade(formula, node.getNodeText())) {
                addDataGradeExpression(nodes, formula, complexNode, loopIndex);

            } else if (FormulaUtils.isDataGradeResult(formula, complexNode.getNodeText(), node.getNodeText(),
                    loopIndex.getCurrIndex(), nodes)) {
                DataGradeResultExpression dataGradeResultExpression = new DataGradeResultExpression(node, (ReturnItem) ((DataGradeItem)formula.getDataGradeMap().
                        get(complexNode.getNodeText())).getReturnDataMap().get(node.getNodeText()));
                addSimpleNotOperatorExpression(complexNode, loopIndex, node, dataGradeResultExpression);
                // Marks the parameter as a data grade result. The flag reaches the result map only
                // when this is the single sub-expression.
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
                // Integer values are range-checked against their neighbours before they are
                // wrapped.
                checkIntegerValue(loopIndex.getCurrIndex(), nodes, node);
                addSimpleNotOperatorExpression(complexNode, loopIndex, node, new IntExpression(node));

            } else if (FormulaUtils.isNumber(node.getNodeText())) {
                addSimpleNotOperatorExpression(complexNode, loopIndex, node, new NumExpression(node));

            } else if (FormulaUtils.isNullType(node.getNodeText())) {
                // A null literal is added with complexNode set to null, so it is type-checked as
                // if at top level and is never checked against the complex node's parameter types.
                addSimpleNotOperatorExpression(null, loopIndex, node, new NullExpression(node));

            } else if (FormulaUtils.isBoolean(node.getNodeText())) {
                addSimpleNotOperatorExpression(complexNode, loopIndex, node, new BooleanExpression(node));
            } else {
                // Any node that matches no category is a syntax error. The message is formatted
                // with 1-based line and column numbers.
                loopIndex.setErrorMsg(ResManager.loadKDString("\u7b2c{0}\u884c\uff0c\u7b2c{1}\u5217\uff0c\u5b58\u5728\u5206\u7ea7/\u51fd\u6570\u4e2d\u672a\u5b9a\u4e49\u7684\u5173\u952e\u5b57[{2}]\u3002",
                        "FormulaParseService_55", "hrmp-hbp-business", new Object[]{}));
                throw new KDBizException(MessageFormat.format(loopIndex.getErrorMsg(), node.getLineIndex() + 1,
                        node.getStartColumnIndex() + 1, node.getNodeText()));
            }
        }

        //左右括号此时如果不相等则语法错误
        checkParentheses(loopIndex);
        // endIndex is the last node this parameter used, one before the stopping "," or ")". The
        // caller resumes from there.
        return getParamExpressionResultMap(complexNode, loopIndex);
    }

    private void addInvokeMethodExpression(OriginalNode complexNode, LoopIndex loopIndex, OriginalNode node) {
        InvokeMethodEnum methodEnum = InvokeMethodEnum.getInvokeMethodEnum(node.getNodeText());
        if (Objects.isNull(complexNode)) {
            loopIndex.setPreviousType(checkIsSameExpressType(loopIndex.getPreviousType(), "assType", node));
        } else {
            loopIndex.setPreviousType(checkParamsExpressionType(loopIndex.getPreviousType(), "otherType", node, complexNode));
        }
        // Takes the last sub-expression without checking for an empty list, so an invoke method as
        // the first token of a parameter throws an index error instead of a parse error.
        checkInvokeMethodPreviousExpression(loopIndex.getSubExpList().get(loopIndex.getSubExpList().size() - 1), node, methodEnum);
        loopIndex.addExpressionInSubList(new InvokeMethodExpression(node, methodEnum));
        loopIndex.addCurrentIndex();
    }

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

    private void addCalExpression(FormulaInfo formula, OriginalNode complexNode, CalItemParamsEnum paramType,
                                  LoopIndex loopIndex) {
        OriginalNode node = loopIndex.getOriginalNode();
        checkItemAndAddItemExpression(node, formula, loopIndex.getSubExpList(), paramType);
        // COMMON parameters, like top level, use the plain sequence check and skip the complex
        // node's parameter-type check.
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
        OriginalNode node = loopIndex.getOriginalNode();
        // The assignment-item check adds the expression itself. The type bookkeeping follows it.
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
        CalItem calItem = getCalItem(formula, node.getNodeText());
        // 计算项带实体编码且往前第三个表达式为字符串时，尝试替换为selectItem表达式
        if (HRStringUtils.isNotEmpty(calItem.getEntityNumber()) && loopIndex.getSubExpList().size() > 2) {
            // Three back from the end is the expression before the one just added. The cal item
            // itself may add no expression to subExpList, so which slot this is depends on what
            // the check method appended.
            Expression expression = loopIndex.getSubExpList().get(loopIndex.getSubExpList().size() - 3);
            if (expression instanceof StrExpression) {
                List<OriginalNode> nodes = loopIndex.getNodes();
                // 对取selectItemExpression的参数位置进行修正
                Expression selectOrStrExpression = getSelectOrStrExpression(nodes, formula, loopIndex.getCurrIndex() - 3
                        , node , complexNode, false);
                // Replacement happens only when a select item is actually produced, so a plain
                // string stays as it is.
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
        OriginalNode node = loopIndex.getOriginalNode();
        // The data grade test above may pass while the map lacks the key, so a missing item is
        // reported as a parse error.
        DataGradeItem dataGradeItem = ((DataGradeItem) formula.getDataGradeMap().get(node.getNodeText()));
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
        // The whole data grade call, with its bracketed arguments, is parsed in one go. The cursor
        // jumps to the node after its last one.
        int tmpEndIndex = getDataGradeExpression(expression, nodes, loopIndex.getCurrIndex(), formula);
        loopIndex.addExpressionInSubList(expression);
        // The unique code is recorded on the formula so dependencies can be collected. A repeat
        // call records it again.
        formula.addDataGradeUniqueCode(dataGradeItem.getUniqueCode());
        loopIndex.setCurrIndex(tmpEndIndex + 1);
    }

    /**
     * 加入函数表达式
     */
    private void addFunctionExpression(List<OriginalNode> nodes, FormulaInfo formula, OriginalNode complexNode, LoopIndex loopIndex) {
        OriginalNode node = loopIndex.getOriginalNode();
        FunctionItem functionItem = ((FunctionItem) formula.getFcMap().get(node.getNodeText()));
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
        // Like data grades, the function call and its arguments are parsed by
        // getFunctionExpression, and parsing resumes after its end index.
        int tmpEndIndex = getFunctionExpression(expression, nodes, loopIndex.getCurrIndex(), formula);
        loopIndex.addExpressionInSubList(expression);
        formula.addFcUniqueCode(functionItem.getUniqueCode());
        loopIndex.setCurrIndex(tmpEndIndex + 1);
    }

    /**
     * 判断是否是左括号和右括号，使用单独方法判断
     */
    private boolean checkIsParentheses(LoopIndex loopIndex, OriginalNode node) {
        // Brackets are kept in subExpList as operator expressions so CalExpression keeps the
        // grouping. Only left brackets are remembered, for error positions.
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
        Map<String, Object> resultMap = new HashMap<>(2);
        // currIndex points at the stopping node, or just past the end, so endIndex = currIndex -
        // 1. Example: stop at node 7, endIndex 6.
        loopIndex.setEndIndex(loopIndex.getCurrIndex() - 1);
        // An empty parameter such as "f()" or "f(a,)" is rejected against complexNode. With
        // complexNode null this would throw a null-pointer error instead.
        if (loopIndex.getSubExpList().size() == 0) {
            String errorMsg = ResManager.loadKDString("\u7b2c{0}\u884c\uff0c\u7b2c{1}\u5217\uff0c[{2}]\u7684\u53c2\u6570\u586b\u5199\u4e0d\u6b63\u786e\u3002",
                    "FormulaParseService_26", "hrmp-hbp-business", new Object[]{});
            throw new KDBizException(MessageFormat.format(errorMsg, complexNode.getLineIndex() + 1,
                    complexNode.getStartColumnIndex() + 1, complexNode.getNodeText()));
            // 当前项表达式list只有一个则直接放入返回对象
        } else if (loopIndex.getSubExpList().size() == 1) {
            resultMap.put("expression", loopIndex.getSubExpList().get(0));
            if (loopIndex.isDataGradeResult()) {
                resultMap.put("dataGradeResult", Boolean.TRUE);
            }
        } else {
            // 当前项表达式超过1个则都放入计算项表达式中
            CalExpression calExp = new CalExpression();
            // Several sub-expressions, brackets included, are wrapped in one CalExpression holding
            // the same list object.
            calExp.setParameter(loopIndex.getSubExpList());
            resultMap.put("expression", calExp);
        }
        resultMap.put("endIndex", loopIndex.getEndIndex());
        return resultMap;
    }

    private void checkParentheses(LoopIndex loopIndex) {
        // Too many "(" are reported at the first "(" seen in this parameter.
        if (loopIndex.getlPress() > loopIndex.getrPress()) {
            OriginalNode node = loopIndex.getlParenthesesList().get(0);
            String errorMsg = ResManager.loadKDString("\u7b2c{0}\u884c\uff0c\u7b2c{1}\u5217\u5b58\u5728\u4e0d\u5339\u914d\u7684\u7b26\u53f7[{2}]\u3002",
                    "FormulaParseService_27", "hrmp-hbp-business", new Object[]{});
            throw new KDBizException(MessageFormat.format(errorMsg, node.getLineIndex() + 1, node.getStartColumnIndex() + 1, node.getNodeText()));
        } else if (loopIndex.getlPress() < loopIndex.getrPress()) {
            // Too many ")" are reported at the last recorded "(". With no "(" at all, the list is
            // empty and get(size - 1) throws an index error.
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
        if (Objects.isNull(complexNode)) {
            loopIndex.setPreviousType(checkIsSameExpressType(loopIndex.getPreviousType(), "operatorType", node));
        } else {
            loopIndex.setPreviousType(checkParamsExpressionType(loopIndex.getPreviousType(), "operatorType", node, complexNode));
        }
        // Rewrite of "=" into an assignment happens only at top level (no complexNode) and outside
        // IF, ELSEIF and WHILE conditions, so "=" inside a condition or a parameter stays an
        // operator. The operator-type check above runs first, on the original node, whichever
        // branch is then taken.
        if (HRStringUtils.equals(node.getNodeText(), OperatorEnum.EQUAL.getAlias())
                && Objects.isNull(complexNode)
                && (Objects.isNull(conditionExpression)
                ||(conditionExpression.getConditionEnum() != ConditionEnum.IF
                && conditionExpression.getConditionEnum() != ConditionEnum.ELSEIF
                && conditionExpression.getConditionEnum() != ConditionEnum.WHILE))) {

            OriginalNode tempNode = loopIndex.getTempNode();
            List<OriginalNode> nodes = loopIndex.getNodes();
            // A pending data-type key node takes the place of the "=" node: it gets the "=" column
            // and the assign alias, and is then added as the operator expression. Clearing
            // tempNode keeps it from being used twice.
            if (Objects.nonNull(tempNode) && isDataTypeKey(tempNode.getNodeText())) {
                int startColumnIndex = node.getStartColumnIndex();
                tempNode.setStartColumnIndex(startColumnIndex);
                tempNode.setNodeText(FormulaKeyEnum.ASSIGN.getAlias());
                node = tempNode;
                loopIndex.setTempNode(null);
            } else if (FormulaUtils.isAssignmentMeaning(formula, nodes, loopIndex.getCurrIndex() - 1)) {
                //检查前一个节点是否能被赋值
                if (!FormulaUtils.checkIsCanAssignment(formula, nodes, loopIndex.getCurrIndex() - 1)) {
                    String errorMsg = ResManager.loadKDString("\u7b2c{0}\u884c\uff0c\u7b2c{1}\u5217\uff0c\u8ba1\u7b97\u9879\u76ee[{2}]\u4e0d\u80fd\u8fdb\u884c\u8d4b\u503c\u3002",
                            "FormulaParseService_5", "hrmp-hbp-business", new Object[]{});
                    throw new KDBizException(MessageFormat.format(errorMsg, node.getLineIndex() + 1,
                            node.getStartColumnIndex() + 1, nodes.get(loopIndex.getCurrIndex() - 1).getNodeText()));
                }
                //将此节点变为赋值
                node.setNodeText(FormulaKeyEnum.ASSIGN.getAlias());
            } else if (!loopIndex.getSubExpList().isEmpty() && loopIndex.getSubExpList().get(loopIndex.getSubExpList().size() - 1) instanceof ArrayIndexExpression){
                // "=" after an array index expression becomes an assignment to that element, with
                // no assignability check. The isEmpty guard keeps get(size - 1) in range when "="
                // comes first.
                node.setNodeText(FormulaKeyEnum.ASSIGN.getAlias());
            }
        }
        loopIndex.addExpressionInSubList(new OperatorExpression(node));
        loopIndex.addCurrentIndex();
    }
}
