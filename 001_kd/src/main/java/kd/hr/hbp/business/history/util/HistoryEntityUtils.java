/*
 * Compares and copies the platform's dynamic objects for history entities.
 * compareHistoryDynamicObject picks, per history entity model, which new records to keep, and
 * copies the effective record's bo onto each one. In the ordinary case it relies on
 * compareDynamicObjectData, which walks the entity's filtered field list and defers to
 * compareValues. compareValues in turn descends into collections through
 * compareDynamicObjectCollection and the row matchers. The copy and compare paths each skip fields
 * named by a fresh ignore collection built on every call, and the null-check helpers at the end
 * test that named fields hold values.
 */
package kd.hr.hbp.business.history.util;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.HistoryEntityModel;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

import com.google.common.collect.Lists;

public class HistoryEntityUtils {

    private static final Log LOG = LogFactory.getLog(HistoryEntityUtils.class);

    /**
     * Returns, keyed by history entity number, the new records to save; records placed in the
     * result are the caller's objects, changed in place. With no effecting map, every model's new
     * record is taken and given the bo of its addNewDataHisEffectingDataMap entry. Otherwise mode
     * type "2" takes the new record whenever both it and the effecting record exist, and other
     * modes take it only when compareDynamicObjectData finds a difference. Entities missing from
     * either map are left out.
     */
    public static Map<String, DynamicObject> compareHistoryDynamicObject(Map<String, DynamicObject> newDataMap, Map<String, DynamicObject> effectingDataMap, List<HistoryEntityModel> historyEntityModels, Map<String, DynamicObject> addNewDataHisEffectingDataMap) {
        Map<String, DynamicObject> result = new HashMap<>();
        for (HistoryEntityModel historyEntityModel : historyEntityModels) {
            String entityNumber = historyEntityModel.getHisEntityNumber();
            String modelType = historyEntityModel.getModeType();
            DynamicObject newDyn = newDataMap.get(entityNumber);
            if (effectingDataMap==null) {
                // In this branch both addNewDataHisEffectingDataMap and newDataMap must hold an
                // entry for every model, since both records are dereferenced without a null check.
                DynamicObject effectingDyn = addNewDataHisEffectingDataMap.get(entityNumber);
                newDyn.set("bo", effectingDyn.get("bo"));
                result.put(entityNumber, newDyn);
                continue;
            } else {
                DynamicObject effectingDyn = effectingDataMap.get(entityNumber);
                // Missing records are only logged here; with either side null the check further
                // down also fails, so the entity is dropped.
                if (HRStringUtils.equals(modelType, "2")) {
                    if(null == newDyn){
                        LOG.error("compareHistoryDynamicObject-1,"+entityNumber +":"+ newDataMap.keySet());
                    }
                    if(null == effectingDyn){
                        LOG.error("compareHistoryDynamicObject-2,"+entityNumber +":"+ newDataMap.keySet());
                    }
                    if(null != newDyn && null!=effectingDyn){
                        newDyn.set("bo", effectingDyn.get("bo"));
                        result.put(entityNumber, newDyn);
                        continue;
                    }

                }
                if(null !=newDyn &&null !=effectingDyn) {
                    if (!compareDynamicObjectData(newDyn, effectingDyn)) {
                        // The new record takes over the effective record's bo, which the
                        // comparison above ignores.
                        newDyn.set("bo", effectingDyn.get("bo"));
                        result.put(entityNumber, newDyn);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns true when every compared field matches and false at the first difference; either
     * argument being null gives false. The new record's type must be a MainEntityType for the cast
     * to succeed.
     */
    public static Boolean compareDynamicObjectData(DynamicObject newDyn, DynamicObject effectingDyn) {
        if(newDyn==null||effectingDyn==null){
            return false;
        }
        // The field list is taken from the new record's type only, so a field present only on the
        // effective record is never compared.
        List<String> fieldsNameList = getFieldsNameList((MainEntityType) newDyn.getDataEntityType()); //获取一条数据的全部字段
        List<String> ignoreKeyList = getCompareIgnoreKeyList();
        for (String fieldName : fieldsNameList) {
            if (ignoreKeyList.contains(fieldName)) {
                continue;
            }
            Object nValue = newDyn.get(fieldName);
            Object effectingValue = effectingDyn.get(fieldName);
            // A Long 0 on the new side matches a null effective value, but not the reverse: new 0L
            // against effective null is skipped as equal, while new null against effective 5L
            // returns false on the next check.
            if ((((nValue instanceof Long) && effectingValue==null && nValue.equals(0L))) ||
                    (nValue ==null && effectingValue ==null)) { // 如果两个null也被认为是相等的
                continue;
            } else {
                if(nValue ==null){
                    return false;
                }
                // A non-null new value against a null effective value counts as a difference.
                if(effectingValue !=null &&compareValues(nValue, effectingValue)){ // 如果都不是null
                    continue;
                }else{
                    return false;
                }
            }
        }

        return true;

    }

    public static DynamicObject copyHisDynamicObjectWithIgnoreKeySet(DynamicObject hisDy, Set<String> ignoreKeysSet) {
        // Builds an empty object of the same entity name through HRBaseServiceHelper and hands
        // both objects, with the ignore set, to HRDynamicObjectUtils.copy; the new object is
        // returned, not hisDy.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(hisDy.getDataEntityType().getName());
        DynamicObject dy =  serviceHelper.generateEmptyDynamicObject();
        HRDynamicObjectUtils.copy(hisDy, dy, ignoreKeysSet);
        return dy;
    }




    /**
     * 复制历史属性dynamicObject
     */
    public static DynamicObject copyHisDynamicObject(DynamicObject hisDy) {

        // Uses the copy ignore set, which, unlike the compare list, does not hold bo, modifier or
        // modifytime.
        return copyHisDynamicObjectWithIgnoreKeySet(hisDy,getIgnoreKeysSet());
    }



    /**
     * 获取动态对象的值
     * @param dataDyn 动态对象
     * @param fieldName 比较字段名
     * @return 字段值
     */
    public static Long getDynamicObjectFieldId(DynamicObject dataDyn, String fieldName) {
        // A null value gives 0L, a referenced object gives its id, and any other value must be a
        // Long or the cast throws ClassCastException.
        Object obj = dataDyn.get(fieldName);
        if (obj == null) {
            return 0L;
        }
        Long objId = 0L;
        if (obj instanceof DynamicObject) {
            objId = ((DynamicObject) obj).getLong("id");
        } else if (obj != null) {
            objId = (Long) obj;
        }
        return objId;
    }

    /**
     * copy dynamicObject时，忽略的字段
     */
    public static Set<String> getIgnoreKeysSet() {
        // A new set of 21 keys is built on every call, so a caller may add to it without affecting
        // other callers.
        Set<String> set = Sets.newHashSetWithExpectedSize(25);
        set.add("bsed");
        set.add("bred");
        set.add("bredt");
        set.add("bsled");
        set.add("brled");
        set.add("brledt");
        set.add("ce");
        set.add("cedt");
        set.add("lme");
        set.add("lmedt");
        set.add("ee");
        set.add("eedt");
        set.add("lee");
        set.add("leedt");
        set.add("de");
        set.add("dedt");
        set.add("lde");
        set.add("ldedt");
        set.add("datastatus");
        set.add("islastversion");
        set.add("isnewbo");
        return set;
    }

    public static List<String> getFieldsNameList(MainEntityType entityType) {
        // Uses getProperties rather than getFields, and drops any name containing "_id" in any
        // letter case plus the exact names multilanguagetext and id; for example org_id and ORG_ID
        // are both dropped.
        List<String> fieldsNameList = Lists.newArrayListWithExpectedSize(entityType.getFields().size());
        DataEntityPropertyCollection collection = entityType.getProperties();
        for (IDataEntityProperty property : collection) {
            String propertyName = property.getName();
            // 排除含_id、multilanguagetext和id的字段
            if (HRStringUtils.indexOfIgnoreCase(propertyName, "_id") == -1 && !HRStringUtils.equals(propertyName, "multilanguagetext") && !HRStringUtils.equals(propertyName, "id")) {
                fieldsNameList.add(propertyName);
            }
        }
        return fieldsNameList;
    }

    public static String getFieldsNamesString(MainEntityType entityType) {
        // Unlike getFieldsNameList, lists every entry of getFields without filtering, joined by
        // commas.
        List<String> fieldsNameList = Lists.newArrayListWithExpectedSize(entityType.getFields().size());
        for (IDataEntityProperty property : entityType.getFields().values()) {
            String propertyName = property.getName();
            fieldsNameList.add(propertyName);
        }
        return changeListToString(fieldsNameList);
    }

    public static List<String> getFieldsNameList(String entityNumber) {
        // Resolves the entity number through EntityMetadataCache, then applies the same filtering
        // as the type-based overload.
        MainEntityType hisEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        return getFieldsNameList(hisEntityType);
    }

    public static String getFieldsNamesString(String entityNumber) {
        MainEntityType hisEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        return getFieldsNamesString(hisEntityType);
    }

    /**
     * Joins names with commas and no spaces; for example name and number become "name,number", and
     * an empty list gives an empty string.
     */
    private static String changeListToString(List<String> nameList) {
        String convertString = "";
        for (String name : nameList) {
            if (HRStringUtils.isEmpty(convertString)) {
                convertString = name;
            } else {
                convertString = convertString + "," + name;
            }
        }
        return convertString;
    }

    /**
     * 比较版本时忽略的字段
     */
    public static List<String> getCompareIgnoreKeyList() {
        // Rebuilt on every call: the 21 copy-ignore keys plus bo, modifier and modifytime, 24 in
        // all. contains on this list is a linear scan for each field checked.
        List<String> keyList = Lists.newArrayListWithExpectedSize(30);
        keyList.add("bsed");
        keyList.add("bred");
        keyList.add("bredt");
        keyList.add("bsled");
        keyList.add("brled");
        keyList.add("brledt");
        keyList.add("ce");
        keyList.add("cedt");
        keyList.add("lme");
        keyList.add("lmedt");
        keyList.add("ee");
        keyList.add("eedt");
        keyList.add("lee");
        keyList.add("leedt");
        keyList.add("de");
        keyList.add("dedt");
        keyList.add("lde");
        keyList.add("ldedt");
        keyList.add("datastatus");
        keyList.add("islastversion");
        keyList.add("isnewbo");
        keyList.add("bo");
        keyList.add("modifier");//忽略修改人
        keyList.add("modifytime");//忽略修改时间
        return keyList;
    }

    /**
     * 判断两个值是否相等
     */
    public static boolean compareValues(Object newVal, Object oldVal) {
        // The result starts true and only ever turns false, and any type with no branch of its own
        // falls back to equals. The enabled languages are fetched from IInteService on every call,
        // even for plain values.
        boolean result = true;
        IInteService service = ServiceFactory.getService(IInteService.class);
        List<EnabledLang> enabledLangList = service.getEnabledLang();
        // Multilingual values are compared text by text for each enabled language; if no language
        // is enabled nothing is checked and the values count as equal. oldVal is cast to the same
        // type as newVal.
        if (newVal instanceof OrmLocaleValue) { //多语言的判断
            if (!CollectionUtils.isEmpty(enabledLangList)) {
                for (EnabledLang enabledLang : enabledLangList) {
                    String number = enabledLang.getNumber();
                    String newItem = ((OrmLocaleValue) newVal).getItem(number);
                    String oldItem = ((OrmLocaleValue) oldVal).getItem(number);
                    if (!HRStringUtils.equals(newItem, oldItem)) {
                        result = false;
                    }
                }
            }
        } else if (newVal instanceof LocaleString) { //多语言的判断
            if (!CollectionUtils.isEmpty(enabledLangList)) {
                for (EnabledLang enabledLang : enabledLangList) {
                    String number = enabledLang.getNumber();
                    String newItem = ((LocaleString) newVal).getItem(number);
                    String oldItem = ((LocaleString) oldVal).getItem(number);
                    if (!HRStringUtils.equals(newItem, oldItem)) {
                        result = false;
                    }
                }
            }
        } else if (newVal instanceof DynamicObject) { // 结构类型基础资料，动态对象的判断（仅判断id）
            Long newId = ((DynamicObject) newVal).getLong("id");
            Long oldId = ((DynamicObject) oldVal).getLong("id");
            if (!newId.equals(oldId)) {
                result = false;
            }
        } else if ((newVal instanceof Long) && (oldVal instanceof DynamicObject)) { // 结构类型基础资料，长整型和动态对象的判断，仅判断id
            Long oldId = ((DynamicObject) oldVal).getLong("id");
            Long newId = (Long) newVal;
            if (!oldId.equals(newId)) {
                result = false;
            }
        } else if (newVal instanceof DynamicObjectCollection) { // 动态对象集合的判断
            result = compareDynamicObjectCollection(((DynamicObjectCollection) newVal),
                    ((DynamicObjectCollection) oldVal));
        } else if ((newVal instanceof BigDecimal) && (oldVal instanceof BigDecimal)) { // 数值比较忽略精度差异
            if (((BigDecimal) newVal).compareTo((BigDecimal) oldVal) != 0) {
                result = false;
            }
        } else if (!newVal.equals(oldVal)) {
            result = false;
        }
        return result;
    }

    /**
     * Different sizes mean a change. Otherwise each new row is matched into the old collection, by
     * fbasedataid when its type has that property and else by seq; rows with neither property are
     * not compared. The loop stops at the first mismatch.
     */
    private static boolean compareDynamicObjectCollection(DynamicObjectCollection newColl,
                                                          DynamicObjectCollection oldColl) {
        boolean result = true;
        // 比较集合大小是否相等
        if (newColl.size() != oldColl.size()) {
            result = false;
        } else {
            for (DynamicObject newDyn : newColl) {
                DataEntityPropertyCollection propertyCollection =
                        newDyn.getDataEntityType().getProperties();
                // Property names are gathered again for every row, since each row's own type
                // decides how it is matched.
                List<String> propertyList = propertyCollection.parallelStream()
                        .map(property -> property.getName()).collect(Collectors.toList());
                // 有fbasedataid属性，说明是复合类型基础资料子表
                if (propertyList.contains("fbasedataid")) {
                    if (!compareMulityBaseData(newDyn, oldColl)) {
                        result = false;
                        break;
                    }
                }
                // 有seq属性，说明具体子表
                else if (propertyList.contains("seq")) {
                    if (!compareEntry(newDyn, oldColl)) {
                        result = false;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Finds the first old row whose fbasedataid id equals the new row's id and compares the two;
     * if no row matches, the result is false. For example, new id 7 against old ids 3 and 7 is
     * compared with the second row.
     */
    private static boolean compareMulityBaseData(DynamicObject newDyn,
                                                 DynamicObjectCollection oldColl) {
        boolean result = true;
        Long id = getDynamicObjectFieldId(newDyn, "fbasedataid");
        boolean isSame = false;
        for (DynamicObject oldDyn : oldColl) {
            Long oldId = getDynamicObjectFieldId(oldDyn, "fbasedataid");
            // Both ids come from getDynamicObjectFieldId, so a null fbasedataid becomes 0L and
            // matches another null.
            if (id.equals(oldId)) {
                isSame = compareEntryValue(newDyn, oldDyn);
                break;
            }
        }
        if (!isSame) {
            result = false;
        }
        return result;
    }

    /**
     * Works like compareMulityBaseData but matches on the seq integer, so two rows that swap seq
     * numbers while keeping their content are reported as different.
     */
    private static boolean compareEntry(DynamicObject newDyn, DynamicObjectCollection oldColl) {
        boolean result = true;
        int seq = newDyn.getInt("seq");
        boolean isSame = false;
        for (DynamicObject oldDyn : oldColl) {
            int oldSeq = oldDyn.getInt("seq");
            if (seq == oldSeq) {
                isSame = compareEntryValue(newDyn, oldDyn);
                break;
            }
        }
        if (!isSame) {
            result = false;
        }
        return result;
    }

    /**
     * Walks the old row's properties rather than a filtered list, so names containing _id and
     * multilanguagetext are compared here, unlike in compareDynamicObjectData; id and the compare
     * ignore list are skipped. The null rules are the same as there, and the first difference
     * returns false.
     */
    private static boolean compareEntryValue(DynamicObject newDyn, DynamicObject oldDyn) {
        boolean isSame = true;
        DataEntityPropertyCollection collection = oldDyn.getDataEntityType().getProperties();
        List<String> ignoreKeyList = getCompareIgnoreKeyList();
        for (IDataEntityProperty property : collection) {
            String fieldName = property.getName();
            if (ignoreKeyList.contains(fieldName) || fieldName.equals("id")) {
                continue;
            } else {
                Object newValue = newDyn.get(fieldName);
                Object effectingValue = oldDyn.get(fieldName);
                if (((newValue instanceof Long) && effectingValue==null && newValue.equals(0L)) ||
                        (newValue ==null && effectingValue ==null)) { // 如果两个null也被认为是相等的
                    continue;
                } else {
                    if(newValue ==null){
                        return false;
                    }
                    if(effectingValue !=null && compareValues(newValue, effectingValue)){ // 如果都不是null
                        continue;
                    }else{
                        return false;
                    }
                }
            }
        }
        return isSame;
    }

    /**
     * 检查一个动态实体集合内，元素字段对应的属性是否存在空值
     */
    public static boolean checkNullInDynamicCollection(DynamicObjectCollection doc,
                                                       Collection<String> fieldNames) {
        // Returns true only when every row passes checkNullInDynamicObject, so true means no gaps
        // were found; an empty collection or an empty field list gives false.
        if (CollectionUtils.isEmpty(doc) || CollectionUtils.isEmpty(fieldNames)) { // 空值返回false
            return false;
        } else {
            for (DynamicObject dyn : doc) {
                if (!checkNullInDynamicObject(dyn, fieldNames)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 检查一个动态实体内，元素字段对应的属性是否存在空值(字符串类型属性、复合多语言属性判断是否为空，其他类型仅判断是否为null)
     */
    public static boolean checkNullInDynamicObject(DynamicObject dyn, Collection<String> fieldNames) {
        // Returns false at the first field that is null, an empty String, or an OrmLocaleValue
        // whose getLocaleValue is empty; a non-null value of any other type passes. A null object
        // or an empty field list also gives false.
        if (dyn == null || CollectionUtils.isEmpty(fieldNames)) { // 空值返回false
            return false;
        } else {
            for (String field : fieldNames) {
                Object prop = dyn.get(field);
                if (prop instanceof String) {
                    if (StringUtils.isEmpty((String) prop)) {
                        return false;
                    }
                } else if (prop instanceof OrmLocaleValue) {
                    OrmLocaleValue mulProp = (OrmLocaleValue) prop;
                    if (StringUtils.isEmpty(mulProp.getLocaleValue())) {
                        return false;
                    }
                } else if (prop == null) {
                    return false;
                }
            }
        }
        return true;
    }

}
