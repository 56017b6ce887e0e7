/*
 * Wraps batch administrative organization operations and queries as remote calls. Every method
 * packs its arguments into an Object array and dispatches by cloud, app, service and method name,
 * returning the remote result cast to a map. Most calls go to the haos app of the hrmp cloud,
 * split between an operate service for writes and an info query service for reads. Only merge
 * targets homs in the odc cloud. The methods keep no state, so they can be called in any order.
 */
package kd.hr.hbp.business.openservicehelper.odc;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.sdk.annotation.SdkService;

@SdkService(name="组织服务")
/**
 * name : AdminOrgServiceHelper
 * description : 组织的api服务
 */
public class AdminOrgServiceHelper {

    /**
     * 组织维护 新增
     * @param adminOrgs
     * @return
     */
    public static Map<String, Object> addAdminOrg(ArrayList<DynamicObject> adminOrgs) {

        // The dispatched method name is addNew, not addAdminOrg, and the whole list is passed as a
        // single argument.
        return (Map) DispatchServiceHelper.invokeBizService("hrmp", "haos",
                "IHAOSBatchAdminOrgOperateService",
                "addNew",
                new Object[]{adminOrgs});
    }

    /**
     * 组织变更
     * @param adminOrgs
     * @return
     */
    public static Map<String, Object> change(List<DynamicObject> adminOrgs) {
        return (Map) DispatchServiceHelper.invokeBizService("hrmp", "haos",
                "IHAOSBatchAdminOrgOperateService",
                "change",
                new Object[]{adminOrgs});
    }

    public static Map<String, Object> changeParent(List<DynamicObject> adminOrgs) {

        return (Map) DispatchServiceHelper.invokeBizService("hrmp", "haos",
                "IHAOSBatchAdminOrgOperateService",
                "changeParent",
                new Object[]{adminOrgs});
    }


    /**
     * 组织机构生效
     * @return
     */
    public static Map<String, Object> enable(List<Long> ids, Long bizObjId, Date activeDate) {

        // ids, bizObjId and activeDate are sent in this order. enable and disable share this
        // signature and differ only in the remote method name.
        return (Map) DispatchServiceHelper.invokeBizService("hrmp", "haos",
                "IHAOSBatchAdminOrgOperateService",
                "enable",
                new Object[]{ids, bizObjId, activeDate});
    }

    /**
     * 组织机构失效
     * @return
     */
    public static Map<String, Object> disable(List<Long> ids, Long bizObjId, Date activeDate) {
        return (Map) DispatchServiceHelper.invokeBizService("hrmp", "haos",
                "IHAOSBatchAdminOrgOperateService",
                "disable",
                new Object[]{ids, bizObjId, activeDate});
    }

    /**
     * 机构失效 新
     * @param disableParams
     * @return
     */
    public static Map<String, Object> disable(Map<String, Object> disableParams) {

        // This overload takes one parameter map and routes to disableNew rather than disable.
        return (Map) DispatchServiceHelper.invokeBizService("hrmp", "haos",
                "IHAOSBatchAdminOrgOperateService",
                "disableNew",
                new Object[]{disableParams});
    }

    /**
     * 组织信息查询
     * @param adminOrgIds
     * @param asOfDate
     * @return
     */
    public static Map<String, Map<String, Object>> adminOrgInfoQuery(List<Long> adminOrgIds, Date asOfDate) {

        // The returned map is keyed by String, with one inner attribute map per entry; the key
        // format is set by the remote service.
        return (Map) DispatchServiceHelper.invokeBizService("hrmp", "haos",
                "IHAOSBatchAdminOrgInfoQueryService",
                "adminOrgInfoQuery",
                new Object[]{adminOrgIds, asOfDate});
    }

    /**
     * 基于组织编码查询组织信息
     * @param orgNumbers
     * @param asOfDate
     * @return
     */
    public static Map<String, Map<String, Object>> getAdminOrgInfoByNumber(List<String> orgNumbers, Date asOfDate) {

        return (Map) DispatchServiceHelper.invokeBizService("hrmp", "haos",
                "IHAOSBatchAdminOrgInfoQueryService",
                "getAdminOrgInfoByNumber",
                new Object[]{orgNumbers, asOfDate});
    }

    /**
     * 组织合并
     * @return
     */
    public static Map<String, Object> merge(DynamicObject billDy,List<DynamicObject> targetDys,Map<String, DynamicObject> adminOrgMergeByBUMap) {
        // Unlike the other methods, this one dispatches to IAdminOrgOperateService of the homs app
        // in the odc cloud.
        return (Map) DispatchServiceHelper.invokeBizService("odc", "homs",
                "IAdminOrgOperateService",
                "merge",
                new Object[]{billDy,targetDys,adminOrgMergeByBUMap});
    }

    /**
     * 指定级次根据编码查询组织信息
     * @return
     */
    public static Map<String, Map<String, Object>> getAdminOrgInfoByNumber(List<Long> ids, List<String> numbers, Integer level, Date date) {
        // This method shares its name with the number-based lookup but routes to
        // queryAssignLevelOrgInfoById, sending ids, numbers, level and date in that order.
        return (Map) DispatchServiceHelper.invokeBizService("hrmp", "haos",
                "IHAOSBatchAdminOrgInfoQueryService",
                "queryAssignLevelOrgInfoById",
                new Object[]{ids, numbers, level, date});
    }

}
