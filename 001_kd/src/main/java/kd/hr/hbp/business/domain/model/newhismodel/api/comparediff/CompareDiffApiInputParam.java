/*
 * Carries the input of a diff comparison between history records: the entity to compare in, the
 * field that pairs rows up as the same record, extra fields to leave out of the comparison, and
 * the rows themselves. Every member is a plain accessor with no checks or defaults.
 */
package kd.hr.hbp.business.domain.model.newhismodel.api.comparediff;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.annotation.SdkPublic;

/**
 * @Description 对比diff的数据入参参数对象
 */
@SdkPublic
public class CompareDiffApiInputParam {

    /**
     * 实体标识
     */
    private String entityNumber;

    /**
     * 判断是否为同一条数据的字段；为空时取服务的默认字段
     */
    private String keyField;

    /**
     * 不参与比较的字段，加在服务的默认忽略字段之上
     */
    private Set<String> ignoreFields;

    /**
     * 待比较的数据
     */
    private DynamicObject[] dynamicObjects;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getKeyField() {
        return keyField;
    }

    public void setKeyField(String keyField) {
        this.keyField = keyField;
    }

    public Set<String> getIgnoreFields() {
        return ignoreFields;
    }

    public void setIgnoreFields(Set<String> ignoreFields) {
        this.ignoreFields = ignoreFields;
    }

    /**
     * The array is handed out as held, so changes to its elements show in this parameter too.
     */
    public DynamicObject[] getDynamicObjects() {
        return dynamicObjects;
    }

    public void setDynamicObjects(DynamicObject[] dynamicObjects) {
        this.dynamicObjects = dynamicObjects;
    }
}
