/*
 * The base of the expression nodes: a serializable pair of node type and parsed OriginalNode,
 * which subclasses set through these setters in their constructors. Both fields start null.
 */
package kd.hr.hbp.business.service.formula.entity.expression;

import java.io.Serializable;

import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.ExpressionNodeTypeEnum;

public class Expression implements Serializable {
    private static final long serialVersionUID = -6488058140097086408L;
    private ExpressionNodeTypeEnum type;
    private OriginalNode node;

    public ExpressionNodeTypeEnum getType() {
        return type;
    }

    public void setType(ExpressionNodeTypeEnum type) {
        this.type = type;
    }

    public OriginalNode getNode() {
        return node;
    }

    public void setNode(OriginalNode node) {
        this.node = node;
    }

}
