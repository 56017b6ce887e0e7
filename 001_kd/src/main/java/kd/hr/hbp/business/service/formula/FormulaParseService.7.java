package kd.hr.hbp.business.service.formula;

import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.formula.entity.FormulaInfo;
import kd.hr.hbp.business.service.formula.entity.expression.AssExpression;
import kd.hr.hbp.business.service.formula.entity.expression.ConditionExpression;
import kd.hr.hbp.business.service.formula.entity.expression.Expression;
import kd.hr.hbp.business.service.formula.entity.expression.OperatorExpression;
import kd.hr.hbp.business.service.formula.entity.expression.ResultExpression;
import kd.hr.hbp.business.service.formula.entity.item.CalItem;
import kd.hr.hbp.business.service.formula.entity.item.ResultItem;
import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.ConditionEnum;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.hr.hbp.business.service.formula.enums.ExpressionNodeTypeEnum;
import kd.hr.hbp.business.service.formula.enums.FormulaKeyEnum;
import kd.hr.hbp.business.service.formula.helper.ExpressionParseHelper;
import kd.sdk.annotation.SdkPublic;

/**
 * <p>
 * 公式解析服务<br/>
 * </p>
 *
 */
@SdkPublic
public class FormulaParseService {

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
        ExpressionParseHelper calExpHelper = new ExpressionParseHelper(formula, resultExpOrCondExp, conditionNode);
        ResultExpression resultExp = calExpHelper.compile();
        // With no condition, or under THEN/ELSE, this is a result statement whose type must fit
        // the result item. Condition keywords (IF, ELSEIF, WHILE and so on) need a boolean
        // expression instead.
        if (conditionEnum == null || conditionEnum == ConditionEnum.ELSE || conditionEnum == ConditionEnum.THEN) {
            // A null from compile() is treated as the case where the text after "=" begins with an
            // operator. The cast below relies on the input then being an OperatorExpression.
            if (null == resultExp) {
                OperatorExpression opExp = (OperatorExpression) resultExpOrCondExp;
                String msg = ResManager.loadKDString("第{0}行，第{1}列，结果表达语句中[{2} = {3}]维护不正确,\"{4} =\"后面不能是运算符。", "FormulaParseService_32", "hrmp-hbp-business");
                // Line and column indexes are zero-based in the node, so 1 is added for the
                // message. For example, lineIndex 0 is shown as line 1.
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
            if (resultExpOrCondExp instanceof AssExpression) {
                return;
            }
        }
        //导出表达式不需要生成代码
        if (resultExp.getType() == ExpressionNodeTypeEnum.EXPORT) {
            return;
        }
        // Statements are separated with ";\n". The separator is skipped when the builder already
        // ends with "}\n", because a closed block needs no semicolon after it.
        if (codeStr.length() > 0) {
            if (!"}\n".equals(codeStr.substring(codeStr.length() - 2, codeStr.length()))) {
                codeStr.append(";\n    ");
            }
        }
        // Results inside IF, WHILE or ELSEIF headers are conditions, so they are never prefixed
        // with an assignment to the result item and are not counted as results.
        boolean conditionEquals = conditionEnum == ConditionEnum.IF || ConditionEnum.WHILE == conditionEnum || conditionEnum == ConditionEnum.ELSEIF;
        if (resultExp.getType() == ExpressionNodeTypeEnum.RESULT && !conditionEquals) {
            codeStr.append(String.format(Locale.ROOT, "\t    %s=", resultItemName));
            // Each emitted result assignment is counted on the formula.
            formula.addResultCount();
        }
        codeStr.append(resultExp.getCode());
    }

