/*
 * Declares a check of whether a scheme object matches a list of data rows for a field key, with
 * shared constants for suit types and field names.
 */
package kd.hr.hbp.business.service.perm.dyna.rulehandler;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 匹配方案与数据的匹配规则
 */
public interface ISchemaRuleParser {

    String SUIT_TYPE_BD = "bd";

    String SUIT_TYPE_ORG = "org";

    String MUL_BASE_DATA_ID = "fbasedataid_id";

    String LONG_NUMBER = "longnumber";


    /**
     * 匹配方案与数据的规则
     */
    boolean match(String suitType, DynamicObject schemaObj, String fieldKey,
                  List<Map<String, Object>> dataList);

}
