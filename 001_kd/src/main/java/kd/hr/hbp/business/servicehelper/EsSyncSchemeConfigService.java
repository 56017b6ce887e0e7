/*
 * Asks the hrcs IHRCSQueryService for a query entity's one-to-many entity names, given the
 * entity's name.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.List;

public class EsSyncSchemeConfigService {

	public static List<String> getOneToManyEntity(String queryEntityName) {
		return (List<String>)HRMServiceHelper.invokeBizService("hrmp", "hrcs", "IHRCSQueryService", "getOneToManyEntity", queryEntityName);
	}
}
