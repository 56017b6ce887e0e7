/*
 * Keeps the entry and sub-entry rows of a history model in step, matching rows by a long field
 * whose name starts with "entryboid". entryCopy first gives unsaved source rows a primary key and
 * an entryboid from a batch of ids generated up front. It then updates the target row with the
 * same entryboid, or adds a new one, and finally removes target rows whose entryboid no longer
 * appears in the source. validateEntry and hasEntryBoId check the entry type with the same
 * name-prefix scan as getEntryBoIdFiledName. initEntryBoId fills missing entryboids across all
 * entry collections of several objects, using one id request.
 */
package kd.hr.hbp.common.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.property.BigIntProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.util.StringUtils;

/**
 * 单据体/子单据体维护历史工具类
 */
public class HRHisEntryObjectUtils {
    /**
     * 单据体/子单据分录复制到另一个数据库对象。
     *
     * @param fromCollection   单据体/子单据分录集合
     * @param ignoreKeys       复制时，不需要复制字段
     * @param toCollection     单据体/子单据分录集合
     * @param parentEntityNumber 根实体
     */
    public static void entryCopy(DynamicObjectCollection fromCollection
            , Set<String> ignoreKeys, DynamicObjectCollection toCollection, String parentEntityNumber) {
        if (fromCollection == null) {
            return;
        }

        // The ORM instance is used only to pre-generate ids for rows that have no primary key yet.
        ORM orm = ORM.create();

        DynamicObjectType entityType = fromCollection.getDynamicObjectType();
        // The primary-key name is added to the ignore set below, so a copied row never overwrites
        // the target's own key.
        String pkFiledName = entityType.getPrimaryKey().getName();
        // The entry type is expected to carry an entryboid field; validateEntry is the check that
        // enforces this.
        String entryBoIdFiledName = getEntryBoIdFiledName(fromCollection);

        //目标集合中复制前的已有数据
        Map<Long, DynamicObject> dynamicObjectToMap = new HashMap<>(toCollection.size());
        // Target rows are indexed by entryboid. If two target rows share a value, only the later
        // one stays in the map.
        for (DynamicObject dynamicObject : toCollection) {
            Long entryBoId = dynamicObject.getLong(entryBoIdFiledName);
            dynamicObjectToMap.put(entryBoId, dynamicObject);
        }

        //预生成取ids, 最小化数据库交互，节约时间
        long[] ids = orm.genLongIds(parentEntityNumber, fromCollection.size());
        // One id per source row is generated before the loop, which is enough even if every row is
        // new. index counts the ids taken, and ids left over are not used. Example: with five
        // source rows of which two have key 0, those two take ids[0] and ids[1].
        int index = 0;
        for (DynamicObject dynamicObjectFrom : fromCollection) {
            Long entryBoId = dynamicObjectFrom.getLong(entryBoIdFiledName);
            //全新的数据，给其初始化entryBoid（直接使用当前ID）
            if (entryBoId == null || entryBoId == 0L) {
                // Only rows with a Long key get a new key or entryboid here. A row with any other
                // key type keeps its missing entryboid.
                Object keyValue = dynamicObjectFrom.getPkValue();
                //子单据体不用处理
                if (keyValue instanceof Long) {
                    Long id = (Long) keyValue;
                    // A key of 0 marks a row that has not been saved yet, so it takes the next
                    // pre-generated id as its primary key.
                    if(id == 0L){
                        id = ids[index];
                        index++;
                        dynamicObjectFrom.set(pkFiledName, id);
                    }

                    // The entryboid is made equal to the row's own key. Example: an unsaved row
                    // gets key ids[0] and entryboid ids[0]. A saved row with key 1001 and
                    // entryboid 0 gets entryboid 1001.
                    Long entryboid = dynamicObjectFrom.getLong(entryBoIdFiledName);
                    if(entryboid == 0L){
                        dynamicObjectFrom.set(entryBoIdFiledName, id);
                    }
                }
            }
            // The lookup uses the row's entryboid as it stands now, a new row's just assigned one.
            DynamicObject dynamicObjectTo = dynamicObjectToMap.get(dynamicObjectFrom.getLong(entryBoIdFiledName));
            // When ignoreKeys is null, a fresh set is built for each row. Otherwise the caller's
            // own set receives id, createtime, creator, creator_id and the key name, and the
            // caller still sees them after the call.
            Set<String> fileNameSet = getIgnoreKeys(ignoreKeys);
            //添加主键到忽略列表
            fileNameSet.add(pkFiledName);
            //存在只更新
            if (dynamicObjectTo != null) {
                // The matched row is updated in place and keeps its own key. Its map entry is then
                // dropped, so it survives the removal pass.
                HRDynamicObjectUtils.copy(dynamicObjectFrom, dynamicObjectTo, fileNameSet, true);
                //更新一个数据；
                dynamicObjectToMap.remove(dynamicObjectFrom.getLong(entryBoIdFiledName));
            } else {
                //不存在则新增
                dynamicObjectTo = new DynamicObject(entityType);
                // A new target row of the source's entry type gets every field except the ignored
                // ones, which include the source key.
                HRDynamicObjectUtils.copy(dynamicObjectFrom, dynamicObjectTo, fileNameSet, true);
                toCollection.add(dynamicObjectTo);
            }
        }
        //移除源集合中已不存在的分录
        if (!dynamicObjectToMap.isEmpty()) {
            // The map now holds only target rows that no source row matched. Example: target
            // {1,2,3} and source {2,3,4} update 2 and 3, add 4, and delete 1.
            Iterator<DynamicObject> dynamicObjectIterator = toCollection.iterator();
            while (dynamicObjectIterator.hasNext()) {
                DynamicObject dynamicObjectTo = dynamicObjectIterator.next();
                Long entryBoId = dynamicObjectTo.getLong(entryBoIdFiledName);
                if (dynamicObjectToMap.containsKey(entryBoId)) {
                    dynamicObjectIterator.remove();
                }
            }
        }
    }

