/*
 * Recomputes the long number of administrative-organization history records from their structure
 * long numbers. Each flow reads the structure long number of every bo from haos_adminstructhis and
 * splits it on "!". It looks up each segment's org number in haos_adminorghis and joins those
 * numbers back with "!". beforeAddNewBoDataHis only stamps the result onto the incoming records.
 * The save and modify flows compare it with the stored effective history, expire or discard the
 * changed rows, insert new versions and write the long number back to the current rows.
 */
package kd.hr.hbp.business.history.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

import org.jetbrains.annotations.NotNull;

public class OrgLongNumberTimeSeqAttachService extends CompositionTimeSeqAttachService {

    /**
     * Field on the admin-org history rows that holds the structure segment key, and the key used
     * to map a segment to its org number.
     */
    private static final String STRUCTNUMBER = "structnumber";
    /**
     * Field on the structure history rows that holds the "!"-separated chain of segment keys for a
     * bo.
     */
    private static final String STRUCTLONGNUMBER = "structlongnumber";

    public OrgLongNumberTimeSeqAttachService() {
        this.isMainPart = false;
    }

    /**
     * The argument is ignored, so every history entity resolves to haos_adminstruct.
     */
    @Override
    protected String getEntityNumber(String hisEntityNum) {
        return "haos_adminstruct";
    }

    /**
     *  haos_adminstructhis 页面
     */
    protected String getStructHisPageNumber(){
        return "haos_adminstructhis";
    }

    /**
     *  haos_adminorghis 页面
     */
    protected String getMainHisPageNumber(){
        return "haos_adminorghis";
    }

    /**
     * Builds a new set on each call, so callers can change it without touching later results. It
     * holds five field keys, among them the structure long number this class reads.
     */
    @Override
    protected Set<String> getSpecialIgnoreKeySet() {
        Set<String> keyHashSet = new HashSet<>();
        keyHashSet.add("fullname");
        keyHashSet.add("sortcode");
        keyHashSet.add("parent");
        keyHashSet.add("isleaf");
        keyHashSet.add("structlongnumber");
        return keyHashSet;
    }

    @Override
    protected void beforeAddNewBoDataHis(List<DynamicObject> hisDyList) {
        // The parent preparation runs first; the long number is then overwritten on every record
        // in the list whose structure segments all have an org number.
        super.beforeAddNewBoDataHis(hisDyList);
        // 1.查出所有结构类型长编码,批量存到map中
        // 2.查询行政组织历史记录的长编码
        // 根据所有的结构类型长编码+结构类型的历史,长编码遍历累加
        List<Long> boList = Lists.newArrayListWithExpectedSize(hisDyList.size());
        // 根据分页主表bo 去查询所对应历史结构表数据
        hisDyList.forEach(historyDynamic -> {
            // The bo links a history record to its structure history rows and later to its current
            // row.
            Long bo = historyDynamic.getLong("bo");
            boList.add(bo);
        });
        // 1. 查出所有结构类型长编码，批量存到map中
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(getStructHisPageNumber());
        QFilter boFilter = new QFilter("bo", "in", boList);
        // Only live history is read (data status "0", "1" or "3"): a new bo's rows need not be
        // effective yet, while expired or discarded versions hold outdated numbers.
        QFilter statusFilter = new QFilter("datastatus", "in", new String[] {"0", "1", "3"});
        // A bo with several matching structure rows keeps only the last one's long number, because
        // putNumberSet overwrites the map entry.
        DynamicObject[] orgStructDynamicArray = hrBaseServiceHelper.query("bo, " + STRUCTLONGNUMBER, new QFilter[] {boFilter, statusFilter});
        Set<String> structNumberHashSet = new HashSet<>();
        Map<Long,String> boStructLongNumberMap = new HashMap<>();

        // Fills both collections in one pass: the bo to long number map, and the set of distinct
        // segments that the next query filters on.
        putNumberSet(orgStructDynamicArray, structNumberHashSet, boStructLongNumberMap);

        // 2. 查询行政组织历史记录的长编码
        hrBaseServiceHelper = new HRBaseServiceHelper(getMainHisPageNumber());
        QFilter structLongNumberField = new QFilter(STRUCTNUMBER, "in", structNumberHashSet);
        // Reuses the same status filter as the structure query, so only live org versions supply
        // segment numbers.
        DynamicObject[] orgHisDys = hrBaseServiceHelper.query("number, " + STRUCTNUMBER, new QFilter[] {structLongNumberField, statusFilter});
        // If several org rows share a segment, the last one read wins.
        Map<String,String> structNumberMap = getStructNumberMap(orgHisDys);

        //3. 根据所有的结构类型长编码+结构类型的历史,长编码遍历累加
        setLongNumber(hisDyList, boStructLongNumberMap, structNumberMap);
    }

