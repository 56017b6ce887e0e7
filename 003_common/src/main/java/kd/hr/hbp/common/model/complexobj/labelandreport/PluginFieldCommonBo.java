/*
 * Describes a field whose values come from an external data provider. It holds the field alias,
 * the data type, and the cloud, app and service path that locate the provider service, plus a flag
 * saying whether that service is a microservice. Plain accessors plus a toString for logging.
 */
package kd.hr.hbp.common.model.complexobj.labelandreport;

import java.io.Serializable;

import kd.hr.hbp.common.model.complexobj.DataTypeEnum;

public class PluginFieldCommonBo implements Serializable {

    /**
     * Fixed serial version, so serialized instances stay readable while the field layout is
     * compatible.
     */
    private static final long serialVersionUID = -4005578232378189569L;

    /**
     * 字段别名
     */
    private String fieldAlias;

    /**
     * 数据类型
     */
    private DataTypeEnum dataType;

    /**
     * 外置数据提供加的云
     */
    private String cloud;

    /**
     * 外置数据提供加的应用
     */
    private String app;

    /**
     * 外置数据提供加的服务
     */
    private String servicePath;

    /**
     * 是否是微服务
     */
    private boolean isMService = true;


    public String getFieldAlias() {
        return fieldAlias;
    }

    public void setFieldAlias(String fieldAlias) {
        this.fieldAlias = fieldAlias;
    }

    public DataTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(DataTypeEnum dataType) {
        this.dataType = dataType;
    }

    public String getCloud() {
        return cloud;
    }

    public void setCloud(String cloud) {
        this.cloud = cloud;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public String getServicePath() {
        return servicePath;
    }

    public void setServicePath(String servicePath) {
        this.servicePath = servicePath;
    }

    public boolean isMService() {
        return isMService;
    }

    /**
     * Overwrites the flag, which starts as true when no value is set.
     */
    public void setMService(boolean MService) {
        isMService = MService;
    }

    /**
     * Null fields print as "null". dataType prints through the enum's toString inside quotes, so
     * an unset type shows as 'null'.
     */
    @Override
    public String toString() {
        return "PluginFieldCommonBo{" +
            "fieldAlias='" + fieldAlias + '\'' +
            ", dataType='" + dataType + '\'' +
            ", cloud='" + cloud + '\'' +
            ", app='" + app + '\'' +
            ", servicePath='" + servicePath + '\'' +
            ", isMService=" + isMService +
            '}';
    }
}
