package kd.hr.hbp.business.service.formula;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.hr.hbp.business.service.formula.entity.FormulaInfo;
import kd.hr.hbp.business.service.formula.entity.expression.ConditionExpression;
import kd.hr.hbp.business.service.formula.entity.expression.Expression;
import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.ConditionEnum;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.hr.hbp.business.service.formula.enums.ExpressionNodeTypeEnum;
import kd.hr.hbp.business.service.formula.enums.FormulaKeyEnum;
import kd.hr.hbp.business.service.formula.enums.OperatorEnum;
import kd.hr.hbp.business.service.formula.utils.FormulaUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.annotation.SdkPublic;

import org.jetbrains.annotations.NotNull;

@SdkPublic
public class FormulaParseService {

    private List<Expression> transferExp(ConditionExpression conditionExpression, FormulaInfo formula) throws KDBizException {

        OriginalNode conditionNode = conditionExpression.getNode();
        ConditionEnum conditionEnum = conditionExpression.getConditionEnum();
        //全部表达式节点
        List<OriginalNode> expressionList = conditionExpression.getExpressions();
        // A condition keyword with nothing after it is rejected here; line and column are shown
        // 1-based, so a node at line 0, column 4 reports as line 1, column 5.
        if (conditionEnum != null && expressionList.size() == 0) {
            String msg = ResManager.loadKDString("第{0}行，第{1}列，条件语句[{2}]后面没有表达式。",
                    "FormulaParseService_45", "hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(msg,
                    conditionNode.getLineIndex() + 1,
                    (conditionNode.getStartColumnIndex() + 1),
                    conditionNode.getNodeText()));
        }

        // The last node decides whether the statement ends in an exit keyword; this relies on the
        // list being non-empty, which the check above ensures only when a condition keyword is
        // present.
        boolean hasExit = FormulaUtils.isExit((expressionList.get(expressionList.size() - 1)).getNodeText());

        // A single node is accepted only when it is the exit keyword; any other lone node is an
        // incomplete expression.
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
            // With two nodes, a trailing exit keyword leaves only one real node in front of it, so
            // the first node is reported as incomplete.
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
                // A data type followed by one node declares a variable with no assignment; the
                // variable is validated and cached before the expression is built.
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
                // Three nodes ending in the exit keyword leave a two-node statement in front of
                // it, which cannot be complete.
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


                // Each inner list becomes one sub-statement; the order matches the source, and the
                // expressions are appended in that order.
                List<List<OriginalNode>> originalNodeList = new ArrayList(10);
                //拆分若干子表达式
                resealOriginalNodeList(formula, conditionNode, expressionList, originalNodeList);

                List<Expression> expList = new ArrayList<>(10);
                for (List<OriginalNode> nodeList : originalNodeList) {
                    OriginalNode node1 = nodeList.get(0);

                    // The result keyword is replaced by the right-hand side of "="; the returned
                    // list, not the original, is what gets turned into expressions.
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

        // Reached for two-node statements that passed the checks, and for three or more nodes
        // under any condition other than none, ELSE or THEN.
        return getExpression(conditionExpression, expressionList, formula);
    }

    private void checkAndSetTempVariableAssignmentNode(ConditionExpression conditionExpression, List<OriginalNode> nodeList, OriginalNode keyNode) {
        // Only two nodes (type and variable) or four or more (type, variable, "=", value) are
        // accepted; three nodes means an "=" with no value.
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

    private void checkAndSetAssignmentNode(ConditionExpression conditionExpression, List<OriginalNode> nodeList, OriginalNode keyNode) {
        //表达式长度错误
        if (nodeList.size() < 3) {
            String msg = ResManager.loadKDString("第{0}行，第{1}列，赋值语句必须满足格式：[计算项目 = 表达式]。",
                    "FormulaParseService_53", "hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(msg, keyNode.getLineIndex() + 1,
                    (keyNode.getStartColumnIndex() + 1)));
        }

        conditionExpression.setIsResult(Boolean.FALSE);
        // For an ordinary assignment the first node is the target, so it is marked here, unlike
        // the typed form, which marks the second node.
        keyNode.setKeyType(ExpressionNodeTypeEnum.ASS);
        keyNode.setUniqueKey(keyNode.getNodeText());
    }

