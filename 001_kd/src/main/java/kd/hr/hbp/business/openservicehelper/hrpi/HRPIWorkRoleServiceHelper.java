/*
 * Wraps the hrpi IHRPIWorkRoleService. Each method packs its arguments into an Object array, calls
 * the service through DispatchServiceHelper.invokeBizService with a method name string, and casts
 * the reply to the declared type. The lookup methods take person, depemp, org or role ids.
 * addSuperior, updateSuperior, expireSuperior and delSuperior send lists of relation maps instead.
 * No state is kept here, so calls are independent.
 */
package kd.hr.hbp.business.openservicehelper.hrpi;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.sdk.annotation.SdkService;

/**
 * 工作角色服务
 */
@ExcludeFromJacocoGeneratedReport
@SdkService(name = "人员工作角色查询服务")
public class HRPIWorkRoleServiceHelper {

    /**
     * 给定人员Id列表，返回其各自的直接上级
     * 
     * @param personIds
     *            人员Id列表
     * @return 人员Id列表的每个人员对应的上级信息
     */
    public static Map<Long, List<Map<String, Object>>> getDirectSuperior(List<Long> personIds) {
        // The whole id list is sent as one argument. The cast to a map of lists is unchecked, so
        // key and value types are not verified here.
        return (Map<Long, List<Map<String, Object>>>)DispatchServiceHelper
            .invokeBizService("hrmp", "hrpi", "IHRPIWorkRoleService", "getDirectSuperior", new Object[] {personIds});
    }

    /**
     * 给定任职ID列表，返回其各自的直接上级
     * 
     * @param depempIds
     *            任职id
     * @return 任职id对应的上级信息列表
     */
    public static Map<Long, List<Map<String, Object>>> getDirectSuperiorByDepempId(List<Long> depempIds) {
        // Same call and reply shape as getDirectSuperior, but the ids sent are depemp ids and the
        // remote method name differs.
        return (Map<Long, List<Map<String, Object>>>)DispatchServiceHelper
            .invokeBizService("hrmp", "hrpi", "IHRPIWorkRoleService", "getDirectSuperiorByDepempId", new Object[] {depempIds});
    }

    /**
     * 根据orgIds查找对应的主负责人
     *
     * @param orgIds
     *            组织id
     * @return 组织对应的主负责人列表
     */
    public static List<Map<String, Object>> getSuperiorByOrg(List<Long> orgIds) {
        // Returns a flat list of maps rather than a map keyed by org id, so rows are matched to
        // orgs from their own data.
        return (List<Map<String, Object>>)DispatchServiceHelper.invokeBizService("hrmp",
            "hrpi", "IHRPIWorkRoleService", "getSuperiorByOrg", new Object[] {orgIds});
    }

    /**
     * 给定工作角色Id列表，返回人员信息
     *
     * typeMap表示取主负责人/授权负责人，相当于DutyworkrolesrelTypeConst中的ChargeType参数
     * ofc = HRPIWorkRoleRealConstant.ChargeType.OFC
     * afc = HRPIWorkRoleRealConstant.ChargeType.AFC
     * main = HRPIWorkRoleRealConstant.ChargeType.MAIN
     *
     *
     * @param roleIds
     *            工作角色id列表
     * @return 主负责人/授权负责人的person列表
     */
    public static Map<Long, List<Map<String, Object>>> listSuperiorByOrg(List<Long> roleIds) {
        // The list sent holds role ids, per the parameter, and the reply is cast to a map of
        // lists.
        return (Map<Long, List<Map<String, Object>>>)DispatchServiceHelper
            .invokeBizService("hrmp", "hrpi", "IHRPIWorkRoleService", "listSuperiorByOrg", new Object[] {roleIds});
    }

    /**
     * 给定工作角色列表，返回其对应的上级信息
     * 
     * @param roles
     *            工作角色列表
     * @return 工作角色对应的上级信息
     */
    public static List<Map<String, Object>> getSuperiorByRole(List<Long> roles)
    {
        // roles holds Long ids and is sent as the only argument; the reply is a flat list of maps.
        return (List<Map<String, Object>>)DispatchServiceHelper.invokeBizService("hrmp",
                "hrpi", "IHRPIWorkRoleService", "getSuperiorByRole", new Object[] {roles});
    }

