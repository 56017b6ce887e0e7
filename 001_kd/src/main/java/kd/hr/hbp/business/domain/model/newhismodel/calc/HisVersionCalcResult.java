/*
 * Outcome of a version calculation for one record: its id, version string and new data status,
 * plus three EffStartEndDateBo ranges. These are the old version's effective range and a first and
 * second computed range. The class only stores values, so any field is null until set.
 */
package kd.hr.hbp.business.domain.model.newhismodel.calc;

import kd.hr.hbp.business.domain.model.newhismodel.EffStartEndDateBo;

public class HisVersionCalcResult {

    private Long id;

    /**
     * Version is held as a String, not a number, so comparing two versions through this field
     * orders them as text.
     */
    private String version;

    /**
     * Status text for the new data; the class does not check it against any list of allowed
     * values.
     */
    private String newDataStatus;

    /**
     * 旧版本的生效失效日期
     */
    private EffStartEndDateBo oldEffStartEndDateBo;

    /**
     * 计算结果1
     */
    private EffStartEndDateBo firstEffStartEndDateBo;

    /**
     * 计算结果2
     */
    private EffStartEndDateBo secondEffStartEndDateBo;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getNewDataStatus() {
        return newDataStatus;
    }

    public void setNewDataStatus(String newDataStatus) {
        this.newDataStatus = newDataStatus;
    }

    public EffStartEndDateBo getOldEffStartEndDateBo() {
        return oldEffStartEndDateBo;
    }

    public void setOldEffStartEndDateBo(
            EffStartEndDateBo oldEffStartEndDateBo) {
        this.oldEffStartEndDateBo = oldEffStartEndDateBo;
    }

    public EffStartEndDateBo getFirstEffStartEndDateBo() {
        return firstEffStartEndDateBo;
    }

    public void setFirstEffStartEndDateBo(
            EffStartEndDateBo firstEffStartEndDateBo) {
        this.firstEffStartEndDateBo = firstEffStartEndDateBo;
    }

    /**
     * Nothing here requires the second computed range to be set, so it is null unless its setter
     * ran, and readers should allow for that.
     */
    public EffStartEndDateBo getSecondEffStartEndDateBo() {
        return secondEffStartEndDateBo;
    }

    public void setSecondEffStartEndDateBo(
            EffStartEndDateBo secondEffStartEndDateBo) {
        this.secondEffStartEndDateBo = secondEffStartEndDateBo;
    }
}
