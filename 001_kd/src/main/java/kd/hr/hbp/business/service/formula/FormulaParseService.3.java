package kd.hr.hbp.business.service.formula;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.service.formula.entity.FormulaInfo;
import kd.hr.hbp.business.service.formula.entity.expression.ArrayIndexExpression;
import kd.hr.hbp.business.service.formula.entity.expression.AssExpression;
import kd.hr.hbp.business.service.formula.entity.expression.CalExpression;
import kd.hr.hbp.business.service.formula.entity.expression.ConditionExpression;
import kd.hr.hbp.business.service.formula.entity.expression.ExportExpression;
import kd.hr.hbp.business.service.formula.entity.expression.Expression;
import kd.hr.hbp.business.service.formula.entity.expression.ItemExpression;
import kd.hr.hbp.business.service.formula.entity.item.CalItem;
import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.CalItemParamsEnum;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.hr.hbp.business.service.formula.enums.ExpressionNodeTypeEnum;
import kd.hr.hbp.business.service.formula.enums.FormulaKeyEnum;
import kd.hr.hbp.business.service.formula.enums.OperatorEnum;
import kd.hr.hbp.business.service.formula.utils.FormulaUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.annotation.SdkPublic;

/**
 * 公式解析
 */
@SdkPublic
public class FormulaParseService {
    /**
     * The result has one entry per inner list and keeps their order.
     */
    private List<Expression> addCalExpressionAndReturnCommonList(List<List<Expression>> expressionLists) {
        List<Expression> expresses = new ArrayList<>(expressionLists.size());
        for (List<Expression> expList : expressionLists) {
            Expression expression;
            // A single expression is kept as it is, and two or more are wrapped in one
            // CalExpression. An empty inner list also gets wrapped, as a CalExpression with no
            // parameters.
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
        // The index node takes up one position, so the cursor moves past it.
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
        loopIndex.setTempNode(node);
    }

    /**
     * 组装复杂表达式的条件,添加子条件表达式
     */
    private void addChildConditionExpression(ConditionExpression conditionExpression,
                                                    List<List<Expression>> expressionLists, LoopIndex loopIndex, OriginalNode node) {
        List<ConditionExpression> childConditionExpressions = conditionExpression.getChildConditionExpressions();
        // The node text carries the position of the child condition after the placeholder prefix.
        // For example, "CONDITION_EXP_PLACEHOLDER_2" selects the third child. Text that is not a
        // number after the prefix throws NumberFormatException, not a KDBizException.
        int index = Integer.parseInt(node.getNodeText().replace("CONDITION_EXP_PLACEHOLDER_", ""));
        // A placeholder index past the end of the parsed child conditions means the placeholder
        // and the child list are out of step, so parsing stops.
        if (childConditionExpressions.size() <= index) {
            // 复杂条件表达式解析失败
            String errorMsg = ResManager.loadKDString("复杂条件表达式解析失败。",
                    "FormulaParseService_4", "hrmp-hbp-business", new Object[0]);
            throw new KDBizException(errorMsg);
        }
        // The child condition is wrapped in a one-element list so that
        // addCalExpressionAndReturnCommonList later returns it directly instead of wrapping it in
        // a CalExpression.
        List<Expression> childConditionKey = new ArrayList<>(1);
        childConditionKey.add(childConditionExpressions.get(index));
        expressionLists.add(childConditionKey);
        loopIndex.addCurrentIndex();
    }

    /**
     * 添加输出表达式
     */
    private void addExportExpression(List<OriginalNode> nodes, FormulaInfo formula, LoopIndex loopIndex) {

        OriginalNode exportNode = loopIndex.getOriginalNode();
        // 判断当前表达式是否与前一个类型相同
        loopIndex.setPreviousType(checkIsSameExpressType(loopIndex.getPreviousType(), "otherType", exportNode));
        // 当前节点的下一个节点开始算计算项目
        int currIndex = loopIndex.getCurrIndex();
        int nextIndex = currIndex + 1;
        // An export keyword with nothing after it has no item to output.
        if (nextIndex >= nodes.size()) {
            // 第{0}行，第{1}列，输出语句必须满足格式：[{2} 计算项目]，输出多个计算项目则通过逗号对计算项目进行分割。
            String errorMsg = ResManager.loadKDString(
                    "第{0}行，第{1}列，输出语句必须满足格式：[{2} 计算项目]，输出多个计算项目则通过逗号对计算项目进行分割。",
                    "FormulaParseService_64", "hrmp-hbp-business", new Object[0]);
            throw new KDBizException(
                    MessageFormat.format(errorMsg, exportNode.getLineIndex()+1, exportNode.getStartColumnIndex()+1, exportNode.getNodeText()));
        }
        exportNode.setKeyType(ExpressionNodeTypeEnum.EXPORT);
        exportNode.setUniqueKey(FormulaKeyEnum.EXPORT.getAlias());
        ExportExpression exportExpression = new ExportExpression(exportNode);
        // 第一个元素需要是计算项目
        boolean checkItem = true;
        // After the export keyword, the remaining nodes up to the end of the list must alternate
        // between item and comma, starting with an item. The loop consumes every remaining node,
        // so an export statement always ends the node list.
        for (; nextIndex < nodes.size(); nextIndex++) {
            OriginalNode nextNode = nodes.get(nextIndex);
            if (checkItem) {
                // 校验是否是计算项目，并添加到输出项目中
                try {
                    // Any item failure is rethrown with the export format message and the export
                    // keyword's position, so the column reported is the keyword's, not the bad
                    // item's.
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

        // The cursor jumps to nodes.size(), which ends the caller's loop. A trailing comma leaves
        // checkItem true but is not rejected here.
        loopIndex.setCurrIndex(nextIndex);
    }

    /**
     * 检查是否是计算项目，并且添加到集合中
     */
    private void checkAssItemAndAddAssExpression(OriginalNode node, FormulaInfo formula,
                                                        List<Expression> expressionList, CalItemParamsEnum paramType) throws KDBizException {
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
        List<OriginalNode> originalKeys = formula.getOriginalKeys();
        if (originalKeys != null) {
            // Only the most recent formula key decides the target. When it is the result key, the
            // value is assigned to the result; otherwise it is a plain assignment. An empty,
            // non-null key list would throw IndexOutOfBoundsException here.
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

    private void checkAssTempVariableDefineAndAddAssExpression(OriginalNode node, OriginalNode afterNode, FormulaInfo formula) throws KDBizException {
        // 校验变量名节点
        Pattern pattern = Pattern.compile("^[\\u4e00-\\u9fa5_a-zA-Z0-9]+$");
        String afterNodeText = afterNode.getNodeText();
        // A variable name may not reuse the name of an item, custom item, function or data grade,
        // because lookups by node text would then be ambiguous.
        if (FormulaUtils.isCalItem(formula, afterNodeText) || FormulaUtils.isCalCustomItem(formula, afterNodeText) || FormulaUtils.isFunction(formula,
                afterNodeText) || FormulaUtils.isDataGrade(formula, afterNodeText)) {
            throw new KDBizException(
                    MessageFormat.format(
                            ResManager.loadKDString("第{0}行，第{1}列，[{2}]变量名涉及计算元素,请修改。", "FormulaParseService_62",
                                    "hrmp-hbp-business", new Object[0]),
                            afterNode.getLineIndex()+1, afterNode.getStartColumnIndex()+1, afterNodeText));
        }
        // The name must be one or more of Chinese characters, ASCII letters, digits or
        // underscores. Whitespace, symbols and an empty name are rejected.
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
        // The declaring keyword text, such as a data type name, is mapped to its DataTypeEnum.
        // Unknown text yields null.
        DataTypeEnum typeEnum = FormulaUtils.getDataTypeMap().get(nodeText);
        OriginalNode tempVariableNode = formula.getTempVariableMap()
                .get(FormulaUtils.getTempVariableCode(afterNodeText));
        // Redeclaring a variable with the same data type is allowed and replaces the stored node.
        // Redeclaring it with a different type is an error.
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
        afterNode.setDataType(typeEnum);
        // 把临时变量放入map
        formula.addTempVariable(FormulaUtils.getTempVariableCode(afterNodeText), afterNode);
    }

    /**
     * 检查赋值表达式的临时变量
     */
    private void checkAssTempVariableAndAddAssExpression(OriginalNode node, FormulaInfo formula,
                                                                List<Expression> expressionList) throws KDBizException {
        String nodeText = node.getNodeText();
        OriginalNode tempVariableNode = formula.getTempVariableMap().get(FormulaUtils.getTempVariableCode(nodeText));
        AssExpression assExpression;
        //把当前变量设置到结点里面 以便后续区分变量类型
        node.setUniqueKey(FormulaUtils.getTempVariableCode(nodeText));
        // The variable must already be declared in the temp-variable map. Its declared data type
        // is copied onto the node so that later steps can tell the variable types apart.
        node.setDataType(tempVariableNode.getDataType());
        List<OriginalNode> originalKeys = formula.getOriginalKeys();
        if (originalKeys != null) {
            // This follows the same rule as for items: if the last formula key is the result key,
            // the variable's value goes to the result.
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
        // Custom items are recorded only as custom items and are never added to the function, data
        // grade or common dependency sets, whatever the paramType is.
        if (calItem.isCustomItem()) {
            // 自定义项目
            formula.addCalCustomUniqueCode(calItem.getUniqueCode());
            formula.addCalCustomItemInfoToMap(calItem);
            return;
        }
        switch (paramType) {
            case FUNCTION:
                formula.addCalDependForFunc(calItem);
                break;
            case DATA_GRADE:
                formula.addCalDependForDataGrade(calItem);
                break;
            // COMMON and any other param type fall through to the ordinary dependency set.
            default:
                formula.addDependCalItem(calItem);
                break;
        }
    }

    private CalItem getCalItem(FormulaInfo formula, String nodeText) {
        return formula.getCalItemMap().get(nodeText);
    }

    private void checkIntegerValue(int index, List<OriginalNode> nodeList, OriginalNode node) throws KDBizException {
        String value = node.getNodeText();
        //当第一个节点为负数时校验
        if (index == 1 && "-".equals(nodeList.get(0).getNodeText())) {
            value = "-" + value;
        } else if (index > 1 && "-".equals(nodeList.get(index - 1).getNodeText())) {
            //负号前面是比较运算符或左括号时，视为负数
            OriginalNode tempNode = nodeList.get(index - 2);
            // A minus sign after a comparison operator or a left parenthesis is read as a sign,
            // not a subtraction, so the literal is range-checked as negative. After anything else,
            // such as an item or a number, the minus is binary and the literal stays positive. For
            // example, in "a > -5" the checked value is "-5", while in "a - 5" it is "5".
            if (isSpecialOperator(tempNode)) {
                value = "-" + value;
            }
        }
        // The signed text is what gets checked, so "-2147483648" passes while "2147483648" alone
        // fails.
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
            return currentType;
        }
        // 满足条件现阶段只有：前一个和当前都是项目、函数、常量等，不包括运算符
        // 第{0}行，第{1}列，关键字[{2}]维护不正确，项目、函数、字符串、数字等关键字不能连续出现，中间必须有运算符号、条件关键字。
        if (HRStringUtils.equals(previousType, currentType)
                && !HRStringUtils.equals("operatorType", previousType)) {
            String errorMsg = ResManager.loadKDString(
                    "第{0}行，第{1}列，关键字[{2}]维护不正确，项目、函数、字符串、数字等关键字不能连续出现，中间必须有运算符号、条件关键字。",
                    "FormulaParseService_13", "hrmp-hbp-business", new Object[0]);
            throw new KDBizException(
                    MessageFormat.format(errorMsg, node.getLineIndex()+1, node.getStartColumnIndex()+1, node.getNodeText()));
        } else {
            return currentType;
        }
    }
}
