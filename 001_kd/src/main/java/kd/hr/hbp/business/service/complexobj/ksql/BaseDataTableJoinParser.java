/*
 * Builds the join text that attaches base-data storage tables, and their reference tables, to a
 * query from the field list held by the KSqlParser. For each field with store info it joins the
 * storage table on its primary key to the main table's store column, or to the main table's key
 * plus a locale test when the field is multilingual. It then may add a second join of the
 * reference table, chained off the storage table. Table aliases come from
 * kSqlParser.getTableAlias, and two sets keep any table and alias pair from being joined twice.
 * With no qualifying fields the result is a single space.
 */
package kd.hr.hbp.business.service.complexobj.ksql;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.hr.hbp.business.service.complexobj.model.EntityFieldInfo;
import kd.hr.hbp.business.service.complexobj.model.FieldStoreInfo;
import kd.hr.hbp.business.service.complexobj.util.MapCacheUtil;
import kd.hr.hbp.common.enums.query.KsqlJoinHint;

public class BaseDataTableJoinParser {

    private final KSqlParser kSqlParser;

    public BaseDataTableJoinParser(KSqlParser kSqlParser) {
        this.kSqlParser = kSqlParser;
    }

    public String getBaseDataJoinSql() {
        StringBuilder joinSql = new StringBuilder(" ");
        // Holds, per entity alias, the table#fieldAlias keys already joined, so a second field of
        // the same alias on the same storage key adds nothing.
        Map<String, Set<String>> loadRecordAliasMap = new HashMap<>(16);
        List<EntityFieldInfo> entityFieldInfoList = kSqlParser.getEntityFieldInfoList();
        // Holds table*alias keys across all entity aliases; a repeat causes the whole field,
        // reference join included, to be skipped.
        Set<String> tableAndAlias = new HashSet<>(16);
        for (EntityFieldInfo fieldInfo : entityFieldInfoList) {
            FieldStoreInfo fieldStoreInfo = fieldInfo.getFieldStoreInfo();
            if (fieldStoreInfo == null) {
                continue;
            }

            String fieldEntityAlias = fieldInfo.getFieldEntityAlias();
            // 获取当前字段对应的实体别名已加载过的数据
            Set<String> loadTable = MapCacheUtil.getMapSetVal(loadRecordAliasMap, fieldEntityAlias);

            String table = fieldStoreInfo.getTable();
            // Key used both for dedup and for the alias lookup; for table t_a and field alias f it
            // is t_a#f.
            String tableAndField = table + "#" + fieldInfo.getAlias();
            if (!loadTable.contains(tableAndField)) {
                // 基础资料存储表关联
                String tableAlias = kSqlParser.getTableAlias(fieldEntityAlias, tableAndField);
                // 多语字段关联的主表需带上字段别名
                String mainTableAndField = fieldInfo.getTable();
                // Multilingual fields ask for the main-table alias under a per-field key, so each
                // gets its own main alias rather than the one shared by the field's table.
                if (fieldStoreInfo.isMultilingual()) {
                    mainTableAndField = fieldInfo.getTable() + "#" + fieldInfo.getAlias();
                }
                String tableAliasKey = table + "*" + tableAlias;
                // 处理表及别名已存在关联表，跳过
                if (tableAndAlias.contains(tableAliasKey)) {
                    // Leaves the loop before the reference join and before the alias map is
                    // updated, so a repeated table and alias pair emits no SQL at all for this
                    // field.
                    continue;
                }
                tableAndAlias.add(tableAliasKey);
                // 获取当前字段所在表的别名信息
                String mainTableAlias = kSqlParser.getTableAlias(fieldEntityAlias, mainTableAndField);
                joinSql.append(" ").append(KsqlJoinHint.LEFTJOIN.getJoin()).append(" ").append(table).append(" ")
                        .append(tableAlias).append(" ON ").append(tableAlias).append(".")
                        .append(fieldStoreInfo.getTablePk());
                // Multilingual storage rows are matched on the same key column on both sides and
                // narrowed by locale; the locale value stays as the literal #{flocalid} in the
                // returned text.
                if (fieldStoreInfo.isMultilingual()) {
                    joinSql.append(" = ").append(mainTableAlias).append(".").append(fieldStoreInfo.getTablePk())
                            .append(" ").append(" AND ").append(tableAlias).append(".").append("FLOCALEID = ")
                            .append("#{flocalid}").append(' ');
                } else {
                    joinSql.append(" = ").append(mainTableAlias).append(".").append(fieldStoreInfo.getStoreField())
                            .append(" ");
                }
            }
            // 基础资料字段名称
            loadTable.add(tableAndField);
            FieldStoreInfo reference = fieldStoreInfo.getReference();
            // 基础资料引用表关联
            if (reference != null && !loadTable.contains(reference.getTable())) {
                String referenceTable = reference.getTable();
                String refTableAndField = referenceTable + "#" + reference.getFieldAlias();
                String tableAlias = kSqlParser.getTableAlias(fieldEntityAlias, refTableAndField);
                // The reference table is joined to the storage table's alias, not to the main
                // table, so the reference join depends on the storage join emitted for the same
                // field.
                String mainTableAlias = kSqlParser.getTableAlias(fieldEntityAlias, tableAndField);
                String tableAliasKey = referenceTable + "*" + tableAlias;
                // 处理表及别名已存在关联表，跳过
                if (tableAndAlias.contains(tableAliasKey)) {
                    continue;
                }
                tableAndAlias.add(tableAliasKey);
                joinSql.append(" ").append(KsqlJoinHint.LEFTJOIN.getJoin());
                joinSql.append(" ").append(referenceTable).append(" ")
                        .append(tableAlias).append(" ON ").append(tableAlias).append(".").append(reference.getTablePk());
                if (reference.isMultilingual()) {
                    joinSql.append(" = ").append(mainTableAlias).append(".").append(reference.getTablePk()).append(" ")
                            .append(" AND ").append(tableAlias).append(".").append("FLOCALEID = ").append("#{flocalid}").append(' ');
                } else {
                    joinSql.append(" = ").append(mainTableAlias).append(".").append(reference.getStoreField()).append(" ");
                }
                loadTable.add(refTableAndField);
            }
            loadRecordAliasMap.put(fieldEntityAlias, loadTable);
        }
        return joinSql.toString();
    }

}
