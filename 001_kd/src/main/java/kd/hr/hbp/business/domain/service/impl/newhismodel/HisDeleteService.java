/*
 * Deletes history-model business objects by their boid values, together with the event records
 * tied to them. deleteBo validates the request, removes the event data, and then deletes the
 * entity rows. When HisCommonService.isBuBaseData is true for the entity, it runs the platform's
 * base-data delete handler first. Event cleanup goes through the event group registered for the
 * entity, which names the event, business-event and version-event entities. Events are removed
 * only when no remaining business event still points at them.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.domain.model.newhismodel.HisBaseBo;
import kd.hr.hbp.business.domain.repository.HisEventEntityRepository;
import kd.hr.hbp.business.domain.service.impl.newhismodel.revocation.HisModelEventDataService;
import kd.hr.hbp.business.domain.service.newhismodel.IHisDeleteService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HisDeleteService implements IHisDeleteService {

    /**
     * Lazily created singleton, published safely by the volatile field and the double-checked lock
     * in getInstance.
     */
    private static volatile HisDeleteService hisDeleteService = null;

    public static HisDeleteService getInstance() {
        if (HisDeleteService.hisDeleteService == null) {
            synchronized (HisDeleteService.class) {
                if (HisDeleteService.hisDeleteService == null) {
                    HisDeleteService.hisDeleteService = new HisDeleteService();
                }
            }
        }
        return HisDeleteService.hisDeleteService;
    }

    @Override
    public void deleteBoEventData(HisBaseBo hisBaseBo) {
        // When called directly this method does no validation, so the boid list must be non-null;
        // deleteBo checks the list first.
        Long[] boIds = hisBaseBo.getBoIdList().toArray(new Long[hisBaseBo.getBoIdList().size()]);
        String entityNumber = hisBaseBo.getEntityNumber();
        DynamicObject dyEventGroup = HisModelEventDataService.getInstance().getEventGroupDyByEntity(entityNumber);
        // If no event group is registered for the entity, no event data is touched.
        if (dyEventGroup != null) {
            DynamicObject dyEvent = dyEventGroup.getDynamicObject("evententity");
            DynamicObject dyBsEvent = dyEventGroup.getDynamicObject("busevententity");
            DynamicObject dyVersionEvent = dyEventGroup.getDynamicObject("hisevententity");
            String eventEntityNumber = dyEvent.getString("number");
            String bussEventEntityNumber = dyBsEvent.getString("number");
            String versionEventEntityNumber = dyVersionEvent.getString("number");
            HRBaseServiceHelper eventServiceHelper = new HRBaseServiceHelper(eventEntityNumber);
            HRBaseServiceHelper bussEventServiceHelper = new HRBaseServiceHelper(bussEventEntityNumber);
            HRBaseServiceHelper versionEventServiceHelper = new HRBaseServiceHelper(versionEventEntityNumber);
            // 查询业务事件数据
            DynamicObject[] dyBussEvents = HisEventEntityRepository.queryBussEventByBoIds(bussEventServiceHelper, boIds);
            // Business-event ids and their parent event ids are collected before any deletion,
            // because the version-event delete and the orphan check both need them after the
            // business-event rows are gone.
            Set<Long> bussEventIdSet = new HashSet<>(dyBussEvents.length);
            Set<Long> eventIdSet = new HashSet<>(dyBussEvents.length);
            for (DynamicObject dynamicObject : dyBussEvents) {
                bussEventIdSet.add(dynamicObject.getLong("id"));
                eventIdSet.add(dynamicObject.getLong("event"));
            }
            // 删除版本事件
            HisEventEntityRepository.deleteVersionEvent(versionEventServiceHelper, bussEventIdSet.toArray(new Long[bussEventIdSet.size()]));
            // 删除业务事件
            HisEventEntityRepository.deleteBussEvent(bussEventServiceHelper, boIds);
            // 查询删除业务事件后剩余的业务事件
            DynamicObject[] dyRestEvent = HisEventEntityRepository.queryBussEventByEventIds(bussEventServiceHelper,
                    boIds, eventIdSet.toArray(new Long[eventIdSet.size()]));
            // Events still referenced by surviving business events are kept. If the deleted
            // business events pointed at events 10 and 11 and another business event still points
            // at 11, only 10 is deleted.
            Set<Long> restEventId = Arrays.stream(dyRestEvent).map(dy -> dy.getLong("event")).collect(Collectors.toSet());
            eventIdSet.removeAll(restEventId);
            // The delete call is skipped when every collected event is still referenced.
            if (eventIdSet.size() > 0) {
                // 删除事件
                HisEventEntityRepository.deleteEvent(eventServiceHelper, eventIdSet.toArray(new Long[eventIdSet.size()]));
            }
        }
    }

    /**
     * 删除实体数据及其事件数据
     */
    @Override
    public void deleteBo(HisBaseBo hisBaseBo) {
        // 参数校验
        validateParam(hisBaseBo);
        // 删除事件对象数据
        deleteBoEventData(hisBaseBo);
        // 主对象实体数据的删除
        deleteBoData(hisBaseBo);
    }

    private void deleteBoData(HisBaseBo hisBaseBo) {
        String entityNumber = hisBaseBo.getEntityNumber();
        List<Long> boIds = hisBaseBo.getBoIdList();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
        // 删除主对象实体数据
        // 先判断是否有基础数据的问题
        if (HisCommonService.getInstance().isBuBaseData(entityNumber)) {
            QFilter qFilter[] = new QFilter[]{new QFilter("boid", "in", boIds)};
            DynamicObject[] dynamicObjects = serviceHelper.loadDynamicObjectArray(qFilter);
            // 基础数据删除处理
            BaseDataServiceHelper.baseDataDeleteHandler(dynamicObjects);
        }
        QFilter qFilter[] = new QFilter[]{new QFilter("boid", "in", boIds)};
        // Every row whose boid is in the list is deleted, not just one row per boid.
        serviceHelper.deleteByFilter(qFilter);
    }

    /**
     * 参数校验
     */
    private void validateParam(HisBaseBo hisBaseBo) {
        // Checks run in order: null request, then empty entity number, then empty boid list. Each
        // failure throws a KDBizException with its own message.
        if (hisBaseBo == null) {
            throw new KDBizException(ResManager.loadKDString("删除参数为空", "HisDeleteService_1", "hrmp-hbp-business", new Object[0]));
        }
        String entityNumber = hisBaseBo.getEntityNumber();
        if (StringUtils.isEmpty(entityNumber)) {
            throw new KDBizException(ResManager.loadKDString("实体编码为空", "HisDeleteService_2", "hrmp-hbp-business", new Object[0]));
        }
        if (CollectionUtils.isEmpty(hisBaseBo.getBoIdList())) {
            throw new KDBizException(ResManager.loadKDString("boid数据为空", "HisDeleteService_3", "hrmp-hbp-business", new Object[0]));
        }
    }
}
