/*
 * Builds the ORDER BY clause from the context's sort list, resolving each sort entry through the
 * shared KSqlParser's field list and table aliases. Custom-sorted fields are ordered by the findex
 * column of the custom_sort<seq> join that KSqlCustomSortParser generates. Other SQL-sortable
 * fields are ordered by their real column. When a Guava table is passed, each ordering column is
 * also recorded so that KSqlParser can add it to the select list under a flat alias. Ordering by a
 * normal field also registers its table through addUnIgnoreTable.
 */
package kd.hr.hbp.business.service.complexobj.ksql;

import com.google.common.collect.Table;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.hr.hbp.business.service.complexobj.model.EntityFieldInfo;
import kd.hr.hbp.business.service.complexobj.model.FieldStoreInfo;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.SortFieldInfo;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 排序字段解析
 */
public class KSqlOrderByParser {

    private final HRComplexObjContext complexObjCont;
    private final KSqlParser kSqlParser;
    private final Map<String, EntityFieldInfo> fieldInfoMap;

    public KSqlOrderByParser(HRComplexObjContext complexObjCont, KSqlParser kSqlParser) {
        this.complexObjCont = complexObjCont;
        this.kSqlParser = kSqlParser;
        // Keyed by field alias; when two fields share an alias, the first one is kept. The field
        // list must already exist, which KSqlParser ensures by creating this parser after
        // initFieldInfo.
        this.fieldInfoMap = kSqlParser.getEntityFieldInfoList().stream()
                .collect(Collectors.toMap(
                        EntityFieldInfo::getAlias,
                        Function.identity(), (x, y) -> x));
    }

    /**
     * 排序SQL
     */
    public String transforOrderBy(Table<String, String, String> aliasToOrderByField) {
        List<SortFieldInfo> sortFieldInfoList = complexObjCont.getSortFieldInfoList();
        if (CollectionUtils.isEmpty(sortFieldInfoList)) {
            return "";
        }
        StringBuilder orderBys = new StringBuilder();
        Set<String> customSortField = new HashSet<>(16);
        for (int i = 0; i < sortFieldInfoList.size(); i++) {
            SortFieldInfo sortFieldInfo = sortFieldInfoList.get(i);
            EntityFieldInfo fieldInfo = fieldInfoMap.get(sortFieldInfo.getFieldAlias());
            // Sort entries whose alias has no matching field info are skipped without error.
            if (fieldInfo == null) {
                continue;
            }
            // Either the custom flag on the sort entry or custom sort info on the field selects
            // custom ordering. The set makes an alias that appears repeatedly get ordered by
            // findex only once. Entries that are neither custom nor SQL-sortable add nothing.
            if (sortFieldInfo.isCustomSort() || fieldInfo.getCustomSortInfo() != null) {
                if (!customSortField.contains(sortFieldInfo.getFieldAlias())) {
                    customSort(aliasToOrderByField, orderBys, sortFieldInfo, fieldInfo);
                    customSortField.add(sortFieldInfo.getFieldAlias());
                }
            } else if (sortFieldInfo.isSqlSort()) {
                normalSort(aliasToOrderByField, orderBys, sortFieldInfo, fieldInfo);
            }

        }
        String orderByStr = orderBys.toString();
        // Each term is appended with a trailing comma, so only the last one needs stripping; for
        // example "a.x asc,b.y desc," becomes "a.x asc,b.y desc".
        if (orderByStr.endsWith(",")) {
            orderByStr = orderByStr.substring(0, orderByStr.length() - 1);
        }
        return orderByStr;
    }

    private void customSort(Table<String, String, String> aliasToOrderByField,
                            StringBuilder orderBys,
                            SortFieldInfo sortFieldInfo,
                            EntityFieldInfo fieldInfo) {
        // The direction defaults to desc. It takes the entry's own sort order only when the entry
        // is SQL-sortable and the field also has custom sort info.
        String orderBy = "desc";
        if (sortFieldInfo.isSqlSort() && fieldInfo.getCustomSortInfo() != null) {
            orderBy = sortFieldInfo.getSortord();
        }
        String tableAlias = "custom_sort" + sortFieldInfo.getSeq();
        orderBys.append(tableAlias).append('.')
                .append("findex").append(' ').append(orderBy).append(',');
        if (aliasToOrderByField != null) {
            // The row key is the field alias, the column is the qualified column and the value is
            // the select alias; for seq 2 these are custom_sort2.findex and custom_sort2_findex.
            aliasToOrderByField
                    .put(sortFieldInfo.getFieldAlias(),
                            tableAlias + '.' + "findex",
                            tableAlias + "_" + "findex");
        }
    }

    private void normalSort(Table<String, String, String> aliasToOrderByField,
            StringBuilder orderBys,
            SortFieldInfo sortFieldInfo, EntityFieldInfo fieldInfo) {

        String fieldEntityAlias = fieldInfo.getFieldEntityAlias();
        String table = fieldInfo.getTable();
        String shamTable = table;
        String dbField = fieldInfo.getDbField();

        FieldStoreInfo fieldStoreInfo = fieldInfo.getFieldStoreInfo();
        // Storage info overrides the table, the alias-map key and the column, and its reference,
        // when present, overrides them again, so the deepest level wins.
        if (fieldStoreInfo != null) {
            table = fieldStoreInfo.getTable();
            shamTable = fieldStoreInfo.getAliasAndTable();
            dbField = fieldStoreInfo.getRealDbField();

            FieldStoreInfo reference = fieldStoreInfo.getReference();
            if (reference != null) {
                table = reference.getTable();
                shamTable = reference.getAliasAndTable();
                dbField = reference.getRealDbField();
            }
        }
        // Multi-language fields register their language table, while the alias lookup below still
        // uses shamTable.
        if (fieldInfo.isMultiLangField()) {
            table = fieldInfo.getMultiLanguageTb();
        }
        // Without a column, nothing is ordered or registered for this entry.
        if (HRStringUtils.isEmpty(dbField)) {
            return;
        }
        kSqlParser.addUnIgnoreTable(fieldEntityAlias, table);
        // Assumes the entity alias is a key of the alias map; the first call here also triggers
        // the lazy build of that map.
        String aliasName = kSqlParser.getTableAliasMap()
                .get(fieldEntityAlias).get(shamTable);
        orderBys.append(aliasName).append('.')
                .append(dbField)
                .append(' ').append(sortFieldInfo.getSortord());
        orderBys.append(',');
        if (aliasToOrderByField != null) {
            // For alias t2, column fname and order asc, the term "t2.fname asc," is appended and
            // t2.fname is recorded with select alias t2_fname.
            aliasToOrderByField.put(sortFieldInfo.getFieldAlias(), aliasName + '.' + dbField,
                    aliasName + "_" + dbField);
        }
    }

    public String transforOrderBy() {
        // Used when only the clause is needed and no select-list columns are collected.
        return transforOrderBy(null);
    }

}
