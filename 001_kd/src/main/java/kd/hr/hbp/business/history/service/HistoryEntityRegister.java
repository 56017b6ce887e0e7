/*
 * Loads the history registrations for an entity type, using an application cache in front of the
 * hbss_historyregister table. getEntityHistoryList first reads cached JSON under a key formed from
 * a prefix plus the entity type; a cache read error is logged and treated as a miss. On a miss, or
 * when the cache holds an empty list, it queries the table ordered by index. Each row becomes a
 * HistoryEntityModel, and the resulting list is written back to the cache as JSON.
 * getEntityHistoryByEntityNumber builds on that list and returns the first model whose history
 * entity number matches.
 */
package kd.hr.hbp.business.history.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.history.model.HistoryEntityModel;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 历史信息解析机制
 */
public class HistoryEntityRegister {

  private static final Log logger = LogFactory.getLog(HistoryEntityRegister.class);
  private static final String APP_KEY = "hbp";
  /**
   * Combined with the entity type, this forms the cache key; for example, type "123" gives
   * "hmp_historyregister_123".
   */
  private static final String CACHE_KEY_PREFIX = "hmp_historyregister_";

  /**
   * 查询所有的记录
   *
   * @param entityType 实体类型
   */
  public static List<HistoryEntityModel> getEntityHistoryList(final String entityType) {
    String modelString = "";
    // 缓存中获取
    try {
      // Any exception from the cache is only logged, and the method then falls through to the
      // database query.
      modelString = HRAppCache.get(APP_KEY).get(CACHE_KEY_PREFIX + entityType, String.class);
    } catch (Exception ex) {
      logger.error("get entityHistoryList cache error:" + ex);
    }

    List<HistoryEntityModel> modelList = null;
    // An empty cached list counts as a miss, so entity types with no registrations are queried
    // from the database on every call.
    if (!HRStringUtils.isEmpty(modelString)) {
      modelList = SerializationUtils.fromJsonStringToList(modelString, HistoryEntityModel.class);
      if (modelList != null && modelList.size() > 0) {
        return modelList;
      }
    }

    modelList = new ArrayList<HistoryEntityModel>();
    // 查库获取
    DynamicObject[] historyRegisterInfos = getHistoryRegisterInfos(entityType);
    // 组转成根据index排序的结构
    if (historyRegisterInfos != null && historyRegisterInfos.length > 0) {
      for (final DynamicObject historyRegisterInfo : historyRegisterInfos) {
        final HistoryEntityModel historyEntityModel = new HistoryEntityModel();
        // The entity type is stored as a reference, so its id is read and converted to a string.
        historyEntityModel
            .setEntityType(HistoryEntityUtils
                .getDynamicObjectFieldId(historyRegisterInfo, "entitytype").toString());
        historyEntityModel.setHisInfoName(historyRegisterInfo.getString("hisinfoname"));
        historyEntityModel.setHisEntityNumber(historyRegisterInfo.getString("hisentitynumber"));
        historyEntityModel.setBsedFieldName(historyRegisterInfo.getString("bsedfieldname"));
        historyEntityModel.setBsledFieldName(historyRegisterInfo.getString("bsledfieldname"));
        historyEntityModel.setModeType(historyRegisterInfo.getString("modetype"));
        historyEntityModel.setHistoryType(historyRegisterInfo.getString("historytype"));
        historyEntityModel.setHisHandlerName(historyRegisterInfo.getString("hishandlername"));
        historyEntityModel.setIndex(historyRegisterInfo.getString("index"));
        historyEntityModel.setHisVerFieldName(historyRegisterInfo.getString("hisverfieldname"));
        modelList.add(historyEntityModel);
      }
    }

    // 写入缓存
    final String nodesJson = SerializationUtils.toJsonString(modelList);
    // The list is cached even when it is empty, overwriting any previous value under the key.
    HRAppCache.get(APP_KEY).put(CACHE_KEY_PREFIX + entityType, nodesJson);

    return modelList;
  }

  /**
   * 根据表单根实体获取历史模型
   *
   * @param entityType 根实体标识
   * @return 历史记录实体
   */
  public static HistoryEntityModel getEntityHistoryByEntityNumber(final String entityType,
      final String hisEntityNumber) {
    // Returns the first match in index order, or null when no registration has that history entity
    // number.
    final List<HistoryEntityModel> models = getEntityHistoryList(entityType);
    for (final HistoryEntityModel model : models) {
      if (HRStringUtils.equals(hisEntityNumber, model.getHisEntityNumber())) {
        return model;
      }
    }
    return null;
  }

  /**
   * 表单查询
   */
  private static DynamicObject[] getHistoryRegisterInfos(String entityType) {
    HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_historyregister");
    // The entity type must be a numeric string; Long.valueOf throws NumberFormatException
    // otherwise.
    final QFilter entityFilter = new QFilter("entitytype", "=", Long.valueOf(entityType));
    final String selectField =
        "entitytype, hisinfoname, hisentitynumber, bsedfieldname, bsledfieldname, modetype, historytype, hishandlername, index, hisverfieldname";
    // Sorting by index fixes the order of the models returned to callers.
    return serviceHelper.queryOriginalArray(selectField, new QFilter[] {entityFilter}, "index");
  }
}
