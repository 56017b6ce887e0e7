/*
 * Exposes person queries and updates of the hrpi app as static methods. Each method packs its
 * arguments into an Object array and passes them to DispatchServiceHelper.invokeBizService, along
 * with the service name IHRPIPersonService and a method name string. It then casts the returned
 * Object to the declared type. No state is kept between calls, so the methods are independent and
 * may be called in any order. The remote method is chosen by its name string: renaming a Java
 * method here changes nothing remotely, but editing a string changes which service method is
 * called.
 */
package kd.hr.hbp.business.openservicehelper.hrpi;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.sdk.annotation.SdkService;

@ExcludeFromJacocoGeneratedReport
@SdkService(name = "自然人查询服务")
public class HRPIPersonServiceHelper {

    /**
     * [获取员工/组织基本信息]
     *
     * @param personId 员工id
     * @return 返回员工基本信息，包含 组织基本信息、员工基本信息、员工识别信息
     */
    public static Map<String, Object> getPersonBaseInfo(Long personId) {
        // A null personId is still packed into the array and sent, and a null reply passes through
        // the cast as null.
        return (Map<String, Object>)DispatchServiceHelper.invokeBizService("hrmp", "hrpi", "IHRPIPersonService",
                "getPersonBaseInfo", new Object[] {personId});
    }

    /**
     * [获取人员的个人、任职和所在组织信息]
     *
     * @param personId
     *            人员Id
     * @return 人员Id对应的信息列表
     */
    public static Map<String, Object> getPersonInfo(Long personId) {
        // The map cast checks neither key nor value types, so unexpected contents only fail where
        // a caller reads a value as the wrong type.
        return (Map<String, Object>)DispatchServiceHelper.invokeBizService("hrmp", "hrpi",
            "IHRPIPersonService", "getPersonInfo", new Object[] {personId});
    }

    /**
     * 根据人员ID返回其所属主组织ID
     * 
     * @param personId
     * @return
     */
    public static Long getPersonMainOrgId(Long personId) {
        // The reply is cast straight to Long, so a reply of another numeric type such as Integer
        // throws ClassCastException here instead of being widened.
        return (Long)DispatchServiceHelper.invokeBizService("hrmp", "hrpi", "IHRPIPersonService", "getPersonMainOrgId",
                new Object[] {personId});
    }

    /**
     * 根据人员ID返回其所有所属的组织ID列表
     *
     * @param personId
     * @return 所有所属组织ID List
     */
    public static List<Long> listPersonOrgIds(Long personId) {
        // Only the single person id is sent, and the reply list is returned as is with its element
        // type unchecked.
        return (List<Long>)DispatchServiceHelper.invokeBizService("hrmp", "hrpi", "IHRPIPersonService", "listPersonOrgIds",
                new Object[] {personId});
    }

    /**
     * 返回人员的主任职
     * 
     * @param personId
     *            人员ID
     * @return 记录员工主任职的空间MAP
     */
    public static Map<String, Object> getPrimaryEmpposorgrel(Long personId) {
        // The primary position record comes back as a map rather than an entity object, so callers
        // read its fields by key.
        return (Map<String, Object>)DispatchServiceHelper.invokeBizService("hrmp", "hrpi",
            "IHRPIPersonService", "getPrimaryEmpposorgrel", new Object[] {personId});
    }

    /**
     * 根据人员ID返回其所有现任职关系信息
     * 
     * @param personId
     *            人员id
     * @return 人员所有现任职信息列表
     */
    public static List<Map<String, Object>> listEmpposorgrels(Long personId) {
        // This overload and the next both call the remote method listEmpposorgrels. They differ
        // only in the arguments sent: one Long here, versus a String and a list there.
        return (List<Map<String, Object>>)DispatchServiceHelper.invokeBizService("hrmp", "hrpi", "IHRPIPersonService",
                "listEmpposorgrels", new Object[] {personId});
    }

