/*
 * Holds the outcome of a composite-field uniqueness check. It has the same result, message, level,
 * history-version, field-description, data-number and entry-repeat fields as HisUniqueValidatorBo,
 * but not that class's scope flags or precondition. Nothing here copies values between the two
 * classes; callers fill each field through its setter.
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import java.util.List;

public class HisUniqueValidatorResultBo {

    /**
     * Stored and returned by reference; null until set.
     */
    private List<String> validation;

    /**
     * Boxed, so null until set rather than 0.
     */
    private Integer levelId;

    private String errorMessage;

    /** 组合字段比较校验结果*/
    private boolean validationResult;

    private boolean isHisVersion;

    private String compositeFieldDecs;

    private String dataNumber;

    /** 分录下的数据行是否已出错   面向校验 用于终止校验*/
    private boolean isEntryRepeat = false;

    /**
     * The field isEntryRepeat yields the bean property entryRepeat; isHisVersion likewise yields
     * hisVersion.
     */
    public boolean isEntryRepeat() {
        return isEntryRepeat;
    }

    public void setEntryRepeat(boolean entryRepeat) {
        isEntryRepeat = entryRepeat;
    }

    /**
     * Defaults to false, like every boolean in this class.
     */
    public boolean isValidationResult() {
        return validationResult;
    }

    public void setValidationResult(boolean validationResult) {
        this.validationResult = validationResult;
    }

    public boolean isHisVersion() {
        return isHisVersion;
    }

    public void setHisVersion(boolean hisVersion) {
        isHisVersion = hisVersion;
    }

    public String getCompositeFieldDecs() {
        return compositeFieldDecs;
    }

    public void setCompositeFieldDecs(String compositeFieldDecs) {
        this.compositeFieldDecs = compositeFieldDecs;
    }

    public String getDataNumber() {
        return dataNumber;
    }

    public void setDataNumber(String dataNumber) {
        this.dataNumber = dataNumber;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public List<String> getValidation() {
        return validation;
    }

    public void setValidation(List<String> validation) {
        this.validation = validation;
    }

    public Integer getLevelId() {
        return levelId;
    }

    public void setLevelId(Integer levelId) {
        this.levelId = levelId;
    }
}
