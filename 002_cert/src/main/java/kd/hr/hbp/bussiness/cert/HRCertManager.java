/*
 * Tracks, for each licence group, how many licences were purchased, how many may be used beyond
 * that and how many are in use, and judges whether more use is allowed. The overloads that take
 * bizAppID and bizObjID resolve a group id and pass it to the groupId versions. verifyCertCount
 * combines these figures into a string map with an infoType, and updateUsedCertCount runs that
 * check before adding to the cached used count. Used counts come from the cache, then the
 * database, then a live calculation, guided by per-account flags that synchronizeCertInfo sets or
 * clears after each resync.
 */
package kd.hr.hbp.bussiness.cert;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.bussiness.cert.biz.HRCertCalculatorFactory;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Only static members; all state lives in the static maps below, so it is shared by every request
 * handled in the process.
 */
final class HRCertManager {

    private static final Log logger = LogFactory.getLog(HRCertManager.class);

    // 用于控制并发更新同一租户同一分组已占用数
    private static final String CERT_USED_COUNT_UPDATE_LOCK = "hbss/datalock/count";
    // 控制严格（粒度更细）校验并发的阈值，如果可用剩余数小于等于此值，则使用细粒度锁
    private static final int CERT_VERIFY_RIGOROUS_THRESHOLD = 200;

    //线程多久（分钟）启动一次
    private static final int CERT_THREAD_CIRCLE_TIME = 10;
    // 同步许可校验缓存数据定时任务
    private static final Map<String, String> syncCertInfoThreadRecMap = new ConcurrentHashMap<>(16);
    // 优先实时计算记录缓存
    private static final Map<String, Boolean> queryByRealTimeMap = new ConcurrentHashMap<>(16);

    /**
     * Passed to HRCertUtils.isAllowedClassName by updateUsedCertCount and clearCache, the two
     * entry points here that write to the caches.
     */
    private static final Set<String> allowedClassNameSet = Sets.newHashSet(
            "kd.hr.hbp.bussiness.cert.HRCertManager",
            "kd.hr.hbp.bussiness.cert.HRCertCommonHelper",
            "kd.hr.hbp.bussiness.cert.HRUsedCertNumWarnDataSource");

    /**
     * Resolves the group of a business object and checks it with nothing added, since the groupId
     * overload passes num 0.
     */
    static Map<String, String> verifyCertCount(String bizAppID, String bizObjID) {
        String groupId = HRCertUtils.getGroupIdByBizObjID(bizAppID, bizObjID);
        return verifyCertCount(groupId);
    }

    /**
     * num is the extra usage being tested against the limits; the cache is not changed.
     */
    static Map<String, String> verifyCertCount(String bizAppID, String bizObjID, int num) {
        String groupId = HRCertUtils.getGroupIdByBizObjID(bizAppID, bizObjID);
        return verifyCertCount(groupId, num);
    }

    /**
     * Unlike the verify overloads, this one writes the increased used count to the cache.
     */
    static Map<String, String> updateUsedCertCount(String bizAppID, String bizObjID, int num) {
        String groupId = HRCertUtils.getGroupIdByBizObjID(bizAppID, bizObjID);
        return updateUsedCertCount(groupId, num);
    }

    static int getPurchaseCount(String bizAppID, String bizObjID) {
        String groupId = HRCertUtils.getGroupIdByBizObjID(bizAppID, bizObjID);
        return getPurchaseCount(groupId);
    }

    static int getTotalCount(String bizAppID, String bizObjID) {
        String groupId = HRCertUtils.getGroupIdByBizObjID(bizAppID, bizObjID);
        return getTotalCount(groupId);
    }

    static int getUsedCount(String bizAppID, String bizObjID) {
        String groupId = HRCertUtils.getGroupIdByBizObjID(bizAppID, bizObjID);
        return getUsedCount(groupId);
    }

    /**
     * Purchase count read from the cache; the total, warning and over-percentage figures are all
     * derived from it.
     */
    static int getPurchaseCount(String groupId) {
        return HRCertCacheManager.getPurchaseCount(groupId);
    }

    /**
     * Purchase count plus over-percentage allowance, e.g. 200 purchased with a 15% allowance gives
     * 230.
     */
    static int getTotalCount(String groupId) {
        int purchaseCount = getPurchaseCount(groupId);
        return getTotalCountIncludedOverPct(groupId, purchaseCount);
    }

