/*
 * Turns query result rows, from either a DataSet or a list of maps, into one map per row from
 * field name to DimensionData, which pairs a raw id with a display value. Each entry also carries
 * a flag for user-defined sort order and the text of the field that orders it by value.
 * DimensionDataMapConfig sorts the column names once per call into enum, base-data and other
 * groups, and each row is then filled group by group. The static sortCompareTo compares two raw
 * field values by data type, puts nulls after data and flips the result for descending order.
 */
package kd.hr.hbp.business.service.complexobj.model;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.service.complexobj.algox.model.AlgoXFieldInfo;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.SortFieldInfo;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @description 维度数据, id作为唯一标识, value作为展现值
 */
public class DimensionData {
    /**
     * Stored as text. The Object constructors pass through String.valueOf, so a null id becomes
     * the text "null" there, while the String constructor keeps null.
     */
    private final String id;
    private String value;

    /**
     * 用于判断是否是自定义排序
     */
    private final boolean isCustomOrder;

    /**
     * 根据其他字段排序时（依值排序），字段排序值
     */
    private String referToOrderValue;

    /**
     * The id also serves as the value. Because id is declared Object, this call always lands on
     * the Object constructor, so a null id gives "null" text for both id and value, even when the
     * caller passed a String.
     */
    public DimensionData(Object id, boolean isCustomOrder, String referToOrderValue) {
        this(id, id, isCustomOrder, referToOrderValue);
    }

    /**
     * String.valueOf turns a null argument into the four-letter text "null", not a null reference.
     * Callers that pass map values, such as data.get(...), end up here.
     */
    public DimensionData(Object id, Object value, boolean customOrder, String referToOrderValue) {
        this.id = String.valueOf(id);
        this.value = String.valueOf(value);
        this.isCustomOrder = customOrder;
        this.referToOrderValue = referToOrderValue;
    }

    /**
     * Java picks this overload only when both arguments are statically String, as in the enum
     * branch that uses rs.getString. Nulls are stored as null, unlike the Object overload.
     */
    public DimensionData(String id, String value, boolean customOrder, String referToOrderValue) {
        this.id = id;
        this.value = value;
        this.isCustomOrder = customOrder;
        this.referToOrderValue = referToOrderValue;
    }