    private void checkExitNode(List<OriginalNode> nodeList, OriginalNode keyNode) {
        // The exit keyword must stand alone in its sub-statement.
        if (nodeList.size() > 1) {
            String msg = ResManager.loadKDString("第{0}行，第{1}列，[{1}]表达式代表所在公式块逻辑已结束,后面不能存在其他语句。",
                    "FormulaParseService_56", "hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(msg
                    , keyNode.getLineIndex() + 1
                    , (keyNode.getStartColumnIndex() + 1)));
        }
        keyNode.setKeyType(ExpressionNodeTypeEnum.EXIT);
        keyNode.setUniqueKey(keyNode.getNodeText());
    }

    @NotNull
    private List<OriginalNode> getResultExpressionNodes(ConditionExpression conditionExpression, FormulaInfo formula, List<OriginalNode> nodeList, OriginalNode resultKeyNode) {
        // A result statement needs at least the keyword and "="; a list of exactly two passes here
        // and yields an empty right-hand side.
        if (nodeList.size() < 2) {
            String msg = ResManager.loadKDString("第{0}行，第{1}列，表达式[{2}]不完整。",
                    "FormulaParseService_47", "hrmp-hbp-business");
            throw new KDBizException(MessageFormat.format(msg,
                    resultKeyNode.getLineIndex() + 1,
                    (resultKeyNode.getStartColumnIndex() + 1),
                    resultKeyNode.getNodeText()));
        }
        OriginalNode node2 = nodeList.get(1);
        // The second node must be the equals alias; any other operator after the result keyword is
        // rejected with a suggested correction.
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
        // The keyword node is kept as an operator with a fixed unique key and registered on the
        // formula, so later stages can find the result marker by that key.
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

        // Stays null until the first recognised keyword; any node reached before that raises the
        // error below.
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

                // Any other recognised keyword closes the current sub-statement and opens a new
                // one that starts with this node.
                newOriginalNodes = new ArrayList(10);
                originalNodeList.add(newOriginalNodes);
                // Export mode lasts only until the next statement-starting keyword.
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
            // Nodes that start no statement are appended to the current one.
            newOriginalNodes.add(node);
            index++;
        }
    }

    private boolean isAssignmentKey(String nodeText) {
        return FormulaKeyEnum.ASSIGN.getAlias().equals(nodeText);
    }

    /**
     * Drops the first two nodes (result keyword and "="); for a list of size two or less the
     * result is empty.
     */
    private List<OriginalNode> getNewExpressionList(List<OriginalNode> expressionList) {
        List<OriginalNode> newExpressionList = new ArrayList(expressionList.size());
        int index = 0;
        for (OriginalNode node : expressionList) {
            // The counter only advances while skipping, so once it reaches 2 every later node is
            // kept.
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

    private boolean isChildConditionKey(String nodeText) {
        // Nested conditions appear in the node list as placeholder tokens that contain this
        // marker.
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
    private void isDataTypeKeyAndAddTempVariableIntoCache(List<OriginalNode> nodes, int index, OriginalNode isDataTypeKeyNode, FormulaInfo formula) {

        // Only non-null data types declare a variable; the null type needs no following name.
        if (FormulaUtils.isNotNullDataType(isDataTypeKeyNode.getNodeText())) {
            // The type keyword is the last node, so there is no variable name to check.
            if (index + 1 == nodes.size()) {
                String errorMsg = ResManager.loadKDString("第{0}行，第{1}列，[{2}]类型后面需要加具体的变量名称和值。",
                        "FormulaParseService_3", "hrmp-hbp-business");
                throw new KDBizException(MessageFormat.format(errorMsg
                        , isDataTypeKeyNode.getLineIndex() + 1
                        , isDataTypeKeyNode.getStartColumnIndex() + 1
                        , isDataTypeKeyNode.getNodeText()));
            }
            checkAssTempVariableDefineAndAddAssExpression(isDataTypeKeyNode, nodes.get(index + 1), formula);
        }
    }

    /**
     * Subclasses may return their own FormulaInfo subtype.
     */
    protected FormulaInfo getFormulaInfo(){
        return new FormulaInfo();
    }
    
    protected void childSetFormulaInfo(DynamicObject formula, FormulaInfo formulaInfo, IFormView view){

    }

    /**
     * Returns true (a violation) only when the previous key matches previousCheckEnum; otherwise
     * the pair is not checked and false is returned.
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
     * Cursor state for one pass over a node list: current and end positions, left and right
     * parenthesis counts, and the sub-expressions gathered so far.
     */
    private static class LoopIndex {
        int currIndex;
        int endIndex;
        int lPress = 0;
        int rPress = 0;
        int len;

        List<OriginalNode> nodes;
        boolean isDataGradeResult;
        String previousType;

        final List<Expression> subExpList;
        final List<OriginalNode> lParenthesesList = new ArrayList<>(10);
        String errorMsg;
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
         * A null index leaves currIndex at 0; len is fixed to the list size at construction.
         */
        public LoopIndex(List<OriginalNode> nodes, Integer index) {
            this.nodes = nodes;
            this.subExpList = new ArrayList<>(nodes.size());
            this.len = nodes.size();
            if (Objects.nonNull(index)) {
                this.currIndex = index;
            }
        }

        /**
         * Throws if currIndex has moved past the end of the list, so callers compare it with len
         * first.
         */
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
