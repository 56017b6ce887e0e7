// Stand-in of the host platform class kd.bos.context.RequestContext, written from this project's callers.
package kd.bos.context;

import java.io.Serializable;
import java.util.UUID;

import kd.bos.lang.Lang;

/** The context of the current request, one per thread; tests and the example set the user, tenant and account. */
public class RequestContext implements Serializable, Cloneable {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private String tenantId = "tenant";
    private String tenantCode = "tenant";
    private String accountId = "account";
    private String userId = "0";
    private String userName = "";
    private long orgId;
    private Lang lang = Lang.zh_CN;
    private String traceId = UUID.randomUUID().toString();
    private String requestId = traceId;
    private String globalSessionId = UUID.randomUUID().toString();
    private String clientFullContextPath = "http://localhost/ierp/";
    private String userAgent = "";

    public static RequestContext get() {
        return getOrCreate();
    }

    public static RequestContext getOrCreate() {
        RequestContext rc = CURRENT.get();
        if (rc == null) {
            rc = new RequestContext();
            CURRENT.set(rc);
        }
        return rc;
    }

    public static void set(RequestContext rc) {
        CURRENT.set(rc);
    }

    public static RequestContext copyAndSet(RequestContext rc) {
        RequestContext copy = rc == null ? new RequestContext() : rc.copy();
        CURRENT.set(copy);
        return copy;
    }

    public RequestContext copy() {
        try {
            return (RequestContext) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getTenantId() { return tenantId; }
    public void setTenantId(String tenantId) { this.tenantId = tenantId; }
    public String getTenantCode() { return tenantCode; }
    public void setTenantCode(String tenantCode) { this.tenantCode = tenantCode; }
    public String getAccountId() { return accountId; }
    public void setAccountId(String accountId) { this.accountId = accountId; }
    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public long getCurrUserId() { return userId == null || userId.isEmpty() ? 0L : Long.parseLong(userId); }
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public long getOrgId() { return orgId; }
    public void setOrgId(long orgId) { this.orgId = orgId; }
    public Lang getLang() { return lang; }
    public void setLang(Lang lang) { this.lang = lang; }
    public String getTraceId() { return traceId; }
    public void setTraceId(String traceId) { this.traceId = traceId; }
    public String getRequestId() { return requestId; }
    public String getGlobalSessionId() { return globalSessionId; }
    public void setGlobalSessionId(String globalSessionId) { this.globalSessionId = globalSessionId; }
    public String getClientFullContextPath() { return clientFullContextPath; }
    public void setClientFullContextPath(String path) { this.clientFullContextPath = path; }
    public String getUserAgent() { return userAgent; }
    public void setUserAgent(String userAgent) { this.userAgent = userAgent; }
}
