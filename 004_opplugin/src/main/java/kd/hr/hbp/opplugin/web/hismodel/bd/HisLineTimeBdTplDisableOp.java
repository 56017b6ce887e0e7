/*
 * Adds BaseDataDisableValidator to the validators of the operation this plugin is bound to, after
 * the parent's validators.
 */
package kd.hr.hbp.opplugin.web.hismodel.bd;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.form.plugin.bdctrl.BaseDataDisableValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.constants.newhismodel.HisFieldNameConstants;
import kd.hr.hbp.common.constants.newhismodel.HisLineTimeTplConstants;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * 禁用操作插件
 */
public class HisLineTimeBdTplDisableOp extends HRDataBaseOp implements HisFieldNameConstants, HisLineTimeTplConstants {

    private static final Log LOGGER = LogFactory.getLog(HisLineTimeBdTplDisableOp.class);

    public HisLineTimeBdTplDisableOp() {
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // Calling super first keeps the validators HRDataBaseOp registers; the one below is
        // appended to them.
        super.onAddValidators(args);
        args.addValidator(new BaseDataDisableValidator());
    }
}
