/*
 * Keeps time-sequenced history versions of business objects. Each history row points at its
 * business object through bo, records its creating event in ce and carries a datastatus code, and
 * a separate current table holds a row whose id equals that bo. Public batch methods first
 * validate input through getErrorInfoByMulDy, then do one of three things: save new history rows,
 * change status on rows found by event id, or close the bo's datastatus "1" rows and copy the
 * newly effective version into the current table. hisServiceHelper reads and writes history rows
 * and serviceHelper reads and writes current rows; both come from the parent class. Protected
 * no-op hooks run at fixed points so subclasses can adjust rows before they are checked or
 * written.
 */
package kd.hr.hbp.business.history.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.history.helper.OrgHistoryHelper;
import kd.hr.hbp.business.servicehelper.HRHistoryHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang3.StringUtils;

public class CommonTimeSeqAttachService extends AbstractAttachService {

	private static final Log logger = LogFactory.getLog(CommonTimeSeqAttachService.class);
	private static final String HRMP_HBP_BUSINESS = "hrmp-hbp-business";
	/**
	 * Keys written whenever an old version is closed: brled takes the closing Date and brledt the
	 * same moment as epoch milliseconds.
	 */
	private static final String BRLED = "brled";
	private static final String BRLEDT = "brledt";
	private static final String BO_IN = "bo in:";
	/**
	 * Format template used with Locale.ROOT to log event ids and bo ids in one line.
	 */
	private static final String EVENT_ID_IS_S_BO_IS_S = "eventId is:%s,bo is:%s";
	private static final String BO_IS = "bo is:";

	/**
	 * Localized message thrown when a bo has no history row in datastatus "1", either because none
	 * was found at all or because checkBoList finds that bo missing from the loaded history rows.
	 */
	private String getBoNotExist() {
		return ResManager.loadKDString("该bo旧的数据版本不存在，请检查数据！", "CommonTimeSeqAttachService_13",
				HRMP_HBP_BUSINESS, new Object[0]);
	}

	/**
	 * Localized message thrown when the current table has no row whose id equals a requested bo.
	 */
	private String getBoDataNotExist() {
		return ResManager.loadKDString("没有获取到该bo当前表的数据，请检查数据！", "CommonTimeSeqAttachService_14",
				HRMP_HBP_BUSINESS, new Object[0]);
	}

	/**
	 * Saves history rows for new business objects without making them effective: rows get isnewbo
	 * true and keep whatever datastatus the caller set, and the current table is not written.
	 * Because the hook runs before validation, any field it fills is validated too.
	 */
	@Override
	public void batchAddNewBoDataHis(List<DynamicObject> hisDyList) {
		beforeAddNewBoDataHis(hisDyList);
		String errorInfo = getErrorInfoByMulDy(hisDyList);
		if (!HRStringUtils.isEmpty(errorInfo)) {
			throw new KDBizException(errorInfo);
		}
		// One timestamp is shared by every row in the batch, so all rows carry identical system
		// times.
		Date dateNow = new Date();
		hisDyList.forEach(hisDy -> {
			setHisField(hisDy, dateNow);
			setSysField(hisDy, dateNow);
			hisDy.set("isnewbo", true);
		});
		hisServiceHelper.save(hisDyList.toArray(new DynamicObject[hisDyList.size()]));

	}

	/**
	 * Creates new-bo versions and makes them effective at once. Each row gets ee equal to its own
	 * ce, eedt now, datastatus "1" and a fresh id from genHistoryObjectInfoId. A current row
	 * generated from it, with id set to bo, is then saved. No existing version is looked up or
	 * closed here.
	 */
	@Override
	public void batchSaveAndEffectBoDataHis(List<DynamicObject> hisDyList) {
		beforeAddNewBoDataHis(hisDyList);
		String errorInfo = getErrorInfoByMulDy(hisDyList);
		if (!HRStringUtils.isEmpty(errorInfo)) {
			throw new KDBizException(errorInfo);
		}
		checkPreparEffectDateBeforeEffectDataHis(hisDyList.toArray(new DynamicObject[0]));
		Date dateNow = new Date();
		hisDyList.forEach(hisDy -> {
			setHisField(hisDy, dateNow);
			setSysField(hisDy, dateNow);
			hisDy.set("isnewbo", true);
			hisDy.set("ee", hisDy.getLong("ce"));
			hisDy.set("eedt", dateNow);
			hisDy.set("datastatus", "1");
			hisDy.set("id", genHistoryObjectInfoId());
			setActualField(hisDy, dateNow);
		});
		hisServiceHelper.save(hisDyList.toArray(new DynamicObject[hisDyList.size()]));
		// Current rows are built only after the history save. Their id is forced to the history
		// row's bo so that the current key matches the history bo column.
		DynamicObjectCollection currentCollection = new DynamicObjectCollection();
		hisDyList.forEach(hisDy -> {
			DynamicObject currentDy = HRHistoryHelper.genCurrentDynamicObject(serviceHelper.getEntityName(), hisDy);
			currentDy.set("id", hisDy.get("bo"));
			currentCollection.add(currentDy);
		});
		serviceHelper.save(currentCollection);

	}

	/**
	 * Replaces each bo's effective version by discarding it. It shares saveAndNewDataHis with
	 * batchSaveAndEffectDataHis but passes "-1", so each old datastatus "1" row gets de, dedt and
	 * datastatus "-1" instead of an end date. It runs the beforeSaveAndEffectDataHis hook, not the
	 * new-bo hook.
	 */
	@Override
	public void batchModifyAndEffectBoDatas(List<DynamicObject> hisDyList) {
		beforeSaveAndEffectDataHis(hisDyList);
		String errorInfo = getErrorInfoByMulDy(hisDyList);
		if (!HRStringUtils.isEmpty(errorInfo)) {
			throw new KDBizException(errorInfo);
		}
		checkPreparEffectDateBeforeEffectDataHis(hisDyList.toArray(new DynamicObject[0]));
		saveAndNewDataHis(hisDyList, "-1");

	}

