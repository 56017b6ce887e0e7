/*
 * Rebuilds each business object's current-version record from its full set of history versions,
 * working on objects in memory. WriteBackCurrentVersion reads the entity number, the history
 * versions grouped by boid, the caller's current records and extra ignore fields from a
 * HisWriteBackCurrentBo. It loads any current records the repository reports as existing but the
 * caller did not pass. For each boid whose current record exists, it writes the first effective or
 * to-be-effective version (after sorting) onto that record; otherwise it starts the record from
 * the first listed version through copyFirstCurrentVersion. No save call is made here, so
 * persisting the changed records is left to the caller.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel.writeback;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.application.impl.common.DynamicObjectCommonService;
import kd.hr.hbp.business.domain.model.newhismodel.writeback.HisWriteBackCurrentBo;
import kd.hr.hbp.business.domain.repository.HisCommonEntityRepository;
import kd.hr.hbp.business.domain.service.impl.newhismodel.SortingDynamicObjectEffDateService;
import kd.hr.hbp.business.domain.service.newhismodel.writeback.IHisWriteBackCurrentService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

/**
 * 业务类 回写当前版本
 *
 */
public class HisWriteBackCurrentService implements IHisWriteBackCurrentService {
	/**
	 * Lazily created shared instance; volatile lets the double-checked locking in getInstance
	 * publish a fully built object to other threads.
	 */
	private static volatile HisWriteBackCurrentService hisWriteBackCurrentService = null;

	/**
	 * The second null check inside the lock stops two threads that both passed the first check
	 * from each creating an instance.
	 */
	public static HisWriteBackCurrentService getInstance() {
		if (HisWriteBackCurrentService.hisWriteBackCurrentService == null) {
			synchronized (HisWriteBackCurrentService.class) {
				if (HisWriteBackCurrentService.hisWriteBackCurrentService == null) {
					HisWriteBackCurrentService.hisWriteBackCurrentService = new HisWriteBackCurrentService();
				}
			}
		}
		return HisWriteBackCurrentService.hisWriteBackCurrentService;
	}

	/**
	 * 根据全部历史版本回写当前版本
	 *
	 * @param hisWriteBackCurrentBo
	 */
	@Override
	public void WriteBackCurrentVersion(HisWriteBackCurrentBo hisWriteBackCurrentBo) {
		String  entityNumber               = hisWriteBackCurrentBo.getEntityNumber();
		Map<Long, List<DynamicObject>> mapBoIdGroupAllVersion      = hisWriteBackCurrentBo.getMapBoIdGroupAllVersion() ;
		// This list belongs to the caller and is changed here: current records loaded below are
		// appended to it.
		List<DynamicObject> currentDynamicObjectList = hisWriteBackCurrentBo.getCurrentDynamicObjectList();
		Set<String> ignoreField = hisWriteBackCurrentBo.getIgnoreField();

		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);

		if (mapBoIdGroupAllVersion.isEmpty()) {
			return;
		}
		Set<Long> boIdSet = mapBoIdGroupAllVersion.keySet();
		if (boIdSet.isEmpty()) {
			return;
		}
		//当前版本存在
		Set<Long> existSboId = HisCommonEntityRepository.getExistsBoId(serviceHelper,boIdSet);
		//差集
		HashSet<Long> differenceSet = new HashSet<>(16);
		// Maps each passed current record by boid; if two records share a boid, the later one
		// wins.
		HashSet<Long> oldBoIdSet = new HashSet<>(16);
		Map<Long, DynamicObject> mapBoIdGroup = new HashMap<>(16);
		for (DynamicObject dynamicObject : currentDynamicObjectList) {
			Long boId = dynamicObject.getLong("boid");
			oldBoIdSet.add(boId);
			mapBoIdGroup.put(boId, dynamicObject);
		}
		// Boids that exist in the repository minus the boids passed in; e.g. existing {1,2,3} and
		// passed {2} gives {1,3}, which are then loaded.
		differenceSet.addAll(existSboId);
		differenceSet.removeAll(oldBoIdSet);