    /**
     * Works on the records in place and returns nothing. The check runs before any joining, so a
     * record is either fully rebuilt or left as it was.
     */
    private void setLongNumber(List<DynamicObject> hisDyList, Map<Long, String> boStructLongNumberMap, Map<String, String> structNumberMap) {
        hisDyList.forEach(hisDyn -> {
            Long bo = hisDyn.getLong("bo");
            String structLongNum = boStructLongNumberMap.get(bo);
            // Segments are split on "!". For example, structure long number "S1!S2!S3" with
            // S1→"100", S2→"110", S3→"111" gives "100!110!111". If a segment has no org number,
            // the record keeps the long number it carries.
            String[] structNums = HRStringUtils.split(structLongNum, "!");
            if (Arrays.stream(structNums).map(structNumberMap::get).anyMatch(HRStringUtils::isEmpty)) {
                return;
            }
            // Starting from an empty string lets the first segment's number go in without a
            // leading "!". The isEmpty test only passes for the first segment, since every
            // looked-up number was just checked to be non-empty.
            String longNum = "";
            for (String structNumber : structNums) {
                if (HRStringUtils.isEmpty(longNum)) {
                    longNum = structNumberMap.get(structNumber);
                } else {
                    longNum = longNum + "!" + structNumberMap.get(structNumber);
                }
            }
            hisDyn.set("longnumber", longNum);
        });
    }

    /**
     * Marks replaced versions as expired (status "2").
     */
    @Override
    public void batchSaveAndEffectDataHis(List<DynamicObject> hisDynList) {
        saveAndEffectDataHis(hisDynList, "2");
    }

    /**
     * Marks replaced versions as discarded (status "-1") instead of expired.
     */
    @Override
    public void batchModifyAndEffectBoDatas(List<DynamicObject> hisDynList) {
        saveAndEffectDataHis(hisDynList, "-1");
    }

