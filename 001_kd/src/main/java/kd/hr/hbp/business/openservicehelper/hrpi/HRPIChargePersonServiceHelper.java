package kd.hr.hbp.business.openservicehelper.hrpi;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.sdk.annotation.SdkService;

/**
 * @Description 部门负责人查询服务
 */
@ExcludeFromJacocoGeneratedReport
@SdkService(name="部门负责人查询服务")
public class HRPIChargePersonServiceHelper {
    /**
     * description: 查询部门、部门的所有上级部门负责人
     * @param orgIds 根据组织查询部门负责人
     * @param queryDate 查询日期
     * @param structProject 架构方案
     * @return Map<Long, List < Map < String, Object>>>
     */
    public Map<Long, List<Map<String, Object>>> queryChargeWithParentByOrgId(List<Long> orgIds, Date queryDate, Long structProject) {
        // This is an instance method, unlike the static methods on the other helpers, so callers
        // need an instance. The argument order orgIds, queryDate, structProject must match the
        // remote signature.
        return (Map) DispatchServiceHelper.invokeBizService("hrmp", "hrpi", "IChargeApplication",
                "queryChargeWithParentByOrgId", new Object[]{orgIds, queryDate, structProject});
    }
}