	@Override
	public void batchAddNewDataHis(List<DynamicObject> hisDyList) {
		// 1、校验参数信息
		beforeAddNewDataHis(hisDyList);
		String errorInfo = getErrorInfoByMulDy(hisDyList);
		if (!HRStringUtils.isEmpty(errorInfo)) {
			throw new KDBizException(errorInfo);
		}
		// Collectors.toMap throws IllegalStateException when two input rows share a bo, so a batch
		// may carry only one row per bo.
		Map<Long, Long> boCeNewHisDyMap = Arrays.stream(hisDyList.toArray(new DynamicObject[0]))
				.collect(Collectors.toMap(newHisDy -> newHisDy.getLong("bo"), newHisDy -> newHisDy.getLong("ce")));

		// 2、校验现存是否含待生效版本
		List<Long> schBoList = checkSEDataHisExists(hisDyList);
		// A null result and an empty result both mean that no bo conflicts.
		if (schBoList != null && schBoList.size() > 0) {
			logger.error(hisServiceHelper.getEntityName() + " batchAddNewDataHis checkSEDataHisExists ERROR!");
			String boIdStr = StringUtils.join(schBoList.toArray(), ",");
			logger.error(BO_IN + boIdStr);
			throw new KDBizException(
					ResManager.loadKDString("已存在待生效的数据版本！", "CommonTimeSeqAttachService_5", HRMP_HBP_BUSINESS, new Object[0]));
		}

		// 3、获取已有的数据信息
		List<Long> boList = hisDyList.stream().map(hisDy -> hisDy.getLong("bo")).collect(Collectors.toList());
		// Only datastatus "1" rows of these bos are loaded; they are the versions the new rows
		// will follow.
		QFilter oldHisDyFilter = new QFilter("bo", "in", boList);
		QFilter dataStatusFilter = new QFilter("datastatus", "=", "1");
		oldHisDyFilter.and(dataStatusFilter);
		DynamicObject[] oldHisDyArr = hisServiceHelper.loadDynamicObjectArray(new QFilter[] { oldHisDyFilter });
		// This fails only when none of the bos has a datastatus "1" row. A batch where just some
		// bos have one passes, and only the rows found are changed below.
		if (oldHisDyArr == null || oldHisDyArr.length == 0) {
			logger.error(hisServiceHelper.getEntityName() + " batchAddNewDataHis oldHisDyArr ERROR!");
			String boIdStr = StringUtils.join(boList.toArray(), ",");
			logger.error(BO_IN + boIdStr);
			throw new KDBizException(getBoNotExist());
		}

		Date dateNow = new Date();
		// 4、已有数据置为非最新版本
		Arrays.stream(oldHisDyArr).forEach(oldHisDy -> {
			oldHisDy.set("islastversion", false);
			// lme takes the ce of the incoming row for the same bo. For example, an old row with
			// bo 100 gets lme 7 when the incoming row for bo 100 has ce 7.
			oldHisDy.set("lme", boCeNewHisDyMap.get(oldHisDy.getLong("bo")));
			oldHisDy.set("lmedt", dateNow);
		});
		hisServiceHelper.update(oldHisDyArr);

		// 5、新增数据
		hisDyList.forEach(hisDy -> {
			setHisField(hisDy, dateNow);
			setSysField(hisDy, dateNow);
			hisDy.set("isnewbo", false);
		});
		hisServiceHelper.save(hisDyList.toArray(new DynamicObject[hisDyList.size()]));
	}

	/**
	 * Sets datastatus "-1" on every isnewbo true row created by the given events, whatever its
	 * status was. It throws if nothing matches, and it never touches the current table.
	 */
	@Override
	public void batchDiscardBoDataHis(List<Long> eventIds) {
		// 1、获取事件对应的新bo历史数据
		QFilter newHisDyFilter = new QFilter("ce", "in", eventIds);
		QFilter boFilter = new QFilter("isnewbo", "=", true);
		newHisDyFilter.and(boFilter);

		// 2、更新为数据状态为废弃
		DynamicObject[] newHisDyArr = hisServiceHelper.loadDynamicObjectArray(new QFilter[] { newHisDyFilter });
		if (newHisDyArr == null || newHisDyArr.length == 0) {
			logger.error(hisServiceHelper.getEntityName() + " batchDiscardBoDataHis newHisDyArr ERROR!");
			String eventStr = StringUtils.join(eventIds.toArray(), ",");
			logger.error("eventId in:" + eventStr);
			throw new KDBizException(ResManager.loadKDString("无可废弃的新bo的数据版本！", "CommonTimeSeqAttachService_7",
					HRMP_HBP_BUSINESS, new Object[0]));
		}
		Arrays.stream(newHisDyArr).forEach(newHisDy -> newHisDy.set("datastatus", "-1"));
		hisServiceHelper.update(newHisDyArr);
	}

	/**
	 * Discards the isnewbo false rows created by the events. It then sets islastversion true again
	 * on the datastatus "1" rows of the same bos, which is the flag batchAddNewDataHis clears.
	 */
	@Override
	public void batchDiscardDataHis(List<Long> eventIds) {
		// 1、获取事件对应的非新bo历史数据
		QFilter newHisDyFilter = new QFilter("ce", "in", eventIds);
		QFilter boFilter = new QFilter("isnewbo", "=", false);
		newHisDyFilter.and(boFilter);

		// 2、更新为数据状态为废弃
		DynamicObject[] newHisDyArr = hisServiceHelper.loadDynamicObjectArray(new QFilter[] { newHisDyFilter });
		if (newHisDyArr == null || newHisDyArr.length == 0) {
			logger.error(hisServiceHelper.getEntityName() + " batchDiscardDataHis newHisDyArr ERROR!");
			String eventStr = StringUtils.join(eventIds.toArray(), ",");
			logger.error("eventId in:" + eventStr);
			throw new KDBizException(ResManager.loadKDString("无可废弃的数据版本！", "CommonTimeSeqAttachService_8",
					HRMP_HBP_BUSINESS, new Object[0]));
		}
		// The discarded rows are passed to update before the datastatus "1" lookup, so the
		// exception below is raised after that write.
		Arrays.stream(newHisDyArr).forEach(newHisDy -> newHisDy.set("datastatus", "-1"));
		hisServiceHelper.update(newHisDyArr);

		// 3、更新最新版本bo
		List<Long> boList = Arrays.stream(newHisDyArr).map(newHisDy -> newHisDy.getLong("bo"))
				.collect(Collectors.toList());
		QFilter oldHisDyFilter = new QFilter("bo", "in", boList);
		QFilter datastatusFilter = new QFilter("datastatus", "=", "1");
		oldHisDyFilter.and(datastatusFilter);
		DynamicObject[] oldHisDyArr = hisServiceHelper.loadDynamicObjectArray(new QFilter[] { oldHisDyFilter });
		if (oldHisDyArr == null || oldHisDyArr.length == 0) {
			logger.error(hisServiceHelper.getEntityName() + " batchDiscardDataHis oldHisDyArr ERROR!");
			String eventStr = StringUtils.join(eventIds.toArray(), ",");
			String boStr = StringUtils.join(boList.toArray(), ",");
			logger.error(String.format(Locale.ROOT, EVENT_ID_IS_S_BO_IS_S, eventStr, boStr));
			throw new KDBizException(getBoNotExist());
		}
		Arrays.stream(oldHisDyArr).forEach(oldHisDy -> oldHisDy.set("islastversion", true));
		hisServiceHelper.update(oldHisDyArr);
	}

