/*
 * Chooses the discard implementation from the template relation that HisCommonService reports for
 * an entity number: LINETIMESEQ_TPL maps to HisTimeDiscardService, NONLINETIMESEQ_TPL maps to
 * HisNoTimeDiscardService, and any other result throws a KDBizException.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel.discard;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisCommonService;
import kd.hr.hbp.business.domain.service.newhismodel.IHisDiscardService;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.constants.newhismodel.EnumEntityTpl;

/**
 * 历史作废工厂类
 */
@ExcludeFromJacocoGeneratedReport
public class HisDiscardServiceFactory {
    
    public static IHisDiscardService getInstance(String entityNumber) {
        // The template number is looked up on every call and is not cached here.
        String entityType = HisCommonService.getInstance().entityInhRelation(entityNumber);
        if (EnumEntityTpl.LINETIMESEQ_TPL.getNumber().equals(entityType)) {
            return HisTimeDiscardService.getInstance();
        } else if (EnumEntityTpl.NONLINETIMESEQ_TPL.getNumber().equals(entityType)) {
            return HisNoTimeDiscardService.getInstance();
        } else {
            throw new KDBizException(ResManager.loadKDString("该实体非历史模型实体", "HisDiscardServiceFactory_0", "hrmp-hbp-business", new Object[0]));
        }
    }
}
