// Stand-in of the host platform class kd.bos.algo.Field, written from this project's callers.
package kd.bos.algo;

import java.io.Serializable;

/** One column of a RowMeta: the source name, the alias that rows are read by, and the type. */
public class Field implements Serializable {
    private static final long serialVersionUID = 1L;
    private String name;
    private String alias;
    private final DataType dataType;
    private final boolean nullable;

    public Field(String name, DataType dataType) {
        this(name, null, dataType, true);
    }

    public Field(String name, DataType dataType, boolean nullable) {
        this(name, null, dataType, nullable);
    }

    public Field(String name, String alias, DataType dataType, boolean nullable) {
        this.name = name;
        this.alias = alias;
        this.dataType = dataType == null ? DataType.UnknownType : dataType;
        this.nullable = nullable;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The column name rows are read by; the name when no alias was given. */
    public String getAlias() {
        return alias == null ? name : alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public DataType getDataType() {
        return dataType;
    }

    public boolean isNullable() {
        return nullable;
    }

    @Override
    public String toString() {
        return getAlias() + ":" + dataType;
    }
}
