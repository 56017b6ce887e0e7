/*
 * Forwards a project team member role query to the ptmm service of the hr cloud. It passes the
 * caller's parameter map unchanged and returns the service's answer cast to a map.
 */
package kd.hr.hbp.business.openservicehelper.hrpi;

import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.sdk.annotation.SdkService;

/**
 * 项目成员查询服务
 */
@ExcludeFromJacocoGeneratedReport
@SdkService(name = "项目成员查询服务")
public class HRPTMMServiceHelper {

    /**
     * 查询项目成员关联的项目角色
     * @param inParam 输入参数
     * @return 包含项目角色信息的Map对象
     */
    public static Map<String, Object> listTeamMemberRole(Map<String, Object> inParam) {
        return (Map) DispatchServiceHelper.invokeBizService("hr", "ptmm", "IPTMMQueryMemberService", "listTeamMemberRole",
                new Object[] {inParam});
    }

}
