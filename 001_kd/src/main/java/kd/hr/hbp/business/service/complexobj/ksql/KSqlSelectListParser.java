/*
 * Builds the comma-separated select list of a complex-object query from the field list held by the
 * shared KSqlParser. The list is narrowed first: extra fields are dropped on request, depend
 * fields flagged in the context are dropped on request, and fields added for T/B joins are always
 * dropped. Each remaining field is bound to the table alias map of its entity, which is the main
 * entity unless the alias prefix names a related entity. One fragment is then emitted per distinct
 * converted field, in one of three forms: alias only, expression with alias, or bare expression.
 * The trailing comma of the last fragment is cut off.
 */
package kd.hr.hbp.business.service.complexobj.ksql;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.hr.hbp.business.service.complexobj.model.EntityFieldInfo;
import kd.hr.hbp.business.service.complexobj.util.FieldQueryAliasUtil;
import kd.hr.hbp.business.service.complexobj.util.KSqlFuncUtil;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.report.SplitDateTypeEnum;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 说明：查询字段解析器
 */
public class KSqlSelectListParser {
    private HRComplexObjContext complexObjCont;
    /**
     * Shared parser that supplies the field list, the extra-field and T/B-join alias sets, the
     * related-entity map, the table alias map and the process-date-by-db flag read here.
     */
    private KSqlParser kSqlParser;

    public KSqlSelectListParser(HRComplexObjContext complexObjCont, KSqlParser kSqlParser) {
        this.complexObjCont = complexObjCont;
        this.kSqlParser = kSqlParser;
    }

    /**
     * Defaults keep extra fields and depend fields and emit full expressions with an "as" alias.
     */
    public String getSelectListSql() {
        return getSelectListSql(false, true);
    }

    public String getSelectListSql(boolean excludeExtraField) {
        return getSelectListSql(excludeExtraField, true);
    }

    public String getSelectListSql(boolean excludeExtraField, boolean userAlias) {
        return getSelectListSql(excludeExtraField, userAlias, false, false);
    }

    /**
     * @param excludeExtraField 是否排除无需返回字段
     * @param onlyAlias         只输出别名(select * from (select 'xxx'   as xxx  from xx) ss 最后的select * 中的*那部分）
     */
    public String getSelectListSql(boolean excludeExtraField, boolean userAlias, boolean excludeDependField, boolean onlyAlias) {

        // Each filter builds a new list, so the parser's own list is never changed here.
        StringBuilder selectList = new StringBuilder();
        List<EntityFieldInfo> entityFieldInfoList = kSqlParser.getEntityFieldInfoList();
        // 只保留返回字段
        if (excludeExtraField) {
            entityFieldInfoList = entityFieldInfoList.stream().filter(field ->
                    !kSqlParser.getExtraFieldAliasSet().contains(field.getAlias())
            ).collect(Collectors.toList());
        }
        // 排除未返回的依赖字段
        if (excludeDependField) {
            // Depend fields are read from the context and matched to parser fields by alias; when
            // none are flagged, the filter step is skipped.
            Set<String> dependSet = kSqlParser.getComplexObjCont()
                    .getComplexObjFieldInfoList().stream()
                    .filter(HRComplexObjFieldInfo::isDependField)
                    .map(HRComplexObjFieldInfo::getAlias)
                    .collect(Collectors.toSet());
            if (!dependSet.isEmpty()) {
                entityFieldInfoList = entityFieldInfoList.stream().filter(field ->
                        !dependSet.contains(field.getAlias())
                ).collect(Collectors.toList());
            }
        }
        // 排除掉T和B的连接时新增的字段
        entityFieldInfoList = entityFieldInfoList.stream().filter(field ->
                !kSqlParser.getExtraField4TbJoin().contains(field.getAlias())
        ).collect(Collectors.toList());
        // Converted-field keys already emitted in this call, shared with genSimpleSelectList so
        // each field appears only once.
        Set<String> recordFieldAlias = new HashSet<>();
        for (EntityFieldInfo entityFieldInfo : entityFieldInfoList) {
            String convertField = entityFieldInfo.getAlias();
            // 转换后的字段一定会带前缀
            String[] fieldAliasArr = convertField.split("\\.");
            String firstField = fieldAliasArr[0];
            String relEntityNumber = kSqlParser.getRelEntityMap().get(firstField);
            String entityAlias;
            // 如果是本实体的字段，用本实体的编码(不带分录和跟随表前缀)
            if (HRStringUtils.isEmpty(relEntityNumber)) {
                entityAlias = complexObjCont.getEntityNumber();
            } else {  //使用别名
                entityAlias = firstField;
            }
            // A fragment is empty for a duplicate or a field without a converted name, so only
            // real fragments add a comma.
            selectList.append(genSimpleSelectList(kSqlParser.getTableAliasMap().get(entityAlias), entityFieldInfo, recordFieldAlias, userAlias, onlyAlias));
        }
        String selectSql = selectList.toString();
        if (HRStringUtils.isNotEmpty(selectSql)) {
            // Every fragment ends with ",", so cutting at the last comma removes only the trailing
            // one; an empty result is returned unchanged.
            selectSql = selectSql.substring(0, selectSql.lastIndexOf(","));
        }
        return selectSql;
    }