    /**
     * The operate key only decides which of the two old-row updates updateOldHisDyn applies. Both
     * paths save new versions and write back current rows the same way.
     */
    private void saveAndEffectDataHis(List<DynamicObject> hisDynList, String operateKey) {
        // step1.参数校验
        this.checkPreparEffectDateBeforeEffectDataHis(hisDynList.toArray(new DynamicObject[0]));

        // 根据分页主表bo 去查询所对应历史结构表数据
        List<Long> boList = Lists.newArrayListWithExpectedSize(hisDynList.size());
        hisDynList.forEach(hisDyn -> {
            Long bo = hisDyn.getLong("bo");
            boList.add(bo);
        });

        // 1. 查出所有结构类型长编码，批量存到map中
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(getStructHisPageNumber());
        QFilter boFilter = new QFilter("bo", "in", boList);
        // Unlike the add path, only effective rows (status "1") are read here. The same filter is
        // then reused for the org history and the stored history queries.
        QFilter statusFilter = new QFilter("datastatus", "=", "1");
        DynamicObject[] orgStructDynamicArray = hrBaseServiceHelper.query("bo, " + STRUCTLONGNUMBER, new QFilter[] {boFilter, statusFilter});
        Set<String> structNumbers = new HashSet<>();
        Map<Long,String> boStructLongNumberMap = new HashMap<>();

        putNumberSet(orgStructDynamicArray, structNumbers, boStructLongNumberMap);

        // 2. 查询行政组织历史记录的长编码
        hrBaseServiceHelper = new HRBaseServiceHelper(getMainHisPageNumber());
        QFilter structLongNumberField = new QFilter(STRUCTNUMBER, "in", structNumbers);
        DynamicObject[] orgHisDys = hrBaseServiceHelper.query("number, " + STRUCTNUMBER, new QFilter[] {structLongNumberField, statusFilter});
        Map<String,String> structNumberMap = getStructNumberMap(orgHisDys);

        //3. 根据所有的结构类型长编码+结构类型的历史,长编码遍历累加
        Map<Long, DynamicObject> hisDynMap = Maps.newHashMapWithExpectedSize(hisDynList.size());
        // Sets the recomputed long number on each incoming record and indexes it by bo. A later
        // record with the same bo replaces the earlier one in the index. A bo whose long number
        // cannot be built in full is not indexed.
        putHisDynMap(hisDynList, boStructLongNumberMap, structNumberMap, hisDynMap);

        // 查出所有生效的历史记录
        DynamicObject[] oldHisDynamicArrs = this.hisServiceHelper.loadDynamicObjectArray(
                new QFilter[]{boFilter, statusFilter});
        List<DynamicObject> oldHisDynList = Lists.newArrayListWithExpectedSize(oldHisDynamicArrs.length);
        List<DynamicObject> newHisDynList = Lists.newArrayListWithExpectedSize(oldHisDynamicArrs.length);
        List<Long> newBoList = Lists.newArrayListWithExpectedSize(oldHisDynamicArrs.length);
        // Only bos whose stored long number differs from the recomputed one go on to be expired or
        // discarded, re-inserted and written back. Bos with no change or no recomputed long number
        // are left untouched.
        addNewBoList(hisDynMap, oldHisDynamicArrs, oldHisDynList, newHisDynList, newBoList);

        // 查出当前数据
        QFilter idFilter = new QFilter("id", "in", newBoList);
        // Only bos with a changed long number get their current rows loaded, so updateCurrentDyn
        // finds each id in hisDynMap.
        DynamicObject[] currentDynArr = this.serviceHelper.loadDynamicObjectArray(new QFilter[]{idFilter});

        // 保存或撤销操作
        Date dateNow = new Date();
        // bo-生效事件 映射
        Map<Long, Long> boCeNewHisDynMap = Arrays.stream(hisDynList.toArray(new DynamicObject[0]))
                .collect(Collectors.toMap(
                        newHisDy -> newHisDy.getLong("bo"), newHisDy -> newHisDy.getLong("ce")));

        // step2.更新历史表数据,构建历史表数据并更新
        for (DynamicObject oldHisDyn : oldHisDynList) {
            // Sets lme from a bo to ce map built over every incoming record. Collectors.toMap
            // throws IllegalStateException if two incoming records share a bo, before any row is
            // updated.
            updateOldHisDyn(operateKey, hisDynMap, dateNow, boCeNewHisDynMap, oldHisDyn);
        }
        // Old rows are updated before the new versions are saved and the current rows are written
        // back.
        this.hisServiceHelper.update(oldHisDynList.toArray(new DynamicObject[0]));

        // 新建历史表数据
        for (DynamicObject hisDyn : newHisDynList) {
            // A bo with several effective stored rows puts the same incoming record in this list
            // once per row.
            setHisDyn(dateNow, hisDyn);
        }
        this.hisServiceHelper.save(newHisDynList.toArray(new DynamicObject[0]));

        // 回写当前表数据
        updateCurrentDyn(hisDynMap, currentDynArr);
        // Writes back only the long number, and sets the id again to the value it already has.
        this.serviceHelper.update(currentDynArr);
        // Only the newly inserted versions are passed on to the follow-up hook.
        afterSaveAndEffectDataHis(newHisDynList);
    }

