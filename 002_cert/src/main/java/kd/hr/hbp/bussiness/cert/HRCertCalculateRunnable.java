/*
 * Walks every account of the current environment, switches the request context to it, and for HR
 * tenants submits HRCertManager.synchronizeCertInfo to the thread pool. The context active when
 * run starts is remembered and restored at the end if the last account differs from it. A failure
 * for one account is logged and the loop moves on; any other failure is logged and swallowed, so
 * run does not throw.
 */
package kd.hr.hbp.bussiness.cert;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.common.util.HRStringUtils;

final class HRCertCalculateRunnable implements Runnable {

    private static final Log logger = LogFactory.getLog(HRCertCalculateRunnable.class);

    @Override
    public void run() {
        logger.info("kd.hr.hbp.bussiness.cert.HRCertCalculateRunnable.run begin");
        try {
            // Captured before the loop because createForPreheat replaces the current context for
            // each account.
            boolean hasContext = false;
            String srcTenantId = "";
            String srcAccountId = "";
            if (RequestContext.get() != null) {
                srcTenantId = RequestContext.get().getTenantId();
                srcAccountId = RequestContext.get().getAccountId();
                hasContext = true;
            }
            List<Account> accountList = AccountUtils.getAllAccountsOfCurrentEnv();
            String curTenantId = "";
            String curAccountId = "";
            for (Account account : accountList) {
                curTenantId = account.getTenantId();
                curAccountId = account.getAccountId();
                try {
                    // From here RequestContext.get() returns this account's context, which
                    // isHRTenant and the submitted task run under.
                    RequestContextCreator.createForPreheat(curTenantId, curAccountId);
                    if (HRStringUtils.isEmpty(RequestContext.get().getUserId())) {
                        // An empty user id is set to "1" so code needing a user can run in the
                        // preheat context.
                        RequestContext.get().setUserId("1");
                    }
                    if (HRCertUtils.isHRTenant()) {
                        // Submitted with executeOnce and not awaited; the loop goes on to the next
                        // account at once.
                        ThreadPools.executeOnce("kd.hr.hbp.bussiness.cert.HRCertCalculateRunnable.run",
                            HRCertManager::synchronizeCertInfo);
                    }
                } catch (Exception e) {
                    logger.info("kd.hr.hbp.bussiness.cert.HRCertCalculateRunnable.run: "
                        + "synchronize HRUsedLicenseCount error!:tenantId:{},accountId{}", curTenantId, curAccountId);
                    logger.error(e);
                }
            }

            // Only the last account is compared: starting in tenant A with accounts A then B,
            // curTenantId ends as B and A is restored. With no accounts the current ids stay empty
            // strings, so a non-empty original id still triggers a restore; with no original
            // context nothing is restored.
            if (hasContext
                && (isTenantIdChange(srcTenantId, curTenantId) || isAccountIdChange(srcAccountId, curAccountId))) {
                RequestContextCreator.createForPreheat(srcTenantId, srcAccountId);
            }
        } catch (Exception e) {
            logger.info("kd.hr.hbp.bussiness.cert.HRCertCalculateRunnable.run: synchronize HRUsedLicenseCount error!");
            logger.error(e);
        }
        logger.info("kd.hr.hbp.bussiness.cert.HRCertCalculateRunnable.run end");
    }

    private boolean isAccountIdChange(String srcAccountId, String curAccountId) {
        // 判断新帐号是否跟原帐号一致，不相等，就要恢复原上下文
        return curAccountId != null && !curAccountId.equals(srcAccountId);
    }

    private boolean isTenantIdChange(String srcTenantId, String curTenantId) {
        // 判断新租户是否跟原租户一致，不相等，就要恢复原上下文
        return curTenantId != null && !curTenantId.equals(srcTenantId);
    }
}