    private void checkCommonExpression(ResultItem item, OriginalNode conditionNode, ResultExpression resultExp) {
        // Every non-result statement reaching here must evaluate to BOOLEAN. The check runs before
        // the assignment check, so a non-boolean assignment fails with this message first.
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
     * Only result expressions are type-checked here; assignment, export and exit statements pass
     * through unchanged. When the item type and the expression type differ, the code is either
     * wrapped in a conversion or a KDBizException is thrown. A NULL expression type is accepted
     * for any item type.
     */
    private void checkResultExpressionAndChangeType(FormulaInfo formula, ResultItem item, OriginalNode conditionNode, ResultExpression resultExp) {
        if (
                resultExp.getType() != ExpressionNodeTypeEnum.ASS
                        && resultExp.getType() != ExpressionNodeTypeEnum.EXPORT
                        && resultExp.getType() != ExpressionNodeTypeEnum.EXIT
        ) {
            if (item.getDataType() != resultExp.getDataType()) {
                OriginalNode node = resultExp.getNode();
                // Both sides may be OBJECT, so an OBJECT item with an OBJECT result also matches
                // this first branch and is converted to Integer. The order of the three checks
                // below decides which conversion wins when more than one flag is true.
                boolean itemTypeIsIntAndResultIsNumOrObjEtc = (item.getDataType() == DataTypeEnum.INT || item.getDataType() == DataTypeEnum.OBJECT)
                        && (resultExp.getDataType() == DataTypeEnum.NUM || resultExp.getDataType() == DataTypeEnum.MONEY || resultExp.getDataType() == DataTypeEnum.OBJECT);

                boolean itemTypeIsNumAndResultIsIntOrObjEtc = (item.getDataType() == DataTypeEnum.NUM || item.getDataType() == DataTypeEnum.MONEY || item.getDataType() == DataTypeEnum.OBJECT)
                        && (resultExp.getDataType() == DataTypeEnum.INT || resultExp.getDataType() == DataTypeEnum.MONEY
                        || resultExp.getDataType() == DataTypeEnum.NUM || resultExp.getDataType() == DataTypeEnum.OBJECT);

                boolean itemTypeIsDateAndResultIsTimeOrObjEtc = (item.getDataType() == DataTypeEnum.DATETIME
                        || item.getDataType() == DataTypeEnum.DATE || item.getDataType() == DataTypeEnum.OBJECT)
                        && (resultExp.getDataType() == DataTypeEnum.DATE || resultExp.getDataType() == DataTypeEnum.DATETIME || resultExp.getDataType() == DataTypeEnum.OBJECT);

                if (itemTypeIsIntAndResultIsNumOrObjEtc) {
                    // The value goes through String.valueOf and BigDecimal, so any numeric or
                    // object value is narrowed with intValue(), which drops the fraction. For
                    // example, 3.7 becomes 3.
                    resultExp.setCode(String.format(Locale.ROOT, "new Integer(new BigDecimal(String.valueOf(%s)).intValue())", resultExp.getCode()));
                } else if (itemTypeIsNumAndResultIsIntOrObjEtc) {
                    // Wrapping with String.valueOf keeps the decimal text exact instead of
                    // converting through a double.
                    resultExp.setCode(String.format(Locale.ROOT, "new BigDecimal(String.valueOf(%s))", resultExp.getCode()));
                } else if (itemTypeIsDateAndResultIsTimeOrObjEtc) {
                    resultExp.setCode(String.format(Locale.ROOT, "new DateTime(%s).toDate()", resultExp.getCode()));
                } else if (resultExp.getDataType() == DataTypeEnum.OBJECT) {
                    String tempCode;
                    if (item.getDataType() == DataTypeEnum.TEXT) {
                        tempCode = String.format(Locale.ROOT, "String.valueOf(%s)", resultExp.getCode());
                    } else if (item.getDataType() == DataTypeEnum.BOOLEAN) {
                        // Boolean.parseBoolean only gives true for the text "true", ignoring case.
                        // Any other object text gives false.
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
                    // A position is added to the message only when the expression has a source
                    // node. Otherwise the message without line and column is used.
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
        // The cast relies on the caller having checked that the type is ASS.
        AssExpression exp = (AssExpression) resultExp.getOriginalExp();
        CalItem calItem = exp.getCalItem();
        // Custom items are keyed by unique code, so a second assignment to the same item replaces
        // the earlier entry. Without a CalItem, the target node is stored as a temporary variable
        // under its unique key.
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
     * DATE and "" for the fallback. The template compares with ==, so this depends on reference
     * equality in the generated code.
     */
    private String getCustomItemDefineCode(DataTypeEnum type) {
        String typeStr;
        if (type == DataTypeEnum.NUM || type == DataTypeEnum.MONEY) {
            typeStr = "    %s=getCustomCalItemValue(\"%s\") == \"\"? BigDecimal.ZERO:new BigDecimal(getCustomCalItemValue(\"%s\"));";
        } else if (type == DataTypeEnum.INT) {
            typeStr = "    %s=getCustomCalItemValue(\"%s\") == \"\"? Integer.valueOf(0) : Integer.valueOf(getCustomCalItemValue(\"%s\"));";
        } else if (type == DataTypeEnum.DATE) {
            typeStr = "    %s=getCustomCalItemValue(\"%s\") == \"\"? null: parseDate(getCustomCalItemValue(\"%s\"));";
        } else if (type == DataTypeEnum.BOOLEAN) {
            typeStr = "    %s=getCustomCalItemValue(\"%s\") == \"\"? Boolean.FALSE : Boolean.valueOf(getCustomCalItemValue(\"%s\"));";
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
     * Returns a format template with three %s slots for the variable and two field arguments. The
     * read uses the sectionKey in scope in the generated code. NUM and MONEY both read as
     * BigDecimal, and unlisted types fall back to String.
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
     * Returns the declaration template for the variable, always initialised to null. The Java type
     * has to match the getter chosen in getCalItemDefineCode.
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
            ConditionExpression conditionExp = conditionExpList.get(index);
            OriginalNode condition = conditionExp.getNode();
            List<OriginalNode> expressions = conditionExp.getExpressions();
            // A statement with no condition node is checked as plain lines. When checkFirstLine
            // returns true, the rest of the list is skipped and so is the complex-count check.
            if (condition == null) {
                // 校验第一行以及表达式
                if (checkFirstLine(formula, conditionExpList, index, expressions)) {
                    return;
                }
            } else {
                // Only the first condition node at this level is checked as an opening keyword.
                if (firstConditionNode == null) {
                    firstConditionNode = condition;
                    // 校验第一个条件节点
                    checkFirstConditionNode(firstConditionNode);
                }
                //判断子条件表达式
                if (!CollectionUtils.isEmpty(conditionExp.getChildConditionExpressions())) {
                    // Child blocks are checked recursively, each with its own counters, before
                    // this node is matched against its neighbours.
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
}
