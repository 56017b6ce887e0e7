/*
 * Carries a change in a record's '!'-separated long number over to the history of the records
 * under it and, optionally, to other history entities. batchAddNewDataHis pairs the old and new
 * rows by bo. It copies the descendant rows with the rewritten long number, hands everything to an
 * AbstractAttachService created from the handleService class name, then closes later rows of each
 * changed bo and re-parents copies of them. The save and modify methods do the same rewrite on the
 * fixed structlongnumber field and choose the service call by an operate key. The other-entity
 * methods build one row per affected bo in each entity of otherServiceMap; only the model
 * constructor sets otherServiceMap, mainEntityField and otherServiceVidField, which those methods
 * read.
 */
package kd.hr.hbp.business.history.facade;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.history.service.AbstractAttachService;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.HistoryLongNumberChangeModel;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.HRTypesContainer;

/**
 * 包含structfield的，做数据历史操作的类
 */
public class OrgStructureLongNumberChangeFacade {

    /**
     * Entity number that every query and save through hisServiceHelper targets; putDynMap builds
     * its own helper for each other entity.
     */
    private String hisEntityNumber;
    /**
     * Name of the long-number field read and rewritten by batchAddNewDataHis and its helpers; the
     * save and modify paths use STRUCTLONGNUMBER instead.
     */
    private String longNumber;
    private String handleService;
    private HRBaseServiceHelper hisServiceHelper;
    /**
     * Fixed field name used by saveAndEffectDataHis, saveAndEffectOtherDataHis and getqFilter,
     * whatever longNumber holds.
     */
    private final static String STRUCTLONGNUMBER = "structlongnumber";

    /**
     * 其他历史实体与对应服务类，key 实体编码，value 服务类
     */
    private Map<String, String> otherServiceMap;
    /**
     * Field that carries the main entity id. putDynMap falls back to "bo" when an entity lacks it,
     * but saveAndEffectOtherDataHis reads it from the loaded rows without checking.
     */
    private String mainEntityField;
    /**
     * Keyed by entity number; the value is passed as the vid field to initHistoryProp for that
     * entity's service.
     */
    private Map<String, String> otherServiceVidField;

    /**
     * 构造函数，传入必要的参数
     *
     * @param hisEntityNumber 对象的历史实体
     * @param structLongNumber 结构的长编码，字段名
     * @param handleService 本次操作对应的服务类
     */
    public OrgStructureLongNumberChangeFacade(String hisEntityNumber, String structLongNumber, String handleService) {
        this.hisEntityNumber = hisEntityNumber;
        this.longNumber = structLongNumber;
        this.handleService = handleService;
        // The helper is bound once here, so hisEntityNumber must not change after construction.
        this.hisServiceHelper = new HRBaseServiceHelper(hisEntityNumber);
    }

    public OrgStructureLongNumberChangeFacade(HistoryLongNumberChangeModel model) {
        this.hisEntityNumber = model.getHisEntityNumber();
        this.longNumber = model.getLongNumberField();
        this.handleService = model.getHandleService();
        this.hisServiceHelper = new HRBaseServiceHelper(hisEntityNumber);
        this.otherServiceMap = model.getOtherServiceMap();
        this.mainEntityField = model.getMainEntityField();
        // Unlike the three-argument constructor, this one also fills the three fields that the
        // other-entity methods need.
        this.otherServiceVidField = model.getOtherServiceVidField();
    }


