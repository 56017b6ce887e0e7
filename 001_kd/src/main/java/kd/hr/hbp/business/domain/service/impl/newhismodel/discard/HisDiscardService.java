/*
 * Validates discard requests and sends each one to the discard service that matches its entity.
 * batchDiscardBoData checks every item before it discards any of them. It then copies a
 * batch-level event id onto each item and calls discardBoData for each one. discardBoData turns
 * the request into a HisDiscardBo and asks HisDiscardServiceFactory for the implementation that
 * fits the entity's template.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel.discard;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.StringUtils;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.domain.model.newhismodel.HisDiscardBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransBo;
import kd.hr.hbp.business.domain.model.newhismodel.api.HisBatchDiscardApiBo;
import kd.hr.hbp.business.domain.model.newhismodel.api.HisDiscardApiBo;
import kd.hr.hbp.business.domain.service.newhismodel.IHisDiscardService;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

@ExcludeFromJacocoGeneratedReport
public class HisDiscardService {
    /**
     * Holds the lazily created shared instance; it is volatile so that the double-checked locking
     * in getInstance publishes a fully built object to other threads.
     */
    private static volatile HisDiscardService hisDiscardService = null;

    public static HisDiscardService getInstance() {
        if (Objects.isNull(hisDiscardService)) {
            synchronized (HisDiscardService.class) {
                if (Objects.isNull(hisDiscardService)) {
                    hisDiscardService = new HisDiscardService();
                }
            }
        }
        return hisDiscardService;
    }

    /**
     * Validation runs over the whole list first, so one bad entry throws before any entry is
     * discarded. An empty or null list is rejected outright.
     */
    public void batchDiscardBoData(HisBatchDiscardApiBo hisBatchDiscardApiBo) {
        List<HisDiscardApiBo> hisDiscardApiBoList = hisBatchDiscardApiBo.getHisDiscardApiBoList();
        if (CollectionUtils.isEmpty(hisDiscardApiBoList)) {
            throw new KDBizException(ResManager.loadKDString("入参[hisDiscardApiBoList]不能为空", "HisDiscardService_0", "hrmp-hbp-business", new Object[0]));
        }
        for (HisDiscardApiBo hisDiscardApiBo : hisDiscardApiBoList) {
            validate(hisDiscardApiBo);
        }
        Long eventId = hisBatchDiscardApiBo.getEventId();
        for (HisDiscardApiBo hisDiscardApiBo : hisDiscardApiBoList) {
            // The batch event id overrides each item's own event id only when it is non-null and
            // non-zero. For example, a batch event id of 0 leaves an item's event id of 7 in
            // place.
            if (eventId != null && eventId != 0L) {
                hisDiscardApiBo.setEventId(eventId);
            }
            discardBoData(hisDiscardApiBo);
        }
    }

    /**
     * Performs no validation itself, so direct callers must pass a non-empty entity number and bo
     * id set.
     */
    public void discardBoData(HisDiscardApiBo hisDiscardApiBo) {
        String entityNumber = hisDiscardApiBo.getEntityNumber();
        Set<Long> boIdSet = hisDiscardApiBo.getBoIdSet();
        Long eventId = hisDiscardApiBo.getEventId();
        
        IHisDiscardService iHisDiscardService = HisDiscardServiceFactory.getInstance(entityNumber);
        HisDiscardBo hisDiscardBo = new HisDiscardBo();
        hisDiscardBo.setEntityNumber(entityNumber);
        hisDiscardBo.setBoIdSet(boIdSet);
        // A HisTransBo is attached only for a real event id; otherwise the implementation receives
        // null and builds its own.
        if (eventId != null && eventId != 0L) {
            HisTransBo hisTransBo = new HisTransBo();
            hisTransBo.setEventId(eventId);
            hisDiscardBo.setHisTransBo(hisTransBo);
        }
        
        iHisDiscardService.discardPersonalData(hisDiscardBo);
    }

    /**
     * Throws a KDBizException for a null request, an empty entity number or an empty bo id set,
     * checked in that order.
     */
    public void validate(HisDiscardApiBo hisDiscardApiBo) {
        if (Objects.isNull(hisDiscardApiBo)) {
            throw new KDBizException(ResManager.loadKDString("入参[hisDiscardApiBo]不能为空", "HisDiscardService_1", "hrmp-hbp-business", new Object[0]));
        }
        String entityNumber = hisDiscardApiBo.getEntityNumber();
        Set<Long> boIdSet = hisDiscardApiBo.getBoIdSet();
        if (StringUtils.isEmpty(entityNumber)) {
            throw new KDBizException(ResManager.loadKDString("实体编码不能为空", "HisDiscardService_2", "hrmp-hbp-business", new Object[0]));
        }
        if (CollectionUtils.isEmpty(boIdSet)) {
            throw new KDBizException(ResManager.loadKDString("boId列表不能为空", "HisDiscardService_3", "hrmp-hbp-business", new Object[0]));
        }
    }
}