    /**
     * checkUpdateCertInfoTableResult treats an empty map from this call as a database with no
     * results.
     */
    static Map<String, String> getCurrentCertCountFromDB() {
        return HRCertDBUtils.getCurrentCertCountFromDB();
    }

    /**
     * Looks in the cache first; a negative cached value means there is no valid entry, and the
     * fallbacks below run.
     */
    static int getUsedCount(String groupId) {
        // 从缓存中获取groupId的已占用许可数
        int num = HRCertCacheManager.getUsedCertCount(groupId);
        // 缓存中没有有效数据时，从db获取或实时计算
        if (num < 0) {
            // When the last resync did not flag this account and group, the database figure is
            // used for now and a live recalculation is queued to refresh the cache.
            if (!queryByRealTimeMap
                    .containsKey(getRealTimeMapKey(RequestContext.get().getAccountId(), groupId))) {
                // 从db中获取groupId的已占用许可数
                num = HRCertDBUtils.getGroupUsedCountFromDB(groupId);
                logger.info(
                        "kd.hr.hbp.bussiness.cert.HRCertManager.getUsedCount groupId:{},num:{}, query actual used cert count by cert info table!",
                        groupId, num);
                // executeOnce runs under a fixed task name; the lambda captures groupId and writes
                // its result to the cache only, so this caller still returns the database figure.
                ThreadPools.executeOnce("kd.hr.hbp.bussiness.cert.HRCertManager.updateCacheData",
                        () -> {
                            // 从业务对象中计算groupId的已占用许可数
                            int currentUsedCount =
                                    HRCertCalculatorFactory.getInstance(groupId).calculateUsedCertCount(groupId);
                            // 更新计算结果后的数据到缓存
                            HRCertCacheManager.updateUsedCertCount(groupId, currentUsedCount);
                            logger.info(
                                    "kd.hr.hbp.bussiness.cert.HRCertManager.getUsedCount groupId:{},currentUsedCount:{}, query actual used cert count by realtime!",
                                    groupId, currentUsedCount);
                        });
            }
            // Reached when the group is flagged for real-time calculation, or when the database
            // also had no valid value; the count is then calculated synchronously and cached, so
            // the caller waits for it.
            if (num < 0) {
                // 从业务对象中计算groupId的已占用许可数
                num = HRCertCalculatorFactory.getInstance(groupId).calculateUsedCertCount(groupId);
                // 更新计算结果后的数据到缓存
                HRCertCacheManager.updateUsedCertCount(groupId, num);
                logger.info(
                        "kd.hr.hbp.bussiness.cert.HRCertManager.getUsedCount groupId:{},num:{}, query actual used cert count by realtime!",
                        groupId, num);
            }
        }
        //开启定时任务线程
        checkSyncCertInfoThread();
        // checkSyncCertInfoThread runs on every call, cache hits included, so the first used-count
        // query in an HR tenant starts the scheduled resync.
        return num;
    }

