/*
 * Turns the shared KSqlParser's field list into maps from result key to query alias, which
 * KSqlParser exposes as getPropMap and getOriginalPropMap. Both methods drop fields whose alias is
 * in the join and filter set. The second also drops extra fields and rejects a field without a
 * converted name. When date processing is not done in the database, the split date type is
 * ignored, so both the key and the alias are built without it.
 */
package kd.hr.hbp.business.service.complexobj.ksql;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.service.complexobj.model.EntityFieldInfo;
import kd.hr.hbp.business.service.complexobj.util.FieldQueryAliasUtil;
import kd.hr.hbp.common.model.report.SplitDateTypeEnum;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 字段解析处理
 */
public class KSqlFieldParser {

    /**
     * Map keys are converted field names, with the date split type key appended when date
     * splitting is done in the database; fields used only for joins or filters are left out so
     * they are not selected.
     */
    private final KSqlParser kSqlParser;

    public KSqlFieldParser(KSqlParser kSqlParser) {
        this.kSqlParser = kSqlParser;
    }

    // 获取所有字段（字段：查询别名），不包含联表和过滤字段
    public Map<String, String> getAllFields() {
        Map<String, String> fieldMap = new HashMap<>(16);
        // Aliases that KSqlParser collected from join conditions and filters are excluded here, so
        // those fields are not selected.
        List<EntityFieldInfo> fieldInfoList = kSqlParser
            .getEntityFieldInfoList().stream()
            .filter(field ->
                !kSqlParser.getExtraField4TbJoin().contains(field.getAlias()))
            .collect(Collectors.toList());
        for (EntityFieldInfo entityFieldInfo : fieldInfoList) {
            try {
                // 日期拆分类型
                SplitDateTypeEnum splitDateType = entityFieldInfo.getSplitDateType();
                // setProcessDateByDb must be called before this method for the split type to take
                // effect; it defaults to false, and then the type is dropped here.
                if (!kSqlParser.isProcessDateByDb()) {
                    splitDateType = null;
                }
                String convertField = entityFieldInfo.getConvertField();
                // Example: convert field fdate with a split type whose key is k gives key fdate!k;
                // without a split type the key is just fdate. Two fields producing the same key
                // overwrite each other, and the later one wins.
                String key = convertField;
                if (splitDateType != null) {
                    key += ("!" + splitDateType.getKey());
                }
                fieldMap.put(key, FieldQueryAliasUtil
                    .genFieldQueryAliasNoQuotation(convertField, splitDateType));
            } catch (KDBizException kdBizException) {
                String errMsg = String.format(ResManager.loadKDString("字段解析失败，实体编码：%1$s，字段：%2$s",
                    "KSqlFieldParser_1", "hrmp-hbp-business", new Object[0]
                ), entityFieldInfo.getFieldEntityNumber(), entityFieldInfo.getAlias());
                throw new KDBizException(errMsg);
            }
        }
        return fieldMap;
    }

    // 获取所有字段（字段：查询别名），不包含扩展字段和联表、过滤字段
    public Map<String, String> getExcludeExtraFields() {
        Map<String, String> fieldMap = new HashMap<>(16);
        List<EntityFieldInfo> entityFieldInfoList = kSqlParser.getEntityFieldInfoList().stream()
                .filter(field ->
                        !kSqlParser.getExtraFieldAliasSet().contains(field.getAlias()))
                .filter(field ->
                        !kSqlParser.getExtraField4TbJoin().contains(field.getAlias()))
                .collect(Collectors.toList());

        for (EntityFieldInfo entityFieldInfo : entityFieldInfoList) {
            String convertField = entityFieldInfo.getConvertField();
            // Unlike getAllFields, an empty converted name fails at once, with the field alias in
            // the message.
            if (HRStringUtils.isEmpty(convertField)) {
                throw new KDBizException("queryfield param error: " + entityFieldInfo.getAlias());
            }
            SplitDateTypeEnum splitDateType = entityFieldInfo.getSplitDateType();
            if (!kSqlParser.isProcessDateByDb()) {
                splitDateType = null;
            }
            // Map的Key：字段英文名+如果存在日期拆分，则拼接上日期拆分类型KEY
            String key = convertField;
            if (splitDateType != null) {
                key += ("!" + splitDateType.getKey());
            }
            fieldMap.put(key, FieldQueryAliasUtil
                    .genFieldQueryAliasNoQuotation(convertField, splitDateType));
        }
        return fieldMap;
    }

}
