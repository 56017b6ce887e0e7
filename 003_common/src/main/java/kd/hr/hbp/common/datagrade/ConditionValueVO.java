/*
 * Holds one condition cell of a data grading row: an id, a compare string, a property name, a
 * basedata field and the chosen CValueVO values; toString prints every field.
 */
package kd.hr.hbp.common.datagrade;

import java.util.List;

/**
 * @Description: 数据分级表
 */
public class ConditionValueVO {

    private long id;
    private String compare;
    private String propsName;
    private String basedatafield;
    /**
     * ParamValue.validateData counts a condition as unfilled when this list is null or empty or
     * when id is 0.
     */
    private List<CValueVO> value;

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void setCompare(String compare) {
        this.compare = compare;
    }

    public String getCompare() {
        return compare;
    }

    public List<CValueVO> getValue() {
        return value;
    }

    public void setValue(List<CValueVO> value) {
        this.value = value;
    }

    public String getPropsName() {
        return propsName;
    }

    public void setPropsName(String propsName) {
        this.propsName = propsName;
    }

    public String getBasedatafield() {
        return basedatafield;
    }

    public void setBasedatafield(String basedatafield) {
        this.basedatafield = basedatafield;
    }

    @Override
    public String toString() {
        return "ConditionValueVO{" + "id=" + id + ", compare='" + compare + '\'' + ", propsName='" + propsName + '\''
                + ", basedatafield='" + basedatafield + '\'' + ", value=" + value + '}';
    }
}
