/*
 * Keeps a separate effective history row for each non-timeline HR base data record. A record is
 * linked to its effective row through sourcevid; for a record, boid holds its own id, and for its
 * temporary and copied rows boid points back to the record. Edits first go to a TEMP row and
 * become effective on confirm. The handlers for audit, save, change, confirm, delete,
 * enable/disable, import and personal sync load rows through HisCommonEntityRepository, copy
 * fields between current, temporary and effective rows, mark replaced effective rows DELETED,
 * compute version numbers and persist through HRBaseServiceHelper. Each copied or retired row adds
 * an event map to an effectRelMap keyed by record id, plus an eventbatchtype entry, and
 * HisModelNonEventUtil.saveNonDatasEvent receives that map; import batches share one event id
 * through an app cache.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.bdctrl.BdCtrlStrtgyUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.hbp.business.application.impl.common.DynamicObjectCommonService;
import kd.hr.hbp.business.domain.model.newhismodel.HisBaseBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisImportBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.ImportRespData;
import kd.hr.hbp.business.domain.repository.HisCommonEntityRepository;
import kd.hr.hbp.business.domain.service.impl.newhismodel.hisversion.HisVersionNumberService;
import kd.hr.hbp.business.domain.service.newhismodel.IHisNonLineTimeService;
import kd.hr.hbp.business.domain.util.HisModelImportUtil;
import kd.hr.hbp.business.domain.util.HisModelNonEventUtil;
import kd.hr.hbp.business.domain.util.HisNonLineSyncUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.constants.HRBaseConstants;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.constants.newhismodel.EventOperateEnums;
import kd.hr.hbp.common.constants.newhismodel.HisFieldNameConstants;
import kd.hr.hbp.common.constants.newhismodel.HisSysConstants;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.ArrayUtils;

/**
 * 非时间轴历史模式数据处理服务实现
 *
 */
