/*
 * Keeps a three-digit sort code on organization history and main records in step with the
 * structure tree. A bo's structure long number is split on "!" and each segment is replaced by the
 * zero-padded index of the main history row with that struct number. beforeAddNewBoDataHis only
 * stamps the code on incoming records. The save and modify paths read effective data, compare the
 * new code with the stored version and close the old version. For each bo whose code changed, they
 * then save a new effective version and copy the code to the main entity. Both paths use the
 * inherited hisServiceHelper (history) and serviceHelper (main entity).
 */
package kd.hr.hbp.business.history.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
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

/**
 * @Description 组织时序附表先后编码服务
 */
public class OrgSortCodeTimeSeqAttachService extends CompositionTimeSeqAttachService {

    /**
     * Keys read from structure history (structlongnumber) and main history (structnumber), and
     * written to history and main records (sortcode).
     */
    private static final String STRUCTLONGNUMBER = "structlongnumber";
    private static final String STRUCTNUMBER = "structnumber";
    private static final String SORTCODE = "sortcode";

    public OrgSortCodeTimeSeqAttachService() {
        isMainPart = false;
    }

    /**
     * Ignores its argument and returns the same entity number for every caller.
     */
    @Override
    protected String getEntityNumber(String hisEntityNumberStr) {
        return "haos_adminstruct";
    }

    /**
     * Page queried for each bo's structure long number.
     */
    protected String getStructHisPageNumber(){
        return "haos_adminstructhis";
    }

    /**
     * Page queried for the index of each struct number.
     */
    protected String getMainHisPageNumber(){
        return "haos_adminorghis";
    }

    /**
     * A new set of six keys is built on each call, so a caller may change the returned set without
     * affecting later calls.
     */
    @Override
    protected Set<String> getSpecialIgnoreKeySet() {
        Set<String> keySet = new HashSet<>();
        keySet.add("fullname");
        keySet.add("longnumber");
        keySet.add("parent");
        keySet.add("level");
        keySet.add("isleaf");
        keySet.add("structlongnumber");
        return keySet;
    }

    /**
     * 追加新的历史数据之前准备
     */
    @Override
    protected void beforeAddNewBoDataHis(List<DynamicObject> hisDyList) {
        // The sort code is built from the live structure history of every bo (datastatus "0",
        // "1" or "3"), so a new bo's not yet effective rows count and outdated versions do not.
        super.beforeAddNewBoDataHis(hisDyList);
        // Every incoming bo is collected, duplicates included; the "in" filter matches each once.
        List<Long> boList = new ArrayList<>();
        hisDyList.forEach(hisDyn -> {
            Long bo = hisDyn.getLong("bo");
            boList.add(bo);
        });
        // This local serviceHelper hides the inherited field of the same name inside this method
        // only.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(getStructHisPageNumber());
        QFilter boFilter = new QFilter("bo", "in", boList);
        // The same status filter is applied again to the main history query below, so both lookups
        // see the same set of versions.
        QFilter currentFilter = new QFilter("datastatus", "in", new String[] {"0", "1", "3"});
        DynamicObject[] orgStructDyns = serviceHelper.query("bo, " + STRUCTLONGNUMBER, new QFilter[]{boFilter, currentFilter});
        Set<String> structNumberSet = new HashSet<>();
        Map<Long, String> boStructLongNumberMap = new HashMap<>();
        // If a bo has several matching structure rows, the last one read sets its long number.
        putNumberSet(orgStructDyns, structNumberSet, boStructLongNumberMap);

        serviceHelper = new HRBaseServiceHelper(getMainHisPageNumber());
        QFilter structLongNumberField = new QFilter(STRUCTNUMBER, "in", structNumberSet);
        DynamicObject[] orgHisDys = serviceHelper.query("index, " + STRUCTNUMBER, new QFilter[]{structLongNumberField, currentFilter});
        Map<String, String> structNumberIndexMap = new HashMap<>();
        Arrays.stream(orgHisDys).forEach(orgHisDyn -> {
            String structNumber = orgHisDyn.getString(STRUCTNUMBER);
            String index = changeNumberToThree(orgHisDyn.getString("index"));
            // If several main history rows share a struct number, the last one read sets its
            // index.
            structNumberIndexMap.put(structNumber, index);
        });

        hisDyList.forEach(hisDyn -> {
            Long bo = hisDyn.getLong("bo");
            String structLongNumber = boStructLongNumberMap.get(bo);
            // Each "!"-separated segment of the structure long number is replaced by its padded
            // index, so "A!B!C" with indexes 1, 12 and 3 gives "001!012!003". If a segment has no
            // index, the record keeps the sort code it carries.
            String[] structNumbers = HRStringUtils.split(structLongNumber, "!");
            if (Arrays.stream(structNumbers).map(structNumberIndexMap::get).anyMatch(HRStringUtils::isEmpty)) {
                return;
            }
            // The first segment starts the code and each later one is appended after "!", so no
            // leading separator appears.
            String sortCode = "";
            for (String structNumber : structNumbers) {
                if(HRStringUtils.isEmpty(sortCode)){
                    sortCode = structNumberIndexMap.get(structNumber);
                }else {
                    sortCode = sortCode+"!"+structNumberIndexMap.get(structNumber);
                }
            }
            hisDyn.set(SORTCODE, sortCode);
        });
    }

