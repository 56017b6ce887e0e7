package kd.hr.hbp.bussiness.cert;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.bussiness.cert.biz.HRCertCalculatorFactory;
import kd.hr.hbp.bussiness.cert.model.HRCertGroup;

/**
 * hr人力云证书（授权）管理组件helper三方插件接口
 *
 */
public final class HRCertCommonHelper {

    private static final Log logger = LogFactory.getLog(HRCertCommonHelper.class);

    /**
     * 获取证书组的授权总数
     *
     * @param bizAppID：证书业务标识
     * @param bizObjID：证书业务对象
     * @return ：证书总数
     */
    public static int getTotalCount(String bizAppID, String bizObjID) {
        return HRCertManager.getTotalCount(bizAppID, bizObjID);
    }

    /**
     * 获取证书组的授权已占用数
     *
     * @param bizAppID ：证书业务标识
     * @param bizObjID ：证书业务对象
     * @return ：证书已占用数
     */
    public static int getUsedCount(String bizAppID, String bizObjID) {
        return HRCertManager.getUsedCount(bizAppID, bizObjID);
    }

    /**
     * 获取证书组的授权购买数量
     *
     * @param bizAppID：证书业务标识
     * @param bizObjID：证书业务对象
     * @return ：证书购买个数
     */
    public static int getPurchaseCount(String bizAppID, String bizObjID) {
        return HRCertManager.getPurchaseCount(bizAppID, bizObjID);
    }

    /**
     * 获取证书组的授权可用数（=总数-已用数，不小于0）
     *
     * @param bizAppID ：证书业务标识
     * @param bizObjID ：证书业务对象
     * @return ：证书可用数
     */
    public static int getUsableCount(String bizAppID, String bizObjID) {
        // The group-based overloads below do the same calculation; this method only resolves the
        // group first.
        String groupId = HRCertUtils.getGroupIdByBizObjID(bizAppID, bizObjID);
        int totalCount = getTotalCount(groupId);
        int usedCount = getUsedCount(groupId);
        // The result is never negative. For example, a total of 10 with 12 in use gives 0, not -2.
        int num = totalCount - usedCount;
        if (num > 0) {
            return num;
        }
        return 0;
    }

    /**
     * 校验授权组是否满足要求，至少可以新增1授权
     *
     * @param bizAppID：证书业务标识
     * @param bizObjID：证书业务对象
     * @return ：校验结果Map
     */
    public static Map<String, String> verifyCertCount(String bizAppID, String bizObjID) {
        return HRCertManager.verifyCertCount(bizAppID, bizObjID);
    }

    /**
     * 校验授权组是否满足要求，至少可以新增/删除num个授权
     *
     * @param bizAppID：证书业务标识
     * @param bizObjID：证书业务对象
     * @param num：需要新增/删除授权数，大于0，为新增授权数；小于0，为删除授权数，为0，即为不使用授权数。
     * @return ：校验结果Map
     */
    public static Map<String, String> verifyCertCount(String bizAppID, String bizObjID, int num) {
        return HRCertManager.verifyCertCount(bizAppID, bizObjID, num);
    }

    /**
     * 更新授权组（证书组）的占用数
     *
     * @param bizAppID：证书业务标识
     * @param bizObjID：证书业务对象
     * @param num：需要新增/删除授权数，大于0，为新增授权数；小于0，为删除授权数，为0，即为不使用授权数。
     * @return ：更新结果Map
     */
    public static Map<String, String> updateUsedCertCount(String bizAppID, String bizObjID, int num) {
        return HRCertManager.updateUsedCertCount(bizAppID, bizObjID, num);
    }

    ////// 基于授权组相关方法

    /**
     * 获取证书组的授权总数
     *
     * @param groupId：证书组ID
     * @return ：证书总数
     */
    public static int getTotalCount(String groupId) {
        return HRCertManager.getTotalCount(groupId);
    }

    /**
     * 获取证书组的授权购买数量
     *
     * @param groupId：证书组ID
     * @return ：证书购买个数
     */
    public static int getPurchaseCount(String groupId) {
        int num = HRCertManager.getPurchaseCount(groupId);
        return num;
    }

    /**
     * 获取证书组的授权可用数（=总数-已用数，不小于0）
     *
     * @param groupId ：证书组ID
     * @return ：证书可用数
     */
    public static int getUsableCount(String groupId) {
        int totalCount = getTotalCount(groupId);
        int usedCount = getUsedCount(groupId);
        // The result is clamped at 0 in the same way, so over-use never shows as negative
        // availability.
        int num = totalCount - usedCount;
        if (num > 0) {
            return num;
        }
        return 0;
    }