    /**
     * 根据人员ID返回人员最新的任职关系信息
     * 
     * @param postType
     *            HRPIEmpPosOrgRelConstant.POSTYPE_ALL or POSTYPE_ASGN or POSTYPE_MAIN , default
     *            is POSTYPE_MAIN
     * @param personIds
     * @return 人员的任职关系信息
     */
    public static List<Map<String, Object>> listEmpposorgrels(String postType, List<Long> personIds) {
        // The array keeps postType before personIds, the same order as the Java parameters.
        return (List<Map<String, Object>>)DispatchServiceHelper.invokeBizService("hrmp",
            "hrpi", "IHRPIPersonService", "listEmpposorgrels", new Object[] {postType, personIds});
    }

    /**
     * [查询人员的所有个人信息Id，（不含已删除的）]
     * 
     * @param isAll
     *            是否查询全部
     * @return
     */
    public static List<Map<String, Long>> listPersonModelIds(Long personId, Boolean isAll) {
        // isAll is a boxed Boolean and is passed as is, so a null reaches the service rather than
        // being turned into false.
        return (List<Map<String, Long>>)DispatchServiceHelper.invokeBizService("hrmp", "hrpi",
            "IHRPIPersonService", "listPersonModelIds", new Object[] {personId, isAll});
    }

    /**
     * [根据组织和岗位类型，返回每个组织Id下成员的userId列表，如果传null返回所有组织成员]
     *
     * @param posType
     *            访问员工任职的类型，HRPIEmpPosOrgRelConstant.POSTYPE_MAIN
     *            HRPIEmpPosOrgRelConstant.POSTYPE_ASGN HRPIEmpPosOrgRelConstant.POSTYPE_ALL
     * @param orgIds
     *            行政组织Id列表
     * @param includeSubOrg
     *            是否包含下级组织
     * 
     * @return map<adminOrgId,List<userId>>
     */
    public static Map<Long, Set<Long>> getAllUsersOfOrg(String posType, List<Long> orgIds,
        boolean includeSubOrg) {
        // includeSubOrg is autoboxed to Boolean when placed in the Object array. The reply is
        // cast, unchecked, to a map from Long to a set of Long.
        return (Map<Long, Set<Long>>)DispatchServiceHelper.invokeBizService("hrmp", "hrpi",
            "IHRPIPersonService", "getAllUsersOfOrg", new Object[] {posType, orgIds, includeSubOrg});
    }

    /**
     * [根据组织团队和岗位类型，返回每个组织团队下成员的userId列表，如果传null返回所有组织成员]
     * 
     * @param posType
     *            访问员工任职的类型，HRPIEmpPosOrgRelConstant.POSTYPE_MAIN
     *            HRPIEmpPosOrgRelConstant.POSTYPE_ASGN HRPIEmpPosOrgRelConstant.POSTYPE_ALL
     * 
     * @param orgteamIds
     *            组织团队Id列表
     * @param includeSubOrg
     *            是否包含下级组织
     * @return map<adminOrgId,List<userId>>
     */
    public static Map<Long, Set<Long>> getAllUsersOfOrgteam(String posType, List<Long> orgteamIds,
        boolean includeSubOrg) {
        // Same call shape as getAllUsersOfOrg, but the ids are org team ids and the remote method
        // name differs.
        return (Map<Long, Set<Long>>)DispatchServiceHelper.invokeBizService("hrmp", "hrpi",
            "IHRPIPersonService", "getAllUsersOfOrgteam", new Object[] {posType, orgteamIds, includeSubOrg});
    }

    /**
     * [根据岗位和岗位类型，返回每个岗位下成员的userId列表，如果传null返回所有岗位成员]
     * 
     * @param posType
     *            访问员工任职的类型，HRPIEmpPosOrgRelConstant.POSTYPE_MAIN
     *            HRPIEmpPosOrgRelConstant.POSTYPE_ASGN HRPIEmpPosOrgRelConstant.POSTYPE_ALL
     * @param positionIds
     *            岗位Id列表
     * @return map<adminOrgId,List<userId>>
     */
    public static Map<Long, Set<Long>> getAllUsersOfPosition(String posType, List<Long> positionIds) {
        // Takes no subordinate flag, so only posType and the position ids are sent, in that order.
        return (Map<Long, Set<Long>>)DispatchServiceHelper.invokeBizService("hrmp", "hrpi",
            "IHRPIPersonService", "getAllUsersOfPosition", new Object[] {posType, positionIds});
    }

