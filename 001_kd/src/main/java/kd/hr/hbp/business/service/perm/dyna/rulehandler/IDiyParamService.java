/*
 * Declares a lookup that returns a list of key-value rows for a Long id.
 */
package kd.hr.hbp.business.service.perm.dyna.rulehandler;

import java.util.List;
import java.util.Map;

public interface IDiyParamService {

    List<Map<String, Object>> getData(Long id);
}