		if (differenceSet != null && differenceSet.size() > 0) {
			// The boid values themselves are passed as the keys to load.
			DynamicObject[] differenceDys = serviceHelper.loadDynamicObjectArray(differenceSet.toArray());
			for (DynamicObject dynamicObject : differenceDys) {
				Long boId = dynamicObject.getLong("boid");
				currentDynamicObjectList.add(dynamicObject);
				mapBoIdGroup.put(boId, dynamicObject);
			}

		}
		// One timestamp per call, so a current record and its effecting history version get the
		// same bred.
		Date dateNow = new Date();
		List<Long> idList = Lists.newArrayListWithCapacity(mapBoIdGroupAllVersion.size() * 2);
		for (Map.Entry<Long, List<DynamicObject>> entry : mapBoIdGroupAllVersion.entrySet()) {
			List<DynamicObject> allDynamicObjectList = entry.getValue();
			if (CollectionUtils.isEmpty(allDynamicObjectList)) {
				continue;
			}
			for (DynamicObject dynamicObject : allDynamicObjectList) {
				// Null entries and ids that are null or 0 are left out of the id list sent to
				// getRestTempData.
				if (dynamicObject == null){
					continue;
				}
				Long id = dynamicObject.getLong("id");
				if (id == null || id == 0L){
					continue;
				}
				idList.add(id);
			}
		}
		// Boids in this result get ismodify "1" below; all others get "0".
		Set<Long> boIdHasRestTemp = HisCommonEntityRepository.getRestTempData(serviceHelper,idList,boIdSet);
		// getAllIgnoreKeys builds a new set on every call, so adding the caller's fields here does
		// not leak into other calls.
		Set<String> allIgnoreKeys = this.getAllIgnoreKeys(entityNumber);
		if (ignoreField != null && ignoreField.size()!=0){
			allIgnoreKeys.addAll(ignoreField);
		}
		for (Map.Entry<Long, List<DynamicObject>> entry : mapBoIdGroupAllVersion.entrySet()) {
			Long boId = entry.getKey();
			List<DynamicObject> allDynamicObjectList = entry.getValue();
			if (CollectionUtils.isEmpty(allDynamicObjectList)) {
				continue;
			}
			//当前版本矫正
			DynamicObject dynamicObjectCurrent = mapBoIdGroup.get(boId);
			// A boid that has versions but no current record, either passed or loaded, is skipped.
			if (dynamicObjectCurrent == null){
				continue;
			}
			if (existSboId.contains(boId)) {
				// Sorting works on a copied array, so the caller's version list keeps its order.
				DynamicObject[] dynamicObjects = allDynamicObjectList.toArray(new DynamicObject[allDynamicObjectList.size()]);
				SortingDynamicObjectEffDateService.getInstance().quickSort(dynamicObjects);
				//首次生效日期
				Date firstBsed = dynamicObjects[0].getDate("bsed");
				//取排序后第一条生效或待生效数据回写当前版本
				for (DynamicObject dynamicObject : dynamicObjects) {
					String dataStatus = dynamicObject.getString("datastatus");
					// Only the first version in sorted order with effecting or to-be-effect status
					// is written back, because of the break below; if none has such a status, the
					// current record is left unchanged.
					if (EnumHisDataVersionStatus.EFFECTING.getStatus().equals(dataStatus) ||
							EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus().equals(dataStatus)) {
						//copy数据到当前版本
						HRDynamicObjectUtils.copy(dynamicObject, dynamicObjectCurrent, allIgnoreKeys, true);
						//当前版本sourcevid
						dynamicObjectCurrent.set("sourcevid", dynamicObject.getLong("id"));
						//更新当前版本创建人、更新人
						DynamicObjectCommonService.getInstance().setSimpleModifyInfo(dynamicObjectCurrent);
						//待生效
						if (boIdHasRestTemp.contains(boId)){
							// ismodify depends only on getRestTempData, not on the status of the
							// version copied.
							dynamicObjectCurrent.set("ismodify", "1");
						}else {
							dynamicObjectCurrent.set("ismodify", "0");
						}
						// firstbsed comes from sorted element 0 even when that version was skipped
						// for its status.
						dynamicObjectCurrent.set("firstbsed",firstBsed);
						//更新当前版本创建人、更新人
						DynamicObjectCommonService.getInstance().setSimpleModifyInfo(dynamicObjectCurrent);
						dynamicObjectCurrent.set("iscurrentversion", '1');
						// 生效中的版本与当前版本同步设置bred为当前时间
						if (EnumHisDataVersionStatus.EFFECTING.getStatus().equals(dataStatus)) {
							// Only an effecting version gets bred set, on both the current record
							// and the history version; a to-be-effect version keeps the bred it
							// copied.
							dynamicObjectCurrent.set("bred", dateNow);
							dynamicObject.set("bred", dateNow);
						}
						break;
					}
				}
				// Records already in the repository never reach the first-version path below.
				continue;
			}
			//当前版本不存在则取第一版本回写
			DynamicObject newDynamicObject = allDynamicObjectList.get(0);
			// Reaching here means a caller-passed record whose boid is not in the repository; the
			// first list element is used as given, unsorted.
			Long oldBoId = dynamicObjectCurrent.getLong("boid");
			Long id = dynamicObjectCurrent.getLong("id");
			// Skips the record only when neither its boid nor its id equals the map key.
			if (oldBoId.longValue() != boId.longValue() && id.longValue() != boId.longValue()) {
				continue;
			}
			//第一个版本处理逻辑
			copyFirstCurrentVersion(dynamicObjectCurrent, newDynamicObject, dateNow);
		}
	}

	/**
	 * 写回当前版本逻辑
	 *
	 * @param dynamicObjectCurrent
	 * @param newDynamicObject
	 */
	public void copyFirstCurrentVersion(DynamicObject dynamicObjectCurrent, DynamicObject newDynamicObject, Date dateNow) {
		//当前版本标记
		dynamicObjectCurrent.set("iscurrentversion", '1');
		//当前版本sourceid
		dynamicObjectCurrent.set("sourcevid", newDynamicObject.getLong("id"));
		// Unlike the existing-record path, no field copy is made here; only markers, source id,
		// dates, status and audit info are set.
		dynamicObjectCurrent.set("firstbsed", newDynamicObject.getDate("bsed"));
		//更新当前版本创建人、更新人
		DynamicObjectCommonService.getInstance().setSimpleNewInfo(dynamicObjectCurrent);
		//当前版本masterid
		DynamicObjectCommonService.getInstance().setMastId(dynamicObjectCurrent);
		// The status is copied straight from the version without recalculation.
		String dataStatus = newDynamicObject.getString("datastatus");
		// 设置当前版本状态
		dynamicObjectCurrent.set("datastatus", dataStatus);
		// 生效中的版本与当前版本同步设置bred为当前时间
		if (EnumHisDataVersionStatus.EFFECTING.getStatus().equals(dataStatus)) {
			dynamicObjectCurrent.set("bred", dateNow);
			newDynamicObject.set("bred", dateNow);
		}
	}

	/**
	 * Returns a new mutable set on each call, so callers may add to it safely; these keys are
	 * passed to HRDynamicObjectUtils.copy as the keys to ignore.
	 */
	public Set<String> getBaseIgnoreKeys(){
		Set<String> ignoreKeys = new HashSet<>();
		ignoreKeys.add("id");
		ignoreKeys.add("masterid");
		ignoreKeys.add("boid");
		ignoreKeys.add("iscurrentversion");
		ignoreKeys.add("auditstatus");
		ignoreKeys.add("status");
		ignoreKeys.add("createtime");
		ignoreKeys.add("creator");
		ignoreKeys.add("creator_id");
		ignoreKeys.add("versionsource");
		ignoreKeys.add("hisversion");
		return ignoreKeys;
	}

	/**
	 * Reads one hrcs_entityevent row whose entity matches; with no row or an empty ignorefield,
	 * only the base keys are returned.
	 */
	@Override
	public Set<String> getAllIgnoreKeys(String entityNumber){
		Set<String> ignoreKeys = getBaseIgnoreKeys();
		HRBaseServiceHelper serviceHelper  = new HRBaseServiceHelper("hrcs_entityevent");
		QFilter qFilter = new QFilter("entity","=",entityNumber);
		DynamicObject dy = serviceHelper.queryOriginalOne("ignorefield",qFilter.toArray());
		if (dy!=null) {
			String ignorefield = dy.getString("ignorefield");
			if (StringUtils.isNotEmpty(ignorefield)) {
				// Splits on commas and keeps non-empty pieces without trimming: "a,,b" adds a and
				// b, while "a, b" adds "a" and " b".
				String[] ignorefields = ignorefield.split(",");
				if (ignorefields != null) {
					for (String filed : ignorefields) {
						if (StringUtils.isNotEmpty(filed)) {
							ignoreKeys.add(filed);
						}
					}
				}
			}
		}
		return ignoreKeys;
	}


}