    /**
     * A negative num returns a FORBIDDEN map and does not throw. Otherwise the group is checked
     * with num added, and a FORBIDDEN verdict throws KDBizException, so callers receive only the
     * other infoTypes. The returned map holds the increased used count and a detail message
     * rebuilt from it.
     */
    static Map<String, String> updateUsedCertCount(String groupId, int num) {
        HRCertUtils.isAllowedClassName(allowedClassNameSet);
        Map<String, String> resultMap = new HashMap<>();
        if (num < 0) {
            resultMap.put("infoType", HRCertPromptInfoTypeEnum.FORBIDDEN.getName());
            resultMap.put("message",
                    String.format(ResManager.loadKDString("更新许可占用数量为异常数据%s",
                            "HRCertManager_0",
                            "hrmp-hbp-certmanager",
                            new Object[] {}),
                            num));
            return resultMap;
        }
        resultMap = verifyCertCount(groupId, num);
        // 更新前校验结果，如果超限直接抛出异常
        String infoType = resultMap.get("infoType");
        if (infoType.equals(HRCertPromptInfoTypeEnum.FORBIDDEN.getName())) {
            throw new KDBizException(ResManager.loadKDString("许可占用数量已超出购买数量上限，系统功能限制使用，请联系系统管理员补充许可购买数量。",
                    "HRCertManager_4",
                    "hrmp-hbp-certmanager",
                    new Object[] {}));
        }

        // 判断总数与占用数之间的差值是否不大于CERT_VERIFY_RIGOROUS_THRESHOLD，如果是，那么加锁更新
        int totalCount = Integer.parseInt(resultMap.get("totalCount"));
        int usedCertCount = Integer.parseInt(resultMap.get("usedCount"));
        // Example: a total of 230 with 40 used leaves 190, at or below 200, so the distributed
        // lock named by the prefix plus groupId is taken; with 500 left the cache is written
        // without the lock.
        if (totalCount - usedCertCount <= CERT_VERIFY_RIGOROUS_THRESHOLD) {
            long beginTime = System.currentTimeMillis();
            // try-with-resources releases the lock even if the cache write throws; only the
            // increment and the cache write run while it is held.
            try (DLock lock = DLock.create(CERT_USED_COUNT_UPDATE_LOCK + groupId);) {
                lock.lock();
                // 占用数增加
                usedCertCount += num;
                HRCertCacheManager.updateUsedCertCount(groupId, usedCertCount);
            }
            long endTime = System.currentTimeMillis();
            logger.info(
                    "kd.hr.hbp.bussiness.cert.HRCertManager.updateUsedCertCount by fine-grain, cost:"
                            + (endTime - beginTime));
        } else {
            // 占用数增加
            usedCertCount += num;
            HRCertCacheManager.updateUsedCertCount(groupId, usedCertCount);
        }

        // Replaces the used count read by verifyCertCount with the increased value, so the map
        // matches what was written to the cache.
        resultMap.put("usedCount", String.valueOf(usedCertCount));
        String groupName = resultMap.get("groupName");
        String message = String.format(ResManager.loadKDString("许可分组 %1$s，可用许可总数为%2$s，已占用许可数量为%3$s",
                "HRCertManager_1", "hrmp-hbp-certmanager", new Object[] {}),
                groupName, totalCount, usedCertCount);
        resultMap.put("certDetailMessage", message);
        return resultMap;
    }

    /**
     * At most one scheduler is started per process, and only from an HR tenant. A non-empty map
     * marks that one exists, and it is checked again inside the synchronized block so two first
     * callers cannot both start one. Only the first caller's tenant and account are recorded.
     */
    static void checkSyncCertInfoThread() {
        String tenantId = RequestContext.get().getTenantId();
        String accountId = RequestContext.get().getAccountId();
        if (HRCertUtils.isHRTenant() && syncCertInfoThreadRecMap.isEmpty()) {
            synchronized (syncCertInfoThreadRecMap) {
                // 加锁后再次判断，避免重复启动定时任务
                if (!syncCertInfoThreadRecMap.isEmpty()) {
                    return;
                }
                // 设置线程的启动类
                ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
                HRCertCalculateRunnable certCalculateTask = new HRCertCalculateRunnable();
                // The task is wrapped by ThreadLifeCycleManager before it is scheduled; an initial
                // delay of 0 runs it at once, then every CERT_THREAD_CIRCLE_TIME minutes.
                Runnable runnable = ThreadLifeCycleManager.wrapRunnable(certCalculateTask);
                // 执行定时任务，每10分钟执行一次
                scheduler.scheduleAtFixedRate(runnable, 0, CERT_THREAD_CIRCLE_TIME,
                        TimeUnit.MINUTES);
                // 同步许可校验缓存数据线程
                syncCertInfoThreadRecMap.put(tenantId, accountId);
            }
        }
    }

    static Map<String, String> verifyCertCount(String groupId) {
        return verifyCertCount(groupId, 0);
    }