    /**
     * [根据工作角色和岗位类型，返回每个工作角色下成员的userId列表，如果传null返回所有工作角色成员]
     * 
     * @param posType
     *            访问员工任职的类型，HRPIEmpPosOrgRelConstant.POSTYPE_MAIN
     *            HRPIEmpPosOrgRelConstant.POSTYPE_ASGN HRPIEmpPosOrgRelConstant.POSTYPE_ALL
     * @param dutyworkrolesIds
     *            工作角色Id列表
     * @return map<adminOrgId,List<userId>>
     */
    public static Map<Long, Set<Long>> getAllUsersOfDutyworkroles(String posType, List<Long> dutyworkrolesIds) {
        // Sends posType and the duty work role ids in that order and gets back the same map shape
        // as the other getAllUsersOf methods.
        return (Map<Long, Set<Long>>)DispatchServiceHelper.invokeBizService("hrmp", "hrpi",
            "IHRPIPersonService", "getAllUsersOfDutyworkroles", new Object[] {posType, dutyworkrolesIds});
    }

    /**
     * [根据行政组织Id，判断人员是否属于行政组织的成员]
     *
     * @param personId
     *            人员id
     * @param orgId
     *            行政组织id
     * @param checkSubOrg
     *            是否包含下级组织
     * @return true:属于，false:不属于
     */
    public static boolean isBelongOrg(Long personId, Long orgId, boolean checkSubOrg) {
        // The reply is cast to Boolean and then unboxed to the primitive return type, so a null
        // reply throws NullPointerException rather than returning false.
        return (Boolean)DispatchServiceHelper.invokeBizService("hrmp", "hrpi", "IHRPIPersonService", "isBelongOrg",
            new Object[] {personId, orgId, checkSubOrg});
    }

    /**
     * 根据岗位Id，判断人员是否是岗位的任职(主任职)
     *
     * @param personId
     *            人员id
     * @param positionId
     *            岗位id
     * @return true:属于，false:不属于
     */
    public static boolean isBelongPosition(Long personId, Long positionId) {
        // Same unboxing rule as isBelongOrg: a null reply ends in NullPointerException.
        return (Boolean)DispatchServiceHelper.invokeBizService("hrmp", "hrpi", "IHRPIPersonService",
            "isBelongPosition", new Object[] {personId, positionId});
    }

    /**
     * [查询人员的附件信息]
     *
     * @param personId
     *            人员id
     * @param attachEntityName
     *            附件实体
     * @return
     */
    public static List<Map<String, Object>> listPersonAttachs(Long personId, String attachEntityName) {
        // Single-person attachment query; attachEntityName selects the attachment entity and is
        // sent after the person id.
        return (List<Map<String, Object>>)DispatchServiceHelper.invokeBizService("hrmp", "hrpi",
            "IHRPIPersonService", "listPersonAttachs", new Object[] {personId, attachEntityName});
    }

    /**
     * [批量查询人员的附件信息]
     *
     * @param personIds
     *            人员id列表
     * @param qFilter
     *            自定义过滤条件 可以扩展包括：createTime/createUser...
     * @param attachEntityName
     *            附件实体
     * 
     * @return
     */
    public static List<Map<String, Object>> listBatchPersonAttachs(List<Long> personIds, QFilter qFilter,
        String attachEntityName) {
        // The QFilter object itself is sent as an argument alongside the ids and the entity name,
        // in that order.
        return (List<Map<String, Object>>)DispatchServiceHelper.invokeBizService("hrmp",
            "hrpi", "IHRPIPersonService", "listBatchPersonAttachs", new Object[] {personIds, qFilter, attachEntityName});
    }

