/*
 * Keeps the used-license count per group in two places: the shared "HBSS" app cache and an
 * in-memory map per account, both holding values encoded with HRCertUtils.encode4Cache. Writes go
 * through updateUsedCertCount, which stores the shared value first and then the local copy. Reads
 * return the shared value, but give -1 when it is missing or trails the local copy by more than
 * 200. getPurchaseCount asks LicenseServiceHelper directly, and clearCache removes the shared
 * entries for each group in HRCertConstant.GROUP_ID_SET.
 */
package kd.hr.hbp.bussiness.cert;

import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.util.HRStringUtils;

final class HRCertCacheManager {

    private static final Log logger = LogFactory.getLog(HRCertCacheManager.class);
    private static final String CERT_CACHE_KEY = "hrcertcachekey";
    /**
     * Only the update and clear paths pass this set to HRCertUtils.isAllowedClassName; the read
     * paths do not.
     */
    private static final Set<String> allowedClassNameSet = Sets.newHashSet("kd.hr.hbp.bussiness.cert.HRCertManager");

    static int getUsedCertCount(String groupId) {
        String certCacheKey = getCertCacheKey(groupId);
        String usedCertCountStr = HRAppCache.get("HBSS").get(certCacheKey, String.class);
        logger.info("kd.hr.hbp.bussiness.cert.HRCertCacheManager.getUsedCertCount groupId : {} ", groupId);
        // Stays -1 when the shared entry is empty or decodes to null, which callers receive as "no
        // usable count".
        int usedCertCount = -1;
        if (!HRStringUtils.isEmpty(usedCertCountStr)) {
            String decodeUsedCount = HRCertUtils.decode4Cache(usedCertCountStr);
            if (decodeUsedCount != null) {
                // parseInt throws NumberFormatException if the decoded text is not an integer.
                usedCertCount = Integer.parseInt(decodeUsedCount);
                logger.info("kd.hr.hbp.bussiness.cert.HRCertCacheManager.getUsedCertCount usedCertCount : {} ",
                    usedCertCount);
                int localDecodeUsedCount = HRCertLocalCacheManager.getUsedCertCount(groupId);
                logger.info("kd.hr.hbp.bussiness.cert.HRCertCacheManager.getUsedCertCount localDecodeUsedCount : {} ",
                    localDecodeUsedCount);
                if (usedCertCount < localDecodeUsedCount) {
                    // 缓存中的占用数小于本地缓存的占用数
                    logger.info(
                        "kd.hr.hbp.bussiness.cert.HRCertCacheManager.getUsedCertCount:groupId={},usedCertCount={},localDecodeUsedCount={}",
                        groupId, usedCertCount, localDecodeUsedCount);
                    // A small lag is tolerated: with a local count of 500, a shared 350 is
                    // returned as is, while a shared 250 (below 300) returns -1.
                    if (usedCertCount < localDecodeUsedCount - 200) {
                        // 重新计算
                        return -1;
                    }
                }
            }
        }
        return usedCertCount;
    }

    static void updateUsedCertCount(String groupId, int usedCertCount) {
        HRCertUtils.isAllowedClassName(allowedClassNameSet);
        // Negative counts, such as the -1 from getUsedCertCount, are dropped so neither cache is
        // overwritten.
        if (usedCertCount < 0) {
            return;
        }
        // The shared cache is written before the local map, and the local value then serves as the
        // lower bound in getUsedCertCount.
        HRAppCache.get("HBSS").put(getCertCacheKey(groupId), HRCertUtils.encode4Cache(String.valueOf(usedCertCount)));
        HRCertLocalCacheManager.updateUsedCertCount(groupId, usedCertCount);
    }

    static int getPurchaseCount(String groupId) {
        return LicenseServiceHelper.getTotalNumber(groupId);
    }

    // 获取给定对象的缓存key
    private static String getCertCacheKey(String groupId) {
        // Key is the hex form of the constant followed by the raw group id, giving each group its
        // own entry.
        return HRCertUtils.convertStringToHex(CERT_CACHE_KEY) + groupId;
    }

    private static final class HRCertLocalCacheManager {
        /**
         * Outer key is the account id from RequestContext, inner key the group id, values the
         * encoded counts; being static, it lives in this process only and is not shared through
         * HRAppCache.
         */
        private static final Map<String, Map<String, String>> dataCenterGroupCertCountMap =
            new ConcurrentHashMap<>(16);

        static int getUsedCertCount(String groupId) {
            String accountId = RequestContext.get().getAccountId();
            Map<String, String> certUsedCountMap = dataCenterGroupCertCountMap.get(accountId);
            if (certUsedCountMap == null) {
                // With no map for the account, 0 is returned, so the lag comparison in the outer
                // getUsedCertCount never triggers.
                return 0;
            }
            String certUsedCountDecodeStr = certUsedCountMap.get(groupId);
            String useCertCount = HRCertUtils.decode4Cache(certUsedCountDecodeStr);
            // An unknown group passes null to decode4Cache; an empty decoded value gives 0.
            if (HRStringUtils.isEmpty(useCertCount)) {
                return 0;
            } else {
                return Integer.parseInt(useCertCount);
            }
        }

        static void updateUsedCertCount(String groupId, int usedCertCount) {
            HRCertUtils.isAllowedClassName(allowedClassNameSet);
            String accountId = RequestContext.get().getAccountId();
            Map<String, String> certUsedCountMap =
                dataCenterGroupCertCountMap.computeIfAbsent(accountId, k -> new ConcurrentHashMap<>(16));

            certUsedCountMap.put(groupId, HRCertUtils.encode4Cache(String.valueOf(usedCertCount)));
        }
    }

    static void clearCache() {
        HRCertUtils.isAllowedClassName(allowedClassNameSet);
        // Only shared entries are removed; the local map keeps its values and still bounds later
        // reads.
        HRCertConstant.GROUP_ID_SET.forEach(groupId -> {
            String certCacheKey = getCertCacheKey(groupId);
            HRAppCache.get("HBSS").remove(certCacheKey);
        });
    }
}