    /**
     * 获取证书组的授权已占用数
     *
     * @param groupId：证书组ID
     * @return ：证书已占用数
     */
    public static int getUsedCount(String groupId) {
        return HRCertManager.getUsedCount(groupId);
    }

    /**
     * 校验授权组是否满足要求，至少可以新增/删除num个授权
     *
     * @param groupId：证书组Id
     * @param num：需要新增/删除授权数，大于0，为新增授权数；小于0，为删除授权数，为0，即为不使用授权数。
     * @return ：校验结果Map
     */

    public static Map<String, String> verifyCertCount(String groupId, int num) {
        return HRCertManager.verifyCertCount(groupId, num);
    }

    /**
     * 更新授权组（证书组）的占用数
     *
     * @param groupId：证书组Id
     * @param num：需要新增/删除授权数，大于0，为新增授权数；小于0，为删除授权数，为0，即为不使用授权数。
     * @return ：更新结果Map
     */
    public static Map<String, String> updateUsedCertCount(String groupId, int num) {
        return HRCertManager.updateUsedCertCount(groupId, num);
    }

    /**
     * 校验证书是否允许新增一个证书
     *
     * @param groupId：证书组Id
     * @return ：校验结果Map
     */
    public static Map<String, String> verifyCertCount(String groupId) {
        return HRCertManager.verifyCertCount(groupId);
    }

    /**
     * 获取所有的证书组信息，单个证书组出错时记录日志并跳过
     */
    public static List<HRCertGroup> getHRCertGroupList() {
        List<HRCertGroup> groupList = new ArrayList<>(10);
        for (String groupId : HRCertConstant.GROUP_ID_SET) {
            // A group that fails is logged and left out, so the returned list can be shorter than
            // the group set.
            try {
                HRCertGroup group = new HRCertGroup();
                group.setGroupId(groupId);
                group.setGroupName(HRCertUtils.getGroupName(groupId));
                // The used count is calculated fresh by the group's calculator rather than read
                // from the cache, and the total is the purchase count.
                group.setUsedNumber(HRCertCalculatorFactory.getInstance(groupId).calculateUsedCertCount(groupId));
                group.setTotalNumber(getPurchaseCount(groupId));
                groupList.add(group);
            } catch (Exception exp) {
                logger.error("create cert group info error: groupid=" + groupId);
            }
        }
        return groupList;
    }

    /**
     * 获取证书组Id
     *
     * @param bizAppID：      业务应用标识
     * @param bizObjID：      业务应用对象
     * @return 证书组Id
     */
    public static String getGroupIdByBizObjID(String bizAppID, String bizObjID) {
        return HRCertUtils.getGroupIdByBizObjID(bizAppID, bizObjID);
    }

    /**
     * 根据业务标识，获取对应的证书组Id集合
     *
     * @param bizAppID：      业务应用标识
     * @param bizObjID：      业务应用对象
     * @return 证书组Id集合
     */
    public static Set<Long> getGroupIdSetByBizObjID(String bizAppID, String bizObjID) {
        return HRCertUtils.getGroupIdSetByBizObjID(bizAppID, bizObjID);
    }

    /**
     * 获取具体数据
     *
     * @param groupId：当前授权组Id
     * @param filter：过滤器
     * @param start：开始索引
     * @param limit：拉取数量
     * @return DynamicObjectCollection
     */
    public static DynamicObjectCollection getData(String groupId, List<QFilter> filter, int start, int limit) {
        return HRCertCalculatorFactory.getInstance(groupId).getData(groupId, filter, start, limit);
    }

    /**
     * 基于业务方自己的过滤条件，获取业务自己分组下实际授权总数
     *
     * @param groupId：当前授权组Id
     * @param filter：过滤器
     * @return 真正的授权占用数
     */
    public static int getRealCount(String groupId, List<QFilter> filter) {
        return HRCertCalculatorFactory.getInstance(groupId).getRealCount(groupId, filter);
    }

    /**
     * 获取授权组名称
     *
     * @param groupId：当前授权组Id
     * @return 组名
     */
    public static String getGroupName(String groupId) {
        return HRCertUtils.getGroupName(groupId);
    }

    /**
     * 更新授权分配表中的用到的数据
     *
     * @param groupId：当前授权组Id
     * @return 更新结果
     */
    public static Map<String, Object> updateBizAssignData(String groupId) {
        return HRCertCalculatorFactory.getInstance(groupId).updateBizAssignData(groupId);
    }

    /**
     * 清除缓存中的授权信息，并检查同步授权信息的线程
     */
    public static void clearCache() {
        // The cache is cleared first, so that the sync thread being checked next recalculates
        // counts instead of reading stale entries.
        HRCertManager.clearCache();
        HRCertManager.checkSyncCertInfoThread();
    }

}