    /**
     * 批量新增历史操作
     * 
     * @param oldHisDyList 操作之前的历史记录集合
     * @param hisDyList 操作之后的历史记录集合
     */
    public void batchAddNewDataHis(List<DynamicObject> oldHisDyList, List<DynamicObject> hisDyList) {
        // One entry per old row, in oldHisDyList order, including old rows that have no matching
        // new row; duplicates are kept.
        List<String> oldStructLongNumberList = new ArrayList<>();
        // 修改后：修改人的结构的长编码，key 原结构的长编码，value,为最新的structlongNumber
        Map<String, String> newStructLongNumberMap = new HashMap<>();
        // 修改后：key 最新的结构的长编码，value 为ce
        Map<String, Long> structLongNumberCeMap = new HashMap<>();
        // 修改后：修改人的结构的长编码的生效日期，key 原结构的长编码，value ，为最新的结构的长编码生效日期
        Map<String, Date> oldStructLongNumberBsedMap = new HashMap<>();
        // 修改后：修改人的结构的长编码的生效日期，key bo，value ，为最新的结构的长编码生效日期
        Map<Long, Date> boBsedMap = new HashMap<>();
        // 修改后：只有bo，没有结构的，对象的父组织 key bo，value ，为父组织
        Map<Long, Long> boParentMap = new HashMap<>();
        // 修改后：只有bo，没有结构的，对象的ce，value ，为 ce
        Map<Long, Long> boCeMap = new HashMap<>();
        // 修改后：需要查询父结构的id
        List<Long> parentIdList = new ArrayList<>();
        // 操作前的bo集合
        List<Long> boList = new ArrayList<>();

        // Fills every collection declared above in one pass by matching bo. When several new rows
        // share a bo, the maps keep the last one, but parentIdList gains an entry for each.
        valOldHisDyList(oldHisDyList, hisDyList, oldStructLongNumberList, newStructLongNumberMap,
            structLongNumberCeMap, oldStructLongNumberBsedMap, boBsedMap, boParentMap, boCeMap,
            parentIdList, boList);
        // 查询所有 需要追踪的下层结构数据的历史；
        Map<String, List<DynamicObject>> subHisDynMap =
            getSubStructHisDysByStructLongNumber(oldStructLongNumberList, oldStructLongNumberBsedMap);
        // Filled by valSubHisDynMap with copies of descendant rows that already carry the new long
        // number, ce and bsed.
        List<DynamicObject> newSubHisDynList = new ArrayList<>();
        // 新增的了历史数据组装
        valSubHisDynMap(newStructLongNumberMap, structLongNumberCeMap, oldStructLongNumberBsedMap,
            subHisDynMap, newSubHisDynList);
        // The service is created by class name, so handleService must name a subclass of
        // AbstractAttachService or the cast fails.
        AbstractAttachService abstractAttachService =
            (AbstractAttachService)HRTypesContainer.createInstance(handleService);
        // Uses "vid" as the vid field for the main history entity; the other entities take theirs
        // from otherServiceVidField.
        abstractAttachService.initHistoryProp(hisEntityNumber, "", "", "vid");
        // The changed rows go in before their descendants, and descendant copies are only sent
        // when the list is non-empty.
        abstractAttachService.batchAddNewDataHis(hisDyList);
        // 下级组织
        if (newSubHisDynList.size() > 0) {
            abstractAttachService.batchAddNewDataHis(newSubHisDynList);
        }

        // 新增的上级组织的分摊记录
        List<DynamicObject> newHisDynList = new ArrayList<>();
        // 所有需要追踪的上级组织的历史 key为组织的id，value为组织的历史数据
        Map<Long, List<DynamicObject>> parentDynListMap = getEffectedStrutHisDysByOrgId(parentIdList);
        // 获取所有需要做归档历史的数据
        List<DynamicObject> hisDynList = getStructHisDysByBo(boList, boBsedMap);
        // Runs after the attach service calls, so the rows it closes and copies come from a query
        // made after those calls.
        valHisDynList(boParentMap, boCeMap, newHisDynList, parentDynListMap, hisDynList);
        // Closed rows are updated first, then the re-parented copies are inserted, then hisDyList
        // is written back through the helper as the service left it.
        hisServiceHelper.updateDatas(hisDynList.toArray(new DynamicObject[0]));
        hisServiceHelper.save(newHisDynList.toArray(new DynamicObject[0]));
        hisServiceHelper.updateDatas(hisDyList.toArray(new DynamicObject[0]));

    }

