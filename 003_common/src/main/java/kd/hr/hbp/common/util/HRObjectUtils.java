/*
 * Static helpers for converting, comparing, copying and displaying values, with special handling
 * for the platform's DynamicObject and OrmLocaleValue types. Most failures are logged through the
 * shared logger and answered with null or a caller-given default rather than an exception, so
 * callers must check for null. Display text comes from getStringValue, which reads one field from
 * a data model or entity and passes its value through convertObjectToString. It then resolves
 * administrative-division and combo values. clone tries array cloning first, then clone(), then
 * the serialization round trip in cloneByStream.
 */
package kd.hr.hbp.common.util;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * <p>
 * 对象工具类
 * </p>
 */
public class HRObjectUtils
{

    // Log工具
    private static final Log logger = LogFactory.getLog(HRObjectUtils.class);

    /**
     * Serializes obj with Java serialization and returns the bytes as Base64 text. The result is
     * null for null input, for objects that are not Serializable, and when writing fails, for
     * example on a non-serializable field; in that last case the error is logged.
     */
    public static String objectToString(Object obj)
    {
        if (obj == null)
            return null;
        if (!(obj instanceof Serializable))
        {
            return null;
        }

        try (ByteArrayOutputStream bs = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(bs);)
        {
            oos.writeObject(obj);
            return Base64.getEncoder().encodeToString(bs.toByteArray());
        }
        catch (IOException e)
        {
            logger.error(e);
        }

        logger.error("Operate Failed");

        return null;
    }

    /**
     * HashMap.clone makes a shallow copy: the new map has its own entries, but its keys and values
     * are the same objects as in the original. Null input gives null.
     */
    public static HashMap<?, ?> cloneHashMap(HashMap<?, ?> map)
    {
        return map != null ? (HashMap<?, ?>) map.clone() : null;
    }

    /**
     * Integer.valueOf does not trim, so "12" gives 12, while " 12", "1.5" or a value beyond int
     * range gives defaultVal. Null also gives defaultVal.
     */
    public static Integer stringToInteger(String val, Integer defaultVal)
    {
        try
        {
            if (val != null)
            {
                return Integer.valueOf(val);
            }
            else
            {
                return defaultVal;
            }
        }
        catch (NumberFormatException nfe)
        {
            return defaultVal;
        }
    }

    /**
     * Numeric text maps by sign: "0" and "-3" give FALSE, "2" gives TRUE. "true" and "false" in
     * any case give their value; any other text, such as "yes", gives defaultVal.
     */
    public static Boolean stringToBoolean(String val, Boolean defaultVal)
    {
        if (val != null && val.length() != 0)
        {
            try
            {
                // Trimming happens after the emptiness check, so all-blank text reaches parseInt
                // as an empty string, fails, and ends in defaultVal. " 5 " gives TRUE.
                val = val.trim();
                int bInt = Integer.parseInt(val);

                if (bInt <= 0)
                {
                    return Boolean.FALSE;
                }

                return Boolean.TRUE;
            }
            catch (NumberFormatException nn)
            {
                // Every non-numeric value, even "true", is logged as an error before it is
                // examined.
                logger.error(nn);

                // Text other than "true" or "false" gives defaultVal.
                if ("true".equalsIgnoreCase(val) || "false".equalsIgnoreCase(val))
                {
                    return Boolean.valueOf(val);
                }
                return defaultVal;
            }
        }
        else
        {
            return defaultVal;
        }

    }

    /**
     * Looks up a public constructor whose parameter types match paramTypes exactly (getConstructor
     * ignores non-public ones) and calls it with params. Every failure logs the exception and a
     * numbered message, then returns null: 1 and 2 for the lookup, 3 to 6 for the call, where 6
     * means the constructor itself threw.
     */
    public static Object createObject(Class<?> cls, Class[] paramTypes, Object[] params)
    {
        Constructor<?> constructor;
        try
        {
            constructor = cls.getConstructor(paramTypes);
        }
        catch (SecurityException e)
        {
            logger.error(e);
            logger.error("Failed 1");
            return null;
        }
        catch (NoSuchMethodException e)
        {
            logger.error(e);
            logger.error("Failed 2");
            return null;
        }

        try
        {
            return constructor.newInstance(params);
        }
        catch (IllegalArgumentException e)
        {
            logger.error(e);
            logger.error("Failed 3");
            return null;
        }
        catch (InstantiationException e)
        {
            logger.error(e);
            logger.error("Failed 4");
            return null;
        }
        catch (IllegalAccessException e)
        {
            logger.error(e);
            logger.error("Failed 5");
            return null;
        }
        catch (InvocationTargetException e)
        {
            logger.error(e);
            logger.error("Failed 6");
            return null;
        }

    }