	/**
	 * Makes pending new-bo versions effective. It picks the events' rows that have isnewbo true
	 * and datastatus "0" or "3"; "3" is what batchSaveNewBoDataHis writes. It then sets ee, eedt,
	 * datastatus "1" and the actual fields, and saves generated current rows keyed by bo. No older
	 * version is closed.
	 */
	@Override
	public void batchEffectBoDataHis(List<Long> eventIds) {
		// 1、获取待生效的历史数据
		QFilter newHisDyFilter = new QFilter("ce", "in", eventIds);
		QFilter boFilter = new QFilter("isnewbo", "=", true);
		newHisDyFilter.and(boFilter);
		QFilter seFilter = new QFilter("datastatus", "in", new String[] { "0", "3" });
		newHisDyFilter.and(seFilter);
		DynamicObject[] newHisDyArr = hisServiceHelper.loadDynamicObjectArray(new QFilter[] { newHisDyFilter });
		if (newHisDyArr == null || newHisDyArr.length == 0) {
			logger.error(hisServiceHelper.getEntityName() + " batchEffectBoDataHis newHisDyArr ERROR!");
			String eventStr = StringUtils.join(eventIds.toArray(), ",");
			logger.error("eventId is:" + eventStr);
			throw new KDBizException(ResManager.loadKDString("不存在可生效的新bo的数据版本！",
					"CommonTimeSeqAttachService_9", HRMP_HBP_BUSINESS, new Object[0]));
		}

		// 子类处理
		beforeEffectBoDataHis(newHisDyArr);

		checkPreparEffectDateBeforeEffectDataHis(newHisDyArr);

		// 生效数据版本
		Date dateNow = new Date();
		Arrays.stream(newHisDyArr).forEach(newHisDy -> {
			newHisDy.set("ee", newHisDy.getLong("ce"));
			newHisDy.set("eedt", dateNow);
			newHisDy.set("datastatus", "1");
			setActualField(newHisDy, dateNow);
		});
		hisServiceHelper.update(newHisDyArr);

		// Current rows are generated from the history rows rather than loaded, and they are
		// written with save. This differs from batchEffectDataHis, which updates loaded rows.
		DynamicObjectCollection currentCollection = new DynamicObjectCollection();
		Arrays.stream(newHisDyArr).forEach(newHisDy -> {
			long bo = newHisDy.getLong("bo");
			DynamicObject currentDy = HRHistoryHelper.genCurrentDynamicObject(serviceHelper.getEntityName(), newHisDy);
			currentDy.set("id", bo);
			currentCollection.add(currentDy);
		});
		serviceHelper.save(currentCollection);
	}

	/**
	 * Makes pending versions of existing bos effective, in a fixed order. It loads the pending
	 * rows, then the datastatus "1" rows and the current rows of their bos, and requires every bo
	 * to appear in both. Only then does it close the old versions, activate the new ones and
	 * overwrite the current rows. Every lookup and check comes before the first write, so a
	 * missing bo stops the batch before anything is updated.
	 */
	@Override
	public void batchEffectDataHis(List<Long> eventIds) {
		// 1、获取待生效的历史数据
		DynamicObject[] newHisDyArr = getnewDyArr(eventIds);
		if (newHisDyArr == null || newHisDyArr.length == 0) {
			logger.error(hisServiceHelper.getEntityName() + " batchEffectDataHis newHisDyArr ERROR!");
			String eventStr = StringUtils.join(eventIds.toArray(), ",");
			logger.error("eventId is:" + eventStr);
			throw new KDBizException(ResManager.loadKDString("不存在可生效的数据版本！",
					"CommonTimeSeqAttachService_10", HRMP_HBP_BUSINESS, new Object[0]));
		}
		// A bo may appear only once among the pending rows: updateoldDyArr collects them with
		// toMap, which throws IllegalStateException on a repeated bo.
		List<Long> oldBoList = Arrays.stream(newHisDyArr).map(newHisDy -> newHisDy.getLong("bo"))
				.collect(Collectors.toList());

		// 2、获取失效的历史数据
		QFilter oldHisDyFilter = new QFilter("bo", "in", oldBoList);
		QFilter dataStatusFilter = new QFilter("datastatus", "=", "1");
		oldHisDyFilter.and(dataStatusFilter);
		DynamicObject[] oldHisDyArr = hisServiceHelper.loadDynamicObjectArray(new QFilter[] { oldHisDyFilter });
		if (oldHisDyArr == null || oldHisDyArr.length == 0) {
			logger.error(hisServiceHelper.getEntityName() + " batchEffectDataHis oldHisDyArr ERROR!");
			String eventStr = StringUtils.join(eventIds.toArray(), ",");
			String oldBoStr = StringUtils.join(oldBoList.toArray(), ",");
			logger.error(String.format(Locale.ROOT, EVENT_ID_IS_S_BO_IS_S, eventStr, oldBoStr));
			throw new KDBizException(getBoNotExist());
		}
		// The empty check above only catches the case where every bo is missing. checkBoList
		// throws as soon as any single bo lacks a datastatus "1" row.
		checkBoList(oldBoList, oldHisDyArr, "bo", getBoNotExist());

		// 3、获取当前bo信息
		QFilter idFilter = new QFilter("id", "in", oldBoList);
		DynamicObject[] currentDyArr = serviceHelper.loadDynamicObjectArray(new QFilter[] { idFilter });
		if (currentDyArr == null || currentDyArr.length == 0) {
			logger.error(hisServiceHelper.getEntityName() + " batchEffectDataHis currentDyArr ERROR!");
			String eventStr = StringUtils.join(eventIds.toArray(), ",");
			String oldBoStr = StringUtils.join(oldBoList.toArray(), ",");
			logger.error(String.format(Locale.ROOT, EVENT_ID_IS_S_BO_IS_S, eventStr, oldBoStr));
			throw new KDBizException(getBoDataNotExist());
		}
		// The same per-bo check against the current table, matching on id instead of bo.
		checkBoList(oldBoList, currentDyArr, "id", getBoDataNotExist());

		Date dateNow = new Date();
		// 子类处理
		beforeLoseEffectDataHis(oldHisDyArr);

		// 4、失效已有数据
		updateoldDyArr(newHisDyArr, oldHisDyArr, dateNow);

		// 5、生效新的数据版本
		updateNewHis(newHisDyArr, dateNow);

		// 6、更新bo表
		updateDyArr(newHisDyArr, currentDyArr);
	}

