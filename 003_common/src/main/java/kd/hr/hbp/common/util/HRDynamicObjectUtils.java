/*
 * Copies matching properties between DynamicObject instances, turns them into maps or
 * comma-separated field lists, and resolves display text for combo and administrative-division
 * fields. Every copy overload funnels into the five-argument copy. That method gathers both sides'
 * property names and the target's primary key, then hands off to handletoPros, which walks the
 * target's properties, applies rename rules and ignore keys, and passes each value to putObj.
 * putObj fills entry collections either through HRHisEntryObjectUtils for temporal models or by
 * rebuilding rows in clearCopy, which calls copy again for each row, so nested entries are copied
 * recursively. The other helpers are independent and share no state.
 */
package kd.hr.hbp.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * DynamicObject的工具类，包含以下方法：
 * 属性copy、将DynamicObject转换为Map<String, Object>、获取其属性字符串
 */
public class HRDynamicObjectUtils {

    private static final String LOCALE_ID = "localeId";

    /**
     * 两个实体类的赋值，如果2个实体都包含属性，且名字相同，则进行赋值操作，通常源实体对象包含目标实体属性
     * 不会对主键进行赋值，目标实体的主键会被置空
     * 注意的点：
     * 如果属性值是DynamicObjectCollection，则对集合进行深拷贝
     * 如果属性值是多语言集合（LocaleDynamicObjectCollection），不进行拷贝
     *
     * @param from 源实体对象
     * @param to   目标实体对象，该对象会赋值到源实体对应属性的值
     */
    public static void copy(DynamicObject from, DynamicObject to) {
        // Delegates with no ignore keys, no rename rules and temporal entry handling off.
        HRDynamicObjectUtils.copy(from, to, null, null, false);
    }

    /**
     * 两个实体类的赋值，如果2个实体都包含属性，且名字相同，则进行赋值操作，通常源实体对象包含目标实体属性
     * 不会对主键进行赋值，目标实体的主键会被置空
     * 注意的点：
     * 如果属性值是DynamicObjectCollection，则对集合进行深拷贝
     * 如果属性值是多语言集合（LocaleDynamicObjectCollection），不进行拷贝
     *
     * @param from     源实体对象
     * @param to       目标实体对象，该对象会赋值到源实体对应属性的值
     * @param isHisModel 模型是否是时态模型，该标识用在分录的拷贝上
     */
    public static void copy(DynamicObject from, DynamicObject to, boolean isHisModel) {
        // Same as the two-argument form, but lets the caller switch on the temporal entry path in
        // putObj.
        HRDynamicObjectUtils.copy(from, to, null, null, isHisModel);
    }

    /**
     * 两个实体类的赋值，如果2个实体都包含属性，且名字相同，则进行赋值操作，通常源实体对象包含目标实体属性
     * 不会对主键进行赋值，目标实体的主键会被置空
     * 注意的点：
     * 如果属性值是DynamicObjectCollection，则对集合进行深拷贝
     * 如果属性值是多语言集合（LocaleDynamicObjectCollection），不进行拷贝
     *
     * @param from       源实体对象
     * @param to         目标实体对象，该对象会赋值到源实体对应属性的值
     * @param ignoreKeys 忽略的属性,不进行赋值
     */
    public static void copy(DynamicObject from, DynamicObject to, Set<String> ignoreKeys) {
        HRDynamicObjectUtils.copy(from, to, ignoreKeys, null, false);
    }

    /**
     * 两个实体类的赋值，如果2个实体都包含属性，且名字相同，则进行赋值操作，通常源实体对象包含目标实体属性
     * 不会对主键进行赋值，目标实体的主键会被置空
     * 注意的点：
     * 如果属性值是DynamicObjectCollection，则对集合进行深拷贝
     * 如果属性值是多语言集合（LocaleDynamicObjectCollection），不进行拷贝
     *
     * @param from       源实体对象
     * @param to         目标实体对象，该对象会赋值到源实体对应属性的值
     * @param ignoreKeys 忽略的属性,不进行赋值
     * @param isHisModel 模型是否是时态模型，该标识用在分录的拷贝上
     */
    public static void copy(DynamicObject from, DynamicObject to, Set<String> ignoreKeys, boolean isHisModel) {
        HRDynamicObjectUtils.copy(from, to, ignoreKeys, null, isHisModel);
    }