    /**
     * Returns string values under totalCount, usedCount, groupName, certDetailMessage, message,
     * infoType and showMessage. Every limit is compared with usedCount + num, and the detail
     * message shows usedCount without num.
     */
    static Map<String, String> verifyCertCount(String groupId, int num) {

        Map<String, String> resultMap = new HashMap<>(16);

        int purchaseCount = getPurchaseCount(groupId);

        int overPctCount = getOverPctCount(groupId, purchaseCount);

        int totalCount = purchaseCount + overPctCount;

        int usedCount = getUsedCount(groupId);

        int warningCount = getWarningCount(purchaseCount);

        resultMap.put("totalCount", String.valueOf(totalCount));
        resultMap.put("usedCount", String.valueOf(usedCount));
        String groupName = HRCertUtils.getGroupName(groupId);
        resultMap.put("groupName", groupName);
        String certDetailMessage = String.format(
                ResManager.loadKDString("许可分组 %1$s，可用许可总数为%2$s，已占用许可数量为%3$s",
                        "HRCertManager_1",
                        "hrmp-hbp-certmanager",
                        new Object[] {}),
                groupName, totalCount, usedCount);
        resultMap.put("certDetailMessage", certDetailMessage);
        // With an allowance there are four tiers. Example: purchase 100 with 10% gives total 110
        // and warning 90; used+num of 111 is FORBIDDEN, 105 is EXCEED, 92 is WARNING with
        // showMessage false, and 80 is NORMAL.
        if (overPctCount > 0) {
            if (usedCount + num > totalCount) {
                setForbiddenResultMap(resultMap, groupName);
            } else if (usedCount + num > purchaseCount) {
                resultMap.put("message", String.format(
                        ResManager.loadKDString("%1$s许可占用数量已超过购买数量即将达到可使用上限，请联系系统管理员及时补充许可购买数量。",
                                "HRCertManager_8",
                                "hrmp-hbp-certmanager",
                                new Object[] {}),
                        groupName));
                resultMap.put("infoType", HRCertPromptInfoTypeEnum.EXCEED.getName());
                resultMap.put("showMessage", "true");
            } else if (usedCount + num >= warningCount) {
                // 设置预警提示信息
                setWarningResultMap(resultMap, groupName);
                resultMap.put("showMessage", "false");
            } else {
                resultMap.put("message", "normal");
                resultMap.put("infoType", HRCertPromptInfoTypeEnum.NORMAL.getName());
                resultMap.put("showMessage", "false");
            }
        } else if (usedCount + num > purchaseCount) {
            setForbiddenResultMap(resultMap, groupName);
        } else if (usedCount + num >= warningCount) {
            // 设置预警提示信息
            setWarningResultMap(resultMap, groupName);
            resultMap.put("showMessage", "true");
        } else {
            resultMap.put("message", "normal");
            resultMap.put("infoType", HRCertPromptInfoTypeEnum.NORMAL.getName());
            resultMap.put("showMessage", "false");
        }

        return resultMap;
    }

    /**
     * Sets only message and infoType; each caller then sets showMessage, because the two warning
     * branches differ.
     */
    private static void setWarningResultMap(Map<String, String> resultMap, String groupName) {
        resultMap.put("message",
                String.format(ResManager.loadKDString("%1$s许可占用数量即将达到购买数量上限，请联系系统管理员及时补充许可购买数量。",
                        "HRCertManager_6",
                        "hrmp-hbp-certmanager",
                        new Object[] {}), groupName));
        resultMap.put("infoType", HRCertPromptInfoTypeEnum.WARNING.getName());
    }

    /**
     * Unlike the warning helper, this one also sets showMessage to true, which both FORBIDDEN
     * branches need.
     */
    private static void setForbiddenResultMap(Map<String, String> resultMap, String groupName) {
        resultMap.put("message", String.format(
                ResManager.loadKDString("%1$s许可占用数量已超出购买数量上限，系统功能限制使用，请联系系统管理员补充许可购买数量。",
                        "HRCertManager_7",
                        "hrmp-hbp-certmanager",
                        new Object[] {}),
                groupName));
        resultMap.put("infoType", HRCertPromptInfoTypeEnum.FORBIDDEN.getName());
        resultMap.put("showMessage", "true");
    }

    /**
     * The product is truncated toward zero: 95 purchased gives 85.5, returned as 85, and 0
     * purchased gives 0.
     */
    static int getWarningCount(int purchaseCount) {
        BigDecimal purchaseCountDecimal = BigDecimal.valueOf(purchaseCount);
        // 购买数量乘0.9
        return purchaseCountDecimal.multiply(new BigDecimal("0.9")).intValue();
    }

    /**
     * The steps run in a fixed order: counts in the database are recomputed, then the
     * over-percentage figures, then the database is compared with the fresh results to set or
     * clear the real-time flags that getUsedCount reads. The licence-platform update comes last,
     * and any exception it throws is only logged, so the earlier steps stand.
     */
    protected static void synchronizeCertInfo() {
        long beginTime = System.currentTimeMillis();
        // 重新计算各分组的占用数
        Map<String, String> currentGroupMap = HRCertDBUtils.updateCertCountToCertInfoTable();
        // 更新实时超点数
        HRCertPctManager.updateCurrentOverPctCountFromDB();
        // 更新db校验结果
        checkUpdateCertInfoTableResult(currentGroupMap);
        // 尝试更新底座License中的许可登记数量
        try {
            updateBosUsedLicenseCount(currentGroupMap);
        } catch (Exception e) {
            logger.error("kd.hr.hbp.bussiness.cert.HRCertManager.synchronizeCertInfo: updateBosUsedLicenseCount error!");
            logger.error(e);
        }
        long endTime = System.currentTimeMillis();
        logger.info("kd.hr.hbp.bussiness.cert.HRCertManager.synchronizeCertInfo cost:" + (endTime -
                beginTime));
    }

