/*
 * Static helpers for maps: copying entries from one map into another under different rules
 * (overwrite matching keys, add missing keys, add everything), adding or stripping a String prefix
 * or suffix on keys, filtering keys by an affix, comparing contents with null values allowed,
 * removing null values, and creating HashMaps sized for the load factor. There is no shared state;
 * every method works only on its arguments. The argument order differs: updateValues, addNew and
 * add take (out, in), while the prefix and suffix methods take (in, affix, out). Every copy method
 * except gather returns silently when either map is null.
 */
package kd.hr.hbp.common.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.OrmLocaleValue;

/**
 * Map相关工具类。<br>
 * 除了常用的map校验、map内一些数据合并、比较，<br>
 * 还提供了全套的map对象初始化方法。
 *
 */
public class HRMapUtils {

    /**
     * Capacity used by the no-argument and boolean newHashMap overloads; the boolean overload
     * treats it as a key count, not a table size.
     */
    public static final int DEFAULT_INITIAL_CAPACITY = 16;

    /**
     * the load factor used when none specified in constructor.
     */
    public static final float DEFAULT_LOAD_FACTOR = 0.75f;

    /**
     *
     * 将out中与in同名之key的value全部updateValues成in中对应key的value。
     *
     */
    public static final void updateValues(final Map<Object, Object> out, final Map<Object, Object> in) {
        // Same map on both sides means every value would be copied onto itself.
        if (in == out) {
            return;
        }

        if ((in == null) || (out == null)) {
            return; // nothing to do.
        }

        if (out.isEmpty()) {
            return; // 空out内容，直接返回
        }

        // 下面循环处理out
        final int size = out.size();
        // Copying out's entries into an array first means setValue below is the only write into
        // out. It relies on the array holding out's own entries, whose setValue writes back into
        // out.
        final Map.Entry[] ents = new Map.Entry[size];
        out.entrySet().toArray(ents);
        for (int i = 0; i < size; i++) {
            final Map.Entry ent = ents[i];
            final Object inVal = in.get(ent.getKey());
            // Reference comparison, not equals: an equal but distinct object from in is still
            // copied. Example: out {a=1, b=2}, in {a=5, c=9} gives out {a=5, b=2}.
            if (inVal == ent.getValue()) {
                continue; // 值没有变，无需处理
            }
            // A null from get is ambiguous; containsKey tells an explicit null in in (copied, so
            // out's value becomes null) from an absent key (out's value is kept).
            if ((inVal == null) && !in.containsKey(ent.getKey())) {
                continue; // out中有其值而in中没有
            }
            ent.setValue(inVal);
        }
    }

    /**
     *
     * 将in中in中有out中没有之key的value全部拷贝到out中。<br>
     * 注意：in本身是不变的。
     *
     */
    public static final void addNew(final Map<Object, Object> out, final Map<Object, Object> in) {

        if ((in == null) || (out == null)) {
            return; // nothing to do.
        }

        final int size = in.size();
        if (size == 0) {
            return; // 空map，直接返回。
        }

        // 下面循环处理in;
        final Iterator i = in.entrySet().iterator();
        while (i.hasNext()) {
            final Map.Entry ent = (Map.Entry) i.next();
            final Object key = ent.getKey();
            // containsKey, not get, so a key that out maps to null counts as present and is not
            // overwritten.
            if (!out.containsKey(key)) {
                out.put(key, ent.getValue());
            }
        }
    }

    /**
     *
     * 将in中的全部数据加入出out中。 注：in本身不变。
     *
     */
    public static final void add(final Map<Object, Object> out, final Map<Object, Object> in) {

        if ((in == null) || (out == null)) {
            return; // nothing to do.
        }

        final int size = in.size();
        if (size == 0) {
            return; // 空map，直接返回。
        }

        // 下面循环处理in;
        final Map.Entry[] ents = new Map.Entry[size];
        in.entrySet().toArray(ents);
        for (int i = 0; i < size; i++) {
            final Map.Entry ent = ents[i];
            // put overwrites existing keys in out, unlike addNew.
            out.put(ent.getKey(), ent.getValue());
        }

    }

    /**
     *
     * 原in的key全部加上前缀prefix后，加入到out中。 注：in本身不变。
     *
     */
    public static final void addKeyPrefix(final Map<Object, Object> in, final String prefix,
            final Map<Object, Object> out) {
        if ((in == null) || (out == null)) {
            return; // nothing to do.
        }

        final int size = in.size();
        if (size == 0) {
            return; // 空map，直接返回。
        }

        // 下面循环处理in;
        final Map.Entry[] ents = new Map.Entry[size];
        in.entrySet().toArray(ents);
        for (int i = 0; i < size; i++) {
            final Map.Entry ent = ents[i];
            // Keys must be Strings or the cast throws ClassCastException. Example: prefix "hr_"
            // and key "name" give "hr_name". If two new keys coincide in out, the later array
            // entry wins.
            out.put(prefix + (String) ent.getKey(), ent.getValue());
        }

    }