    /**
     * 两个实体类的赋值，如果2个实体都包含属性，且名字相同，则进行赋值操作，通常源实体对象包含目标实体属性
     * 不会对主键进行赋值，目标实体的主键会被置空
     * * 注意的点：
     * * 如果属性值是DynamicObjectCollection，则对集合进行深拷贝
     * * 如果属性值是多语言集合（LocaleDynamicObjectCollection），不进行拷贝
     *
     * @param from        源实体对象
     * @param to          目标实体对象，该对象会赋值到源实体对应属性的值
     * @param transKeyMap 转换属性的规则,from对应to属性的值
     */
    public static void copy(DynamicObject from, DynamicObject to, Map<String, String> transKeyMap) {
        // Rename rules are keyed by source property name, so {"a": "b"} writes from.a into to.b.
        HRDynamicObjectUtils.copy(from, to, null, transKeyMap, false);
    }

    /**
     * 两个实体类的赋值，如果2个实体都包含属性，且名字相同，则进行赋值操作，通常源实体对象包含目标实体属性
     * 不会对主键进行赋值，目标实体的主键会被置空
     * 注意的点：
     * 如果属性值是DynamicObjectCollection，则对集合进行深拷贝
     * 如果属性值是多语言集合（LocaleDynamicObjectCollection），不进行拷贝
     *
     * @param from        源实体对象
     * @param to          目标实体对象，该对象会赋值到源实体对应属性的值
     * @param transKeyMap 转换属性的规则,from对应to属性的值
     * @param isHisModel    模型是否是时态模型，该标识用在分录的拷贝上
     */
    public static void copy(DynamicObject from, DynamicObject to,
                            Map<String, String> transKeyMap,boolean isHisModel) {
        HRDynamicObjectUtils.copy(from, to, null, transKeyMap, isHisModel);
    }

    /**
     * 两个实体类的赋值，如果2个实体都包含属性，且名字相同，则进行赋值操作，通常源实体对象包含目标实体属性
     * 不会对主键进行赋值，目标实体的主键会被置空
     * 注意的点：
     * 如果属性值是DynamicObjectCollection，则对集合进行深拷贝
     * 如果属性值是多语言集合（LocaleDynamicObjectCollection），不进行拷贝
     *
     * @param from        源实体对象
     * @param to          目标实体对象，该对象会赋值到源实体对应属性的值
     * @param ignoreKeys  忽略的属性,不进行赋值
     * @param transKeyMap 转换属性的规则,from对应to属性的值
     */
    public static void copy(DynamicObject from, DynamicObject to, Set<String> ignoreKeys,
                            Map<String, String> transKeyMap) {
        HRDynamicObjectUtils.copy(from, to, ignoreKeys, transKeyMap, false);
    }

