// Stand-in of the host platform class kd.bos.orm.query.QEmptyValue, written from this project's callers.
package kd.bos.orm.query;

import java.io.Serializable;

/** Stands for "empty" in a filter: matches null, blank text and zero. */
public final class QEmptyValue implements Serializable {
    public static final QEmptyValue value = new QEmptyValue();

    private QEmptyValue() {
    }

    private Object readResolve() {
        return value;
    }

    @Override
    public String toString() {
        return "QEmptyValue";
    }
}
