/*
 * Moves records between a current entity and its history entity, whose name is the current name
 * with "his" appended. Copies in either direction go through HRDynamicObjectUtils.copy, with an
 * ignore set and key map built fresh on each call. getTransKeyMap pairs bo with id and id with
 * vid, and getCurrentToHisTransKeyMap holds the same pairs reversed. setHisField writes datastatus
 * "0" and setEffectHisField writes "1", which are the values the two status filters at the end
 * match. Lookups fetch history rows by the event id stored in ce, optionally narrowed by cee.
 */
package kd.hr.hbp.business.servicehelper;

import com.google.common.collect.Sets;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class HRHistoryHelper {

    /**
     * Field names written by setEffectHisField and also listed in getIgnoreKeysSet, so they are
     * set on history rows but never copied to the current row.
     */
    private final static String BRED = "bred";
    private final static String BREDT = "bredt";

    /**
     * Each element is converted with the entity name derived from its own type, so one array may
     * mix history types. A null or empty array gives null, not an empty array.
     */
    public static DynamicObject[] genCurrentDynamicObjects(DynamicObject[] hisDys) {
        if (hisDys != null && hisDys.length > 0) {
            DynamicObject[] dys = new DynamicObject[hisDys.length];
            for (int i = 0; i < hisDys.length; i++) {
                dys[i] = genCurrentDynamicObject(null, hisDys[i]);
            }

            return dys;
        }

        return null;
    }

    public static DynamicObject genCurrentDynamicObject(DynamicObject hisDy) {
        return genCurrentDynamicObject(null, hisDy);
    }

    public static DynamicObject genCurrentDynamicObject(String entityName,
                                                        DynamicObject hisDy) {
        // With no entity name given, the current name is the history type name minus its last
        // three characters, the reverse of convertCurrentEntityToHis; for example "abchis" becomes
        // "abc". hisDy must then be non-null, and a type name shorter than three characters makes
        // delete throw StringIndexOutOfBoundsException.
        if (HRStringUtils.isEmpty(entityName)) {
            String hisEntityName = hisDy.getDataEntityType().getName();
            StringBuffer entityNameStrBuf = new StringBuffer(hisEntityName);
            entityNameStrBuf = entityNameStrBuf.delete(entityNameStrBuf.length() - 3,
                    entityNameStrBuf.length());
            entityName = entityNameStrBuf.toString();
        }

        // The new current object starts empty for the resolved entity and is filled by copy,
        // skipping the names in getIgnoreKeysSet and using the key pairs of getTransKeyMap.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        DynamicObject dy = serviceHelper.generateEmptyDynamicObject();
        Set<String> ignoreKeysSet = getIgnoreKeysSet();
        Map<String, String> transKeyMap = getTransKeyMap();
        HRDynamicObjectUtils.copy(hisDy, dy, ignoreKeysSet, transKeyMap);
        return dy;
    }

    /**
     * Copies into the existing current object in place and returns that same instance, with the
     * history id paired with vid.
     */
    public static DynamicObject updateCurrentDynamicObject(DynamicObject hisDy,
                                                           DynamicObject currentDyn) {

        Set<String> ignoreKeysSet = getIgnoreKeysSet();
        Map<String, String> transKeyMap = getTransKeyMap();
        HRDynamicObjectUtils.copy(hisDy, currentDyn, ignoreKeysSet, transKeyMap);
        return currentDyn;
    }

    /**
     * Same as the two-argument form, but the history id is paired with versionIdFieldName instead
     * of vid.
     */
    public static DynamicObject updateCurrentDynamicObject(DynamicObject hisDy,
                                                           DynamicObject currentDyn,
                                                           String versionIdFieldName) {
        Set<String> ignoreKeysSet = getIgnoreKeysSet();
        Map<String, String> transKeyMap = getTransKeyMap(versionIdFieldName);
        HRDynamicObjectUtils.copy(hisDy, currentDyn, ignoreKeysSet, transKeyMap);
        return currentDyn;

    }

    /**
     * 从历史表复制到当前表时忽略的字段
     */
    public static Set<String> getIgnoreKeysSet() {

        // A new mutable set of 21 names is built on every call, so a caller may add to it without
        // affecting other calls.
        Set<String> set = Sets.newHashSetWithExpectedSize(25);
        set.add("bsed");
        set.add(BRED);
        set.add(BREDT);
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

    /**
     * Pairs used when copying history to current; getCurrentToHisTransKeyMap holds the same pairs
     * in reverse.
     */
    private static Map<String, String> getTransKeyMap() {
        Map<String, String> map = new HashMap<>();
        map.put("bo", "id");
        map.put("id", "vid");
        return map;
    }

    private static Map<String, String> getTransKeyMap(String versionIdFieldName) {
        //未传版本字段时默认使用vid
        if (HRStringUtils.isEmpty(versionIdFieldName)) {
            versionIdFieldName = "vid";
        }
        Map<String, String> map = new HashMap<>();
        map.put("bo", "id");
        // Lower-cased with Locale.ROOT so the result does not depend on the default locale; "VID"
        // becomes "vid".
        map.put("id", versionIdFieldName.toLowerCase(Locale.ROOT));
        return map;
    }

    public static DynamicObject[] getHistoryDynamicObjects(String entityName, long eventId) {
        // Matches every history row whose ce field equals the event id. The result is whatever
        // query returns, with no null or empty check.
        QFilter filter = new QFilter("ce", "=", eventId);

        QFilter[] filters = new QFilter[]{filter};
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        return serviceHelper.query(filters);
    }

    /**
     * 获取历史数据
     */
    public static DynamicObject getHistoryDynamicObject(String entityName, long eventId) {
        return getHistoryDynamicObject(entityName, eventId, 0);
    }

    public static DynamicObject getHistoryDynamicObject(String entityName, long eventId, long entryId) {
        QFilter filter = new QFilter("ce", "=", eventId);

        // An entryId of 0 means no entry filter.
        if (entryId != 0) {
            QFilter entryFilter = new QFilter("cee", "=", entryId);
            filter.and(entryFilter);
        }

        QFilter[] filters = new QFilter[]{filter};
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        DynamicObject[] dys = serviceHelper.query(filters);
        // Only the first row is returned and no ordering is requested, so when several rows match,
        // this code does not fix which one comes back. No match gives null.
        if (dys != null && dys.length > 0) {
            return dys[0];
        }

        return null;
    }

    /**
     * 历史实体名转当前实体名
     */
    public static String convertHisEntityToCurrent(String historyEntityName) {
        // Otherwise the last three characters are cut, inverting convertCurrentEntityToHis; for
        // example "xhis" becomes "x". A non-empty name shorter than three characters makes delete
        // throw StringIndexOutOfBoundsException.
        if (HRStringUtils.isEmpty(historyEntityName)) {
            return null;
        }
        StringBuffer str = new StringBuffer(historyEntityName);
        str = str.delete(str.length() - 3, str.length());
        return str.toString();
    }

    /**
     * 当前实体名转历史实体名
     */
    public static String convertCurrentEntityToHis(String currentEntityName) {
        // Null or empty returns null; otherwise "his" is appended.
        if (HRStringUtils.isEmpty(currentEntityName)) {
            return null;
        }
        StringBuilder str = new StringBuilder(currentEntityName);
        str.append("his");
        return str.toString();
    }

    /**
     * 设置历史表生效字段
     */
    public static void setEffectHisField(DynamicObject hisDy, long eventId, Date effectDate,
                                         long timestamp) {
        // datastatus "1" is the value getEffectHisFilter matches, and the event id goes into ee.
        hisDy.set(BRED, effectDate);
        hisDy.set(BREDT, timestamp);
        hisDy.set("datastatus", "1");
        hisDy.set("ee", eventId);
    }

    public static void setEffectHisField(DynamicObject[] hisDys, long eventId, Date effectDate,
                                         long timestamp) {
        // Sets the same four fields on every element; a null array or a null element throws
        // NullPointerException.
        for (int i = 0; i < hisDys.length; i++) {
            hisDys[i].set(BRED, effectDate);
            hisDys[i].set(BREDT, timestamp);
            hisDys[i].set("datastatus", "1");
            hisDys[i].set("ee", eventId);
        }
    }

    /**
     * 设置创建人，创建时间
     */
    public static void setCreateField(DynamicObject dy) {
        // The context user id string is parsed as a long, so a non-numeric id throws
        // NumberFormatException. The time is the current system time.
        Long creatorId = Long.valueOf(RequestContext.get().getUserId());
        Date createTime = new Date();
        dy.set("creator", creatorId);
        dy.set("createtime", createTime);
    }

    /**
     * 设置修改人，修改时间
     */
    public static void setModifyField(DynamicObject dy) {
        Long modifierId = Long.valueOf(RequestContext.get().getUserId());
        Date modifyTime = new Date();
        dy.set("modifier", modifierId);
        dy.set("modifytime", modifyTime);
    }

    /**
     * 设置历史表的基本属性
     */
    public static void setHisField(DynamicObject dy, DynamicObject hisDy) {
        // Reads effdt, event and cedt from the current object dy and stamps them on hisDy. The
        // event id goes into both ce and lme, and cedt into both cedt and lmedt.
        Date bsed = dy.getDate("effdt");
        long eventId = dy.getLong("event");
        Date cedt = dy.getDate("cedt");
        long ceId = eventId;
        long lmeId = eventId;
        Date lmedt = cedt;
        // Status "0" is the value getScheduleEffectHisFilter matches, unlike the "1" set by
        // setEffectHisField.
        String dataStatus = "0";
        hisDy.set("bsed", bsed);
        hisDy.set("ce", ceId);
        hisDy.set("cedt", cedt);
        hisDy.set("lme", lmeId);
        hisDy.set("lmedt", lmedt);
        hisDy.set("datastatus", dataStatus);
    }

    public static DynamicObject convertCurrentDyToHisDy(DynamicObject currentDy) {
        // The entity name comes from the current object's own type.
        String entityName = currentDy.getDataEntityType().getName();
        return convertCurrentDyToHisDy(entityName, currentDy);
    }

    public static DynamicObject convertCurrentDyToHisDy(String entityName, DynamicObject currentDy) {
        // The history entity is the current name plus "his". The fields creator, createtime,
        // modifier and modifytime are left out of the copy, and the key pairs are the reverse of
        // getTransKeyMap.
        String hisEntityName = convertCurrentEntityToHis(entityName);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(hisEntityName);
        DynamicObject hisDy = serviceHelper.generateEmptyDynamicObject();
        Map<String, String> transKeyMap = getCurrentToHisTransKeyMap();
        Set<String> ignoreKeysSet = getCurrentToHisIgnoreKeysSet();
        HRDynamicObjectUtils.copy(currentDy, hisDy, ignoreKeysSet, transKeyMap);
        return hisDy;
    }

    private static Map<String, String> getCurrentToHisTransKeyMap() {
        Map<String, String> map = new HashMap<>();
        map.put("id", "bo");
        map.put("vid", "id");
        return map;
    }

    public static Set<String> getCurrentToHisIgnoreKeysSet() {
        Set<String> set = new HashSet<>();
        set.add("creator");
        set.add("createtime");
        set.add("modifier");
        set.add("modifytime");
        return set;
    }

    /**
     * 复制历史数据生成一条新的历史记录（不复制id及事件、状态字段），并设置创建人和修改人
     */
    public static DynamicObject getNewDataHisDy(DynamicObject hisDy) {
        // The new row belongs to the same history entity as hisDy. No key map is passed, so fields
        // keep their names. The ignore set drops id and the event and status fields but keeps
        // bsed, bred and similar fields. Creator and modifier are then set to the current user at
        // the current time.
        String hisEntityName = hisDy.getDataEntityType().getName();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(hisEntityName);
        DynamicObject newDataHisDy = serviceHelper.generateEmptyDynamicObject();
        Set<String> ignoreKeysSet = getScheduleEffectOldHisIgnoreSet();
        HRDynamicObjectUtils.copy(hisDy, newDataHisDy, ignoreKeysSet, null);
        setCreateField(newDataHisDy);
        setModifyField(newDataHisDy);
        return newDataHisDy;
    }

    /**
     * Differs from getIgnoreKeysSet by including id and leaving out bsed, bred, bredt, bsled,
     * brled and brledt, giving 16 names in all.
     */
    public static Set<String> getScheduleEffectOldHisIgnoreSet() {
        Set<String> hashSet = new HashSet<>();
        hashSet.add("id");
        hashSet.add("ce");
        hashSet.add("cedt");
        hashSet.add("lme");
        hashSet.add("lmedt");
        hashSet.add("ee");
        hashSet.add("eedt");
        hashSet.add("lee");
        hashSet.add("leedt");
        hashSet.add("de");
        hashSet.add("dedt");
        hashSet.add("lde");
        hashSet.add("ldedt");
        hashSet.add("datastatus");
        hashSet.add("islastversion");
        hashSet.add("isnewbo");
        return hashSet;
    }

    /**
     * Matches rows stamped by setEffectHisField, while the next filter matches rows stamped by
     * setHisField.
     */
    public static QFilter getEffectHisFilter() {
        return new QFilter("datastatus", "=", "1");
    }

    public static QFilter getScheduleEffectHisFilter() {
        return new QFilter("datastatus", "=", "0");
    }
}
