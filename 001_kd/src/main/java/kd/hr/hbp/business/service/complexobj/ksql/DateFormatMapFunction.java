/*
 * Passes each row through unchanged except for date values, which are cut to whole seconds. Each
 * Date is formatted as yyyy-MM-dd HH:mm:ss in the time zone from KDDateUtils and parsed back in
 * the same zone. The output keeps the input row layout, field for field.
 */
package kd.hr.hbp.business.service.complexobj.ksql;

import java.text.ParseException;
import java.util.Date;
import java.util.TimeZone;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.service.KDDateUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 日期格式化
 */
@ExcludeFromJacocoGeneratedReport
public class DateFormatMapFunction extends MapFunction {
    private static final long serialVersionUID = 4195609034802528723L;
    private final TimeZone timeZone = KDDateUtils.getTimeZone();
    private RowMeta oriRowMeta;//原始字段

    public DateFormatMapFunction(RowMeta oriRowMeta) {
        this.oriRowMeta = oriRowMeta;
    }

    @Override
    public Object[] map(Row row) {
        String[] fieldNames = this.oriRowMeta.getFieldNames();
        Object[] objects = new Object[fieldNames.length];
        final String YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";
        for (int i = 0; i < fieldNames.length; i++) {
            String fieldName = fieldNames[i];
            Object rowVal = row.get(fieldName);
            // For example 10:15:30.789 becomes 10:15:30; non-date values, nulls included, are
            // copied as they are.
            if (rowVal instanceof Date) {
                Date date = (Date) rowVal;
                String dateStr = HRDateTimeUtils.format(date, YYYY_MM_DD_HH_MM_SS, timeZone);
                try {
                    // If parsing fails the original Date is kept, since rowVal is replaced only on
                    // success.
                    rowVal = HRDateTimeUtils.parseDate(dateStr, YYYY_MM_DD_HH_MM_SS, timeZone);
                } catch (ParseException e) {
                    // never
                }
            }
            objects[i] = rowVal;
        }
        return objects;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.oriRowMeta;
    }
}
