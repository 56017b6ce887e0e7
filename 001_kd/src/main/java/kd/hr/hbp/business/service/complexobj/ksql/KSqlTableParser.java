/*
 * Collects, for each entity alias, the set of physical tables the query touches, and passes the
 * result to MulTableAliasUtil.genTableAlias. The main entity table is keyed by the context's
 * entity number. Related-entity tables come from the context's join relations. Multi-language,
 * split, entry, sub-entry and base-data tables are derived from the field list of the shared
 * KSqlParser. The partial maps are merged key by key, so tables from several sources collect under
 * one entity alias.
 */
package kd.hr.hbp.business.service.complexobj.ksql;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.hr.hbp.business.service.complexobj.model.EntityFieldInfo;
import kd.hr.hbp.business.service.complexobj.model.FieldStoreInfo;
import kd.hr.hbp.business.service.complexobj.util.MapCacheUtil;
import kd.hr.hbp.business.service.complexobj.util.MulTableAliasUtil;
import kd.hr.hbp.business.servicehelper.HREntityHelper;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;

/**
 * 说明：表别名解析器
 */
public class KSqlTableParser {

    private final HRComplexObjContext complexObjCont;
    /**
     * Read for its field list, which must already be built before getTableAlias is called.
     */
    private final KSqlParser kSqlParser;

    public KSqlTableParser(HRComplexObjContext complexObjCont, KSqlParser kSqlParser) {
        this.complexObjCont = complexObjCont;
        this.kSqlParser = kSqlParser;
    }

    /**
     * The merged alias-to-tables map is the only input to the alias generator.
     */
    public Map<String, Map<String, String>> getTableAlias() {
        return MulTableAliasUtil.genTableAlias(getAllTable());
    }

    private Map<String, Set<String>> getAllTable() {
        Map<String, Set<String>> aliasMap = new HashMap<>(16);
        // 主实体
        Set<String> mainEntityTable = new HashSet<>(16);
        // Seeds the map so the main entity's own table is always present, even with no fields or
        // joins.
        mainEntityTable.add(complexObjCont.getEntityTable());
        aliasMap.put(complexObjCont.getEntityNumber(), mainEntityTable);
        // 多实体表
        mergeMap(aliasMap, this.getJoinTables());
        // multi_lang 多语言表
        mergeMap(aliasMap, this.getMLTables());
        // sptable 拆分表
        mergeMap(aliasMap, this.getSplitTables());
        // 分录表|跟随表
        mergeMap(aliasMap, this.getEntryTables());
        // 子分录表
        mergeMap(aliasMap, this.getSubEntryTables());
        // 基础资料表
        mergeMap(aliasMap, this.getBaseDataTables());
        return aliasMap;
    }

    /**
     * Merges key by key. The first set seen for a key is stored by reference, and later sources
     * add into that same set object. Since sets remove duplicates, a table reported by two sources
     * is counted once.
     */
    private void mergeMap(Map<String, Set<String>> rstMap, Map<String, Set<String>> bMap) {
        for (Map.Entry<String, Set<String>> entry : bMap.entrySet()) {
            Set<String> set = rstMap.get(entry.getKey());
            if (set == null) {
                set = entry.getValue();
            } else {
                set.addAll(entry.getValue());
            }
            rstMap.put(entry.getKey(), set);
        }
    }

    /**
     * One single-table set per join relation, keyed by the relation alias and resolved to a table
     * through HREntityHelper; a repeated alias keeps only the last relation's table.
     */
    public Map<String, Set<String>> getJoinTables() {
        Map<String, Set<String>> aliasMap = new HashMap<>(16);
        List<HRComplexObjJoinRelation> joinRelationList = complexObjCont.getJoinRelationList();
        for (HRComplexObjJoinRelation joinRelation : joinRelationList) {
            String tableName = HREntityHelper.getTableName(joinRelation.getRelEntityNumber());
            Set<String> tableSet = new HashSet<>(16);
            tableSet.add(tableName);
            aliasMap.put(joinRelation.getRelEntityAlias(), tableSet);
        }
        return aliasMap;
    }

    public Map<String, Set<String>> getEntryTables() {
        // Entry and follow tables of fields that belong to the entry itself; the parent tables of
        // sub-entry fields are added to the same map.
        Map<String, Set<String>> map = getPredicateTables(EntityFieldInfo::isEntrySelfField);
        // 还涉及到其父表，分录表对象型字段的表与父的分录或跟随表不同
        return getAllSubParentTb(map);
    }

    public Map<String, Set<String>> getSubEntryTables() {
        return getPredicateTables(EntityFieldInfo::isSubEntrySelfField);
    }

