// Stand-in of the host platform class kd.bos.form.FormConfig, written from this project's callers.
package kd.bos.form;

/** The parts of a form definition the project reads: its entity and its application. */
public class FormConfig {

    private final String entityTypeId;
    private final String appId;
    private final String bizAppNumber;

    public FormConfig(String entityTypeId, String appId, String bizAppNumber) {
        this.entityTypeId = entityTypeId;
        this.appId = appId;
        this.bizAppNumber = bizAppNumber;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public String getAppId() {
        return appId;
    }

    public String getBizAppNumber() {
        return bizAppNumber;
    }
}