    /**
     * Maps each segment key to its org number.
     */
    @NotNull
    private Map<String, String> getStructNumberMap(DynamicObject[] orgHisDys) {
        Map<String,String> structNumberMap = new HashMap<>();

        Arrays.stream(orgHisDys).forEach(orgHisDyn -> {
            String structNumber = orgHisDyn.getString("structnumber");
            String number = orgHisDyn.getString("number");
            structNumberMap.put(structNumber, number);
        });
        return structNumberMap;
    }

    /**
     * Turns an incoming record into a new effective version. It clears the new-bo flag and sets ee
     * to the record's own ce. It then gives the record a fresh generated id so it is stored as a
     * separate row.
     */
    private void setHisDyn(Date dateNow, DynamicObject hisDyn) {
        setHisField(hisDyn, dateNow);
        setSysField(hisDyn, dateNow);
        // The fields are set after setHisField and setSysField, so these values win over anything
        // those calls set on the same keys.
        hisDyn.set("isnewbo", "0");
        hisDyn.set("ee", hisDyn.getLong("ce"));
        hisDyn.set("eedt", dateNow);
        hisDyn.set("datastatus", "1");
        // 设置分布式唯一id
        hisDyn.set("id", genHistoryObjectInfoId());
        // 2.实现特殊业务逻辑的接口
        setActualField(hisDyn, dateNow);
    }

    /**
     * Copies the recomputed long number onto each loaded current row, matching the row's id
     * against bo keys.
     */
    private void updateCurrentDyn(Map<Long, DynamicObject> hisDynMap, DynamicObject[] currentDynArr) {
        Arrays.stream(currentDynArr).forEach(currentDynamic -> {
            long id = currentDynamic.getLong("id");
            DynamicObject hisDy = hisDynMap.get(id);
            currentDynamic.set("longnumber", hisDy.getString("longnumber"));
            currentDynamic.set("id", id);
        });
    }

    /**
     * An operate key other than "2" or "-1" only sets lme and lmedt, leaving the row's status
     * unchanged.
     */
    private void updateOldHisDyn(String operateKey, Map<Long, DynamicObject> hisDynMap, Date dateNow, Map<Long, Long> boCeNewHisDynMap, DynamicObject oldHisDyn) {
        long bo = oldHisDyn.getLong("bo");
        DynamicObject hisDyn = hisDynMap.get(bo);
        // The new version's business start date becomes the old row's business end date when it is
        // expired.
        Date newBsed = hisDyn.getDate("bsed");
        long eventId = hisDyn.getLong("ce");
        // 设置老数据记录
        oldHisDyn.set("lme", boCeNewHisDynMap.get(oldHisDyn.getLong("bo")));
        oldHisDyn.set("lmedt", dateNow);
        // 设置老数据信息为失效
        if (HRStringUtils.equals(operateKey, "2")) {
            setInvalidDynamicObject(oldHisDyn, eventId, newBsed, dateNow);
        }
        // 设置撤销信息
        if (HRStringUtils.equals(operateKey, "-1")) {
            setDiscardDynamicObject(oldHisDyn, eventId, newBsed, dateNow);
        }
    }

