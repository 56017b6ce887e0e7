/*
 * Null-safe getters for maps whose values are collections. A missing key yields a new empty
 * collection that is not stored in the map, so a caller that adds to it must put it back, as
 * addMapListVal does.
 */
package kd.hr.hbp.business.service.complexobj.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;

/**
 * 操作Map缓存工具类
 *
 */
public class MapCacheUtil {

    public static <T, R> Set<R> getMapSetVal(Map<T, Set<R>> map, T key) {
        Set<R> set = map.get(key);
        if (set == null) {
            set = new HashSet<>(16);
        }
        return set;
    }

    public static <T, R> List<R> getMapListVal(Map<T, List<R>> map, T key) {
        List<R> list = map.get(key);
        if (list == null) {
            list = new ArrayList<>(10);
        }
        return list;
    }

    /**
     * Appends to the key's list, creating it when absent, and puts it back so a newly created list
     * is stored; repeated values are kept as duplicates.
     */
    public static <T, R> void addMapListVal(Map<T, List<R>> map, T key, R val) {
        List<R> mapListVal = getMapListVal(map, key);
        mapListVal.add(val);
        map.put(key, mapListVal);
    }

    public static <T, R, V> Map<R, V> getMapMapVal(Map<T, Map<R, V>> map, T key) {
        Map<R, V> mapV = map.get(key);
        if (mapV == null) {
            mapV = new HashMap<>(16);
        }
        return mapV;
    }

    public static List<QFilter> getMapListQFilterVal(Map<String, List<QFilter>> map, String key) {
        List<QFilter> list = map.get(key);
        if (list == null) {
            list = new ArrayList<>(16);
        }
        return list;
    }
}
