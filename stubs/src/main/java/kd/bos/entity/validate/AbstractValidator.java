// Stand-in of the host platform class kd.bos.entity.validate.AbstractValidator, written from this project's callers.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

/** Base of the validators that an operation runs over its rows (see OperationServiceHelper). */
public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    protected String entityKey;
    protected ValidateContext validateContext;
    protected ValidateResult validateResult;
    private ValidatePriority validatePriority = ValidatePriority.Default;
    private final List<ExtendedDataEntity> falseDataEntities = new ArrayList<>();

    /** Called by the operation runner before initializeConfiguration and validate. */
    public void initialize(ValidateContext context, ExtendedDataEntity[] rows) {
        this.validateContext = context;
        this.dataEntities = rows;
        if (entityKey == null) {
            entityKey = context.getEntityNumber();
        }
        initValidateResult();
    }

    protected void initValidateResult() {
        validateResult = new ValidateResult();
    }

    public void initializeConfiguration() {
    }

    public Set<String> preparePropertys() {
        return new HashSet<>();
    }

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getOperateKey() {
        return validateContext.getOperateKey();
    }

    public String getOperationName() {
        Object name = validateContext.getOperateMetaMap().get("name");
        return name != null ? name.toString() : getOperateKey();
    }

    public OperateOption getOption() {
        return validateContext.getOption();
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public ValidateContext getValidateContext() {
        return validateContext;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    public ValidatePriority getValidatePriority() {
        return validatePriority;
    }

    public void setValidatePriority(ValidatePriority validatePriority) {
        this.validatePriority = validatePriority;
    }

    /** Rows the validator rejects without a message; they leave the operation like rows with errors. */
    public List<ExtendedDataEntity> getFalseDataEntities() {
        return falseDataEntities;
    }

    protected void addErrorMessage(ExtendedDataEntity row, String message) {
        addMessage(row, message, ErrorLevel.Error);
    }

    protected void addFatalErrorMessage(ExtendedDataEntity row, String message) {
        addMessage(row, message, ErrorLevel.FatalError);
    }

    private void addMessage(ExtendedDataEntity row, String message, ErrorLevel level) {
        ValidationErrorInfo info = new ValidationErrorInfo("", row.getBillPkId(), row.getDataEntityIndex(),
                row.getRowIndex(), "", getOperationName(), message, level);
        info.setEntityKey(entityKey);
        validateResult.addErrorInfo(info);
    }
}
