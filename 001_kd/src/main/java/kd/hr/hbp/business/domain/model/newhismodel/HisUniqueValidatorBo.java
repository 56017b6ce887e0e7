/*
 * Carries the settings and the outcome of a composite-field uniqueness check for one data row. It
 * holds two scope flags, an optional precondition given either as a flag or as a BOSExpression,
 * and the result flag and message text used to build the prompt. All state is plain fields with
 * accessors, so callers decide the order of writes. Every boolean, including the entry-repeat
 * flag, starts false.
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import java.util.List;

import kd.bos.entity.formula.BOSExpression;

/**
 * @Description 组合字段校验对象  用于拼接提示消息
 */
public class HisUniqueValidatorBo {


    /**
     * Stored and returned by reference, so the list passed to the setter is the one later callers
     * see and can change.
     */
    private List<String> validation;

    /** 是否整个实体下校验*/
    private boolean isCheckAllEntity;

    /** 是否校验空值*/
    private boolean isCheckEmptyValue;

    /**
     * Boxed Integer, so it reads null until set rather than 0.
     */
    private Integer levelId;

    /**  前置条件   没有表达式  但是有条件设置*/
    private boolean hasPreCondition;

    /** 前置条件表达式*/
    private BOSExpression bosExpression;

    private String errorMessage;

    /** 组合字段比较校验结果*/
    private boolean validationResult;

    private boolean isHisVersion;

    private String compositeFieldDecs;

    private String dataNumber;

    /** 分录下的数据行是否已出错   面向校验 用于终止校验*/
    private boolean isEntryRepeat = false;

    /**
     * Because the field is named isEntryRepeat, the bean property these accessors expose is
     * entryRepeat; the same pattern gives hisVersion, checkAllEntity and checkEmptyValue.
     */
    public boolean isEntryRepeat() {
        return isEntryRepeat;
    }

    public void setEntryRepeat(boolean entryRepeat) {
        isEntryRepeat = entryRepeat;
    }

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

    public void setCheckAllEntity(boolean checkAllEntity) {
        isCheckAllEntity = checkAllEntity;
    }

    public void setCheckEmptyValue(boolean checkEmptyValue) {
        isCheckEmptyValue = checkEmptyValue;
    }

    public Integer getLevelId() {
        return levelId;
    }

    public boolean isCheckAllEntity() {
        return isCheckAllEntity;
    }

    public boolean isCheckEmptyValue() {
        return isCheckEmptyValue;
    }

    public void setLevelId(Integer levelId) {
        this.levelId = levelId;
    }

    /**
     * This flag and the expression are set separately, so the flag can be true while
     * getBosExpression returns null.
     */
    public boolean isHasPreCondition() {
        return hasPreCondition;
    }

    public void setHasPreCondition(boolean hasPreCondition) {
        this.hasPreCondition = hasPreCondition;
    }

    public BOSExpression getBosExpression() {
        return bosExpression;
    }

    public void setBosExpression(BOSExpression bosExpression) {
        this.bosExpression = bosExpression;
    }
}
