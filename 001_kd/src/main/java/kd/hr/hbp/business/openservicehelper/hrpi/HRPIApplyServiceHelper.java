/*
 * Forwards employee creation and the saving of person, assignment and employment-history records
 * to the IHRPIApplyService business service under hrmp/hrpi. Each method wraps its single argument
 * in an Object array and returns the service's result cast to a map.
 */
package kd.hr.hbp.business.openservicehelper.hrpi;

import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.sdk.annotation.SdkService;

/**
 * @Description 人员新增服务
 **/
@ExcludeFromJacocoGeneratedReport
@SdkService(name = "人员新增服务")
public class HRPIApplyServiceHelper {

   /***
    * desp: 新增人员<br/>
    * employeeListInfo - 人员信息集合<br/>
    */
   public static Map<String, Object> addEmployee(List<Map<String, Object>> employeeListInfo) {
      // The raw Map cast only checks that the result is some Map. Key and value types are not
      // checked, and a non-Map result fails with ClassCastException.
      return (Map)DispatchServiceHelper.invokeBizService("hrmp", "hrpi", "IHRPIApplyService", "addEmployee", new
         Object[]{employeeListInfo});
   }

   /**
    * 保存或更新部门岗位任职信息
    *
    * @param empOrgrels
    */
   public static Map<String, Object> saveEmpOrgrels(List<Map<String, Object>> empOrgrels) {
      // Save or update call: the same list-in, map-out pattern as addEmployee, aimed at
      // saveEmpOrgrels.
      return (Map)DispatchServiceHelper.invokeBizService("hrmp", "hrpi", "IHRPIApplyService", "saveEmpOrgrels", new
         Object[]{empOrgrels});
   }

   /**
    * 保存或更新任职经历信息
    *
    * @param empenTrels 任职经历信息
    */
   public static Map<String, Object> saveEmpentrels(List<Map<String, Object>> empenTrels) {
      // Note the remote method name saveEmpentrels, which differs from saveEmpOrgrels above by
      // only a few letters.
      return (Map)DispatchServiceHelper.invokeBizService("hrmp", "hrpi", "IHRPIApplyService", "saveEmpentrels", new
         Object[]{empenTrels});
   }

   /***
    * 保存或更新人员信息
    * @param personInfos 人员信息
    */
   public static Map<String, Object> savePersonInfo(List<Map<String, Object>> personInfos) {
      // The person records list is passed unchanged as the sole remote parameter.
      return (Map)DispatchServiceHelper.invokeBizService("hrmp", "hrpi", "IHRPIApplyService", "savePersonInfo", new
         Object[]{personInfos});
   }
   /**
    * 删除任职经历
    * @param param
    * @return Map<String, Object>
    */
   public static Map<String, Object> discardEmpExp(Map<String, Object> param) {
      // Unlike its siblings, this takes one parameter map rather than a list.
      return (Map)DispatchServiceHelper.invokeBizService("hrmp", "hrpi", "IHRPIApplyService", "discardEmpExp", new
         Object[]{param});
   }
}