    // 尝试更新底座License中的已分配许可数量
    private static void updateBosUsedLicenseCount(Map<String, String> currentGroupMap) {
        // Values in currentGroupMap are encoded and are decoded first; an empty decoded value is
        // sent as -1. Each group id must parse as a Long, otherwise the exception reaches
        // synchronizeCertInfo and is logged there.
        Map<Long, Integer> groupUsedCountMap = new HashMap<>(16);
        currentGroupMap.forEach((groupId, usedCertCountStr) -> {
            String usedCertCount = HRCertUtils.decode4Cache(usedCertCountStr);
            // 当前groupId对应的已使用数量异常，记为-1
            if (HRStringUtils.isEmpty(usedCertCount)) {
                groupUsedCountMap.put(Long.valueOf(groupId), -1);
            } else {
                groupUsedCountMap.put(Long.valueOf(groupId), Integer.valueOf(usedCertCount));
            }
        });
        LicenseServiceHelper.updateLicGroupAssignCount(groupUsedCountMap);
    }

    /**
     * If the database returns nothing, every freshly computed group is flagged for this account.
     * Otherwise only the groups the database returns are checked, so a group present only in
     * currentGroupMap keeps its previous flag state.
     */
    private static void checkUpdateCertInfoTableResult(Map<String, String> currentGroupMap) {
        Map<String, String> groupDbResultMap = getCurrentCertCountFromDB();
        String accountId = RequestContext.get().getAccountId();
        if (groupDbResultMap.isEmpty()) {
            // db中没有计算结果，说明计算更新出现异常，需实时计算
            currentGroupMap.forEach((groupId, curGroupCountStr) -> {
                Boolean b = queryByRealTimeMap.put(getRealTimeMapKey(accountId, groupId), Boolean.TRUE);
            });
        } else {
            groupDbResultMap.forEach((curGroupId, dbGroupCountStr) -> {
                // Null when the fresh results lack this group; checkUpdatedResultByGroupCount
                // treats that as an error and sets the flag.
                String curGroupCountStr = currentGroupMap.get(curGroupId);
                checkUpdatedResultByGroupCount(accountId, curGroupId, dbGroupCountStr, curGroupCountStr);
            });
        }
    }

    /**
     * Either value missing sets the flag, equal encoded values clear it, and differing values are
     * decoded and judged against a tolerance.
     */
    private static void checkUpdatedResultByGroupCount(String accountId, String curGroupId, String dbGroupCountStr, String curGroupCountStr) {
        // 如果db中没有计算结果或当前计算异常，设置标记log并进行实时计算
        if (HRStringUtils.isEmpty(dbGroupCountStr) || HRStringUtils.isEmpty(curGroupCountStr)) {
            logger.error("kd.hr.hbp.bussiness.cert.HRCertManager.checkUpdatedResultByGroupCount groupId : {} update error! query actual used cert count by real time!", curGroupId);
            queryByRealTimeMap.put(getRealTimeMapKey(accountId, curGroupId), Boolean.TRUE);
        } else {
            // 说明db与当前计算占用数量不一致
            if (!curGroupCountStr.equals(dbGroupCountStr)) {
                // 对信息进行解码
                String decodeCurGroupCountStr = HRCertUtils.decode4Cache(curGroupCountStr);
                // Both values are decoded before any comparison; if either decodes to empty, the
                // group is flagged instead of compared.
                String decodeDbGroupCountStr = HRCertUtils.decode4Cache(dbGroupCountStr);
                // 如果当前计算结果或者db计算结果异常，设置标记log并进行实时计算
                if (HRStringUtils.isEmpty(decodeCurGroupCountStr) || HRStringUtils.isEmpty(decodeDbGroupCountStr)) {
                    logger.error("kd.hr.hbp.bussiness.cert.HRCertManager.checkUpdatedResultByGroupCount groupId : {} update error! query actual used cert count by real time!", curGroupId);
                    queryByRealTimeMap.put(getRealTimeMapKey(accountId, curGroupId), Boolean.TRUE);
                } else {
                    updateRealTimeMapByGroupCount(accountId, curGroupId, decodeCurGroupCountStr, decodeDbGroupCountStr);
                }
            }
            // 该分组校验成功，清空组占用数异常实时计算标记
            else {
                queryByRealTimeMap.remove(getRealTimeMapKey(accountId, curGroupId));
            }
        }
    }