    /**
     * 构造要保存的数据
     * 
     * @param boParentMap 父组织的map
     * @param boCeMap ce的map
     * @param newHisDynList 新的历史数据
     * @param parentDynListMap 父组织的历史数据
     * @param hisDynList 要失效的历史数据
     */
    private void valHisDynList(Map<Long, Long> boParentMap, Map<Long, Long> boCeMap,
        List<DynamicObject> newHisDynList, Map<Long, List<DynamicObject>> parentDynListMap,
        List<DynamicObject> hisDynList) {
        // For each later row of a changed bo, one copy is made for every history row of the new
        // parent whose bsed equals this row's bsed. The row itself is then closed whether or not
        // any parent row matched.
        hisDynList.forEach(hisDyn -> {
            Long bo = hisDyn.getLong("bo");
            Date bsed = hisDyn.getDate("bsed");
            String oldStructLongNumber = hisDyn.getString(this.longNumber);
            // boParentMap.get(bo) can be absent; getOrDefault then yields an empty list, so no
            // copies are made but the row is still closed.
            List<DynamicObject> parentDynList = parentDynListMap.getOrDefault(boParentMap.get(bo), new ArrayList<>());
            parentDynList.forEach(parentDyn -> {
                Date parentBsed = parentDyn.getDate("bsed");
                // Only an exact date match counts; parent rows with any other bsed produce no
                // copy.
                if (bsed.compareTo(parentBsed) == 0) {
                    DynamicObject newHisDyc = HistoryEntityUtils.copyHisDynamicObjectWithIgnoreKeySet(hisDyn, null);

                    String parentStructLongNumber = parentDyn.getString(this.longNumber);
                    // This keeps the part of the old long number after its last '!' and prefixes
                    // it with the parent's long number. For example, parent "1!5" and old "1!2!7"
                    // give "1!5!7".
                    String structNumber = oldStructLongNumber.substring(oldStructLongNumber.lastIndexOf('!') + 1);
                    String structLongNumber = parentStructLongNumber + "!" + structNumber;
                    // The copy points at the new parent id taken from the new row, not at the
                    // parent row it matched.
                    newHisDyc.set("parent", boParentMap.get(bo));
                    newHisDyc.set(this.longNumber, structLongNumber);
                    newHisDynList.add(newHisDyc);

                }
            });
            // 当前子结构修改的数据失效
            hisDyn.set("datastatus", "-3");
            hisDyn.set("de", boCeMap.get(bo));
        });
    }

    /**
     * 构造所有子结构数据
     */
    private void valSubHisDynMap(Map<String, String> newStructLongNumberMap,
        Map<String, Long> structLongNumberCeMap, Map<String, Date> oldStructLongNumberBsedMap,
        Map<String, List<DynamicObject>> subHisDynMap, List<DynamicObject> newSubHisDynList) {
        // Each entry pairs an old long number with the descendant rows chosen for it. The new long
        // number, ce and bsed all come from the new row matched by valOldHisDyList.
        subHisDynMap.forEach((oldStructLongNumber, dycList) -> {
            String structLongNumber = newStructLongNumberMap.get(oldStructLongNumber);
            Long ce = structLongNumberCeMap.get(structLongNumber);
            Date bsed = oldStructLongNumberBsedMap.get(oldStructLongNumber);
            dycList.forEach(dyc -> {
                DynamicObject newDyc = HistoryEntityUtils.copyHisDynamicObject(dyc);
                String subStructLongNumber = newDyc.getString(this.longNumber);
                // HRStringUtils.replace swaps the old long number for the new one inside the
                // descendant's number, e.g. old "1!2", new "1!5" and descendant "1!2!9" give
                // "1!5!9".
                String newSubStructLongNumber =
                    HRStringUtils.replace(subStructLongNumber, oldStructLongNumber, structLongNumber);
                newDyc.set(this.longNumber, newSubStructLongNumber);
                newDyc.set("ce", ce);
                // Every copy takes the changed record's bsed, so descendants take effect on the
                // same date as the move.
                newDyc.set("bsed", bsed);
                newSubHisDynList.add(newDyc);
            });
        });
    }

    /**
     * 构造数据，准备新增下级组织的历史操作数据
     */
    private void valOldHisDyList(List<DynamicObject> oldHisDyList, List<DynamicObject> hisDyList,
        List<String> oldStructLongNumberList, Map<String, String> newStructLongNumberMap,
        Map<String, Long> structLongNumberCeMap, Map<String, Date> oldStructLongNumberBsedMap,
        Map<Long, Date> boBsedMap, Map<Long, Long> boParentMap, Map<Long, Long> boCeMap,
        List<Long> parentIdList, List<Long> boList) {
        // Nested scan over both lists, so the cost grows with their product; an old row with no
        // new row of the same bo adds only to oldStructLongNumberList and boList.
        oldHisDyList.forEach(oldHisDyn -> {
            String oldStructLongNumber = oldHisDyn.getString(this.longNumber);
            oldStructLongNumberList.add(oldStructLongNumber);
            Long oldBo = oldHisDyn.getLong("bo");
            boList.add(oldBo);

            hisDyList.forEach(hisDyn -> {
                Long bo = hisDyn.getLong("bo");
                if (oldBo.equals(bo)) {
                    Long ce = hisDyn.getLong("ce");
                    String structLongNumber = hisDyn.getString(this.longNumber);
                    Date bsed = hisDyn.getDate("bsed");
                    // Reads the id of the referenced parent; these ids are later matched against
                    // the adminorg field by getEffectedStrutHisDysByOrgId.
                    Long parentId = hisDyn.getLong("parent.id");
                    newStructLongNumberMap.put(oldStructLongNumber, structLongNumber);
                    structLongNumberCeMap.put(structLongNumber, ce);
                    oldStructLongNumberBsedMap.put(oldStructLongNumber, bsed);
                    boBsedMap.put(bo, bsed);
                    boParentMap.put(bo, parentId);
                    parentIdList.add(parentId);
                    boCeMap.put(bo, ce);
                }
            });
        });
    }

