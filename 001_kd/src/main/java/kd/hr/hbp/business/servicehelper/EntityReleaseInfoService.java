/*
 * Fetches a query entity's release record by name through the hrcs IHRCSQueryService and casts the
 * result to DynamicObject.
 */
package kd.hr.hbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;

public class EntityReleaseInfoService {

	public static DynamicObject getEntityReleaseInfoByName(String queryEntityName) {
		return (DynamicObject)HRMServiceHelper.invokeBizService("hrmp", "hrcs", "IHRCSQueryService", "getEntityReleaseInfoByName", queryEntityName);
	}
}
