/*
 * Looks up a person's management-scope data by id from the IHRPICmpempService business service
 * under hrmp/hrpi and returns the result as an unchecked map.
 */
package kd.hr.hbp.business.openservicehelper.hrpi;

import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.sdk.annotation.SdkService;

/**
 * 人员所属管理范围服务
 **/
@ExcludeFromJacocoGeneratedReport
@SdkService(name = "人员所属管理范围服务")
public class HRPICmpempServiceHelper {

  /**
   * description: 查询人员所属管理范围所有id
   * @param cmpempId
   * @return 人员所属管理范围所有id
   */
  public static Map<String, Object> getCmpemp(Long cmpempId){
    // The id goes as the only remote argument, and a null id is passed through unchanged.
    return (Map)DispatchServiceHelper.invokeBizService("hrmp", "hrpi", "IHRPICmpempService", "getCmpemp", new
        Object[]{cmpempId});
  };

  /**
   * 查询管理范围
   * @param cmpempId
   * @return 管理范围，key总公司id、value管理范围
   */
  public static Map<String, Object> getManagingScope(Long cmpempId){
    // Same lookup shape as getCmpemp, but it calls getManagingScope, which returns the scope map.
    return (Map)DispatchServiceHelper.invokeBizService("hrmp", "hrpi", "IHRPICmpempService", "getManagingScope", new
        Object[]{cmpempId});
  };
}
