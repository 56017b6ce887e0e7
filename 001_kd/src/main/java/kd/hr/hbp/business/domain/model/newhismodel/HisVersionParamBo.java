/*
 * Describes one entity's batch of new history data for a transaction. It holds the entity, the
 * data packages, their first-version ids, per-row custom values, attachments by version id, the
 * operation type, the main record id and the event id. It also holds switches for immediate
 * effect, atomic handling, attachment processing, date validation and cancellation. Immediate
 * effect, attachment processing and date validation start true; atomic handling and the
 * not-cancellable mark start false; the personal data type starts at 0. HisVersionParamListBo and
 * HisVersionBatchParamBo hold lists of these.
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.model.hismodel.HisAttachmentBo;
import kd.sdk.annotation.SdkPublic;

/**
 * @Description 新增事务变动类
 */
@SdkPublic
public class HisVersionParamBo {

    /**
     * 实体标识
     */
    private String entityNumber;

    /**
     * 是否立即生效
     */
    private boolean effImmediately = true;

    /**
     * 是否原子事务
     */
    private boolean atomicTrans = false;

    /**
     * 是否需要处理附件
     */
    private boolean needProcessAttachment = true;


    /**
     * 业务数据包
     */
    private DynamicObject[] hisDyns;

    /**
     * 对应业务对象历史版本id数组
     */
    private long[] firstVersionIds;

    /**
     * 自定义字段值
     * 与DynamicObject的每一行数据一一对应
     */
    private List<Map<String, Object>> customizedFiledValue;

    /**
     * 附件map<versionId,附件信息>
     */
    private Map<Long, List<HisAttachmentBo>> mapHisAttachmentBos;

    /**
     * 操作类型
     */
    private String operateType;

    /**
     * 主业务数据id
     */
    private Long mainBoId;

    /**
     * 事件id
     */
    private Long eventId;

    /**
     * 是否需要校验生/失效日期
     */
    private boolean needValidateDate = true;

    /**
     * 个人信息数据类型
     */
    private int personalDataType = 0;

    /**
     * 是否标记为不可被撤销
     * 默认不标记
     */
    private boolean cancel_notSupported = false;


    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /**
     * This object keeps its own copy of the flag; nothing here ties it to the value on the
     * enclosing list object.
     */
    public boolean isEffImmediately() {
        return effImmediately;
    }

    public void setEffImmediately(boolean effImmediately) {
        this.effImmediately = effImmediately;
    }

    public boolean isAtomicTrans() {
        return atomicTrans;
    }

    public void setAtomicTrans(boolean atomicTrans) {
        this.atomicTrans = atomicTrans;
    }

    public boolean isNeedProcessAttachment() {
        return needProcessAttachment;
    }

    public void setNeedProcessAttachment(boolean needProcessAttachment) {
        this.needProcessAttachment = needProcessAttachment;
    }

    public DynamicObject[] getHisDyns() {
        return hisDyns;
    }

    /**
     * Stores the array reference as given, so later changes to the caller's array show through
     * getHisDyns.
     */
    public void setHisDyns(DynamicObject[] hisDyns) {
        this.hisDyns = hisDyns;
    }

    /**
     * A primitive long array, so an element can never be null; a slot that is left unset reads 0.
     */
    public long[] getFirstVersionIds() {
        return firstVersionIds;
    }

    public void setFirstVersionIds(long[] firstVersionIds) {
        this.firstVersionIds = firstVersionIds;
    }

    /**
     * Matched to hisDyns by position: with three data packages, element 0 of this list goes with
     * hisDyns[0], and so on up to index 2.
     */
    public List<Map<String, Object>> getCustomizedFiledValue() {
        return customizedFiledValue;
    }

    public void setCustomizedFiledValue(List<Map<String, Object>> customizedFiledValue) {
        this.customizedFiledValue = customizedFiledValue;
    }

    /**
     * Keyed by version id as a Long; each key maps to a list, so one version can carry several
     * attachments.
     */
    public Map<Long, List<HisAttachmentBo>> getMapHisAttachmentBos() {
        return mapHisAttachmentBos;
    }

    public void setMapHisAttachmentBos(Map<Long, List<HisAttachmentBo>> mapHisAttachmentBos) {
        this.mapHisAttachmentBos = mapHisAttachmentBos;
    }

    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    /**
     * Boxed, so null until set; eventId behaves the same way.
     */
    public Long getMainBoId() {
        return mainBoId;
    }

    public void setMainBoId(Long mainBoId) {
        this.mainBoId = mainBoId;
    }

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    public boolean isNeedValidateDate() {
        return needValidateDate;
    }

    public void setNeedValidateDate(boolean needValidateDate) {
        this.needValidateDate = needValidateDate;
    }

    public int getPersonalDataType() {
        return personalDataType;
    }

    public void setPersonalDataType(int personalDataType) {
        this.personalDataType = personalDataType;
    }

    public boolean isCancel_notSupported() {
        return cancel_notSupported;
    }

    public void setCancel_notSupported(boolean cancel_notSupported) {
        this.cancel_notSupported = cancel_notSupported;
    }
}
