// Stand-in of the host platform class kd.bos.db.DataSetDataType, written from this project's callers.
package kd.bos.db;

import kd.bos.algo.DataType;

public class DataSetDataType {
    public static DataType getDataType(Class<?> javaType) {
        return javaType == null ? DataType.UnknownType : kd.bos.orm.impl.OrmQuery.dataType(javaType);
    }
}
