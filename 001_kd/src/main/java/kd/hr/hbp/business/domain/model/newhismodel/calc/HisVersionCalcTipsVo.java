/*
 * Tip view for a version calculation. It groups HisVersionCalcTipsData for added, updated and
 * deleted data with summary, special and second-confirmation messages and an id-to-version map. It
 * only holds values, and the code that builds it decides which parts are filled.
 */
package kd.hr.hbp.business.domain.model.newhismodel.calc;

import java.util.Map;

public class HisVersionCalcTipsVo {

    /**
     * 新增数据信息
     */
    private HisVersionCalcTipsData addData;

    /**
     * 更新数据信息
     */
    private HisVersionCalcTipsData updateData;

    /**
     * 删除数据信息
     */
    private HisVersionCalcTipsData deleteData;

    /**
     * 整体提示信息
     */
    private String description;

    /**
     * Kept apart from description and returned by its own getter; the class never combines the two
     * strings.
     */
    private String specialDescription;

    /**
     * 二次确认提示
     */
    private String commitDescription;

    /**
     * id和版本号映射关系
     */
    private Map<String, String> idVersionMap;

    public HisVersionCalcTipsData getAddData() {
        return addData;
    }

    public void setAddData(HisVersionCalcTipsData addData) {
        this.addData = addData;
    }

    public HisVersionCalcTipsData getUpdateData() {
        return updateData;
    }

    public void setUpdateData(HisVersionCalcTipsData updateData) {
        this.updateData = updateData;
    }

    public HisVersionCalcTipsData getDeleteData() {
        return deleteData;
    }

    public void setDeleteData(HisVersionCalcTipsData deleteData) {
        this.deleteData = deleteData;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSpecialDescription() {
        return specialDescription;
    }

    public void setSpecialDescription(String specialDescription) {
        this.specialDescription = specialDescription;
    }

    /**
     * Both keys and values are Strings, so a numeric id must be turned into text before lookup.
     * For example, an id of 5 is found under "5", and a lookup with a Long key returns null.
     */
    public Map<String, String> getIdVersionMap() {
        return idVersionMap;
    }

    public void setIdVersionMap(Map<String, String> idVersionMap) {
        this.idVersionMap = idVersionMap;
    }

    /**
     * Stays null until set; nothing here builds it from the other messages.
     */
    public String getCommitDescription() {
        return commitDescription;
    }

    public void setCommitDescription(String commitDescription) {
        this.commitDescription = commitDescription;
    }
}
