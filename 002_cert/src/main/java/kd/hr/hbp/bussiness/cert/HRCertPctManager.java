/*
 * Keeps, per account, a map from license-group id to decrypted percentage info read from the
 * database, and answers how many percent over its license a group may go today. getAllowedOverPct
 * reads the current account's map and, on a miss, fills it through
 * updateCurrentOverPctCountFromDB. It returns a group's percentage only when today lies within
 * that group's begin and end dates, both days included. Otherwise it falls back to a value
 * decrypted from a constant, or 0. clearCache drops the account's entry so the next lookup reloads
 * it, and each of these three entry points first checks the caller stack for an allowed class.
 */
package kd.hr.hbp.bussiness.cert;

import com.google.common.collect.Sets;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.bussiness.cert.model.HRCertInfo;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 按账套缓存各许可分组允许的超额比例
 */
final class HRCertPctManager {
    
    private static final Log logger = LogFactory.getLog(HRCertPctManager.class);
    
    /**
     * Calls pass isAllowedClassName only when this class appears among the first 20 stack frames.
     */
    private static final Set<String> allowedClassNameSet = Sets.newHashSet(
            "kd.hr.hbp.bussiness.cert.HRCertManager"
    );
    
    private static final String KEY_ALLOW_OVER_PCT = "evDH+kb374rgJ6TlP2QjL5h/54vfcy+Y6yOeNfpH";
    
    /**
     * Keyed by account id. Each reload builds a fresh group map and then puts it whole, so readers
     * get either the old map or the complete new one.
     */
    private static final Map<String, Map<String, HRCertInfo>> accountIdOverPctMap = new ConcurrentHashMap<>(16);
    
    static void updateCurrentOverPctCountFromDB() {
        
        // Throws KDBizException before any database read when no allowed class is on the stack.
        HRCertUtils.isAllowedClassName(allowedClassNameSet);
        
        Map<String, String> groupCertPctEncodeMap = HRCertDBUtils.getGroupCertPctStringFromDB();
        String tenantCode = RequestContext.get().getTenantCode();
        String accountId = RequestContext.get().getAccountId();
        
        Map<String, HRCertInfo> curGroupCertPctMap = new HashMap<>(16);
        // A group whose string fails to decrypt, or decrypts to empty, is left out, so its lookups
        // fall through to the default percentage.
        groupCertPctEncodeMap.forEach((groupId, pctString) -> {
            HRCertInfo hrCertInfo = getHRCertInfo(pctString, tenantCode);
            if (hrCertInfo != null) {
                curGroupCertPctMap.put(groupId, hrCertInfo);
            }
        });
        // Replaces any earlier map. An empty map is stored as well, so this account does not
        // reload again until clearCache removes the entry.
        accountIdOverPctMap.put(accountId, curGroupCertPctMap);
    }
    
    static int getAllowedOverPct(String groupId) {
        
        HRCertUtils.isAllowedClassName(allowedClassNameSet);
        
        String accountId = RequestContext.get().getAccountId();
        logger.info("kd.hr.hbp.bussiness.cert.HRCertPctManager.getAllowedOverPct:accountId=" + accountId);
        
        Map<String, HRCertInfo> curGroupCertPctMap = accountIdOverPctMap.get(accountId);
        // First request for this account since startup or clearCache: load from the database, then
        // read the map back.
        if (curGroupCertPctMap == null) {
            updateCurrentOverPctCountFromDB();
            curGroupCertPctMap = accountIdOverPctMap.get(accountId);
            logger.info("kd.hr.hbp.bussiness.cert.HRCertPctManager.getAllowedOverPct by current");
        }
        
        if (curGroupCertPctMap != null && !curGroupCertPctMap.isEmpty()) {
            HRCertInfo hrCertInfo = curGroupCertPctMap.get(groupId);
            if (hrCertInfo != null) {
                Date curDate = HRDateTimeUtils.truncateDate(new Date());
                // Day-granular inclusive range. With begin on the 1st and end on the 10th, today
                // being the 1st, 5th or 10th returns the group's pct, while the 11th falls through
                // to the default.
                if (HRDateTimeUtils.dayEquals(curDate, hrCertInfo.getEndDate())
                        || HRDateTimeUtils.dayEquals(curDate, hrCertInfo.getBeginDate())
                        || (HRDateTimeUtils.dayBefore(curDate, hrCertInfo.getEndDate()) && HRDateTimeUtils.dayAfter(curDate, hrCertInfo.getBeginDate()))) {
                    return hrCertInfo.getPct();
                }
            }
        }
        
        String allowOverPct = HRCertUtils.decode4Cache(KEY_ALLOW_OVER_PCT);
        logger.info("kd.hr.hbp.bussiness.cert.HRCertPctManager.getAllowedOverPct:allowOverPct=" + allowOverPct);
        // Empty or null decoded text gives 0. Non-numeric text makes Integer.parseInt throw
        // NumberFormatException.
        return HRStringUtils.isEmpty(allowOverPct) ? 0 : Integer.parseInt(allowOverPct);
    }
    
    private static HRCertInfo getHRCertInfo(String encodeData, String tenantCode) {
        // Returns null on any decryption failure, which is then treated like empty data.
        String data = HRCertUtils.decode(encodeData, tenantCode);
        if (HRStringUtils.isEmpty(data)) {
            return null;
        }
        return new HRCertInfo(data, tenantCode);
    }
    
    static void clearCache() {
        
        HRCertUtils.isAllowedClassName(allowedClassNameSet);
        
        String accountId = RequestContext.get().getAccountId();
        accountIdOverPctMap.remove(accountId);
    }
}
