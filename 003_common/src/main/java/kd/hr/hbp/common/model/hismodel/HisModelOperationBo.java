/*
 * Bundles the inputs of one operation call: an operation key, the DynamicObject array it acts on
 * and a map of custom parameters. Setters store and getters return the same references, so changes
 * made to the array or map after setting are visible to every reader.
 */
package kd.hr.hbp.common.model.hismodel;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class HisModelOperationBo {

    // 操作标识
    private String operationKey;

    // 数据源
    private DynamicObject[] dataEntities;

    // 自定义参数
    private Map<String, Object> customParams;

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams;
    }
}
