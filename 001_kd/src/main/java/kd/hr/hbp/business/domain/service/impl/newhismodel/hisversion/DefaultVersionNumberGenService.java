/*
 * Assigns history version numbers of the form "V" plus an at-least-four-digit counter to history
 * records, in place. getVersionNumber clears hisversion on current records and groups the
 * non-current ones by boid. It reads each boid's stored numbers through HisCommonEntityRepository,
 * outside the caller's transaction unless cancel_notSupported is set. Each group is then numbered
 * upward from one past the highest stored number, or from V0001. buildMaxVersionMap queries the
 * stored maximum per boid as an int on its own.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel.hisversion;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionNumberBo;
import kd.hr.hbp.business.domain.repository.HisCommonEntityRepository;
import kd.hr.hbp.business.domain.service.newhismodel.IVersionNumberGenService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 默认版本号生成服务
 */
public class DefaultVersionNumberGenService implements IVersionNumberGenService {

	private static final Log LOGGER = LogFactory.getLog(DefaultVersionNumberGenService.class);

	/**
	 * Volatile so that the double-checked locking in getInstance publishes a fully constructed
	 * instance to other threads.
	 */
	private static volatile DefaultVersionNumberGenService service = null;

	private static final String HISVERSION_PREFIX = "V";

	/**
	 * First number given to a boid that has no usable stored versions.
	 */
	private static final String HISVERSION_DEFAULT = HISVERSION_PREFIX + "0001";

	public static DefaultVersionNumberGenService getInstance() {
		if (service == null) {
			synchronized (DefaultVersionNumberGenService.class) {
				if (service == null) {
					service = new DefaultVersionNumberGenService();
				}
			}
		}

		return service;
	}

	@Override
	public void getVersionNumber(HisVersionNumberBo hisVersionNumberBo) {
		DynamicObject[] dataCol = hisVersionNumberBo.getHisDyns();
		String entityNumber = hisVersionNumberBo.getEntityNumber();
		boolean cancel_notSupported = hisVersionNumberBo.isCancel_notSupported();
		// With no records or no entity number, nothing is changed.
		if (dataCol == null || dataCol.length == 0 || StringUtils.isEmpty(entityNumber)) {
			return;
		}

		// Only records whose iscurrentversion string is exactly "false" are numbered; any other
		// value, null included, is treated as current.
		List<DynamicObject> versionData = Arrays.stream(dataCol)
				.filter(dy -> Boolean.toString(false).equals(dy.getString("iscurrentversion"))).collect(Collectors.toList());
		List<DynamicObject> currentData = Arrays.stream(dataCol).collect(Collectors.toList());
		currentData.removeAll(versionData);
		for (DynamicObject currentDy : currentData) {
			// Current records always end with an empty hisversion, whatever they held before.
			currentDy.set("hisversion", "");
		}

		// Grouping keeps input order within each boid, so versions are assigned in the order the
		// records appear in dataCol.
		Map<Long, List<DynamicObject>> map = Maps.newHashMapWithExpectedSize(16);
		for (DynamicObject dynamicObject : versionData) {
			long boid = dynamicObject.getLong("boid");
			map.computeIfAbsent(boid, key -> new ArrayList<>(16)).add(dynamicObject);
		}

		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
		List<DynamicObject> versionDataList = Lists.newArrayListWithExpectedSize(16);

		Set<Map.Entry<Long, List<DynamicObject>>> entrySet = map.entrySet();
		Map<Long, List<String>> mapVersionNumber = null;
		if (cancel_notSupported) {
			// The flag keeps the lookup inside the caller's transaction; otherwise TX.notSupported
			// suspends it until the handle closes.
			mapVersionNumber = HisCommonEntityRepository.getVersionNumber(serviceHelper, map.keySet());
		} else {
			try (TXHandle txHandle = TX.notSupported()) {
				mapVersionNumber = HisCommonEntityRepository.getVersionNumber(serviceHelper, map.keySet());
			}catch (Exception e){
				// The error is logged, then unchecked exceptions are rethrown as they are and
				// checked ones are wrapped.
				LOGGER.error(e);
				if (e instanceof RuntimeException) {
					throw (RuntimeException) e;
				}
				throw new RuntimeException(e);
			}
		}

		for (Map.Entry<Long, List<DynamicObject>> entry : entrySet) {
			String hisVersion = HISVERSION_DEFAULT;

			Long boid = entry.getKey();
			List<DynamicObject> dynamicObjects = entry.getValue();

			// 取版本最大号
			if (mapVersionNumber != null && mapVersionNumber.containsKey(boid)) {
				List<String> listVersion = mapVersionNumber.get(boid);
				// For example, stored V0001 and V0003 give a starting number of V0004.
				hisVersion = getMaxVersionNum(listVersion);
			}

			// 逐个按照升序生成版本号
			for (DynamicObject dynamicObject : dynamicObjects) {
				dynamicObject.set("hisversion", hisVersion);

				// The number advances after each assignment, so three records starting at V0004
				// receive V0004, V0005 and V0006.
				hisVersion = addVersionNumber(hisVersion);

				versionDataList.add(dynamicObject);
			}
		}

		currentData.addAll(versionDataList);
	}