    /**
     * 批量修改并生效历史数据，有父结构的调用
     * 
     * @param oldHisDyList 修改前的数据记录
     * @param newHisDyList 修改后的数据记录
     */
    public void batchModifyAndEffectDatas(List<DynamicObject> oldHisDyList, List<DynamicObject> newHisDyList) {
        // Operate key "-1" makes saveAndEffectDataHis call batchModifyAndEffectBoDatas on the
        // rewritten descendants.
        saveAndEffectDataHis(oldHisDyList, newHisDyList, "-1");
    }

    /**
     * 批量保存并生效历史数据，有父结构的调用
     * 
     * @param oldHisDyList 修改前的数据记录
     * @param newHisDyList 修改后的数据记录
     */
    public void batchSaveAndEffectDataHis(List<DynamicObject> oldHisDyList, List<DynamicObject> newHisDyList) {
        // Operate key "2" makes saveAndEffectDataHis call batchSaveAndEffectDataHis on the
        // rewritten descendants.
        saveAndEffectDataHis(oldHisDyList, newHisDyList, "2");
    }

    /**
     * 保存并生效其他实体的数据历史
     * 
     * @param hisDyList 需要处理的历史数据
     */
    public void batchSaveAndEffectOtherDataHis(List<DynamicObject> hisDyList) {
        // Same "2" key, but applied to the entities in otherServiceMap rather than to this history
        // entity.
        saveAndEffectOtherDataHis(hisDyList, "2");
    }

    /**
     * 批量修改并生效其他实体的历史数据
     * 
     * @param hisDyList 需要处理的历史数据
     */
    public void batchModifyAndEffectOtherDatas(List<DynamicObject> hisDyList) {
        // Same "-1" key, applied to the entities in otherServiceMap.
        saveAndEffectOtherDataHis(hisDyList, "-1");
    }

