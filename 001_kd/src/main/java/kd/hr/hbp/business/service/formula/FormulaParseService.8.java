package kd.hr.hbp.business.service.formula;

import java.text.MessageFormat;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.service.formula.entity.FormulaInfo;
import kd.hr.hbp.business.service.formula.entity.expression.ConditionExpression;
import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.ConditionEnum;
import kd.hr.hbp.business.service.formula.enums.FormulaKeyEnum;
import kd.hr.hbp.business.service.formula.utils.FormulaUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class FormulaParseService {

    /**
     * 检测最后一个条件表达式
     */
    private void checkLastComplexConditionNode(List<ConditionExpression> conditionExpList, int index, OriginalNode condition) {
        // An end keyword (endif or endwhile) is checked wherever it appears. Any other keyword is
        // checked only when it is the last entry of the list.
        boolean textEqualsEnd = HRStringUtils.equals(condition.getNodeText(), FormulaKeyEnum.ENDIF.getAlias()) || HRStringUtils.equals(condition.getNodeText(), FormulaKeyEnum.ENDWHILE.getAlias());
        if (index == conditionExpList.size() - 1 || textEqualsEnd) {
            if (textEqualsEnd) {
                ConditionExpression beforeTwoCondition = null;
                // 筛选else前面的两个对象
                int loopCount = 2;
                // With fewer than two entries before index there is nothing to pair with, so
                // beforeTwoCondition stays null and the check is skipped.
                if (index >= loopCount) {
                    // Walk backwards from index and count only entries whose condition enum is
                    // set. The entry reached when the count equals loopCount becomes
                    // beforeTwoCondition. Each ELSE passed raises loopCount by one, so an else
                    // branch is stepped over. For example, with entries IF, THEN, ELSE, ENDIF and
                    // index 3, the walk visits ELSE (loopCount becomes 3), then THEN, then IF, and
                    // IF is kept. reIndex only advances on entries with a non-null enum.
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
                        }
                    }
                }

                if (beforeTwoCondition != null) {
                    checkEndCondition(beforeTwoCondition, condition, true);
                }
            } else {
                // A last entry that is not an end keyword is compared against the last IF or WHILE
                // in the whole list that has a node. Entries without a node are ignored.
                List<ConditionExpression> conditionExpressions = conditionExpList.stream().filter(exp -> Objects.nonNull(exp.getNode())).filter(exp -> ConditionEnum.IF == exp.getConditionEnum() || ConditionEnum.WHILE == exp.getConditionEnum()).collect(Collectors.toList());
                // No IF or WHILE before a trailing keyword means that keyword cannot close
                // anything.
                if (conditionExpressions.isEmpty()) {
                    // Line and column indexes are zero-based, so every message adds 1 to them.
                    String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，不能以[{2}]作为当前条件判断内容的最后一个关键字。", "FormulaParseService_37", "hrmp-hbp-business", new Object[0]);
                    throw new KDBizException(MessageFormat.format(errorMsg, condition.getLineIndex() + 1, condition.getStartColumnIndex() + 1, condition.getNodeText()));
                }
                // The false flag makes checkEndCondition skip the redundant-end error and report a
                // missing end instead.
                ConditionExpression LastConditionExp = conditionExpressions.get(conditionExpressions.size() - 1);
                checkEndCondition(LastConditionExp, condition, false);
            }
        }
    }

    /**
     * beforeCondition must carry a node, because its text and position are read without a null
     * check.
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
        // A while must close with endwhile, and an if or else if must close with endif. A closer
        // of the wrong kind sets endNodeText to the one that was expected.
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
            // An end keyword of the wrong kind is reported as a mismatch naming both positions.
            // Without an end keyword the opener is reported as missing its closer.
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
        // The running nesting depth rises by one for each if or while and falls by one for each
        // endif or endwhile. Else and else if leave it unchanged.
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
        // A formula with no condition keyword at all passes this check.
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
        // A final depth of 0 means every opener was closed. For example, depth 2 reports two
        // missing end keywords, and depth -1 reports one extra.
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
        // expressions must hold at least one node, since the first one is read without a guard.
        OriginalNode firstNode = expressions.get(0);
        String nodeText = firstNode.getNodeText();
        // Only the first line of a formula with a single condition entry returns true. Every other
        // accepted line returns false, and a bad first word throws in both branches.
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
                // The first line is always reported at line 1, column 1, not at the node's own
                // position.
                throw new KDBizException(MessageFormat.format(errorMsg, 1, 1, FormulaKeyEnum.RESULT.getAlias(), nodeText, FormulaKeyEnum.EXPORT.getAlias()));

            }
        } else {
            // After a condition, a line may also start only with a calculation item, a custom
            // calculation item, the result, export or data type keyword.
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
        // A null node on either side skips the check. The current node is still returned, so the
        // caller can carry it forward as the next previous node.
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
            String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，此处不能是[{2}]；第{3}行，第{4}列的[{5}]后面的条件关键字必须是[{6}]。", "FormulaParseService_42", "hrmp-hbp-business", new Object[0]);
            throw new KDBizException(MessageFormat.format(errorMsg, condition.getLineIndex() + 1, condition.getStartColumnIndex() + 1, condition.getNodeText(), previousNode.getLineIndex() + 1, previousNode.getStartColumnIndex() + 1, previousNode.getNodeText(), FormulaKeyEnum.THEN.getAlias()));
        }
        //then后面只能为dataType、结果、另一个if,或者else If、else、endif
        if (checkAroundConditionKey(previousKeyEnum, FormulaKeyEnum.THEN, currentKeyEnum, false, FormulaKeyEnum.THEN)) {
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
            String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，此处不能是[{2}]；第{3}行，第{4}列的[{5}]后面的条件关键字可以是[{6}]、[{7}]。", "FormulaParseService_52", "hrmp-hbp-business", new Object[0]);
            throw new KDBizException(MessageFormat.format(errorMsg, condition.getLineIndex() + 1, condition.getStartColumnIndex() + 1, condition.getNodeText(), previousNode.getLineIndex() + 1, previousNode.getStartColumnIndex() + 1, previousNode.getNodeText(), FormulaKeyEnum.ENDIF.getAlias(), FormulaKeyEnum.IF.getAlias()));
        }

        // The current node is returned unchanged so the caller can pass it in as previousNode for
        // the next keyword.
        return condition;
    }

}