	/**
	 * Closes each old effective version using the pending row of the same bo. lee takes the new
	 * version's ce, bsled takes the new version's bsed, brled and brledt take the current moment,
	 * and datastatus becomes "2". So an old row whose successor starts on date D now ends on D.
	 */
	private void updateoldDyArr(DynamicObject[] newHisDyArr, DynamicObject[] oldHisDyArr, Date dateNow) {
		Map<Long, DynamicObject> boNewHisDyMap = Arrays.stream(newHisDyArr)
				.collect(Collectors.toMap(newHisDy -> newHisDy.getLong("bo"), Function.identity()));
		Arrays.stream(oldHisDyArr).forEach(oldHisDy -> {
			long bo = oldHisDy.getLong("bo");
			// This lookup cannot be null: the old rows were loaded by exactly the bos of the
			// pending rows, so every old bo is a key in the map.
			DynamicObject newHisDy = boNewHisDyMap.get(bo);
			oldHisDy.set("lee", newHisDy.getLong("ce"));
			oldHisDy.set("leedt", dateNow);
			oldHisDy.set("bsled", newHisDy.getDate("bsed"));
			oldHisDy.set(BRLED, dateNow);
			oldHisDy.set(BRLEDT, dateNow.getTime());
			oldHisDy.set("datastatus", "2");
		});
		hisServiceHelper.update(oldHisDyArr);
	}

	/**
	 * Runs the beforeEffectDataHis hook, then sets the same activation fields as
	 * batchEffectBoDataHis. It writes with update because the pending rows already exist.
	 */
	private void updateNewHis(DynamicObject[] newHisDyArr, Date dateNow) {
		beforeEffectDataHis(newHisDyArr);
		Arrays.stream(newHisDyArr).forEach(newHisDy -> {
			newHisDy.set("ee", newHisDy.getLong("ce"));
			newHisDy.set("eedt", dateNow);
			newHisDy.set("datastatus", "1");
			setActualField(newHisDy, dateNow);
		});
		hisServiceHelper.update(newHisDyArr);
	}

	/**
	 * Each current row is matched to its history row by comparing id with bo in a nested loop,
	 * which costs pending rows times current rows. The generated current-shape object is copied
	 * over the loaded row, skipping the keys from getCopyIgnoreKeySet so that those values on the
	 * existing row remain. id is then set again so it stays equal to bo whatever the copy wrote.
	 */
	private void updateDyArr(DynamicObject[] newHisDyArr, DynamicObject[] currentDyArr) {
		Arrays.stream(newHisDyArr).forEach(hisDy -> Arrays.stream(currentDyArr)
				.filter(curDy -> hisDy.getLong("bo") == curDy.getLong("id")).forEach(curDy -> {
					HRDynamicObjectUtils.copy(
							HRHistoryHelper.genCurrentDynamicObject(serviceHelper.getEntityName(), hisDy), curDy,
							getCopyIgnoreKeySet());
					curDy.set("id", hisDy.getLong("bo"));
				}));
		serviceHelper.update(currentDyArr);
	}

	/**
	 * Pending rows for batchEffectDataHis are those with isnewbo false and only datastatus "0",
	 * while the new-bo path also accepts "3".
	 */
	private DynamicObject[] getnewDyArr(List<Long> eventIds) {
		QFilter newHisDyFilter = new QFilter("ce", "in", eventIds);
		QFilter boFilter = new QFilter("isnewbo", "=", false);
		newHisDyFilter.and(boFilter);
		QFilter seFilter = new QFilter("datastatus", "=", "0");
		newHisDyFilter.and(seFilter);
		// 获取待生效的历史数据
		return hisServiceHelper.loadDynamicObjectArray(new QFilter[] { newHisDyFilter });
	}

	/**
	 * Routes each row by the version OrgHistoryHelper.getHistoryDatasByBoWithBsed returns for its
	 * bo and bsed. If that version has datastatus "1" and a different bsed, a new version is
	 * created and the old one closed. If a version is found in any other case, it is edited in
	 * place by modifyDataHis. If none is found, modifyNewBoDataHis handles the row. For example, a
	 * found datastatus "1" row whose bsed differs by one day leads to a new version, and the same
	 * bsed leads to an in-place edit.
	 */
	@Override
	public void batchSaveAndEffectDataHis(List<DynamicObject> hisDyList) {
		beforeSaveAndEffectDataHis(hisDyList);
		String errorInfo = getErrorInfoByMulDy(hisDyList);
		if (!HRStringUtils.isEmpty(errorInfo)) {
			throw new KDBizException(errorInfo);
		}
		checkPreparEffectDateBeforeEffectDataHis(hisDyList.toArray(new DynamicObject[0]));
		// A later row with a repeated bo replaces the earlier one in bsedMap and hisDynMap, while
		// boList keeps every occurrence.
		List<Long> boList = new ArrayList<>();
		Map<Long, Date> bsedMap = new HashMap<>();
		Map<Long, DynamicObject> hisDynMap = new HashMap<>();
		hisDyList.forEach(hisDyn -> {
			Long bo = hisDyn.getLong("bo");
			Date date = hisDyn.getDate("bsed");
			boList.add(bo);
			bsedMap.put(bo, date);
			hisDynMap.put(bo, hisDyn);

		});
		// The helper is built with two null arguments, and only its lookup method is used here.
		OrgHistoryHelper orgServiceHelper = new OrgHistoryHelper(null, null);
		Map<Long, DynamicObject> dynMap = orgServiceHelper.getHistoryDatasByBoWithBsed(hisServiceHelper.getEntityName(),
				boList, bsedMap);

		List<DynamicObject> savaAndNewDataHisList = new ArrayList<>();
		List<DynamicObject> modifyDataHisList = new ArrayList<>();
		List<DynamicObject> modifyNewBoDataHisList = new ArrayList<>();

		boList.forEach(bo -> {
			// 数据库里bo对应的历史数据
			DynamicObject oldDyn = dynMap.get(bo);
			if (oldDyn != null) {
				Date oldBsed = oldDyn.getDate("bsed");
				Date bsed = hisDynMap.get(bo).getDate("bsed");
				// The dates are compared as epoch milliseconds, so two dates that differ by even
				// one millisecond count as different.
				Long oldBsedTime = oldBsed.getTime();
				Long bsedTime = bsed.getTime();
				// 已生效且生效日期不同时新增版本，否则修改原版本
				if (HRStringUtils.equals("1", oldDyn.getString("datastatus")) && !oldBsedTime.equals(bsedTime)) {
					savaAndNewDataHisList.add(hisDynMap.get(bo));
				} else {
					modifyDataHisList.add(hisDynMap.get(bo));
				}

			} else {
				modifyNewBoDataHisList.add(hisDynMap.get(bo));
			}
		});

		if (savaAndNewDataHisList.size() > 0) {
			saveAndNewDataHis(savaAndNewDataHisList, "2");
		}
		if (modifyDataHisList.size() > 0) {
			modifyDataHis(modifyDataHisList, dynMap);
		}
		if (modifyNewBoDataHisList.size() > 0) {
			modifyNewBoDataHis(modifyNewBoDataHisList);
		}
	}