    /**
     * 批量保存并生效历史数据
     * 
     * @param oldHisDyList 操作前的数据集合
     * @param newHisDyList 操作后的数据集合
     * @param operateKey 操作标记，-1 修改，2 增加
     */
    private void saveAndEffectDataHis(List<DynamicObject> oldHisDyList, List<DynamicObject> newHisDyList,
        String operateKey) {
        // 操作前的结构长编码（作为父的长编码）集合
        List<String> oldParentStructLongNumberList = Lists.newArrayListWithExpectedSize(oldHisDyList.size());
        // 修改后：修改人的结构的父的长编码，key 原结构的父的长编码，value,为最新的父的长编码
        Map<String, String> newStructLongNumberMap = Maps.newHashMapWithExpectedSize(newHisDyList.size());
        // 修改后：key 最新的父的长编码，value 为ce
        Map<String, Long> newStructLongNumberCeMap = Maps.newHashMapWithExpectedSize(newHisDyList.size());
        // 修改后：修改人的结构父的长编码的生效日期，key 长编码，value ，为最新的父的长编码生效日期
        Map<String, Date> structLongNumberBsedMap = Maps.newHashMapWithExpectedSize(newHisDyList.size());

        // Each old and new number gets a trailing '!', so the keys are prefixes that match only
        // strict descendants.
        valOldHisDyList(oldHisDyList, newHisDyList, oldParentStructLongNumberList, newStructLongNumberMap,
            newStructLongNumberCeMap, structLongNumberBsedMap);
        // The list has one entry per old row, so this returns only when oldHisDyList is empty and
        // no filter can be built.
        if (oldParentStructLongNumberList.isEmpty()) {
            return;
        }
        // ORs one "like prefix%" condition per old prefix. With prefix "1!2!" it matches "1!2!9"
        // but not "1!20", because the '!' is part of the prefix.
        QFilter structFilter = null;
        for (String structLongNumber : oldParentStructLongNumberList) {
            if (structFilter == null) {
                structFilter = new QFilter(STRUCTLONGNUMBER, "like", structLongNumber + "%");
            } else {
                structFilter.or(new QFilter(STRUCTLONGNUMBER, "like", structLongNumber + "%"));
            }
        }
        // Only rows whose datastatus is "1" are loaded for rewriting.
        QFilter statusFilter = new QFilter("datastatus", "=", "1");
        DynamicObject[] oldStructDynArray =
            this.hisServiceHelper.loadDynamicObjectArray(new QFilter[] {statusFilter, structFilter});
        // 新增的数据集合
        List<DynamicObject> newStructDynList = Lists.newArrayListWithExpectedSize(oldStructDynArray.length);
        List<Long> boList = Lists.newArrayListWithExpectedSize(oldStructDynArray.length);
        // key bo，value 为新的生效日期
        Map<Long, Date> boBsedMap = Maps.newHashMapWithExpectedSize(oldStructDynArray.length);
        // key bo，value 为主实体id
        Map<Long, Long> boMainEntityIdMap = Maps.newHashMapWithExpectedSize(oldStructDynArray.length);
        List<String> fieldNames = HistoryEntityUtils.getFieldsNameList(hisEntityNumber);
        if (fieldNames.contains(this.mainEntityField)) {
            Arrays.stream(oldStructDynArray).forEach(oldStructDyn -> {
                Long bo = oldStructDyn.getLong("bo");
                Long mainEntityId = HistoryEntityUtils.getDynamicObjectFieldId(oldStructDyn, this.mainEntityField);
                boMainEntityIdMap.put(bo, mainEntityId);
            });
        } else {
            Arrays.stream(oldStructDynArray).forEach(oldStructDyn -> {
                Long bo = oldStructDyn.getLong("bo");
                boMainEntityIdMap.put(bo, bo);
            });
        }

        // Produces one rewritten copy per matching pair of prefix and loaded row.
        valOldParentStructLongNumber(oldParentStructLongNumberList, newStructLongNumberMap, newStructLongNumberCeMap,
            structLongNumberBsedMap, oldStructDynArray, newStructDynList, boList, boBsedMap);
        // The service is built and set up for this history entity even when no descendant copy was
        // produced.
        AbstractAttachService abstractAttachService =
            (AbstractAttachService)HRTypesContainer.createInstance(handleService);
        abstractAttachService.initHistoryProp(hisEntityNumber, "", "", "vid");
        // 下级组织
        if (newStructDynList.size() > 0) {
            // Any key other than "2" takes the modify branch.
            if (HRStringUtils.equals("2", operateKey)) {
                abstractAttachService.batchSaveAndEffectDataHis(newStructDynList);
            } else {
                abstractAttachService.batchModifyAndEffectBoDatas(newStructDynList);
            }
        }

    }

    /**
     * 构造数据，准备新增下级组织的历史操作数据
     */
    private void valOldParentStructLongNumber(List<String> oldParentStructLongNumberList,
        Map<String, String> newStructLongNumberMap, Map<String, Long> newStructLongNumberCeMap,
        Map<String, Date> structLongNumberBsedMap, DynamicObject[] oldStructDynArray,
        List<DynamicObject> newStructDynList, List<Long> boList, Map<Long, Date> boBsedMap) {

        // The new prefix, ce and bsed are fixed per old prefix. bsed is looked up by the new
        // prefix, which is how valOldHisDyList keyed that map.
        oldParentStructLongNumberList.forEach(oldParentStructLongNumber -> {
            String newParentStructLongNumber = newStructLongNumberMap.get(oldParentStructLongNumber);
            Long ce = newStructLongNumberCeMap.get(newParentStructLongNumber);
            Date bsed = structLongNumberBsedMap.get(newParentStructLongNumber);
            Arrays.stream(oldStructDynArray).forEach(oldStructDyn -> {
                String structLongNumber = oldStructDyn.getString(STRUCTLONGNUMBER);
                Long bo = oldStructDyn.getLong("bo");
                // A case-insensitive prefix test; a row under two listed prefixes, such as nested
                // changed records, is copied once for each.
                if (HRStringUtils.startsWithIgnoreCase(structLongNumber, oldParentStructLongNumber)) {
                    DynamicObject newDyc = HistoryEntityUtils.copyHisDynamicObject(oldStructDyn);
                    // With old prefix "1!2!", new prefix "1!5!" and row "1!2!9", the new number is
                    // "1!5!9".
                    String newStructLongNumber =
                        HRStringUtils.replace(structLongNumber, oldParentStructLongNumber, newParentStructLongNumber);
                    newDyc.set(STRUCTLONGNUMBER, newStructLongNumber);
                    // Level is the number of '!'-separated parts, so "1!5!9" gets level 3.
                    newDyc.set("level", newStructLongNumber.split("!").length);
                    newDyc.set("ce", ce);
                    newDyc.set("bsed", bsed);
                    newStructDynList.add(newDyc);
                    boList.add(bo);
                    boBsedMap.put(bo, bsed);
                }
            });
        });
    }