    /**
     * Saving closes each changed bo's old version as invalid ("2"), with end dates set.
     */
    @Override
    public void batchSaveAndEffectDataHis(List<DynamicObject> hisDynamicList) {
        saveAndEffectDataHis(hisDynamicList, "2");
    }

    /**
     * Modifying discards each changed bo's old version ("-1") instead of ending it.
     */
    @Override
    public void batchModifyAndEffectBoDatas(List<DynamicObject> hisDynamicList) {
        saveAndEffectDataHis(hisDynamicList, "-1");
    }

    /**
     * Shared by both batch paths; only operateKey, "2" or "-1", picks how old versions are closed.
     */
    private void saveAndEffectDataHis(List<DynamicObject> hisDynamicList, String operateKey) {
        // The inherited check runs on the whole batch before any query or write.
        checkPreparEffectDateBeforeEffectDataHis(hisDynamicList.toArray(new DynamicObject[0]));
        List<Long> boList = Lists.newArrayListWithExpectedSize(hisDynamicList.size());
        hisDynamicList.forEach(hisDynamic -> {
            Long bo = hisDynamic.getLong("bo");
            boList.add(bo);
        });
        HRBaseServiceHelper baseServiceHelpers = new HRBaseServiceHelper(getStructHisPageNumber());
        QFilter boFilter = new QFilter("bo", "in", boList);
        // Reused for the structure query, the main history query and the old history load, so only
        // effective versions ("1") take part.
        QFilter statusFilter = new QFilter("datastatus", "=", "1");
        // Only records with datastatus "1" are read here; beforeAddNewBoDataHis also reads a new
        // bo's rows that are not yet effective.
        DynamicObject[] orgStructDynamicArr = baseServiceHelpers.query("bo, " + STRUCTLONGNUMBER, new QFilter[]{boFilter, statusFilter});
        Set<String> structNumberSet = new HashSet<>();
        Map<Long, String> boStructLongNumberMap = new HashMap<>();
        putNumberSet(orgStructDynamicArr, structNumberSet, boStructLongNumberMap);

        baseServiceHelpers = new HRBaseServiceHelper(getMainHisPageNumber());
        QFilter structLongNumField = new QFilter(STRUCTNUMBER, "in", structNumberSet);
        DynamicObject[] orgHisDys = baseServiceHelpers.query("index, " + STRUCTNUMBER, new QFilter[]{structLongNumField, statusFilter});
        Map<String, String> structNumberMap = new HashMap<>();
        Arrays.stream(orgHisDys).forEach(orgHisDyn -> {
            String structNumber = orgHisDyn.getString(STRUCTNUMBER);
            String number = orgHisDyn.getString("index");
            // Indexes are padded here as well, so codes compare equal to those built in
            // beforeAddNewBoDataHis.
            structNumberMap.put(structNumber, changeNumberToThree(number));
        });

        // Sets the new sort code on each incoming record and keys it by bo. A later duplicate bo
        // replaces an earlier one in this map. A bo whose sort code cannot be built in full is
        // left out.
        Map<Long, DynamicObject> hisDynMap = getHisDynMap(hisDynamicList, boStructLongNumberMap, structNumberMap);

        // 原历史数据
        DynamicObject[] oldHisDyArrs = hisServiceHelper.loadDynamicObjectArray(new QFilter[]{boFilter, statusFilter});
        // valNewBo fills the old and new lists in step, so entries at the same position belong to
        // the same bo.
        List<DynamicObject> oldHisDynamicList = Lists.newArrayListWithExpectedSize(oldHisDyArrs.length);
        List<DynamicObject> newHisDynamicList = Lists.newArrayListWithExpectedSize(oldHisDyArrs.length);
        List<Long> newBoList = Lists.newArrayListWithExpectedSize(oldHisDyArrs.length);
        // Only bos whose stored sort code differs from the newly computed one go on; unchanged bos
        // and bos with no computed sort code get no new version and no update to the main entity.
        valNewBo(hisDynMap, oldHisDyArrs, oldHisDynamicList, newHisDynamicList, newBoList);

        // Main entity rows are matched by id against the changed bos, so only rows whose code
        // changes are loaded.
        QFilter idFilter = new QFilter("id", "in", newBoList);
        DynamicObject[] currentDynamics = serviceHelper.loadDynamicObjectArray(new QFilter[]{idFilter});

        // One timestamp is shared by the old version's end, the new version's start and the main
        // entity update.
        Date dateCurr = new Date();

        // Old versions are closed and updated before the new versions are saved.
        updateOldHisDy(hisDynamicList, operateKey, hisDynMap, oldHisDynamicList, dateCurr);

        updateCurrentDy(hisDynMap, newHisDynamicList, currentDynamics, dateCurr);
        // The after-save step receives only the new versions of changed bos, not the whole
        // incoming list.
        afterSaveAndEffectDataHis(newHisDynamicList);
    }

