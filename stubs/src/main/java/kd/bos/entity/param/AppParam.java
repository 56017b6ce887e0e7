// Stand-in of the host platform class kd.bos.entity.param.AppParam, written from this project's callers.
package kd.bos.entity.param;

public class AppParam {
    private String appId;
    private Long orgId;

    public AppParam(String appId, Long orgId) {
        this.appId = appId;
        this.orgId = orgId;
    }

    public String getAppId() {
        return appId;
    }

    public Long getOrgId() {
        return orgId;
    }
}