    /**
     * 构造数据，准备新增下级组织的历史操作数据
     */
    private void valOldHisDyList(List<DynamicObject> oldHisDyList, List<DynamicObject> newHisDyList,
        List<String> oldParentStructLongNumberList, Map<String, String> newStructLongNumberMap,
        Map<String, Long> newStructLongNumberCeMap, Map<String, Date> structLongNumberBsedMap) {
        // An old row with no new row of the same bo still adds its prefix, which then maps to null
        // in valOldParentStructLongNumber.
        oldHisDyList.forEach(oldHisDy -> {
            Long oldBo = oldHisDy.getLong("bo");
            String oldParentStructLongNumber = oldHisDy.getString(STRUCTLONGNUMBER) + '!';
            oldParentStructLongNumberList.add(oldParentStructLongNumber);
            newHisDyList.forEach(newHisDy -> {
                Long newBo = newHisDy.getLong("bo");
                if (oldBo.equals(newBo)) {
                    Long ce = newHisDy.getLong("ce");
                    String parentStructLongNumber = newHisDy.getString(STRUCTLONGNUMBER) + '!';
                    Date bsed = newHisDy.getDate("bsed");
                    newStructLongNumberMap.put(oldParentStructLongNumber, parentStructLongNumber);
                    newStructLongNumberCeMap.put(parentStructLongNumber, ce);
                    structLongNumberBsedMap.put(parentStructLongNumber, bsed);
                }
            });
        });
    }

    /**
     * 保存并生效其他实体的历史数据
     *
     * @param hisDyList 需要处理的历史数据
     * @param operateKey 操作标记，-1 修改，2 增加
     */
    private void saveAndEffectOtherDataHis(List<DynamicObject> hisDyList, String operateKey) {
        // Both null and empty input return before any query or service call.
        if (hisDyList == null || hisDyList.size() == 0) {
            return;
        }
        List<String> oldParentStructLongNumList = Lists.newArrayListWithExpectedSize(hisDyList.size());

        // Unlike saveAndEffectDataHis, there is no old/new pairing here; the prefixes come from
        // the given rows' current structlongnumber plus '!'.
        hisDyList.forEach(hisDyn -> {
            String oldParentStructLongNumber = hisDyn.getString("structlongnumber") + '!';
            oldParentStructLongNumList.add(oldParentStructLongNumber);
        });
        QFilter structFieldFilter = null;
        // The list is non-empty here, so the returned filter is never null.
        structFieldFilter = getqFilter(oldParentStructLongNumList, structFieldFilter);
        QFilter statusFieldFilter = new QFilter("datastatus", "=", "1");
        DynamicObject[] oldStructDys =
            this.hisServiceHelper.loadDynamicObjectArray(new QFilter[] {statusFieldFilter, structFieldFilter});
        // 要修改的bo集合
        List<Long> boList = Lists.newArrayListWithExpectedSize(oldStructDys.length);
        // 要修改的bo的生效时间
        Map<Long, Date> boBsedMap = Maps.newHashMapWithExpectedSize(oldStructDys.length);
        // 要修改的bo的mainEntityId
        Map<Long, Long> boMainEntityIdMap = Maps.newHashMapWithExpectedSize(oldStructDys.length);

        // A bo that appears in several loaded rows is listed several times, while the maps keep
        // the values of its last row.
        Arrays.stream(oldStructDys).forEach(hisDyn -> {
            Long bo = hisDyn.getLong("bo");
            Long mainEntityId = HistoryEntityUtils.getDynamicObjectFieldId(hisDyn, this.mainEntityField);
            Date bsed = hisDyn.getDate("bsed");
            boList.add(bo);
            boBsedMap.put(bo, bsed);
            boMainEntityIdMap.put(bo, mainEntityId);
        });
        // 实体号数据集合的map
        Map<String, List<DynamicObject>> dynMap = Maps.newHashMapWithExpectedSize(otherServiceMap.size());
        // All row lists are built before any service runs, so every entity receives rows derived
        // from the same load.
        for (Map.Entry<String, String> entry : otherServiceMap.entrySet()) {
            putDynMap(boList, boBsedMap, boMainEntityIdMap, dynMap, entry);
        }
        // Each entity gets its own service instance, created by class name and set up with that
        // entity's vid field.
        for (Map.Entry<String, String> entry : otherServiceMap.entrySet()) {
            String entityNumber = entry.getKey();
            String service = entry.getValue();
            AbstractAttachService attachService =
                (AbstractAttachService)HRTypesContainer.createInstance(service);
            attachService.initHistoryProp(entityNumber, "", "", otherServiceVidField.get(entityNumber));
            batchSaveHis(attachService, dynMap, entityNumber, operateKey);
        }
    }

