/*
 * Describes how to sort on one field. It holds the field alias, a sort-order string, a sequence
 * number, a data type, and the depend-sort flag with the aliases of its source fields. It also
 * holds field and report ids, a value type and a list of sort values. isSqlSort and isCustomSort
 * classify the order string case-insensitively against the three public constants. A null or
 * unrecognised order makes both return false, and no string makes both true. The depend-sort
 * source list is final and is only ever appended to through addDependSortSourceField.
 */
package kd.hr.hbp.common.model.complexobj;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

/**
 * 排序字段信息
 */
public class SortFieldInfo implements Serializable {

    /**
     * Deserialization checks this value, so it stays fixed while serialized instances must remain
     * readable.
     */
    private static final long serialVersionUID = 811962630502354537L;
    /**
     * 降序
     */
    public static String SORTORD_DESC = "desc";

    /**
     * 升序
     */
    public static String SORTORD_ASC = "asc";

    /**
     * 自定义排序
     */
    public static String SORTORD_USER_DEFINED = "custom";

    /**
     * 字段alias
     */
    private String fieldAlias;

    /**
     * 排序类型 "desc" 降序 "asc" 升序 "custom" 自定义排序
     */
    private String sortord;

    /**
     * 排序号
     */
    private int seq;

    /**
     * 数据类型（枚举判断）
     */
    private DataTypeEnum dataType;

    /**
     * 是否依赖排序字段
     */
    private boolean isDependSort;

    /**
     * 依赖排序字段，存放依赖排序字段的别名
     */
    private final List<String> dependSortSourceFields = Lists.newArrayListWithExpectedSize(10);

    /**
     * 字段id
     */
    private Long fieldId;

    /**
     * 报表id
     */
    private Long reportId;

    /**
     * 值类型信息
     */
    private String valueType;

    /**
     * 排序值列表
     */
    private List<String> value;

    public SortFieldInfo() {
    }

    /**
     * Only alias and order are set. seq is 0, isDependSort is false, and dataType, ids, valueType
     * and value are null.
     */
    public SortFieldInfo(String fieldAlias, String sortord) {
        this.fieldAlias = fieldAlias;
        this.sortord = sortord;
    }

    public String getFieldAlias() {
        return fieldAlias;
    }

    public void setFieldAlias(String fieldAlias) {
        this.fieldAlias = fieldAlias;
    }

    public String getSortord() {
        return sortord;
    }

    public void setSortord(String sortord) {
        this.sortord = sortord;
    }

    /**
     * The call is made on the constant, so a null sortord returns false instead of throwing, and
     * "DESC" or "Asc" also count.
     */
    public boolean isSqlSort() {
        return SORTORD_DESC.equalsIgnoreCase(this.sortord)
                || SORTORD_ASC.equalsIgnoreCase(this.sortord);
    }

    /**
     * Matches "custom" in any case. Because the constants differ, a sort is never both custom and
     * SQL.
     */
    public boolean isCustomSort() {
        return SORTORD_USER_DEFINED.equalsIgnoreCase(this.sortord);
    }

    public Long getFieldId() {
        return fieldId;
    }

    public void setFieldId(Long fieldId) {
        this.fieldId = fieldId;
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    /**
     * Null unless set, including after either constructor.
     */
    public List<String> getValue() {
        return value;
    }

    public void setValue(List<String> value) {
        this.value = value;
    }

    public DataTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(final DataTypeEnum dataType) {
        this.dataType = dataType;
    }

    public boolean isDependSort() {
        return isDependSort;
    }

    public void setDependSort(final boolean dependSort) {
        isDependSort = dependSort;
    }

    /**
     * Appends in call order with no duplicate or null check. The list itself is never replaced.
     */
    public void addDependSortSourceField(String dependSortSourceField) {
        this.dependSortSourceFields.add(dependSortSourceField);
    }

    /**
     * Returns the live list, so callers can also add or remove entries directly.
     */
    public List<String> getDependSortSourceFields() {
        return dependSortSourceFields;
    }

    @Override
    public String toString() {
        // Includes every instance field, among them the depend-sort source aliases and the value
        // list.
        return "SortFieldInfo{" +
                "fieldAlias='" + fieldAlias + '\'' +
                ", sortord='" + sortord + '\'' +
                ", seq=" + seq +
                ", dataType=" + dataType +
                ", isDependSort=" + isDependSort +
                ", dependSortSourceFields=" + dependSortSourceFields +
                ", fieldId=" + fieldId +
                ", reportId=" + reportId +
                ", valueType='" + valueType + '\'' +
                ", value=" + value +
                '}';
    }
}
