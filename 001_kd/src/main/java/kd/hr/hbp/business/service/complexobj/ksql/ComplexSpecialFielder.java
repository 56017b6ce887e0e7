/*
 * Fills in field values that the main query leaves out, by querying them separately and writing
 * them back into already-loaded rows. reloadSpecialField runs four steps in a fixed order that
 * share state through ComplexTableInfo: it groups the fields chosen by fieldFilter per entity
 * alias and table, collects primary keys from the current page of rows, queries each group by
 * those keys, then passes each value to setValue. Subclasses supply the filter, the write rule and
 * an extra SQL condition, and may change the source table or replace the query step. Nothing runs
 * when needLoad is false.
 */
package kd.hr.hbp.business.service.complexobj.ksql;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.db.DBRoute;
import kd.bos.db.pktemptable.PKTempTable;
import kd.bos.db.pktemptable.PKTempTables;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.complexobj.model.ComplexTableInfo;
import kd.hr.hbp.business.service.complexobj.model.EntityFieldInfo;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.collections.CollectionUtils;

public abstract class ComplexSpecialFielder {

    private static final Log LOGGER = LogFactory.getLog(ComplexSpecialFielder.class);


    private final boolean needLoad;
    /**
     * Resolves an entity name to its MainEntityType, whose DB route key decides which database the
     * queries go to.
     */
    public MainEntityTypeUtil mainEntityTypeUtil = new MainEntityTypeUtil();

    public ComplexSpecialFielder(boolean needLoad) {
        this.needLoad = needLoad;
    }

    public boolean isNeedLoad() {
        return needLoad;
    }


    public void reloadSpecialField(List<Map<String, Object>> listDB, HRComplexObjContext complexObjCont, List<EntityFieldInfo> fieldInfoList) {
        if (!isNeedLoad()) {
            return;
        }
        // 解析需要查询特殊字段
        List<ComplexTableInfo> queryTableInfoList = this.parseQuerySpecialField(complexObjCont.getEntityNumber(), fieldInfoList);
        // 复杂对象执行类存在分页查询，用于指定特殊字段查询条件 pk In (主键数据)
        this.setSpecialTbPkField(listDB, queryTableInfoList);
        // 查询特殊字段信息
        this.querySpecialFiledData(queryTableInfoList);
        // 填充特殊字段值
        this.fillDyoCollSpecialFielData(listDB, queryTableInfoList);
    }

    /**
     * 填充指定-字段值
     *
     * @param listDB               查询数据
     * @param complexTableInfoList 查询信息
     */
    private void fillDyoCollSpecialFielData(List<Map<String, Object>> listDB, List<ComplexTableInfo> complexTableInfoList) {
        for (ComplexTableInfo complexTableInfo : complexTableInfoList) {
            String pkField = complexTableInfo.getPkAlias();
            Map<String, Map<Object, Object>> dbDecFieldVal = complexTableInfo.getDbDecFieldVal();
            // Query results are keyed by db column; the alias map turns each back into the row key
            // the caller sees.
            dbDecFieldVal.forEach((fieldAlias, idData) -> {
                String realField = complexTableInfo.getDbDecFieldAliasMap().get(fieldAlias);
                for (Map<String, Object> dataMap : listDB) {
                    Object pkObj = dataMap.get(pkField);
                    if (pkObj == null) {
                        continue;
                    }
                    // 取当前字段查询记录数据
                    Object fieldVal = idData.get(Long.valueOf((String) pkObj));
                    if (fieldVal == null) {
                        fieldVal = idData.get(pkObj);
                    }
                    // setValue is called even when no value was found, so each subclass decides
                    // whether a null or empty value is written.
                    setValue(dataMap, complexTableInfo, realField, fieldVal);
                }
            });
        }
    }

    public abstract void setValue(Map<String, Object> dataMap, ComplexTableInfo complexTableInfo, String fieldName, Object fieldVal);

    protected abstract Predicate<? super EntityFieldInfo> fieldFilter();

    protected String getFieldTable(EntityFieldInfo fieldInfo) {
        return fieldInfo.getTable();
    }


