/*
 * Holds one label for transfer: its numeric id, number, localized name and the values it can take,
 * as LabelValueInfo entries. LabelSceneInfo keeps a list of these, so the three classes form a
 * scene, label and value hierarchy.
 */
package kd.hr.hbp.common.model.label;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;

public class LabelInfo implements Serializable {
    private static final long serialVersionUID = -5357335479527492693L;

    /**
     * Primitive long, so an unset id reads as 0 rather than null.
     */
    private long labelId;
    private String labelNumber;
    private ILocaleString labelName;
    private List<LabelValueInfo> labelValueInfoList;

    public long getLabelId() {
        return labelId;
    }

    public void setLabelId(long labelId) {
        this.labelId = labelId;
    }

    public String getLabelNumber() {
        return labelNumber;
    }

    public void setLabelNumber(String labelNumber) {
        this.labelNumber = labelNumber;
    }

    public ILocaleString getLabelName() {
        return labelName;
    }

    public void setLabelName(ILocaleString labelName) {
        this.labelName = labelName;
    }

    public List<LabelValueInfo> getLabelValueInfoList() {
        return labelValueInfoList;
    }

    public void setLabelValueInfoList(List<LabelValueInfo> labelValueInfoList) {
        this.labelValueInfoList = labelValueInfoList;
    }
}
