/*
 * Discards records of entities without a time sequence. It loads the records by id, sets each
 * one's datastatus to DISCARDED in memory, and passes them to
 * HisNonLineTimeService.handlePersonalChangeData with the event id in a map. When no HisTransBo
 * was supplied, one is built with a newly generated event id.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel.discard;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.model.newhismodel.HisDiscardBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransBo;
import kd.hr.hbp.business.domain.repository.HisCommonEntityRepository;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisNonLineTimeService;
import kd.hr.hbp.business.domain.service.newhismodel.IHisDiscardService;
import kd.hr.hbp.business.domain.service.newhismodel.IHisNonLineTimeService;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.constants.newhismodel.EventOperateEnums;

@ExcludeFromJacocoGeneratedReport
public class HisNoTimeDiscardService implements IHisDiscardService {

    /**
     * Lazily created shared instance, published safely by volatile double-checked locking in
     * getInstance.
     */
    private static volatile HisNoTimeDiscardService hisNoTimeDiscardService = null;

    public static HisNoTimeDiscardService getInstance() {
        if (Objects.isNull(hisNoTimeDiscardService)) {
            synchronized (HisNoTimeDiscardService.class) {
                if (Objects.isNull(hisNoTimeDiscardService)) {
                    hisNoTimeDiscardService = new HisNoTimeDiscardService();
                }
            }
        }
        return hisNoTimeDiscardService;
    }

    @Override
    public void discardPersonalData(HisDiscardBo hisDiscardBo) {
        String entityNumber = hisDiscardBo.getEntityNumber();
        Set<Long> boIdSet = hisDiscardBo.getBoIdSet();
        QFilter idFilter = new QFilter("id", "in", boIdSet);
        DynamicObject[] curPersonalDys = HisCommonEntityRepository.loadDynamicObjectArray(entityNumber, idFilter);
        // Only the in-memory objects change here; what happens to them next is left to
        // handlePersonalChangeData.
        Arrays.stream(curPersonalDys).forEach(curPersonalDy -> curPersonalDy.set("datastatus", EnumHisDataVersionStatus.DISCARDED.getStatus()));
        IHisNonLineTimeService hisNonLineTimeService = new HisNonLineTimeService();

        HisTransBo hisTransBo = hisDiscardBo.getHisTransBo();
        // When called through HisDiscardService, a HisTransBo is present only if a non-null,
        // non-zero event id was given, so its event id can be read directly.
        if (hisTransBo == null) {
            hisTransBo = buildHisTransBo(hisTransBo, boIdSet, entityNumber);
        }
        Long eventId = hisTransBo.getEventId();
        // The map carries a single eventId entry, which is how handlePersonalChangeData receives
        // the event.
        Map<String, Object> originalEventMap = new HashMap<>(8);
        originalEventMap.put("eventId", eventId);
        hisNonLineTimeService.handlePersonalChangeData(curPersonalDys, originalEventMap);
    }

    /**
     * The batch type is SINGLE when exactly one bo id is given and ATOM otherwise, so three ids
     * give ATOM. A missing or zero event id is replaced by an id from ORM.genLongId for the
     * entity.
     */
    private HisTransBo buildHisTransBo(HisTransBo hisTransBo, Set<Long> boIdSet, String entityNumber) {
        if (hisTransBo == null) {
            hisTransBo = new HisTransBo();
        }
        if (boIdSet.size() == 1) {
            hisTransBo.setTransBatchType(EventOperateEnums.EVENT_PATCH_TYPE_SINGLE.getValue());
        } else {
            hisTransBo.setTransBatchType(EventOperateEnums.EVENT_PATCH_TYPE_ATOM.getValue());
        }
        Long eventId = hisTransBo.getEventId();
        if (eventId == null || eventId == 0L) {
            eventId = ORM.create().genLongId(entityNumber);
            hisTransBo.setEventId(eventId);
        }
        return hisTransBo;
    }
}
