package kd.hr.hbp.common.datagrade;

/**
 * @Description: data grading table, one column head (condition or result) of the grading table.
 */
public class EntryVO {

    /**
     * Zero until set, since the field is a primitive long.
     */
    private long id;

    private String name;

    /**
     * Type code of the column, read through DataGradeParamTypeEnum.
     */
    private String propsName;

    /**
     * Decimal places kept for numeric columns.
     */
    private int precision;

    /**
     * Basedata entity number for basedata columns, otherwise empty.
     */
    private String basedatafield;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPropsName() {
        return propsName;
    }

    public void setPropsName(String propsName) {
        this.propsName = propsName;
    }

    /**
     * Zero when never set, which is the case for columns that are not numeric.
     */
    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    /**
     * Only filled for basedata columns, so check propsName before using it as an entity number.
     */
    public String getBasedatafield() {
        return basedatafield;
    }

    public void setBasedatafield(String basedatafield) {
        this.basedatafield = basedatafield;
    }

    @Override
    public String toString() {
        return "EntryVO{" + "id=" + id + ", name='" + name + '\'' + ", propsName='" + propsName + '\''
                + ", precision=" + precision + ", basedatafield='" + basedatafield + '\'' + '}';
    }
}
