/*
 * Builds a fresh HRBaseDaoImpl for the given entity name on each call, with no caching.
 */
package kd.hr.hbp.business.dao.factory;

import kd.hr.hbp.business.dao.IHRBaseDao;
import kd.hr.hbp.business.dao.impl.HRBaseDaoImpl;

public class HRBaseDaoFactory {
	
	public static IHRBaseDao getInstance(String entityName) {
		return new HRBaseDaoImpl(entityName);
	}
  
}
