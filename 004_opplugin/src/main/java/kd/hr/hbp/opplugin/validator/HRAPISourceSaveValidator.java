package kd.hr.hbp.opplugin.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Checks an API source template (hbp_apisourcetpl) before HRAPISourceSaveOp writes its apixml:
 * the main query entity is set, every API field has a key, and no entity or API field key repeats.
 */
public class HRAPISourceSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject data = dataEntity.getDataEntity();
            if (data.getDynamicObject("mainentity") == null) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请选择主实体。",
                        "HRAPISourceSaveValidator_0", "hrmp-hbp-opplugin", new Object[0]));
            }
            Set<String> entityKeys = new HashSet<>(16);
            for (DynamicObject entity : data.getDynamicObjectCollection("entryentity1")) {
                String entityKey = entity.getString("entitykey1");
                if (HRStringUtils.isNotEmpty(entityKey) && !entityKeys.add(entityKey)) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("实体%s重复。",
                            "HRAPISourceSaveValidator_1", "hrmp-hbp-opplugin", new Object[0]), entityKey));
                }
            }
            Set<String> apiFieldKeys = new HashSet<>(16);
            int row = 0;
            for (DynamicObject field : data.getDynamicObjectCollection("entryfield1")) {
                row++;
                String apiFieldKey = field.getString("apifieldkey1");
                if (HRStringUtils.isEmpty(apiFieldKey)) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("字段分录第%s行：请填写API字段标识。",
                            "HRAPISourceSaveValidator_2", "hrmp-hbp-opplugin", new Object[0]), row));
                } else if (!apiFieldKeys.add(apiFieldKey)) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("字段分录第%1$s行：API字段标识%2$s重复。",
                            "HRAPISourceSaveValidator_3", "hrmp-hbp-opplugin", new Object[0]), row, apiFieldKey));
                }
            }
        }
    }
}
