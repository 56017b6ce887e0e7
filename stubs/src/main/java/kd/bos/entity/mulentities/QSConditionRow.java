// Stand-in of the host platform class kd.bos.entity.mulentities.QSConditionRow, written from this project's callers.
package kd.bos.entity.mulentities;

import java.io.Serializable;

import kd.bos.entity.mulentities.expr.QSIdentifierExpr;

/** One condition of a join: left compareOp right, joined to the next by logicOp. */
public class QSConditionRow implements Serializable {
    private QSIdentifierExpr leftItem;
    private QSIdentifierExpr rightItem;
    private String compareOp = "=";
    private String logicOp = "AND";

    public QSIdentifierExpr getLeftItem() { return leftItem; }
    public void setLeftItem(QSIdentifierExpr leftItem) { this.leftItem = leftItem; }
    public QSIdentifierExpr getRightItem() { return rightItem; }
    public void setRightItem(QSIdentifierExpr rightItem) { this.rightItem = rightItem; }
    public String getCompareOp() { return compareOp; }
    public void setCompareOp(String compareOp) { this.compareOp = compareOp; }
    public String getLogicOp() { return logicOp; }
    public void setLogicOp(String logicOp) { this.logicOp = logicOp; }
}
