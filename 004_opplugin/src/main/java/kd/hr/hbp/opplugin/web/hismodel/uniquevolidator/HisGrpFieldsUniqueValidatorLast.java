/*
 * Runs after the other validators and merges their errors into this validator's own
 * GroupFieldsUniqueValidateResult. It gathers error infos from every earlier result, and field
 * keys only from group-field uniqueness results. If any errors exist, it clears the context's
 * error list and removes field keys that belong to entry or sub-entry entities. It then stores the
 * remaining keys and all collected infos in its own result.
 */
package kd.hr.hbp.opplugin.web.hismodel.uniquevolidator;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.GroupFieldsUniqueValidateResult;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 分组字段唯一性校验器 剔除单据体字段
 */

public class HisGrpFieldsUniqueValidatorLast extends AbstractValidator {

    private static final Log LOGGER = LogFactory.getLog(HisGrpFieldsUniqueValidatorLast.class);

    /**
     * The result must be a GroupFieldsUniqueValidateResult, because `validate` casts it to one to
     * set the field keys.
     */
    protected void initValidateResult() {
        validateResult = new GroupFieldsUniqueValidateResult();
    }

    @Override
    public void initializeConfiguration() {
        super.initializeConfiguration();
    }

    @Override
    public void validate() {
        long startTime = System.currentTimeMillis();
        List<OperateErrorInfo> operateErrorInfos = new ArrayList(16);
        List<String> errorFields = Lists.newArrayListWithExpectedSize(16);
        List<String> entryFields = Lists.newArrayListWithExpectedSize(16);
        ValidateContext validateContext = this.getValidateContext();
        List<ValidateResult> validateErrors = validateContext.getValidateResults().getValidateErrors();

        for (ValidateResult validateError : validateErrors) {
            if (validateError instanceof GroupFieldsUniqueValidateResult) {
                errorFields.addAll(((GroupFieldsUniqueValidateResult) validateError).getFieldKeys());
                operateErrorInfos.addAll(validateError.getAllErrorInfo());
            } else {
                operateErrorInfos.addAll(validateError.getAllErrorInfo());
            }
        }

        // With no errors collected, earlier results stay in the context untouched and this result
        // stays empty.
        if (operateErrorInfos.size() > 0) {

            // 获取字段
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(this.validateContext.getEntityNumber());
            Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
            // 获取所有的单据体字段
            for (Map.Entry<String, EntityType> entry : allEntities.entrySet()) {
                EntityType value = entry.getValue();
                // Collects the names of all fields defined on entry and sub-entry entities, so
                // they can be removed from the reported keys.
                if (value instanceof EntryType || value instanceof SubEntryType) {
                    Map<String, IDataEntityProperty> fields = value.getFields();
                    entryFields.addAll(fields.keySet());
                }
            }


            // Earlier results are dropped, so the collected error infos remain only in this
            // validator's result.
            validateErrors.clear();
            errorFields.removeAll(entryFields);
            ((GroupFieldsUniqueValidateResult) validateResult).setFieldKeys(errorFields);
            validateResult.setAllErrorInfo(operateErrorInfos);
            // Logs the elapsed milliseconds and the number of data entities checked.
            LOGGER.info("HisGrpFieldsUniqueValidatorLast, time: {}, dataCount: {}", (System.currentTimeMillis() - startTime), this.getDataEntities().length);
        }
    }
}
