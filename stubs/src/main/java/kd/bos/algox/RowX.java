// Stand-in of the host platform class kd.bos.algox.RowX, written from this project's callers.
package kd.bos.algox;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;

import kd.bos.algo.DataType;

/** One row inside an algox job: values by position. */
public class RowX implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Object[] values;

    public RowX(int size) {
        this.values = new Object[size];
    }

    RowX(Object[] values) {
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public void set(int index, Object value) {
        values[index] = value;
    }

    public String getString(int index) {
        Object v = values[index];
        return v == null ? null : v.toString();
    }

    public Date getDate(int index) {
        return (Date) DataType.DateType.convertValue(values[index]);
    }

    Object[] values() {
        return values;
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
