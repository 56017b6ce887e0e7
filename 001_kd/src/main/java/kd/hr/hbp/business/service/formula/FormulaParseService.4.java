package kd.hr.hbp.business.service.formula;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.service.formula.entity.FormulaInfo;
import kd.hr.hbp.business.service.formula.entity.expression.AssExpression;
import kd.hr.hbp.business.service.formula.entity.expression.DataGradeExpression;
import kd.hr.hbp.business.service.formula.entity.expression.DataGradeResultExpression;
import kd.hr.hbp.business.service.formula.entity.expression.Expression;
import kd.hr.hbp.business.service.formula.entity.expression.FunExpression;
import kd.hr.hbp.business.service.formula.entity.item.DataGradeItem;
import kd.hr.hbp.business.service.formula.entity.item.FunctionItem;
import kd.hr.hbp.business.service.formula.entity.item.ParamItem;
import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.CalItemParamsEnum;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.hr.hbp.business.service.formula.enums.InvokeMethodEnum;
import kd.hr.hbp.business.service.formula.enums.OperatorEnum;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class FormulaParseService {

    /**
     * The node before an array index must be an AssExpression whose data type is an array type;
     * any other expression kind fails with the same message, so there is no silent pass.
     */
    private void checkArrayIndexPreviousExpression(Expression expression, OriginalNode node) throws KDBizException {
        if (expression instanceof AssExpression) {
            DataTypeEnum typeEnum = ((AssExpression) expression).getDataType();
            if (!DataTypeEnum.isArrayType(typeEnum)) {
                // Line and column are stored zero-based and shown to users one-based, hence the +1
                // in every message.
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
     * The node before a method call must be an AssExpression whose type is listed by the method's
     * getInvokeDataType; non-AssExpression predecessors are always rejected.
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
     * Parses a function call whose name sits at nodes[index] and returns the index of its closing
     * right parenthesis, so the caller resumes at the node after it. Parameters are appended to
     * the expression in source order, then their count is checked against the function definition.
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
                // A comma starts the next parameter at loopIndex + 1. A comma directly after the
                // left parenthesis is accepted too, so "f(,a)" yields one parameter, not an error.
                if (node.getNodeText().equals(OperatorEnum.COMMA.getAlias())) {
                    Map<String, Object> temResultMap =
                            getParamExp(nodes, loopIndex + 1, formula, function, CalItemParamsEnum.FUNCTION);
                    expression.addParameter((Expression) temResultMap.get("expression"));
                    int endIndex = (int) temResultMap.get("endIndex");
                    // getParamExp reports the last node it consumed as endIndex, so stepping one
                    // past it lands on either a comma, the right parenthesis or a stray node.
                    loopIndex = endIndex + 1;
                    continue;
                }
                // Only the node right after the left parenthesis may start a parameter without a
                // leading comma; any other non-comma node here means two parameters were written
                // without a separator.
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
            // Reaching the end of the list without meeting a right parenthesis means the call is
            // unclosed; both that branch and a wrong closing node raise the same
            // missing-parenthesis error.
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

                return endIndex;
            } else {
                throw new KDBizException(MessageFormat.format(
                        ResManager.loadKDString("第{0}行，第{1}列，函数[{2}]缺失右括号。", "FormulaParseService_17",
                                "hrmp-hbp-business", new Object[0]),
                        function.getLineIndex() + 1, function.getStartColumnIndex() + 1, function.getNodeText()));
            }
        } else {
            // The position reported is that of the node found in place of the left parenthesis,
            // while the name shown is the function's.
            throw new KDBizException(MessageFormat.format(
                    ResManager.loadKDString("第{0}行，第{1}列，函数[{2}]缺少括号。", "FormulaParseService_18",
                            "hrmp-hbp-business", new Object[0]),
                    firstNode.getLineIndex() + 1, firstNode.getStartColumnIndex() + 1, function.getNodeText()));
        }
    }

    /**
     * Same scanning rules as getFunctionExpression, but each parameter goes through
     * addParamsExpAndGetEndIndex so a data grade result can be split off from ordinary parameters.
     * Returns the index of the closing right parenthesis.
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
                // As with functions, only the first parameter may appear without a preceding
                // comma.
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
     * getParamExp returns a map with "expression", "endIndex" and an optional "dataGradeResult"
     * flag. Boolean.TRUE.equals treats a missing or null flag as false, so such parameters are
     * added as ordinary ones.
     */
    private int addParamsExpAndGetEndIndex(DataGradeExpression expression, List<OriginalNode> nodes,
            FormulaInfo formula, OriginalNode node, int index) {
        Map<String, Object> temResultMap = getParamExp(nodes, index, formula, node, CalItemParamsEnum.DATA_GRADE);
        if (Boolean.TRUE.equals(temResultMap.get("dataGradeResult"))) {
            // When more than one result expression appears, each later one replaces the earlier
            // one here.
            expression.setResultExpression((DataGradeResultExpression) temResultMap.get("expression"));
        } else {
            expression.addParameter((Expression) temResultMap.get("expression"));
        }
        return (int) temResultMap.get("endIndex");
    }

    // 检查函数参数个数是否合法
    private void checkFuncParams(FunExpression expression, FormulaInfo formula) throws KDBizException {
        OriginalNode funcNode = expression.getNode();
        List<Expression> parameters = expression.getParameter();
        Map<String, FunctionItem> fcMap = formula.getFcMap();
        // Expects the function name to be present in the formula's function map; the lookup result
        // is used without a null check.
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
        // The data grade map is looked up by the node text and cast to DataGradeItem, so entries
        // under that key must be of that type.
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

}
