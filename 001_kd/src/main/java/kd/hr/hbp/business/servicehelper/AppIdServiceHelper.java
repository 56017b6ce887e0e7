/*
 * Decides which app id permission checks should use for a business object. The entry app id is
 * kept when it matches the object's own app id or is one of the apps linked to the object in
 * perm_bizobjapp. Otherwise the object's own app id is returned.
 */
package kd.hr.hbp.business.servicehelper;

import com.google.common.collect.Sets;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.hr.hbp.common.util.HRStringUtils;

public class AppIdServiceHelper {

  /**
   * 获取业务对象的权限应用ID
   * <p>
   * 主要判断传进来的原始应用ID是否正确，如果不正确且该业务对象没有设置为公共业务对象，则返回业务对象本身的应用ID
   *
   * @param entryAppId  界面元数据的应用ID
   * @param entityNumber 界面元数据的业务对象编号
   * @return String 权限应用ID
   *
   */
  public static String getPermAppId(String entryAppId, String entityNumber) {
    String oriAppId = FormMetadataCache.getFormConfig(entityNumber).getAppId();
    // Normalizes the form config's app value to an app id, so it can be compared with the entry
    // app id.
    oriAppId = PermCommonUtil.getAppIdFromSuspectedAppNum(oriAppId);
    // 界面元数据应用 = 业务对象应用
    if (HRStringUtils.equals(entryAppId, oriAppId)) {
      return entryAppId;
    }
    // 公共业务对象
    if (isPulbicAppId(entryAppId, entityNumber)) {
      return entryAppId;
    }
    return oriAppId;
  }

  private static boolean isPulbicAppId(String appId, String entityNumber) {
    HRBaseServiceHelper helper = new HRBaseServiceHelper("perm_bizobjapp");
    QFilter qFilter = new QFilter("bizobj.id", "=", entityNumber);
    // Collects the app ids linked to the entity. For example, with links to apps A and B and own
    // app C, entry app B is kept while entry app D falls back to C.
    DynamicObject[] dynoArr = helper.queryOriginalArray("bizapp.id", new QFilter[]{qFilter});
    Set<String> publicAppIds = Sets.newHashSetWithExpectedSize(dynoArr.length);
    for (DynamicObject dyno : dynoArr) {
      publicAppIds.add(dyno.getString("bizapp.id"));
    }
    if (publicAppIds.contains(appId)) {
      return true;
    }
    return false;
  }

}