    /**
     * [批量查询人员的指定属性的附件信息]
     * 
     * @param personIds
     *            人员id列表
     * @param selectProps
     *            指定属性列表 支持的类型
     *            HRPIAttachConstant.FILESTATUS/HRPIAttachConstant.FILETYPE/HRPIAttachConstant.VALIDITY/
     *            /HRPIAttachConstant.ATTACHINFO/HRPIAttachConstant.ATTACHIDENTITY
     * @param qFilter
     *            自定义过滤条件 可以扩展包括：createTime/createUser...
     * @param attachEntityName
     *            附件实体
     * 
     * @return
     */
    public static List<Map<String, Object>> listBatchPropPersonAttachs(List<Long> personIds, String selectProps,
        QFilter qFilter, String attachEntityName) {
        // selectProps is one String, not a list, and is sent as given, followed by the filter and
        // the entity name.
        return (List<Map<String, Object>>)DispatchServiceHelper.invokeBizService("hrmp",
            "hrpi", "IHRPIPersonService", "listBatchPropPersonAttachs",
            new Object[] {personIds, selectProps, qFilter, attachEntityName});
    }

    /**
     * [检查人员存在性]
     *
     * @param checkList
     *            检查列表 参数列表对象：Map<String,Object>()
     *            参数：checkInfoList--检查身份信息列表 personNumber--员工工号
     *            idNumber--身份证号/固定证件号 BoId--自然人id
     *            参数：检查方式 参数：checkProp--检查人员哪一个/几个属性:HRPIPerPsonCheckConstant.PERSONNUMBER\IDENTIFY\BOID
     *            参数：返回类型 参数：returnProp--查询返回结果是否内置bo、识别信息等:
     *            HRPIPerPsonCheckConstant.RETURNBO\RETURNIDENTIFY\RETURNINFO\RETURNBOID \NULL为都返回
     *            返回：id--自然人id
     *            返回：status--人员状态
     *            返回：number--工号
     *            返回：idType--证件类型 &证件号码
     *            &证件号码 返回：person--自然人bo
     *            返回：identify--识别信息bo
     * @return
     */
    public static List<Map<String, Object>> checkPerson(List<Map<String, Object>> checkList) {
        // Each map in checkList is one check request, and the whole list goes out in a single call
        // with the replies returned as a list of maps.
        return (List<Map<String, Object>>)DispatchServiceHelper.invokeBizService("hrmp",
            "hrpi", "IHRPIPersonService", "checkPerson", new Object[] {checkList});
    }

    /**
     * 根据行政组织ids获取全量人员
     * 
     * @param adminOrgIds，目标组织ids
     * @param queryDate，查询日期
     * @return
     */
    public static List<Map<String, Object>> getPersonByOrgs(List<Long> adminOrgIds, Date queryDate) {
        // queryDate is sent as the caller's java.util.Date, null included, after the org id list.
        return (List<Map<String, Object>>)DispatchServiceHelper.invokeBizService("hrmp", "hrpi", "IHRPIPersonService",
                "getPersonByOrgs", new Object[] {adminOrgIds, queryDate});
    }

    /**
     * 根据组织团队orgteamIds获取全量人员
     * 
     * @param orgteamIds，目标组织团队ids
     * @param queryDate，查询日期
     * @return
     */
    public static List<Map<String, Object>> getPersonByOrgteams(List<Long> orgteamIds, Date queryDate) {
        // Team counterpart of getPersonByOrgs, with the same argument order and reply type.
        return (List<Map<String, Object>>)DispatchServiceHelper.invokeBizService("hrmp", "hrpi", "IHRPIPersonService",
                "getPersonByOrgteams", new Object[] {orgteamIds, queryDate});
    }

    /**
     * 根据组织获取当前在职的人员
     * 
     * @param adminOrgId
     * @return
     */
    public static Map<String, Object> getActivePersonByOrg(Long adminOrgId) {
        // Takes a single org id and returns one map, not a list.
        return (Map<String, Object>)DispatchServiceHelper.invokeBizService("hrmp", "hrpi", "IHRPIPersonService",
                        "getActivePersonByOrg", new Object[] {adminOrgId});
    }

    /**
     * 根据组织团队获取当前在职的人员
     * 
     * @param orgteamId
     * @return
     */
    public static Map<String, Object> getActivePersonByOrgteam(Long orgteamId) {
        // Team counterpart of getActivePersonByOrg, also returning one map for the single id.
        return (Map<String, Object>)DispatchServiceHelper.invokeBizService("hrmp", "hrpi", "IHRPIPersonService",
                        "getActivePersonByOrgteam", new Object[] {orgteamId});
    }

