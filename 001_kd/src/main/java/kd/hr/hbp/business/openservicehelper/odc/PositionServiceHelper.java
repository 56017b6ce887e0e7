/*
 * Forwards position maintenance to IPositionAPIService of the hbpm app in the hrmp cloud. Adding
 * and changing take position records, while enabling and disabling take position ids. Each method
 * wraps its one list argument into an Object array, dispatches by method name and returns the
 * remote result cast to a map.
 */
package kd.hr.hbp.business.openservicehelper.odc;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.sdk.annotation.SdkService;

@SdkService(name="岗位服务")
/**
 * name : PositionServiceHelper
 * description : 岗位的api服务
 */
public class PositionServiceHelper {

    /**
     * 岗位维护 新增
     * @return
     */
    public static Map<String, Object> addPosition(List<DynamicObject> positions) {

        // The list is sent as one argument, so all positions go in a single remote call.
        return (Map) DispatchServiceHelper.invokeBizService("hrmp", "hbpm",
                "IPositionAPIService",
                "addPosition",
                new Object[]{positions});
    }

    /**
     * 岗位变更
     * @param positionDys
     * @return
     */
    public static Map<String, Object> changePosition(List<DynamicObject> positionDys) {

        return (Map) DispatchServiceHelper.invokeBizService("hrmp", "hbpm",
                "IPositionAPIService",
                "changePosition",
                new Object[]{positionDys});
    }


    /**
     * 岗位生效
     * @param ids
     * @return
     */
    public static Map<String, Object> enablePosition(List<Long> ids) {

        // Only ids are passed, with no effective date, unlike the organization enable call.
        return (Map) DispatchServiceHelper.invokeBizService("hrmp", "hbpm",
                "IPositionAPIService",
                "enablePosition",
                new Object[]{ids});
    }

    /**
     * 岗位失效
     * @param ids
     * @return
     */
    public static Map<String, Object> disablePosition(List<Long> ids) {

        return (Map) DispatchServiceHelper.invokeBizService("hrmp", "hbpm",
                "IPositionAPIService",
                "disablePosition",
                new Object[]{ids});
    }

}
