/*
 * A condition node that holds a list of original nodes, a ConditionEnum, a result flag and nested
 * child conditions, so conditions form a tree. The constructor sets only the node and empty lists.
 * Type and conditionEnum stay null until they are set.
 */
package kd.hr.hbp.business.service.formula.entity.expression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.ConditionEnum;

public class ConditionExpression extends Expression {

    private static final long serialVersionUID = 5093575357956145523L;
    private List<OriginalNode> expressions;
    private ConditionEnum conditionEnum;
    private boolean isResult;// 是否结果表达式
    private List<ConditionExpression> childConditionExpressions = new ArrayList<>();

    public ConditionExpression(OriginalNode condition){
        super();
        setNode(condition);
        expressions = new ArrayList<>();
        // Replaces the list made by the field initializer, so both start empty.
        childConditionExpressions = new ArrayList<>();
    }

    public ConditionEnum getConditionEnum() {
        return conditionEnum;
    }

    public void setConditionEnum(ConditionEnum conditionEnum) {
        this.conditionEnum = conditionEnum;
    }

    public List<OriginalNode> getExpressions() {
        return Collections.unmodifiableList(expressions);
    }

    /**
     * Stores a read-only view of the given list, not a copy, so later changes the caller makes to
     * that list show through here.
     */
    public void setExpressionNodes(List<OriginalNode> expressions) {
        this.expressions = Collections.unmodifiableList(expressions);
    }

    public void addExpression(OriginalNode expression) {
        this.expressions.add(expression);
    }

    public boolean getIsResult() {
        return isResult;
    }

    public void setIsResult(boolean result) {
        isResult = result;
    }

    /**
     * Returns the live list, unlike getExpressions, so callers can add children to it directly.
     */
    public List<ConditionExpression> getChildConditionExpressions() {
        return childConditionExpressions;
    }

    public void setChildConditionExpressions(List<ConditionExpression> childConditionExpressions) {
        this.childConditionExpressions = childConditionExpressions;
    }
}
