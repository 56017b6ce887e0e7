/*
 * Sample implementation of both label service interfaces: it shortens the candidate key list for
 * rule filtering and builds one made-up value per key for dynamic label values. Neither method
 * reads the form id or the rule and history objects.
 */
package kd.hr.hbp.business.service.label;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class LabelDemoService implements ILabelRuleService, ILabelValueService {


    @Override
    public List<Object> findMatchPks(String billFormId, DynamicObject labelRuleObj, DynamicObject hisLabelValue, List<Object> needFilterPKList) {
        // A list longer than 10 yields its first nine elements, indices 0 to 8, as a view backed
        // by the input list; shorter lists and null come back unchanged.
        if (needFilterPKList != null && needFilterPKList.size() > 10) {
            return needFilterPKList.subList(0, 9);
        }
        return needFilterPKList;
    }

    @Override
    public Map<Object, String> getLabelValues(String billFormId, DynamicObject labelRuleObj, DynamicObject hisLabelValue, List<Object> needFilterPKList) {
        Map<Object, String> labelResult = new HashMap<Object, String>(16);
        // A null list throws NullPointerException here. Each key maps to "name" joined with its
        // string form, e.g. 42 gives "name42".
        for (Object pk : needFilterPKList) {
            labelResult.put(pk, "name" + pk);
        }
        return labelResult;
    }
}
