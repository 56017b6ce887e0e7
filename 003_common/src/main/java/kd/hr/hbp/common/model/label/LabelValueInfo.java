/*
 * Holds one selectable label value, its numeric id and localized name, as an element of
 * LabelInfo's value list.
 */
package kd.hr.hbp.common.model.label;

import java.io.Serializable;

import kd.bos.dataentity.entity.ILocaleString;

public class LabelValueInfo implements Serializable {
    private static final long serialVersionUID = 9115627448797974662L;
    /**
     * Primitive long, so an unset id reads as 0.
     */
    private long labelValueId;
    private ILocaleString labelValueName;

    public long getLabelValueId() {
        return labelValueId;
    }

    public void setLabelValueId(long labelValueId) {
        this.labelValueId = labelValueId;
    }

    public ILocaleString getLabelValueName() {
        return labelValueName;
    }

    public void setLabelValueName(ILocaleString labelValueName) {
        this.labelValueName = labelValueName;
    }
}
