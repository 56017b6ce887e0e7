/*
 * Imports whole history-version rows for one entity and returns the saved primary keys with an
 * event id. hisLineImportData takes the rows and the import type from a HisImportBo and passes
 * them to doImport. Depending on the type, doImport either saves every row, or splits off rows
 * with status "A" and replaces the rest with copies from HisLineOpUtil.copyTempVersionDy. The
 * private save routine then either stores temp versions when the entity needs audit, or saves
 * effective versions between the import event hooks and computes version numbers. Finally, the
 * saved rows plus the held-back "A" rows are persisted once more through HRBaseServiceHelper.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.model.newhismodel.HisImportBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.ImportRespData;
import kd.hr.hbp.business.domain.service.impl.newhismodel.hisversion.HisVersionNumberService;
import kd.hr.hbp.business.domain.util.HisLineOpUtil;
import kd.hr.hbp.business.domain.util.HisModelEditAuditTool;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 历史版本整条导入
 */
public class HisLineImportService {

  private final static Log LOGGER = LogFactory.getLog(HisLineImportService.class);

  private static volatile HisLineImportService service = null;

  private HisLineImportService() {
  }

  public static HisLineImportService getInstance() {
  if (service == null) {
    synchronized (HisLineImportService.class) {
      if (service == null) {
        service = new HisLineImportService();
      }
    }
  }

    return service;
  }

  public HisResponse<ImportRespData> hisLineImportData(HisImportBo hisImportBo) {

    String importType = hisImportBo.getImportType();
    DynamicObject[] dataCol = hisImportBo.getDataEntities();
    // The entity number comes from the first row only, so all rows must belong to one entity. An
    // empty array throws here.
    String entityNum = dataCol[0].getDataEntityType().getName();

    DynamicObject[] allDataCol = doImport(dataCol, importType, entityNum);

    HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNum);
    // Persists the combined array, including the "A" rows that skipped versioning. The ids come
    // back in the same order, saved rows first.
    Object[] ids = helper.save(allDataCol);

