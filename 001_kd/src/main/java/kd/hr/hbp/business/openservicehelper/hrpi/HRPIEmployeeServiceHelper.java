package kd.hr.hbp.business.openservicehelper.hrpi;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.sdk.annotation.SdkService;

/**
 * description: 员工业务服务API代理类
 *
 */
@ExcludeFromJacocoGeneratedReport
@SdkService(name = "企业人查询服务")
public class HRPIEmployeeServiceHelper {

    /**
     * 单个查询服务
     * @param employeeId 员工id
     * @return 属性集合
     */
    public static Map<String, Object> getEmployee(Long employeeId){

        // The id is the only argument. The result is an unchecked raw Map cast.
        return (Map)DispatchServiceHelper.invokeBizService("hrmp", "hrpi", "IHRPIEmployeeService", "getEmployee", new
            Object[]{employeeId});
    };

    /**
     * 批量查询服务
     * @param employeeIds 批量员工id
     * @return 属性集合
     */
    public static List<Map<String, Object>> listEmployees(List<Long> employeeIds){

        // The id list is sent as one argument. The element types of the returned list are
        // unchecked.
        return (List)DispatchServiceHelper.invokeBizService("hrmp", "hrpi", "IHRPIEmployeeService", "listEmployees", new
            Object[]{employeeIds});
    }

    /**
     * 单个查询服务
     * @param employeeId 员工id
     * @return 属性集合
     */
    public static Map<String, Object> getEmpentrel(Long employeeId){

        // This uses the same argument as getEmployee but a different remote operation.
        return (Map)DispatchServiceHelper.invokeBizService("hrmp", "hrpi", "IHRPIEmployeeService", "getEmpentrel", new
            Object[]{employeeId});
    };

    /**
     * description: 检查人员状态
     * @param checkList 校验参数
     * @param checkProp 校验属性
     * @return 校验结果
     */
    public static Map checkEmployeeStatus(List<Object> checkList, String checkProp){

        // The raw Map is returned as is. Neither its keys nor its values are typed.
        return (Map)DispatchServiceHelper
            .invokeBizService("hrmp", "hrpi", "IHRPIEmployeeService", "checkEmployeeStatus", new Object[]{checkList, checkProp});
    }


    /**
     * description: 获取员工和员工对应的状态的Map集合
     * @param employeeIds 员工ID
     * @return key:员工ID，value：员工状态
     */
    public static Map<Long, DynamicObject> getEmployeeStatus(List<Long> employeeIds){
        // Long keys and DynamicObject values are not verified. Wrong types fail only when entries
        // are read.
        return (Map)DispatchServiceHelper.invokeBizService("hrmp", "hrpi", "IHRPIEmployeeService",
            "getEmployeeStatus", new Object[]{employeeIds});
    }

    /**
     * description: 获取员工附件列表
     * @param employeeId 员工ID
     * @param attachEntityName 附件表名
     */
    public static List<Map<String,Object>> listEmployeeAttachs(Long employeeId, String attachEntityName){
        // employeeId and attachEntityName are passed positionally, in this order.
        return (List)DispatchServiceHelper.invokeBizService("hrmp", "hrpi", "IHRPIEmployeeService",
                "listEmployeeAttachs", new Object[] {employeeId, attachEntityName});
    }

  /**
   * 批量获取员工附件列表，按选择的属性返回<br/>
   *
   * @param employeeIds 员工ID
   * @param selectProps 选择的属性，多个以，隔开
   * @param attachEntityName 附件表名称
   */
  public static List<Map<String,Object>> listBatchPropEmployeeAttachs(List<Long> employeeIds, String selectProps,
          String attachEntityName){
    // selectProps is passed unchanged as one string. Any splitting into properties happens in the
    // service.
    return (List)DispatchServiceHelper.invokeBizService("hrmp", "hrpi", "IHRPIEmployeeService",
            "listBatchPropEmployeeAttachs", new Object[] {employeeIds, selectProps, attachEntityName});
  }