	/**
	 * Shared by batchModifyAndEffectBoDatas with "-1" and batchSaveAndEffectDataHis with "2". It
	 * refuses when pending versions exist, loads the datastatus "1" rows and current rows for
	 * every bo, and requires each bo in both sets. It then runs beforeLoseEffectDataHis, lets
	 * updateOldAndNewHis close or discard the old rows and save the new ones as effective, and
	 * finally copies them into the current table.
	 */
	private void saveAndNewDataHis(List<DynamicObject> hisDyList, String operate) {
		// 1、校验现存是否含待生效版本
		List<Long> schBoList = checkSEDataHisExists(hisDyList);
		if (schBoList != null && schBoList.size() > 0) {

			logger.warn(hisServiceHelper.getEntityName() + " batchSaveAndEffectDataHis checkSEDataHisExists ERROR!");
			String boIdStr = StringUtils.join(schBoList.toArray(), ",");
			logger.warn("bo is:" + boIdStr);
			throw new KDBizException(
					ResManager.loadKDString("已存在待生效的数据版本！", "CommonTimeSeqAttachService_5", HRMP_HBP_BUSINESS, new Object[0]));
		}

		// 2、获取已有的数据信息
		List<Long> oldBoList = hisDyList.stream().map(hisDy -> hisDy.getLong("bo")).collect(Collectors.toList());
		QFilter oldHisDyFilter = new QFilter("bo", "in", oldBoList);
		QFilter dataStatusFilter = new QFilter("datastatus", "=", "1");
		oldHisDyFilter.and(dataStatusFilter);
		DynamicObject[] oldHisDyArr = hisServiceHelper.loadDynamicObjectArray(new QFilter[] { oldHisDyFilter });
		if (oldHisDyArr == null || oldHisDyArr.length == 0) {
			logger.warn(hisServiceHelper.getEntityName() + " batchSaveAndEffectDataHis oldHisDyArr ERROR!");
			String oldBoStr = StringUtils.join(oldBoList, ",");
			logger.warn(BO_IS + oldBoStr);
			throw new KDBizException(
					ResManager.loadKDString("无可失效的数据版本！", "CommonTimeSeqAttachService_12", HRMP_HBP_BUSINESS, new Object[0]));
		}
		// 校验获取到的历史数据对应的bo是否存在
		checkBoList(oldBoList, oldHisDyArr, "bo", getBoNotExist());

		// 子类处理
		beforeLoseEffectDataHis(oldHisDyArr);

		// 3、获取新的历史数据信息
		Map<Long, DynamicObject> boHisDyMap = hisDyList.stream()
				.collect(Collectors.toMap(hisDy -> hisDy.getLong("bo"), Function.identity()));

		// 4、获取当前bo信息
		QFilter idFilter = new QFilter("id", "in", oldBoList);
		DynamicObject[] currentDyArr = serviceHelper.loadDynamicObjectArray(new QFilter[] { idFilter });
		// The empty-result case is reported by validateCurrentDyArr, and checkBoList then catches
		// bos that are missing individually.
		validateCurrentDyArr(oldBoList, currentDyArr);
		checkBoList(oldBoList, currentDyArr, "id", getBoDataNotExist());

		Date dateNow = new Date();
		// 5、失效已有数据
		updateOldAndNewHis(hisDyList, operate, oldHisDyArr, boHisDyMap, dateNow);
		updateCurrentArr(boHisDyMap, currentDyArr);
	}

	/**
	 * For each old row, lme and lmedt record the incoming ce and the time. Operate "2" then ends
	 * the row through setInvalidDynamicObject, and "-1" discards it through
	 * setDiscardDynamicObject. Any other value leaves datastatus as it was loaded. The old rows
	 * are updated before the new rows are saved.
	 */
	private void updateOldAndNewHis(List<DynamicObject> hisDyList, String operate, DynamicObject[] oldHisDyArr,
			Map<Long, DynamicObject> boHisDyMap, Date dateNow) {
		Map<Long, Long> boCeNewHisDyMap = Arrays.stream(hisDyList.toArray(new DynamicObject[0]))
				.collect(Collectors.toMap(newHisDy -> newHisDy.getLong("bo"), newHisDy -> newHisDy.getLong("ce")));
		for (DynamicObject oldHisDy : oldHisDyArr) {
			long bo = oldHisDy.getLong("bo");
			DynamicObject hisDy = boHisDyMap.get(bo);
			Date newBsed = hisDy.getDate("bsed");
			long eventId = hisDy.getLong("ce");
			// The key is always present, because the old rows were loaded by exactly the bos of
			// hisDyList.
			oldHisDy.set("lme", boCeNewHisDyMap.get(oldHisDy.getLong("bo")));
			oldHisDy.set("lmedt", dateNow);
			if (HRStringUtils.equals(operate, "2")) {
				setInvalidDynamicObject(oldHisDy, eventId, newBsed, dateNow);
			} else if (HRStringUtils.equals(operate, "-1")) {
				setDiscardDynamicObject(oldHisDy, eventId, newBsed, dateNow);
			}
			setModifyField(oldHisDy, dateNow);
		}
		hisServiceHelper.update(oldHisDyArr);

		for (DynamicObject hisDy : hisDyList) {
			// 6、新增数据
			setHisField(hisDy, dateNow);
			setSysField(hisDy, dateNow);
			hisDy.set("isnewbo", "0");
			// 7、生效数据版本
			hisDy.set("ee", hisDy.getLong("ce"));
			hisDy.set("eedt", dateNow);
			hisDy.set("datastatus", "1");
			// Any id the caller put on the row is replaced before saving.
			hisDy.set("id", genHistoryObjectInfoId());
			setActualField(hisDy, dateNow);

		}
		hisServiceHelper.save(hisDyList.toArray(new DynamicObject[hisDyList.size()]));
	}

	/**
	 * For each loaded current row, it finds the history row whose bo equals the row's id,
	 * generates a current-shape object from it and copies that over the row, skipping
	 * getCopyIgnoreKeySet keys, then restores the id. Callers load current rows by the map's keys,
	 * so the lookup finds a history row for every loaded id.
	 */
	private void updateCurrentArr(Map<Long, DynamicObject> boHisDyMap, DynamicObject[] currentDyArr) {
		Arrays.stream(currentDyArr).forEach(currentDy -> {
			long id = currentDy.getLong("id");
			DynamicObject hisDy = boHisDyMap.get(id);
			DynamicObject newDy = HRHistoryHelper.genCurrentDynamicObject(serviceHelper.getEntityName(), hisDy);
			HRDynamicObjectUtils.copy(newDy, currentDy, getCopyIgnoreKeySet());
			currentDy.set("id", id);
		});
		serviceHelper.update(currentDyArr);
	}