    /**
     *
     * 原in的key全部加上后缀suffix后，加入到out中。 注：in本身不变。
     *
     */
    public static final void addKeySuffix(final Map<Object, Object> in, final String suffix,
                                          final Map<Object, Object> out) {
        if ((in == null) || (out == null)) {
            return; // nothing to do.
        }

        final int size = in.size();
        if (size == 0) {
            return; // 空map，直接返回。
        }

        // 下面循环处理in;
        final Map.Entry[] ents = new Map.Entry[size];
        in.entrySet().toArray(ents);
        for (int i = 0; i < size; i++) {
            final Map.Entry ent = ents[i];
            out.put(((String) ent.getKey()) + suffix, ent.getValue());
        }

    }

    /**
     *
     * in中全部带指定前缀的key全部提取并去去该前缀后，放入出out中。 注：in本身不变。
     *
     */
    public static final void subKeyPrefix(final Map<Object, Object> in, final String prefix,
            final Map<Object, Object> out) {
        if ((in == null) || (out == null)) {
            return; // nothing to do.
        }

        final int size = in.size();
        if (size == 0) {
            return; // 空map，直接返回。
        }

        // prefix.length() runs only after the null and empty checks, so a null prefix throws only
        // when in has entries.
        final int len = prefix.length();

        // 下面循环处理in;
        final Map.Entry[] ents = new Map.Entry[size];
        in.entrySet().toArray(ents);
        for (int i = 0; i < size; i++) {
            final Map.Entry ent = ents[i];
            final String key = (String) ent.getKey();
            if (key.startsWith(prefix)) {
                // Keys without the prefix are skipped. Example: "hr_name" with prefix "hr_" (len
                // 3) gives "name"; a key equal to the prefix gives the empty string.
                out.put(key.substring(len), ent.getValue());
            }
        }

    }

    /**
     *
     * 从in(HashMap)中摘取完符合条件（某个prefix/suffix）的项<br>
     * 之后组织成新的HashMap并返回。<br>
     * 如果是比较一系列配置项，比如XX-YY-ID-A,XX-YY-ID-B类型的多个配置项，也可以取得到。
     *
     * @param in
     *            需要摘取标识的Map
     * @param affix
     *            须要关注的前缀/后缀
     * @param prefix_suffix
     *            true = 前缀，false = 后缀
     * @return HashMap
     */
    public static HashMap<String, Object> gather(final Map<Object, Object> in, final String affix,
            final boolean prefix_suffix) {

        // Unlike the methods above, in is not null-checked, and matching keys are kept whole
        // rather than stripped of the affix.
        final HashMap<String, Object> map = new HashMap<>();
        final Iterator<Object> keys = in.keySet().iterator();
        // Keys and values are read through two parallel iterators, which relies on keySet and
        // values iterating in the same order.
        final Iterator<Object> vals = in.values().iterator();
        while (keys.hasNext()) {
            final String key = (String) keys.next();
            final Object val = vals.next();
            if (prefix_suffix) {
                if (key.startsWith(affix)) {
                    map.put(key, val);
                }
            } else if (key.endsWith(affix)) {
                map.put(key, val);
            }
        }

        return map;
    }

    /**
     *
     * in中全部带指定后缀的key全部提取并去去该后缀后，放入出out中。 注：in本身不变。
     *
     */
    public static final void subKeySuffix(final Map<Object, Object> in, final String suffix,
            final Map<Object, Object> out) {
        if ((in == null) || (out == null)) {
            return; // nothing to do.
        }

        final int size = in.size();
        if (size == 0) {
            return; // 空map，直接返回。
        }

        final int len = suffix.length();

        // 下面循环处理in;
        final Map.Entry[] ents = new Map.Entry[size];
        in.entrySet().toArray(ents);
        for (int i = 0; i < size; i++) {
            final Map.Entry ent = ents[i];
            final String key = (String) ent.getKey();
            // lastIndexOf plus the end check behaves like endsWith. Example: "name_hr" with suffix
            // "_hr" gives pos 4, 4 + 3 = 7 equals the length, so "name" is stored. An empty suffix
            // gives pos equal to the length, so the key is copied unchanged.
            final int pos = key.lastIndexOf(suffix);
            if ((pos != -1) && ((pos + len) == key.length())) {
                out.put(key.substring(0, pos), ent.getValue());
            }
        }

    }

