/*
 * A calculation-function node that only collects parameter expressions. The no-argument
 * constructor tags it CAL, starts an empty list and sets no node.
 */
package kd.hr.hbp.business.service.formula.entity.expression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.hr.hbp.business.service.formula.enums.ExpressionNodeTypeEnum;

/**
 * 计算函数
 *
 */
public class CalExpression extends Expression {

    private static final long serialVersionUID = 7350805217119329212L;
    private List<Expression> parameter;

    public CalExpression(){
        setType(ExpressionNodeTypeEnum.CAL);
        parameter = new ArrayList<>();
    }

    /**
     * Returns a read-only view, so callers must append through addParamter rather than through the
     * returned list.
     */
    public List<Expression> getParameter() {
        return Collections.unmodifiableList(parameter);
    }

    public void setParameter(List<Expression> parameter) {
        // Stores a modifiable copy, so later addParamter calls
        // leave the caller's list untouched.
        this.parameter = new ArrayList<>(parameter);
    }

    public void addParamter(Expression paramter){
        this.parameter.add(paramter);
    }

}
