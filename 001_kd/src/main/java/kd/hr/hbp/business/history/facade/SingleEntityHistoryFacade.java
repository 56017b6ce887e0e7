/*
 * Turns batches of change models, each holding an event object and a modified business object,
 * into history records for one attached history entity, and hands them to an AbstractAttachService
 * built from the model's handler class name. Two preparation paths exist. The BO path builds a
 * record for every model and generates a business key when one is missing. The non-BO path first
 * loads existing history by effective date and by object id, skips records whose compared data
 * equals the version in effect, and reuses the found bo. Both paths link each record to its event
 * through "ce" and insert only events not already stored.
 */
package kd.hr.hbp.business.history.facade;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.history.helper.OrgHistoryHelper;
import kd.hr.hbp.business.history.service.AbstractAttachService;
import kd.hr.hbp.business.history.util.HistoryEntityFieldValueConverter;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.HistoryEntityModel;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.HRTypesContainer;

/**
 * 单个his附属实体的历史数据处理门面
 */
public class SingleEntityHistoryFacade {

	/**
	 * 日志
	 */
	private static final Log logger = LogFactory.getLog(EntityHistoryFacade.class);

	/**
	 * 历史处理service
	 */
	private AbstractAttachService service;

	/**
	 * 关联的主实体字段
	 */
	private String mainEntityField;

	/**
	 * 历史实体编码
	 */
	private String hisEntityNumber;

	/**
	 * Every batch method delegates to the service set up here, so the handler class must be
	 * creatable by HRTypesContainer and castable to AbstractAttachService, or construction fails.
	 */
	public SingleEntityHistoryFacade(HistoryEntityModel model, String mainEntityField) {
		String handleClassName = model.getHisHandlerName();
		String entityNumber = model.getHisEntityNumber();
		AbstractAttachService abstractAttachService =
				(AbstractAttachService) HRTypesContainer.createInstance(handleClassName);
		// Tells the handler which history entity and which effective-start, effective-end and
		// version field names to use when it writes records.
		abstractAttachService.initHistoryProp(entityNumber, model.getBsedFieldName(), model.getBsledFieldName(), model.getHisVerFieldName());
		this.service = abstractAttachService;
		this.mainEntityField = mainEntityField;
		this.hisEntityNumber = entityNumber;
	}

	/**
	 * Both id generators ask ORM for a new long id from the sequence of the given entity name:
	 * event ids come from the event entity, bo keys from the history entity.
	 */
	private static long genEventId(String eventNumber) {
		return ORM.create().genLongId(eventNumber);
	}

	private static long genEntityBo(String entityNumber) {
		return ORM.create().genLongId(entityNumber);
	}

	/**
	 * 批量提交新增BO数据历史操作
	 *
	 * @param historyOrgInfoMdoels
	 */
	public void batchAddNewBoDataHis(List<HistoryObjectInfoMdoel> historyOrgInfoMdoels) {
		// With an empty input list no service call happens, and no events are saved, because the
		// event entity name stays empty.
		List<DynamicObject> dynList = getHistoryDynamicObjectBeforeAddNewBoDatas(historyOrgInfoMdoels);
		if (dynList != null && dynList.size() > 0) {
			// 批量处理历史
			service.batchAddNewBoDataHis(dynList);
		}
	}

    /**
     * 批量添加历史数据
     * @param historyOrgInfoMdoels 封装的数据
     * @return 空的键值对集合
     */
    public Map<String, Long> batchSaveNewBoDataHis(List<HistoryObjectInfoMdoel> historyOrgInfoMdoels) {
        List<DynamicObject> dynList = getHistoryDynamicObjectBeforeAddNewBoDatas(historyOrgInfoMdoels);
        if (dynList != null && dynList.size() > 0) {
            // 批量处理历史
            service.batchSaveNewBoDataHis(dynList);
        }
		// The service result is not passed through; callers always get a new empty map.
		return Maps.newHashMapWithExpectedSize(16);
    }

    /**
	 * 批量新增bo历史数据, 等操作
	 * 
	 * @param historyOrgInfoMdoels
	 */
	public void batchSaveAndEffectBoDataHis(List<HistoryObjectInfoMdoel> historyOrgInfoMdoels) {
		List<DynamicObject> dynList = getHistoryDynamicObjectBeforeAddNewBoDatas(historyOrgInfoMdoels);
		if (dynList != null && dynList.size() > 0) {
			// 批量处理历史
            service.batchSaveAndEffectBoDataHis(dynList);
		}
	}