    private String genSimpleSelectList(Map<String, String> tableAliasMap, EntityFieldInfo fieldInfo, Set<String> recordFieldAlias, boolean userAlias, boolean onlyAlias) {
        // The converted field serves both as the dedupe key and as the source of the output alias.
        String convertField = fieldInfo.getConvertField();
        String cacheKey = convertField;
        SplitDateTypeEnum splitDateType = fieldInfo.getSplitDateType();
        // When dates are not processed by the database, the split type is ignored both in the key
        // and in the SQL, so the same field with different split types collapses into one column.
        if (!kSqlParser.isProcessDateByDb()) {
            splitDateType = null;
        }
        if (splitDateType != null) {
            // Example: field "f1" split by a type with key k gives key "f1!k", which stays
            // distinct from plain "f1" and from other split types.
            cacheKey = cacheKey + "!" + splitDateType.getKey();
        }

        if (convertField != null && !recordFieldAlias.contains(cacheKey)) {
            String selectFieldSql;
            // onlyAlias wins over userAlias; it emits just the alias name without quotation, for
            // the outer select.
            if (onlyAlias) {
                selectFieldSql = FieldQueryAliasUtil.genFieldQueryAliasNoQuotation(convertField, splitDateType) + ",";  // select f1,f2
            } else if (userAlias) {
                // as 别名
                selectFieldSql = composeSimpleSelectList(tableAliasMap.get(fieldInfo.getTable()), fieldInfo.getDbField(),
                        FieldQueryAliasUtil.genFieldQueryAlias(convertField, splitDateType), splitDateType);
            } else {
                // 无别名，用字段拼接
                selectFieldSql = composeSimpleSelectListNoAlias(tableAliasMap.get(fieldInfo.getTable()), fieldInfo.getDbField(), splitDateType);
            }
            // Recorded only after a fragment is built, so later fields with the same key return
            // "".
            recordFieldAlias.add(cacheKey);
            return selectFieldSql;
        }
        return "";
    }

    private String composeSimpleSelectList(String tableAlias, String selectField, String fieldAlias, SplitDateTypeEnum splitDateType) {
        // 有些字段并没配置实体字段
        if (HRStringUtils.isEmpty(selectField)) {
            // A field with no database column still gets a literal column under its alias, so the
            // result shape is unchanged.
            return " ''  as " + fieldAlias + ",";
        }
        // 需要替换一些函数
        return KSqlFuncUtil.substitutionFunc(tableAlias + "." + selectField, splitDateType) + " as " + fieldAlias + ",";
    }

    private String composeSimpleSelectListNoAlias(String tableAlias, String selectField, SplitDateTypeEnum splitDateType) {
        // 有些字段并没配置实体字段
        if (HRStringUtils.isEmpty(selectField)) {
            return " '' ,";
        }
        String express = tableAlias + "." + selectField;
        String queryExpr = KSqlFuncUtil.substitutionFunc(express, splitDateType);
        // When substitutionFunc leaves the expression unchanged, the plain column is emitted;
        // otherwise the wrapped expression is aliased back to the database field name, so the
        // column name stays the same.
        if (express.equals(queryExpr)) {
            return express + ",";
        }
        return queryExpr + " as " + selectField + ",";
    }
}
