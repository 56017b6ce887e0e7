/*
 * Static helpers shared by HR code for joining strings, converting values, copying and stamping
 * fields on platform DynamicObject records, JSON and bean conversion, and simple collection
 * filtering. Most methods are independent of one another. The exceptions are that filter builds on
 * key2Map, the String varargs join delegates to the array join, and setSysField runs
 * setCreateField and then setModifyField. The system-field setters read the current user from
 * RequestContext, so they need an active request context.
 */
package kd.hr.hbp.common.util;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;

public class HRBaseUtils {

    /**
     * Appends every element followed by the separator and then cuts at the last separator, which
     * drops the trailing one. For example, ["a","b"] with "," gives "a,b,", which is cut to "a,b".
     * An empty array builds nothing and returns null rather than "".
     */
    public static String join(String[] arr, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < arr.length; i++) {
            sb.append(arr[i]).append(separator);
        }
        if (sb.length() > 0) {
            return sb.substring(0, sb.lastIndexOf(separator));
        }
        return null;
    }


    /**
     * Works like the array version: each element goes through its toString, the trailing separator
     * is dropped, and an empty collection yields null.
     */
    public static String join(Collection<Object> arr, String separator) {
        StringBuilder sb = new StringBuilder();
        for (Object obj : arr) {
            sb.append(obj).append(separator);
        }
        if (sb.length() > 0) {
            return sb.substring(0, sb.lastIndexOf(separator));
        }
        return null;
    }

    /**
     * 根据分割内容将多个字符串连接起来
     *
     * @param separator 分隔符
     * @param arr       多个字符串
     * @return 被分隔符连接的字符串
     */
    public static String join(String separator, String... arr) {
        return join(arr, separator);
    }

    /**
     * 获取主键
     *
     * @param entity
     * @return
     */
    public static Long getPk(Object entity) {
        if (entity instanceof DynamicObject) {
            return (Long) ((DynamicObject) entity).getPkValue();
        }
        if (entity instanceof Long) {
            return (Long) entity;
        }
        if (entity instanceof Integer) {
            return Long.valueOf(entity.toString());
        }
        return null;
    }

    /**
     * 类型转换
     *
     * @param obj
     * @return
     */
    public static BigDecimal getBigDecimal(Object obj) {
        if ((obj == null) || (!(StringUtils.isNotBlank(obj))) || " ".equals(obj)) {
            return BigDecimal.ZERO;
        }
        return new BigDecimal(obj.toString());
    }


    /**
     * Only non-null source values are copied, so a destination field keeps its value when the
     * source field is null. A null argument returns destObj unchanged, and the same destObj is
     * returned so calls can be chained.
     */
    public static DynamicObject copyField(DynamicObject destObj, DynamicObject srcObj, String[] fields) {
        if ((destObj == null) || (srcObj == null) || (fields == null)) {
            return destObj;
        }
        for (String field : fields) {
            if (srcObj.get(field) != null) {
                destObj.set(field, srcObj.get(field));
            }
        }
        return destObj;
    }

    /**
     * 获取dataSet里的一条数据
     *
     * @param dataSet
     * @return
     */
    public static Row queryDataSetOne(DataSet dataSet) {
        Iterator<Row> it = dataSet.iterator();
        if (it.hasNext()) {
            return it.next();
        }
        return null;
    }

    /**
     * 从账薄卡片中获得字段，暂定获得第一个分录的字段
     *
     * @param assetBook
     * @param property
     * @return
     */
    public static Object getAssetBookInfo(DynamicObject assetBook, String property) {
        final DynamicObjectCollection coll = assetBook
                .getDynamicObjectCollection("assetbook_entry");
        if (coll.size() > 0) {
            return coll.get(0).get(property);
        }
        return null;
    }

    /**
     * NON_NULL leaves null properties out of the JSON. Any serialization error is rethrown as a
     * KDBizException that carries only the original message.
     */
    public static String pojo2Json(Object obj) {
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            return objectMapper.writeValueAsString(obj);
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }


    /**
     * Any parse or mapping failure surfaces as a KDBizException carrying the original message.
     */
    public static <T> T json2Pojo(Class<T> type, String json) {
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            return objectMapper.readValue(json, type);
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }

    public static boolean isEmpty(Map<Object, Object> map) {
        return ((map == null) || (map.isEmpty()));
    }

    public static boolean isEmpty(Collection<Object> collection) {
        return ((collection == null) || (collection.size() == 0));
    }

    public static boolean isEmpty(Object[] arr) {
        return ((arr == null) || (arr.length == 0));
    }

    /**
     * Each element maps to itself, so the map works as a hash set for containsKey lookups, and
     * duplicate elements collapse into one key.
     */
    public static Map<Object, Object> key2Map(Collection<Object> collection) {
        Map<Object, Object> map = new HashMap<>(collection.size());
        for (Object value : collection) {
            map.put(value, value);
        }
        return map;
    }

    public static Map<Object, Object> key2Map(Object[] arr) {
        Map<Object, Object> map = new HashMap<>(arr.length);
        for (Object value : arr) {
            map.put(value, value);
        }
        return map;
    }

    /**
     * Keeps the elements of list that do not equal any element of filterList, by equals and
     * hashCode, preserving order and repeats. For example, filterList [2] applied to [1,2,3,2]
     * gives [1,3].
     */
    public static List<Object> filter(List<Object> filterList, List<Object> list) {
        List<Object> retList = new ArrayList<>();
        Map<Object, Object> filterMap = key2Map(filterList);
        for (Object obj : list) {
            if (!(filterMap.containsKey(obj))) {
                retList.add(obj);
            }
        }
        return retList;
    }

    public static Object[] filter(Object[] filterArr, Object[] arr) {
        List<Object> retList = new ArrayList<>();
        Map<Object, Object> filterMap = key2Map(filterArr);
        for (Object obj : arr) {
            if (!(filterMap.containsKey(obj))) {
                retList.add(obj);
            }
        }
        return retList.toArray();
    }

    public static String addStringId(String str) {
        // For example, "org" becomes "org_id".
        return str.concat("_id");
    }


    /**
     * This method and getMinStartDate both return the 1900-01-01 lower boundary, and both return
     * null if HRDateTimeUtils fails to parse it.
     */
    public static Date getMinEffectDate() {
        try {
            return HRDateTimeUtils.parseDate("1900-01-01");
        } catch (ParseException e) {
            return null;
        }
    }

    public static Date getMinStartDate() {
        try {
            return HRDateTimeUtils.parseDate("1900-01-01");
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * This method and getMaxEndDate both return the 2999-12-31 upper boundary, or null on a parse
     * failure.
     */
    public static Date getMaxLoseEffectDate() {
        try {
            return HRDateTimeUtils.parseDate("2999-12-31");
        } catch (ParseException e) {
            return null;
        }
    }

    public static Date getMaxEndDate() {
        try {
            return HRDateTimeUtils.parseDate("2999-12-31");
        } catch (ParseException e) {
            return null;
        }
    }


    /**
     * 获取下拉框显示值
     *
     * @param dy
     * @param field
     * @return
     */
    public static String getComboFieldDisplayValue(DynamicObject dy, String field) {
        IDataEntityProperty dataEntityProperty = dy.getDataEntityType().getProperties().get(field);
        String value = dy.getString(field);
        if (dataEntityProperty instanceof ComboProp) {
            List<ValueMapItem> comboList = ((ComboProp) dataEntityProperty).getComboItems();
            for (ValueMapItem combo : comboList) {
                if (combo.getValue().equals(value)) {
                    value = combo.getName().getLocaleValue();
                    break;
                }
            }
        }
        return value;
    }

    /**
     * The create fields are filled first, and then the modify fields are always overwritten with
     * the current user and time.
     */
    public static void setSysField(DynamicObject dy) {
        setCreateField(dy);
        setModifyField(dy);
    }

    public static void setCreateField(DynamicObject dy) {
        // The creator is set only when the helper reports 0, which covers null, a zero id or an
        // unrecognized type, so re-saving a record keeps its original creator.
        if (getDynamicObjectByField(dy, "creator") == 0) {
            Long userId = Long.valueOf(RequestContext.get().getUserId());
            dy.set("creator", userId);
        }
        // createtime is set only when empty, so the first creation time is preserved.
        Date oldDate = dy.getDate("createtime");
        if (oldDate == null) {
            dy.set("createtime", new Date());
        }
    }

    /**
     * Reduces a field to an id: a referenced object gives its "id", a Long gives itself, and null
     * or any other type gives 0.
     */
    private static Long getDynamicObjectByField(DynamicObject dy, String fieldName) {
        Object obj = dy.get(fieldName);
        if (obj == null) {
            return 0L;
        }
        Long objId = 0L;
        if (obj instanceof DynamicObject) {
            objId = ((DynamicObject) obj).getLong("id");
        } else if (obj instanceof Long) {
            objId = Long.valueOf(obj.toString());
        }
        return objId;
    }

    public static void setModifyField(DynamicObject dy) {
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        dy.set("modifier", userId);
        dy.set("modifytime", new Date());
    }


    /**
     * The message is loaded from resource key HRBaseUtils_0 in hrmp-hbp-common, with the inline
     * Chinese text as the default.
     */
    public static String getNoPermMsg() {
        return ResManager.loadKDString("您没有该操作的权限，请联系管理员重新授权", "HRBaseUtils_0", "hrmp-hbp-common",
                new Object[0]);
    }

    /**
     * Converts the map by serializing it to a fastjson string and parsing that string into clazz,
     * so map keys must match the bean's property names. A null map returns null.
     */
    public static <T> T map2Bean(Map<String, Object> map, Class<T> clazz) {
        if (map == null) {
            return null;
        }
        return JSON.parseObject(JSON.toJSONString(map), clazz);
    }


}
