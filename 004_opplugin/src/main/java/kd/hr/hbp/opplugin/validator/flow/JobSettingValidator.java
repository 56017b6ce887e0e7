/*
 * Checks business-event settings on save, submit and the two confirm-change operations by looking
 * at each document's "jobaction" rows; other operation keys, a blank one included, run no check. A
 * document with no action rows gets one message naming the action grid and skips the counting.
 * Otherwise rows are counted by action type, and each breach becomes a fatal error message on that
 * document.
 */
package kd.hr.hbp.opplugin.validator.flow;

import java.text.MessageFormat;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;

import org.apache.commons.lang3.StringUtils;

/**
 * 业务事件设置数据校验
 */
public class JobSettingValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] data = this.getDataEntities();
        String operationKey = this.getOperateKey();
        // Returning here also keeps a null key out of the switch, where it would throw.
        if (StringUtils.isBlank(operationKey)) {
            return;
        }
        switch (operationKey) {
            case "save":
            case "submit":
            case "confirmchange":
            case "confirmchangenoaudit":
                for (ExtendedDataEntity dataEntity : data) {
                    this.checkOpType(dataEntity);
                }
                break;
        }
    }

    /**
     * Requires exactly one "execute" row and allows at most one "reset" row; rows of other action
     * types are not counted. For example, types execute, reset, reset give executeNum 1 and
     * resetNum 2, so only the reset message is added. A document with no execute row is reported
     * even when its reset count is within the limit.
     */
    private void checkOpType(ExtendedDataEntity dataEntity) {
        DynamicObject dy = dataEntity.getDataEntity();
        DynamicObjectCollection opEntries = dy.getDynamicObjectCollection("jobaction");
        if (opEntries.isEmpty()) {
            String actionControlApDisplayName = this.getActionControlApDisplayName(dy.getDataEntityType().getName());
            this.addFatalErrorMessage(dataEntity,
                    MessageFormat.format(ResManager.loadKDString("[{0}]不能为空", "JobSettingValidator_0", "hrmp-hbp-opplugin"),
                            actionControlApDisplayName));
            return;
        }
        // 执行类型必须有且只有一个，重置类型最多一个
        int executeNum = 0;
        int resetNum = 0;
        ComboProp actionTypeProp = (ComboProp)opEntries.getDynamicObjectType().getProperty("actiontype");
        for (DynamicObject entry : opEntries) {
            String opType = entry.getString(actionTypeProp);
            if ("execute".equals(opType)) {
                executeNum++;
            } else if ("reset".equals(opType)) {
                resetNum++;
            }
        }
        if (0 == executeNum) {
            String exeDisplayName = actionTypeProp.getItemByName("execute");
            this.addFatalErrorMessage(dataEntity,
                    MessageFormat.format(ResManager.loadKDString("必须有一个[{0}]为[{1}]的节点",
                            "JobSettingValidator_1", "hrmp-hbp-opplugin"), actionTypeProp.getDisplayName()
                            .getLocaleValue(), exeDisplayName));
        } else if (executeNum > 1) {
            String exeDisplayName = actionTypeProp.getItemByName("execute");
            this.addFatalErrorMessage(dataEntity,
                    MessageFormat.format(ResManager.loadKDString("[{0}]为[{1}]的节点只能存在一个",
                            "JobSettingValidator_2", "hrmp-hbp-opplugin"), actionTypeProp.getDisplayName()
                            .getLocaleValue(), exeDisplayName));
        }
        if (resetNum > 1) {
            String resetDisplayName = actionTypeProp.getItemByName("reset");
            this.addFatalErrorMessage(dataEntity,
                    MessageFormat.format(ResManager.loadKDString("[{0}]为[{1}]的节点只能存在一个",
                            "JobSettingValidator_2", "hrmp-hbp-opplugin"), actionTypeProp.getDisplayName()
                            .getLocaleValue(), resetDisplayName));
        }
    }

    /**
     * Reads the runtime form metadata for the entity number and returns the localized caption of
     * the control keyed "jobactionap", or "" when the form has no such control. The caption names
     * the action grid in the empty-rows message.
     */
    private String getActionControlApDisplayName(String entityNumber) {
        String jobActionControlDisplayName = "";
        FormMetadata formMetadata = (FormMetadata)MetadataDao
                .readRuntimeMeta(MetadataDao.getIdByNumber(entityNumber, MetaCategory.Form), MetaCategory.Form);
        Optional<ControlAp<?>> jobActionControlApOp =
                formMetadata.getItems().stream().filter(controlAp -> "jobactionap".equals(controlAp.getKey()))
                        .findFirst();
        if (jobActionControlApOp.isPresent()) {
            jobActionControlDisplayName = jobActionControlApOp.get().getName().getLocaleValue();
        }
        return jobActionControlDisplayName;
    }
}
