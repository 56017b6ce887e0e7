/*
 * Loads privacy-protected field values for query results through PrivacyDataQuery rather than the
 * base class's SQL. The base reloadSpecialField pass calls getSpecialFileData once per table
 * group, which returns alias → (primary key → value) maps. The base then hands each value to
 * setValue, which writes only non-empty ones onto the row.
 */
package kd.hr.hbp.business.service.query.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.privacy.PrivacyDataQuery;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @description 隐私字段查询加载器
 */
@ExcludeFromJacocoGeneratedReport
public class QueryPrivacyFiledLoader extends  QuerySpecialFielder {

    private static final Log LOGGER = LogFactory.getLog(QueryPrivacyFiledLoader.class);

    public QueryPrivacyFiledLoader(boolean needLoad) {
        super(needLoad);
    }

    @Override
    protected Map<String, Map<Object, Object>> getSpecialFileData(QueryTableInfo queryTableInfo) {
        String table = queryTableInfo.getTable();
        Set<String> specialFieldAliasSet = queryTableInfo.getDbDecFieldAliasSet();
        if(specialFieldAliasSet.isEmpty() || HRStringUtils.isEmpty(table)){
            return Collections.emptyMap();
        }
        // Copied so that removing the multi-language aliases does not change the set held by
        // QueryTableInfo, which the fill step still reads; the multi-language aliases are passed
        // to the query separately.
        Set<String> fieldAliasSet = new HashSet<>(specialFieldAliasSet);
        Set<String> mulFields = queryTableInfo.getMulFields();
        fieldAliasSet.removeAll(mulFields);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(queryTableInfo.getEntityName());
        List<Object> pkLists = new ArrayList<>(queryTableInfo.getPkList());
        Map<String, Map<Object,Object>> specialFileDataMap = new HashMap<>(16);
        try {
            Map<String, Map<String, Object>> values = PrivacyDataQuery.getValues(DBRoute.of(entityType.getDBRouteKey()), table, pkLists, fieldAliasSet, mulFields);
            for (Map.Entry<String, Map<String, Object>> idEntry : values.entrySet()) {
                String pkStr = idEntry.getKey();
                Map<String, Object> entryFieldMap = idEntry.getValue();
                for (Map.Entry<String, Object> fieldEntry : entryFieldMap.entrySet()) {
                    String fieldKey = fieldEntry.getKey();
                    // Returned keys are split on "#$": the first part is the field alias, and the
                    // second part is only checked, against GLang, for multi-language fields.
                    String[] fieldKeys = fieldKey.split("#\\$");
                    String filed = fieldKeys[0];
                    Map<Object, Object> fieldMap = specialFileDataMap.get(filed);
                    if (fieldMap == null) {
                        fieldMap = new HashMap<>();
                    }
                    Long pkLong = null;
                    try{
                        // Numeric keys become Long, e.g. "1024" gives 1024L, so they can equal a
                        // Long primary key read from a row; other keys stay strings.
                        pkLong = Long.parseLong(pkStr);
                    }catch (NumberFormatException ignored){}
                    Object primaryKey = pkLong != null  ? pkLong : pkStr;
                    if (mulFields.contains(filed) && "GLang".equals(fieldKeys[1])) {
                        // A GLang entry only fills a key that has no value yet, so any other entry
                        // for the same field and key wins whichever comes first.
                        fieldMap.computeIfAbsent(primaryKey, ks -> fieldEntry.getValue());
                    } else {
                        fieldMap.put(primaryKey, fieldEntry.getValue());
                    }
                    specialFileDataMap.put(filed, fieldMap);
                }
            }
        } catch (Exception e) {
            // Any failure is logged and the values gathered so far are returned, so rows may be
            // only partly filled.
            LOGGER.error(e);
        }

        return specialFileDataMap;
    }

    @Override
    public void setValue(DynamicObject dynamicObject, QueryTableInfo queryTableInfo, String fieldName, Object fieldVal) {
        if (HRObjectUtils.isEmpty(fieldVal)) {
            return;
        }
        dynamicObject.set(fieldName, fieldVal);
    }

    @Override
    public String specialCondition() {
        // No extra condition; it is only appended by the base SQL path, which this class
        // overrides.
        return null;
    }
}
