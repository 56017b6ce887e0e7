/*
 * Mutable holder for the two content URLs, general and mobile, returned by IEarlyWarnMsgURLService
 * for an early-warning message.
 */
package kd.hr.hbp.business.service.warn;

public class EarlyWarnMsgInfo {
    private String contentUrl;
    private String mobContentUrl;

    public String getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public String getMobContentUrl() {
        return mobContentUrl;
    }

    public void setMobContentUrl(String mobContentUrl) {
        this.mobContentUrl = mobContentUrl;
    }

}
