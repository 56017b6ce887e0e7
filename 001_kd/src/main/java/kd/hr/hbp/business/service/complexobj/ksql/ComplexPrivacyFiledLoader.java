/*
 * Loads privacy-protected field values through PrivacyDataQuery instead of the base class's direct
 * SQL. It splits the group's fields into plain and multilingual sets, queries them by the primary
 * keys gathered earlier, and reshapes the per-key result into a map from field to key to value.
 * The base class then writes those values into rows through setValue, which skips empty values.
 * Any failure in the query or the reshaping is logged and rethrown as a KDBizException with a
 * localized message.
 */
package kd.hr.hbp.business.service.complexobj.ksql;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.privacy.PrivacyDataQuery;
import kd.hr.hbp.business.service.complexobj.model.ComplexTableInfo;
import kd.hr.hbp.business.service.complexobj.model.EntityFieldInfo;
import kd.hr.hbp.business.service.complexobj.util.MapCacheUtil;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

@ExcludeFromJacocoGeneratedReport
public class ComplexPrivacyFiledLoader extends ComplexSpecialFielder {

    private static final Log LOGGER = LogFactory.getLog(ComplexPrivacyFiledLoader.class);

    public ComplexPrivacyFiledLoader(boolean needLoad) {
        super(needLoad);
    }

    @Override
    protected Map<String, Map<Object, Object>> getSpecialFileData(ComplexTableInfo queryTableInfo) {
        String table = queryTableInfo.getTable();
        Set<String> specialFieldAliasSet = queryTableInfo.getDbDecFieldAliasSet();
        if (specialFieldAliasSet.isEmpty() || HRStringUtils.isEmpty(table)) {
            return Collections.emptyMap();
        }
        // Copies the alias set so that removing multilingual fields does not change the
        // ComplexTableInfo itself; multilingual fields are passed separately as mulFields.
        Set<String> fieldAliasSet = new HashSet<>(specialFieldAliasSet);
        Set<String> mulFields = queryTableInfo.getMulFields();
        fieldAliasSet.removeAll(mulFields);
        MainEntityType entityType = mainEntityTypeUtil.getMainEntityType(queryTableInfo.getEntityName());
        List<Object> pkLists = new ArrayList<>(queryTableInfo.getPkList());
        Map<String, Map<Object, Object>> specialFileDataMap = new HashMap<>(16);
        if (pkLists.isEmpty()) {
            return specialFileDataMap;
        }
        try {
            Map<String, Map<String, Object>> values = PrivacyDataQuery.getValues(DBRoute.of(entityType.getDBRouteKey()), table, pkLists, fieldAliasSet, mulFields);
            for (Map.Entry<String, Map<String, Object>> idEntry : values.entrySet()) {
                String pkStr = idEntry.getKey();
                Map<String, Object> entryFieldMap = idEntry.getValue();
                for (Map.Entry<String, Object> fieldEntry : entryFieldMap.entrySet()) {
                    // 字段键格式：字段#$语言
                    String fieldKey = fieldEntry.getKey();
                    // A key such as fname#$GLang splits into the field fname and the language
                    // GLang; the field part alone becomes the outer map key.
                    String[] fieldKeys = fieldKey.split("#\\$");
                    String filed = fieldKeys[0];
                    Map<Object, Object> fieldMap = MapCacheUtil.getMapMapVal(specialFileDataMap, filed);
                    Long pkLong = null;
                    try {
                        pkLong = Long.parseLong(pkStr);
                    } catch (NumberFormatException ignored) {
                        // 非数字主键按字符串处理
                    }
                    // Numeric keys become Long so they match the Long primary keys the base class
                    // collected; any other key stays a String.
                    Object primaryKey = pkLong != null ? pkLong : pkStr;
                    // For a multilingual field the GLang value is only a fallback: it is stored if
                    // no language-specific value is there yet, while any other language value
                    // overwrites with put, so when both exist the language-specific one wins
                    // whatever the order.
                    if (mulFields.contains(filed) && "GLang".equals(fieldKeys[1])) {
                        fieldMap.computeIfAbsent(primaryKey, ks -> fieldEntry.getValue());
                    } else {
                        fieldMap.put(primaryKey, fieldEntry.getValue());
                    }
                    specialFileDataMap.put(filed, fieldMap);
                }
            }
        } catch (Exception e) {
            LOGGER.error(e);
            throw new KDBizException(ResManager.loadKDString("隐私中心加密字段查询失败", "ComplexPrivacyFiledLoader_0", "hrmp-hbp-business"));
        }

        return specialFileDataMap;
    }

    @Override
    public void setValue(Map<String, Object> dataMap, ComplexTableInfo complexTableInfo, String fieldName, Object fieldVal) {
        if (HRObjectUtils.isEmpty(fieldVal)) {
            return;
        }
        dataMap.put(fieldName, fieldVal);
    }

    @Override
    protected Predicate<? super EntityFieldInfo> fieldFilter() {
        return EntityFieldInfo::isPrivacyField;
    }

    @Override
    public String specialCondition() {
        return null;
    }
}
