/*
 * Reads and writes formula values in the form view's page cache, most of them as entries of one
 * shared map stored under "hbp_formula_cache_key". The getters turn cached strings or deserialized
 * map entries back into wrapper types or custom classes, often by a JSON round-trip. The find
 * methods and the search all load the result, function or data-grade list through
 * getListCustValueFromFormulaPageCache and then filter it in memory. The search turns each
 * ResultItem into a DynamicObject and checks QFilter conditions locally through checkByQFilter,
 * compareNumAndDate and filterIn, with no database query. Writes to the shared map are serialized
 * per page by a distributed lock, and they only update a map that is already in the cache.
 */
package kd.hr.hbp.business.service.formula.utils;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.formula.entity.item.DataGradeResultItem;
import kd.hr.hbp.business.service.formula.entity.item.FunctionItem;
import kd.hr.hbp.business.service.formula.entity.item.ResultItem;
import kd.hr.hbp.business.service.formula.entity.item.TreeNodeItem;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @Description 公式的缓存
 */
public class FormulaCacheUtils {

    private static final Log LOGGER = LogFactory.getLog(FormulaCacheUtils.class);

    /**
     * 将session封装，使用form封装判空和取值强转
     * @param view
     * @param key
     * @param value
     */
    public static void putValueIntoPageCache(IFormView view, String key, Object value) {
        HRPageCache pageCache = new HRPageCache(view);
        // A null value is logged and skipped, so it never overwrites or clears an existing entry
        // for the key.
        if (Objects.isNull(value)) {
            LOGGER.warn(MessageFormat.format("putValueIntoPageCache_value_is_null_key_is_[{0}]", key));
        } else {
            pageCache.put(key, value);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T getValueFromPageCache(IFormView view, String key, Class<T> clazz){
        // For String and the wrapper types the raw IPageCache is read, because it hands back the
        // stored text, which is parsed below.
        IPageCache thisPageCache = view.getService(IPageCache.class);
        // session.get只能获取String，存放其他也只能以string接收
        if(String.class.equals(clazz)){
            return (T) thisPageCache.get(key);
        }else if(Boolean.class.equals(clazz)){
            // Boolean.valueOf gives false for a missing key and for any text other than "true" in
            // any letter case.
            return (T) Boolean.valueOf(thisPageCache.get(key));
        }else if(Integer.class.equals(clazz)){
            // Integer.valueOf throws NumberFormatException when the entry is missing or is not an
            // integer.
            return (T) Integer.valueOf(thisPageCache.get(key));
        }else if(Long.class.equals(clazz)){
            return (T) Long.valueOf(thisPageCache.get(key));
        }else if(Float.class.equals(clazz)){
            return (T) Float.valueOf(thisPageCache.get(key));
        }else if(Double.class.equals(clazz)){
            return (T) Double.valueOf(thisPageCache.get(key));
        }else if(Short.class.equals(clazz)){
            return (T) Short.valueOf(thisPageCache.get(key));
        }else if(Byte.class.equals(clazz)){
            return (T) Byte.valueOf(thisPageCache.get(key));
        }else {
            // Any other class, such as Map or a custom bean, is deserialized by HRPageCache's
            // typed get.
            HRPageCache pageCache = new HRPageCache(view);
            return pageCache.get(key, clazz);
        }
    }

    /**
     * 这个是取简单类型的list,像string，int，boolean这些的
     * @param view
     * @param keyName
     * @param clazz
     * @param <T>
     * @return
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> getListBaseValueFromFormulaPageCache(IFormView view, String keyName, Class<T> clazz){
        HRPageCache pageCache = new HRPageCache(view);
        // Formula values live as entries of the single map stored under "hbp_formula_cache_key",
        // and keyName picks one entry inside it.
        Map totalMap = pageCache.get("hbp_formula_cache_key", Map.class);
        if(Objects.nonNull(totalMap)){
            List list = (List) totalMap.get(keyName);
            if(!CollectionUtils.isEmpty(list)){
                List<T> returnList = new ArrayList<>(list.size());
                for (Object obj: list) {
                    // Each element is turned into text and parsed again, because after
                    // serialization it may no longer have the requested type; for example, a
                    // stored 5 becomes "5" and then Integer 5 when clazz is Integer.
                    String str = String.valueOf(obj);
                    // A class not named in this chain adds nothing, so the returned list can be
                    // shorter than the cached one.
                    if(String.class.equals(clazz)){
                        returnList.add((T) str);
                    }else if(Boolean.class.equals(clazz)){
                        returnList.add((T) Boolean.valueOf(str));
                    }else if(Integer.class.equals(clazz)){
                        returnList.add((T) Integer.valueOf(str));
                    }else if(Long.class.equals(clazz)){
                        returnList.add((T) Long.valueOf(str));
                    }else if(Float.class.equals(clazz)){
                        returnList.add((T) Float.valueOf(str));
                    }else if(Double.class.equals(clazz)){
                        returnList.add((T) Double.valueOf(str));
                    }else if(Short.class.equals(clazz)){
                        returnList.add((T) Short.valueOf(str));
                    }else if(Byte.class.equals(clazz)){
                        returnList.add((T) Byte.valueOf(str));
                    }else if(Character.class.equals(clazz)){//因为JSVM序列化保存的Map后，获取出来是char类型变为了string类型
                        // Only the first character is kept, so "ab" yields 'a'.
                        returnList.add((T) Character.valueOf(str.charAt(0)));
                    }
                }
                return returnList;
            }
        }
        // A missing map, a missing key and an empty list all give a new empty list, never null.
        return new ArrayList<>();
    }


    /**
     * 这个方法用自定义类接收。
     * @param view
     * @param keyName
     * @param clazz
     * @param <T>
     * @return
     */
    public static <T> List<T> getListCustValueFromFormulaPageCache(IFormView view, String keyName, Class<T> clazz){
        HRPageCache pageCache = new HRPageCache(view);
        Map totalMap = pageCache.get("hbp_formula_cache_key", Map.class);
        if(Objects.nonNull(totalMap)){
            List list = (List) totalMap.get(keyName);
            if(!CollectionUtils.isEmpty(list)){
                List<T> returnList = new ArrayList<>(list.size());
                for (Object obj: list) {
                    // Only elements that came back as Map are converted: each is written out as
                    // JSON and parsed into clazz by fastjson. Any other element is skipped.
                    if(obj instanceof Map){
                        returnList.add(JSONObject.parseObject(SerializationUtils.toJsonString(obj), clazz));
                    }
                }
                return returnList;
            }
        }
        return new ArrayList<>();
    }


    /**
     * Works like the list getter but for a map entry of the shared cache map. Keys become strings,
     * each value that is a Map is turned into clazz by a JSON round-trip through
     * SerializationUtils, other values are dropped, and a missing or empty entry gives an empty
     * map.
     */
    public static <T> Map<String,T> getMapCustValueFromFormulaPageCache(IFormView view, String keyName, Class<T> clazz){
        HRPageCache pageCache = new HRPageCache(view);
        Map totalMap = pageCache.get("hbp_formula_cache_key", Map.class);
        if(Objects.nonNull(totalMap)){
            Map map = (Map) totalMap.get(keyName);
            if(!CollectionUtils.isEmpty(map)){
                Map<String,T> returnMap = new HashMap<>(map.size());
                 Set<Map.Entry> entries = map.entrySet();
                for (Map.Entry entry:entries) {
                    if(entry.getValue() instanceof Map){
                        returnMap.put(String.valueOf(entry.getKey()),SerializationUtils.fromJsonString(SerializationUtils.toJsonString(entry.getValue()),clazz));
                    }
                }
                return returnMap;
            }
        }
        return new HashMap<>();
    }

    /**
     * 将元素加入到FormulaAllValue的Map中
     * @param view
     * @param key
     * @param value
     */
    public static void putValueIntoFormulaPageCache(IFormView view, String key, Object value) {
        HRPageCache pageCache = new HRPageCache(view);
        if (Objects.isNull(value)) {
            // The check and return come before the lock is taken, so a null value costs no lock.
            LOGGER.warn(MessageFormat.format("putValueIntoFormulaPageCache_value_is_null_key_is_[{0}]", key));
            return;
        }
        // 加锁，结束时自动释放
        try (DLock lock = DLock.create("HRMP_HBP_FORMULA_" + view.getPageId())) {
            lock.lock();
            // 获取锁，并直接执行想要执行的操作
            Map totalMap = pageCache.get("hbp_formula_cache_key", Map.class);
            // If the shared map is not in the cache yet, nothing is written and no error is
            // raised, so the map must be stored before this method can add entries.
            if(Objects.nonNull(totalMap)){
                totalMap.put(key, value);
                pageCache.put("hbp_formula_cache_key", totalMap);
            }
        }
    }

    /**
     * 根据id获取result缓存中的元素
     * @param id     id
     * @param view   view
     * @return       ResultItem
     */
    public static ResultItem findResultItemById(String id, IFormView view) {
        // 因为这些都是放在页面级缓存中的，不能保证100%会有数据，因此这边需要判空
        if (id == null || view == null) {
            return null;
        }
        // The whole result list is deserialized on each call and then scanned in order.
        List<ResultItem> result = FormulaCacheUtils.getListCustValueFromFormulaPageCache(view,
                "formula_result_item_list_cache_key", ResultItem.class);
        // Ids are compared as text, so a numeric id 101 matches the argument "101"; with duplicate
        // ids the first match wins.
        Optional<ResultItem> filterResultItem = result.stream()
                .filter(Objects::nonNull).filter(func -> (id.equals(String.valueOf(func.getId()))))
                .findFirst();
        // Null when no item has the id.
        return filterResultItem.orElse(null);
    }

    /**
     * 根据id获取公式树中的元素
     * @param id     id
     * @param view   view
     * @return       FunctionItem
     */
    public static FunctionItem findFuncById(String id, IFormView view) {
        // 因为这些都是放在页面级缓存中的，不能保证100%会有数据，因此这边需要判空
        if (id == null || view == null) {
            return null;
        }
        // The same lookup as findResultItemById, run on the cached function tree list.
        List<FunctionItem> result = FormulaCacheUtils.getListCustValueFromFormulaPageCache(view,
                "formula_fuc_tree_node_cache_key", FunctionItem.class);
        Optional<FunctionItem> functionItem = result.stream()
                .filter(Objects::nonNull).filter(func -> (id.equals(String.valueOf(func.getId()))))
                .findFirst();
        return functionItem.orElse(null);
    }

    /**
     * 根据id获取数据分级树中的元素
     * @param id     id
     * @param view   view
     * @return       DataGradeResultItem
     */
    public static DataGradeResultItem findDataGradeById(String id, IFormView view) {
        // 因为这些都是放在页面级缓存中的，不能保证100%会有数据，因此这边需要判空
        if (id == null || view == null) {
            return null;
        }
        List<DataGradeResultItem> result = FormulaCacheUtils.getListCustValueFromFormulaPageCache(view,
                "formula_data_grade_tree_node_cache_key", DataGradeResultItem.class);
        // The list returned by FormulaUtils.getDataGradeTreeItemList is searched, not the cached
        // list itself, and each match is cast back to DataGradeResultItem.
        List<TreeNodeItem> dataGradeTreeItemList = FormulaUtils.getDataGradeTreeItemList(result);
        Optional<DataGradeResultItem> gradeResultItem = dataGradeTreeItemList.stream()
                .filter(Objects::nonNull).filter(func -> (id.equals(String.valueOf(func.getId()))))
                .map(item -> (DataGradeResultItem) item)
                .findFirst();
        return gradeResultItem.orElse(null);
    }

    /**
     * 弹出框做查询时，需要在缓存中查找
     * @param view
     * @param start
     * @param limit
     * @param paramFilters
     * @param isFuzzy
     * @param isAllMatch
     * @param objectType
     * @return
     */
    public static List<DynamicObject> getResultItemBySearch(IFormView view, int start, int limit,
                                                            List<QFilter> paramFilters, boolean isFuzzy,
                                                            boolean isAllMatch, DynamicObjectType objectType,
                                                            List<QFilter> baseFilter) {
        // The whole cached result list is read, converted and filtered on each search.
        List<ResultItem> resultItems = FormulaCacheUtils.getListCustValueFromFormulaPageCache(
                view, "formula_result_item_list_cache_key", ResultItem.class);
        // The steps run in order: convert, permission filter, search filter, then skip and limit.
        // So start and limit page through matching items only; start 20 with limit 10 returns
        // matches 21 to 30.
        return resultItems.stream()
                // ResultItem转为动态类型
                .map(item -> ResultItem.getDyByResultItem(item, objectType))
                // 先用baseFilter,过滤出符合指标权限的数据
                .filter(item -> {
                    // The base filters are combined with AND: an item must pass every one of them,
                    // and an empty or null list lets all items through.
                    if (CollectionUtils.isEmpty(baseFilter)) {
                        return true;
                    }
                    for (QFilter filter : baseFilter) {
                        if (!checkByQFilter(item, filter)) {
                            return false;
                        }
                    }
                    return true;
                })
                // 然后再用param里的，运算字段搜索逻辑过滤出符合搜索条件的数据
                .filter(item -> {
                    if (CollectionUtils.isEmpty(paramFilters)) {
                        return true;
                    }
                    boolean isMatch = false;
                    for (QFilter filter : paramFilters) {
                        boolean filterMatch = false;
                        // Each search filter's value holds "fields#values": the fields are split
                        // on commas and the values on the backspace character. For example,
                        // "name,number#abc" checks both name and number against "abc".
                        String filterValue = String.valueOf(filter.getValue());
                        String[] fieldAndValueArray = filterValue.split("#");
                        String[] fields = fieldAndValueArray[0].split(",");
                        String[] values = fieldAndValueArray[1].split("\b");
                        for (String field : fields) {
                            String fieldValue = item.getString(field);
                            // A field with an empty value cannot match and is skipped.
                            if (!HRStringUtils.isNotEmpty(fieldValue)) {
                                continue;
                            }
                            for (String value: values) {
                                // A fuzzy search checks for a substring without regard to letter
                                // case, so "abc" matches "XABCY"; an exact search needs equal
                                // text, again ignoring case.
                                if (isFuzzy && fieldValue.toLowerCase().contains(value.toLowerCase())) {
                                    filterMatch = true;
                                    break;
                                } else if (!isFuzzy && fieldValue.toLowerCase().equals(value.toLowerCase())) {
                                    filterMatch = true;
                                    break;
                                }
                            }
                        }
                        // With isAllMatch the first filter that fails rejects the item; without it
                        // the first filter that matches accepts it.
                        if (isAllMatch && !filterMatch) {
                            isMatch = false;
                            return isMatch;
                        } else if (!isAllMatch && filterMatch) {
                            isMatch = true;
                            return isMatch;
                        } else if (filterMatch) {
                            isMatch = true;
                        }
                    }
                    // Under isAllMatch this is true only when every filter matched; otherwise it
                    // is false, since no filter matched.
                    return isMatch;
                })
                .skip(start).limit(limit)
                .collect(Collectors.toList());
    }

    /**
     * 判断指定动态类型的值，是否满足单个的过滤条件。
     * 判断 "=" 、 ">" 、 "<" 、 "<>" 、 "!=" 、 "<=" 、 ">=" 、 "like" 、 "not like" 、 "in" 、 "not in" 、 "is null" 、 "is not null"
     * @param dy
     * @param filter
     * @return
     */
    private static boolean checkByQFilter(DynamicObject dy, QFilter filter) {
        // A null filter or a null item fails the check, and the item is dropped from the search.
        if (Objects.isNull(filter) || Objects.isNull(dy)) {
            return false;
        }
        Object data = dy.get(filter.getProperty());
        // A missing property value passes only the "is null" operator.
        if (Objects.isNull(data)) {
            return "is null".equals(filter.getCP());
        }
        switch (filter.getCP()) {
            case "=":
                // Equality uses equals, so the types must agree: a Long 1 does not equal an
                // Integer 1.
                return data.equals(filter.getValue());
            case ">":
            case "<":
            case ">=":
            case "<=":
                return compareNumAndDate(data, filter.getValue(), filter.getCP());
            case "!=":
            case "<>":
                return !data.equals(filter.getValue());
            case "like":
                // Every "%" is removed and a contains check is made with letter case kept, so
                // "%abc%" and "abc%" both become a check for "abc", and "a%c" becomes a check for
                // "ac".
                return String.valueOf(data).contains(String.valueOf(filter.getValue()).replace("%", ""));
            case "not like":
                return !String.valueOf(data).contains(String.valueOf(filter.getValue()).replace("%", ""));
            case "in":
            case "not in":
                return filterIn(data, filter.getValue(), filter.getCP());
            // Here the value is known to be non-null, so "is null" fails and "is not null" passes.
            case "is null":
                return false;
            case "is not null":
                return true;
            // Any operator not listed lets the item through.
            default:
                // 暂时其他情况都放过
                return true;
        }
    }

    /**
     * 比较数字或日期大小
     * @param data1
     * @param data2
     * @param compareSymbol
     * @return
     */
    private static boolean compareNumAndDate(Object data1, Object data2, String compareSymbol) {
        int compareResult = 0;
        // Two Dates are compared by time; in any other case both values are turned into text and
        // then into BigDecimal, so Integer 5 and "5.0" compare as equal.
        if (data1 instanceof Date && data2 instanceof Date) {
            compareResult = ((Date) data1).compareTo((Date) data2);
        } else if (Objects.isNull(data1) || Objects.isNull(data2)) {
            return false;
        } else {
            compareResult = (new BigDecimal(String.valueOf(data1))).compareTo(new BigDecimal(String.valueOf(data2)));
        }
        switch (compareSymbol) {
            case ">":
                return compareResult > 0;
            case "<":
                return compareResult < 0;
            case ">=":
                return compareResult >= 0;
            case "<=":
                return compareResult <= 0;
        }
        // Reached only for a symbol outside the four handled ones, which then counts as a match.
        return true;
    }

    /**
     * in过滤条件判断，data1 是在data2中，则符合
     * @param data1
     * @param data2
     * @param compareSymbol
     * @return
     */
    private static boolean filterIn(Object data1, Object data2, String compareSymbol) {
        // For "in" with the list [1, 2] and data 2 the result is true, and for "not in" it is
        // false. Elements are compared with equals, so the types must agree.
        if (data2 instanceof Collection) {
            for (Object val : (Collection) data2) {
                if (data1.equals(val)) {
                    return "in".equals(compareSymbol);
                }
            }
        }
        // No match, or a value that is not a Collection, gives false for "in" and true for "not
        // in".
        return !"in".equals(compareSymbol);
    }

    /**
     * 从缓存中取出函数处理项
     * @param view     view
     * @param keyName  keyName
     * @param clazz    clazz
     * @param <T>      T
     * @return         List<T>
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> getFunctionItemsFromPageCache(IFormView view, String keyName, Class<T> clazz){
        // This reads keyName straight from the page cache, not from the shared formula map.
        HRPageCache pageCache = new HRPageCache(view);
        List<T> functionItems = pageCache.get(keyName, List.class);
        // When nothing is cached the capacity is zero and an empty list is returned.
        List<T> functionItemList = Lists.newArrayListWithCapacity(functionItems == null ? 0 : functionItems.size());
        if(!CollectionUtils.isEmpty(functionItems)){
            for (Object obj: functionItems) {
                // Map elements are rebuilt as clazz through JSON; other elements are cast
                // unchecked, so an element of the wrong type only fails when a caller reads it as
                // T.
                if(obj instanceof Map){
                    functionItemList.add(JSONObject.parseObject(SerializationUtils.toJsonString(obj), clazz));
                } else {
                    functionItemList.add((T) obj);
                }
            }
        }
        return functionItemList;
    }

}
