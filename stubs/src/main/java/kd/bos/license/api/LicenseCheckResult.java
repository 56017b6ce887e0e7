// Stand-in of the host platform class kd.bos.license.api.LicenseCheckResult, written from this project's callers.
package kd.bos.license.api;

public class LicenseCheckResult {
    private final Boolean hasLicense;
    private final String msg;

    public LicenseCheckResult(Boolean hasLicense, String msg) {
        this.hasLicense = hasLicense;
        this.msg = msg;
    }

    public Boolean getHasLicense() {
        return hasLicense;
    }

    public String getMsg() {
        return msg;
    }
}
