/*
 * Serializable description of one join condition: a full-path left field, a right item, an SQL
 * comparison operator that defaults to "=", a logical connector that defaults to "and", and a flag
 * for whether the right item is a field rather than a plain value. Constructors that omit
 * compareOp keep "=", and logicOp can change only through its setter. equals and hashCode cover
 * all five fields, so identical rows collapse in a set, but changing a row after putting it into a
 * hash-based collection changes its hash.
 */
package kd.hr.hbp.common.model.complexobj;

import java.io.Serializable;
import java.util.Objects;

public class HRComplexObjConditionRow implements Serializable {

    private static final long serialVersionUID = -275034260192563390L;

    /*
     * 左字段编号（全路径）
     */
    private String leftItem;

    /*
     * 右值
     */
    private String rightItem;
    /*
     *  比较符号，因为 1)因为sql比较符和规则比较符命名不统一；2）规则比较符存在特殊情况，所以直接存sql比较符
     */
    private String compareOp = "=";

    /*
     * 插入JOIN语句中的逻辑符号
     */
    private String logicOp = "and";

    /*
     * 右值字段类型，false：普通类型；true：字段类型.根据左值来源(复杂字段树或选择子实体字段、选择基础字段)不同，该树构造的JOIN语法也不同。 左值来源：选择子实体字段/选择基础字段，构造 RIGHT_JOIN_BD
     *., EXISTS ((SELECT 1 FROM RIGHT_JOIN_BD WHERE BASE_JOIN = LEFT_JOIN_BD AND RIGHT_JOIN_BD.LEFT_ITEM_NUMBER COMPARE RIGHT_ITEM_NUMBER))。
     * 左值来源：根据复杂字段树，构造 BASE_JOIN = LEFT_JOIN_BD AND RIGHT_JOIN_BD.LEFT_ITEM_NUMBER COMPARE RIGHT_ITEM_NUMBER))
     */
    private boolean rightFieldItem;

    public HRComplexObjConditionRow() {
    }

    /**
     * rightFieldItem stays false, so the right item is a plain value; compareOp stays "=" and
     * logicOp stays "and".
     */
    public HRComplexObjConditionRow(String leftItem, String rightItem) {
        this.leftItem = leftItem;
        this.rightItem = rightItem;
    }

    public HRComplexObjConditionRow(String leftItem, String rightItem, boolean rightFieldItem) {
        this.leftItem = leftItem;
        this.rightItem = rightItem;
        this.rightFieldItem = rightFieldItem;
    }

    /**
     * compareOp is stored as given with no check; a null here replaces the "=" default with null.
     */
    public HRComplexObjConditionRow(String leftItem, String rightItem, String compareOp, boolean rightFieldItem) {
        this.leftItem = leftItem;
        this.rightItem = rightItem;
        this.compareOp = compareOp;
        this.rightFieldItem = rightFieldItem;
    }

    public String getLeftItem() {
        return leftItem;
    }

    public void setLeftItem(String leftItem) {
        this.leftItem = leftItem;
    }

    public String getRightItem() {
        return rightItem;
    }

    public void setRightItem(String rightItem) {
        this.rightItem = rightItem;
    }

    public String getCompareOp() {
        return compareOp;
    }

    public void setCompareOp(String compareOp) {
        this.compareOp = compareOp;
    }

    public String getLogicOp() {
        return logicOp;
    }

    public void setLogicOp(String logicOp) {
        this.logicOp = logicOp;
    }

    public boolean isRightFieldItem() {
        return rightFieldItem;
    }

    public void setRightFieldItem(boolean rightFieldItem) {
        this.rightFieldItem = rightFieldItem;
    }

    /**
     * The getClass comparison, rather than instanceof, means a subclass instance never equals a
     * base-class instance even when all five fields match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        HRComplexObjConditionRow that = (HRComplexObjConditionRow) o;
        // Objects.equals treats two null strings as equal, so rows with both leftItem values null
        // can still match.
        return rightFieldItem == that.rightFieldItem && Objects.equals(leftItem, that.leftItem)
            && Objects.equals(rightItem, that.rightItem) && Objects.equals(compareOp, that.compareOp) && Objects
            .equals(logicOp, that.logicOp);
    }

    /**
     * Hashes the same five fields equals compares, so equal rows hash alike; two rows built with
     * ("a.b", "1") both keep "=", "and" and false, so they are equal and share a hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(leftItem, rightItem, compareOp, logicOp, rightFieldItem);
    }

    /**
     * Quotes the four string fields and prints the boolean bare, so a null string shows as 'null'.
     */
    @Override
    public String toString() {
        return "HRComplexObjConditionRow{" + "leftItem='" + leftItem + '\'' + ", rightItem='" + rightItem + '\''
            + ", compareOp='" + compareOp + '\'' + ", logicOp='" + logicOp + '\'' + ", rightFieldItem="
            + rightFieldItem + '}';
    }
}