    /**
     * 获取分录中entryboid字段
     *
     * @param fromCollection
     * @return entryboid
     */
    public static String getEntryBoIdFiledName(DynamicObjectCollection fromCollection) {
        // A null collection yields null rather than an exception.
        if (fromCollection == null) {
            return null;
        }
        // Properties are scanned in type order, and the first name starting with "entryboid" wins.
        // Unnamed properties are skipped, and null means there is no such field.
        DataEntityPropertyCollection dataEntityProperties = fromCollection.getDynamicObjectType().getProperties();
        for (int i = 0; i < dataEntityProperties.size(); i++) {
            IDataEntityProperty dataEntityProperty = dataEntityProperties.get(i);
            String filedName = dataEntityProperty.getName();
            if (StringUtils.isEmpty(filedName)) {
                continue;
            }
            //分录双标识字段名entryboid
            if (filedName.startsWith("entryboid")) {
                return filedName;
            }
        }
        return null;
    }

    /***
     * 复制一些不需要复制字段
     */
    private static Set<String> getIgnoreKeys(Set<String> ignoreKeys) {

        // A null argument gets a new set. Otherwise the same set is changed and returned, with no
        // copy made.
        if (ignoreKeys == null) {
            ignoreKeys = new HashSet<>();
        }
        ignoreKeys.add("id");
        ignoreKeys.add("createtime");
        ignoreKeys.add("creator");
        ignoreKeys.add("creator_id");
        return ignoreKeys;
    }

