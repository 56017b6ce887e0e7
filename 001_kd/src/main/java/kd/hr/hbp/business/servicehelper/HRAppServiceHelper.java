/*
 * Lists HR application ids or app records from hbss_cloud_app, which links apps to clouds and
 * holds an index, and from bos_devportal_bizapp, the app table. Each no-argument overload passes
 * onlyVisible as false. getAllHRAppIds takes the hbss_cloud_app ids and widens them to apps whose
 * id or masterid is in that set. The cloud-id queries return apps in the order their clouds have
 * in cloudIdList, and getSortedHRAppIds orders apps by the index field.
 */
package kd.hr.hbp.business.servicehelper;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class HRAppServiceHelper {
	private static final String BOS_DEVPORTAL_BIZAPP = "bos_devportal_bizapp";
	private static final String BIZ_CLOUD_ID = "bizcloud.id";
	private static final String DEPLOY_STATUS = "deploystatus";
	private static final String TYPE = "type";
	private static final String VISIBLE = "visible";
	private static final String HBSS_CLOUD_APP = "hbss_cloud_app";
	private static final String HBSS_APP_ID = "app.id";

	private static final String HBSS_CLOUD_ID = "app.bizcloud.id";

	/**
	 * This is a boxed, non-final static; the overloads pass it to a boolean parameter, where it is
	 * unboxed.
	 */
	private static Boolean FALSE = false;

	public static Set<String> getAllHRAppIds() {
		return getAllHRAppIds(FALSE);
	}

	public static Set<String> getAllHRAppIdsExceptExt() {
		return getAllHRAppIdsExceptExt(FALSE);
	}

	public static Set<String> getAppIdsAndExcId(String appId) {
		return getAppIdsAndExcId(appId, FALSE);
	}

	public static List<String> getAPPByCloudIds(List<String> cloudIdList) {
		return getAPPByCloudIds(cloudIdList, FALSE);
	}

	public static List<String> getAppExceptExtByCloudIds(List<String> cloudIdList) {
		return getAppExceptExtByCloudIds(cloudIdList, FALSE);
	}

	public static List<DynamicObject> getAPPDynByCloudIds(List<String> cloudIdList) {
		return getAPPDynByCloudIds(cloudIdList, FALSE);
	}

	public static List<String> getSortedHRAppIds() {
		return getSortedHRAppIds(FALSE);
	}

	public static Set<String> getAllHRAppIds(boolean onlyVisible) {
		List<QFilter> qFilters = Lists.newArrayListWithExpectedSize(3);
		Set<String> allHRAppIds = getAllHRAppIdsExceptExt(onlyVisible);
		// This is the second pass over the ids. For example, registered ids {A} give A plus any
		// app whose masterid is A, provided the deploystatus and visibility filters below also
		// match.
		qFilters.add(new QFilter("id", "in", allHRAppIds).or(new QFilter("masterid", "in", allHRAppIds)));
		qFilters.add(new QFilter(DEPLOY_STATUS, "=", "2"));
		if (onlyVisible) {
            qFilters.add(new QFilter(VISIBLE, "=", Boolean.TRUE));
        }
		HRBaseServiceHelper appHelper = new HRBaseServiceHelper(BOS_DEVPORTAL_BIZAPP);
		DynamicObject[] apps = appHelper.queryOriginalArray("id", qFilters.toArray(new QFilter[0]));
		// Only id is read from the raw rows, and the set drops duplicates.
		return Stream.of(apps).map(dy -> dy.getString("id")).collect(Collectors.toSet());
	}

	public static Set<String> getAllHRAppIdsExceptExt(boolean onlyVisible) {
		HRBaseServiceHelper appHelper = new HRBaseServiceHelper(HBSS_CLOUD_APP);
		// A null filter reads every hbss_cloud_app row, and visibility is taken from the linked
		// app.
		DynamicObject[] apps = appHelper.queryOriginalArray(HBSS_APP_ID + ",app.visible", null);
		if (onlyVisible) {
			return Stream.of(apps).filter(dy -> dy.getBoolean("app.visible")).map(dy -> dy.getString(HBSS_APP_ID)).collect(Collectors.toSet());
		} else {
			return Stream.of(apps).map(dy -> dy.getString(HBSS_APP_ID)).collect(Collectors.toSet());
		}
	}

	public static Set<String> getAppIdsAndExcId(String appId, boolean onlyVisible) {
		HRBaseServiceHelper appHelper = new HRBaseServiceHelper(BOS_DEVPORTAL_BIZAPP);
		List<QFilter> qFilters = Lists.newArrayListWithExpectedSize(3);
		// This returns the given id plus apps whose masterid equals it. There is no deploystatus
		// filter here, so apps are returned whatever their deploy status.
		qFilters.add(new QFilter("id", "=", appId).or(new QFilter("masterid", "=", appId)));
		if (onlyVisible) {
			qFilters.add(new QFilter(VISIBLE, "=", Boolean.TRUE));
		}
		DynamicObject[] apps = appHelper.queryOriginalArray("id", qFilters.toArray(new QFilter[0]));
		return Stream.of(apps).map(dy -> dy.getString("id")).collect(Collectors.toSet());
	}

	public static List<String> getAPPByCloudIds(List<String> cloudIdList, boolean onlyVisible) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(BOS_DEVPORTAL_BIZAPP);
		List<QFilter> qFilters = Lists.newArrayListWithExpectedSize(3);
		qFilters.add(new QFilter(DEPLOY_STATUS, "=", "2"));
		qFilters.add(new QFilter(BIZ_CLOUD_ID, "in", cloudIdList));
		if (onlyVisible) {
			qFilters.add(new QFilter(VISIBLE, "=", Boolean.TRUE));
		}
		DynamicObject[] results = serviceHelper.query("id," + BIZ_CLOUD_ID, qFilters.toArray(new QFilter[0]));
		//按云id在列表中的顺序排序
		return Arrays.stream(results)
				.sorted(Comparator.comparingInt(x -> cloudIdList.indexOf(x.getString(BIZ_CLOUD_ID)))
				).map(result -> result.getString("id")).distinct().collect(Collectors.toList());
	}

	public static List<String> getAppExceptExtByCloudIds(List<String> cloudIdList, boolean onlyVisible) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(BOS_DEVPORTAL_BIZAPP);
		List<QFilter> qFilters = Lists.newArrayListWithExpectedSize(3);
		qFilters.add(new QFilter(DEPLOY_STATUS, "=", "2"));
		qFilters.add(new QFilter(BIZ_CLOUD_ID, "in", cloudIdList));
		// 排除扩展应用
		qFilters.add(new QFilter(TYPE, "=", "0"));
		if (onlyVisible) {
			qFilters.add(new QFilter("visible", "=", Boolean.TRUE));
		}
		DynamicObject[] results = serviceHelper.query("id," + BIZ_CLOUD_ID, qFilters.toArray(new QFilter[0]));
		return Arrays.stream(results)
				.sorted(Comparator.comparingInt(x -> cloudIdList.indexOf(x.getString(BIZ_CLOUD_ID)))
				).map(result -> result.getString("id")).distinct().collect(Collectors.toList());
	}

	public static List<DynamicObject> getAPPDynByCloudIds(List<String> cloudIdList, boolean onlyVisible) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(BOS_DEVPORTAL_BIZAPP);
		List<QFilter> qFilters = Lists.newArrayListWithExpectedSize(3);
		qFilters.add(new QFilter(DEPLOY_STATUS, "=", "2"));
		qFilters.add(new QFilter(BIZ_CLOUD_ID, "in", cloudIdList));
		if (onlyVisible) {
			qFilters.add(new QFilter(VISIBLE, "=", Boolean.TRUE));
		}
		// Full records are loaded rather than selected fields, and no distinct step is applied
		// because the records are not reduced to ids.
		DynamicObject[] results = serviceHelper.loadDynamicObjectArray(qFilters.toArray(new QFilter[0]));
		//按云id在列表中的顺序排序
		return Arrays.stream(results)
				.sorted(Comparator.comparingInt(x -> cloudIdList.indexOf(x.getString(BIZ_CLOUD_ID)))
				)
				.collect(Collectors.toList());
	}

	public static List<String> getSortedHRAppIds(boolean onlyVisible) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(HBSS_CLOUD_APP);
		// Every hbss_cloud_app row is read. When an app sits under several clouds, distinct keeps
		// it at its lowest index.
		DynamicObject[] results = serviceHelper.query(HBSS_APP_ID + "," + HBSS_CLOUD_ID + ",app.visible,index", null);
		if (onlyVisible) {
			return Arrays.stream(results).filter(dy -> dy.getBoolean("app.visible"))
					.sorted(Comparator.comparingInt(x -> x.getInt("index"))).map(result -> result.getString(HBSS_APP_ID)).distinct().collect(Collectors.toList());
		} else {
			return Arrays.stream(results).sorted(Comparator.comparingInt(x -> x.getInt("index"))).map(result -> result.getString(HBSS_APP_ID)).distinct().collect(Collectors.toList());
		}
	}

}