    /**
     * 给定组织Id列表，返回其各自的负责人信息
     * 
     * @param orgIdList
     *            组织id列表
     *            
     * @return 组织负责人列表
     */
    public static List<Map<String, Object>> getMainChargeByOrg(List<Long> orgIdList) {
        // No date is sent; getMainChargeInfoByOrg below is the variant that also passes a query
        // date.
        return (List<Map<String, Object>>)DispatchServiceHelper.invokeBizService("hrmp",
            "hrpi", "IHRPIWorkRoleService", "getMainChargeByOrg", new Object[] {orgIdList});
    }

    /**
     * 给定组织Id列表，返回其各自的负责人信息
     *
     * queryDate为查询日期
     *
     * @param orgIdList
     *            组织id列表
     *
     * @param queryDate
     *           日期
     *
     * @return 组织负责人列表
     */
    public static List<Map<String, Object>> getMainChargeInfoByOrg(List<Long> orgIdList,Date queryDate) {
        // orgIdList goes before queryDate in the array, matching the Java parameter order, and a
        // null date is sent as is.
        return (List<Map<String, Object>>)DispatchServiceHelper.invokeBizService("hrmp",
            "hrpi", "IHRPIWorkRoleService", "getMainChargeInfoByOrg", new Object[] {orgIdList,queryDate});
    }

    /**
     * 基于人员，添加上级负责人信息
     * 
     * @param addSuperiorList
     *            人员负责人信息列表
     *            param {
     *            use: 工作角色定义id
     *            person: 人员id
     *            sprsn: 负责人id
     *            startDate: 开始日期
     *            endDate : 结束日期
     *            }
     *            return {
     *            use: 工作角色定义id
     *            person: 人员id
     *            sprsn: 负责人id
     *            startDate: 开始日期
     *            endDate : 结束日期
     *            identifyType: 关系标志
     *            }
     * @return 人员负责人信息列表
     */
    public static List<Map<String, Object>> addSuperior(List<Map<String, Object>> addSuperiorList) {
        // The whole list is sent in one call, and the returned list of maps is passed back
        // unchanged.
        return (List<Map<String, Object>>)DispatchServiceHelper.invokeBizService("hrmp",
            "hrpi", "IHRPIWorkRoleService", "addSuperior", new Object[] {addSuperiorList});
    }

    /**
     * 基于人员，更新过期人员负责人信息
     *
     * @param updateSuperiorList
     *            人员负责人信息列表
     * @return 失败的人员负责人信息列表
     */
    public static List<Map<String, Object>> updateSuperior(List<Map<String, Object>> updateSuperiorList) {
        // Sends the list in one call; unlike addSuperior, the returned list is documented as
        // holding only the failed rows.
        return (List<Map<String, Object>>)DispatchServiceHelper.invokeBizService("hrmp",
            "hrpi", "IHRPIWorkRoleService", "updateSuperior", new Object[] {updateSuperiorList});
    }

    /**
     * 基于人员，更新负责人信息，设置工作角色标识
     *
     * @param expireSuperiorList
     *            工作角色负责人标识列表
     *
     *            return [
     *            dutyworkrolesrel_id
     *            ,...
     *            ]
     *
     * @return 标识成功的工作角色负责人信息
     */
    public static List<Map<String, Object>> expireSuperior(List<Map<String, Object>> expireSuperiorList) {
        // The list of relation maps is sent as one argument, and the list cast is unchecked.
        return (List<Map<String, Object>>)DispatchServiceHelper.invokeBizService("hrmp",
            "hrpi", "IHRPIWorkRoleService", "expireSuperior", new Object[] {expireSuperiorList});
    }

    /**
     * 物理删除工作角色负责人信息
     *
     * @param delSuperiorList
     *            工作角色负责人标识列表
     *
     *            return [
     *            dutyworkrolesrel_id
     *            ,...
     *            ]
     *
     * @return 成功的工作角色负责人id
     */
    public static List<Map<String, Object>> delSuperior(List<Map<String, Object>> delSuperiorList) {
        // Same call shape as expireSuperior, but sent to the remote method delSuperior.
        return (List<Map<String, Object>>)DispatchServiceHelper.invokeBizService("hrmp",
            "hrpi", "IHRPIWorkRoleService", "delSuperior", new Object[] {delSuperiorList});
    }
}