    /**
     * Loosens Object.equals for a few types. Strings compare after trimming, so " a" equals "a".
     * Two DynamicObjects are equal when their "id" values match, whatever their other fields. Two
     * OrmLocaleValues compare by trimmed toString. Any other pair, including a String against an
     * OrmLocaleValue, falls back to obj1.equals(obj2).
     */
    public static boolean equals(Object obj1, Object obj2)
    {
        if (obj1 == obj2)
            return true;

        if (obj1 == null || obj2 == null)
            return false;

        if (obj1 instanceof String && obj2 instanceof String)
        {
            return ((String) obj1).trim().equals(((String) obj2).trim());
        }
        else if (obj1 instanceof DynamicObject && obj2 instanceof DynamicObject)
        {
            return ((DynamicObject) obj1).getLong("id") == ((DynamicObject) obj2).getLong("id");
        }
        // 处理字符串多语言
        else if (obj1 instanceof OrmLocaleValue && obj2 instanceof OrmLocaleValue)
        {
            // A null text and a blank text count as equal here, so null against "  " gives true.
            if (obj1.toString() != null && obj2.toString() != null)
            {
                return obj1.toString().trim().equals(obj2.toString().trim());
            }
            else if (obj1.toString() == null && obj2.toString() == null)
            {
                return true;
            }
            else if ((obj1.toString() == null && "".equals(obj2.toString().trim())) || (obj2.toString() == null && "".equals(obj1.toString().trim())))
            {
                return true;
            }
            else
            {
                return false;
            }
        }

        return obj1.equals(obj2);
    }

    /**
     * Compares element by element after a length check; arrays of different length return false at
     * once.
     */
    public static boolean equals(byte[] val1, byte[] val2)
    {
        if (val1.length != val2.length)
            return false;

        int len = val1.length;
        for (int rowI = 0; rowI < len; rowI++)
        {
            if (val1[rowI] != val2[rowI])
                return false;
        }

        return true;
    }

    public static boolean equals(char[] val1, char[] val2)
    {
        if (val1.length != val2.length)
            return false;

        int len = val1.length;
        for (int rowI = 0; rowI < len; rowI++)
        {
            if (val1[rowI] != val2[rowI])
                return false;
        }

        return true;
    }

    /**
     * <p>
     * 比较两个数组的值是否相等。
     * </p>
     * 
     * @param objs1
     *            数组1。
     * @param objs2
     *            数组2。
     * @return 如果两个数组中值相等返回true，否则返回false。
     */
    public static boolean equalValues(Object[] objs1, Object[] objs2)
    {
        if (objs1 == objs2)
            return true;

        if (objs1 == null || objs2 == null)
            return false;

        if (objs1.length != objs2.length)
            return false;

        int len = objs1.length;
        // Compares without regard to order but counts duplicates. notEquals marks which objs2
        // slots are still unclaimed, and each objs1 element claims the first unclaimed equal slot.
        // For [a, a, b] against [a, b, b], the first a claims slot 0, the second a finds no free
        // a, the inner loop runs to len, and the method returns false.
        boolean[] notEquals = new boolean[len];
        int rowJ;
        for (rowJ = 0; rowJ < len; rowJ++)
        {
            notEquals[rowJ] = true;
        }

        for (int rowI = 0; rowI < len; rowI++)
        {
            Object obj1 = objs1[rowI];
            for (rowJ = 0; rowJ < len; rowJ++)
            {
                if (notEquals[rowJ] && obj1.equals(objs2[rowJ]))
                {
                    notEquals[rowJ] = false;
                    break;
                }
            }
            // rowJ equals len only when the inner loop ended without a break, meaning no unclaimed
            // match existed.
            if (rowJ == len)
                return false;
        }

        return true;
    }

    /**
     * Unlike objectToString, this checks nothing and lets IOException, including
     * NotSerializableException, reach the caller. The bytes are raw Java serialization, not
     * Base64.
     */
    public static byte[] objectToBytes(final Object obj) throws IOException
    {
        final ByteArrayOutputStream bo = new ByteArrayOutputStream();

        final ObjectOutputStream os = new ObjectOutputStream(bo);

        os.writeObject(obj);

        return bo.toByteArray();
    }