    /**
     * 两个实体类的赋值，如果2个实体都包含属性，且名字相同，则进行赋值操作，通常源实体对象包含目标实体属性
     * 不会对主键进行赋值，目标实体的主键会被置空
     * * 注意的点：
     * * 如果属性值是DynamicObjectCollection，则对集合进行深拷贝
     * * 如果属性值是多语言集合（LocaleDynamicObjectCollection），不进行拷贝
     *
     * @param from        源实体对象
     * @param to          目标实体对象，该对象会赋值到源实体对应属性的值
     * @param ignoreKeys  忽略的属性,不进行赋值, * 注意，如果是多语言类型，只要实体属性里面有包含，主键就不置空
     * @param transKeyMap 转换属性的规则,from对应to属性的值, 注意 转换规则中的属性不受ignoreKeys限制
     * @param isHisModel  模型是否是时态模型，该标识用在分录的拷贝上
     */
    public static void copy(DynamicObject from, DynamicObject to, Set<String> ignoreKeys, Map<String, String> transKeyMap,
            boolean isHisModel) {

        // Null objects, or types with no properties, make the copy a silent no-op rather than an
        // error.
        if (from == null || to == null) {
            return;
        }
        DataEntityPropertyCollection fromPros = from.getDataEntityType().getProperties();
        if (CollectionUtils.isEmpty(fromPros)) {
            return;
        }
        DataEntityPropertyCollection toPros = to.getDataEntityType().getProperties();
        if (CollectionUtils.isEmpty(toPros)) {
            return;
        }

        // Property names go into these sets as declared, the way the later lookups use them.
        HashSet<String> fromPsSet = new HashSet<>(fromPros.size());
        for (IDataEntityProperty pro : fromPros) {
            fromPsSet.add(String.valueOf(pro.getName()));
        }
        HashSet<String> toPsSet = new HashSet<>(fromPros.size());
        for (IDataEntityProperty pro : toPros) {
            toPsSet.add(String.valueOf(pro.getName()));
        }
        // Only the target's key is read, because handletoPros compares it against target-side
        // names.
        ISimpleProperty primaryKeyObj = to.getDataEntityType().getPrimaryKey();
        String primaryKey = "";
        if (primaryKeyObj != null) {
            primaryKey = primaryKeyObj.getName();
        }

        handletoPros(from, to, ignoreKeys, transKeyMap, toPros, fromPsSet, toPsSet, primaryKey, isHisModel);

    }

    /**
     * Works in two passes: first over the target's properties, then over rename rules whose source
     * name matched no target property. Example: with rules {"name": "title"}, when the loop
     * reaches target property "name", fromProName stays "name" and toProName becomes "title". So
     * from.name is written into to.title, and the rule is dropped from the leftovers.
     */
    private static void handletoPros(DynamicObject fromObj, DynamicObject toObj, Set<String> ignoreKeys,
            Map<String, String> transKeyMap, DataEntityPropertyCollection toPros, HashSet<String> fromPsSet,
            HashSet<String> toPsSet, String primaryKey, boolean isHisModel) {
        // Working copy of the rules. Entries are removed as target properties consume them, so
        // what is left after the loop names source properties that the target lacks under that
        // same name.
        Map<String, String> toObjNotExistTransKeyMap = null;
        if (transKeyMap != null) {
            toObjNotExistTransKeyMap = new HashMap<>(transKeyMap);
        }
        for (IDataEntityProperty pro : toPros) {
            String toProName = pro.getName();
            String fromProName = toProName;

            // The rule is looked up by the target property's own name, used as a source name. A
            // rule mapped to null counts as absent. Renamed properties bypass ignoreKeys, because
            // the ignore check only runs in the else branch.
            if (transKeyMap != null && Objects.nonNull(transKeyMap.get(fromProName))) {
                toProName = transKeyMap.get(fromProName);
                if (toObjNotExistTransKeyMap != null) {
                    toObjNotExistTransKeyMap.remove(fromProName);
                }
            } else {
                // ignoreKeys is matched against the unrenamed property name.
                if (ignoreKeys != null && ignoreKeys.contains(toProName)) {
                    continue;
                }
            }

            // Both sides must declare the property, as checked against the name sets.
            // Properties that only one side has are skipped rather than failing.
            if (!fromPsSet.contains(fromProName) || !toPsSet.contains(toProName)) {
                continue;
            }

            // A same-named primary key is never copied. It is set to null so the target looks like a
            // new record, unless ignoreKeys names a property of a "locale" typed target, in which case
            // the existing key is kept. A key reached through a transKeyMap rule is copied.
            if (toProName.equals(primaryKey) && toProName.equals(fromProName)) {
                // ignoreKeysIsLocale inspects only the target's runtime type; the source object
                // plays no part in keeping the key.
                DynamicObjectType entityType = toObj.getDynamicObjectType();
                if (!ignoreKeysIsLocale(ignoreKeys, entityType)) {
                    toObj.set(toProName, null);
                }
                continue;
            }

            // The value is read by the source name and written under the possibly renamed target
            // name.
            Object value = fromObj.get(fromProName);
            putObj(toObj, ignoreKeys, transKeyMap, toProName, value, isHisModel);

        }

        // Null when no rules were given, and empty when every rule was matched in the first pass.
        if (toObjNotExistTransKeyMap == null || toObjNotExistTransKeyMap.isEmpty()) {
            return;
        }

        // 处理未被目标实体属性匹配到的转换规则
        for (Map.Entry<String, String> transEntry : toObjNotExistTransKeyMap.entrySet()) {
            String fromProName = transEntry.getKey();
            String toProName = transEntry.getValue();

            // A rule left here renames its source, so a primary key it names as target is copied.
            if (!fromPsSet.contains(fromProName) || !toPsSet.contains(toProName)) {
                continue;
            }

            // ignoreKeys is not consulted here either, so a leftover rule applies whenever both
            // names exist.
            Object value = fromObj.get(fromProName);
            putObj(toObj, ignoreKeys, transKeyMap, toProName, value, isHisModel);

        }
    }

