/*
 * Appends a running sequence-number column to every row of a dataset. getResultRowMeta builds the
 * layout once: the source fields, plus one integer field named rowNumField at the end. map then
 * walks that layout, copying source values by name and filling the number column from a counter
 * kept per instance, so the first row mapped gets 1, the next 2, and so on.
 */
package kd.hr.hbp.business.service.complexobj.ksql;

import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * 增加序列字段
 */
public class AddRowNumMapFunction extends MapFunction {
    private static final long serialVersionUID = -6512177325051208076L;

    private RowMeta sourceRowMete;//原始字段
    private RowMeta resultRowMeta;//新字段
    private String rowNumField;//序号字段
    /**
     * Starts at 0 and is incremented before use, so numbering begins at 1.
     */
    private AtomicInteger counter = new AtomicInteger(0);

    public AddRowNumMapFunction(RowMeta sourceRowMete, String rowNumField) {
        this.sourceRowMete = sourceRowMete;
        this.rowNumField = rowNumField;
    }

    @Override
    public Object[] map(Row row) {
        // Reads the layout from getResultRowMeta, so the added field is always the last slot of
        // the returned array.
        String[] fieldNames = this.getResultRowMeta().getFieldNames();
        Object[] objects = new Object[fieldNames.length];
        for (int i = 0; i < fieldNames.length; i++) {
            String fieldName = fieldNames[i];
            if (fieldName.equals(rowNumField)) {
                objects[i] =  counter.incrementAndGet();
            } else {
                objects[i] = row.get(fieldName);
            }
        }
        return objects;
    }

    @Override
    public RowMeta getResultRowMeta() {
        if (resultRowMeta != null) {
            return resultRowMeta;
        }
        Field[] fields = sourceRowMete.getFields();
        Field[] nowFields = new Field[fields.length + 1];
        System.arraycopy(fields, 0, nowFields, 0, fields.length);
        nowFields[nowFields.length - 1] = new Field(this.rowNumField, DataType.IntegerType);
        this.resultRowMeta = new RowMeta(nowFields);
        return resultRowMeta;
    }
}
