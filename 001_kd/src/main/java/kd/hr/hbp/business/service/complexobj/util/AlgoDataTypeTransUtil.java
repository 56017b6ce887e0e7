/*
 * Converts between DataTypeEnum values, lowercase string keys, database type codes and the algo
 * DataType objects, using three static lookup tables filled once at class load. Plain lookups
 * return null on a miss; getDataTypeEnum falls back to STRING, and getDataTypeByDbType falls back
 * to DataType.fromSqlType. getDataTypeByInstance picks an enum from the value's runtime class,
 * then looks up that enum's key in the string table.
 */
package kd.hr.hbp.business.service.complexobj.util;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.hr.hbp.business.service.complexobj.datatype.LongArrayType;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;

public class AlgoDataTypeTransUtil {

    /**
     * Returns null for an enum that is not in the table, or for a null argument.
     */
    public static DataType getDataType(DataTypeEnum dataTypeEnum) {
        return baseDataTypeMap.get(dataTypeEnum);
    }

    /**
     * Keys are case-sensitive and mostly lowercase, so "long" matches but "LONG" gives null, while
     * the array key is spelled "longArray".
     */
    public static DataType getDataType(String dataType) {
        return stringBaseDataTypeMap.get(dataType);
    }

    public static DataTypeEnum getDataTypeEnum(DataType dataType) {
        return getOrDefaultDataTypeEnum(dataType, DataTypeEnum.STRING);
    }

    /**
     * Codes in the table take priority; any other code is handed to DataType.fromSqlType, so code
     * 8 gives DoubleType from the table.
     */
    public static DataType getDataTypeByDbType(int dbType) {
        DataType dataType = dbTypeDataTypeMap.get(dbType);
        if (dataType == null) {
            dataType = DataType.fromSqlType(dbType);
        }
        return dataType;
    }

    /**
     * 根据算法数据类型获取字符串数据类型，不匹配则返回默认值
     */
    public static DataTypeEnum getOrDefaultDataTypeEnum(DataType dataType,
            DataTypeEnum defaultDataTypeEnum) {
        // The seven mapped DataType values are distinct, so at most one entry can match and
        // HashMap iteration order does not change the result; a null dataType matches nothing and
        // yields the default.
        for (Map.Entry<DataTypeEnum, DataType> entry : baseDataTypeMap.entrySet()) {
            if (entry.getValue().equals(dataType)) {
                return entry.getKey();
            }
        }
        return defaultDataTypeEnum;
    }

    /**
     * 根据实例对象获取算法数据类型
     */
    public static DataType getDataTypeByInstance(Object instance) {
        // Any unmatched value, including null, keeps this initial key, which is not in the string
        // table, so null is returned.
        String dataType = "";
        if (instance instanceof Date) {
            dataType = DataTypeEnum.DATETIME.getDataTypeKey();
        } else if (instance instanceof CharSequence) {
            dataType = DataTypeEnum.STRING.getDataTypeKey();
        } else if (instance instanceof Boolean) {
            dataType = DataTypeEnum.BOOLEAN.getDataTypeKey();
        } else if (instance instanceof Integer) {
            dataType = DataTypeEnum.INTEGER.getDataTypeKey();
        } else if (instance instanceof Long) {
            dataType = DataTypeEnum.LONG.getDataTypeKey();
        } else if (instance instanceof Double || instance instanceof Float) {
            dataType = DataTypeEnum.BIGDECIMAL.getDataTypeKey();
        }
        return getDataType(dataType);
    }
    
    /**
     * Static initializers run in textual order, so this map exists before the static block fills
     * it, and no method can run before class loading finishes.
     */
    private static Map<DataTypeEnum, DataType> baseDataTypeMap = new HashMap<>(16);

    private static Map<String, DataType> stringBaseDataTypeMap;
    
    private static Map<Integer,DataType> dbTypeDataTypeMap;
    static {
        baseDataTypeMap.put(DataTypeEnum.INTEGER, DataType.IntegerType);
        baseDataTypeMap.put(DataTypeEnum.STRING, DataType.StringType);
        baseDataTypeMap.put(DataTypeEnum.LONG, DataType.LongType);
        baseDataTypeMap.put(DataTypeEnum.BOOLEAN, DataType.BooleanType);
        baseDataTypeMap.put(DataTypeEnum.BIGDECIMAL, DataType.BigDecimalType);
        baseDataTypeMap.put(DataTypeEnum.DATETIME, DataType.TimestampType);
        // Reverse lookup finds LONG_ARRAY only when the given DataType equals this singleton
        // instance.
        baseDataTypeMap.put(DataTypeEnum.LONG_ARRAY, LongArrayType.getInstance());

        stringBaseDataTypeMap = new HashMap<>(16);
        stringBaseDataTypeMap.put("integer", DataType.IntegerType);
        stringBaseDataTypeMap.put("string", DataType.StringType);
        stringBaseDataTypeMap.put("long", DataType.LongType);
        stringBaseDataTypeMap.put("boolean", DataType.BooleanType);
        stringBaseDataTypeMap.put("bigdecimal", DataType.BigDecimalType);
        stringBaseDataTypeMap.put("datetime", DataType.TimestampType);
        stringBaseDataTypeMap.put("longArray", LongArrayType.getInstance());
        
        // Several codes share one DataType, so this mapping cannot be reversed to a unique code.
        dbTypeDataTypeMap = new HashMap<>(16);
        dbTypeDataTypeMap.put(5, DataType.IntegerType);
        dbTypeDataTypeMap.put(4, DataType.IntegerType);
        dbTypeDataTypeMap.put(-5, DataType.LongType);
        dbTypeDataTypeMap.put(1, DataType.StringType);
        dbTypeDataTypeMap.put(-15, DataType.StringType);
        dbTypeDataTypeMap.put(12, DataType.StringType);
        dbTypeDataTypeMap.put(-9, DataType.StringType);
        dbTypeDataTypeMap.put(2011, DataType.StringType);
        dbTypeDataTypeMap.put(2004, DataType.StringType);
        dbTypeDataTypeMap.put(3, DataType.BigDecimalType);
        dbTypeDataTypeMap.put(93, DataType.TimestampType);
        // DoubleType is absent from baseDataTypeMap, so passing a type from this code to
        // getDataTypeEnum returns STRING.
        dbTypeDataTypeMap.put(8, DataType.DoubleType);
    }

}
