/*
 * Sends cost center data to the lcs service of the hrmp cloud in one dispatched call. The single
 * parameter map is the only argument, and the service's result map comes back unchanged.
 */
package kd.hr.hbp.business.openservicehelper.lcs;

import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.sdk.annotation.SdkService;

/**
 * 人力成本中心服务
 */
@SdkService(name="人力成本中心服务")
public class LCSCostCenterServiceHelper {

    /**
     * 保存成本中心信息
     * @param param 参数
     * @return 结果
     */
    public static Map<String, Object> saveCostCenters(Map<String, Object> param) {

        return (Map) DispatchServiceHelper.invokeBizService("hrmp", "lcs",
                "ILCSCostCenterService",
                "saveCostCenters",
                new Object[]{param});
    }
}