	/**
	 * 批量修改bo历史数据, 等操作
	 *
	 * @param historyOrgInfoMdoels
	 */
	public void batchModifyAndEffectBoDataHis(List<HistoryObjectInfoMdoel> historyOrgInfoMdoels) {
		// Modification uses the non-BO preparation path, so models whose data equals the version
		// in effect at their date produce no history record.
		List<DynamicObject> dynList = getHistoryDynamicObjectBeforeAddNewDatas(historyOrgInfoMdoels);
		if (dynList != null && dynList.size() > 0) {
			// 批量处理历史
			service.batchModifyAndEffectBoDatas(dynList);
		}
	}

	/**
	 * 批量提交新增非BO数据历史操作
	 *
	 * @param historyOrgInfoMdoels
	 */
	public void batchAddNewDataHis(List<HistoryObjectInfoMdoel> historyOrgInfoMdoels) {
		List<DynamicObject> dynList = getHistoryDynamicObjectBeforeAddNewDatas(historyOrgInfoMdoels);
		if (dynList != null && dynList.size() > 0) {
			// 批量处理历史
			service.batchAddNewDataHis(dynList);
		}
	}

	/**
	 * 批量新增非bo历史数据,
	 *
	 * @param historyOrgInfoMdoels
	 */
	public void batchSaveAndEffectDataHis(List<HistoryObjectInfoMdoel> historyOrgInfoMdoels) {
		List<DynamicObject> dynList = getHistoryDynamicObjectBeforeAddNewDatas(historyOrgInfoMdoels);
		if (dynList != null && dynList.size() > 0) {
			// 批量处理历史
			service.batchSaveAndEffectDataHis(dynList);
		}
	}

	/**
	 * 批量作废his数据,可处理HIS实体

	 * @param eventIds
	 */
	public void batchDiscardBoDataHis(List<Long> eventIds) {
		service.batchDiscardBoDataHis(eventIds);
	}

	/**
	 * 批量作废his数据,可处理HR实体

	 * @param eventIds
	 */
	public void batchDiscardDataHis(List<Long> eventIds) {
		service.batchDiscardDataHis(eventIds);
	}

	/**
	 * 批量生效his数据,可处理HIS实体

	 * @param eventIds
	 */
	@Deprecated
	public void batchEffectBoDataHis(List<Long> eventIds) {
		service.batchEffectBoDataHis(eventIds);
	}
	/**
	 * 批量生效his数据,可处理HIS实体

	 * @param eventIds
	 */
	public void batchEffectBoDataHis(List<Long> eventIds, String eventPageNumber) {
		// History is made effective first, then the same event ids are marked effective in the
		// event entity named by eventPageNumber.
		service.batchEffectBoDataHis(eventIds);
		effectEvent(eventIds, eventPageNumber);
	}

	/**
	 * 批量生效his数据,可处理HR实体

	 * @param eventIds
	 */
	@Deprecated
	public void batchEffectDataHis(List<Long> eventIds) {
		service.batchEffectDataHis(eventIds);
	}

	/**
	 * 批量生效his数据,可处理HR实体

	 * @param eventIds
	 */
	public void batchEffectDataHis(List<Long> eventIds, String eventPageNumber) {
		service.batchEffectDataHis(eventIds);
		effectEvent(eventIds, eventPageNumber);
	}

	/**
	 * 批量物理删除his数据
	 * @param boList
	 */
	public void batchPhysicalDeletionDataHis(List<Long> boList) {
		// The main entity field is passed along so the service can find history rows by the ids in
		// boList.
		service.batchPhysicalDeletionDataHis(boList, mainEntityField);
	}

	/**
	 * 批量逻辑删除his数据
	 * @param boList
	 */
	public void batchLogicDeletionDataHis(List<Long> boList) {
		service.batchLogicDeletionDataHis(boList, mainEntityField);
	}

	/**
	 * 生效事件
	 * @param eventIds 事件ids
	 * @param eventPageNumber 事件编号
	 */
	private void effectEvent(List<Long> eventIds, String eventPageNumber) {
		// Events are loaded by id from the given entity, every loaded one gets status "1", and
		// they are written back in one update.
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(eventPageNumber);
		DynamicObject[] eventDys = serviceHelper.loadDynamicObjectArray(eventIds.toArray());
		Arrays.stream(eventDys).forEach(eventDyc -> {
			eventDyc.set("status", "1");
		});
		serviceHelper.updateDatas(eventDys);
	}