    /**
     * 判断两个Map中的键值对是否完全相同。
     *
     * @param map1
     *            HashMap
     * @param map2
     *            HashMap
     * @return boolean true = Map中内容相同,<br>
     *         false = Map内容不相同或者有null
     */
    public static final boolean equals(final Map<Object, Object> map1, final Map<Object, Object> map2) {

        if (map1 == map2) {
            // Same reference gives true, except that two nulls compare as false, matching the null
            // rule in the javadoc.
            return map1 != null;
        }

        if ((map1 == null) || (map2 == null)) {
            return false;
        }

        final int size = map1.size();
        if (size != map2.size()) {
            return false; // 成员数目不一样，根本不用比较了。
        }

        // Equal sizes of zero mean both maps are empty.
        if (size == 0) {
            return true;
        }

        // 下面比较每个成员。
        final Map.Entry[] ents = new Map.Entry[size];
        map1.entrySet().toArray(ents);
        for (int i = 0; i < size; i++) {
            final Map.Entry ent = ents[i];
            final Object key1 = ent.getKey();
            final Object val1 = ent.getValue();

            // Only map1's keys are checked. With equal sizes, each of them found in map2 means the
            // key sets match.
            final Object val2 = map2.get(key1);

            // A null from get may be a missing key or an explicit null. Both sides must hold null
            // for the entry to match.
            if (val2 == null) {
                if (!map2.containsKey(key1)) { // map2中没有此key
                    return false;
                } else if (val1 != null) {
                    return false; // map2中值为null而map1中不是
                } else {
                    continue;
                }

            }

            if (val1 == null) {
                return false; // map1中值为null而map2中不是
            }
            // Values are compared with map2's value's equals, so its class decides equality.
            if (!val2.equals(val1)) {
                return false;
            }
        }

        return true;

    }

    /**
     *
     * 除掉map中的null值。
     *
     */
    public static final void removeNullVals(final Map<Object, Object> map) {
        // A null map throws NullPointerException. Values and keys are taken as two arrays,
        // assuming the same iteration order so that index i pairs them.
        final Object[] vals = map.values().toArray(new Object[0]);
        Object[] keys = null;
        for (int i = 0; i < vals.length; i++) {
            if (vals[i] == null) {
                if (keys == null) {
                    // The key array is taken once, before the first removal, so later removals
                    // cannot shift the indexes. Maps with no null values never build it.
                    keys = map.keySet().toArray();
                }
                map.remove(keys[i]);
            }
        }
    }

    /*======================初始化Map开始==============================*/
    /**
     * 构建一个HashMap对象（16长度）。
     *
     * @return HashMap
     */
    public static <K, V> HashMap<K, V> newHashMap() {
        // A table size of 16; before resizing it holds 12 keys at the default load factor.
        return new HashMap<>(DEFAULT_INITIAL_CAPACITY);
    }

    /**
     * 构建一个指定大小的HashMap，如果size超出DEFAULT_INITIAL_CAPACITY，<br>
     * 长度相当于自动增长到指定大小。<br>
     * 该方法使用DEFAULT_LOAD_FACTOR作为加载因子。
     *
     * @param size
     *            期望装入的不重复key的数量
     * @param isLinked
     *            是否有序
     * @return HashMap
     */
    public static <K, V> HashMap<K, V> newHashMap(int size, boolean isLinked) {
        // 按负载因子反推初始容量，使装入size个key时不触发扩容
        int initialCapacity = (int) (size / DEFAULT_LOAD_FACTOR) + 1;
        // The capacity is size / 0.75 + 1 so that size keys fit without a resize. Example: size 12
        // gives 16 + 1 = 17. The linked variant keeps insertion order and is a HashMap subclass,
        // so both branches fit the return type.
        return isLinked ?
                new LinkedHashMap<K, V>(initialCapacity) :
                new HashMap<K, V>(initialCapacity);
    }

    /**
     * 构建一个指定大小的HashMap，如果size超出DEFAULT_INITIAL_CAPACITY，<br>
     * 长度相当于自动增长到指定大小。
     *
     * @param size
     *            期望装入的不重复key的数量
     * @return HashMap
     */
    public static <K, V> HashMap<K, V> newHashMap(int size) {
        // Boolean.FALSE is unboxed, so this is always the unordered HashMap.
        return newHashMap(size, Boolean.FALSE);
    }

    /**
     *
     * @param isLinked
     *            是否有序
     * @return HashMap
     */
    public static <K, V> HashMap<K, V> newHashMap(boolean isLinked) {
        // Here 16 is a key count, giving 16 / 0.75 + 1 = 22 as the requested capacity.
        return newHashMap(DEFAULT_INITIAL_CAPACITY, isLinked);
    }
    /*======================初始化Map结束==============================*/

    /**
     * 校验map是否为空
     */
    public static boolean isEmpty(Map<?, ?> map){
        // Null-safe: a null map counts as empty.
        return null == map || map.isEmpty();
    }

    /**
     * 判空国际化字符串对象HRStringUtils.isEmpty不能判空OrmLocaleValue类型
     */
    public static boolean isOrmLocaleValueEmpty(OrmLocaleValue ormLocaleValue) {
        // OrmLocaleValue is checked as a Map. Null or no language entries count as empty.
        if (isEmpty(ormLocaleValue)) {
            return true;
        } else {
            // 循环每个语言key-value，有一个不为空就可以返回false
            for (Map.Entry<String, String> entry : ormLocaleValue.entrySet()) {
                String value = entry.getValue();
                // It is enough for one language's text to pass HRStringUtils.isNotEmpty for the
                // value to count as non-empty. Otherwise the loop ends and true is returned.
                if (HRStringUtils.isNotEmpty(value)) {
                    return false;
                }
            }
        }

        return true;
    }


}
