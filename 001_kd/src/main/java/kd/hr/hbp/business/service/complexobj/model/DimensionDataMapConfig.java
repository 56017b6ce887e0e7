/*
 * Splits the column names of a result into three groups for DimensionData conversion. The groups
 * are enum raw-value columns marked by the ORIGINAL_ENUM_VALUE_ prefix, base-data columns mapped
 * to their .id or _id column, and the remaining plain columns. All grouping happens in the
 * constructor, and the getters return the built collections directly. Columns that only serve as
 * depend-sort fields are kept out of the plain group, as are enum display columns and id columns,
 * since DimensionData reads those through the other groups.
 */
package kd.hr.hbp.business.service.complexobj.model;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.hr.hbp.common.model.complexobj.SortFieldInfo;

/**
 * {@link DimensionData} 配置
 */
class DimensionDataMapConfig {
    /**
     * 枚举原始值字段名称
     */
    private final Set<String> enumIdFieldNameSet;

    /**
     * 基础资料字段名称 -> id字段名称
     */
    private final Map<String, String> baseFieldNameToIdMap;

    /**
     * 其他字段名称
     */
    private final Set<String> otherFieldNames;

    /**
     * Runs in two passes over fieldNames: first it picks out enum and id columns, then it matches
     * other columns to each id column's prefix.
     */
    public DimensionDataMapConfig(String[] fieldNames, List<SortFieldInfo> sortFieldInfoList) {
        // 依值排序别名字段
        Set<String> referToOrderFieldNames = Sets.newHashSetWithExpectedSize(sortFieldInfoList.size());
        // 真实排序字段
        Set<String> realOrderFieldNames = Sets.newHashSetWithExpectedSize(sortFieldInfoList.size());
        for (SortFieldInfo sortFieldInfo : sortFieldInfoList) {
            if (sortFieldInfo.isDependSort()) {
                referToOrderFieldNames.add(sortFieldInfo.getFieldAlias());
            } else {
                realOrderFieldNames.add(sortFieldInfo.getFieldAlias());
            }
        }
        // 去除既是排序字段又是依值排序字段的字段
        referToOrderFieldNames.removeAll(realOrderFieldNames);

        enumIdFieldNameSet = Sets.newHashSetWithExpectedSize(fieldNames.length);

        Set<String> baseIdKeySet = Sets.newHashSetWithExpectedSize(fieldNames.length);
        baseFieldNameToIdMap = Maps.newHashMapWithExpectedSize(fieldNames.length);
        Set<String> abandonFieldNames = Sets.newHashSetWithExpectedSize(fieldNames.length);
        for (String fieldName : fieldNames) {
            // 枚举字段以 ORIGINAL_ENUM_VALUE_ 开头
            if (fieldName.startsWith("ORIGINAL_ENUM_VALUE_")) {
                enumIdFieldNameSet.add(fieldName);
                // The display column, for example status for ORIGINAL_ENUM_VALUE_status, is
                // excluded from the plain group because the enum loop stores it under that name.
                abandonFieldNames.add(fieldName.replaceFirst("ORIGINAL_ENUM_VALUE_", ""));
                continue;
            }

            // 基础类型获取: 基础资料id字段以 .id 或 _id 结尾
            if (fieldName.endsWith(".id") || fieldName.endsWith("_id")) {
                // Id columns never become entries of their own; they only supply ids to the
                // base-data group.
                baseIdKeySet.add(fieldName);
                abandonFieldNames.add(fieldName);
            }
        }

        // 得到基础资料字段名称, 不带 .id 或 _id
        // key(field) value(fieldname.id)
        for (String idFieldName : baseIdKeySet) {
            // Both suffixes are three characters long, so org.id and org_id both give the prefix
            // org.
            String baseDataIdPrefix = idFieldName.substring(0, idFieldName.length() - 3);
            for (String fieldName : fieldNames) {
                int dotIndex = fieldName.lastIndexOf(".");
                // Only names with a dot after the first character can match. For example, with
                // org_id present, org.name maps to org_id, while name and .x are skipped.
                if (dotIndex > 0) {
                    String fieldPrefix = fieldName.substring(0, dotIndex);
                    if (fieldPrefix.equals(baseDataIdPrefix)
                            && !fieldName.equals(idFieldName)) {
                        baseFieldNameToIdMap.put(fieldName, idFieldName);
                    }
                }
            }
        }

        // 获取其他字段
        otherFieldNames = Arrays.stream(fieldNames)
                .filter(fieldName -> !enumIdFieldNameSet.contains(fieldName)
                        && !baseFieldNameToIdMap.containsKey(fieldName)
                        && !abandonFieldNames.contains(fieldName)
                        && !referToOrderFieldNames.contains(fieldName)
                )
                .collect(Collectors.toSet());

    }

    public Set<String> getEnumIdFieldNameSet() {
        return enumIdFieldNameSet;
    }

    public Map<String, String> getBaseFieldNameToIdMap() {
        return baseFieldNameToIdMap;
    }

    public Set<String> getOtherFieldNames() {
        return otherFieldNames;
    }
}