    /**
     * 校验分录字段是否包含entryboid字段
     *
     * @param dynamicObjectCollection 分录
     */
    public static void validateEntry(DynamicObjectCollection dynamicObjectCollection) {
        // Every field carrying the prefix must be a BigIntProp, and that check throws inside the
        // loop. It therefore fires before the missing-field and more-than-one checks.
        DataEntityPropertyCollection dataEntityProperties = dynamicObjectCollection.getDynamicObjectType().getProperties();
        boolean hasEntryBoId = false;
        int entryBoIdCount = 0;
        for (int i = 0; i < dataEntityProperties.size(); i++) {
            IDataEntityProperty dataEntityProperty = dataEntityProperties.get(i);
            String filedName = dataEntityProperty.getName();
            if (StringUtils.isEmpty(filedName)) {
                continue;
            }
            //分录双标识字段名entryboid
            if (filedName.startsWith("entryboid")) {
                hasEntryBoId = true;
                entryBoIdCount++;
                Object fieldProp = dynamicObjectCollection.getDynamicObjectType().getProperties().get(filedName);
                if (!(fieldProp instanceof BigIntProp)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("历史模型中分录字段“%s“必须为长整型", "HRHisEntryObjectUtils_1", "hrmp-hbp-common"), "entryboid"));
                }
            }
        }

        // An entry type with no prefixed field is rejected.
        if (!hasEntryBoId) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据体/子单据体中必须包含以“%s”开头的字段，用于记录单据体/子单据体的历史。", "HRHisEntryObjectUtils_2", "hrmp-hbp-common"), "entryboid"));
        }

        //禁止出现多个entryboid字段，
        if (entryBoIdCount > 1) {
            throw new KDBizException(String.format(ResManager.loadKDString("历史模型中分录中字段“%s“, 只能出现一次", "HRHisEntryObjectUtils_3", "hrmp-hbp-common")));
        }
    }

    /**
     * 验证分录是否包含entryboid
     *
     * @param dynamicObjectCollection 分录
     * @return 是否包含
     */
    public static boolean hasEntryBoId(DynamicObjectCollection dynamicObjectCollection) {
        // The same prefix scan as getEntryBoIdFiledName, returning as soon as one match is found.
        DataEntityPropertyCollection dataEntityProperties = dynamicObjectCollection.getDynamicObjectType().getProperties();
        for (int i = 0; i < dataEntityProperties.size(); i++) {
            IDataEntityProperty dataEntityProperty = dataEntityProperties.get(i);
            String filedName = dataEntityProperty.getName();
            if (StringUtils.isEmpty(filedName)) {
                continue;
            }
            //分录双标识字段名entryboid
            if (filedName.startsWith("entryboid")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 初始化entryboid, 让其与原始数据ID一致
     *
     * @param dynamicObjectsResult dynamicObjectsResult
     */
    public static void initEntryBoId(DynamicObject[] dynamicObjectsResult, String entityNumber) {
        // A null or empty array leaves nothing to do and requests no ids.
        if (dynamicObjectsResult == null || dynamicObjectsResult.length == 0) {
            return;
        }
        // Properties taken from the first object are used for every object, so the array is
        // expected to hold objects of one type.
        DataEntityPropertyCollection dataEntityPropertyCollection = dynamicObjectsResult[0].getDataEntityType().getProperties();

        // The first pass only counts rows with a null or 0 entryboid across all qualifying
        // collections, so ids are generated in a single call.
        int idSize = 0;
        for (DynamicObject dynamicObject : dynamicObjectsResult) {
            for (IDataEntityProperty property : dataEntityPropertyCollection) {
                String proName = property.getName();
                Object value = dynamicObject.get(proName);
                if (!(value instanceof DynamicObjectCollection)) {
                    continue;
                }

                DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection) value;
                DynamicObjectType entityType = dynamicObjectCollection.getDynamicObjectType();
                // Only entry collections that are not link entries are processed, and both passes
                // apply the same filter.
                if (!(entityType instanceof EntryType) || entityType instanceof LinkEntryType) {
                    continue;
                }
                String entryBoIdFiledName = HRHisEntryObjectUtils.getEntryBoIdFiledName(dynamicObjectCollection);
                if (entryBoIdFiledName == null) {
                    continue;
                }

                for (DynamicObject dyEntry : dynamicObjectCollection) {
                    Long entryBoId = dyEntry.getLong(entryBoIdFiledName);
                    if (entryBoId == null || entryBoId == 0L) {
                        // Rows are counted even if they already have a Long key or a non-Long key.
                        // Such rows use no id, so some ids can go unused.
                        idSize++;
                    }
                }
            }
        }

        // When nothing is missing, the id generator is not called at all.
        if(idSize == 0){
            return;
        }

        // Ids come from the given root entity number, not from the entry type.
        long[] ids = ORM.create().genLongIds(entityNumber, idSize);

        int index = 0;
        // The second pass repeats the first pass's filters in the same order, so index walks the
        // ids as they were counted.
        for (DynamicObject dynamicObject : dynamicObjectsResult) {
            for (IDataEntityProperty property : dataEntityPropertyCollection) {
                String proName = property.getName();
                Object value = dynamicObject.get(proName);
                if (!(value instanceof DynamicObjectCollection)) {
                    continue;
                }
                DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection) value;
                DynamicObjectType entityType = dynamicObjectCollection.getDynamicObjectType();
                if (!(entityType instanceof EntryType) || entityType instanceof LinkEntryType) {
                    continue;
                }
                String entryBoIdFiledName = HRHisEntryObjectUtils.getEntryBoIdFiledName(dynamicObjectCollection);
                if (entryBoIdFiledName == null) {
                    continue;
                }
                String pkFiledName = entityType.getPrimaryKey().getName();

                for (DynamicObject dyEntry : dynamicObjectCollection) {
                    Long entryBoId = dyEntry.getLong(entryBoIdFiledName);
                    if (entryBoId == null || entryBoId == 0L) {
                        Object keyValue = dyEntry.getPkValue();
                        //子单据体不用处理
                        if (keyValue instanceof Long) {
                            Long id = (Long) keyValue;
                            // An unsaved row takes the next id as its key. A saved row keeps its
                            // key, which then becomes its entryboid.
                            if (id == 0L) {
                                id = ids[index];
                                index++;
                                dyEntry.set(pkFiledName, id);
                            }
                            // Unlike entryCopy, the entryboid is set here without a further check,
                            // since this branch already knows it is null or 0.
                            dyEntry.set(entryBoIdFiledName, id);
                        }
                    }
                }
            }
        }
    }
}