	/**
	 * Works like batchAddNewBoDataHis but forces datastatus "3", which batchEffectBoDataHis later
	 * accepts as pending.
	 */
	@Override
	public void batchSaveNewBoDataHis(List<DynamicObject> hisDyList) {
		beforeAddNewBoDataHis(hisDyList);
		String errorInfo = getErrorInfoByMulDy(hisDyList);
		if (!HRStringUtils.isEmpty(errorInfo)) {
			throw new KDBizException(errorInfo);
		}
		Date dateNow = new Date();
		hisDyList.forEach(hisDy -> {
			setHisField(hisDy, dateNow);
			setSysField(hisDy, dateNow);
			hisDy.set("isnewbo", true);
			hisDy.set("datastatus", "3");
		});
		hisServiceHelper.save(hisDyList.toArray(new DynamicObject[hisDyList.size()]));

	}

	/**
	 * Throws only when no current row was found at all; checkBoList handles the case where just
	 * some bos are missing.
	 */
	private void validateCurrentDyArr(List<Long> oldBoList, DynamicObject[] currentDyArr) {
		if (currentDyArr == null || currentDyArr.length == 0) {
			logger.error(hisServiceHelper.getEntityName() + " batchSaveAndEffectDataHis currentDyArr ERROR!");
			String oldBoStr = StringUtils.join(oldBoList, ",");
			logger.error(BO_IS + oldBoStr);
			throw new KDBizException(getBoDataNotExist());
		}
	}

	/**
	 * Saves the edited history rows exactly as given; the hook is the only check, since
	 * getErrorInfoByMulDy is not called. It then copies each row into the current row of the same
	 * bo, calling copy without the ignore set used elsewhere, and writes with save. A bo without a
	 * current row is skipped, because only loaded rows are iterated.
	 */
	@Override
	public void batchUpdateNewBoDataHis(List<DynamicObject> hisDyList) {
		beforeUpdateNewBoDataHis(hisDyList);
		hisServiceHelper.save(hisDyList.toArray(new DynamicObject[0]));
		List<Long> boList = Lists.newArrayListWithExpectedSize(hisDyList.size());
		Map<Long, DynamicObject> boHisDyMap = Maps.newHashMapWithExpectedSize(hisDyList.size());
		hisDyList.forEach(hisDyn -> {
			Long bo = hisDyn.getLong("bo");
			boHisDyMap.put(bo, hisDyn);
			boList.add(bo);
		});
		QFilter idFilter = new QFilter("id", "in", boList);
		DynamicObject[] currentDyArr = serviceHelper.loadDynamicObjectArray(new QFilter[] { idFilter });
		Arrays.stream(currentDyArr).forEach(currentDy -> {
			long id = currentDy.getLong("id");
			DynamicObject hisDy = boHisDyMap.get(id);
			DynamicObject newDy = HRHistoryHelper.genCurrentDynamicObject(serviceHelper.getEntityName(), hisDy);
			HRDynamicObjectUtils.copy(newDy, currentDy);
			currentDy.set("id", id);
		});

		serviceHelper.save(currentDyArr);
	}

	/**
	 * Keys whose values on the existing current row are kept when a history version is copied over
	 * it. A new set is built on every call, so a caller or an overriding subclass may change it
	 * freely.
	 */
	protected Set<String> getCopyIgnoreKeySet() {
		Set<String> keySet = Sets.newHashSetWithExpectedSize(20);
		keySet.add("creator");
		keySet.add("createtime");
		keySet.add("multilanguagetext");
		return keySet;
	}

	/**
	 * The parameter named bsled receives the new version's bsed, which becomes this row's end
	 * date. brledt uses System.currentTimeMillis() rather than dateNow, so it can differ slightly
	 * from brled.
	 */
	private void setInvalidDynamicObject(DynamicObject oldHisDy, Long eventId, Date bsled, Date dateNow) {
		oldHisDy.set("lee", eventId);
		oldHisDy.set("leedt", dateNow);
		oldHisDy.set("bsled", bsled);
		oldHisDy.set(BRLED, dateNow);
		oldHisDy.set(BRLEDT, System.currentTimeMillis());
		oldHisDy.set("datastatus", "2");
	}

	/**
	 * Records the discarding event and time in de and dedt, and sets datastatus "-1".
	 */
	private void setDiscardDynamicObject(DynamicObject oldHisDy, Long eventId, Date bsled, Date dateNow) {
		oldHisDy.set("de", eventId);
		oldHisDy.set("dedt", dateNow);
		oldHisDy.set("datastatus", "-1");
	}

	/**
	 * Edits existing versions in place. changeDataHis fills the lists, and the saves then run in
	 * order: first the copies of old versions, which exist only when bsed changed, then the old
	 * rows now in datastatus "-2", then the incoming rows. Only bos whose old version had
	 * datastatus "1" reach the current table.
	 */
	private void modifyDataHis(List<DynamicObject> modifyDataHisList, Map<Long, DynamicObject> oldHisDynMap) {
		List<DynamicObject> oldHisDynList = new ArrayList<>();
		List<DynamicObject> oldHisDynCopyList = new ArrayList<>();
		MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(hisServiceHelper.getEntityName());
		Date dateNow = new Date();
		List<Long> boList = Lists.newArrayListWithExpectedSize(modifyDataHisList.size());
		Map<Long, DynamicObject> newDynMap = Maps.newHashMapWithExpectedSize(modifyDataHisList.size());
		// Unlike getCopyIgnoreKeySet, this set leaves out multilanguagetext, so that key is copied
		// into the duplicate version.
		Set<String> ignoreKeys = Sets.newHashSetWithExpectedSize(3);
		ignoreKeys.add("creator");
		ignoreKeys.add("createtime");
		changeDataHis(modifyDataHisList, oldHisDynMap, oldHisDynList, oldHisDynCopyList, mainEntityType, dateNow,
				boList, newDynMap, ignoreKeys);
		// 保存复制的版本记录
		hisServiceHelper.save(oldHisDynCopyList.toArray(new DynamicObject[0]));
		// 更改原有版本记录
		hisServiceHelper.save(oldHisDynList.toArray(new DynamicObject[0]));
		// 保存本次版本记录
		hisServiceHelper.save(modifyDataHisList.toArray(new DynamicObject[0]));
		// 更改bo表
		QFilter idFilter = new QFilter("id", "in", boList);
		DynamicObject[] currentDyArr = serviceHelper.loadDynamicObjectArray(new QFilter[] { idFilter });
		// The empty-result error applies only when at least one bo needs a current-table update.
		if (boList.size() > 0 && (currentDyArr == null || currentDyArr.length == 0)) {
			logger.error(hisServiceHelper.getEntityName() + " batchSaveAndEffectDataHis currentDyArr ERROR!");
			String oldBoStr = StringUtils.join(boList, ",");
			logger.error(BO_IS + oldBoStr);
			throw new KDBizException(getBoDataNotExist());
		}
		checkBoList(boList, currentDyArr, "id", getBoDataNotExist());
		updateCurrentArr(newDynMap, currentDyArr);
	}