    /**
     * 根据传入的单据数据批量更新单据上的人员字段的相关信息
     *
     * @param updateList 待更新单据信息
     * @return 数据校验结果
     */
    public static Map<String, Object> updateLaborRelRecord(List<Map<String, Object>> updateList) {
        // The whole list of records to update is sent in one call, and the single map reply is
        // returned unchanged.
        return (Map<String, Object>)DispatchServiceHelper.invokeBizService("hrmp", "hrpi", "IHRPIPersonService",
                        "updateLaborRelRecord", new Object[] {updateList});
    }

    /**
     * 根据行政组织ids获取人员/在岗人员数量和负责人信息
     * @param adminOrgIds，目标组织ids
     * @param queryDate，查询日期
     * @return
     */
    public static List<Map<String,Object>> getPersonCountAndChargeInfo(List<Long> adminOrgIds, Date queryDate) {
        // Shares its argument list and reply type with getPersonChargeInfo below; the two calls
        // differ only in the remote method name.
        return (List<Map<String, Object>>)DispatchServiceHelper.invokeBizService("hrmp", "hrpi", "IHRPIPersonService",
                "getPersonCountAndChargeInfo", new Object[] {adminOrgIds, queryDate});
    }

    /**
     * 根据行政组织ids获取负责人信息
     * @param adminOrgIds，目标组织ids
     * @param queryDate，查询日期
     * @return
     */
    public static List<Map<String,Object>> getPersonChargeInfo(List<Long> adminOrgIds, Date queryDate) {
        return (List<Map<String, Object>>)DispatchServiceHelper.invokeBizService("hrmp", "hrpi", "IHRPIPersonService",
                "getPersonChargeInfo", new Object[] {adminOrgIds, queryDate});
    }

    /**
     * [检查人员存在性]
     *
     * @param checkList
     *            检查列表 参数列表对象：Map<String,Object>()
     *            参数：checkInfoList--检查身份信息列表 personNumber--员工工号
     *            idNumber--身份证号/固定证件号 BoId--自然人id
     *            参数：检查方式 参数：checkProp--检查人员哪一个/几个属性:HRPIPerPsonCheckConstant.PERSONNUMBER\IDENTIFY\BOID
     *            参数：返回类型 参数：returnProp--查询返回结果是否内置bo、识别信息等:
     *            HRPIPerPsonCheckConstant.RETURNBO\RETURNIDENTIFY\RETURNINFO\RETURNBOID \NULL为都返回
     *            参数：checkType----0:兼容模式，返回所有的结果 1：筛选在职模式 2：筛选离职模式
     *            返回：id--自然人id
     *            返回：status--人员状态
     *            返回：number--工号
     *            返回：idType--证件类型 &证件号码
     *            &证件号码 返回：person--自然人bo
     *            返回：identify--识别信息bo
     * @param queryType 检查模式:0:兼容模式，返回所有的结果 1：筛选在职模式 2：筛选离职模式
     * @return
     */
    public static List<Map<String, Object>> checkPersonByOpt(List<Map<String, Object>> checkList, String queryType) {
        // queryType is a String code passed untouched after checkList; this extra argument is the
        // only difference from checkPerson.
        return (List<Map<String, Object>>)DispatchServiceHelper.invokeBizService("hrmp",
                "hrpi", "IHRPIPersonService", "checkPersonByOpt", new Object[] {checkList, queryType});
    }

    /**
     * 插件专用，给定人员信息，返回人员user_id
     */
    public static Map<String, Object> getUserIdByPersonInfo(Map<String, List<Long>> idMaps) {
        // The whole map of id lists is sent as one argument, and one map comes back.
        return (Map<String, Object>)DispatchServiceHelper.invokeBizService("hrmp", "hrpi", "IHRPIPersonService",
                "getUserIdByPersonInfo", new Object[] {idMaps});
    }

    /**
     * 根据用户ID返回对应人员的模型ID信息
     *
     * @return 人员模型ID信息
     */
    public static Map<String, Object> getPersonModelIdByUserId(Long userId) {
        // Looks up by a user id rather than a person id, and the reply is a single map.
        return (Map<String, Object>)DispatchServiceHelper.invokeBizService("hrmp", "hrpi", "IHRPIPersonService",
                        "getPersonModelIdByUserId", new Object[] {userId});
    }