	/**
	 * 获取批量新增bo历史操作前的历史信息
	 * 
	 * @param hisOrgInfoModelList
	 * @return
	 */
	private List<DynamicObject> getHistoryDynamicObjectBeforeAddNewBoDatas(
			List<HistoryObjectInfoMdoel> hisOrgInfoModelList) {
		// For each model the event id is ensured, the event is collected, the modified object is
		// converted into a history-entity object, bsed and bo are filled, and the record is linked
		// to its event.
		List<DynamicObject> dynList = Lists.newArrayListWithExpectedSize(hisOrgInfoModelList.size());
		DynamicObjectCollection eventCollection = new DynamicObjectCollection();
		// 新建日志值转换器
		HistoryEntityFieldValueConverter converter = new HistoryEntityFieldValueConverter(null, mainEntityField);
		
		// Holds the event entity name of the last model processed; saveEventDatas uses it for
		// every collected event, so a batch is saved under a single event entity.
		String eventNum = "";
		for (HistoryObjectInfoMdoel hisOrgInfoModel : hisOrgInfoModelList) {
			// 事件对象
			DynamicObject eventDynamic = hisOrgInfoModel.getEventDynObj();
			eventNum = eventDynamic.getDataEntityType().getName();
			Long eventId = eventDynamic.getLong("id");
			// A null or zero id means a new event, so one is generated before the id is copied
			// into "ce" and before saveEventDatas checks which events already exist.
			if (eventId == null || eventId.longValue() == 0L) {
				eventId = genEventId(eventNum);
				eventDynamic.set("id", eventId);
			}
			eventCollection.add(eventDynamic);
			
			// 业务对象
			DynamicObject modifiedDynamicObj = hisOrgInfoModel.getModifiedDynObj();
			DynamicObject dyn =
					converter.assembleHistoryDynamicObjectFromDynamicObject(hisEntityNumber, modifiedDynamicObj);
			replenishHistoryDynamicObjectInfoBeforeAddNewBoData(dyn, modifiedDynamicObj, hisOrgInfoModel);
			// "ce" ties the history record to the event that caused it; eventId is never zero
			// here.
			dyn.set("ce", eventId);
			
			dynList.add(dyn);
		}
		saveEventDatas(eventCollection, eventNum);
		return dynList;
	}

	/**
	 * 补充历史数据的生效日期和业务主键
	 */
	protected void replenishHistoryDynamicObjectInfoBeforeAddNewBoData(DynamicObject hisDyn, DynamicObject modifiedDynObj, HistoryObjectInfoMdoel historyOrgInfoModel){
		// 生效起始日期--时分秒按00:00:00处理
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String prepareEffectDateFieldName = historyOrgInfoModel.getPrepareEffectDateFieldName();
		Date prepareEffectDate = modifiedDynObj.getDate(prepareEffectDateFieldName);
		// Formatting to yyyy-MM-dd and parsing back drops the time, so a value of 15:30 becomes
		// midnight of the same day in the default time zone.
		String prepareString = sdf.format(prepareEffectDate);
		try {
			Date date = sdf.parse(prepareString);
			hisDyn.set("bsed", date);
		} catch (Exception e) {
			// On a parse failure only the message is logged and bsed stays as the converter left
			// it.
			logger.error(e.getMessage());
		}
		// 业务主键
		Long bo = hisDyn.getLong("bo");
		// A null or zero bo gets a fresh key from the history entity's sequence; an existing key
		// is kept so the record stays in its chain.
		if (bo == null || bo.longValue() == 0L) {
			bo = genEntityBo(hisEntityNumber);
			hisDyn.set("bo", bo);
		}
	}

