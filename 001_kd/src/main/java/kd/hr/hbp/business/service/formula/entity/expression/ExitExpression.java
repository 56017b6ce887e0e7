/*
 * An exit node: the constructor tags it EXIT and keeps the parsed node, with no other state beyond
 * the base class.
 */
package kd.hr.hbp.business.service.formula.entity.expression;

import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.ExpressionNodeTypeEnum;

/**
 * exit节点
 *
 */
public class ExitExpression extends Expression {
    private static final long serialVersionUID = 3465103856741475586L;
    public ExitExpression(OriginalNode value){
        setType(ExpressionNodeTypeEnum.EXIT);
        setNode(value);
    }
}