    /**
     * Only fields with store info contribute. Each adds its alias-and-table string, plus the
     * reference's string when a reference is present, under the field's entity alias.
     */
    public Map<String, Set<String>> getBaseDataTables() {
        // 基础|辅助资料
        Map<String, Set<String>> aliasMap = new HashMap<>(16);
        List<EntityFieldInfo> entityFieldInfoList = kSqlParser.getEntityFieldInfoList();
        if (entityFieldInfoList != null) {
            List<EntityFieldInfo> objFieldInfoList = entityFieldInfoList.stream().filter(field ->
                    field.getFieldStoreInfo() != null
            ).collect(Collectors.toList());
            for (EntityFieldInfo objFieldInfo : objFieldInfoList) {
                String fieldEntityAlias = objFieldInfo.getFieldEntityAlias();
                Set<String> entityAliasTable = MapCacheUtil.getMapSetVal(aliasMap, fieldEntityAlias);
                FieldStoreInfo fieldStoreInfo = objFieldInfo.getFieldStoreInfo();
                entityAliasTable.add(fieldStoreInfo.getAliasAndTable());
                if (fieldStoreInfo.getReference() != null) {
                    // 主数据的时候，才有这个表
                    entityAliasTable.add(fieldStoreInfo.getReference().getAliasAndTable());
                }
                // The put stores the set under the alias whether or not getMapSetVal already did.
                aliasMap.put(fieldEntityAlias, entityAliasTable);
            }
        }
        return aliasMap;
    }

    /**
     * Adds the multi-language table of each multi-language field under its entity alias; a null
     * field list gives an empty map.
     */
    public Map<String, Set<String>> getMLTables() {
        Map<String, Set<String>> aliasMap = new HashMap<>(16);
        List<EntityFieldInfo> entityFieldInfoList = kSqlParser.getEntityFieldInfoList();
        if (entityFieldInfoList != null) {
            List<EntityFieldInfo> objFieldInfoList = entityFieldInfoList.stream().filter(
                    EntityFieldInfo::isMultiLangField
            ).collect(Collectors.toList());
            for (EntityFieldInfo objFieldInfo : objFieldInfoList) {
                String fieldEntityAlias = objFieldInfo.getFieldEntityAlias();
                Set<String> entityAliasTable = MapCacheUtil.getMapSetVal(aliasMap, fieldEntityAlias);
                entityAliasTable.add(objFieldInfo.getMultiLanguageTb());
                aliasMap.put(fieldEntityAlias, entityAliasTable);
            }
        }
        return aliasMap;
    }

    public Map<String, Set<String>> getSplitTables() {
        return getPredicateTables(EntityFieldInfo::isSplitField);
    }

    /**
     * Shared collector that groups the table of each field matching the predicate under that
     * field's entity alias; a null field list gives an empty map.
     */
    private Map<String, Set<String>> getPredicateTables(Predicate<? super EntityFieldInfo> predicate) {
        Map<String, Set<String>> aliasMap = new HashMap<>(16);
        List<EntityFieldInfo> entityFieldInfoList = kSqlParser.getEntityFieldInfoList();
        if (entityFieldInfoList != null) {
            List<EntityFieldInfo> objFieldInfoList = entityFieldInfoList.stream().filter(predicate).collect(Collectors.toList());
            for (EntityFieldInfo objFieldInfo : objFieldInfoList) {
                String fieldEntityAlias = objFieldInfo.getFieldEntityAlias();
                Set<String> entityAliasTable = MapCacheUtil.getMapSetVal(aliasMap, fieldEntityAlias);
                entityAliasTable.add(objFieldInfo.getTable());
                aliasMap.put(fieldEntityAlias, entityAliasTable);
            }
        }
        return aliasMap;
    }

    /**
     * 为子分录字段补充其父分录表
     */
    private Map<String, Set<String>> getAllSubParentTb(Map<String, Set<String>> aliasMap) {
        // Mutates and returns the map it is given, adding each sub-entry field's parent table next
        // to the entry tables.
        List<EntityFieldInfo> entityFieldInfoList = kSqlParser.getEntityFieldInfoList();
        if (entityFieldInfoList != null) {
            List<EntityFieldInfo> objFieldInfoList = entityFieldInfoList.stream().filter(
                    EntityFieldInfo::isSubEntrySelfField
            ).collect(Collectors.toList());
            for (EntityFieldInfo objFieldInfo : objFieldInfoList) {
                String fieldEntityAlias = objFieldInfo.getFieldEntityAlias();
                Set<String> entityAliasTable = MapCacheUtil.getMapSetVal(aliasMap, fieldEntityAlias);
                entityAliasTable.add(objFieldInfo.getSubEntryParentTb());
                aliasMap.put(fieldEntityAlias, entityAliasTable);
            }
        }
        return aliasMap;
    }
}