	/**
	 * 获取批量新增历史操作前的历史信息
	 * 
	 * @param historyOrgInfoMdoels
	 * @return
	 */
	private List<DynamicObject> getHistoryDynamicObjectBeforeAddNewDatas(
			List<HistoryObjectInfoMdoel> historyOrgInfoMdoels) {
		// First pass gathers each model's object id and effective date; a repeated object id keeps
		// every entry in objIds but only the last date in bsedMap.
		List<Long> objIds = Lists.newArrayListWithExpectedSize(historyOrgInfoMdoels.size());
		Map<Long, Date> bsedMap= Maps.newHashMapWithExpectedSize(historyOrgInfoMdoels.size());
		historyOrgInfoMdoels.forEach(historyOrgInfoMdoel->{
			DynamicObject modifiedInfoDyn = historyOrgInfoMdoel.getModifiedDynObj();
			Long objId = getOrgIdFromDyn(modifiedInfoDyn, mainEntityField);
			objIds.add(objId);
			bsedMap.put(objId, modifiedInfoDyn.getDate(historyOrgInfoMdoel.getPrepareEffectDateFieldName()));
		});
		OrgHistoryHelper historyHelper = new OrgHistoryHelper(null, mainEntityField);

		// 此处按生效日期查询出系统中已经存在的历史数据，判断新的数据是否和库中数据不同
		Map<Long, DynamicObject> effectingModels =
				historyHelper.getEntityHistoryDynamicObjectByBsed(hisEntityNumber, objIds, bsedMap);

		// 对未查到已存在历史数据的对象，按对象Id再查询历史数据
		List<Long> addHisDataIds = Lists.newArrayListWithExpectedSize(historyOrgInfoMdoels.size());
		// Objects with no history at their effective date are looked up again by object id alone
		// (with the flag "1"), to find a bo to reuse.
		objIds.forEach(objId->{
            if(!effectingModels.containsKey(objId)){
            	addHisDataIds.add(objId);
            }
        });
		Map<Long, DynamicObject> addNewHisEffectingModels =
				historyHelper.getEntityHistoryDynamicObjectByObjIds(hisEntityNumber, addHisDataIds, "1");

		// 历史数据Dy
		List<DynamicObject> result = Lists.newArrayListWithExpectedSize(historyOrgInfoMdoels.size());
		DynamicObjectCollection eventDynamicColl = new DynamicObjectCollection();
		// 新建日志值转换器
		HistoryEntityFieldValueConverter converter = new HistoryEntityFieldValueConverter(null, mainEntityField);
		
		String eventNumber = "";
		for (HistoryObjectInfoMdoel historyOrgInfoModel : historyOrgInfoMdoels) {
			// Each call appends the event to eventDynamicColl and, unless skipped, a record to
			// result, and returns the event entity name used when events are saved.
			eventNumber = valHistoryOrg(effectingModels, addNewHisEffectingModels, result, eventDynamicColl, converter, historyOrgInfoModel);
		}
		saveEventDatas(eventDynamicColl, eventNumber);
		return result;
	}

	/**
	 * 根据历史刷校验his数据
	 * @param effectingModels 旧历史数据
	 * @param addNewHisEffectingModels 新历史数据
	 * @param result 校验后历史数据
	 * @param eventDynamicColl 历史事件
	 * @param converter 默认转化器
	 * @param historyOrgInfoModel 历史刷信息模型
	 * @return 事件编号
	 */
	private String valHistoryOrg(Map<Long, DynamicObject> effectingModels,
								 Map<Long, DynamicObject> addNewHisEffectingModels, List<DynamicObject> result,
								 DynamicObjectCollection eventDynamicColl,
								 HistoryEntityFieldValueConverter converter,
								 HistoryObjectInfoMdoel historyOrgInfoModel){
		// 事件对象
		DynamicObject eventDy = historyOrgInfoModel.getEventDynObj();
		String eventNumber = eventDy.getDataEntityType().getName();
		Long eventId = eventDy.getLong("id");
		// As in the BO path, a missing or zero event id is generated so the record and event share
		// a real id.
		if (eventId == null || eventId.longValue() == 0) {
			eventId = genEventId(eventNumber);
			eventDy.set("id", eventId);
		}
		eventDynamicColl.add(eventDy);
		
		// 新的业务对象
		DynamicObject modifiedDynamic = historyOrgInfoModel.getModifiedDynObj();
		DynamicObject newDyn =
				converter.assembleHistoryDynamicObjectFromDynamicObject(hisEntityNumber, modifiedDynamic);
		// 机构Id
		Long orgId = getOrgIdFromDyn(modifiedDynamic, mainEntityField);
		
		// 按生效日期查询到的已存在历史对象
		DynamicObject effectingHisDyn = effectingModels.get(orgId);
		// 按对象Id查询出的历史对象
		DynamicObject addNewDataHisEffectingHisDyn = addNewHisEffectingModels.get(orgId);
		// 如果没有已存在的历史对象
		if (effectingHisDyn == null) {
			// No record at the effective date: reuse the bo from the id-based lookup if one
			// exists, otherwise the object id itself becomes the bo, e.g. object 1001 with no
			// history at all gets bo 1001.
			newDyn.set("bo", Objects.nonNull(addNewDataHisEffectingHisDyn)?addNewDataHisEffectingHisDyn.get("bo"):orgId);
		} else {
			// 如果当前已有版本的历史数据所有变化的字段信息一样，则无需进行历史数据保存操作
			if (HistoryEntityUtils.compareDynamicObjectData(newDyn, effectingHisDyn)) {
				// Equal data means no new version is needed; the event was already added above, so
				// it is still saved even though no record points at it.
				return eventNumber;
			}
			// Reusing the bo of the version in effect keeps the new record in the same history
			// chain.
			newDyn.set("bo", effectingHisDyn.get("bo"));
		}

		// Only bsed is filled here, since bo was already chosen above.
		replenishHistoryDynamicObjectInfoBeforeAddNewData(newDyn, modifiedDynamic, historyOrgInfoModel);
		newDyn.set("ce", eventId);
		result.add(newDyn);
		return eventNumber;
	}

