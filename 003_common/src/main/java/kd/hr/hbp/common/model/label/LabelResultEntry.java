/*
 * Records one label result: which label and value were applied, the business value, who created it
 * and when, and where it came from. Equality and hashing use only labelId, labelValueId and
 * labelBizValue, so a HashSet treats entries with the same three values as duplicates whatever
 * their names, times, creators or sources.
 */
package kd.hr.hbp.common.model.label;

import java.io.Serializable;
import java.util.Date;

import kd.hr.hbp.common.util.HRStringUtils;

public class LabelResultEntry implements Serializable {
    private static final long serialVersionUID = -2078574069459695322L;
    private Long labelId;
    private Long labelValueId;
    private String labelValueName;
    private String labelBizValue;
    private Date createTime;
    private Long creatorId;
    //RULE,API,PAGE
    private String from;

    public LabelResultEntry() {
    }

    public LabelResultEntry(Long labelId, Long labelValueId, String labelValueName, String labelBizValue) {
        this.labelId = labelId;
        this.labelValueId = labelValueId;
        this.labelValueName = labelValueName;
        this.labelBizValue = labelBizValue;
    }

    @Override
    public boolean equals(Object obj) {
        // An entry whose own labelId or labelValueId is null is unequal to every object, and an
        // argument that is not a LabelResultEntry also gives false; the business value is compared
        // with HRStringUtils.equals.
        if (obj instanceof LabelResultEntry) {
            LabelResultEntry another = (LabelResultEntry) obj;
            return labelId != null && labelId.equals(another.getLabelId()) &&
                    labelValueId != null && labelValueId.equals(another.getLabelValueId()) &&
                    HRStringUtils.equals(labelBizValue, another.getLabelBizValue());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // only the fields compared in equals
        String str = "" + labelId + labelValueId + labelBizValue;
        // The three values are joined as text, with null written as "null": labelId 1 with
        // labelValueId 23, and labelId 12 with labelValueId 3, both give "123" before the business
        // value, so their hashes match while equals still tells them apart.
        return str.hashCode();
    }

    public Long getLabelId() {
        return labelId;
    }

    public void setLabelId(Long labelId) {
        this.labelId = labelId;
    }

    public Long getLabelValueId() {
        return labelValueId;
    }

    public void setLabelValueId(Long labelValueId) {
        this.labelValueId = labelValueId;
    }

    public String getLabelValueName() {
        return labelValueName;
    }

    public void setLabelValueName(String labelValueName) {
        this.labelValueName = labelValueName;
    }

    public String getLabelBizValue() {
        return labelBizValue;
    }

    public void setLabelBizValue(String labelBizValue) {
        this.labelBizValue = labelBizValue;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Long creatorId) {
        this.creatorId = creatorId;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }
}
