// Stand-in of the host platform class kd.bos.algo.DataType, written from this project's callers.
package kd.bos.algo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

/** Column type of a DataSet. Built-in types are the constants below; callers may subclass. */
public abstract class DataType implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final DataType UnknownType = new Basic(0, "Unknown", Types.OTHER, Object.class);
    public static final DataType StringType = new Basic(2, "String", Types.VARCHAR, String.class);
    public static final DataType IntegerType = new Basic(3, "Integer", Types.INTEGER, Integer.class);
    public static final DataType LongType = new Basic(4, "Long", Types.BIGINT, Long.class);
    public static final DataType DoubleType = new Basic(5, "Double", Types.DOUBLE, Double.class);
    public static final DataType BigDecimalType = new Basic(6, "BigDecimal", Types.DECIMAL, BigDecimal.class);
    public static final DataType BooleanType = new Basic(7, "Boolean", Types.BOOLEAN, Boolean.class);
    public static final DataType DateType = new kd.bos.algo.datatype.DateType();
    public static final DataType TimestampType = new Basic(10, "Timestamp", Types.TIMESTAMP, Timestamp.class);

    protected int ordinal;
    protected String name;

    protected DataType(int ordinal, String name) {
        this.ordinal = ordinal;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract int getSqlType();

    public abstract Class<?> getJavaType();

    /** Converts a value to this type's Java type; null stays null. */
    public Object convertValue(Object value) {
        if (value == null) {
            return null;
        }
        Class<?> t = getJavaType();
        if (t.isInstance(value)) {
            return value;
        }
        try {
            if (t == String.class) {
                return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : String.valueOf(value);
            }
            if (t == Boolean.class) {
                if (value instanceof Number) {
                    return ((Number) value).intValue() != 0;
                }
                String s = value.toString().trim();
                return "1".equals(s) || "true".equalsIgnoreCase(s);
            }
            if (t == Timestamp.class || t == Date.class) {
                long ms;
                if (value instanceof Date) {
                    ms = ((Date) value).getTime();
                } else if (value instanceof Number) {
                    ms = ((Number) value).longValue();
                } else if (value instanceof java.time.LocalDateTime) {
                    return Timestamp.valueOf((java.time.LocalDateTime) value);
                } else if (value instanceof java.time.LocalDate) {
                    ms = java.sql.Date.valueOf((java.time.LocalDate) value).getTime();
                } else {
                    String s = value.toString().trim();
                    return s.length() <= 10 ? new Timestamp(java.sql.Date.valueOf(s).getTime()) : Timestamp.valueOf(s);
                }
                return t == Timestamp.class ? new Timestamp(ms) : new Date(ms);
            }
            BigDecimal d = value instanceof BigDecimal ? (BigDecimal) value
                    : value instanceof Boolean ? ((Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO)
                    : new BigDecimal(value.toString().trim());
            if (t == Integer.class) {
                return d.intValue();
            }
            if (t == Long.class) {
                return d.longValue();
            }
            if (t == Double.class) {
                return d.doubleValue();
            }
            if (t == BigDecimal.class) {
                return d;
            }
        } catch (RuntimeException e) {
            throw new AlgoException("Can't cast %s to %s", String.valueOf(value), name);
        }
        return value;
    }

    /** v converted to t when t is a built-in type; values of other types pass as they are. */
    static Object fit(DataType t, Object v) {
        return v == null || !(t instanceof Basic || t instanceof kd.bos.algo.datatype.DateType) ? v : t.convertValue(v);
    }

    /** The type for a java.sql.Types code. */
    public static DataType fromSqlType(int sqlType) {
        switch (sqlType) {
            case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: case Types.NCHAR: case Types.NVARCHAR:
            case Types.LONGNVARCHAR: case Types.CLOB: case Types.NCLOB:
                return StringType;
            case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER:
                return IntegerType;
            case Types.BIGINT:
                return LongType;
            case Types.FLOAT: case Types.REAL: case Types.DOUBLE:
                return DoubleType;
            case Types.NUMERIC: case Types.DECIMAL:
                return BigDecimalType;
            case Types.BIT: case Types.BOOLEAN:
                return BooleanType;
            case Types.DATE:
                return DateType;
            case Types.TIME: case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE:
                return TimestampType;
            default:
                return UnknownType;
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataType && ((DataType) o).ordinal == ordinal && java.util.Objects.equals(((DataType) o).name, name);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return name;
    }

    static final class Basic extends DataType {
        private static final long serialVersionUID = 1L;
        private final int sqlType;
        private final Class<?> javaType;

        Basic(int ordinal, String name, int sqlType, Class<?> javaType) {
            super(ordinal, name);
            this.sqlType = sqlType;
            this.javaType = javaType;
        }

        @Override
        public int getSqlType() {
            return sqlType;
        }

        @Override
        public Class<?> getJavaType() {
            return javaType;
        }

        private Object readResolve() {
            return fromSqlType(sqlType).equals(this) ? fromSqlType(sqlType) : this;
        }
    }
}