    /**
     * Builds one empty row in the given entity for each listed bo, setting bo, bsed and the main
     * field, then stores the list under the entity number.
     */
    private void putDynMap(List<Long> boList, Map<Long, Date> boBsedMap, Map<Long, Long> boMainEntityIdMap,
        Map<String, List<DynamicObject>> dynMap, Map.Entry<String, String> entry) {
        String entityNumber = entry.getKey();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
        List<DynamicObject> dynList = Lists.newArrayListWithExpectedSize(boList.size());
        List<String> fieldNameList = HistoryEntityUtils.getFieldsNameList(entityNumber);
        String mainFiled = "";
        // The main id goes into mainEntityField when the entity has that field, otherwise into
        // "bo". In saveAndEffectDataHis, boMainEntityIdMap already maps bo to itself when the
        // history entity lacks that field.
        if (fieldNameList.contains(this.mainEntityField)) {
            mainFiled = this.mainEntityField;
        } else {
            mainFiled = "bo";
        }
        for (Long bo : boList) {
            Date bsed = boBsedMap.get(bo);
            DynamicObject dyn = serviceHelper.generateEmptyDynamicObject();
            dyn.set("bo", bo);
            dyn.set("bsed", bsed);
            dyn.set(mainFiled, boMainEntityIdMap.get(bo));
            dynList.add(dyn);
        }
        dynMap.put(entityNumber, dynList);
    }

    /**
     * Same OR-of-like construction as in saveAndEffectDataHis. With an empty list it returns the
     * filter passed in unchanged.
     */
    private QFilter getqFilter(List<String> oldParentStructLongNumList, QFilter structFieldFilter) {
        for (String structLongNumber : oldParentStructLongNumList) {
            if (structFieldFilter == null) {
                structFieldFilter = new QFilter(STRUCTLONGNUMBER, "like", structLongNumber + "%");
            } else {
                structFieldFilter.or(new QFilter(STRUCTLONGNUMBER, "like", structLongNumber + "%"));
            }
        }
        return structFieldFilter;
    }

    /**
     * An entity whose list is empty is skipped; "2" saves and any other key modifies.
     */
    private void batchSaveHis(AbstractAttachService attachService, Map<String, List<DynamicObject>> dynMap, String entityNumber,
        String operateKey) {
        List<DynamicObject> dynList = dynMap.get(entityNumber);
        if (dynList.size() == 0) {
            return;
        }
        if (HRStringUtils.equals("2", operateKey)) {
            attachService.batchSaveAndEffectDataHis(dynMap.get(entityNumber));
        } else {
            attachService.batchModifyAndEffectBoDatas(dynMap.get(entityNumber));
        }
    }

    /**
     * Finds, for each old long number, the descendant rows to copy under the new number.
     */
    private Map<String, List<DynamicObject>>
        getSubStructHisDysByStructLongNumber(List<String> structLongNumberList, Map<String, Date> oldStructLongNumberBsedMap) {
        // Rows with datastatus "1" or "0" both qualify here.
        QFilter statusFilter = new QFilter("datastatus", "in", new String[] {"1", "0"});
        QFilter strucLongNumberFilter = null;
        for (String structLongNumber : structLongNumberList) {
            if (strucLongNumberFilter == null) {
                // This pattern matches every long number under the prefix. putSubHisDys below
                // checks the prefix again on the returned rows.
                strucLongNumberFilter = new QFilter(this.longNumber, "like", structLongNumber + "!%");
            } else {
                strucLongNumberFilter.or(new QFilter(this.longNumber, "like", structLongNumber + "!%"));
            }
        }
        // Loads every field of the history entity so the copies made from these rows are complete.
        String filedNames = HistoryEntityUtils.getFieldsNamesString(this.hisEntityNumber);
        DynamicObject[] hisDys = hisServiceHelper.query(filedNames,
            new QFilter[] {statusFilter, strucLongNumberFilter}, "bsed desc");
        List<Long> boList = new ArrayList<>();
        Map<String, List<DynamicObject>> result = new HashMap<>();
        putSubHisDys(structLongNumberList, oldStructLongNumberBsedMap, hisDys, boList, result);
        return result;

    }