	/**
	 * Keys by the numeric value after the first character so that V0010 beats V0009. Empty strings
	 * are skipped and duplicates collapse. It returns one past the maximum, or V0001 if nothing
	 * parses. A non-numeric suffix throws NumberFormatException.
	 */
	private String getMaxVersionNum(List<String> listVersion) {
		if (listVersion == null || listVersion.size() <= 0) {
			return HISVERSION_DEFAULT;
		}

		Map<Long, String> map = new HashMap<>(listVersion.size());
		for (String s : listVersion) {
			if (StringUtils.isEmpty(s)) {
				continue;
			}

			map.put(Long.parseLong(s.substring(1)), s);
		}

		List<Long> list = new ArrayList<>(map.keySet());
		Collections.sort(list);

		if (list.size() > 0) {
			// For example, [V0002, V0010] gives keys 2 and 10, so the result is
			// addVersionNumber("V0010") = "V0011".
			return addVersionNumber(map.get(list.get(list.size() - 1)));
		}

		return HISVERSION_DEFAULT;
	}

	/**
	 * Drops the first character, parses the rest as an int and adds one; "V0009" becomes 10 and
	 * then "V0010".
	 */
	private String addVersionNumber(String hisVersion) {
		String substring = hisVersion.substring(1);
		int number = Integer.parseInt(substring);
		number++;
		return getVersionByNumber(number);
	}

	/**
	 * Left-pads with zeros to four digits, so 7 gives "V0007". Longer numbers are not truncated,
	 * so 12345 gives "V12345".
	 */
	public String getVersionByNumber(int number) {
		String numStr = String.valueOf(number);
		String hisVersion;
		if (numStr.length() < 4) {
			int i = 4 - numStr.length();

			StringBuilder stringBuilder = new StringBuilder(HISVERSION_PREFIX);
			for (int j = 0; j < i; j++) {
				stringBuilder.append("0");
			}
			hisVersion = stringBuilder.append(numStr).toString();
		} else {
			hisVersion = HISVERSION_PREFIX + numStr;
		}
		return hisVersion;
	}

	/**
	 * 根据传入的数据体boId集合，获取最大的版本号，若无版本号则从0开始
	 */
	public Map<Long, Integer> buildMaxVersionMap(HRBaseServiceHelper serviceHelper, Set<Long> boIdSet) {
		// Rows are sorted by boid and then hisversion ascending, and put overwrites, so each boid
		// keeps its last row. That row is the greatest hisversion in the database's string order.
		// Boids with no rows are absent from the result.
		QFilter boIDFilter = new QFilter("boid", "in", boIdSet);
		QFilter isCurrentFilter = new QFilter("iscurrentversion", "=", '0');
		QFilter hisVersionFilter = new QFilter("hisversion", "is not null", "");
		DataSet dataSet = null;

		Map<Long, Integer> mapResult = Maps.newHashMapWithExpectedSize(16);
		try {
			dataSet = serviceHelper.queryDataSet(HisCommonEntityRepository.class.getName() + ".queryVersionNumber",
					"boid,hisversion", new QFilter[]{boIDFilter, isCurrentFilter, hisVersionFilter}, "boid asc,hisversion asc");
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				Long boId = row.getLong("boid");
				String version = row.getString("hisversion");
				int number;
				// An empty version counts as 0.
				if (version == null || version.length() == 0) {
					number = 0;
				} else {
					String substring = version.substring(1);
					number = Integer.parseInt(substring);
				}
				mapResult.put(boId, number);
			}
		} finally {
			// The data set is closed even if parsing a version throws.
			if (dataSet != null) {
				dataSet.close();
			}
		}

		return mapResult;
	}
}
