// Stand-in of the host platform class kd.bos.algo.RowMeta, written from this project's callers.
package kd.bos.algo;

import java.io.Serializable;
import java.util.Arrays;

/** The columns of a DataSet. Columns are found by alias, then by name, exactly and then ignoring case. */
public class RowMeta implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Field[] fields;

    /** The Field objects are shared: renaming one (Field.setName/setAlias) renames the column here too. */
    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public int getFieldCount() {
        return fields.length;
    }

    public Field getField(int i) {
        return fields[i];
    }

    public Field getField(String name) {
        return fields[getFieldIndex(name)];
    }

    /** The column's position; throws when there is no such column. */
    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    /** The column's position, or -1 when missing and failOnMissing is false. */
    public int getFieldIndex(String name, boolean failOnMissing) {
        if (name != null) {
            for (int pass = 0; pass < 4; pass++) {
                for (int i = 0; i < fields.length; i++) {
                    String s = pass % 2 == 0 ? fields[i].getAlias() : fields[i].getName();
                    if (pass < 2 ? name.equals(s) : name.trim().equalsIgnoreCase(s)) {
                        return i;
                    }
                }
            }
        }
        if (failOnMissing) {
            throw new AlgoException("Field %s not found in %s", name, Arrays.toString(getFieldNames()));
        }
        return -1;
    }

    public String getFieldName(int i) {
        return fields[i].getAlias();
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = fields[i].getAlias();
        }
        return names;
    }

    public DataType getDataType(int i) {
        return fields[i].getDataType();
    }

    public DataType getFieldDataType(int i) {
        return fields[i].getDataType();
    }

    public DataType getFieldDataType(String name) {
        return getField(name).getDataType();
    }

    @Override
    public String toString() {
        return Arrays.toString(fields);
    }
}
