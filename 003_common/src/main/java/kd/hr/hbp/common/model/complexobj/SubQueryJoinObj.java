/*
 * Holds the two sides of a join built on temporary subquery results. Each side is an
 * HRComplexObjContext paired with an alias, and the object also keeps a list of condition rows.
 * Each of the two argument constructors fills one side only and leaves the other null, so both
 * sides are set only through the setters. The condition list starts empty and is filled only by
 * callers through getCondition or setCondition.
 */
package kd.hr.hbp.common.model.complexobj;

import java.util.ArrayList;
import java.util.List;

/**
 * 子查询关联
 */
public class SubQueryJoinObj {

    private HRComplexObjContext leftJoinTmpContext;

    private String leftJoinTmpAlias;

    private HRComplexObjContext rightJoinTmpContext;

    private String rightJoinTmpAlias;

    /**
     * 条件信息
     */
    private List<HRComplexObjConditionRow> condition = new ArrayList<>(10);

    public SubQueryJoinObj() {
    }

    /**
     * Fills only the left side; the right context and alias stay null.
     */
    public SubQueryJoinObj(String leftJoinTmpAlias, HRComplexObjContext leftJoinTmpContext) {
        this.leftJoinTmpContext = leftJoinTmpContext;
        this.leftJoinTmpAlias = leftJoinTmpAlias;
    }

    /**
     * Argument order alone chooses the side: new SubQueryJoinObj("t1", ctx) fills the left, while
     * new SubQueryJoinObj(ctx, "t1") fills the right.
     */
    public SubQueryJoinObj(HRComplexObjContext rightJoinTmpContext, String rightJoinTmpAlias) {
        this.rightJoinTmpContext = rightJoinTmpContext;
        this.rightJoinTmpAlias = rightJoinTmpAlias;
    }

    public HRComplexObjContext getLeftJoinTmpContext() {
        return leftJoinTmpContext;
    }

    public void setLeftJoinTmpContext(HRComplexObjContext leftJoinTmpContext) {
        this.leftJoinTmpContext = leftJoinTmpContext;
    }

    public String getLeftJoinTmpAlias() {
        return leftJoinTmpAlias;
    }

    public void setLeftJoinTmpAlias(String leftJoinTmpAlias) {
        this.leftJoinTmpAlias = leftJoinTmpAlias;
    }

    public HRComplexObjContext getRightJoinTmpContext() {
        return rightJoinTmpContext;
    }

    public void setRightJoinTmpContext(HRComplexObjContext rightJoinTmpContext) {
        this.rightJoinTmpContext = rightJoinTmpContext;
    }

    public String getRightJoinTmpAlias() {
        return rightJoinTmpAlias;
    }

    public void setRightJoinTmpAlias(String rightJoinTmpAlias) {
        this.rightJoinTmpAlias = rightJoinTmpAlias;
    }

    /**
     * Returns the live list, so callers add conditions through it. It is null only if setCondition
     * stored null.
     */
    public List<HRComplexObjConditionRow> getCondition() {
        return condition;
    }

    public void setCondition(List<HRComplexObjConditionRow> condition) {
        this.condition = condition;
    }
}