    private static void putObj(DynamicObject toObj, Set<String> ignoreKeys, Map<String, String> transKeyMap,
            String toProName, Object value, boolean isHisModel) {
        if (value instanceof DynamicObjectCollection) {
            // A multi-language collection is skipped entirely, so the target's own locale rows
            // stay untouched. Plain values, including referenced objects and null, take the else
            // branch and are assigned as they are.
            if (value instanceof LocaleDynamicObjectCollection) {
                return;
            }
            DynamicObjectCollection formEntity = (DynamicObjectCollection)value;
            // Rows are written into the target's existing collection rather than the source
            // collection being shared, so the target keeps its own row type.
            DynamicObjectCollection toEntity = toObj.getDynamicObjectCollection(toProName);
            if (toEntity != null) {
                DynamicObjectType entityType = toEntity.getDynamicObjectType();
                // Link entries are kept off the temporal path even though they are entry types.
                boolean isEntry =
                        ((Object)entityType instanceof EntryType) && !((Object)entityType instanceof LinkEntryType);
                // The temporal copy is used only for entry collections when isHisModel is set;
                // everything else falls back to clearCopy.
                if (isHisModel && isEntry) {
                    // 校验目标分录
                    HRHisEntryObjectUtils.validateEntry(toEntity);
                    // The parent number is taken from the target collection's own type hierarchy.
                    String parentEntityNumber = getParentEntityNumber(entityType, toEntity);
                    HRHisEntryObjectUtils.entryCopy(formEntity, ignoreKeys, toEntity, parentEntityNumber);
                } else {
                    clearCopy(formEntity, toEntity, ignoreKeys, entityType, transKeyMap);
                }
            }
            // Re-sets the same collection instance. If the target had no collection under that
            // name, the property is set to null.
            toObj.set(toProName, toEntity);
        } else {
            toObj.set(toProName, value);
        }
    }

    /**
     * Discards every existing target row, then builds one new row of the target entry type for
     * each source row and fills it through copy, which nulls each new row's primary key.
     * ignoreKeys and transKeyMap pass down to the rows, but isHisModel does not, so nested levels
     * always use the non-temporal path.
     */
    private static void clearCopy(DynamicObjectCollection formEntity, DynamicObjectCollection toEntity,
            Set<String> ignoreKeys, DynamicObjectType entityType, Map<String, String> transKeyMap) {
        toEntity.clear();
        for (DynamicObject baseEntry : formEntity) {
            DynamicObject newEntry = new DynamicObject(entityType);
            HRDynamicObjectUtils.copy(baseEntry, newEntry, ignoreKeys, transKeyMap);
            toEntity.add(newEntry);
        }
    }