    /**
     * 构建映射关系
     */
    private void putNumberSet(DynamicObject[] orgStructDynamicArr, Set<String> structNumberSet, Map<Long, String> boStructLongNumberMap) {
        // Segments shared by several bos are stored once; "A!B" and "A!C" give the set {A, B, C}.
        Arrays.stream(orgStructDynamicArr).forEach(orgStructDynamic -> {
            Long bo = orgStructDynamic.getLong("bo");
            String structLongNumber = orgStructDynamic.getString(STRUCTLONGNUMBER);
            boStructLongNumberMap.put(bo, structLongNumber);
            String[] structNumberArr = HRStringUtils.split(structLongNumber, "!");
            Arrays.stream(structNumberArr).forEach(structNumber -> {
                structNumberSet.add(structNumber);
            });
        });
    }

    /**
     * 转化数据
     */
    @NotNull
    private Map<Long, DynamicObject> getHisDynMap(List<DynamicObject> hisDynamicList, Map<Long, String> boStructLongNumberMap, Map<String, String> structNumberMap) {
        // Same code-building rule as in beforeAddNewBoDataHis; a bo with any segment lacking an
        // index is left out of the map and keeps its old code.
        Map<Long, DynamicObject> hisDynMap = Maps.newHashMapWithExpectedSize(hisDynamicList.size());
        hisDynamicList.forEach(hisDyn -> {
            Long bo = hisDyn.getLong("bo");
            String structLongNumber = boStructLongNumberMap.get(bo);
            String[] structNumbers = HRStringUtils.split(structLongNumber, "!");
            if (Arrays.stream(structNumbers).map(structNumberMap::get).anyMatch(HRStringUtils::isEmpty)) {
                return;
            }
            String sortcode = "";
            for (String structNumber : structNumbers) {
                if(HRStringUtils.isEmpty(sortcode)){
                    sortcode = structNumberMap.get(structNumber);
                }else {
                    sortcode = sortcode+"!"+structNumberMap.get(structNumber);
                }
            }
            hisDyn.set(SORTCODE, sortcode);
            hisDynMap.put(bo, hisDyn);
        });
        return hisDynMap;
    }

    /**
     * 判断哪些是新的版本
     */
    private void valNewBo(Map<Long, DynamicObject> hisDynMap, DynamicObject[] oldHisDyArrs, List<DynamicObject> oldHisDynamicList, List<DynamicObject> newHisDynamicList, List<Long> newBoList) {
        // Driven by the stored effective versions, so an incoming bo with no effective version
        // gets no new one.
        Arrays.stream(oldHisDyArrs).forEach(oldHisDyn -> {
            Long bo = oldHisDyn.getLong("bo");
            DynamicObject hisDynamic = hisDynMap.get(bo);
            if (hisDynamic == null) {
                return;
            }
            String oldSortCode = oldHisDyn.getString(SORTCODE);
            String sortCode = hisDynamic.getString(SORTCODE);
            if (!HRStringUtils.equals(oldSortCode, sortCode)) {
                oldHisDynamicList.add(oldHisDyn);
                newHisDynamicList.add(hisDynamic);
                newBoList.add(bo);
            }
        });
    }

