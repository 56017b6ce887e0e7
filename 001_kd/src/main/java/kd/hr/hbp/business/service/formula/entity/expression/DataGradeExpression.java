/*
 * A data-grading function node that gathers parameter expressions, the DataGradeItem it applies
 * and a DataGradeResultExpression for its outcome. The constructor tags it DATA_GRADE and gives
 * the parameter list an initial capacity of 10. That only presizes the list and does not limit its
 * length.
 */
package kd.hr.hbp.business.service.formula.entity.expression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.hr.hbp.business.service.formula.entity.item.DataGradeItem;
import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.ExpressionNodeTypeEnum;

/**
 * 数据分级函数表达式
 * 
 *
 */
public class DataGradeExpression extends Expression {
    private static final long serialVersionUID = -7535967787353347555L;
    private List<Expression> parameter;
    private DataGradeItem dataGradeItem;
    private DataGradeResultExpression resultExpression;

    public DataGradeExpression(OriginalNode dataGrade){
        setType(ExpressionNodeTypeEnum.DATA_GRADE);
        setNode(dataGrade);
        parameter = new ArrayList<>(10);
    }

    /**
     * Returns a read-only view; new parameters go in through addParameter.
     */
    public List<Expression> getParameter() {
        return Collections.unmodifiableList(parameter);
    }

    /**
     * Keeps a read-only view of the caller's list rather than a copy, so changes to that list show
     * through getParameter.
     */
    public void setParameter(List<Expression> parameter) {
        this.parameter = Collections.unmodifiableList(parameter);
    }

    public void addParameter(Expression param) {
        this.parameter.add(param);
    }

    public DataGradeItem getDataGradeItem() {
        return dataGradeItem;
    }

    public void setDataGradeItem(DataGradeItem dataGradeItem) {
        this.dataGradeItem = dataGradeItem;
    }

    public DataGradeResultExpression getResultExpression() {
        return resultExpression;
    }

    public void setResultExpression(DataGradeResultExpression resultExpression) {
        this.resultExpression = resultExpression;
    }
}
