package kd.hr.hbp.common.datagrade;

/**
 * @Description: data grading table, one operator and value of a condition cell.
 */
public class CValueVO {

    /**
     * Operator code, read through ConditionHitOperatorEnum.
     */
    private String key;

    /**
     * Operand of the operator in key. For basedata operands the ids are held in basedataId.
     */
    private String value;

    /**
     * Basedata ids of the value, comma separated for the in / not in operators.
     */
    private String basedataId;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Holds several ids for in and not in, so split on commas before looking them up.
     */
    public String getBasedataId() {
        return basedataId;
    }

    public void setBasedataId(String basedataId) {
        this.basedataId = basedataId;
    }

    @Override
    public String toString() {
        return "CValueVO{" + "key='" + key + '\'' + ", value='" + value + '\'' + ", basedataId='" + basedataId + '\''
                + '}';
    }
}