	/**
	 * Each incoming row is paired with the version found for its bo. When bsed changed, a copy of
	 * the old version is queued, without creator and createtime, with bsled set to the new bsed
	 * and lme set to ce. The old row becomes "-2", and the incoming row inherits its end data and
	 * status. For example, an old version covering A to Z with a new bsed B yields a copy covering
	 * A to B and a new row covering B to Z.
	 */
	private void changeDataHis(List<DynamicObject> modifyDataHisList, Map<Long, DynamicObject> oldHisDynMap,
			List<DynamicObject> oldHisDynList, List<DynamicObject> oldHisDynCopyList, MainEntityType mainEntityType,
			Date dateNow, List<Long> boList, Map<Long, DynamicObject> newDynMap, Set<String> ignoreKeys) {
		modifyDataHisList.forEach(modifyDataHis -> {
			Long bo = modifyDataHis.getLong("bo");
			Long ce = modifyDataHis.getLong("ce");
			Date bsed = modifyDataHis.getDate("bsed");
			DynamicObject oldHisDyn = oldHisDynMap.get(bo);
			Date oldBsled = oldHisDyn.getDate("bsled");
			Date oldBsed = oldHisDyn.getDate("bsed");
			Long lee = oldHisDyn.getLong("lee");
			Date leeDt = oldHisDyn.getDate("leedt");
			String status = oldHisDyn.getString("datastatus");
			Long oldBsedTime = oldBsed.getTime();
			Long bsedTime = bsed.getTime();
			// 生效日期改变
			if (!oldBsedTime.equals(bsedTime)) {
				// 复制原历史版本，失效日期设为新历史版本的生效日期，以形成历史版本
				DynamicObject oldHisDynCopy = new DynamicObject(mainEntityType);
				// Because the copy's bsled is set to the new bsed, the old start date keeps a
				// version that ends where the edited one begins.
				HRDynamicObjectUtils.copy(oldHisDyn, oldHisDynCopy, ignoreKeys);
				oldHisDynCopy.set("lme", ce);
				oldHisDynCopy.set("bsled", bsed);
				setSysField(oldHisDynCopy, dateNow);
				oldHisDynCopyList.add(oldHisDynCopy);
			}

			// 原历史版本置为已修改状态
			oldHisDyn.set("datastatus", "-2");
			oldHisDyn.set("lme", ce);
			setModifyField(oldHisDyn, dateNow);
			oldHisDynList.add(oldHisDyn);
			// 新历史版本沿用原版本的失效信息和数据状态，并重新设置修改人和修改时间
			setHisField(modifyDataHis, dateNow);
			setSysField(modifyDataHis, dateNow);
			setActualField(modifyDataHis, dateNow);
			modifyDataHis.set("bsled", oldBsled);
			modifyDataHis.set("lee", lee);
			modifyDataHis.set("leedt", leeDt);
			modifyDataHis.set("datastatus", status);
			modifyDataHis.set(BRLED, oldHisDyn.get(BRLED));
			modifyDataHis.set(BRLEDT, oldHisDyn.get(BRLEDT));
			// ee records the old version's ce, not the incoming row's ce.
			modifyDataHis.set("ee", oldHisDyn.getLong("ce"));
			modifyDataHis.set("eedt", dateNow);
			// 生效日期未变时，新bo标识与原历史版本一样
			if (oldBsedTime.equals(bsedTime)) {
				modifyDataHis.set("isnewbo", oldHisDyn.get("isnewbo"));
			} else {
				modifyDataHis.set("isnewbo", false);
			}
			// Only versions whose old datastatus was "1" are queued for the current table.
			if (HRStringUtils.equals("1", status)) {
				boList.add(bo);
				newDynMap.put(bo, modifyDataHis);
			}
		});
	}

	/**
	 * Handles rows whose bo had no version found by the helper. It loads isnewbo true rows in
	 * datastatus "1" or "2" for those bos; the three filters are passed as separate array
	 * elements. For the first such row per bo it clears isnewbo, and saves the incoming row as a
	 * datastatus "2" new-bo version that ends at that row's bsed. Bos with no such row are dropped
	 * without error.
	 */
	private void modifyNewBoDataHis(List<DynamicObject> modifyNewBoDataHisList) {

		List<Long> boList = Lists.newArrayListWithExpectedSize(modifyNewBoDataHisList.size());
		Map<Long, DynamicObject> dataHisMap = Maps.newHashMapWithExpectedSize(modifyNewBoDataHisList.size());
		modifyNewBoDataHisList.forEach(modifyNewBoData -> {
			Long bo = modifyNewBoData.getLong("bo");
			boList.add(bo);
			dataHisMap.put(bo, modifyNewBoData);
		});
		QFilter boFilter = new QFilter("bo", "in", boList);
		QFilter newBoFilter = new QFilter("isnewbo", "=", true);
		QFilter statusFilter = new QFilter("datastatus", "in", new String[] { "1", "2" });
		DynamicObject[] oldBoDatas = hisServiceHelper
				.loadDynamicObjectArray(new QFilter[] { boFilter, newBoFilter, statusFilter });
		Date dateNow = new Date();
		List<DynamicObject> newDataHisList = Lists.newArrayListWithExpectedSize(modifyNewBoDataHisList.size());
		List<Long> oldBoLists = Lists.newArrayListWithExpectedSize(oldBoDatas.length);
		Arrays.stream(oldBoDatas).forEach(oldBoData -> {
			Long oldBo = oldBoData.getLong("bo");
			// Only the first loaded row per bo is used; List.contains makes this check quadratic
			// in the number of loaded rows.
			if (!oldBoLists.contains(oldBo)) {
				oldBoLists.add(oldBo);
				Long oldCe = oldBoData.getLong("ce");
				Date oldBsed = oldBoData.getDate("bsed");
				oldBoData.set("isnewbo", Boolean.FALSE);

				DynamicObject modifyNewBoData = dataHisMap.get(oldBo);
				setHisField(modifyNewBoData, dateNow);
				setSysField(modifyNewBoData, dateNow);
				setActualField(modifyNewBoData, dateNow);
				modifyNewBoData.set("islastversion", Boolean.FALSE);
				modifyNewBoData.set("bsled", oldBsed);
				modifyNewBoData.set("lme", oldCe);
				// lme and lee take the existing row's ce, and lmedt and leedt take its bsed. For
				// example, an existing row with ce 9 and bsed S gives the incoming row bsled S,
				// lee 9 and leedt S.
				modifyNewBoData.set("lmedt", oldBsed);
				modifyNewBoData.set("lee", oldCe);
				modifyNewBoData.set("leedt", oldBsed);
				modifyNewBoData.set(BRLED, dateNow);
				modifyNewBoData.set(BRLEDT, dateNow.getTime());
				modifyNewBoData.set("isnewbo", Boolean.TRUE);
				modifyNewBoData.set("datastatus", "2");
				newDataHisList.add(modifyNewBoData);
			}

		});
		// Every loaded row is passed to update, including later rows for the same bo that were not
		// changed.
		hisServiceHelper.update(oldBoDatas);
		hisServiceHelper.save(newDataHisList.toArray(new DynamicObject[0]));
	}

