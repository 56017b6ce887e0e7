/*
 * Looks up root org ids from the org service. The HR variant asks for the root of view 11 and
 * returns 100000 when the service gives no entry for that view; the admin and BU variants both
 * return the service's default root org.
 */
package kd.hr.hbp.business.util;

import java.util.Collections;
import java.util.Map;

import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class OrgServiceUtil {
	private static long DEF_ROOT_ORG_ID = 100000L;
	/**
	 * 获取HR组织视图的根组织ID
	 */
	public static long getHRRootOrgId() {
		return getRootOrgIdByViewId(11L);
	}

	public static long getAdminRootOrgId() {
		return OrgUnitServiceHelper.getRootOrgId();
	}

	/**
	 * 根据指定视图ID获取指定根组织ID，取不到时返回默认根组织ID
	 * 
	 * @param viewId 组织视图ID
	 */
	private static long getRootOrgIdByViewId(long viewId) {
		Map<Long, Long> resultMap = OrgUnitServiceHelper.getRootOrgId(Collections.singletonList(viewId));
		return resultMap.get(viewId) == null ? DEF_ROOT_ORG_ID : resultMap.get(viewId);
	}

	public static long getBuRootOrgId() {
		return OrgUnitServiceHelper.getRootOrgId();
	}

}
