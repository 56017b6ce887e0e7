/*
 * Lists the field types a mapping can declare, each tied to its type name in the index mapping.
 */
package kd.hr.hbp.business.service.query.es;

/**
 * 索引字段的数据类型，toString()为es映射中的类型名
 */
public enum EsDataType {
    STRING("text"),
    KEYWORD("keyword"),
    INTEGER("integer"),
    LONG("long"),
    /**
     * Decimals are indexed as double, and BaseEsStorage turns BigDecimal query values into double
     * to match.
     */
    DECIMAL("double"),
    BOOLEAN("boolean"),
    DATE("date"),
    NESTED("nested"),
    OBJECT("object");

    private String des;

    EsDataType(String des) {
        this.des = des;
    }

    @Override
    public String toString() {
        return des;
    }
}
