/*
 * Names the data source kinds a query entity can use, each carrying an identical type string.
 */
package kd.hr.hbp.common.enums.query;

/**
 * 查询实体数据源类型
 */
public enum EnumQueryEntityDatasourceType {
    ALGO("ALGO"),
    KSQL("KSQL"),
    ES("ES");

    private String type;

    public String getType() {
        return type;
    }

    EnumQueryEntityDatasourceType(String type) {
        this.type = type;
    }
}