    /**
     * Because rows arrive newest first and a bo is taken only once, each descendant bo yields its
     * newest row dated on or before the change date. With rows dated D3 > D2 > D1 and change date
     * D2, D3 is skipped as too late, D2 is taken, and D1 is skipped because the bo is already
     * taken.
     */
    private void putSubHisDys(List<String> structLongNumberList, Map<String, Date> oldStructLongNumberBsedMap,
        DynamicObject[] hisDys, List<Long> boList, Map<String, List<DynamicObject>> result) {
        structLongNumberList.forEach(structLongNumber -> {
            Date bsed = oldStructLongNumberBsedMap.get(structLongNumber);
            List<DynamicObject> hisDynList = new ArrayList<>();
            Arrays.stream(hisDys).forEach(hisDyn -> {
                String subStructLongNumber = hisDyn.getString(this.longNumber);
                Long subBo = hisDyn.getLong("bo");
                // boList is shared across all old long numbers, so a bo claimed under an earlier
                // prefix is not copied again under a later one.
                if (!boList.contains(subBo)) {
                    // indexOf equal to 0 is a prefix test on number plus '!', which excludes
                    // siblings such as "1!20" for prefix "1!2".
                    int index = subStructLongNumber.indexOf(structLongNumber + "!");
                    if (index == 0) {
                        Date subBsed = hisDyn.getDate("bsed");
                        if (bsed.compareTo(subBsed) >= 0) {
                            boList.add(subBo);
                            hisDynList.add(hisDyn);
                        }
                    }
                }
            });
            // An old long number with no qualifying descendants still maps to an empty list.
            result.put(structLongNumber, hisDynList);
        });
    }

    /**
     * Returns the rows with datastatus "0" of the changed bos whose bsed is strictly later than
     * that bo's new bsed. These are the rows valHisDynList closes and re-parents.
     */
    private List<DynamicObject> getStructHisDysByBo(List<Long> boList, Map<Long, Date> boBsedMap) {
        List<DynamicObject> hisDynList = new ArrayList<>();
        QFilter boFilter = new QFilter("bo", "in", boList);
        QFilter statusFilter = new QFilter("datastatus", "in", new String[] {"0"});
        String filedNames = HistoryEntityUtils.getFieldsNamesString(this.hisEntityNumber);
        DynamicObject[] hisDys = hisServiceHelper.query(filedNames, new QFilter[] {boFilter, statusFilter});
        Arrays.stream(hisDys).forEach(hisDyn -> {
            Long bo = hisDyn.getLong("bo");
            Date bsed = hisDyn.getDate("bsed");
            if (bsed.compareTo(boBsedMap.get(bo)) > 0) {
                hisDynList.add(hisDyn);
            }
        });
        return hisDynList;

    }

    /**
     * Groups the rows with datastatus "0" by their adminorg id, matching the parent ids collected
     * from the new rows; duplicate ids in the input only repeat the condition value.
     */
    private Map<Long, List<DynamicObject>> getEffectedStrutHisDysByOrgId(List<Long> orgIdList) {
        Map<Long, List<DynamicObject>> result = new HashMap<>();
        QFilter boFilter = new QFilter("adminorg", "in", orgIdList);
        QFilter statusFilter = new QFilter("datastatus", "=", "0");
        String filedNames = HistoryEntityUtils.getFieldsNamesString(this.hisEntityNumber);
        DynamicObject[] hisDys = hisServiceHelper.query(filedNames, new QFilter[] {boFilter, statusFilter});
        Arrays.stream(hisDys).forEach(hisDyn -> {
            Long orgId = hisDyn.getLong("adminorg.id");
            // Creates the list on first sight of an org id and puts it back each time, so rows
            // keep their query order within each group.
            List<DynamicObject> hisDynList = result.get(orgId);
            if (hisDynList == null) {
                hisDynList = new ArrayList<>();
            }
            hisDynList.add(hisDyn);
            result.put(orgId, hisDynList);
        });
        return result;
    }

}
