/*
 * Saves a batch of structure history records with an all-or-nothing check. After the inherited
 * pre-add step, getErrorInfoByMulDy is asked for errors. If any are reported, the message is
 * logged and thrown as KDBizException before anything is saved. Otherwise each record gets history
 * and system fields and isnewbo false, and the batch is saved and passed to the after-add step.
 */
package kd.hr.hbp.business.history.service;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;

public class OrgStructureLongNumberChangeService extends CompositionTimeSeqAttachService {
    private static final Log logger = LogFactory.getLog(OrgStructureLongNumberChangeService.class);

    @Override
    public void batchAddNewDataHis(List<DynamicObject> hisDynList) {
        beforeAddNewDataHis(hisDynList);

        String errorInfo = getErrorInfoByMulDy(hisDynList);
        if (!HRStringUtils.isEmpty(errorInfo)) {
            logger.error("OrgStructureLongNumberChangeService.batchAddNewDataHis : " + errorInfo);
            throw new KDBizException(errorInfo);
        }

        // One timestamp is shared by every record in the batch.
        Date dateNow = new Date();
        hisDynList.forEach(hisDy -> {
            setHisField(hisDy, dateNow);
            setSysField(hisDy, dateNow);
            hisDy.set("isnewbo", false);
        });

        hisServiceHelper.save(hisDynList.toArray(new DynamicObject[hisDynList.size()]));

        afterAddNewDataHis(hisDynList);
    }
}