	/**
	 * Gathers every message and returns them numbered from 0, one per line, and an empty string
	 * means valid. For example, a zero bo plus mixed entity types returns "(0)" with the bo
	 * message on one line and "(1)" with the entity message on the next. getBizErrorInfo is called
	 * even when the list is null or empty.
	 */
	protected String getErrorInfoByMulDy(List<DynamicObject> hisDyList) {
		List<String> errorInfoList = new ArrayList<>();

		if (hisDyList == null || hisDyList.size() == 0) {
			errorInfoList.add(ResManager.loadKDString("数据不能为空！", "CommonTimeSeqAttachService_0", HRMP_HBP_BUSINESS,
					new Object[0]));
		} else {
			validateHisDyList(hisDyList, errorInfoList);
			// repeatData holds the distinct entity type names; any count other than one is an
			// error.
			List<String> repeatData = hisDyList.stream().map(dy -> dy.getDynamicObjectType().getName()).distinct()
					.collect(Collectors.toList());
			if (repeatData.size() != 1) {
				errorInfoList.add(ResManager.loadKDString("所有历史数据必须来自同一实体！", "CommonTimeSeqAttachService_4",
						HRMP_HBP_BUSINESS, new Object[0]));
			}
		}
		StringBuilder errorInfo = new StringBuilder();
		List<String> bizErrorInfoList = getBizErrorInfo(hisDyList);
		if (bizErrorInfoList != null && bizErrorInfoList.size() > 0) {
			errorInfoList.addAll(bizErrorInfoList);
		}
		if (errorInfoList.size() > 0) {
			int size = errorInfoList.size();
			for (int i = 0; i < size; i++) {
				errorInfo.append("(").append(i).append(")").append(errorInfoList.get(i)).append(System.lineSeparator());
			}
		}
		return errorInfo.toString();
	}

	/**
	 * The loop stops at the first row that fails, so at most one of the three messages is added,
	 * and rows after that one are not checked. A bo or ce of 0 counts as empty.
	 */
	private void validateHisDyList(List<DynamicObject> hisDyList, List<String> errorInfoList) {
		for (DynamicObject hisDy : hisDyList) {
			if (hisDy.getLong("bo") == 0L) {
				errorInfoList.add(ResManager.loadKDString("所有数据版本对应的业务版本不能为空！", "CommonTimeSeqAttachService_1",
						HRMP_HBP_BUSINESS, new Object[0]));
				break;
			} else if (hisDy.getLong("ce") == 0L) {
				errorInfoList.add(ResManager.loadKDString("所有数据版本创建事务不能为空！", "CommonTimeSeqAttachService_2",
						HRMP_HBP_BUSINESS, new Object[0]));
				break;
			} else if (hisDy.getDate("bsed") == null) {
				errorInfoList.add(ResManager.loadKDString("所有数据版本的生效日期不能为空！", "CommonTimeSeqAttachService_3",
						HRMP_HBP_BUSINESS, new Object[0]));
				break;
			}
		}
	}

	/**
	 * Throws errorMessage when any requested bo is absent from the fieldName values of the loaded
	 * rows. Extra or repeated loaded rows do not matter. List.contains makes the check cost bos
	 * times rows.
	 */
	private void checkBoList(List<Long> oldBoList, DynamicObject[] currentDyArr, String fieldName, String errorMessage) {
		List<Long> currentIdList = Arrays.stream(currentDyArr).map(currentDy -> currentDy.getLong(fieldName))
				.collect(Collectors.toList());
		List<Long> diffIdAndBo = oldBoList.stream().filter(bo -> !currentIdList.contains(bo))
				.collect(Collectors.toList());
		if (diffIdAndBo != null && diffIdAndBo.size() > 0) {
			logger.error(hisServiceHelper.getEntityName() + " checkBoList currentDyArr ERROR!");
			String boIdStr = StringUtils.join(diffIdAndBo.toArray(), ",");
			logger.error(BO_IN + boIdStr);
			throw new KDBizException(errorMessage);
		}
	}

	/**
	 * Called from batchEffectDataHis and saveAndNewDataHis with the bos' datastatus "1" rows,
	 * before they are closed or discarded.
	 */
	protected void beforeLoseEffectDataHis(DynamicObject[] hisDyArr) {
		// 给子类覆盖
	}

	/**
	 * Called from batchEffectBoDataHis with the pending new-bo rows, before the effect-date check
	 * and before any field is set.
	 */
	protected void beforeEffectBoDataHis(DynamicObject[] hisDyArr) {
		// 给子类覆盖
	}

	/**
	 * Called from updateNewHis before the activation fields are set on the pending rows.
	 */
	protected void beforeEffectDataHis(DynamicObject[] hisDyArr) {
		// 给子类覆盖
	}

	/**
	 * Called before validation by batchAddNewBoDataHis, batchSaveAndEffectBoDataHis and
	 * batchSaveNewBoDataHis.
	 */
	protected void beforeAddNewBoDataHis(List<DynamicObject> hisDyList) {
		// 给子类覆盖
	}

	/**
	 * Called by batchAddNewDataHis before validation.
	 */
	protected void beforeAddNewDataHis(List<DynamicObject> hisDyList) {
		// 给子类覆盖
	}

	/**
	 * Called before validation by batchModifyAndEffectBoDatas and batchSaveAndEffectDataHis.
	 */
	protected void beforeSaveAndEffectDataHis(List<DynamicObject> hisDyCol) {
		// 给子类覆盖
	}

	/**
	 * Called by batchUpdateNewBoDataHis; it is the only step before the rows are saved.
	 */
	protected void beforeUpdateNewBoDataHis(List<DynamicObject> hisDyList) {
		// 给子类覆盖
	}
}