    /**
     * [批量查询人员的指定属性的附件信息]
     *
     * @param personIds
     *            人员id列表
     * @param selectProps
     *            指定属性列表 支持的类型
     *            HRPIAttachConstant.FILESTATUS/HRPIAttachConstant.FILETYPE/HRPIAttachConstant.VALIDITY/
     *            /HRPIAttachConstant.ATTACHINFO/HRPIAttachConstant.ATTACHIDENTITY
     * @param qFilter
     *            自定义过滤条件 可以扩展包括：createTime/createUser...
     * @param attachEntityName
     *            附件实体
     *
     * @return
     */
    public static List<Map<String, Object>> listBatchPropHisPersonAttachs(List<Long> personIds, String selectProps,
                                                                          QFilter qFilter, String attachEntityName) {
        // Same arguments and order as listBatchPropPersonAttachs, but sent to the remote method
        // listBatchPropHisPersonAttachs.
        return (List<Map<String, Object>>)DispatchServiceHelper.invokeBizService("hrmp",
                "hrpi", "IHRPIPersonService", "listBatchPropHisPersonAttachs",
                new Object[] {personIds, selectProps, qFilter, attachEntityName});
    }

    /**
     * Sends the list of user ids in one call and gets back one map for all of them, not one map
     * per id.
     */
    public static Map<String, Object> queryPersonInfoByUserIds(List<Long> userIds) {
        return (Map<String, Object>)DispatchServiceHelper.invokeBizService("hrmp", "hrpi", "IHRPIPersonService",
                        "queryPersonInfoByUserIds", new Object[] {userIds});
    }

    /**
     * [查询人员的个人信息列表]
     * @param personIds 人员id集合
     * @return
     */
    public static List<Map<String, Object>> listPersonInfos(List<Long> personIds){
        // One call covers all personIds, and the reply is cast to a list of maps without checking
        // the map contents.
        return (List<Map<String, Object>>)DispatchServiceHelper.invokeBizService("hrmp", "hrpi", "IHRPIPersonService",
                        "listPersonInfos", new Object[] {personIds});
    }

    /**
     * The reply is cast to the platform type DynamicObjectCollection, so a reply of any other type
     * throws ClassCastException at the cast.
     */
    public static DynamicObjectCollection saveTempAttachments(String formId, Object pkId, String appid, Map<String, Object> att) {
        return  (DynamicObjectCollection)DispatchServiceHelper.invokeBizService("hrmp", "hrpi", "IHRPIPersonService", "saveTempAttachments", new Object[]{formId, pkId, appid, att});
    }

    /**
     * pkId and fileUid are typed Object and passed as is, so no argument type is checked before
     * the call.
     */
    public static void removeTempAttachments(String formId, Object pkId, Object fileUid) {
         // The service reply is discarded, so only exceptions thrown by the call reach the caller.
         DispatchServiceHelper.invokeBizService("hrmp", "hrpi", "IHRPIPersonService", "removeTempAttachments", new Object[]{formId, pkId, fileUid});
    }
    /**
     * Each map value is a whole DynamicObjectCollection, and the map is sent as the single
     * argument.
     */
    public static Map<String, Object> saveOrUpdateInfo(Map<String, DynamicObjectCollection> attachMap) {
        return (Map<String, Object>)DispatchServiceHelper.invokeBizService("hrmp", "hrpi", "IHRPIPersonService",
                        "saveOrUpdateInfo", new Object[]{attachMap});

    }

    /**
     * 同步人员信息到系统用户
     *
     * @param userList 待同步的用户信息列表
     * @return 同步结果
     */
    public static Map<String, Object> syncPersonToSysUer(List<Map<String, Object>> userList) {

        // Dispatch is by the string syncPersonToSysUer, so that string must stay exactly as
        // spelled to reach the same service method.
        return  (Map<String, Object>)DispatchServiceHelper.invokeBizService("hrmp", "hrpi", "IHRPIPersonService", "syncPersonToSysUer", new Object[]{userList});

    }
}
