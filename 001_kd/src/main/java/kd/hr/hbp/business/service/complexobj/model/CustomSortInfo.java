package kd.hr.hbp.business.service.complexobj.model;

/**
 * 自定义排序信息
 * Where the custom order of a field's values is kept: the sort table, the sort configuration id
 * and the column type ("long" joins on flong, anything else on fstring).
 */
public class CustomSortInfo {

    /**
     * 自定义排序配置id
     */
    private Long customSortPk;

    /**
     * 排序字段序号，用于生成排序表别名
     */
    private int seq;

    /**
     * 排序表
     */
    private String sortTable;

    /**
     * 值类型
     */
    private String valueType;

    private String dbRouteKey;

    public Long getCustomSortPk() {
        return customSortPk;
    }

    public void setCustomSortPk(Long customSortPk) {
        this.customSortPk = customSortPk;
    }

    /**
     * Must differ per sorted field, since it goes into the sort table alias and equal values would
     * give clashing aliases.
     */
    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getSortTable() {
        return sortTable;
    }

    public void setSortTable(String sortTable) {
        this.sortTable = sortTable;
    }

    /**
     * "long" makes the join use flong; any other value uses fstring.
     */
    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public String getDbRouteKey() {
        return dbRouteKey;
    }

    public void setDbRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }
}