    /**
     * 处理需要单独查询字段
     *
     * @param mainEntityNumber 主实体编码
     * @param fieldInfos       查询字段信息
     * @return 当前实体-查询字段信息
     */
    private List<ComplexTableInfo> parseQuerySpecialField(String mainEntityNumber, List<EntityFieldInfo> fieldInfos) {
        // Fields are grouped per table and entity alias, so each group gets one query however many fields it has.
        List<EntityFieldInfo> fieldInfoList = fieldInfos.stream().filter(fieldFilter()).collect(Collectors.toList());
        Map<String, ComplexTableInfo> tableFieldMap = new HashMap<>(fieldInfoList.size());
        for (EntityFieldInfo fieldInfo : fieldInfoList) {
            String tableName = getFieldTable(fieldInfo);
            // For example, entity alias a and table t_b give the key a#t_b; the same table under
            // another alias forms a separate group and a separate query.
            String groupKey = fieldInfo.getFieldEntityAlias() + "#" + tableName;
            ComplexTableInfo complexTableInfo = tableFieldMap.get(groupKey);
            if (Objects.isNull(complexTableInfo)) {
                complexTableInfo = new ComplexTableInfo(fieldInfo.getFieldEntityNumber(), tableName, fieldInfo.getPkField(), fieldInfo.getPkDbField());
                complexTableInfo.setDbDecFieldAliasSet(new HashSet<>(16));
                complexTableInfo.setMulFields(new HashSet<>(16));
                complexTableInfo.setDbDecFieldAliasMap(new HashMap<>(16));
            }
            String fieldEntityAlias = fieldInfo.getFieldEntityAlias();
            // Fields of the main entity are read from rows without a prefix; others carry their
            // entity alias and a dot, e.g. alias a with pk field id gives a.id.
            if (mainEntityNumber.equals(fieldEntityAlias)) {
                fieldEntityAlias = "";
            } else {
                fieldEntityAlias = fieldEntityAlias + ".";
            }
            // Pk alias and prefix are set by each field; all fields in a group share the same
            // entity alias, so they agree for the whole group.
            complexTableInfo.setPkAlias(fieldEntityAlias + fieldInfo.getPkField());
            complexTableInfo.setFieldAliasPrex(fieldEntityAlias);
            complexTableInfo.getDbDecFieldAliasSet().add(fieldInfo.getDbField());
            // Maps the db column to the row alias; if two fields share a db column in one group,
            // the last alias wins and the column is queried once.
            complexTableInfo.getDbDecFieldAliasMap().put(fieldInfo.getDbField(), fieldInfo.getAlias());
            if (fieldInfo.isMultiLangField()) {
                // Multilingual columns are tracked apart so the privacy loader can pass them
                // separately.
                complexTableInfo.getMulFields().add(fieldInfo.getDbField());
            }
            tableFieldMap.put(groupKey, complexTableInfo);
        }
        return new ArrayList<>(tableFieldMap.values());
    }

    /**
     * 复杂对象执行类存在分页查询，用于指定特殊字段查询条件 pk In (主键数据)
     *
     * @param listDB               集合对象
     * @param complexTableInfoList 待查询信息
     */
    private void setSpecialTbPkField(List<Map<String, Object>> listDB, List<ComplexTableInfo> complexTableInfoList) {
        for (ComplexTableInfo complexTableInfo : complexTableInfoList) {
            // A set, so rows repeating a key add one entry; with no rows the set is empty and the
            // default query step returns without touching the database.
            Set<Object> pkList = new HashSet<>(listDB.size());
            for (Map<String, Object> dataMap : listDB) {
                Object pkObj = dataMap.get(complexTableInfo.getPkAlias());
                if (pkObj != null) {
                    // Row key values are expected as numeric strings, e.g. "1001" becomes 1001L.
                    Long pk = Long.valueOf((String) pkObj);
                    pkList.add(pk);
                }
            }
            complexTableInfo.setPkList(pkList);
        }
    }

    /**
     * 循环查询需要指定查询的字段信息
     *
     * @param complexTableInfoList 待查询信息
     */
    private void querySpecialFiledData(List<ComplexTableInfo> complexTableInfoList) {
        for (ComplexTableInfo complexTableInfo : complexTableInfoList) {
            // Replaces each group's result map; the fill step reads only what this step stores.
            Map<String, Map<Object, Object>> dbDecFieldValMap = this.getSpecialFileData(complexTableInfo);
            complexTableInfo.setDbDecFieldVal(dbDecFieldValMap);
        }
    }

