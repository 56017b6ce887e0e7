/*
 * Describes a labelling scene: its number and localized name, the label object it targets (id,
 * number, name and entity number) and the labels it offers as LabelInfo entries. Together with
 * LabelInfo and LabelValueInfo it forms a scene, label and value tree that is built and read only
 * through setters and getters.
 */
package kd.hr.hbp.common.model.label;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;

public class LabelSceneInfo implements Serializable {
    private static final long serialVersionUID = 1128800404314849033L;

    private String sceneNumber;
    private ILocaleString sceneName;
    /**
     * Primitive long, so an unset label object id reads as 0.
     */
    private long labelObjId;
    private String labelObjNumber;
    private String entityNumber;
    private ILocaleString labelObjName;
    private List<LabelInfo> labelList;

    public String getSceneNumber() {
        return sceneNumber;
    }

    public void setSceneNumber(String sceneNumber) {
        this.sceneNumber = sceneNumber;
    }

    public ILocaleString getSceneName() {
        return sceneName;
    }

    public void setSceneName(ILocaleString sceneName) {
        this.sceneName = sceneName;
    }

    public String getLabelObjNumber() {
        return labelObjNumber;
    }

    public void setLabelObjNumber(String labelObjNumber) {
        this.labelObjNumber = labelObjNumber;
    }

    public ILocaleString getLabelObjName() {
        return labelObjName;
    }

    public void setLabelObjName(ILocaleString labelObjName) {
        this.labelObjName = labelObjName;
    }

    public List<LabelInfo> getLabelList() {
        return labelList;
    }

    /**
     * Stores the given list reference, so adding to that list later also changes this scene's
     * labels.
     */
    public void setLabelList(List<LabelInfo> labelList) {
        this.labelList = labelList;
    }

    public long getLabelObjId() {
        return labelObjId;
    }

    public void setLabelObjId(long labelObjId) {
        this.labelObjId = labelObjId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }
}
