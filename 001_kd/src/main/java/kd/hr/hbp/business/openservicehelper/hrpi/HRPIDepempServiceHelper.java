/*
 * Proxies organization-person and assignment queries, counts and a primary-assignment change to
 * the IHRPIDepempService business service under hrmp/hrpi. Each method wraps its arguments in an
 * Object array in parameter order and casts the untyped result to the declared raw collection or
 * map. No checking or conversion happens here, so element types are only verified when callers
 * read them.
 */
package kd.hr.hbp.business.openservicehelper.hrpi;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.sdk.annotation.SdkService;

/**
 * 组织人服务
 **/
@ExcludeFromJacocoGeneratedReport
@SdkService(name="组织人查询服务")
public class HRPIDepempServiceHelper {

  /**
   * description: 查询组织人id、所属主岗id、所属主项目id、主职组织id
   */
  public static Map<String, Object> getDepemp(Long depempId){
    // The single depempId is the sole remote argument, and the result is cast to a raw Map.
    return (Map)DispatchServiceHelper.invokeBizService("hrmp", "hrpi", "IHRPIDepempService", "getDepemp", new
        Object[]{depempId});
  };

  /**
   * Declared as Map<String, Long>, but the raw cast does not check values, so a non-Long value
   * fails only when a caller reads it as Long.
   */
  public static Map<String, Long> getDepempIds(Long depempId){
    return (Map)DispatchServiceHelper.invokeBizService("hrmp", "hrpi", "IHRPIDepempService", "getDepempIds", new
        Object[]{depempId});
  };

  /**
   * 获取拥有某职务的任职信息
   * @param dutyworkrolesIdList
   */
  public static List<Map<String, Object>> listEmpersonByDutyworkroles(List<Long> dutyworkrolesIdList) {
    // The list of ids is passed whole as one remote parameter.
    return (List)DispatchServiceHelper.invokeBizService("hrmp", "hrpi", "IHRPIDepempService", "listEmpersonByDutyworkroles", new
        Object[]{dutyworkrolesIdList});
  }

  /**
   * Single-id lookup that returns one map for the given depempId.
   */
  public static Map<String,Object> getEmpOrgrel(Long depempId){
    return (Map)DispatchServiceHelper.invokeBizService("hrmp", "hrpi", "IHRPIDepempService", "getEmpOrgrel", new
        Object[]{depempId});
  }

  /**
   * Returns DynamicObject rows, unlike listEmpOrgrels, which returns maps for the same list of
   * ids.
   */
  public static List<DynamicObject> listEmpOrgrelDys(List<Long> depempIds){
    return (List)DispatchServiceHelper.invokeBizService("hrmp", "hrpi", "IHRPIDepempService", "listEmpOrgrelDys", new
        Object[]{depempIds});
  }

  /**
   * Map-based counterpart of listEmpOrgrelDys, taking the same depempIds argument.
   */
  public static List<Map<String, Object>> listEmpOrgrels(List<Long> depempIds){
    return (List)DispatchServiceHelper.invokeBizService("hrmp", "hrpi", "IHRPIDepempService", "listEmpOrgrels", new
        Object[]{depempIds});
  }

  /**
   * Single-id lookup that calls the remote getDataEmpOrgrel method.
   */
  public static Map<String,Object> getDataEmpOrgrel(Long depempId){
    return (Map)DispatchServiceHelper.invokeBizService("hrmp", "hrpi", "IHRPIDepempService", "getDataEmpOrgrel", new
        Object[]{depempId});
  }

  /**
   * Returns DynamicObject rows from listDataEmpOrgrelDys for the given ids.
   */
  public static List<DynamicObject> listDataEmpOrgrelDys(List<Long> depempIds){
    return (List)DispatchServiceHelper
        .invokeBizService("hrmp", "hrpi", "IHRPIDepempService", "listDataEmpOrgrelDys", new Object[]{depempIds});
  }

  /**
   * Map-based counterpart of listDataEmpOrgrelDys.
   */
  public static List<Map<String, Object>> listDataEmpOrgrels(List<Long> depempIds){
    return (List)DispatchServiceHelper
        .invokeBizService("hrmp", "hrpi", "IHRPIDepempService", "listDataEmpOrgrels", new Object[]{depempIds});
  }

  /**
   * 查询指定日期区间和范围内的所有离职员工部门任职
   * @param gteDate 基准区间起始时间
   * @param lteDate 基准区间结束时间
   * @param paramMap 范围条件
   * @return 交集离职员工部门任职数量
   */
  public static int countIntersectEmpOrgrels(Date gteDate, Date lteDate, Map<String, Object> paramMap){
    // The cast to int unboxes the result, so the service must return a non-null Integer.
    return (int)DispatchServiceHelper
            .invokeBizService("hrmp", "hrpi", "IHRPIDepempService", "countIntersectEmpOrgrels", new Object[]{gteDate, lteDate, paramMap});
  }

  /**
   * 查询指定基准周期内的离职员工部门任职行
   * @param gteDate 基准区间起始时间
   * @param lteDate 基准区间结束时间
   * @param paramMap 范围条件
   * @param id ID
   * @param top 记录数
   * @return 交互离职员工部门任职行数据 transferhisId(异动记录id), id(任职经历id)
   */
  public static List<Map<String, Object>> listIntersectEmpOrgrels(Date gteDate, Date lteDate, Map<String, Object> paramMap, Long id, int top){
    // Argument order gteDate, lteDate, paramMap, id, top must match the remote method, and top is
    // boxed to Integer inside the Object array.
    return (List)DispatchServiceHelper
            .invokeBizService("hrmp", "hrpi", "IHRPIDepempService", "listIntersectEmpOrgrels", new Object[]{gteDate, lteDate, paramMap, id, top});
  }


  /**
   * 变更人员一个主职的组织
   * @param changeParams
   */
  public static Map<String,Object> changePrimaryEmpPosOrgRel(List<Map<String,Object>> changeParams){
    // The list of change parameters goes as one remote argument, and the result comes back as a
    // raw map.
    return (Map)DispatchServiceHelper
            .invokeBizService("hrmp", "hrpi", "IHRPIDepempService", "changePrimaryEmpPosOrgRel", new Object[]{changeParams});
  }



}