    /**
     * 判断ignoreKeys里面的属性，如果是多语言，则返回true, 忽略
     *
     * @param ignoreKeys 忽略的属性
     * @param entityType 实体类型
     */
    private static boolean ignoreKeysIsLocale(Set<String> ignoreKeys, DynamicObjectType entityType) {
        // A null or empty ignore set, or a missing type, means the key is cleared as usual.
        if (entityType == null || ignoreKeys == null || ignoreKeys.size() == 0) {
            return false;
        }
        // Only a type named "locale" qualifies, and any single one of its property names in
        // ignoreKeys is enough to return true.
        if (!"locale".equals(entityType.getName())) {
            return false;
        }
        DataEntityPropertyCollection properties = entityType.getProperties();
        for (IDataEntityProperty property : properties) {
            if (ignoreKeys.contains(property.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 将动态实体类转换为Map<String, Object>对象，用于封装业务参数
     *
     * @param dy 实体对象
     * @return Map<String, Object>
     * @throws KDBizException 业务异常
     */
    public static Map convertDynamicObjectToMap(DynamicObject dy) throws KDBizException {
        // Returns a new mutable HashMap even for null input or a type with no properties, so
        // callers can add to it.
        Map<String, Object> map = new HashMap<>();
        if (dy == null) {
            return map;
        }
        DataEntityPropertyCollection dePros = dy.getDataEntityType().getProperties();
        if (dePros == null || dePros.size() == 0) {
            return map;
        }
        for (IDataEntityProperty pro : dePros) {
            String proName = pro.getName();
            Object value = dy.get(proName);

            // A referenced object is converted recursively and placed in the map as a nested map.
            if (value instanceof DynamicObject) {
                // F7属性
                Map<String, Object> f7Map = convertDynamicObjectToMap((DynamicObject)value);
                map.put(proName, f7Map);
                continue;
            }
            // Every collection, multi-language ones included, becomes a list of maps in row order;
            // an empty collection gives an empty list.
            if (value instanceof DynamicObjectCollection) {
                List<Map<String, Object>> entryList = new ArrayList<>();
                // 分录属性
                DynamicObjectCollection dyEntrys = (DynamicObjectCollection)value;
                for (DynamicObject dyEntry : dyEntrys) {
                    Map<String, Object> entryMap = convertDynamicObjectToMap(dyEntry);
                    entryList.add(entryMap);
                }
                map.put(proName, entryList);
                continue;// 分录层级的属性，不进一步处理
            }
            // 普通属性
            map.put(proName, value);
        }

        return map;
    }

    /**
     * 获取该实体中所有属性名，以逗号分隔，除去以_id和text结尾的属性
     *
     * @param dy 实体对象
     * @return String
     */
    public static String getQueryFields(DynamicObject dy) {
        // Returns an empty string rather than null when there is nothing to list.
        if (dy == null) {
            return "";
        }
        DataEntityPropertyCollection pros = dy.getDataEntityType().getProperties();
        if (pros == null || pros.size() == 0) {
            return "";
        }
        StringBuilder queryFieldsStr = new StringBuilder();
        for (IDataEntityProperty pro : pros) {
            // Names are lowercased before both the suffix test and the output, so "Org_ID" is also
            // dropped. Example: properties id, Name, org_id and nametext give "id,name".
            String proStr = pro.getName().toLowerCase(Locale.ROOT);
            if (proStr.endsWith("_id") || proStr.endsWith("text")) {
                continue;
            }
            queryFieldsStr.append(proStr).append(',');
        }
        // 删除最后一个逗号','
        if (queryFieldsStr.length() > 0) {
            // Trims the trailing comma, and is skipped when every property was filtered out.
            queryFieldsStr.delete(queryFieldsStr.length() - 1, queryFieldsStr.length());
        }
        return queryFieldsStr.toString();
    }

    /**
     * 比较2个实体是否一致，主要比较id
     *
     * @param obj1 实体1
     * @param obj2 实体2
     * @return 判断结果
     */
    public static boolean equals(DynamicObject obj1, DynamicObject obj2) {
        if (obj1 == obj2) {
            return true;
        }
        if (obj1 == null || obj2 == null) {
            return false;
        }
        // Compares only the values read through getLong("id"), whatever the types or other fields.
        return obj1.getLong("id") == obj2.getLong("id");
    }

    /**
     * 获取下拉框属性的显示值
     *
     * @param dynamicObject 实体对象
     * @param field         属性，比如status
     * @return 显示值
     */
    public static String getComboFieldDisplayValue(DynamicObject dynamicObject, String field) {
        IDataEntityProperty dataEntityProperty =
            dynamicObject.getDataEntityType().getProperties().get(field);
        // Non-combo fields return their stored string unchanged.
        String value = dynamicObject.getString(field);
        if (dataEntityProperty instanceof ComboProp) {
            List<ValueMapItem> comboItemList = ((ComboProp)dataEntityProperty).getComboItems();
            for (ValueMapItem comboItem : comboItemList) {
                // The first combo item whose value equals the stored string supplies its localized
                // name. With no match, the stored string is returned.
                if (comboItem.getValue().equals(value)) {
                    value = comboItem.getName().getLocaleValue();
                    break;
                }
            }
        }
        return value;
    }

     /**
     * 获取属性的显示值，行政区划属性返回以'/'分隔的全称，下拉框属性返回显示名
     *
     * @param dy 实体对象
     * @param field         属性，比如status
     * @return 显示值
     */
    public static String getStringValue(DynamicObject dy,String field){
        Object propObject=dy.getDataEntityType().getProperties().get(field);
            // Every branch starts from the stored value as text. An empty division value, and any
            // field that is neither a division nor a combo, return that text unchanged.
            String result = HRObjectUtils.convertObjectToString(dy.get(field));
            if(propObject instanceof AdminDivisionProp){
                if(!HRStringUtils.isEmpty(result)){
                    String adminDivision = "";
                    // The stored division value is treated as a numeric id, so text that is not a
                    // number makes parseLong throw NumberFormatException.
                    long adminDivisionId = Long.parseLong(result);
                    QFilter idFilter =new QFilter("id","=",adminDivisionId);
                    // Reads one bd_admindivision row by id for its fullname. If none is found, the
                    // id text itself is split instead.
                    DynamicObject admindivisionDynamic =QueryServiceHelper.queryOne("bd_admindivision","fullname",idFilter.toArray());
                    String admindivisionFullName =admindivisionDynamic!=null?admindivisionDynamic.getString("fullname"):result;
                    // Example: a fullname "A_B_C" becomes "A/B/C", since each part gets a '/' and
                    // the last one is cut off.
                    String[] admindivisionArray=admindivisionFullName.split("_");
                    StringBuilder adminDivisionBuilder = new StringBuilder();
                    int length=admindivisionArray.length;
                        for(int i =0;i<length;i++){
                            adminDivisionBuilder.append(admindivisionArray[i]);
                            adminDivisionBuilder.append('/');
                        }
                    // Guards against split returning no parts, such as a fullname made only of
                    // underscores, which leaves an empty result.
                    if (adminDivisionBuilder.length() > 0) {
                        adminDivision=adminDivisionBuilder.substring(0, adminDivisionBuilder.length() - 1);
                    }
                    return adminDivision;
                }
            }else if(propObject instanceof ComboProp){
                // Uses the same value-to-name lookup as getComboFieldDisplayValue.
                List<ValueMapItem> comboItems = ((ComboProp)propObject).getComboItems();
                for (ValueMapItem comboItem : comboItems) {
                    if (comboItem.getValue().equals(result)) {
                        result = comboItem.getName().getLocaleValue();
                        break;
                    }
                }
            }
        return result;
    }

    /**
     * Called only for entry collections. A sub-entry's owning entity is two levels up and a plain
     * entry's is one level up; non-entry types give null.
     */
    private static String getParentEntityNumber(DynamicObjectType entityType, DynamicObjectCollection toEntity) {
        String parentEntityNumber = null;
        if ((Object)entityType instanceof EntryType) {
            if ((Object)entityType instanceof SubEntryType) {
                parentEntityNumber = toEntity.getDynamicObjectType().getParent().getParent().getName();
            } else {
                parentEntityNumber = toEntity.getDynamicObjectType().getParent().getName();
            }
        }
        return parentEntityNumber;
    }

    /**
     * 判断实体是否存在属性
     * @param dynamicObject 实体对象
     * @param propertyName 属性名
     * @return 判断结果
     */
    public static boolean isPropertyExist(DynamicObject dynamicObject, String propertyName) {
        if (Objects.isNull(dynamicObject)) {
            return false;
        }

        // Looks the name up on the object's runtime type; a null object counts as not having the
        // property.
        DynamicProperty property = dynamicObject.getDynamicObjectType().getProperty(propertyName);

        return Objects.nonNull(property);
    }

    public static DynamicObjectType buildDyObjType(String entityName) {
        // entityName is checked by HRAssert.notBlank before a type carrying only that name is
        // created.
        HRAssert.notBlank(entityName, "entityName cannot be empty");
        return new DynamicObjectType(entityName);
    }


    public static DynamicObject createEmptyDyObj(String entityName) {
        // Builds an instance of the name-only type from buildDyObjType, under the same blank-name
        // check.
        return new DynamicObject(buildDyObjType(entityName));
    }

    /**
     * 将DynamicObject转换成Map
     * @param sourceDynObj 源DynamicObject
     * @param targetToMap 目标Map
     * @param fieldMap key为要更新的属性名，value为别名（无别名取key）
     */
    public static void assemblyDynToMap(DynamicObject sourceDynObj, Map targetToMap, Map<String, String> fieldMap) {
        // With no field map, the whole object is converted recursively. With one, only the listed
        // fields are copied, and their values go in as they are, so references and collections are
        // not turned into maps.
        if (ObjectUtils.isEmpty(fieldMap)) {
            // 如果 fieldMap 为空，则直接取出 sourceDynObj 中所有字段放入 targetToMap
            targetToMap.putAll(HRDynamicObjectUtils.convertDynamicObjectToMap(sourceDynObj));
            return;
        }

        for (Map.Entry<String, String> entry : fieldMap.entrySet()) {
            String fieldName = entry.getKey();
            String fieldValue = entry.getValue();
            // Example: {"org": "orgId"} stores the source's org under "orgId", while {"org": ""}
            // stores it under "org".
            if (!StringUtils.isEmpty(fieldValue)) {
                targetToMap.put(fieldValue, sourceDynObj.get(fieldName));
            } else {
                targetToMap.put(fieldName, sourceDynObj.get(fieldName));
            }
        }
    }

    /**
     * DynamicObject序列化
     * @param objects DynamicObject[]
     * @param dt 动态类型
     * @return List<Map<String, Object>>
     */
    public static List<Map<String, Object>> serializeToMap(DynamicObject[] objects, DynamicObjectType dt) {
        // Default values are left out of the serialized maps.
        return serializeToMap(objects, dt, false);
    }

    /**
     * DynamicObject序列化
     *
     * @param objects 需序列化的动态类型数组
     * @param dt 动态类型
     * @param isSerializeDefaultValue 是否加入默认值到序列化对象
     */
    public static List<Map<String, Object>> serializeToMap(DynamicObject[] objects, DynamicObjectType dt,
        boolean isSerializeDefaultValue) {
        // Null input gives null rather than an empty list, and an empty array gives an immutable
        // empty list.
        if (objects == null) {
            return null;
        }

        if (objects.length == 0) {
            return Collections.emptyList();
        }

        // One binder and serializer are built for dt and reused for every element, and each map is
        // added in array order.
        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(dt);
        binder.setOnlyDbProperty(false); // 保留所有属性值
        binder.setSerializeDefaultValue(isSerializeDefaultValue);
        DcJsonSerializer jsr = new DcJsonSerializer(binder);
        List<Map<String, Object>> list = new ArrayList<>(objects.length);
        for (DynamicObject object : objects) {
            Map<String, Object> map = jsr.serializeToMap(object, null);
            list.add(map);
        }
        return list;
    }
}