    /**
     * 按照分组校验计算结果：
     * 当前计算占用数大于db占用数，且差值超过购买许可数的10%时，设置实时计算标记；
     * 其余情况清空实时计算标记。
     */
    private static void updateRealTimeMapByGroupCount(String accountId, String curGroupId, String decodeCurGroupCountStr, String decodeDbGroupCountStr) {
        // 转为int型比较
        int curGroupCount = Integer.parseInt(decodeCurGroupCountStr);
        // Decoded values are parsed as integers; a non-numeric value throws NumberFormatException,
        // and synchronizeCertInfo does not catch it at this step.
        int dbGroupCount = Integer.parseInt(decodeDbGroupCountStr);
        String realTimeMapKey = getRealTimeMapKey(accountId, curGroupId);
        // 当前计算占用数大于db占用数时，判断差值是否在可信范围内
        if (curGroupCount > dbGroupCount) {
            // Example: purchase 150 gives a tolerance of 15; computed 120 against database 100
            // differs by 20 and is flagged, while 112 against 100 clears the flag.
            int purchaseCount = getPurchaseCount(curGroupId);
            // 可信差异范围值：购买许可数的10%，取整
            int credibleCount = BigDecimal.valueOf(purchaseCount).multiply(new BigDecimal("0.1")).intValue();
            // 差值超出可信范围视为异常，需实时计算
            if (curGroupCount - dbGroupCount > credibleCount) {
                logger.error("kd.hr.hbp.bussiness.cert.HRCertManager.updateRealTimeMapByGroupCount groupId : {} update error! query actual used cert count by real time!", curGroupId);
                queryByRealTimeMap.put(realTimeMapKey, Boolean.TRUE);
            } else {
                // 校验通过，清空组占用数异常实时计算标记
                queryByRealTimeMap.remove(realTimeMapKey);
            }
        }
        // 校验通过，清空组占用数异常实时计算标记
        else {
            queryByRealTimeMap.remove(realTimeMapKey);
        }
    }

    /**
     * Shares the rounding rules of getOverPctCount.
     */
    private static int getTotalCountIncludedOverPct(String groupId, int purchaseCount) {
        int overPctCount = getOverPctCount(groupId, purchaseCount);
        return purchaseCount + overPctCount;
    }

    /**
     * The integer percentage becomes a two-decimal fraction, and the product is truncated: 15% of
     * 230 is 34.5, returned as 34. A 0% allowance gives 0, and verifyCertCount then applies its
     * no-allowance rules.
     */
    static int getOverPctCount(String groupId, int purchaseCount) {
        int overPct = getAllowedOverPct(groupId);
        logger.info("kd.hr.hbp.bussiness.cert.HRCertManager.getOverPctCount:overPct="+overPct);
        BigDecimal overPctDecimal = BigDecimal.valueOf(overPct).divide(BigDecimal.valueOf(100), 2,
                RoundingMode.HALF_UP);
        BigDecimal purchaseCountDecimal = BigDecimal.valueOf(purchaseCount);
        // 取整
        return purchaseCountDecimal.multiply(overPctDecimal).intValue();
    }

    static int getAllowedOverPct(String groupId) {
        return HRCertPctManager.getAllowedOverPct(groupId);
    }

    /**
     * Flags are kept per account as well as per group, so a failed resync in one account does not
     * force real-time calculation for a group with the same id in another account.
     */
    private static String getRealTimeMapKey(String accountId, String groupId) {
        // accountId_groupId
        return accountId + "_" + groupId;
    }

    /**
     * Clears the count and percentage caches after the same class-name check as
     * updateUsedCertCount; the real-time flags and the scheduler record stay as they are.
     */
    static void clearCache() {
        HRCertUtils.isAllowedClassName(allowedClassNameSet);
        HRCertCacheManager.clearCache();
        HRCertPctManager.clearCache();
    }

}