    /**
     * 更新原始历史版本
     */
    private void updateOldHisDy(List<DynamicObject> hisDynamicList, String operateKey, Map<Long, DynamicObject> hisDynMap, List<DynamicObject> oldHisDynamicList, Date dateCurr) {
        // Built from the whole incoming list; Collectors.toMap throws IllegalStateException if the
        // list holds the same bo twice.
        Map<Long, Long> boCeNewHisDynamicMap = Arrays.stream(hisDynamicList.toArray(new DynamicObject[0]))
                .collect(Collectors.toMap(newHisDy -> newHisDy.getLong("bo"),
                                newHisDy -> newHisDy.getLong("ce")));
        for (DynamicObject oldHisDynamic : oldHisDynamicList) {
            long bo = oldHisDynamic.getLong("bo");
            // Not null, since valNewBo adds an old version only when its bo is in hisDynMap.
            DynamicObject hisDynamic = hisDynMap.get(bo);
            Date newBsed = hisDynamic.getDate("bsed");
            long eventId = hisDynamic.getLong("ce");

            // The last-modify event is the incoming record's ce for the same bo.
            oldHisDynamic.set("lme", boCeNewHisDynamicMap.get(oldHisDynamic.getLong("bo")));
            oldHisDynamic.set("lmedt", dateCurr);
            // Any other operateKey only stamps lme and lmedt and leaves the version's status as it
            // is.
            if (HRStringUtils.equals(operateKey, "2")) {
                setInvalidDynamicObject(oldHisDynamic, eventId, newBsed, dateCurr);
            } else if (HRStringUtils.equals(operateKey, "-1")) {
                setDiscardDynamicObject(oldHisDynamic, eventId, newBsed, dateCurr);
            }
        }
        hisServiceHelper.update(oldHisDynamicList.toArray(new DynamicObject[0]));
    }

    /**
     * 更新主实体
     */
    private void updateCurrentDy(Map<Long, DynamicObject> hisDynMap, List<DynamicObject> newHisDynamicList, DynamicObject[] currentDynamics, Date dateCurr) {
        // Each changed record becomes the new effective version: effect event is its own ce,
        // effect time is now.
        for (DynamicObject hisDynamic : newHisDynamicList) {
            setHisField(hisDynamic, dateCurr);
            setSysField(hisDynamic, dateCurr);
            hisDynamic.set("isnewbo", "0");
            hisDynamic.set("ee", hisDynamic.getLong("ce"));
            hisDynamic.set("eedt", dateCurr);
            hisDynamic.set("datastatus", "1");
            // Each new version gets an id from genHistoryObjectInfoId in place of the id the
            // incoming record carried.
            hisDynamic.set("id", genHistoryObjectInfoId());
            setActualField(hisDynamic, dateCurr);
        }
        hisServiceHelper.save(newHisDynamicList.toArray(new DynamicObject[0]));

        Arrays.stream(currentDynamics).forEach(currentDyn -> {
            long id = currentDyn.getLong("id");
            // Found for each row, because the loaded ids come from newBoList, whose bos all have
            // an entry in hisDynMap.
            DynamicObject hisDy = hisDynMap.get(id);
            currentDyn.set(SORTCODE, hisDy.get(SORTCODE));
            currentDyn.set("id", id);
        });
        serviceHelper.update(currentDynamics);
    }

    /**
     * The old version ends its business validity at the new version's bsed; brled and brledt both
     * record the current time.
     */
    private void setInvalidDynamicObject(DynamicObject oldHisDynamic, Long eventId, Date bsled, Date dateNow) {
        oldHisDynamic.set("lee", eventId);
        oldHisDynamic.set("leedt", dateNow);
        oldHisDynamic.set("bsled", bsled);
        oldHisDynamic.set("brled", dateNow);
        oldHisDynamic.set("brledt", System.currentTimeMillis());
        oldHisDynamic.set("datastatus", "2");
    }

    /**
     * Only the discard event, time and status "-1" are set; bsled and the other validity dates are
     * left unchanged.
     */
    private void setDiscardDynamicObject(DynamicObject oldHisDynamic, Long eventId, Date bsled, Date dateNow) {
        oldHisDynamic.set("de", eventId);
        oldHisDynamic.set("dedt", dateNow);
        oldHisDynamic.set("datastatus", "-1");
    }

    /**
     * Pads "7" to "007" and "12" to "012". A value of three or more characters, or an empty one,
     * is returned as is. A null value throws at length().
     */
    private String changeNumberToThree(String number){
        int length = number.length();
        if(length == 1){
            number = "00" + number;
        }else if(number.length() == 2 ){
            number = "0" + number;
        }
        return number;
    }
}