    /**
     * Default query: one select of the key column and all grouped columns from the group's table,
     * filtered by the collected keys plus specialCondition. The result maps each column to a map
     * from key value, as returned by the driver, to the column value. It returns an empty map when
     * the group has no columns, no table or no keys. If the query fails, the error is logged and
     * whatever was read so far is returned.
     */
    protected Map<String, Map<Object, Object>> getSpecialFileData(ComplexTableInfo queryTableInfo) {

        Map<String, Map<Object, Object>> dbDecFieldValMap = new HashMap<>(16);

        if (queryTableInfo.getDbDecFieldAliasSet().isEmpty() || HRStringUtils.isEmpty(queryTableInfo.getTable()) || CollectionUtils.isEmpty(queryTableInfo.getPkList())) {
            return dbDecFieldValMap;
        }

        MainEntityType entityType = mainEntityTypeUtil.getMainEntityType(queryTableInfo.getEntityName());
        // 主键值使用","分割，用于IN查询
        String idString = stringJoin(queryTableInfo.getPkList(), ",");
        // 关联指定需要查询的加密字段
        String selectField = String.join(",", queryTableInfo.getDbDecFieldAliasSet());
        StringBuilder selectSql = new StringBuilder();
        selectSql.append(" select ").append(queryTableInfo.getPkDbField()).append(", ").append(selectField);
        selectSql.append(" from ").append(queryTableInfo.getTable());
        PKTempTable tempTable = null;
        try {
            String inSQL = "";
            // 主键数量达到5000时先存入临时表
            if (queryTableInfo.getPkList().size() >= 5000) {
                tempTable = PKTempTables.createPKLong(DBRoute.of(entityType.getDBRouteKey()));
                tempTable.insert(queryTableInfo.getPkList());
                inSQL = " in (SELECT FID FROM " + tempTable.getName() + ") ";
            } else {
                inSQL = " in ( " + idString + " ) ";
            }
            selectSql.append(" where ").append(queryTableInfo.getPkDbField()).append(inSQL);
            // The subclass condition is appended as is after the IN clause, so it has to begin
            // with its own connector such as and.
            selectSql.append(specialCondition());
            HRDBUtil.query(DBRoute.of(entityType.getDBRouteKey()), selectSql.toString(), null, resultSet -> {
                while (resultSet.next()) {
                    Object idVal = resultSet.getObject(queryTableInfo.getPkDbField());
                    for (String decField : queryTableInfo.getDbDecFieldAliasSet()) {
                        Map<Object, Object> idDataMap = dbDecFieldValMap.get(decField);
                        if (idDataMap == null) {
                            idDataMap = new HashMap<>();
                        }
                        idDataMap.put(idVal, resultSet.getObject(decField));
                        dbDecFieldValMap.put(decField, idDataMap);
                    }
                }
                return null;
            });
        } catch (Exception e) {
            LOGGER.error("queryDecFiledData error:{}", e.getMessage());
        } finally {
            // The temporary table is released in every outcome, including a failed query.
            if (tempTable != null) {
                tempTable.close();
            }
        }
        return dbDecFieldValMap;
    }

    public abstract String specialCondition();


    /**
     * Quoting follows the first element only: {1,2,3} gives 1,2,3 and {"a","b"} gives 'a','b'; an
     * empty set gives an empty string, and the order is the set's iteration order.
     */
    private String stringJoin(Set<Object> set, String spliter) {
        int index = 0;
        StringBuilder sb = new StringBuilder();
        // key值是否是字符串
        boolean isString = false;
        for (Object object : set) {
            if (index == 0) {
                if (object instanceof String) {
                    isString = true;
                }
                if (isString) {
                    sb.append("'").append(object).append("'");
                } else {
                    sb.append(object);
                }
            } else if (isString) {
                sb.append(',').append("'").append(object).append("'");
            } else {
                sb.append(',').append(object);
            }
            index++;
        }
        return sb.toString();
    }


}
