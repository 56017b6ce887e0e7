// Stand-in of the host platform class kd.bos.tenant.TenantInfo, written from this project's callers.
package kd.bos.tenant;

public class TenantInfo {
    private final String id;

    public TenantInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
