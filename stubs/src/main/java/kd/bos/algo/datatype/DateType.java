// Stand-in of the host platform class kd.bos.algo.datatype.DateType, written from this project's callers.
package kd.bos.algo.datatype;

import java.sql.Types;
import java.util.Date;

import kd.bos.algo.DataType;

/** The date column type (DataType.DateType). */
public class DateType extends DataType {
    private static final long serialVersionUID = 1L;

    public DateType() {
        super(8, "Date");
    }

    @Override
    public int getSqlType() {
        return Types.DATE;
    }

    @Override
    public Class<?> getJavaType() {
        return Date.class;
    }
}
