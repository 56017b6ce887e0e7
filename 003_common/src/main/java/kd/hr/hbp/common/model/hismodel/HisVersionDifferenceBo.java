/*
 * Describes how one record differs between an old and a new version: the entity number and
 * localized name, the ids and DynamicObject data of both versions, a JSON difference string,
 * attachment lists for each side and the outcome of the conversion. It is a plain holder; every
 * field is set and read through its own accessor, and no method derives one field from another.
 */
package kd.hr.hbp.common.model.hismodel;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

public class HisVersionDifferenceBo {
    //实体标识
    private String entityNumber;
    //实体名称
    private ILocaleString entityName;
    //新版数据id
    private Long newId;
    //新版数据
    private DynamicObject newDyn;
    //老版数据
    private DynamicObject oldDyn;
    //老版数据id
    private Long oldId;

    //差异信息:JSON[{fieldName:"",fieldCaption:"",oldVersionValue:"",newVersionValue:""}]
    private String DifferenceInfo;
    //是否转换成功(标识多版本单据转换是否成功)
    private boolean isSuccess;
    //错误信息(标识多版本单据转换是否成功)
    private String errorMsg;
    //老版本关联的附件
    private List<Map<String,Object>>  oldAttachments;
    //新版本关联的附件
    private List<Map<String,Object>>  newAttachments;

    /**
     * Each list element is a map describing one attachment of the old version; this class does not
     * fix the map keys.
     */
    public List<Map<String, Object>> getOldAttachments() {
        return oldAttachments;
    }

    public void setOldAttachments(List<Map<String, Object>> oldAttachments) {
        this.oldAttachments = oldAttachments;
    }

    public List<Map<String, Object>> getNewAttachments() {
        return newAttachments;
    }

    public void setNewAttachments(List<Map<String, Object>> newAttachments) {
        this.newAttachments = newAttachments;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    /**
     * Stays false until setSuccess is called, because the field has no initialiser; errorMsg holds
     * the message for a failed conversion.
     */
    public boolean isSuccess() {
        return isSuccess;
    }

    public void setSuccess(boolean success) {
        isSuccess = success;
    }

    public DynamicObject getNewDyn() {
        return newDyn;
    }

    public void setNewDyn(DynamicObject newDyn) {
        this.newDyn = newDyn;
    }

    public DynamicObject getOldDyn() {
        return oldDyn;
    }

    public void setOldDyn(DynamicObject oldDyn) {
        this.oldDyn = oldDyn;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public ILocaleString getEntityName() {
        return entityName;
    }

    public void setEntityName(ILocaleString entityName) {
        this.entityName = entityName;
    }

    public Long getNewId() {
        return newId;
    }

    public void setNewId(Long newId) {
        this.newId = newId;
    }

    public Long getOldId() {
        return oldId;
    }

    public void setOldId(Long oldId) {
        this.oldId = oldId;
    }

    /**
     * Returns the string exactly as stored; nothing here parses or checks the JSON array described
     * on the field.
     */
    public String getDifferenceInfo() {
        return DifferenceInfo;
    }

    public void setDifferenceInfo(String differenceInfo) {
        DifferenceInfo = differenceInfo;
    }
}
