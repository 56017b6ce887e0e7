/*
 * Mutable holder for the data center, cloud, app and form identifiers of a custom plugin run.
 * toString joins them into one '#'-separated key.
 */
package kd.hr.hbp.business.service.diff;

/**
 * 自定义插件执行的一些上下文
 */
public class CustomPluginContext {

    private String dataCenterId;
    private String cloudId;
    private String appId;
    private String formId;

    public CustomPluginContext() {
        super();
    }

    public CustomPluginContext(String dataCenterId, String cloudId, String appId, String formId) {
        super();
        this.dataCenterId = dataCenterId;
        this.cloudId = cloudId;
        this.appId = appId;
        this.formId = formId;
    }

    public String getDataCenterId() {
        return dataCenterId;
    }

    public void setDataCenterId(String dataCenterId) {
        this.dataCenterId = dataCenterId;
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    /**
     * 将{@link CustomPluginContext}对象转成字符串
     */
    @Override
    public String toString() {
        // 按照固定格式：dataCenterId#cloudId#appId#formId
        StringBuilder sb = new StringBuilder();
        // Null fields print as "null", e.g. ("dc1","c1",null,"f1") gives "dc1#c1#null#f1". A '#'
        // inside a field cannot be told apart from a separator.
        sb.append(this.dataCenterId).append("#").append(this.cloudId).append("#").append(this.appId).append("#")
                        .append(this.formId);
        return sb.toString();
    }

}
