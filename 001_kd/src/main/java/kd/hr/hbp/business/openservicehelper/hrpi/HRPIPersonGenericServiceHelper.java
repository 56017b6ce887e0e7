package kd.hr.hbp.business.openservicehelper.hrpi;

import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.sdk.annotation.SdkService;

/**
 * 人员通用服务
 */
@ExcludeFromJacocoGeneratedReport
@SdkService(name = "人员通用服务")
public class HRPIPersonGenericServiceHelper {

    /**
     * 批量保存数据
     * 
     * @param paramMap
     *            保存参数
     *            {
     *            "ids" : "要保存的数据id集合，byid",
     *            "numbers" : "要保存的实体number，byNumber",
     *            - 所有数据id和实体number必须对应
     *            - 相同id和实体number不会同时存在
     *            - 数据id与实体number构成唯一实体数据
     *            "entityName" : "实体number",  - 构建事务用
     *            "tranId" : "事务id", - 保持事务id应当由调用端构建。
     *            "ignorePerson" : "是否忽略HRPI的裁剪，true-不过滤,false-过滤" - optional，默认值 false
     *            - 注意不能与 IgnoreTerm 冲突
     *            "ignoreTerm" : "是否完全忽略人员组织相关生效日过滤，true-不过滤,false-过滤" - optional，默认值false
     *            - 注意不能与 IgnorePerson 冲突
     *            }
     * @return 保存结果.
     *         -errorInfo: 保存时的整体异常
     *         -success : 总体数据是否保存成功
     *         -successed:成功保存的数据集合
     *         -failed: 保存失败的数据集合 检测结果结构，包含成功和失败的数据列表
     */
    public static Map<String, Object> saveBatch(Map<String, Object> paramMap) {
        // No key of paramMap is checked or defaulted here, including tranId, ignorePerson and
        // ignoreTerm. The map is sent as the single argument, and the reply is cast to a map
        // without being inspected.
        return (Map<String, Object>)DispatchServiceHelper.invokeBizService("hrmp", "hrpi",
            "IHRPIPersonGenericService", "saveBatch", new Object[] {paramMap});
    }

    /**
     * 批量校验数据
     *
     * @param paramMap
     *            校验参数
     *            {
     *            "ids" : "要检测的数据id集合，byid",
     *            "numbers" : "要检测的实体number，byNumber",
     *            - 所有数据id和实体number必须对应
     *            - 相同id和实体number不会同时存在
     *            - 数据id与实体number构成唯一实体数据
     *            "entityName" : "实体number",
     *            "groupId" : "前端存储多次的事务id",
     *            "checkRules" : [ HRPIDataCheckConst.XX] 检测项
     *            }
     * @return 校验结果.
     *         -errorInfo: 保存时的整体异常
     *         -success : 总体数据是否正确
     *         -successed:成功保存的数据集合
     *         -failed: 保存失败的数据集合
     */
    public static Map<String, Object> validate(Map<String, Object> paramMap) {
        // This has the same dispatch shape as saveBatch but targets validate. checkRules and
        // groupId reach the remote method exactly as the caller put them into the map.
        return (Map<String, Object>)DispatchServiceHelper.invokeBizService("hrmp", "hrpi",
            "IHRPIPersonGenericService", "validate", new Object[] {paramMap});
    }
}
