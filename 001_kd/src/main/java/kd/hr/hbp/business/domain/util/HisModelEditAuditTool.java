/*
 * Decides whether an entity needs approval, for a list view, an edit form or an operation. The
 * answer comes from the entity's base-data configuration. The edit and operation variants return
 * false outright when the entity has no status property.
 */
package kd.hr.hbp.business.domain.util;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.hr.hbp.common.constants.newhismodel.HisLineTimeTplConstants;
import kd.hr.hbp.common.util.HRStringUtils;

public class HisModelEditAuditTool implements HisLineTimeTplConstants{

    /**
     * 获取是否需要审批--列表
     * @param view
     * @return
     */
    public static boolean getNeedAuditForBillList(IFormView view){
        // view must be a ListView; the cast fails otherwise.
        String entityNum = ((ListView)view).getBillFormId();
        return HRBaseDataConfigUtil.getAudit(entityNum);
    }

    /**
     * 获取是否需要审批--单据
     * @param model
     * @param view
     * @return
     */
    public static boolean getNeedAuditForBillEdit(IDataModel model, IFormView view){
        // The status property is checked on model, but the configuration lookup uses the entity of
        // view's model.
        IDataEntityProperty property = model.getProperty("status");
        if(property == null){
            return false;
        }
        return HRBaseDataConfigUtil.getAudit(view.getModel().getDataEntityType().getName());
    }


    /**
     * 是否需要审批--操作
     * @param dataEntityType
     * @return
     */
    public static boolean getNeedAuditForOp(IDataEntityType dataEntityType){
        // Only the type's own properties are searched for one named status.
        if(dataEntityType.getProperties().stream().map(IMetadata::getName)
                .anyMatch(prop-> HRStringUtils.equals(prop, "status"))){
            return HRBaseDataConfigUtil.getAudit(dataEntityType.getName());
        }
        return false;
    }

}
