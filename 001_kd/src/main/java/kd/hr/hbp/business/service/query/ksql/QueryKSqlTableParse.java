/*
 * Collects, for each entity number or join alias, the set of tables a query touches, and passes
 * that map to MulTableAliasUtil.genTableAlias to get SQL table aliases. The tables are the main
 * entity's table, each join entity's table, and the tables behind multi-language fields and split
 * fields. The partial maps are merged in that order into one map, with each later set added into
 * any set already stored under the same key. The resulting map is keyed by entity number or join
 * alias, then by table name.
 */
package kd.hr.hbp.business.service.query.ksql;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.entity.list.JoinEntity;
import kd.hr.hbp.business.service.complexobj.util.MapCacheUtil;
import kd.hr.hbp.business.service.complexobj.util.MulTableAliasUtil;
import kd.hr.hbp.business.servicehelper.HREntityHelper;

/**
 * @Desc Query来源构造
 */
public class QueryKSqlTableParse {

	public static Map<String, Map<String, String>> getTableAlias(QueryEntityInfo queryEntityInfo) {
		return MulTableAliasUtil.genTableAlias(getAllTable(queryEntityInfo));
	}

    // 获取所有的视图用到的所有表
    private static Map<String, Set<String>> getAllTable(QueryEntityInfo queryEntityInfo) {

        // key为实体编码或关联实体别名，value为用到的表名
        Map<String, Set<String>> aliasMap = new HashMap<>(16);

        // 主实体的表
        Set<String> mainEntityTable = new HashSet<>(16);
        // The main entity is keyed by its entity number, not by an alias.
        mainEntityTable.add(queryEntityInfo.getEditEntityTable());
        aliasMap.put(queryEntityInfo.getEditEntityNum(), mainEntityTable);

        // 关联实体、多语言字段、分表字段的表
        mergeMap(aliasMap, getJoinTables(queryEntityInfo));
        mergeMap(aliasMap, getMLTables(queryEntityInfo));
        mergeMap(aliasMap, getSplitTables(queryEntityInfo));

        return aliasMap;
    }

    /**
     * Merges bMap into rstMap in place. When a key is new, the set from bMap itself is stored
     * rather than copied, so a later merge on that key adds into that same set.
     */
    private static void mergeMap(Map<String, Set<String>> rstMap, Map<String, Set<String>> bMap) {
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

    private static Map<String, Set<String>> getJoinTables(QueryEntityInfo queryEntityInfo) {

        // Each join entity is keyed by its join alias. If two joins share an alias, the later one
        // replaces the earlier one's table set.
        Map<String, Set<String>> aliasMap = new HashMap<>(16);
        List<JoinEntity> joinEntitys = queryEntityInfo.getQueryJoinEntitys();
        for (final JoinEntity joinEntity : joinEntitys) {
            String tableName = HREntityHelper.getTableName(joinEntity.getEntityName());
            Set<String> tableSet = new HashSet<>(16);
            tableSet.add(tableName);
            aliasMap.put(joinEntity.getAlias(), tableSet);
        }
        return aliasMap;
    }

    // 得到多语言字段用到的表
    public static Map<String, Set<String>> getMLTables(QueryEntityInfo queryEntityInfo) {
        // Multi-language fields keep their text in separate tables, and those tables must be
        // aliased as well.
        return getPredicateTables(queryEntityInfo, QueryField::isMultiLanguage);
    }

    public static Map<String, Set<String>> getSplitTables(QueryEntityInfo queryEntityInfo) {
        // Split fields are stored in tables other than the main one, and those tables need aliases
        // too.
        return getPredicateTables(queryEntityInfo, QueryField::isSplitField);
    }

    // 获取单张实体的平台中实体下的视图字段名存在按predicate提供的条件去过滤，用到的所有表
    private static Map<String, Set<String>> getPredicateTables(QueryEntityInfo queryEntityInfo, Predicate<? super QueryField> predicate) {

        Map<String, Set<String>> aliasMap = new HashMap<>(16);

        List<QueryField> editQueryFields = queryEntityInfo.getEditEntitySelectField().getQueryFields();
        if (editQueryFields != null) {
            // The main entity gets an entry even when no field matches, and in that case the set
            // is empty.
            Set<String> editSpliTables = editQueryFields.stream().filter(predicate).map(QueryField::getTable).collect(Collectors.toSet());
            aliasMap.put(queryEntityInfo.getEditEntityNum(), editSpliTables);
        }

        List<EntitySelectField> joinEntitySelectField = queryEntityInfo.getJoinEntitySelectField();

        for (final EntitySelectField entitySelectField : joinEntitySelectField) {
            List<QueryField> joinQueryFields = entitySelectField.getQueryFields();
            // A join entity with no field list adds no tables here.
            if (joinQueryFields == null) {
                continue;
            }
            String entityAlias = entitySelectField.getEntityAlias();
            Set<String> entityAliasTable = MapCacheUtil.getMapSetVal(aliasMap, entityAlias);
            // Only the tables of fields that pass the predicate are added to the set kept under
            // this join alias.
            entityAliasTable.addAll(joinQueryFields.stream().filter(predicate).map(QueryField::getTable).collect(Collectors.toSet()));
            aliasMap.put(entityAlias, entityAliasTable);
        }

        return aliasMap;
    }
}
