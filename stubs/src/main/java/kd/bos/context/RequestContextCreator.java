// Stand-in of the host platform class kd.bos.context.RequestContextCreator, written from this project's callers.
package kd.bos.context;

public class RequestContextCreator {
    public static RequestContext createForPreheat(String tenantId, String accountId) {
        RequestContext rc = new RequestContext();
        rc.setTenantId(tenantId);
        rc.setTenantCode(tenantId);
        rc.setAccountId(accountId);
        RequestContext.set(rc);
        return rc;
    }
}