    HisResponse<ImportRespData> response = new HisResponse<>();
    ImportRespData returnData = new ImportRespData();
    returnData.setEntityNumber(entityNum);
    returnData.setImportType(importType);
    returnData.setPkIds(Arrays.asList(ids));
    // The event id is looked up by entity number only and is not tied to the ids just saved.
    returnData.setEventId(HisLineOpUtil.getEventIdForImport(entityNum));
    response.setData(returnData);
    return response;
  }


  /**
   * Status "A" rows (temp versions) are only collected in the override branch and for rows that
   * already exist in the else branch. They skip the version save and are appended after the saved
   * rows, so the result is the saved rows followed by the temp rows.
   */
  private DynamicObject[] doImport(DynamicObject[] dataCol, String importType, String entityNum){

    // When the entity has no status property, no row is ever held back as a temp row.
    boolean containsStatus = dataCol[0].getDataEntityType().getProperties().get("status") != null;
    DynamicObjectCollection tempDataCol = new DynamicObjectCollection(); // 暂存数据
    if ("new".equals(importType)) {
      // The "new" type sends every row through versioning as given, whatever its status.
      dataCol = save(dataCol);

    } else if ("override".equals(importType)) { //覆盖已有数据的情况下
      // 拆分一下，暂存的单独处理
      List<DynamicObject> newVersionDyCol = Lists.newArrayListWithExpectedSize(dataCol.length);
      for (DynamicObject dy : dataCol) {
        if (containsStatus && HRStringUtils.equals("A", dy.getString("status"))) {
          tempDataCol.add(dy);

        } else {
          // Each non-"A" row is replaced by the copy that copyTempVersionDy returns, and only that
          // copy is saved.
          newVersionDyCol.add(HisLineOpUtil.copyTempVersionDy(entityNum, dy, Collections.emptySet()));
        }
      }

      // 保存
      dataCol = new DynamicObject[0];
      // Guards save, which reads element 0. If every row had status "A", dataCol stays empty.
      if (newVersionDyCol.size() > 0) {
        DynamicObject[] saveEntityArray = newVersionDyCol.toArray(new DynamicObject[0]);
        dataCol = save(saveEntityArray);
      }

    } else {
      //1.判断是否已存在, 拆分一下，暂存的单独处理，可覆盖的数据复制为新的版本，无法覆盖的数据存新数据
      List<DynamicObject> saveEntityCol = Lists.newArrayListWithExpectedSize(dataCol.length);
      // Duplicate ids in the input collapse into one entry, so the query below runs once for the
      // whole batch.
      Set<Object> ids = Arrays.stream(dataCol).map(dy -> dy.get("id")).collect(Collectors.toSet());
      HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNum);
      DynamicObjectCollection existDys = helper.queryOriginalCollection(
          "id", new QFilter[]{new QFilter("id", "in", ids)});
      Set<Object> existIds = existDys.stream().map(dy -> dy.get("id")).collect(Collectors.toSet());

      for (DynamicObject dy : dataCol) {
        if (existIds.contains(dy.get("id"))) { // 已存在，复制为一个新的版本，接着往下走
          if (containsStatus && HRStringUtils.equals("A", dy.getString("status"))) {
            tempDataCol.add(dy);
          } else {
            saveEntityCol.add(HisLineOpUtil.copyTempVersionDy(entityNum, dy, Collections.emptySet()));
          }

        } else { // 不存在，创建一条新纪录
          // Rows whose id is not found are saved as new records even when their status is "A".
          saveEntityCol.add(dy);
        }
      }

      // 保存
      dataCol = new DynamicObject[0];
      if (saveEntityCol.size() > 0) {
        DynamicObject[] saveEntityArray = saveEntityCol.toArray(new DynamicObject[0]);
        dataCol = save(saveEntityArray);
      }
    }

    // 合并一下数据
    DynamicObject[] allDataCol = Arrays.copyOf(dataCol, dataCol.length + tempDataCol.size());
    for (int i = dataCol.length; i < allDataCol.length; i++) {
      allDataCol[i] = tempDataCol.get(i - dataCol.length);
    }
    return allDataCol;
  }


  /**
   *  1、判断实体是否需要走审核流程；
   *  2、需要审核的，保存为暂存版本
   *  3、不需要审核的，直接保存生效版本并计算版本号
   */

  private DynamicObject[] save(DynamicObject[] dataCol){

    // The audit decision is read from the first row's entity type and applies to the whole batch.
    if (HisModelEditAuditTool.getNeedAuditForOp(dataCol[0].getDataEntityType())) { // 走审核流
      HisVersionParamBo hisVersionParamBo = new HisVersionParamBo();
      hisVersionParamBo.setEntityNumber(dataCol[0].getDataEntityType().getName());
      hisVersionParamBo.setHisDyns(dataCol);
      // The result is not captured, so this branch returns the input array unchanged and computes
      // no version numbers.
      HisVersionChangeService.getInstance().saveTempVersion(hisVersionParamBo);

    } else { // 不走审核流，直接保存生效版本
      HisVersionParamBo hisVersionParamBo = HisLineOpUtil.saveEffect(dataCol, null);
      // The pre-save hook must run before saveEffVersion and the post-save hook after it. The
      // version numbers are then computed on the array that saveEffVersion returns, not on the
      // input.
      HisLineOpUtil.handleImportEventBefore(true, hisVersionParamBo);
      // 保存
      dataCol = HisVersionChangeService.getInstance().saveEffVersion(hisVersionParamBo);
      // 保存后处理
      HisLineOpUtil.handleImportEventAfter(true, hisVersionParamBo);

      // 计算版本号
      String entityNum = dataCol[0].getDataEntityType().getName();
      HisVersionNumberService.getInstance().calcVersionNumber(entityNum, dataCol);
    }

    return dataCol;
  }
}