    /**
     * 基本Map转换Bean工具类 Map<String, Object>转换为Bean对象
     * 
     *
     * @param map
     * @param obj
     * @throws IllegalArgumentException
     * @throws InvocationTargetException
     * @throws IllegalAccessException
     * @throws IntrospectionException
     */
    public static void transMapBean(Map<String, Object> map, Object obj)
            throws IntrospectionException, IllegalAccessException, IllegalArgumentException, InvocationTargetException
    {
        // Each bean property that has a non-null map value under the same name is written through
        // its setter. Properties missing from the map or mapped to null keep their current value,
        // and map keys that match no property are ignored. A value of the wrong type makes invoke
        // throw IllegalArgumentException.
        BeanInfo beanInfo = Introspector.getBeanInfo(obj.getClass());
        PropertyDescriptor[] propertyDescriptors = beanInfo.getPropertyDescriptors();
        for (PropertyDescriptor property : propertyDescriptors)
        {
            String key = property.getName();
            Object value = map.get(key);
            if (value != null)
            {
                Method setter = property.getWriteMethod();
                setter.invoke(obj, value);
            }
        }
    }

    /**
     * Only null, a DynamicObject with id 0, a blank String, and an OrmLocaleValue whose text is
     * null or blank count as empty. Every other object, such as 0 or an empty collection, returns
     * false.
     */
    public static boolean isEmpty(Object obj)
    {
        if (obj == null)
        {
            return true;
        }

        else if (obj instanceof DynamicObject)
        {
            return ((DynamicObject) obj).getLong("id") == 0;
        }
        else if (obj instanceof String)
        {
            return obj.toString().trim().equals("");
        }
        // 处理字符串多语言
        else if (obj instanceof OrmLocaleValue)
        {
            if (obj.toString() == null)
            {
                return true;
            }
            return obj.toString().trim().equals("");
        }

        return false;
    }

    /**
     * Returns display text for one field of an IDataModel or DynamicObject; any other obj yields
     * "". The field's property definition decides the post-processing: administrative divisions
     * are looked up by id, combo values are swapped for item names, and everything else keeps the
     * text from convertObjectToString.
     */
    public static String getStringValue(Object obj, String field)
    {
        String resultStr = "";
        // 取出指定字段的值对象，判断是否是枚举字段
        Object propObj = null;
        // 取出指定字段的值，进行转换
        if (obj instanceof IDataModel)
        {
            propObj = ((IDataModel) obj).getProperty(field);
            resultStr = convertObjectToString(((IDataModel) obj).getValue(field));
        }
        else if (obj instanceof DynamicObject)
        {
            propObj = ((DynamicObject) obj).getDataEntityType().getProperties().get(field);
            resultStr = convertObjectToString(((DynamicObject) obj).get(field));
        }
        // 判断是否是行政区域,若是则将名称中文字下划线改为左斜杠
        // 由(中国_浙江省_杭州市) 改为(中国/浙江省/杭州市)返回
        if (propObj instanceof AdminDivisionProp && !HRStringUtils.isEmpty(resultStr))
        {
            String adminDivisionStr = "";
            // The converted value is taken as the division id, so it must be numeric or parseLong
            // throws NumberFormatException.
            long adminDivisionId = Long.parseLong(resultStr);
            QFilter filter = new QFilter("id", "=", adminDivisionId);
            DynamicObject admindivisionDyn = QueryServiceHelper.queryOne("bd_admindivision", "fullname", filter.toArray());
            // When no bd_admindivision row has this id, the id text itself is split and returned.
            String admindivisionFullName = admindivisionDyn != null ? admindivisionDyn.getString("fullname") : resultStr;
            String admindivisionArray[] = admindivisionFullName.split("_");
            StringBuilder adminDivisionBuilder = new StringBuilder();
            int length = admindivisionArray.length;
            for (int rowI = 0; rowI < length; rowI++)
            {
                adminDivisionBuilder.append(admindivisionArray[rowI]).append('/');
            }
            // Every part is followed by a slash, so the last slash is cut off; "A_B" becomes
            // "A/B".
            if (adminDivisionBuilder.length() > 0)
            {
                adminDivisionStr = adminDivisionBuilder.substring(0, adminDivisionBuilder.length() - 1);
            }
            return adminDivisionStr;
        }

        // 判断是否是枚举
        if (propObj instanceof ComboProp)
        {
            // resultStr is matched against each item's stored value and replaced by the first
            // match's name in the current locale. With no match, the raw value is returned.
            List<ValueMapItem> comboItems = ((ComboProp) propObj).getComboItems();
            for (ValueMapItem comboItem : comboItems)
            {
                if (comboItem.getValue().equals(resultStr))
                {
                    resultStr = comboItem.getName().getLocaleValue();
                    break;
                }
            }
        }

        return resultStr;
    }

