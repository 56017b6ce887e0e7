// Stand-in of the host platform class kd.bos.dc.utils.AccountUtils, written from this project's callers.
package kd.bos.dc.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.tenant.TenantInfo;

/** This environment holds one tenant and one account: those of the current request. */
public final class AccountUtils {
    private AccountUtils() {
    }

    public static List<Account> getAllAccountsOfCurrentEnv() {
        List<Account> result = new ArrayList<>();
        RequestContext rc = RequestContext.get();
        if (rc != null && rc.getAccountId() != null) {
            result.add(new Account(rc.getTenantId(), rc.getAccountId()));
        }
        return result;
    }

    public static List<TenantInfo> getAllTenantsByCurrentEnv() {
        List<TenantInfo> result = new ArrayList<>();
        RequestContext rc = RequestContext.get();
        if (rc != null && rc.getTenantId() != null) {
            result.add(new TenantInfo(rc.getTenantId()));
        }
        return result;
    }
}