    /**
     * description: 根据人员ID批量获取员工信息
     * @param personIds 人员ID
     * @param qFilter 过滤条件
     * @param attachEntityName 附件表名称
     */
    public static List<Map<String,Object>> listBatchEmployeeByPerson(List<Long> personIds, QFilter qFilter, String attachEntityName){
        // The QFilter object is passed as an argument alongside the id list and entity name.
        return (List)DispatchServiceHelper.invokeBizService("hrmp", "hrpi", "IHRPIEmployeeService",
                "listBatchEmployeeByPerson", new Object[] {personIds, qFilter, attachEntityName});
    }

    /**
     * description: 根据任职类型信息和任职状态信息统计任职经历数量
     * @param labreltypeclsList 任职类型ID集合
     * @param labrelstatusclsList 任职状态ID集合
     * @return 任职经历数量
     */
    public static int countEmpentrelByByTypeclsAndStatusCls(List<Long> labreltypeclsList, List<Long> labrelstatusclsList){

        // The result is cast to Integer and then unboxed to int on return, so a null result throws
        // NullPointerException.
        return (Integer)DispatchServiceHelper.invokeBizService("hrmp", "hrpi", "IHRPIEmployeeService",
                "countEmpentrelByByTypeclsAndStatusCls", new Object[]{labreltypeclsList, labrelstatusclsList});
    }

    /**
     * description: 根据任职类型信息和任职状态信息查询任职经历
     * @param labreltypeclsList 任职类型ID集合
     * @param labrelstatusclsList 任职状态ID集合
     * @param start 起始位置
     * @param limit 数量
     * @return 任职经历集合
     */
    public static List<Map<String, Object>> listEmpentrelByByTypeclsAndStatusCls(List<Long> labreltypeclsList, List<Long> labrelstatusclsList, int start, int limit){
        // start and limit are boxed into the argument array. Together they select one page of
        // rows.
        return  (List)DispatchServiceHelper.invokeBizService("hrmp", "hrpi", "IHRPIEmployeeService",
                "listEmpentrelByByTypeclsAndStatusCls", new Object[]{labreltypeclsList, labrelstatusclsList, start, limit});
    }



    /**
     * description: 批量获取员工附件列表
     *
     * @param employeeIds      员工ID
     * @param qFilter          过滤条件
     * @param attachEntityName 附件表名称
     * @return 过滤后的员工附件列表
     */
    public static List<Map<String, Object>> listBatchEmployeeAttachs(List<Long> employeeIds, QFilter qFilter, String attachEntityName){
        // This is the batch counterpart of listEmployeeAttachs, with an extra QFilter argument.
        return (List)DispatchServiceHelper.invokeBizService("hrmp", "hrpi", "IHRPIEmployeeService",
                "listBatchEmployeeAttachs", new Object[]{employeeIds, qFilter, attachEntityName});
    }


    /**
     * description: 根据人员工号查询员工
     *
     * @param numbers
     * @return List<Map < String, Object>>
     */
    public static List<Map<String, Object>> listEmployeesByNumber(List<String> numbers){

        // The number list is sent as one argument. Element types are unchecked.
        return (List) DispatchServiceHelper.invokeBizService("hrmp", "hrpi", "IHRPIEmployeeService",
            "listEmployeesByNumber", new Object[]{numbers});
    }

    /**
     * description: 根据岗位ID和日期,返回该岗位在该日期的人员信息
     * @param queryDate
     * @param positionIds
     * @return List<Map < String, Object>>
     */
    public static List<Map<String, Object>> getOrgHisPerson(Date queryDate, List<Long> positionIds) {
        // The argument order here is date first, then position ids.
        return (List) DispatchServiceHelper.invokeBizService("hrmp", "hrpi", "IHRPIEmployeeService",
            "getOrgHisPerson", new Object[]{queryDate, positionIds});
    }

}
