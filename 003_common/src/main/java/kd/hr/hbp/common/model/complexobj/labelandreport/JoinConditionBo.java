/*
 * Carries one condition of a join between two entities. It holds a left property, a comparison
 * operator, a right side given as a property or a typed value, and the logic word that links it to
 * neighbouring conditions. It is a serializable carrier with plain accessors. Equality covers the
 * comparison content but not the UUID or the two display names, so relabelling a condition does
 * not change its identity in sets or maps.
 */
package kd.hr.hbp.common.model.complexobj.labelandreport;

import java.io.Serializable;
import java.util.Objects;

public class JoinConditionBo implements Serializable {

    /**
     * Fixed serial version, so serialized conditions stay readable while the field layout is
     * compatible.
     */
    private static final long serialVersionUID = -5370370301016518318L;
    protected String id;              // UUID
    protected String leftProp;        // 左侧属性值
    protected String leftDisplayName; //左侧属性显示名
    protected String compareType;     // 参数比较符(=)
    protected String rightProp;       // 右侧属性值
    protected String rightDisplayName; //右侧属性显示名
    protected String rightPropType;   // 右侧属性类型
    protected String rightPropVal;    // 右侧属性值的值
    /**
     * Defaults to "and"; the other value named in the comment is "or". setLogicType stores any
     * string, including null, without checking it.
     */
    protected String logicType = "and";    // 逻辑类型（and并且 or或者）

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLeftProp() {
        return leftProp;
    }

    public void setLeftProp(String leftProp) {
        this.leftProp = leftProp;
    }

    public String getLeftDisplayName() {
        return leftDisplayName;
    }

    public void setLeftDisplayName(String leftDisplayName) {
        this.leftDisplayName = leftDisplayName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public String getRightProp() {
        return rightProp;
    }

    public void setRightProp(String rightProp) {
        this.rightProp = rightProp;
    }

    public String getRightDisplayName() {
        return rightDisplayName;
    }

    public void setRightDisplayName(String rightDisplayName) {
        this.rightDisplayName = rightDisplayName;
    }

    public String getRightPropType() {
        return rightPropType;
    }

    public void setRightPropType(String rightPropType) {
        this.rightPropType = rightPropType;
    }

    public String getRightPropVal() {
        return rightPropVal;
    }

    public void setRightPropVal(String rightPropVal) {
        this.rightPropVal = rightPropVal;
    }

    public String getLogicType() {
        return logicType;
    }

    public void setLogicType(String logicType) {
        this.logicType = logicType;
    }

    /**
     * Null-safe comparison of leftProp, compareType, rightProp, rightPropType, rightPropVal and
     * logicType. id, leftDisplayName and rightDisplayName are ignored, and the getClass check
     * keeps subclass instances unequal to base instances.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        JoinConditionBo that = (JoinConditionBo) o;
        return Objects.equals(leftProp, that.leftProp) && Objects.equals(compareType, that.compareType)
            && Objects.equals(rightProp, that.rightProp) && Objects.equals(rightPropType, that.rightPropType)
            && Objects.equals(rightPropVal, that.rightPropVal) && Objects.equals(logicType, that.logicType);
    }
        /**
         * Hashes the same six fields that equals compares, so equal conditions hash alike.
         * Mutating them while the object sits in a hash-based collection strands the entry under
         * its old hash.
         */
        @Override
        public int hashCode() {
            return Objects.hash(leftProp, compareType, rightProp, rightPropType, rightPropVal, logicType);
        }
    }