@ExcludeFromJacocoGeneratedReport
public class HisNonLineTimeService
    implements IHisNonLineTimeService, HRBaseConstants, HisFieldNameConstants, HisSysConstants {

  private static final Log LOGGER = LogFactory.getLog(HisNonLineTimeService.class);

  /**
   * Shared lazily created instance; volatile makes a fully constructed object visible to other
   * threads in the double-checked locking below.
   */
  private static volatile HisNonLineTimeService hisNonLineTimeService = null;

  /**
   * The class has no instance fields, so a single shared instance can serve all callers.
   */
  public static HisNonLineTimeService getInstance() {
    if (hisNonLineTimeService == null) {
      synchronized (HisNonLineTimeService.class) {
        if (hisNonLineTimeService == null) {
          hisNonLineTimeService = new HisNonLineTimeService();
        }
      }
    }
    return hisNonLineTimeService;
  }

  @Override
  public void handleAuditDatas(DynamicObject[] dynamicObjects) {
    // The entity name comes from the first element, so the array must be non-empty and hold one
    // entity type. An empty array throws inside the try and surfaces as the audit-failure
    // exception.
    try {
      // 获取实体名字
      String entityNumber = dynamicObjects[0].getDynamicObjectType().getName();
      // 初始化 service helper
      HRBaseServiceHelper busiServiceHelper = new HRBaseServiceHelper(entityNumber);
      // 保存业务数据
      Map<Object, Object> effectRelMap = saveAuditBusiDys(busiServiceHelper, dynamicObjects);
      // 保存事件数据
      if (MapUtils.isNotEmpty(effectRelMap)) {
        // effectRelMap has one entry for each record that received an effective copy, so more than
        // one entry gives batch type "2" and exactly one gives "1". The eventbatchtype key is
        // added after the size check, so it never counts itself.
        if (effectRelMap.size() > 1) {
          effectRelMap.put("eventbatchtype", "2");
        } else {
          effectRelMap.put("eventbatchtype", "1");
        }
        // 保存审核事件
        HisModelNonEventUtil.saveNonDatasEvent(entityNumber, dynamicObjects, effectRelMap);
      }
    } catch (Exception ex) {
      // The full stack trace is logged here because the rethrown exception carries only the
      // message text.
      LOGGER.error("handle-audit-data-error:", ex);
      throw new KDBizException(String.format(Locale.ROOT,
          ResManager.loadKDString("审核数据失败：%s", "HisNonLineTimeService_02", "hrmp-hbp-business", new Object[0]),
          ex.getMessage()));
    }
  }

  @Override
  @ExcludeFromJacocoGeneratedReport
  public void handleSaveDatas(DynamicObject[] dynamicObjects, String importType) {
    // Chooses a path from whether the entity has a status field and from importType. Failures are
    // wrapped with the save-failure message.
    try {
      // 获取实体名字
      String entityNumber = dynamicObjects[0].getDynamicObjectType().getName();

      // Entity metadata is loaded only to check whether a status field exists.
      MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
      Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();

      // 初始化 service helper
      HRBaseServiceHelper busiServiceHelper = new HRBaseServiceHelper(entityNumber);
      // 实体不包含状态，手工新增，直接启用生成事件
      if (!allFields.containsKey("status")) {
        // 保存业务数据
        Map<Object, Object> effectRelMap = saveBusiDys(busiServiceHelper, dynamicObjects);
        // Without a status field, saveBusiDys copies every record, so the map is non-empty for a
        // non-empty array. The batch type is forced to "1" whatever the count.
        effectRelMap.put("eventbatchtype", "1");
        // 保存生效事件
        HisModelNonEventUtil.saveNonDatasEvent(entityNumber, dynamicObjects, effectRelMap);
        // Returning here keeps entities without status out of the status-based branches below.
        return;
      }

      // 手工新增直接保存成功，生成事件
      if (HRStringUtils.isEmpty(importType)) {
        // 保存业务数据
        Map<Object, Object> effectRelMap = saveAuditBusiDys(busiServiceHelper, dynamicObjects);
        // 保存事件数据
        if (MapUtils.isNotEmpty(effectRelMap)) {
          // 保存生效事件
          HisModelNonEventUtil.saveNonDatasEvent(entityNumber, dynamicObjects, effectRelMap);
        }
        // 引入新增的时候，需要转为生效，提交不需要转为生效
      } else if (HisModelImportUtil.isNew(importType)) {
        // 保存业务数据
        Map<Object, Object> effectRelMap = saveAuditBusiDys(busiServiceHelper, dynamicObjects);
        // 保存生效事件数据
        if (MapUtils.isNotEmpty(effectRelMap)) {
          // 获取事件ID
          Long eventId = setEffectRelMap(effectRelMap, entityNumber);
          // 保存生效事件数据
          HisModelNonEventUtil.saveNonDatasEvent(entityNumber, dynamicObjects, effectRelMap,
              eventId);
        }
      } else if (HisModelImportUtil.isOverride(importType) || HisModelImportUtil.isOverrideNew(importType)) {
        // 引入的数据覆盖，生效当前版本
        List<DynamicObject> newDys = Arrays.stream(dynamicObjects)
            .filter(dy -> dy.getBoolean("iscurrentversion")).collect(Collectors.toList());
        // Override imports make only current-version rows effective. Non-current rows are handled
        // in the next step, and rows that are neither current nor TEMP are left untouched.
        if (!CollectionUtils.isEmpty(newDys)) {
          // 生效引入覆盖的当前版本
          Map<Object, Object> effectRelMap = saveAuditBusiDys(busiServiceHelper,
              newDys.toArray(new DynamicObject[0]));
          // 保存事件数据
          if (MapUtils.isNotEmpty(effectRelMap)) {
            // 获取事件ID
            Long eventId = setEffectRelMap(effectRelMap, entityNumber);
            // 保存生效事件数据
            HisModelNonEventUtil.saveNonDatasEvent(entityNumber, newDys.toArray(new DynamicObject[0]),
                effectRelMap, eventId);
          }
        }
        // Non-current TEMP rows from an override import stay temporary and get the same Z0001
        // version value that the temp-row methods in this class use. Their boids identify which
        // effective rows must be flagged as edited.
        List<DynamicObject> tempDys = Arrays.stream(dynamicObjects)
            .filter(dy -> !dy.getBoolean("iscurrentversion") && HRStringUtils
                .equals(EnumHisDataVersionStatus.TEMP.getStatus(), dy.getString("datastatus")))
            .collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(tempDys)) {
          // 非当前版本的临时数据，版本号置为Z0001，并标记对应的当前生效数据已被编辑
          tempDys.forEach(tempDy -> tempDy.set("hisversion", "Z0001"));
          // 获取boid
          Set<Long> boidSet = tempDys.stream().map(dy -> dy.getLong("boid"))
              .collect(Collectors.toSet());
          // 查询当前生效数据
          DynamicObject[] curEffectingDys = HisCommonEntityRepository
              .getNonLineRelCurEffectingDy(busiServiceHelper, boidSet);
          // Each loaded effective row is flagged ismodify and stamped with modify info before one
          // batch update.
          Arrays.stream(curEffectingDys).forEach(curEffectingDy -> {
            // 引用已被编辑
            curEffectingDy.set("ismodify", true);
            DynamicObjectCommonService.getInstance().setSimpleModifyInfo(curEffectingDy);
          });
          // Only the effective rows are written here; the TEMP rows changed above are not saved by
          // this method.
          busiServiceHelper.update(curEffectingDys);
        }
      }
    } catch (Exception ex) {
      LOGGER.error("handle-save-data-error:", ex);
      throw new KDBizException(String.format(Locale.ROOT,
          ResManager.loadKDString("保存数据失败：%s", "HisNonLineTimeService_01", "hrmp-hbp-business",
              new Object[0]), ex.getMessage()));
    }
  }

  /**
   * Sets eventbatchtype for import flows and returns the cached event id, if any, so that several
   * batches of one import attach to the same event.
   */
  @ExcludeFromJacocoGeneratedReport
  private Long setEffectRelMap(Map<Object, Object> effectRelMap, String entityNumber) {
    // The cache is the "hbp" app cache; the suffix from HisModelImportUtil scopes every key below
    // to the current import context.
    IHRAppCache ihrAppCache = HRAppCache.get("hbp");
    // This key holds the import log id of the import currently running.
    String importLogIdCacheKey = String.format("HisImportLogId_%s_%s", entityNumber,
        HisModelImportUtil.getImportCacheKeySuffix());
    String fromCacheImportLogId = ihrAppCache.get(importLogIdCacheKey, String.class);

    // This key holds the import log id that this method saw last.
    String nonImportLogIdKey = String.format("HismodelImportLogId_%s_%s", entityNumber,
        HisModelImportUtil.getImportCacheKeySuffix());
    String nonImportLogId = ihrAppCache.get(nonImportLogIdKey, String.class);
    String nonEventIdKey = String.format("HismodelEventId_%s_%s", entityNumber,
        HisModelImportUtil.getImportCacheKeySuffix());
    // A different log id means a new import run has started. The new id is stored and the cached
    // event id is dropped so the new run creates its own event. Example: last seen L1, current L2
    // → L2 is stored, the event id is removed, and eventId below is null.
    if (!HRStringUtils.equals(nonImportLogId, fromCacheImportLogId)) {
      ihrAppCache.put(nonImportLogIdKey, fromCacheImportLogId);
      ihrAppCache.remove(nonEventIdKey);
    }
    // This method only reads and removes the event id key; it never writes it.
    Long eventId = ihrAppCache.get(nonEventIdKey, Long.class);
    // A non-zero cached id means an earlier batch of the same import already created an event, so
    // this batch is type "3" whatever its size.
    if (Objects.nonNull(eventId) && eventId != 0L) {
      // 事件不为空，则为分批次
      effectRelMap.put("eventbatchtype", "3");
    } else {
      // With no earlier event, a map with more than one record is also "3" and a single record is
      // "1". The size is measured before the key is added.
      if (effectRelMap.size() > 1) {
        effectRelMap.put("eventbatchtype", "3");
      } else {
        effectRelMap.put("eventbatchtype", "1");
      }
    }
    // May be null; saveNonDatasEvent receives it as is.
    return eventId;
  }

  @Override
  @ExcludeFromJacocoGeneratedReport
  public void handleChangeSaveData(DynamicObject[] dataEntities) {
    // Validation runs on the whole array first, but only the first element is changed and saved
    // afterwards.
    try {
      // 保存前校验
      HisValidateService.getInstance().saveValidate(dataEntities);

      DynamicObject changeSaveDy = dataEntities[0];
      // 获取实体名字
      String entityNumber = changeSaveDy.getDynamicObjectType().getName();
      // The status field is optional; when present the edited record is set to A before any copy,
      // so the copied rows carry A as well.
      Map<String, IDataEntityProperty> allFields = MetadataServiceHelper.getDataEntityType(entityNumber).getAllFields();
      if (allFields.containsKey("status")) {
        // 主数据状态置为A
        changeSaveDy.set("status", "A");
      }
      // 初始化 serviceHelper
      HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
      // A non-TEMP edited row is an effective current record; its temporary counterpart is
      // searched by boid. The result decides between creating a new TEMP row and overwriting the
      // existing one.
      if (!HRStringUtils.equals(changeSaveDy.getString("datastatus"), EnumHisDataVersionStatus.TEMP.getStatus())) {
        // 查询当前临时版本是否存在
        DynamicObject nonLineTimeTempDy = HisCommonEntityRepository
            .getNonLineTimeTempByBoid(serviceHelper, changeSaveDy.getLong("boid"));
        // No TEMP row exists yet for this boid.
        if (HRObjectUtils.isEmpty(nonLineTimeTempDy)) {
          // 数据若为生效的数据，数据状态改为临时
          addNewTempData(serviceHelper, changeSaveDy);
        } else {
          // A TEMP row exists and is overwritten with the edit.
          updateTempData(serviceHelper, changeSaveDy, nonLineTimeTempDy);
        }
      } else {
        // 数据状态本身为临时，已经有临时数据了，直接更新内容即可
        DynamicObject allFieldsTempDy = HisCommonEntityRepository.getAllFieldsDy(serviceHelper, changeSaveDy.getLong("id"));
        // Only id is excluded, so every other field of the edited TEMP row, including datastatus
        // and sourcevid, overwrites the stored row.
        Set<String> excludeFields = Sets.newHashSetWithExpectedSize(16);
        excludeFields.add("id");
        HRDynamicObjectUtils.copy(changeSaveDy, allFieldsTempDy, excludeFields, true);
        // The version is reset to the temp-row value after the copy, because the copy would
        // otherwise bring in whatever hisversion the edited row carried.
        allFieldsTempDy.set("hisversion", "Z0001");
        DynamicObjectCommonService.getInstance().setSimpleModifyInfo(allFieldsTempDy);
        // updateOne writes the full row loaded with all fields, so fields the form did not hold
        // are preserved.
        serviceHelper.updateOne(allFieldsTempDy);
      }
    } catch (Exception ex) {
      LOGGER.error("handle-change-save-data-error:", ex);
      throw new KDBizException(String.format(Locale.ROOT,
          ResManager.loadKDString("变更保存失败：%s", "HisNonLineTimeService_04", "hrmp-hbp-business", new Object[0]),
          ex.getMessage()));
    }
  }

  @Override
  @ExcludeFromJacocoGeneratedReport
  public void handleConfirmChangeData(DynamicObject[] dataEntities, String importType) {
    // Validation covers all entities, but only the first one drives the confirm logic.
    // dataEntities as a whole is passed to the event save.
    try {
      // 保存前校验
      HisValidateService.getInstance().saveValidate(dataEntities);

      // This is the record being confirmed; its boid is the id of the current record.
      DynamicObject changeSaveDy = dataEntities[0];
      // 获取实体名字
      String entityNumber = changeSaveDy.getDynamicObjectType().getName();

      // 初始化 serviceHelper
      HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);

      // An empty importType means a manual confirm. Override imports are handled separately, and
      // any other import type falls through with no changes.
      if (HRStringUtils.isEmpty(importType)) {
        // Status becomes C only when the entity has that field, and it is set before any copy so
        // the copies carry it.
        Map<String, IDataEntityProperty> allFields = MetadataServiceHelper.getDataEntityType(entityNumber).getAllFields();
        if (allFields.containsKey("status")) {
          // 主数据状态置为C
          changeSaveDy.set("status", "C");
        }
        // boid为生效数据对应的id
        if (!HRStringUtils.equals(changeSaveDy.getString("datastatus"),
            EnumHisDataVersionStatus.TEMP.getStatus())) {
          // 生效数据，未变更，查询该数据是否存在临时数据
          DynamicObject tempByBoidDy = HisCommonEntityRepository.getNonLineTimeTempByBoid(serviceHelper,
              changeSaveDy.getLong("boid"));
          // 确认变更
          if (!HRObjectUtils.isEmpty(tempByBoidDy)) {
            // 用户直接编辑生效数据，存在临时数据
            // 临时数据更新为生效数据，同时将当前生效数据复制一份插入一条新的生效数据
            Map<Object, Object> effectRelMap = updateTempToEffectData(serviceHelper, changeSaveDy, tempByBoidDy);
            // 保存生效事件数据
            Map<String, Object> returnMap = HisModelNonEventUtil.saveNonDatasEvent(entityNumber, dataEntities,
                    effectRelMap);
            // 提数流程
            this.handlePersonalDataSync(changeSaveDy, returnMap);
          } else {
            // 用户直接编辑生效数据，不存在临时数据
            // 用户修改的数据，新增一条数据，置为不生效，用户编辑数据划为失效，用户之前生效的数据需要复制一份，置为生效
            // 新增当前的对应数据置为未生效，修改原来用户编辑的数据为非生效，新增一条复制的数据为生效数据
            Map<Object, Object> effectRelMap = immediateConfirmChangeNoTempData(serviceHelper, changeSaveDy);
            // The no-temp path keys its event map by boid, so the ids of the entities are
            // rewritten to boid to make the event save match them to that key.
            Arrays.stream(dataEntities)
                .forEach(dataEntity -> dataEntity.set("id", dataEntity.getLong("boid")));
            // 保存生效事件数据
            Map<String, Object> returnMap = HisModelNonEventUtil.saveNonDatasEvent(entityNumber, dataEntities, effectRelMap);
            // 提数流程
            this.handlePersonalDataSync(changeSaveDy, returnMap);
          }
        } else {
          // 临时数据，存在已保存的临时数据的更新
          // 临时数据更新为生效数据，同时将当前生效数据复制一份插入一条新的生效数据
          Map<Object, Object> effectRelMap = updateExistTempToEffectData(serviceHelper, changeSaveDy);
          // 保存生效事件数据
          Map<String, Object> returnMap = HisModelNonEventUtil.saveNonDatasEvent(entityNumber, dataEntities,
              effectRelMap);
          // 提数流程
          this.handlePersonalDataSync(changeSaveDy, returnMap);
        }
      } else if (HisModelImportUtil.isOverride(importType)
          || HisModelImportUtil.isOverrideNew(importType)) {
        // 引入覆盖
        handleImportConfirmChangeDys(dataEntities, serviceHelper);
      }
    } catch (Exception ex) {
      // The confirm-failure message wraps the original exception message after it is logged.
      LOGGER.error("handle-confirm-change-data-error:", ex);
      throw new KDBizException(String.format(Locale.ROOT,
          ResManager.loadKDString("确认变更失败：%s", "HisNonLineTimeService_05", "hrmp-hbp-business", new Object[0]),
          ex.getMessage()));
    }
  }

  /**
   * 处理导入配置为覆盖的变更数据
   *
   * @param dataEntities
   * @param serviceHelper
   */
  @ExcludeFromJacocoGeneratedReport
  private void handleImportConfirmChangeDys(DynamicObject[] dataEntities, HRBaseServiceHelper serviceHelper) {
    // Null or empty input returns without touching the data or the cache.
    if (dataEntities == null || dataEntities.length == 0) {
      return;
    }
    // The sequence is: load the base rows by boid, retire their current effective rows, copy each
    // imported row into its base row, compute versions, write everything, then save the event.
    String entityNumber = serviceHelper.getEntityName();
    // 获取boid
    List<Long> boidList = Arrays.stream(dataEntities)
        .map(dy -> dy.getLong("boid"))
        .collect(Collectors.toList());
    // 基础数据
    DynamicObject[] curDys = HisCommonEntityRepository.loadDynamicObjectArray(entityNumber,
        new QFilter("id", "in", boidList));
    // The sourcevid of each base row points to its effective version row, so these ids locate the
    // rows to retire.
    List<Long> sourceIdList = Arrays.stream(curDys)
        .map(dy -> dy.getLong("sourcevid"))
        .collect(Collectors.toList());
    // 当前生效数据
    DynamicObject[] relEffectingDys = HisCommonEntityRepository.getNonLineRelEffectingDy(serviceHelper,
        sourceIdList);
    // Filled only inside the imported-rows loop below, one key for each imported row id.
    Map<Object, Object> effectRelMap = Maps.newHashMapWithExpectedSize(16);

    // 删除当前生效数据
    List<Map<String, Object>> effectRelHisEventLists = Lists.newArrayListWithExpectedSize(16);
    // One event-map list is shared by every key. Each retired row's event map is taken before its
    // status is switched to DELETED.
    Arrays.stream(relEffectingDys).forEach(new Consumer<DynamicObject>() {
      @ExcludeFromJacocoGeneratedReport
      @Override
      public void accept(DynamicObject dy) {
        Map<String, Object> relHisMap = HisModelNonEventUtil.getRelToEventMap(dy);
        effectRelHisEventLists.add(relHisMap);
        // 数据状态改为失效
        dy.set("datastatus", EnumHisDataVersionStatus.DELETED.getStatus());
        DynamicObjectCommonService.getInstance().setSimpleModifyInfo(dy);
      }
    });
    // 将原有基础数据当作生效的数据处理，这样增加版本号就是正确的
    Map<Long, DynamicObject> curDyToMaps = Arrays.stream(curDys)
        .collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity()));
    // These keys keep the base row's own id, creation info, current-version flag and masterid when
    // the imported values are copied onto it.
    Set<String> ignoreKeys = Sets.newHashSetWithExpectedSize(16);
    ignoreKeys.add("id");
    ignoreKeys.add("creator");
    ignoreKeys.add("createtime");
    ignoreKeys.add("iscurrentversion");
    ignoreKeys.add("masterid");
    // Each imported row is looked up by its boid in the loaded base rows; that base row then
    // receives the copy and points to the imported row through sourcevid.
    Arrays.stream(dataEntities).forEach(new Consumer<DynamicObject>() {
      @ExcludeFromJacocoGeneratedReport
      @Override
      public void accept(DynamicObject newRelDy) {
        // datastatus is cleared before the event map is captured, so the map is built from the row
        // without a status; EFFECTING is set right after.
        newRelDy.set("datastatus", null);
        Map<String, Object> newRelMap = HisModelNonEventUtil.getRelToEventMap(newRelDy);
        effectRelHisEventLists.add(newRelMap);
        // 生效引入的数据
        newRelDy.set("datastatus", EnumHisDataVersionStatus.EFFECTING.getStatus());
        // 当前生效的数据
        DynamicObject curDy = curDyToMaps.get(newRelDy.getLong("boid"));
        // 复制引入的数据到当前数据
        HRDynamicObjectUtils.copy(newRelDy, curDy, ignoreKeys, true);
        // 对应关系
        curDy.set("sourcevid", newRelDy.getLong("id"));
        DynamicObjectCommonService.getInstance().setSimpleModifyInfo(curDy);
        // The imported row is stamped as new, and the base row only as modified.
        DynamicObjectCommonService.getInstance().setSimpleNewInfo(newRelDy);
        // Every imported id maps to the same shared list, which holds the event maps of all
        // retired and imported rows.
        effectRelMap.put(newRelDy.getLong("id"), effectRelHisEventLists);
      }
    });

    // 计算版本号
    HisVersionNumberService.getInstance().calcVersionNumber(serviceHelper.getEntityName(),
        dataEntities);
    // 更新原有生效数据
    serviceHelper.update(relEffectingDys);
    // 更新引入的数据为当前生效数据
    serviceHelper.save(dataEntities);
    // 更新当前数据
    serviceHelper.update(curDys);
    // The event is saved after the three writes above: retired rows, imported rows with their
    // computed versions, then base rows. The cached event id decides whether this call joins an
    // earlier batch.
    if (MapUtils.isNotEmpty(effectRelMap)) {
      // setEffectRelMap also adds eventbatchtype, which goes to saveNonDatasEvent as part of
      // effectRelMap.
      Long eventId = setEffectRelMap(effectRelMap, entityNumber);
      HisModelNonEventUtil.saveNonDatasEvent(entityNumber, dataEntities, effectRelMap, eventId);
    }
  }

  @Override
  @ExcludeFromJacocoGeneratedReport
  public void handleDeleteHisData(DynamicObject[] dataEntities) {

    // Rows with id 0 are skipped because they were never stored. Both the deletion and the flag
    // reset are wrapped with the delete-history failure message.
    try {
      // 获取所有的ID进行删除
      Object[] ids = Arrays.stream(dataEntities)
          .filter(dy -> dy.getLong("id") != 0L)
          .map(dy -> dy.getLong("id")).toArray();
      // 获取实体名字
      String entityNumber = dataEntities[0].getDynamicObjectType().getName();
      // Deletion runs before the effective rows are queried, so the delete no longer includes the
      // given rows when their effective counterparts are updated.
      HRBaseServiceHelper busiServiceHelper = new HRBaseServiceHelper(entityNumber);
      // 删除业务数据
      busiServiceHelper.delete(ids);
      // Rows without a boid have no related effective row and are left out.
      List<Long> boidList = Arrays.stream(dataEntities)
          .filter(dy -> dy.getLong("boid") != 0L)
          .map(dy -> dy.getLong("boid")).collect(Collectors.toList());
      DynamicObject[] effectingDys = HisCommonEntityRepository
          .getNonLineRelEffectingDy(busiServiceHelper, boidList);
      // The effective rows linked to the deleted rows' boids lose their edited flag.
      Arrays.stream(effectingDys).forEach(dy -> dy.set("ismodify", "0"));
      busiServiceHelper.update(effectingDys);
    } catch (Exception ex) {
      LOGGER.error("handle-delete-his-data-error:", ex);
      throw new KDBizException(String.format(Locale.ROOT,
          ResManager.loadKDString("删除历史数据失败：%s", "HisNonLineTimeService_06", "hrmp-hbp-business", new Object[0]),
          ex.getMessage()));
    }

  }

  @Override
  @ExcludeFromJacocoGeneratedReport
  public void handleDeleteCurData(DynamicObject[] dataEntities) {

    // Removes event data and the non-current history rows of each given record; the
    // current-version rows themselves are not deleted by this method.
    try {
      // 获取实体名字
      String entityNumber = dataEntities[0].getDynamicObjectType().getName();
      HRBaseServiceHelper busiServiceHelper = new HRBaseServiceHelper(entityNumber);
      // Zero boids are filtered out so they reach neither the event deletion nor the row query.
      List<Long> boidList = Arrays.stream(dataEntities)
          .filter(dy -> dy.getLong("boid") != 0L)
          .map(dy -> dy.getLong("boid"))
          .collect(Collectors.toList());

      HisBaseBo hisBaseBo = new HisBaseBo();
      hisBaseBo.setEntityNumber(entityNumber);
      hisBaseBo.setBoIdList(boidList);

      // Event data for the boids is deleted first, before the row deletion below.
      HisDeleteService.getInstance().deleteBoEventData(hisBaseBo);

      DynamicObject[] allBoDys = HisCommonEntityRepository.getNonLineTimeByBoid(busiServiceHelper, boidList);
      // Only rows whose iscurrentversion flag is false are deleted.
      List<DynamicObject> noCurDys = Arrays.stream(allBoDys)
          .filter(dy -> !dy.getBoolean("iscurrentversion"))
          .collect(Collectors.toList());
      if (CollectionUtils.isNotEmpty(noCurDys)) {
        // 获取所有的ID进行删除
        List<Long> ids = noCurDys.stream().map(dy -> dy.getLong("id"))
            .collect(Collectors.toList());
        // Deletion runs only when such rows exist, so an empty id array is never passed.
        busiServiceHelper.delete(ids.toArray());
      }
    } catch (Exception ex) {
      LOGGER.error("handle-business-his-data-error:", ex);
      throw new KDBizException(String.format(Locale.ROOT,
          ResManager.loadKDString("删除业务数据失败：%s", "HisNonLineTimeService_07", "hrmp-hbp-business", new Object[0]),
          ex.getMessage()));
    }
  }

  /**
   * 生效数据变更保存，覆盖已存在的临时数据
   *
   * @param serviceHelper
   * @param changeSaveDy
   * @param nonLineTimeTempDy
   */
  @ExcludeFromJacocoGeneratedReport
  private void updateTempData(HRBaseServiceHelper serviceHelper, DynamicObject changeSaveDy,
      DynamicObject nonLineTimeTempDy) {
    // The stored TEMP row is reloaded with all fields so fields absent from the edited object keep
    // their stored values.
    DynamicObject allFieldsTempDy = HisCommonEntityRepository
        .getAllFieldsDy(serviceHelper, nonLineTimeTempDy.getLong("id"));
    // On top of the base exclusions (id, iscurrentversion, sourcevid, creator, createtime), the
    // TEMP row keeps its own status, edited flag, masterid and creator/modifier fields. It
    // therefore stays TEMP while taking the edited business values.
    Set<String> excludeFields = getUpdateEffectExcludeFields();
    excludeFields.add("ismodify");
    excludeFields.add("datastatus");
    excludeFields.add("masterid");
    excludeFields.add("creator");
    excludeFields.add("creator_id");
    excludeFields.add("modifier");
    excludeFields.add("modifier_id");
    HRDynamicObjectUtils.copy(changeSaveDy, allFieldsTempDy, excludeFields, true);
    // The version is reset after the copy; hisversion is not excluded, so the copy would otherwise
    // take the edited row's value.
    allFieldsTempDy.set("hisversion", "Z0001");
    DynamicObjectCommonService.getInstance().setSimpleModifyInfo(allFieldsTempDy);
    // Saved with saveOne, unlike the other update paths, which use updateOne.
    serviceHelper.saveOne(allFieldsTempDy);
  }

  /**
   * 更新临时数据为生效的数据
   *
   * @param serviceHelper 实体对应的 serviceHelper
   * @param changeSaveDy  当前编辑的数据
   * @param tempDy        已存在的临时数据
   * @return
   */
  @ExcludeFromJacocoGeneratedReport
  private Map<Object, Object> updateTempToEffectData(HRBaseServiceHelper serviceHelper,
      DynamicObject changeSaveDy, DynamicObject tempDy) {
    // Flow example: current row R (id 100, sourcevid 200), effective row E (200) and temp row T
    // (300). E becomes DELETED, T receives the edit plus a new version and becomes EFFECTING, and
    // R takes the edit with sourcevid 300. The result is keyed by 300.
    Map<Object, Object> effectRelMap = Maps.newHashMapWithExpectedSize(16);

    // Collects, in order, the event map of the retired effective row and then that of the temp row
    // made effective.
    List<Map<String, Object>> effectRelHisEventLists = Lists.newArrayListWithExpectedSize(16);

    // 当前正在编辑的数据主键
    Long curEffId = changeSaveDy.getLong("boid");
    // 当前生效的数据
    DynamicObject newEffectingDy = HisCommonEntityRepository.getAllFieldsDy(serviceHelper, curEffId);
    // 删除当前生效的数据对应的历史版本
    DynamicObject nonLineRelHisDy = deleteRelDy(serviceHelper, newEffectingDy, effectRelHisEventLists);
    // 保存删除状态的历史版本
    serviceHelper.updateOne(nonLineRelHisDy);
    // 当前临时的数据
    DynamicObject newTempDy = HisCommonEntityRepository.getAllFieldsDy(serviceHelper, tempDy.getLong("id"));

    // 更新不需要复制的属性
    Set<String> excludeFields = Sets.newHashSetWithExpectedSize(16);
    // The temp row keeps its identity, masterid, enable value, current-version flag, status and
    // sourcevid. Its status is switched by toEffectTempDy.
    excludeFields.add("id");
    excludeFields.add("creator");
    excludeFields.add("createtime");
    excludeFields.add("masterid");
    excludeFields.add("enable");
    excludeFields.add("iscurrentversion");
    excludeFields.add("datastatus");
    excludeFields.add("sourcevid");
    // 复制当前编辑数据属性到临时的数据
    HRDynamicObjectUtils.copy(changeSaveDy, newTempDy, excludeFields, true);
    // 计算临时数据版本号
    DynamicObject[] dys = {newTempDy};
    // The version number is computed before toEffectTempDy saves the row, so it is persisted
    // together with the EFFECTING status.
    HisVersionNumberService.getInstance().calcVersionNumber(serviceHelper.getEntityName(), dys);
    // 临时数据生效
    toEffectTempDy(newTempDy, serviceHelper, effectRelHisEventLists);
    // 更新当前版本的数据
    updateCurVersionDy(newTempDy, newEffectingDy);
    // The current record now points to the former temp row as its effective version.
    newEffectingDy.set("sourcevid", newTempDy.getLong("id"));
    // The current record keeps no version value; versions live on the effective rows.
    newEffectingDy.set("hisversion", "");
    DynamicObjectCommonService.getInstance().setSimpleModifyInfo(newEffectingDy);
    // 保存复制的生效数据
    serviceHelper.updateOne(newEffectingDy);
    // The map is keyed by the temp row id that became effective, not by the current record id.
    effectRelMap.put(newTempDy.getLong("id"), effectRelHisEventLists);
    return effectRelMap;

  }

  @Override
  @ExcludeFromJacocoGeneratedReport
  public void handleDisableOrEnableData(DynamicObject[] dataEntities) {
    // Only records with status C get effective copies; others are skipped in the loop and left out
    // of the event.
    try {
      // 获取实体名字
      String entityNumber = dataEntities[0].getDynamicObjectType().getName();
      HRBaseServiceHelper busiServiceHelper = new HRBaseServiceHelper(entityNumber);
      // relDysCol gathers the retired effective rows, and newBusiDysCol the new effective copies;
      // both are written after the loop.
      DynamicObjectCollection relDysCol = new DynamicObjectCollection();
      DynamicObjectCollection newBusiDysCol = new DynamicObjectCollection();
      // 保存生效事件数据
      Map<Object, Object> effectRelMap = Maps.newHashMapWithExpectedSize(16);
      // Each status-C record gets its own event-map list, stored under its id.
      Arrays.stream(dataEntities).forEach(dataEntity -> {

        // 只有生效的情况下复制一份业务数据
        if (HRStringUtils.equals(dataEntity.getString("status"), "C")) {
          // 需要生成事件数据的数据
          List<Map<String, Object>> relMapLists = Lists.newArrayListWithExpectedSize(16);

          // 编辑当前版本的数据
          if (dataEntity.getBoolean("iscurrentversion") && dataEntity.getLong("sourcevid") == 0L) {
            dataEntity.set("datastatus", EnumHisDataVersionStatus.EFFECTING.getStatus());

            // 只复制生效事件
            DynamicObject newEffectDy = copyEffectDy(busiServiceHelper, dataEntity, relMapLists);
            // copyEffectDy already sets this flag to "0" through updateRelationDy; it is set again
            // here on the copy.
            newEffectDy.set("iscurrentversion", "0");
            DynamicObjectCommonService.getInstance().setMastId(dataEntity);
            // Links the record to its new copy; the copy's id exists already because
            // generateEmptyDy assigns ids before saving.
            dataEntity.set("sourcevid", newEffectDy.getLong("id"));
            newBusiDysCol.add(newEffectDy);
            effectRelMap.put(dataEntity.getLong("id"), relMapLists);
            // The return ends this record's lambda, so the retire-and-copy steps below are
            // skipped.
            return;
          }

          // 生效的数据需要复制一份
          // 失效当前关联的生效版本
          DynamicObject relHisDy = deleteRelDy(busiServiceHelper, dataEntity, relMapLists);
          relDysCol.add(relHisDy);
          // 复制一份生效的数据
          DynamicObject newEffectDy = copyEffectDy(busiServiceHelper, dataEntity, relMapLists);
          newBusiDysCol.add(newEffectDy);
          dataEntity.set("sourcevid", newEffectDy.getLong("id"));
          // Only the record gets modify info; the copies are stamped as new inside copyEffectDy.
          DynamicObjectCommonService.getInstance().setSimpleModifyInfo(dataEntity);
          effectRelMap.put(dataEntity.getLong("id"), relMapLists);
        }
      });

      // 保存置为失效的数据
      if (relDysCol.size() > 0) {
        // Retired rows are saved whenever any exist, independently of the copies.
        busiServiceHelper.save(relDysCol);
      }

      // 复制的生效数据保存
      if (newBusiDysCol.size() > 0) {
        // 保存之前计算版本号
        HisVersionNumberService.getInstance().calcVersionNumber(entityNumber,
            newBusiDysCol.toArray(new DynamicObject[0]));
        // The copies are saved first because the records' sourcevid values refer to their ids. The
        // input records are updated only inside this block, so when no record had status C nothing
        // is written.
        busiServiceHelper.save(newBusiDysCol);
        // 当前编辑的数据在复制出来的数据后面保存
        busiServiceHelper.update(dataEntities);
      }
      if (MapUtils.isNotEmpty(effectRelMap)) {
        // 保存生效事件
        if (effectRelMap.size() > 1) {
          effectRelMap.put("eventbatchtype", "2");
        } else {
          effectRelMap.put("eventbatchtype", "1");
        }
        // The event is built only from status-C records, the ones that have entries in
        // effectRelMap.
        List<DynamicObject> filterDys = Arrays.stream(dataEntities)
            .filter(dy -> HRStringUtils.equals(dy.getString("status"), "C"))
            .collect(Collectors.toList());
        HisModelNonEventUtil.saveNonDatasEvent(entityNumber, filterDys.toArray(new DynamicObject[0]),
            effectRelMap);
      }

    } catch (Exception ex) {
      LOGGER.error("handle-save-data-error:", ex);
      throw new KDBizException(String.format(Locale.ROOT,
          ResManager.loadKDString("禁用或启用数据失败：%s", "HisNonLineTimeService_03", "hrmp-hbp-business", new Object[0]),
          ex.getMessage()));
    }
  }

  @Override
  @ExcludeFromJacocoGeneratedReport
  public HisResponse<ImportRespData> hisNonLineImportData(HisImportBo hisImportBo) {
    // Unlike the other handlers, failures here are returned as a response with code 500 instead of
    // being thrown.
    try {
      // 引入配置
      String importType = hisImportBo.getImportType();
      // 业务实体
      DynamicObject[] dataEntities = hisImportBo.getDataEntities();

      // 数据校验
      validateImportData(importType, dataEntities);

      // 获取实体名字
      String entityNumber = dataEntities[0].getDynamicObjectType().getName();

      // 实体字段缓存
      Map<String, IDataEntityProperty> allFields = MetadataServiceHelper.getDataEntityType(entityNumber).getAllFields();

      // 初始化 service helper
      HRBaseServiceHelper busiServiceHelper = new HRBaseServiceHelper(entityNumber);
      // 保存生效事件数据
      Map<Object, Object> effectRelMap;
      // For new imports each record gets a separate effective copy; batches of a non-overriding
      // import never modify each other's rows.
      if (HisModelImportUtil.isNew(importType)) {
        // 新增数据引入保存，分批引入多次不覆盖的数据是单独的记录，不会被修改
        if (allFields.containsKey("status")) {
          // 若包含状态则新增时需要使数据生效并生成事件版本数据
          effectRelMap = saveAuditBusiDys(busiServiceHelper, dataEntities);
        } else {
          // Without a status field every record is copied, while saveAuditBusiDys copies only
          // records with status C whose enable is not "10".
          effectRelMap = saveBusiDys(busiServiceHelper, dataEntities);
        }
        if (MapUtils.isNotEmpty(effectRelMap)) {
          Long eventId = setEffectRelMap(effectRelMap, entityNumber);
          // 保存生效事件数据
          HisModelNonEventUtil.saveNonDatasEvent(entityNumber, dataEntities, effectRelMap, eventId);
        }
        // The imported records are saved after the copies because the save helpers set their boid
        // and sourcevid to values that must be persisted.
        busiServiceHelper.save(dataEntities);

      } else {
        // 覆盖引入保存并使数据生效
        List<Long> sourceIdList = Arrays.stream(dataEntities)
            .filter(dy -> dy.getLong("sourcevid") != 0L)
            .map(dy -> dy.getLong("sourcevid")).collect(Collectors.toList());

        // sourceIdList is collected before this call because both save helpers overwrite sourcevid
        // with the new copy ids, which would lose the previous effective rows to retire.
        if (allFields.containsKey("status")) {
          // 若包含状态则新增时需要使数据生效并生成事件版本数据
          effectRelMap = saveAuditBusiDys(busiServiceHelper, dataEntities);
        } else {
          effectRelMap = saveBusiDys(busiServiceHelper, dataEntities);
        }
        if (MapUtils.isNotEmpty(effectRelMap)) {
          Long eventId = setEffectRelMap(effectRelMap, entityNumber);
          // Retires the previous effective rows found through sourceIdList and saves the event
          // with the cached event id.
          updateImportData(
              busiServiceHelper,
              sourceIdList,
              entityNumber,
              effectRelMap,
              dataEntities,
              eventId);
        }
        // The imported records are saved last, carrying the boid and new sourcevid set by the save
        // helper.
        busiServiceHelper.save(dataEntities);
      }

      HisResponse<ImportRespData> response = new HisResponse<>();
      ImportRespData returnData = new ImportRespData();
      returnData.setEntityNumber(entityNumber);
      returnData.setImportType(importType);
      // The keys are the ids of the copied records, plus any boids added by updateImportData. The
      // batch-type key is removed, so only ids reach the response.
      Set<Object> idsSet = effectRelMap.keySet();
      ArrayList<Object> ids = Lists.newArrayListWithExpectedSize(16);
      ids.addAll(idsSet);
      ids.remove("eventbatchtype");
      returnData.setPkIds(ids);
      response.setData(returnData);
      return response;
    } catch (Exception ex) {
      LOGGER.error("handle-import-data-error:", ex);
      HisResponse<ImportRespData> response = new HisResponse<>();
      // The caller has to check the code: no exception leaves this method, and the message wraps
      // the original error text.
      response.setCode("500");
      response.setErrorMessage(String.format(Locale.ROOT,
          ResManager.loadKDString("引入数据失败：%s", "HisNonLineTimeService_09", "hrmp-hbp-business", new Object[0]),
          ex.getMessage()));
      return response;
    }
  }

  /**
   * Only boid is set to the record's own id; no rows are written and failures are not wrapped.
   */
  @Override
  public void handleSubmitData(DynamicObject[] dataEntities) {
    // 处理boid
    Arrays.stream(dataEntities).forEach(dy -> dy.set("boid", dy.get("id")));
  }

  @Override
  @ExcludeFromJacocoGeneratedReport
  public void handlePersonalSaveData(DynamicObject[] dataEntities) {
    try {
      // Only the first record is processed; it is reloaded with all fields so the effective copy
      // is complete.
      DynamicObject curDy = dataEntities[0];
      String entityNumber = curDy.getDataEntityType().getName();
      HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
      // 查询当前全字段数据
      DynamicObject newCurDy = HisCommonEntityRepository
          .getAllFieldsDy(serviceHelper, curDy.getLong("id"));
      // 处理当前数据的字段
      newCurDy.set("boid", newCurDy.getLong("id"));
      newCurDy.set("ismodify", "0");
      // 保存到历史版本的数据
      List<Map<String, Object>> relHisMaps = Lists.newArrayListWithExpectedSize(16);
      // 复制一份生效数据出来
      DynamicObject newEffectDy = copyEffectDy(serviceHelper, newCurDy, relHisMaps);
      // 计算版本号
      HisVersionNumberService.getInstance()
          .calcVersionNumber(entityNumber, new DynamicObject[]{newEffectDy});
      // The copy is saved before the record is updated, because the record's sourcevid refers to
      // the copy's id.
      serviceHelper.saveOne(newEffectDy);
      // 更新编辑的数据为最新的生效数据处理
      newCurDy.set("sourcevid", newEffectDy.getLong("id"));
      DynamicObjectCommonService.getInstance().setSimpleModifyInfo(newCurDy);
      serviceHelper.updateOne(newCurDy);

      // 保存生效事件数据
      Map<Object, Object> effectRelMap = Maps.newHashMapWithExpectedSize(16);
      // A single record always gives batch type "1".
      effectRelMap.put("eventbatchtype", "1");
      effectRelMap.put(newCurDy.getLong("id"), relHisMaps);
      HisModelNonEventUtil.saveNonDatasEvent(entityNumber, new DynamicObject[]{newCurDy}, effectRelMap);
    } catch (Exception ex) {
      LOGGER.error("handle-personal-save-data-error:", ex);
      throw new KDBizException(String.format(Locale.ROOT,
          ResManager.loadKDString("保存数据失败：%s", "HisNonLineTimeService_01", "hrmp-hbp-business", new Object[0]),
          ex.getMessage()));
    }
  }

  /**
   * Runs with no try/catch, so failures propagate unwrapped. An empty input array fails on the
   * first element.
   */
  @Override
  @ExcludeFromJacocoGeneratedReport
  public void handlePersonalDisableData(DynamicObject[] dataEntities) {
    // 禁用数据
    String entityNumber = dataEntities[0].getDataEntityType().getName();
    // 主数据ID字段
    String masteridPropName = BaseDataServiceHelper.getMasterIdPropName(entityNumber);
    // The primary keys of the given master rows drive both filters below.
    Set<Object> idSet = Sets.newHashSetWithExpectedSize(16);
    Arrays.stream(dataEntities).forEach(dy -> idSet.add(dy.getPkValue()));
    // The query selects current-version rows whose master id is one of the given ids, excluding
    // the given rows themselves, which are the rows derived from those masters.
    QFilter idFilter = new QFilter("id", "not in", idSet);
    // 主数据ID过滤
    QFilter masterIdFilter = new QFilter(masteridPropName, "in", idSet);
    // 当前版本过滤
    QFilter versionFilter = new QFilter("iscurrentversion", "=", '1');
    DynamicObject[] personalCurDys = HisCommonEntityRepository
        .loadDynamicObjectArray(entityNumber, idFilter.and(masterIdFilter.and(versionFilter)));
    // Nothing derived means nothing to disable.
    if (ArrayUtils.isEmpty(personalCurDys)) {
      return;
    }
    Set<Long> sourceIds = Arrays.stream(personalCurDys)
        .map(dy -> dy.getLong("sourcevid")).collect(Collectors.toSet());
    HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
    // Each derived row's sourcevid locates its effective row, and that row's boid leads back to
    // the derived row.
    DynamicObject[] nonLineRelCurEffectingDys = HisCommonEntityRepository.getNonLineRelCurEffectingDy(
        serviceHelper, sourceIds);
    Map<Long, DynamicObject> boidToEffectDyMap = Arrays.stream(nonLineRelCurEffectingDys)
        .collect(Collectors.toMap(dy -> dy.getLong("boid"), Function.identity()));
    // Only derived rows whose effective row has enable "1" go on to disable processing.
    List<DynamicObject> newPersonalCurDys = Arrays.stream(personalCurDys)
        .filter(dy -> HRStringUtils.equals(boidToEffectDyMap.get(dy.getLong("id"))
            .getString("enable"), "1")).collect(Collectors.toList());
    if (newPersonalCurDys.size() > 0) {
      // handleDisableOrEnableData acts only on rows with status C. Afterwards all derived rows,
      // not only the filtered ones, are updated.
      handleDisableOrEnableData(newPersonalCurDys.toArray(new DynamicObject[0]));
      serviceHelper.update(personalCurDys);
    }
  }


  @Override
  public void handlePersonalChangeData(DynamicObject[] subCustomDatas, Map<String, Object> originalEventMap) {

    // The event id in originalEventMap under "eventId" must be present; a missing value fails at
    // the parse and is wrapped as a save failure.
    try {
      // 获取实体名字
      String entityNumber = subCustomDatas[0].getDataEntityType().getName();
      HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
      Map<String, IDataEntityProperty> allFields = MetadataServiceHelper.getDataEntityType(entityNumber).getAllFields();
      // sourcevid of each record locates its present effective row.
      List<Long> idList = Arrays.stream(subCustomDatas)
          .map(dy -> dy.getLong("sourcevid"))
          .collect(Collectors.toList());
      // 查询数据对应的当前生效数据
      DynamicObject[] nonLineRelEffectingDys = HisCommonEntityRepository
          .getNonLineRelEffectingDy(serviceHelper, idList);
      // The effective rows are keyed by boid so each record can find its row by its own id.
      Map<Long, DynamicObject> boidToRelDyMaps = Arrays.stream(nonLineRelEffectingDys)
          .collect(Collectors.toMap(dy -> dy.getLong("boid"), Function.identity()));
      Map<Object, Object> effectRelMap = Maps.newHashMapWithExpectedSize(16);
      // A single list is shared by all records, so every key in effectRelMap points to the event
      // maps of all records.
      List<Map<String, Object>> relHisMaps = Lists.newArrayListWithExpectedSize(16);
      DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
      Arrays.stream(subCustomDatas).forEach(
          subCustomData -> {
            // Makes the new effective copy; the record then points to it, and the old effective
            // row is retired below.
            DynamicObject newEffectDy = copyEffectDy(serviceHelper, subCustomData, relHisMaps);
            subCustomData.set("sourcevid", newEffectDy.getLong("id"));
            // The version-source field is optional and is set on the copy only.
            if (allFields.containsKey("versionsource")) {
              // 版本来源
              newEffectDy.set("versionsource", "2");
            }
            DynamicObjectCommonService.getInstance().setSimpleModifyInfo(subCustomData);
            // The old effective row is found by the record's id; its event map is captured before
            // it is marked DELETED.
            DynamicObject originalRelDy = boidToRelDyMaps.get(subCustomData.getLong("id"));
            // 原有的当前版本关系版本置为失效
            Map<String, Object> relHisMap = HisModelNonEventUtil.getRelToEventMap(originalRelDy);
            relHisMaps.add(relHisMap);
            // 数据状态改为失效
            originalRelDy.set("datastatus", EnumHisDataVersionStatus.DELETED.getStatus());
            DynamicObjectCommonService.getInstance().setSimpleModifyInfo(originalRelDy);
            // Copies and records are saved together; the retired rows go through a separate
            // update.
            dynamicObjectCollection.add(newEffectDy);
            dynamicObjectCollection.add(subCustomData);
            effectRelMap.put(subCustomData.getLong("id"), relHisMaps);
          }
      );

      // Version numbers are computed only for non-current rows with EFFECTING status, and before
      // the save so the values are persisted with it.
      List<DynamicObject> relEffectDys = dynamicObjectCollection.stream().filter(
          dy -> !dy.getBoolean("iscurrentversion")
              && HRStringUtils.equals(dy.getString("datastatus"), EnumHisDataVersionStatus.EFFECTING.getStatus())
      ).collect(Collectors.toList());
      // 保存的生效数据计算版本号
      HisVersionNumberService.getInstance().calcVersionNumber(entityNumber,
          relEffectDys.toArray(new DynamicObject[0]));

      // 保存复制的生效数据以及置为当前版本的已生效数据
      serviceHelper.save(dynamicObjectCollection);
      // 保存置为失效的数据集合
      serviceHelper.update(nonLineRelEffectingDys);

      // Batch type and execution way are fixed to the enum values; eventtype is taken from the
      // original event when present, otherwise the origin-change value is used.
      effectRelMap.put("eventbatchtype", EventOperateEnums.EVENT_PATCH_TYPE_ATOM.getValue());
      effectRelMap.put("executeway", EventOperateEnums.EVENT_EXECUTE_AUTO.getValue());
      effectRelMap.put("eventtype", Objects.nonNull(originalEventMap.get("eventtype")) ?
          originalEventMap.get("eventtype") : EventOperateEnums.EVENT_TYPE_ORIGIN_CHANGE.getValue());
      // 保存生效事件数据
      HisModelNonEventUtil.saveNonDatasEvent(entityNumber, subCustomDatas, effectRelMap,
          Long.parseLong(originalEventMap.get("eventId").toString()));
    } catch (Exception ex) {
      LOGGER.error("handle-personal-change-data-error:", ex);
      throw new KDBizException(String.format(Locale.ROOT,
          ResManager.loadKDString("保存数据失败：%s", "HisNonLineTimeService_01", "hrmp-hbp-business", new Object[0]),
          ex.getMessage()));
    }
  }

  /**
   * Rejects an empty import type and a null or empty array before any data is read.
   */
  @ExcludeFromJacocoGeneratedReport
  private void validateImportData(String importType, DynamicObject[] dataEntities) {
    if (HRStringUtils.isEmpty(importType)) {
      throw new KDBizException(ResManager.loadKDString("importType为空",
          "HisNonLineTimeService_10", "hrmp-hbp-business", new Object[0]));
    }
    if (ArrayUtils.isEmpty(dataEntities)) {
      throw new KDBizException(ResManager.loadKDString("引入数据集为空",
          "HisNonLineTimeService_11", "hrmp-hbp-business", new Object[0]));
    }
  }

  /**
   * Retires the effective rows found through sourceIdList and attaches each one's event map to the
   * list stored under that row's boid, then saves the event.
   */
  @ExcludeFromJacocoGeneratedReport
  private void updateImportData(
      HRBaseServiceHelper busiServiceHelper,
      List<Long> sourceIdList,
      String entityNumber,
      Map<Object, Object> effectRelMap,
      DynamicObject[] dataEntities,
      Long eventId) {
    // 查询所有的当前生效数据
    DynamicObject[] relEffectingDys = HisCommonEntityRepository
        .getNonLineRelEffectingDy(busiServiceHelper, sourceIdList);
    // 生成需要置为删除的数据
    DynamicObjectCollection delDys = new DynamicObjectCollection();
    // When a boid equals an imported record id already in the map, the event map is appended to
    // that record's list. Example: record 100 whose old effective row 200 has boid 100 →
    // effectRelMap[100] gains row 200's map.
    Arrays.stream(relEffectingDys).forEach(dy -> {
      // 对应的事件集合
      List<Map<String, Object>> relHisMapLists = (List<Map<String, Object>>) effectRelMap
          .get(dy.getLong("boid"));
      // A boid with no list yet gets a new one, which is stored back into the map after the
      // append.
      if (CollectionUtils.isEmpty(relHisMapLists)) {
        relHisMapLists = new ArrayList<>(16);
      }
      // 获取用户的编辑事件
      Map<String, Object> relHisMap = HisModelNonEventUtil.getRelToEventMap(dy);
      relHisMapLists.add(relHisMap);
      // 数据状态改为失效
      dy.set("datastatus", EnumHisDataVersionStatus.DELETED.getStatus());
      // 设置编辑信息
      DynamicObjectCommonService.getInstance().setSimpleModifyInfo(dy);
      delDys.add(dy);
      effectRelMap.put(dy.getLong("boid"), relHisMapLists);
    });
    // Retired rows are saved only when some were found; the event is saved in any case.
    if (delDys.size() > 0) {
      busiServiceHelper.save(delDys);
    }
    // 保存生效事件数据
    HisModelNonEventUtil.saveNonDatasEvent(entityNumber, dataEntities, effectRelMap, eventId);
  }

  /**
   * 复制生效记录
   *
   * @param busiServiceHelper 实体对应的 busiServiceHelper
   * @param dataEntity        原始数据
   * @param relMapLists       事件集合
   * @return
   */
  private DynamicObject copyEffectDy(
      HRBaseServiceHelper busiServiceHelper,
      DynamicObject dataEntity,
      List<Map<String, Object>> relMapLists) {
    // Builds an unsaved copy with a new id, new-record info, sourcevid 0, iscurrentversion "0" and
    // ismodify "0"; callers must save it.
    DynamicObject newEffectDy = createNewEffectDy(busiServiceHelper, relMapLists, dataEntity);
    // 处理 masterId 字段
    if (newEffectDy.getDynamicObjectType().getProperties().containsKey("masterid")) {
      // masterid exists only on some entities; where present the copy becomes its own master.
      newEffectDy.set("masterid", newEffectDy.getLong("id"));
    }
    // 处理 ismodify字段
    newEffectDy.set("ismodify", "0");
    // 处理公共关联信息
    updateRelationDy(newEffectDy);
    return newEffectDy;
  }

  /**
   * The id is assigned at creation so callers can store it in sourcevid before the copy is saved.
   */
  private DynamicObject generateEmptyDy(HRBaseServiceHelper serviceHelper) {
    DynamicObject newEffectDy = serviceHelper.generateEmptyDynamicObject();
    newEffectDy.set("id", ORM.create().genLongId(serviceHelper.getEntityName()));
    return newEffectDy;
  }

  /**
   * 增加临时的数据，且临时数据状态改为临时
   *
   * @param serviceHelper
   * @param changeSaveDy
   */
  private void addNewTempData(HRBaseServiceHelper serviceHelper, DynamicObject changeSaveDy) {

    // Every field is copied, including id, which is replaced with a freshly generated one right
    // after.
    DynamicObject tempDy = serviceHelper.generateEmptyDynamicObject();
    Set<String> ignoreKeys = Sets.newHashSetWithExpectedSize(16);
    ignoreKeys.add("creator");
    ignoreKeys.add("creator_id");
    ignoreKeys.add("modifier");
    ignoreKeys.add("modifier_id");
    HRDynamicObjectUtils.copy(changeSaveDy, tempDy, ignoreKeys, true);
    tempDy.set("id", ORM.create().genLongId(serviceHelper.getEntityName()));

    // The temp row links to no effective row, is its own master, is not the current version and is
    // marked edited.
    tempDy.set("sourcevid", 0L);
    tempDy.set("masterid", tempDy.getLong("id"));
    tempDy.set("iscurrentversion", "0");
    tempDy.set("ismodify", "1");
    // 数据状态临时状态
    tempDy.set("datastatus", EnumHisDataVersionStatus.TEMP.getStatus());
    tempDy.set("hisversion", "Z0001");
    // An enable value of "0" on the edited record becomes "1" on the temp row.
    updateEnableInfo(serviceHelper, tempDy, changeSaveDy);
    DynamicObjectCommonService.getInstance().setSimpleNewInfo(tempDy);
    // The temp row is saved before the effective rows are flagged, so it exists by the time they
    // show as edited.
    serviceHelper.saveOne(tempDy);
    // 生效数据变更后引用被编辑
    List<Long> idList = new ArrayList<>();
    // The boid of the edited record identifies the effective rows to flag as edited.
    idList.add(changeSaveDy.getLong("boid"));
    DynamicObject[] effectingDys = HisCommonEntityRepository.getNonLineRelEffectingDy(serviceHelper,
        idList);
    Arrays.stream(effectingDys).forEach(dy -> {
      dy.set("ismodify", "1");
      DynamicObjectCommonService.getInstance().setSimpleModifyInfo(dy);
    });
    serviceHelper.update(effectingDys);
  }

  /**
   * A fresh set is built on each call, so callers can add entries without affecting each other.
   */
  private Set<String> getUpdateEffectExcludeFields() {
    Set<String> excludeFields = Sets.newHashSetWithExpectedSize(16);
    excludeFields.add("id");
    excludeFields.add("iscurrentversion");
    excludeFields.add("sourcevid");
    excludeFields.add("creator");
    excludeFields.add("createtime");
    return excludeFields;
  }

  /**
   * 更新已存在的临时数据为生效的数据
   *
   * @param serviceHelper 实体对应的 serviceHelper
   * @param tempDy        当前需要更新的临时数据
   * @return
   */
  private Map<Object, Object> updateExistTempToEffectData(
      HRBaseServiceHelper serviceHelper,
      DynamicObject tempDy) {
    // The record passed in is itself a TEMP row being confirmed; its boid points to the current
    // record. The result is keyed by the temp row id.
    Map<Object, Object> effectRelMap = Maps.newHashMapWithExpectedSize(16);

    List<Map<String, Object>> effectRelHisEventLists = Lists.newArrayListWithExpectedSize(16);

    // 临时的数据主键
    Long tempId = tempDy.getLong("id");
    // 完整的临时的数据
    DynamicObject newTempDy = HisCommonEntityRepository.getAllFieldsDy(serviceHelper, tempId);

    // 更新不需要复制的属性
    Set<String> excludeFields = getUpdateEffectExcludeFields();
    // The duplicate entries have no effect on the set; creator_id is the only new exclusion. The
    // copy therefore refreshes every field of the stored temp row except identity, creation,
    // current-version flag and sourcevid.
    excludeFields.add("id");
    excludeFields.add("creator");
    excludeFields.add("creator_id");
    excludeFields.add("createtime");
    // 复制当前编辑数据属性到临时的数据
    HRDynamicObjectUtils.copy(tempDy, newTempDy, excludeFields, true);
    // 计算临时数据版本号
    DynamicObject[] dys = {newTempDy};
    // Version is computed before toEffectTempDy saves the row.
    HisVersionNumberService.getInstance().calcVersionNumber(serviceHelper.getEntityName(), dys);
    // 处理临时数据的启停用状态
    updateEnableInfo(serviceHelper, newTempDy, newTempDy);
    // 临时数据生效
    toEffectTempDy(newTempDy, serviceHelper, effectRelHisEventLists);

    // 当前生效的数据
    DynamicObject nonLineRelEffectingDy = HisCommonEntityRepository.getAllFieldsDy(serviceHelper,
        tempDy.getLong("boid"));
    // Retires the row the current record pointed to, after the temp row became effective; the
    // event list therefore lists the temp row first.
    DynamicObject nonLineRelHisDy = deleteRelDy(serviceHelper, nonLineRelEffectingDy, effectRelHisEventLists);
    //保存删除状态的历史版本
    serviceHelper.updateOne(nonLineRelHisDy);

    // 更新当前版本的数据
    updateCurVersionDy(tempDy, nonLineRelEffectingDy);
    // 数据状态置为生效
    nonLineRelEffectingDy.set("datastatus", EnumHisDataVersionStatus.EFFECTING.getStatus());
    nonLineRelEffectingDy.set("ismodify", "0");
    nonLineRelEffectingDy.set("sourcevid", tempId);
    // 保存启停用信息
    updateEnableInfo(serviceHelper, nonLineRelEffectingDy, tempDy);
    // 清空版本号
    nonLineRelEffectingDy.set("hisversion", "");
    DynamicObjectCommonService.getInstance().setSimpleModifyInfo(nonLineRelEffectingDy);
    // 全字段保存
    serviceHelper.updateOne(nonLineRelEffectingDy);
    // Keyed by the temp row id, which the event save matches against the edited records.
    effectRelMap.put(tempId, effectRelHisEventLists);
    return effectRelMap;
  }

  /**
   * 处理当前生效的数据，编辑保存，置为已编辑，其他复制
   *
   * @param tempDy
   * @param nonLineRelEffectingDy
   */
  private void updateCurVersionDy(DynamicObject tempDy, DynamicObject nonLineRelEffectingDy) {
    // The current row keeps its id, sourcevid, current-version flag, masterid and creator/modifier
    // info; callers set sourcevid and modify info themselves afterwards.
    Set<String> excludeFields = getUpdateEffectExcludeFields();
    excludeFields.add("masterid");
    excludeFields.add("creator");
    excludeFields.add("creator_id");
    excludeFields.add("modifier");
    excludeFields.add("modifier_id");
    HRDynamicObjectUtils.copy(tempDy, nonLineRelEffectingDy, excludeFields, true);
  }

  /**
   * 变更数据不存在临时数据确认变更的处理 只要有任何版本编辑的数据，都标记为生效
   *
   * @param serviceHelper
   * @param changeSaveDy  业务数据
   * @return
   */
  private Map<Object, Object> immediateConfirmChangeNoTempData(
      HRBaseServiceHelper serviceHelper,
      DynamicObject changeSaveDy) {
    // Used when an effective record is confirmed with no stored temp row. It saves a new row from
    // the edit, retires the old effective row, writes the edit onto the current record and points
    // that record at the new row.
    Map<Object, Object> effectRelMap = Maps.newHashMapWithExpectedSize(16);
    // 生效事件集合
    List<Map<String, Object>> effectRelHisEventLists = Lists.newArrayListWithExpectedSize(16);
    // 生成一条新的数据置为未生效数据
    DynamicObject tempDy = createNewEffectDy(serviceHelper, effectRelHisEventLists, changeSaveDy);
    // The new row copies every field except id and creator/modifier, so these links are reset
    // explicitly.
    tempDy.set("sourcevid", 0L);
    tempDy.set("iscurrentversion", "0");

    updateEnableInfo(serviceHelper, tempDy, changeSaveDy);
    // 处理公共关联信息
    DynamicObjectCommonService.getInstance().setSimpleNewInfo(tempDy);
    // masterid is set to the row's own id only on entities with a status field.
    setDyMasterid(serviceHelper, tempDy);
    DynamicObject[] dys = {tempDy};
    // Version is computed before saveOne so the value is stored with the row.
    HisVersionNumberService.getInstance().calcVersionNumber(serviceHelper.getEntityName(), dys);
    serviceHelper.saveOne(tempDy);
    // 将当前生效版本置为非生效版本，用当前编辑的复制一份新的保存，字段boid为对应的版本的主键
    Long boId = changeSaveDy.getLong("boid");
    // 查询变更数据的当前生效版本
    DynamicObject newCurrentVersion = HisCommonEntityRepository.getNonLineDy(serviceHelper, boId);
    // The current record's sourcevid still points to the effective row that this confirm replaces.
    Long newSourceId = newCurrentVersion.getLong("sourcevid");
    // 查询原先生效版本数据
    DynamicObject relHisDy = HisCommonEntityRepository.getNonLineDy(serviceHelper, newSourceId);
    // A current record without a prior effective row skips retirement.
    if (!HRObjectUtils.isEmpty(relHisDy)) {
      // 获取用户的编辑事件
      Map<String, Object> relHisMap = HisModelNonEventUtil.getRelToEventMap(relHisDy);
      effectRelHisEventLists.add(relHisMap);
      // 原有的当前版本关系版本置为失效
      relHisDy.set("datastatus", EnumHisDataVersionStatus.DELETED.getStatus());
      DynamicObjectCommonService.getInstance().setSimpleModifyInfo(relHisDy);
      serviceHelper.updateOne(relHisDy);
    }

    // 复制一份新的保存到生效版本
    Long curEffId = changeSaveDy.getLong("boid");
    // 当前生效的数据
    DynamicObject newChangeDy = HisCommonEntityRepository.getAllFieldsDy(serviceHelper, curEffId);
    // 更新不需要复制的属性
    Set<String> excludeFields = Sets.newHashSetWithExpectedSize(16);
    // Only id is protected, so sourcevid and the other fields are overwritten from the edit;
    // sourcevid is then reset to the new row.
    excludeFields.add("id");
    // 复制当前编辑数据属性到当前生效的数据
    HRDynamicObjectUtils.copy(changeSaveDy, newChangeDy, excludeFields, true);

    newChangeDy.set("sourcevid", tempDy.getLong("id"));

    updateEnableInfo(serviceHelper, newChangeDy, changeSaveDy);
    // 处理公共关联信息
    DynamicObjectCommonService.getInstance().setSimpleModifyInfo(newChangeDy);
    serviceHelper.updateOne(newChangeDy);
    // 事件集合放入对应关系
    effectRelMap.put(curEffId, effectRelHisEventLists);
    return effectRelMap;
  }

  /**
   * 更新生效数据的启停用属性与原始数据保持一致
   *
   * @param serviceHelper
   * @param dy
   * @param fromDy
   */
  private void updateEnableInfo(
      HRBaseServiceHelper serviceHelper,
      DynamicObject dy,
      DynamicObject fromDy) {
    // Entity metadata decides whether the enable field exists; without it the row is untouched.
    String entityNumber = serviceHelper.getEntityName();
    Map<String, IDataEntityProperty> allFields = MetadataServiceHelper.getDataEntityType(entityNumber).getAllFields();
    // Example: source "0" gives "1", source "1" stays "1", and any other value is copied as is.
    if (allFields.containsKey("enable")) {
      // 原始数据为"0"时置为"1"，否则沿用原始数据的值
      dy.set("enable", HRStringUtils.equals(fromDy.getString("enable"), "0") ? "1" : fromDy.getString("enable"));
    }
  }

  /**
   * 临时数据生效
   *
   * @param tempDy        临时的数据
   * @param serviceHelper
   * @param effectRelHisEventLists
   */
  private void toEffectTempDy(
      DynamicObject tempDy,
      HRBaseServiceHelper serviceHelper,
      List<Map<String, Object>> effectRelHisEventLists) {
    // 获取已生效的事件类型
    Map<String, Object> relEffMap = HisModelNonEventUtil.getRelToEventMap(tempDy);
    // The event map is captured before datastatus is switched to EFFECTING.
    effectRelHisEventLists.add(relEffMap);
    tempDy.set("datastatus", EnumHisDataVersionStatus.EFFECTING.getStatus());
    tempDy.set("ismodify", "0");
    DynamicObjectCommonService.getInstance().setSimpleModifyInfo(tempDy);
    // 保存临时的数据，作为生效数据
    serviceHelper.updateOne(tempDy);
  }


  /**
   * 失效实际的生效版本对应数据
   *
   * @param serviceHelper
   * @param effectingDy
   * @param effectRelHisEventLists
   * @return
   */
  private DynamicObject deleteRelDy(
      HRBaseServiceHelper serviceHelper,
      DynamicObject effectingDy,
      List<Map<String, Object>> effectRelHisEventLists) {
    // Loads the row that the given record's sourcevid points to; its event map is captured before
    // the status is switched.
    DynamicObject nonLineRelHisDy = HisCommonEntityRepository
        .getNonLineDy(serviceHelper, effectingDy.getLong("sourcevid"));
    // 关联生效版本的编辑事件都需要查询
    Map<String, Object> relHisMap = HisModelNonEventUtil.getRelToEventMap(nonLineRelHisDy);
    effectRelHisEventLists.add(relHisMap);
    nonLineRelHisDy.set("datastatus", EnumHisDataVersionStatus.DELETED.getStatus());
    DynamicObjectCommonService.getInstance().setSimpleModifyInfo(nonLineRelHisDy);
    // The row is returned unsaved; each caller persists it.
    return nonLineRelHisDy;
  }

  /**
   * Example: rows with status C, A, and C with enable "10" → only the first is copied and keyed in
   * the result, yet all three get boid equal to their own id.
   */
  private Map<Object, Object> saveAuditBusiDys(HRBaseServiceHelper busiServiceHelper, DynamicObject[] dynamicObjects) {
    DynamicObjectCollection newBusiDysCol = new DynamicObjectCollection();
    // 保存生效数据和对应关系
    Map<Object, Object> relMap = Maps.newHashMapWithExpectedSize(16);
    Arrays.stream(dynamicObjects).forEach(dy -> {
      // 只有状态为C且启用状态不为"10"的数据复制生成生效版本的数据
      if (HRStringUtils.equals(dy.getString("status"), "C")
          && !HRStringUtils.equals("10", dy.getString("enable"))) {
        List<Map<String, Object>> relHisMaps = Lists.newArrayListWithExpectedSize(16);
        // boid must be set before copying so the effective copy carries the record's id as its
        // boid.
        dy.set("boid", dy.getLong("id"));
        dy.set("datastatus", EnumHisDataVersionStatus.EFFECTING.getStatus());
        DynamicObject newEffectDy = copyEffectDy(busiServiceHelper, dy, relHisMaps);
        dy.set("sourcevid", newEffectDy.getLong("id"));
        DynamicObjectCommonService.getInstance().setSimpleModifyInfo(dy);
        newBusiDysCol.add(newEffectDy);
        relMap.put(dy.getLong("id"), relHisMaps);
      }
      // Rows that were not copied also get boid, so every input row is linked to itself.
      dy.set("boid", dy.getLong("id"));
    });

    if (newBusiDysCol.size() > 0) {
      // Version numbers and saving apply only to the copies; the input rows are not written by
      // this method.
      String entityNum = dynamicObjects[0].getDataEntityType().getName();
      HisVersionNumberService.getInstance().calcVersionNumber(entityNum,
          newBusiDysCol.toArray(new DynamicObject[0]));
      busiServiceHelper.save(newBusiDysCol);
    }
    return relMap;
  }

  /**
   * Every row is copied, whatever its status: each becomes EFFECTING with boid equal to its id and
   * sourcevid pointing to its copy.
   */
  private Map<Object, Object> saveBusiDys(HRBaseServiceHelper busiServiceHelper,
      DynamicObject[] dynamicObjects) {
    DynamicObjectCollection newBusiDysCol = new DynamicObjectCollection();
    DynamicObjectCollection relHisDysCol = new DynamicObjectCollection();
    // 保存当前数据和对应事件数据
    Map<Object, Object> relMap = Maps.newHashMapWithExpectedSize(16);
    Arrays.stream(dynamicObjects).forEach(dy -> {
      List<Map<String, Object>> relMapLists = Lists.newArrayListWithExpectedSize(16);
      // 默认存储所有的数据都是生效数据，通过复制生成对应的历史版本数据，生效数据
      dy.set("datastatus", EnumHisDataVersionStatus.EFFECTING.getStatus());
      dy.set("boid", dy.getLong("id"));
      // The copy's event map is captured while the copy is still empty, before the record's values
      // are copied in.
      DynamicObject relationDy = createNewEffectDy(busiServiceHelper, relMapLists, dy);
      updateRelationDy(relationDy);
      dy.set("sourcevid", relationDy.getLong("id"));
      DynamicObjectCommonService.getInstance().setSimpleModifyInfo(dy);
      newBusiDysCol.add(relationDy);
      relMap.put(dy.getLong("id"), relMapLists);

    });
    // The entity name is read from the first row, so an empty array fails here.
    String entityNum = dynamicObjects[0].getDataEntityType().getName();
    // 保存之前，给集合中复制出来的数据计算版本号
    HisVersionNumberService.getInstance().calcVersionNumber(entityNum,
        newBusiDysCol.toArray(new DynamicObject[0]));
    // The copies are saved before the caller saves the records that point to them.
    busiServiceHelper.save(newBusiDysCol);
    busiServiceHelper.save(relHisDysCol);
    return relMap;
  }

  /**
   * 创建一条新的生效数据复制源数据
   *
   * @return 新生成的数据
   */
  private DynamicObject createNewEffectDy(HRBaseServiceHelper busiServiceHelper,
      List<Map<String, Object>> relMapLists,
      DynamicObject dy) {
    // The event map is captured right after the new id is assigned and before any field is copied.
    DynamicObject relationEffectDy = generateEmptyDy(busiServiceHelper);
    Map<String, Object> relEffDyMap = HisModelNonEventUtil.getRelToEventMap(relationEffectDy);
    relMapLists.add(relEffDyMap);
    // Everything except id and creator/modifier is copied, including sourcevid, iscurrentversion
    // and datastatus; callers overwrite those as needed.
    Set<String> ignoreKeys = Sets.newHashSetWithExpectedSize(16);
    ignoreKeys.add("id");
    ignoreKeys.add("creator");
    ignoreKeys.add("creator_id");
    ignoreKeys.add("modifier");
    ignoreKeys.add("modifier_id");
    HRDynamicObjectUtils.copy(dy, relationEffectDy, ignoreKeys, true);
    return relationEffectDy;
  }

  /**
   * Entities without a status field keep whatever masterid was copied.
   */
  private void setDyMasterid(HRBaseServiceHelper serviceHelper, DynamicObject dy) {
    MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(serviceHelper.getEntityName());
    Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
    // 实体包含状态字段时设置主数据ID
    if (allFields.containsKey("status")) {
      dy.set("masterid", dy.getLong("id"));
    }
  }

  /**
   * Stamps new-record info and detaches the row from any effective row, marking it as not the
   * current version.
   */
  private void updateRelationDy(DynamicObject relationDy) {
    // 处理公共关联信息
    DynamicObjectCommonService.getInstance().setSimpleNewInfo(relationDy);
    relationDy.set("sourcevid", 0L);
    relationDy.set("iscurrentversion", "0");
  }

  /**
   * 提数流程
   *
   * @param originalDy 原始数据
   * @param returnMap  事件参数
   */
  @ExcludeFromJacocoGeneratedReport
  private void handlePersonalDataSync(
      DynamicObject originalDy, Map<String, Object> returnMap) {

    // 实体id
    String entityId = originalDy.getDataEntityType().getName();

    // 判断基础资料主数据是否开启了共享和下发
    Boolean isBaseDataCtrl = BaseDataServiceHelper.checkBaseDataCtrl(entityId);
    // Returns early unless the entity uses base-data control.
    if (!isBaseDataCtrl) {
      return;
    }

    // 判断基础资料主数据是否需要数据同步
    boolean isSyncData = BaseDataCommonService.isSyncData(entityId);
    // Returns early unless data sync is switched on for the entity.
    if (!isSyncData) {
      return;
    }

    // 主数据id字段
    String masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(entityId);
    // Only records with ctrlstrategy "1" or "2" continue.
    String ctrlstrategy = originalDy.getString("ctrlstrategy");

    boolean notAssignStrategy =
        !"1".equals(ctrlstrategy)
            && !"2".equals(ctrlstrategy);
    if (notAssignStrategy) {
      return;
    }

    // 获取当前生效数据
    DynamicObject curDy = HisCommonEntityRepository.getNonLineRelCurEffectingDy(
        new HRBaseServiceHelper(entityId), originalDy.getLong("boid"));
    // 获取数据的主数据ID,若当前不是主数据，则返回
    if (!curDy.get("id").equals(curDy.get(masterIdPropName))) {
      // Only a current effective row whose id equals its master id drives sync; rows derived from
      // another master stop here.
      return;
    }

    // 创建组织
    Long createOrgId =
        BaseDataCommonService.getLongPropertyFromDynamicObject(originalDy, "createorg");
    // 资料共享修改下发策略参数
    Map<String, Boolean> mapUpdate = new HashMap<>(16);
    // 查询下发策略
    Map<String, Boolean> mapShare = new HashMap<>(16);
    // Fills mapShare and mapUpdate from the control strategy of the creating org; an empty update
    // map means nothing needs to be sent down.
    BdCtrlStrtgyUtils.getShareInfoFromBdCtrlStrtgy(entityId, createOrgId, mapShare, mapUpdate);
    if (MapUtils.isEmpty(mapUpdate)) {
      return;
    }

    // 根据主数据ID获取子模型
    DynamicObject[] subCustomDatas =
        HisNonLineSyncUtil.getSubCustomData(entityId, originalDy.getLong("masterid"));
    // Without derived records there is nothing to change.
    if (Objects.isNull(subCustomDatas) || subCustomDatas.length == 0) {
      return;
    }

    // 修改子组织权限
    DynamicObjectCollection subCustomDataCollection =
        HisNonLineSyncUtil.syncSubCustomDatas(subCustomDatas, originalDy, mapUpdate);
    // The derived records changed by syncSubCustomDatas are re-versioned under the original event
    // from returnMap, which must carry the eventId key.
    if (subCustomDataCollection.size() > 0) {
      // 变更子模型
      this.handlePersonalChangeData(
          subCustomDataCollection.toArray(new DynamicObject[0]), returnMap);
    }
  }
}
