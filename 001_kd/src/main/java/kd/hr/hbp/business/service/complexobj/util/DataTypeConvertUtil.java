/*
 * Looks up a converter by DataTypeEnum in one of two fixed registries and applies it to a value.
 * toConvert uses the general registry. toConvertDbStore uses the storage registry, which differs
 * only for BOOLEAN (converted as string) and DATETIME (DateSplitConvert). Both registries are
 * filled once in static initializers and only read afterwards.
 */
package kd.hr.hbp.business.service.complexobj.util;

import java.util.HashMap;

import kd.hr.hbp.common.model.complexobj.DataTypeEnum;

/**
 * @description hr通用对象 数据类型转换工具
 *
 *
 */
public class DataTypeConvertUtil {

    private static final HashMap<DataTypeEnum, DataTypeConvert> convertMap;
    private static final HashMap<DataTypeEnum, DataTypeConvert> dbStoreCnovertMap;
    static {
        convertMap = new HashMap<>(16);
        convertMap.put(DataTypeEnum.INTEGER,new IntegerConvert());
        convertMap.put(DataTypeEnum.STRING,new StringConvert());
        convertMap.put(DataTypeEnum.LONG,new LongConvert());
        convertMap.put(DataTypeEnum.BOOLEAN,new BooleanConvert());
        convertMap.put(DataTypeEnum.BIGDECIMAL,new BigDecimalConvert());
        convertMap.put(DataTypeEnum.DATETIME,new DatetimeConvert());
    }

    static {
        dbStoreCnovertMap = new HashMap<>(16);
        dbStoreCnovertMap.put(DataTypeEnum.INTEGER,new IntegerConvert());
        dbStoreCnovertMap.put(DataTypeEnum.STRING,new StringConvert());
        dbStoreCnovertMap.put(DataTypeEnum.LONG,new LongConvert());
        dbStoreCnovertMap.put(DataTypeEnum.BOOLEAN,new StringConvert());
        dbStoreCnovertMap.put(DataTypeEnum.BIGDECIMAL, new BigDecimalConvert());
        dbStoreCnovertMap.put(DataTypeEnum.DATETIME, new DateSplitConvert());
    }

    public static Object toConvert(DataTypeEnum dataType,Object value){
        DataTypeConvert dataTypeConvert = convertMap.get(dataType);
        // A type with no registered converter, a null type included, returns the value unchanged,
        // since HashMap.get yields null for it.
        if(dataTypeConvert == null){
            return value;
        }
        return dataTypeConvert.convert(value);
    }

    public static Object toConvertDbStore(DataTypeEnum dataType, Object value) {
        DataTypeConvert dataTypeConvert = dbStoreCnovertMap.get(dataType);
        // Same fallback as toConvert: unregistered types pass the value through unchanged.
        if (dataTypeConvert == null) {
            return value;
        }
        return dataTypeConvert.convert(value);
    }
}
