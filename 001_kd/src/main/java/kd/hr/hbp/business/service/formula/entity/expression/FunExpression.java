/*
 * A function-call node that holds its argument expressions in the order they were added, plus the
 * FunctionItem it refers to. The constructor tags it FUN and starts an empty argument list.
 */
package kd.hr.hbp.business.service.formula.entity.expression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.hr.hbp.business.service.formula.entity.item.FunctionItem;
import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.ExpressionNodeTypeEnum;

/**
 * 函数表达式
 * 
 */
public class FunExpression extends Expression {
    private static final long serialVersionUID = -4741170318789600485L;
    private List<Expression> parameter;
    private FunctionItem functionItem;

    public FunExpression(OriginalNode function){
        setType(ExpressionNodeTypeEnum.FUN);
        setNode(function);
        parameter = new ArrayList<>();
    }

    /**
     * A read-only view over the internal list. Appends go through addParameter, and the view shows
     * them.
     */
    public List<Expression> getParameter() {
        return Collections.unmodifiableList(parameter);
    }

    public void setParameter(List<Expression> parameter) {
        // Stores a modifiable copy, so later addParameter calls
        // leave the caller's list untouched.
        this.parameter = new ArrayList<>(parameter);
    }

    public void addParameter(Expression param) {
        this.parameter.add(param);
    }

    public FunctionItem getFunctionItem() {
        return functionItem;
    }

    /**
     * functionItem stays null until this is called, since the constructor does not set it.
     */
    public void setFunctionItem(FunctionItem functionItem) {
        this.functionItem = functionItem;
    }
}
