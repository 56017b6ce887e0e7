/*
 * Forwards leader lookups for a list of person ids to IHRPIOrgWorkFlowService in the hrpi app
 * through DispatchServiceHelper. It casts the untyped reply back to a list of Long ids. Both
 * methods are stateless one-line pass-throughs, so they can be called in any order.
 */
package kd.hr.hbp.business.openservicehelper.hrpi;

import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.sdk.annotation.SdkService;

@ExcludeFromJacocoGeneratedReport
@SdkService(name = "人员工作流行政组织服务")
public class HRPIOrgWorkFlowServiceHelper {

    /**
     * 给定人员Id列表，返回其各自的直接上级
     * 
     * @param referencePersons
     *            人员Id列表
     * @param businessKey
     *            业务主键
     * @param entityNumber
     *            实体编码
     * @param params
     *            扩展参数
     * @return 上级人员Id列表
     */
    public static List<Long> getLeaderId(List<Long> referencePersons, String businessKey, String entityNumber,
        Map<String, Object> params) {
        // The four arguments go in a positional Object array in the same order as the Java
        // parameters. The List<Long> cast is unchecked, so a reply with non-Long elements fails
        // only when an element is read.
        return (List<Long>)DispatchServiceHelper.invokeBizService("hrmp", "hrpi",
            "IHRPIOrgWorkFlowService", "getLeaderId", new Object[] {referencePersons, businessKey, entityNumber, params});
    }

    /**
     * 给定人员Id列表，返回其各自上级的上级
     * 
     * @param referencePersons
     *            人员Id列表
     * @param businessKey
     *            业务主键
     * @param entityNumber
     *            实体编码
     * @param params
     *            扩展参数
     * @return 上级的上级人员Id列表
     */
    public static List<Long> getSuperiorLeaderId(List<Long> referencePersons, String businessKey, String entityNumber,
        Map<String, Object> params) {
        return (List<Long>)DispatchServiceHelper.invokeBizService("hrmp", "hrpi",
            "IHRPIOrgWorkFlowService", "getSuperiorLeaderId",
            new Object[] {referencePersons, businessKey, entityNumber, params});
    }
}