    /**
     * Converts values for display. Null gives "", strings are trimmed, Booleans become localized
     * text from the resources HRObjectUtils_0 and HRObjectUtils_1, and Dates are formatted as
     * yyyy-MM-dd, dropping the time.
     */
    public static String convertObjectToString(Object obj)
    {
        if (obj == null)
        {
            return "";
        }
        else if (obj instanceof String)
        {
            return obj.toString().trim();
        }
        else if (obj instanceof DynamicObject)
        {
            DynamicObject dy = (DynamicObject) obj;
            // A DynamicObject shows its name, else its number, else a non-zero id. When all three
            // are missing, it falls through to String.valueOf below.
            if (null != dy.getString("name"))
            {
                return dy.getString("name");
            }
            else if (null != dy.getString("number"))
            {
                return dy.getString("number");
            }
            else if (0 != dy.getLong("id"))
            {
                return String.valueOf(dy.getLong("id"));
            }
        }
        else if (obj instanceof Boolean)
        {
            if ((Boolean) obj)
            {
                return ResManager.loadKDString("是", "HRObjectUtils_0", "hrmp-hbp-common", new Object[0]);
            }
            else
            {
                return ResManager.loadKDString("否", "HRObjectUtils_1", "hrmp-hbp-common", new Object[0]);
            }
        }
        else if (obj instanceof Date)
        {
            return HRDateTimeUtils.format((Date) obj, "yyyy-MM-dd");
        }
        return String.valueOf(obj);
    }

    /**
     * DynamicObject数组转成DynamicObjectCollection
     */
    public static DynamicObjectCollection convertDyArrayToCollection(DynamicObject[] input)
    {
        // Elements are added in array order, so the collection keeps the input's order.
        DynamicObjectCollection output = new DynamicObjectCollection();
        for (DynamicObject dy : input)
        {
            output.add(dy);
        }
        return output;
    }
    
    /** 
     * 复制对象，我们基于以下策略：
     * 
     * <pre>
     * 1. 通过{@link Cloneable}接口的clone方法完成克隆，前提实现此接口
     * 2. 通过序列化完成深度克隆，此方法对对象的类有以下要求：
     *     <a>必须实现{@link Serializable}接口</a>
     *     <a>此类中所有成员属性都必须是可序列化的</a>
     * </pre> 
     * 
     * @param <T> 复制对象类型 
     * @param obj 被复制的对象 
     * @return 复制后的对象 
     */
    @SuppressWarnings("unchecked")
    public static <T> T clone(T obj)
    {
        // HRArrayUtils.clone is tried first. Only a null result there leads to the fallbacks:
        // clone() through reflection for Cloneable objects, or otherwise a serialization round
        // trip, which returns null for objects that are not Serializable.
        T result = HRArrayUtils.clone(obj);
        if (null == result)
        {
            if (obj instanceof Cloneable)
            {
                // clone() is called through ReflectUtil because Object.clone is protected and
                // cannot be called directly on a T.
                result = (T) ReflectUtil.invoke(obj, "clone");
            }
            else
            {
                result = cloneByStream(obj);
            }
        }
        return result;
    }

    /** 
     * 序列化后拷贝流的方式克隆<br> 
     * 对象必须实现Serializable接口 
     *  
     * @param <T> 对象类型 
     * @param obj 被克隆对象 
     * @return 克隆后的对象 
     */  
    @SuppressWarnings("unchecked")
    public static <T> T cloneByStream(T obj)
    {
        // Writing and then reading back gives a deep copy in which every reachable object is new.
        // Any failure, such as a non-serializable field or a class missing on read, is logged and
        // the method returns null.
        if (false == obj instanceof Serializable)
        {
            logger.error("obj:{} does not implement the serializable interface", obj.getClass().getCanonicalName());
            return null;
        }
        try
        {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            try (ObjectOutputStream oos = new ObjectOutputStream(bout))
            {
                oos.writeObject(obj);
                ByteArrayInputStream bin = new ByteArrayInputStream(bout.toByteArray());
                ObjectInputStream ois = new ObjectInputStream(bin);
                return (T) ois.readObject();
            } 
        }
        catch (Exception e)
        {
            logger.error(e);
        }
        return null;
    }
}
