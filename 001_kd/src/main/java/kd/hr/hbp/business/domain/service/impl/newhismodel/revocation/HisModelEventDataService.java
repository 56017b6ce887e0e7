/*
 * Applies a revocation to event records and resolves event tables for entities. processEventData
 * first saves a revocation event that points back to the original event, then sets the original
 * event's status to partly or fully revoked. getEventGroupDyByEntity looks up an entity's
 * registered event entity and falls back to its app's default event, throwing when the entity or
 * its app id cannot be found. buildHisTransRevocationBoList creates one revocation item per entity
 * number when the request carries none.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel.revocation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.application.impl.common.DynamicObjectCommonService;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransRevocationBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransRevocationListBo;
import kd.hr.hbp.business.domain.repository.HisCommonEntityRepository;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EventOperateEnums;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class HisModelEventDataService {
    /**
     * Volatile makes the lazily created instance visible to every thread once getInstance assigns
     * it under the lock.
     */
    private static volatile HisModelEventDataService hisModelEventDataService = null;

    /**
     * 单例模式
     *
     * @return HisModelEventDataService
     */
    public static HisModelEventDataService getInstance() {
        if (hisModelEventDataService == null) {
            synchronized (HisModelEventDataService.class) {
                if (hisModelEventDataService == null) {
                    hisModelEventDataService = new HisModelEventDataService();
                }
            }
        }
        return hisModelEventDataService;
    }

    /**
     * The new revocation event is saved before the original event's status is updated. The flag
     * only decides whether updateOldEvent re-reads the business event rows or marks the event
     * fully revoked at once.
     */
    public void processEventData(HRBaseServiceHelper eventHelper, DynamicObject eventDy, long newEventId, Date operationDate, boolean isPartRevocation, HRBaseServiceHelper busiEventHelper){
        //新增事件处理
        addNewEvent(eventHelper, eventDy, newEventId, operationDate);
        //更新原事件
        updateOldEvent(eventHelper, isPartRevocation, eventDy, busiEventHelper);
    }

    /**
     * 查询事件记录表的动态实体对象
     *
     * @param entityNumber
     * @return evententity Dy
     */
    public DynamicObject getEventGroupDyByEntity(String entityNumber) {
        // A null entity number returns null instead of throwing, unlike the lookups further down.
        if (entityNumber == null) {
            return null;
        }
        // 获取事件表数据
        DynamicObject entityConfig = HisCommonEntityRepository.getEntityToEventDy(entityNumber);
        // The entity's own registered event entity takes precedence over its app's default event.
        if (entityConfig != null) {
            DynamicObject eventTableConfigDy = entityConfig.getDynamicObject("evententity");
            if (eventTableConfigDy != null) {
                return eventTableConfigDy;
            }
        }
        // 获取实体对应的业务应用
        DynamicObject dyEntityApp = HisCommonEntityRepository.getEntityToAppDy(entityNumber);
        if (dyEntityApp == null) {
            // An entity with no app mapping is treated as nonexistent and stops processing with a
            // localized error.
            throw new KDBizException(String.format(ResManager.loadKDString("实体对象不存在，实体编码：%s。", "HisModelEventDataService_1", "hrmp-hbp-business"), entityNumber));
        }
        String appID = dyEntityApp.getString("bizappid.id");
        if (StringUtils.isEmpty(appID)) {
            throw new KDBizException(String.format(ResManager.loadKDString("实体对象的应用ID为空，实体编码：%s。", "HisModelEventDataService_2", "hrmp-hbp-business"), entityNumber));
        }
        //查询默认事件
        DynamicObject dyAppEvent = HisCommonEntityRepository.getAppDefaultEventDy(appID);
        if (!HRObjectUtils.isEmpty(dyAppEvent)) {
            return dyAppEvent.getDynamicObject("evententity");
        }
        // Null here means the app exists but has no default event entity.
        return null;
    }

    /**
     * 构建 HisTransRevocationBo 对象
     * 根据传入的参数创建或填充HisTransRevocationBo对象列表
     *
     * @param hisTransRevocationListBo 包含HisTransRevocationBo列表的对象
     * @param entityNumberSet          实体编号集合
     */
    public void buildHisTransRevocationBoList(HisTransRevocationListBo hisTransRevocationListBo, Set<String> entityNumberSet) {
        if (hisTransRevocationListBo == null) {
            return;
        }
        List<HisTransRevocationBo> hisTransRevocationBoList = hisTransRevocationListBo.getListHisTransRevocationBo();
        // Items are only generated when the request has none; an existing non-empty list is left
        // unchanged even if entity numbers are supplied.
        if (CollectionUtils.isEmpty(hisTransRevocationBoList)) {
            if (entityNumberSet == null) {
                return;
            }
            // For example, the set {A, B} yields two items that carry only an entity number, with
            // event id and other fields left unset.
            hisTransRevocationBoList = new ArrayList<>(entityNumberSet.size());
            //构建HisTransRevocationBo，添加至HisTransRevocationBoList
            for (String entityNumber : entityNumberSet) {
                HisTransRevocationBo hisTransRevocationBo = new HisTransRevocationBo();
                hisTransRevocationBo.setEntityNumber(entityNumber);
                hisTransRevocationBoList.add(hisTransRevocationBo);
            }
            hisTransRevocationListBo.setListHisTransRevocationBo(hisTransRevocationBoList);
        }
    }

    /**
     * 此方法用于添加新的事件到事件日志中，目的是处理事件撤销操作并记录相关信息。
     *
     * @param eventHelper   事件助手，用于事件的创建与更新。
     * @param eventDy       动态对象，包含被撤销事件的信息。
     * @param newEventId    撤销事件的ID。
     * @param operationDate 执行撤销操作的日期。
     */
    private void addNewEvent(HRBaseServiceHelper eventHelper, DynamicObject eventDy, long newEventId, Date operationDate) {
        // 通过ID查询事件，以检查事件是否存在
        QFilter qFilter = new QFilter("id", "=", newEventId);
        // Loading by the new id lets a record that already exists for it be reused instead of
        // duplicated.
        DynamicObject newEventDy = eventHelper.loadDynamicObject(qFilter);

        // 如果事件存在，则更新事件信息；否则，创建一个新的事件记录
        if (!HRObjectUtils.isEmpty(newEventDy)) {
            // An existing record is marked as an atomic batch and gets modify info. A fresh record
            // copies the original event's batch type and gets creation info stamped with the
            // operation date.
            newEventDy.set("eventbatchtype", EventOperateEnums.EVENT_PATCH_TYPE_ATOM.getValue());
            DynamicObjectCommonService.getInstance().setSimpleModifyInfo(newEventDy);
        } else {
            newEventDy = eventHelper.generateEmptyDynamicObject();
            newEventDy.set("id", newEventId);
            newEventDy.set("eventbatchtype", eventDy.get("eventbatchtype"));
            DynamicObjectCommonService.getInstance().setSimpleNewInfoByTime(newEventDy, operationDate);
        }

        // 设置事件属性，包括事件类型、执行方式、状态等，并记录需要撤销的事件ID
        newEventDy.set("eventtype", EventOperateEnums.EVENT_TYPE_REVOCATION.getValue());
        newEventDy.set("executeway", EventOperateEnums.EVENT_EXECUTE_HANDLE.getValue());
        newEventDy.set("status", EventOperateEnums.EVENT_STATUS_ALREADY_EXEC.getValue());
        // This link from the revocation event to the revoked event's id is what ties the two
        // records together.
        newEventDy.set("canceledeventid", eventDy.getLong("id"));

        // 保存更新后的事件信息
        DynamicObjectCommonService.getInstance().setSimpleOperateInfoByTime(newEventDy, operationDate);
        // Operate info is stamped with the operation date before saving, so both the update and
        // the creation paths record the revocation time.
        eventHelper.saveOne(newEventDy);
    }

    /**
     * 函数目的：更新旧事件的状态，通过事件助手和动态对象传递事件参数，支持部分或完全撤销。
     *
     * @param eventHelper 事件助手对象，用于执行事件相关的操作。
     * @param isPartRevocation 是否为部分撤销操作的标志。
     * @param eventDy 动态对象，包含事件的详细信息。
     * @param busiEventHelper 业务事件助手对象，用于处理与业务事件相关的查询和操作。
     */
    private void updateOldEvent(HRBaseServiceHelper eventHelper, boolean isPartRevocation, DynamicObject eventDy, HRBaseServiceHelper busiEventHelper) {
        // Only the status column of the queried rows affects the outcome; the other selected
        // columns are not read here.
        if (isPartRevocation) {
            //部分撤销
            QFilter busiEventQfilter = new QFilter("event", "=", eventDy.getLong("id"));
            //获取所有子事件
            DynamicObject[] allBusiEventDys = busiEventHelper.query("id,sourceentity,boid,isbusinesseventbo,status,canceledeventid",
                    busiEventQfilter.toArray());
            // Rows already in revoked status are excluded, and whether any remain decides the new
            // status. For example, three rows with one revoked leave two, so the event is marked
            // partly revoked; if all three are revoked, none remain and it is marked fully
            // revoked.
            List<DynamicObject> filterAllBusiEventDys = Arrays.stream(allBusiEventDys)
                    .filter(
                            dy -> !HRStringUtils.equals(dy.getString("status"), EventOperateEnums.EVENT_STATUS_ALREADY_REVOCATION.getValue())
                    )
                    .collect(Collectors.toList());

            //如果含有未撤销的子事件，则为部分撤销，如果一个都没有，则为全部撤销
            if (filterAllBusiEventDys.size() > 0) {
                // 此事件被撤销部分
                eventDy.set("status", EventOperateEnums.EVENT_STATUS_PART_REVOCATION.getValue());
            } else {
                // 此事件被撤销全部
                eventDy.set("status", EventOperateEnums.EVENT_STATUS_ALREADY_REVOCATION.getValue());
            }
        } else {
            // 此事件被撤销全部
            eventDy.set("status", EventOperateEnums.EVENT_STATUS_ALREADY_REVOCATION.getValue());
        }
        // 更新事件的修改信息
        DynamicObjectCommonService.getInstance().setSimpleModifyInfo(eventDy);
        // The original event is updated in place with its new status and modify info; nothing is
        // saved if the status query above fails.
        eventHelper.updateOne(eventDy);
    }
}
