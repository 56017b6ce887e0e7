/*
 * Builds the left-join clauses that attach custom sort tables to the query, reading the sort list,
 * the field list and the table aliases from the shared KSqlParser. KSqlParser appends the returned
 * string after the base-data joins. KSqlOrderByParser orders by findex on the same
 * custom_sort<seq> aliases, so the seq on the field's custom sort info must match the seq on its
 * sort entry.
 */
package kd.hr.hbp.business.service.complexobj.ksql;

import java.util.List;

import kd.hr.hbp.business.service.complexobj.model.CustomSortInfo;
import kd.hr.hbp.business.service.complexobj.model.EntityFieldInfo;
import kd.hr.hbp.common.enums.query.KsqlJoinHint;
import kd.hr.hbp.common.model.complexobj.SortFieldInfo;

import org.apache.commons.collections.CollectionUtils;

/**
 * 自定义排序字段的关联表SQL解析
 */
public class KSqlCustomSortParser {

    private final KSqlParser kSqlParser;

    public KSqlCustomSortParser(KSqlParser kSqlParser) {
        this.kSqlParser = kSqlParser;
    }

    public String getCustomSortSql() {
        StringBuilder joinSql = new StringBuilder(" ");
        List<SortFieldInfo> sortFieldInfoList = kSqlParser
            .getComplexObjCont().getSortFieldInfoList();
        // With no sort fields no join is built, and a single space is returned for the caller to
        // concatenate.
        if (CollectionUtils.isEmpty(sortFieldInfoList)) {
            return joinSql.toString();
        }
        List<EntityFieldInfo> entityFieldInfoList = kSqlParser.getEntityFieldInfoList();
        // Every field that carries custom sort info gets a join, not only the fields named in the
        // sort list.
        for (EntityFieldInfo fieldInfo : entityFieldInfoList) {
            CustomSortInfo customSortInfo = fieldInfo.getCustomSortInfo();
            if (customSortInfo == null) {
                continue;
            }
            String sortTable = customSortInfo.getSortTable();
            String customTbAlias = "custom_sort" + customSortInfo.getSeq();
            Long customSortPk = customSortInfo.getCustomSortPk();
            String valueType = customSortInfo.getValueType();
            String joinField;
            // Only a value type of exactly "long" matches on flong; any other value type matches
            // on fstring.
            if (valueType.equals("long")) {
                joinField = "flong";
            } else {
                joinField = "fstring";
            }
            String tableAlias = kSqlParser
                .getTableAlias(fieldInfo.getFieldEntityAlias(), fieldInfo.getTable());
            // Example: seq 1, pk 100, long type, owning table alias t1 and column fid append the
            // join hint followed by "sortTable custom_sort1 ON custom_sort1.fentitysortfieldid =
            // 100 AND custom_sort1.flong = t1.fid".
            joinSql.append(' ').append(KsqlJoinHint.LEFTJOIN.getJoin()).append(' ')
                .append(sortTable).append(' ').append(customTbAlias)
                .append(" ON ").append(customTbAlias).append('.').append("fentitysortfieldid")
                .append(" = ").append(customSortPk)
                .append(" AND ").append(customTbAlias).append('.').append(joinField)
                .append(" = ").append(tableAlias).append('.').append(fieldInfo.getDbField())
                .append(' ');
        }
        return joinSql.toString();
    }

}
