/*
 * Carries one labelling result on top of BaseLabelResult: the policy and task that produced it,
 * the id sent in by an API caller, the label object and dimension ids, its source and the fields
 * shown in the edit window. putDisplayField fills the display map in insertion order and turns
 * dates into text first.
 */
package kd.hr.hbp.common.model.label;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.hr.hbp.common.util.HRDateTimeUtils;

public class LabelResultInfo extends BaseLabelResult implements Serializable {

    /**
     * String markers for the three sources that are also listed on LabelResultEntry.from.
     */
    public static final String FROM_PAGE = "PAGE";
    public static final String FROM_API = "API";
    public static final String FROM_RULE = "RULE";
    private static final long serialVersionUID = 8557870946010854581L;
    /**
     * 设置任务执行策略id
     */
    private Long policyId;
    /**
     * 打标签任务号
     */
    private String taskNumber;

    /**
     * api:传输上来的唯一标识
     */
    private Object topBizId;
    private Long labelObjectId;
    private Long dimensionId;

    private String from;

    /**
     * 编辑窗口进行显示的字段map<字段名,字段值>
     */
    private Map<String, Object> displayFields = new LinkedHashMap<>(16);

    /**
     * A Date is stored as the string from HRDateTimeUtils.format and anything else is stored as
     * given; putting an existing key replaces its value but keeps the key's first position in the
     * LinkedHashMap.
     */
    public void putDisplayField(String fieldKey, Object fieldValue) {
        if (fieldValue instanceof Date) {
            displayFields.put(fieldKey, HRDateTimeUtils.format((Date) fieldValue));
        } else {
            displayFields.put(fieldKey, fieldValue);
        }
    }

    public Long getPolicyId() {
        return policyId;
    }

    public void setPolicyId(Long policyId) {
        this.policyId = policyId;
    }

    public String getTaskNumber() {
        return taskNumber;
    }

    public void setTaskNumber(String taskNumber) {
        this.taskNumber = taskNumber;
    }

    public Object getTopBizId() {
        return topBizId;
    }

    public void setTopBizId(Object topBizId) {
        this.topBizId = topBizId;
    }

    public Long getLabelObjectId() {
        return labelObjectId;
    }

    public void setLabelObjectId(Long labelObjectId) {
        this.labelObjectId = labelObjectId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public Map<String, Object> getDisplayFields() {
        return displayFields;
    }

    /**
     * Replaces the map, so later putDisplayField calls write into this one; passing null makes
     * those calls throw NullPointerException.
     */
    public void setDisplayFields(Map<String, Object> displayFields) {
        this.displayFields = displayFields;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }
}
