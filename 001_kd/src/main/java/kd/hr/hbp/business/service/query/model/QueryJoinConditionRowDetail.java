/*
 * Mutable holder that pairs one join condition row with the field details resolved for its left
 * and right sides, a join count and a joinability flag.
 */
package kd.hr.hbp.business.service.query.model;

import kd.bos.entity.mulentities.QSConditionRow;

public class QueryJoinConditionRowDetail {
    private QSConditionRow conditionRow;
    private QueryJoinFieldDetail leftField;
    private QueryJoinFieldDetail rightField;
    /**
     * Plain int with no range check here; the getter and setter pass it through unchanged.
     */
    private int joinNum;
    private boolean canJoin;

    /**
     * Only the condition row is set here; both field details stay null, the count zero and the
     * flag false until their setters are called.
     */
    public QueryJoinConditionRowDetail(QSConditionRow conditionRow) {
        this.conditionRow = conditionRow;
    }

    public QSConditionRow getConditionRow() {
        return conditionRow;
    }

    public void setConditionRow(QSConditionRow conditionRow) {
        this.conditionRow = conditionRow;
    }

    public QueryJoinFieldDetail getLeftField() {
        return leftField;
    }

    public void setLeftField(QueryJoinFieldDetail leftField) {
        this.leftField = leftField;
    }

    public QueryJoinFieldDetail getRightField() {
        return rightField;
    }

    public void setRightField(QueryJoinFieldDetail rightField) {
        this.rightField = rightField;
    }

    public int getJoinNum() {
        return joinNum;
    }

    public void setJoinNum(int joinNum) {
        this.joinNum = joinNum;
    }

    public boolean isCanJoin() {
        return canJoin;
    }

    public void setCanJoin(boolean canJoin) {
        this.canJoin = canJoin;
    }
}
