/*
 * One document of a batch save: its id and the field values to write.
 */
package kd.hr.hbp.business.service.query.es;

/**
 * 批量保存的一条文档：文档id及其字段值
 */
public class EsBatchValue {
    private Object id;
    private EsPropertyValue[] values;

    public EsBatchValue(Object id, EsPropertyValue... values) {
        this.id = id;
        // A null array becomes an empty one, so getValues never returns null.
        this.values = values == null ? new EsPropertyValue[0] : values;
    }

    public Object getId() {
        return id;
    }

    public EsPropertyValue[] getValues() {
        return values;
    }
}