    /**
     * 遍历，找到新增历史
     */
    private void addNewBoList(Map<Long, DynamicObject> hisDynMap, DynamicObject[] oldHisDynamicArrs, List<DynamicObject> oldHisDynList, List<DynamicObject> newHisDynList, List<Long> newBoList) {
        // Compares each stored effective row with the incoming record for the same bo. A bo with
        // no rebuilt record is skipped.
        Arrays.stream(oldHisDynamicArrs).forEach(oldHisDynamic -> {
            Long bo = oldHisDynamic.getLong("bo");
            DynamicObject hisDyn = hisDynMap.get(bo);
            if (hisDyn == null) {
                return;
            }
            String oldLongNumber = oldHisDynamic.getString("longnumber");
            String longNumber = hisDyn.getString("longnumber");
            // The comparison treats equal strings as unchanged. For example, stored "100!110"
            // against rebuilt "100!110" adds nothing, while "100!120" queues the old row, the
            // record and the bo.
            if (!HRStringUtils.equals(oldLongNumber, longNumber)) {
                oldHisDynList.add(oldHisDynamic);
                newHisDynList.add(hisDyn);
                newBoList.add(bo);
            }
        });
    }

    /**
     * Follows the same segment lookup and "!" join as setLongNumber, but also indexes each rebuilt
     * record by bo for the later steps.
     */
    private void putHisDynMap(List<DynamicObject> hisDynList, Map<Long, String> boStructLongNumberMap, Map<String, String> structNumberMap, Map<Long, DynamicObject> hisDynMap) {
        hisDynList.forEach(hisDynamic -> {
            Long bo = hisDynamic.getLong("bo");
            String structLongNumber = boStructLongNumberMap.get(bo);
            String[] structNumberArr = HRStringUtils.split(structLongNumber, "!");
            // A long number that cannot be built in full leaves the bo out, so it stays untouched.
            if (Arrays.stream(structNumberArr).map(structNumberMap::get).anyMatch(HRStringUtils::isEmpty)) {
                return;
            }
            String longNumber = "";
            for (String structNum : structNumberArr) {
                if (HRStringUtils.isEmpty(longNumber)) {
                    longNumber = structNumberMap.get(structNum);
                } else {
                    longNumber = longNumber + "!" + structNumberMap.get(structNum);
                }
            }
            hisDynamic.set("longnumber", longNumber);
            hisDynMap.put(bo, hisDynamic);
        });
    }

    /**
     * Records each bo's structure long number, a later row overwriting an earlier one. It collects
     * every segment into the set, which drops repeats across bos.
     */
    private void putNumberSet(DynamicObject[] orgStructDynamicArray, Set<String> structNumbers, Map<Long, String> boStructLongNumberMap) {
        Arrays.stream(orgStructDynamicArray).forEach(orgStructDynamic -> {
            Long bo = orgStructDynamic.getLong("bo");
            String structLongNum = orgStructDynamic.getString(STRUCTLONGNUMBER);
            boStructLongNumberMap.put(bo, structLongNum);
            String[] structNums = HRStringUtils.split(structLongNum, "!");
            Arrays.stream(structNums).forEach(structNum -> {
                structNumbers.add(structNum);
            });
        });
    }

    /**
     * Expires the old version: lee and leedt record the replacing event and time. bsled gets the
     * new version's start date, brled the current date, and brledt the current time in epoch
     * milliseconds.
     */
    private void setInvalidDynamicObject(DynamicObject oldDynamicObject, Long eventId, Date bsled, Date currDate) {
        oldDynamicObject.set("lee", eventId);
        oldDynamicObject.set("leedt", currDate);

        oldDynamicObject.set("bsled", bsled);
        oldDynamicObject.set("brled", currDate);
        oldDynamicObject.set("brledt", System.currentTimeMillis());
        oldDynamicObject.set("datastatus", "2");
    }

    /**
     * Discarding sets only the discard event, its time and status "-1", leaving the old row's end
     * dates unchanged.
     */
    private void setDiscardDynamicObject(DynamicObject oldHisDyn, Long eventId, Date bsled, Date currDate) {
        oldHisDyn.set("de", eventId);
        oldHisDyn.set("dedt", currDate);
        oldHisDyn.set("datastatus", "-1");
    }
}