	/**
	 * Same day truncation as the BO path but without bo generation; being protected, subclasses
	 * can change how bsed is filled.
	 */
	protected void replenishHistoryDynamicObjectInfoBeforeAddNewData(DynamicObject newDyn, DynamicObject modifiedDynamic, HistoryObjectInfoMdoel historyOrgInfoModel){
		// 生效起始日期--时分秒按00:00:00处理
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String prepareEffectDateFieldName = historyOrgInfoModel.getPrepareEffectDateFieldName();
		Date prepareEffectDate = modifiedDynamic.getDate(prepareEffectDateFieldName);
		String prepareString = sdf.format(prepareEffectDate);
		try {
			Date date = sdf.parse(prepareString);
			newDyn.set("bsed", date);
		} catch (Exception e) {
			logger.error("SingleEntityHistoryFacade replenishHistoryDynamicObjectInfoBeforeAddNewData error", e);
		}
	}

	private void saveEventDatas(DynamicObjectCollection eventCollection, String eventNum) {
		// An empty name means no model was processed, so there is no event entity to save to.
		if (HRStringUtils.isEmpty(eventNum)) {
			return;
		}
		// 事件Id集合
		Set<Long> eventIdColl = new HashSet<>();
		// 事件对象集合
		Map<Long, DynamicObject> eventDynamicMap = new HashMap<>();
		// Events are keyed by id, so a repeated id keeps only the last event object.
		for (DynamicObject eventDynamic : eventCollection) {
			Long eventId = eventDynamic.getLong("id");
			eventIdColl.add(eventId);
			eventDynamicMap.put(eventId, eventDynamic);
		}
		
		HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(eventNum);
		QFilter idFieldFilter = new QFilter("id", "in", eventIdColl);
		// Existing events with these ids are read so that only ids not yet stored are inserted
		// below, avoiding a second insert of the same event.
		DynamicObject[] oldEventDynamicArray = hrBaseServiceHelper.query(new QFilter[] {idFieldFilter});
		
		List<Long> oldEventIdList = new ArrayList<>();
		Arrays.stream(oldEventDynamicArray).forEach(oldEventDynamic -> {
			oldEventIdList.add(oldEventDynamic.getLong("id"));
		});
		
		DynamicObjectCollection dynamicColl = new DynamicObjectCollection();
		eventIdColl.forEach(eventId -> {
			if (!oldEventIdList.contains(eventId)) {
				dynamicColl.add(eventDynamicMap.get(eventId));
			}
		});
		// Saves only the new events, possibly an empty collection when all already exist.
		hrBaseServiceHelper.save(dynamicColl);
	}

	/**
	 * 获取动态对象的业务组织Id
	 * 
	 * @param modifiedInfoDyn
	 * @return
	 */
	private Long getOrgIdFromDyn(DynamicObject modifiedInfoDyn, String mainEntityField) {
		// A null object yields 0; a referenced DynamicObject yields its id; any other non-null
		// value is taken as the Long id itself.
		if (modifiedInfoDyn == null) {
			return 0L;
		}
		Object obj = modifiedInfoDyn.get(mainEntityField);
		if (obj instanceof DynamicObject) {
			return ((DynamicObject) obj).getLong("id");
		} else if (obj != null) {
			return (Long) obj;
		}
		return 0L;
	}
}
