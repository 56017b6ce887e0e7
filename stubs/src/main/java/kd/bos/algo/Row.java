// Stand-in of the host platform class kd.bos.algo.Row, written from this project's callers.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

/** One row of a DataSet; typed getters convert the stored value (null stays null). */
public interface Row {
    Object get(int index);

    Object get(String field);

    RowMeta getRowMeta();

    default String getString(int i) {
        return (String) DataType.StringType.convertValue(get(i));
    }

    default String getString(String f) {
        return (String) DataType.StringType.convertValue(get(f));
    }

    default Long getLong(int i) {
        return (Long) DataType.LongType.convertValue(get(i));
    }

    default Long getLong(String f) {
        return (Long) DataType.LongType.convertValue(get(f));
    }

    default Integer getInteger(int i) {
        return (Integer) DataType.IntegerType.convertValue(get(i));
    }

    default Integer getInteger(String f) {
        return (Integer) DataType.IntegerType.convertValue(get(f));
    }

    default BigDecimal getBigDecimal(int i) {
        return (BigDecimal) DataType.BigDecimalType.convertValue(get(i));
    }

    default BigDecimal getBigDecimal(String f) {
        return (BigDecimal) DataType.BigDecimalType.convertValue(get(f));
    }

    default Boolean getBoolean(int i) {
        return (Boolean) DataType.BooleanType.convertValue(get(i));
    }

    default Boolean getBoolean(String f) {
        return (Boolean) DataType.BooleanType.convertValue(get(f));
    }

    default Date getDate(int i) {
        return (Date) DataType.DateType.convertValue(get(i));
    }

    default Date getDate(String f) {
        return (Date) DataType.DateType.convertValue(get(f));
    }
}