    public String getId() {
        return id;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Unlike setValue(String), a null here is stored as the text "null".
     */
    public void setValue(Object value) {
        this.value = String.valueOf(value);
    }

    public String getValue() {
        return value;
    }

    public boolean isCustomOrder() {
        return isCustomOrder;
    }

    public String getReferToOrderValue() {
        return referToOrderValue;
    }

    public void setReferToOrderValue(String referToOrderValue) {
        this.referToOrderValue = referToOrderValue;
    }

    /**
     * Returns a negative, zero or positive result in Comparator style. The final flip is applied
     * to the null cases too, so under descending order nulls come first. For example, (null, "a",
     * DESC) gives 1 and then -1.
     */
    public static int sortCompareTo(String fieldType, String sort, Object fieldValue1, Object fieldValue2) {
        // 存在null的情况自默认排序
        // 默认顺序: 数据在前, null在后
        int compareResult;
        if (fieldValue1 == null || fieldValue2 == null) {
            if (fieldValue1 == null && fieldValue2 == null) {
                compareResult = 0;
            } else if (fieldValue1 == null) {
                // 空值默认排后面
                compareResult = 1;
            } else {
                compareResult = -1;
            }
        } else {
            // Both values are turned to text and parsed by convertDate, so an unparsable date
            // throws KDBizException instead of returning a result.
            if (DataTypeEnum.DATETIME.getDataTypeKey().equals(fieldType)) {
                Date fieldDateValue1 = convertDate(String.valueOf(fieldValue1));
                Date fieldDateValue2 = convertDate(String.valueOf(fieldValue2));
                compareResult = fieldDateValue1.compareTo(fieldDateValue2);
            } else if (DataTypeEnum.BOOLEAN.getDataTypeKey().equals(fieldType)) {
                // Boolean.valueOf gives true only for the text "true", in any letter case, and any
                // other text counts as false. Since false sorts before true, "yes" compared with
                // "true" gives -1.
                compareResult = Boolean.valueOf(String.valueOf(fieldValue1)).compareTo(Boolean.valueOf(String.valueOf(fieldValue2)));
            } else if (DataTypeEnum.BIGDECIMAL.getDataTypeKey().equals(fieldType)) {
                // BigDecimal.compareTo ignores scale, so "1.0" and "1.00" compare as 0. Text that
                // is not a number throws NumberFormatException.
                compareResult = new BigDecimal(String.valueOf(fieldValue1)).compareTo(new BigDecimal(String.valueOf(fieldValue2)));
            } else {
                // Integer and Long values, mixed or not, compare numerically; other values fall
                // to text order.
                if ((fieldValue1 instanceof Integer || fieldValue1 instanceof Long)
                        && (fieldValue2 instanceof Integer || fieldValue2 instanceof Long)) {
                    // Long.compare avoids the overflow that subtraction could cause. Text order
                    // would put 10 before 9, while here Integer 9 against Long 10 gives -1.
                    compareResult = Long.compare(((Number) fieldValue1).longValue(), ((Number) fieldValue2).longValue());
                } else {
                    // A plain lexicographic order on the text, so "10" sorts before "9" and values
                    // are case-sensitive.
                    compareResult = String.valueOf(fieldValue1).compareTo(String.valueOf(fieldValue2));
                }
            }
        }
        // Only a nonzero result is negated, so equal values stay 0 in both directions. For
        // example, ("1", "2", DESC) goes from -1 to 1.
        if (compareResult != 0 && SortFieldInfo.SORTORD_DESC.equals(sort)) {
            compareResult *= -1;
        }

        return compareResult;
    }

    @Override
    public String toString() {
        return "DimensionData{" +
                "id='" + id + '\'' +
                ", value='" + value + '\'' +
                ", isCustomOrder=" + isCustomOrder +
                ", referToOrderValue='" + referToOrderValue + '\'' +
                '}';
    }

    /**
     * {@link DimensionData} 中的 id / value 说明:<br>
     * <pre>
     * id    : 枚举类型为原始值; 基础资料类型为id; 其余类型为该字段的原始值;
     *
     * value : 枚举类型为枚举显示值; 基础资料类型为该字段值; 其余类型与id相同.
     * </pre>
     */
    public static List<Map<String, DimensionData>> convertToDimensionDataMap(DataSet dataSet, List<SortFieldInfo> sortFieldInfoList) {
        // Produces one map per DataSet row, in row order. The loop advances the DataSet with
        // next() until hasNext() is false.
        List<Map<String, DimensionData>> resultList = Lists.newArrayListWithCapacity(16);

        // Fields whose DimensionData gets isCustomOrder true are the aliases whose sort order is
        // the user-defined one.
        Set<String> customSortFieldAliasSet = sortFieldInfoList.stream()
                .filter(sortFieldInfo -> SortFieldInfo.SORTORD_USER_DEFINED.equals(sortFieldInfo.getSortord()))
                .map(SortFieldInfo::getFieldAlias)
                .collect(Collectors.toSet());

        // Keys are source fields and values are the alias of the depend-sort field that orders
        // them. A field that is missing here gets a null referToOrderValue.
        Map<String, String> sourceFieldToReferOrderFieldMap = initSourceFieldToReferOrderFieldMap(sortFieldInfoList);

        RowMeta rowMeta = dataSet.getRowMeta();
        String[] fieldNames = rowMeta.getFieldNames();

        // Built once from the column names and reused for every row, so the grouping does not
        // depend on row contents.
        DimensionDataMapConfig config = new DimensionDataMapConfig(fieldNames, sortFieldInfoList);

        while (dataSet.hasNext()) {
            Row rs = dataSet.next();
            Map<String, DimensionData> resultMap = Maps.newHashMapWithExpectedSize(16);
            // 枚举类型
            for (String fieldName : config.getEnumIdFieldNameSet()) {
                // 枚举类型以 ORIGINAL_ENUM_VALUE_ 开头
                String enumFieldName = fieldName.replaceFirst("ORIGINAL_ENUM_VALUE_", "");

                // The column without the prefix holds the enum display text, and the prefixed
                // column holds the raw value. For example, ORIGINAL_ENUM_VALUE_status gives the
                // raw value and status gives the display text.
                int fieldIndex = rowMeta.getFieldIndex(enumFieldName, false);
                if (fieldIndex == -1) {
                    // 如果是结果集的字段信息,要做再处理一次
                    // 1.处理字段名
                    enumFieldName = AlgoXFieldInfo.algoXAliasReturnAlias(enumFieldName);
                    // 2.再次从结果集重新获取值
                    fieldIndex = rowMeta.getFieldIndex(enumFieldName, false);
                    // The second lookup also failed, so the row cannot be converted and the whole
                    // call aborts.
                    if (fieldIndex == -1) {
                        throw new KDBizException(MessageFormat.format("rowMeta_can_not_find_enum_show_value_field:{0}", fieldName));
                    }
                }

                // 获取对应的依值排序原始字段结果,如果当前字段没有依值排序,则原始字段结果为null
                String referOrderFieldValue = getReferOrderFieldValue(rs, sourceFieldToReferOrderFieldMap, enumFieldName);
                // Keyed by the display column name (after any algoX alias rewrite). Both getString
                // results are String, so the String constructor runs and null raw or display
                // values stay null.
                resultMap.put(enumFieldName,
                        new DimensionData(rs.getString(fieldName), rs.getString(enumFieldName),
                                customSortFieldAliasSet.contains(enumFieldName), referOrderFieldValue));
            }

            // 基础类型
            for (Map.Entry<String, String> baseDataFieldEntry : config.getBaseFieldNameToIdMap().entrySet()) {
                // key 是字段(不带_id和.id)
                // value是id字段
                String referOrderFieldValue = getReferOrderFieldValue(rs, sourceFieldToReferOrderFieldMap, baseDataFieldEntry.getKey());

                // The Object casts select the Object constructor, so the id-column value and the
                // display value become text and nulls become "null". The map key is the display
                // field, for example org.name, and the id comes from its id column.
                resultMap.put(baseDataFieldEntry.getKey(), new DimensionData(
                        (Object) rs.get(baseDataFieldEntry.getValue()), (Object) rs.get(baseDataFieldEntry.getKey()),
                        customSortFieldAliasSet.contains(baseDataFieldEntry.getKey()), referOrderFieldValue));
            }

            // 其他类型
            for (String fieldName : config.getOtherFieldNames()) {
                String referOrderFieldValue = getReferOrderFieldValue(rs, sourceFieldToReferOrderFieldMap, fieldName);

                // putIfAbsent leaves any entry that the enum or base-data loops already stored
                // under the same name. A null cell still gets an entry, with id and value both
                // "null", because the one-value constructor routes through Object.
                resultMap.putIfAbsent(fieldName, new DimensionData(rs.getString(fieldName),
                        customSortFieldAliasSet.contains(fieldName), referOrderFieldValue));
            }
            resultList.add(resultMap);
        }
        return resultList;
    }

    /**
     * {@link DimensionData} 中的 id / value 说明:<br>
     * <pre>
     * id    : 枚举类型为原始值; 基础资料类型为id; 其余类型为该字段的原始值;
     *
     * value : 枚举类型为枚举显示值; 基础资料类型为该字段值; 其余类型与id相同.
     * </pre>
     */
    public static List<Map<String, DimensionData>> convertToDimensionDataMap(List<Map<String, Object>> objMapList, String[] fieldNames, List<SortFieldInfo> sortFieldInfoList) {
        // Works like the DataSet overload, but column names come from the fieldNames argument
        // rather than from the maps. Every map is read by those names.
        Set<String> customSortFieldAliasSet = sortFieldInfoList.stream()
                .filter(sortFieldInfo -> SortFieldInfo.SORTORD_USER_DEFINED.equals(sortFieldInfo.getSortord()))
                .map(SortFieldInfo::getFieldAlias)
                .collect(Collectors.toSet());

        Map<String, String> sourceFieldToReferOrderFieldMap = initSourceFieldToReferOrderFieldMap(sortFieldInfoList);

        List<Map<String, DimensionData>> resultList = Lists.newArrayListWithCapacity(16);
        DimensionDataMapConfig config = new DimensionDataMapConfig(fieldNames, sortFieldInfoList);
        for (Map<String, Object> data : objMapList) {
            // Sized from the row's key count instead of a fixed 16.
            Map<String, DimensionData> resultMap = Maps.newHashMapWithExpectedSize(data.size());
            // 枚举类型
            for (String fieldName : config.getEnumIdFieldNameSet()) {
                // 枚举类型以 ORIGINAL_ENUM_VALUE_ 开头
                String enumFieldName = fieldName.replaceFirst("ORIGINAL_ENUM_VALUE_", "");
                // 如果结果集中没有这个字段，按别名格式再找一次
                if (!data.containsKey(enumFieldName)) {
                    // 有可能是别名
                    enumFieldName = enumFieldName.replaceFirst("_DOC_SPLIT_", ".");
                    // Only the first _DOC_SPLIT_ is replaced, so a_DOC_SPLIT_b is looked up as
                    // a.b.
                    if (!data.containsKey(enumFieldName)) {
                        throw new KDBizException(MessageFormat.format("rowMeta_can_not_find_enum_show_value_field:{0}", fieldName));
                    }
                }

                // 获取对应的依值排序原始字段结果,如果当前字段没有依值排序,则原始字段结果为null
                String referOrderFieldValue = getReferOrderFieldValue(data, sourceFieldToReferOrderFieldMap, enumFieldName);
                // data.get returns Object, so the Object constructor runs and a missing raw value
                // becomes "null" text. This differs from the DataSet overload, which keeps it
                // null.
                resultMap.put(enumFieldName, new DimensionData(
                        data.get(fieldName), data.get(enumFieldName), customSortFieldAliasSet.contains(enumFieldName), referOrderFieldValue));
            }

            // 基础类型
            for (Map.Entry<String, String> baseDataFieldEntry : config.getBaseFieldNameToIdMap().entrySet()) {
                // key 是字段(不带_id和.id)
                // value是id字段
                String referOrderFieldValue = getReferOrderFieldValue(data, sourceFieldToReferOrderFieldMap, baseDataFieldEntry.getKey());
                // A base-data entry is created even when the id or display value is absent, with
                // "null" text in its place.
                resultMap.put(baseDataFieldEntry.getKey(), new DimensionData(
                        data.get(baseDataFieldEntry.getValue()), data.get(baseDataFieldEntry.getKey()),
                        customSortFieldAliasSet.contains(baseDataFieldEntry.getKey()), referOrderFieldValue));
            }

            // 其他类型
            for (String fieldName : config.getOtherFieldNames()) {
                Object value = data.get(fieldName);
                // A null cell produces no entry, so a row map here can have fewer keys than the
                // DataSet overload produces for the same data.
                if (value != null) {
                    String referOrderFieldValue = getReferOrderFieldValue(data, sourceFieldToReferOrderFieldMap, fieldName);
                    resultMap.putIfAbsent(fieldName, new DimensionData(data.get(fieldName),
                            customSortFieldAliasSet.contains(fieldName), referOrderFieldValue));
                }
            }

            resultList.add(resultMap);
        }
        return resultList;
    }

    /**
     * 将原始字段与其对应排序字段映射的map进行初始化
     */
    private static Map<String, String> initSourceFieldToReferOrderFieldMap(List<SortFieldInfo> sortFieldInfoList) {
        // When two depend-sort fields list the same source field, the later one in
        // sortFieldInfoList overwrites the earlier. Fields that are not depend-sort add nothing.
        Map<String, String> sourceFieldToReferOrderFieldMap = Maps.newHashMapWithExpectedSize(16);
        for (SortFieldInfo sortFieldInfo : sortFieldInfoList) {
            if (sortFieldInfo.isDependSort()) {
                List<String> dependSortSourceFields = sortFieldInfo.getDependSortSourceFields();
                for (String dependSortSourceField : dependSortSourceFields) {
                    sourceFieldToReferOrderFieldMap.put(dependSortSourceField, sortFieldInfo.getFieldAlias());
                }
            }
        }

        return sourceFieldToReferOrderFieldMap;
    }

    /**
     * 获取字段的依值排序原字段值
     */
    private static String getReferOrderFieldValue(Row rs, Map<String, String> sourceFieldToReferOrderFieldMap, String sourceFieldName) {
        // Returns null when the field has no depend-sort field; otherwise it reads the referenced
        // column's text from the current row.
        String referOrderFieldName = sourceFieldToReferOrderFieldMap.get(sourceFieldName);
        String referOrderFieldValue = null;
        if (HRStringUtils.isNotEmpty(referOrderFieldName)) {
            referOrderFieldValue = rs.getString(referOrderFieldName);
        }

        return referOrderFieldValue;
    }

    /**
     * 获取字段的依值排序原字段值
     */
    private static String getReferOrderFieldValue(Map<String, Object> data, Map<String, String> sourceFieldToReferOrderFieldMap, String sourceFieldName) {
        String referOrderFieldName = sourceFieldToReferOrderFieldMap.get(sourceFieldName);
        String referOrderFieldValue = null;
        if (HRStringUtils.isNotEmpty(referOrderFieldName)) {
            // An absent or null cell yields null rather than the text "null".
            Object value = data.get(referOrderFieldName);
            if (value != null) {
                referOrderFieldValue = String.valueOf(value);
            }
        }

        return referOrderFieldValue;
    }

    /**
     * The accepted formats are whatever HRDateTimeUtils.parseDate supports. A ParseException is
     * rethrown as KDBizException with a localized message that quotes the value.
     */
    private static Date convertDate(String value) {
        try {
            return HRDateTimeUtils.parseDate(String.valueOf(value));
        } catch (ParseException e) {
            throw new KDBizException(String.format(Locale.ROOT,
                    ResManager.loadKDString("日期解析失败！日期=%1$s", "DimensionData_0", "hrmp-hbp-business"), value));
        }
    }
}
