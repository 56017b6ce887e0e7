/*
 * Base type for converters that turn one value into another.
 */
package kd.hr.hbp.business.service.complexobj.util;

/**
 * @description 数据类型转换基类
 *
 *
 */
public abstract class DataTypeConvert {

    abstract public Object convert(Object value);
}
