/*
 * Holds one join condition row together with the join details of its left and right fields, a join
 * number and a flag saying whether the join can be made. Only the condition row comes from the
 * constructor. Both field details start null, joinNum 0 and canJoin false until their setters run.
 */
package kd.hr.hbp.business.service.complexobj.model;

import kd.hr.hbp.common.model.complexobj.HRComplexObjConditionRow;

/**
 * 复杂对象关联条件行详细信息
 */
public class JoinConditionRowDetail {
    /**
     * 关联条件行
     */
    private HRComplexObjConditionRow conditionRow;
    private JoinFieldDetail leftField;
    private JoinFieldDetail rightField;
    /**
     * Starts at 0; this class gives the number no range or ordering rule.
     */
    private int joinNum;
    /**
     * 是否可以关联
     */
    private boolean canJoin;

    public JoinConditionRowDetail(HRComplexObjConditionRow conditionRow) {
        this.conditionRow = conditionRow;
    }

    public HRComplexObjConditionRow getConditionRow() {
        return conditionRow;
    }

    public void setConditionRow(HRComplexObjConditionRow conditionRow) {
        this.conditionRow = conditionRow;
    }

    public JoinFieldDetail getLeftField() {
        return leftField;
    }

    public void setLeftField(JoinFieldDetail leftField) {
        this.leftField = leftField;
    }

    public JoinFieldDetail getRightField() {
        return rightField;
    }

    public void setRightField(JoinFieldDetail rightField) {
        this.rightField = rightField;
    }

    /**
     * Reports false until setCanJoin(true) is called, whatever the left and right fields hold.
     */
    public boolean isCanJoin() {
        return canJoin;
    }

    public void setCanJoin(boolean canJoin) {
        this.canJoin = canJoin;
    }

    public int getJoinNum() {
        return joinNum;
    }

    public void setJoinNum(int joinNum) {
        this.joinNum = joinNum;
    }
}
