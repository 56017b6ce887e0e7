/*
 * Converts a list of row maps into an Algo DataSet. Its columns come from entity field aliases,
 * calculated field aliases and custom_sort order fields, each paired with a column type.
 * convertToDataSet first merges those three alias-to-type maps and may turn Boolean and Timestamp
 * into String. genRowMeta then builds the row schema with a leading integer sort-index column.
 * Each input map is read column by column in the same key order the schema used, so values line up
 * with their declared types.
 */
package kd.hr.hbp.business.service.complexobj.util;

import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.complexobj.model.EntityFieldInfo;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;

/**
 * 将list转DataSet
 *
 *
 */
public class DataSetTransUtil {

    public static DataSet convertToDataSet(HRComplexObjContext context, List<Map<String, Object>> dataList, List<EntityFieldInfo> fieldInfoList, List<HRComplexObjFieldInfo> calFieldList, Table<String, String, String> aliasToOrderFieldTable) {
        if (null == dataList || null == fieldInfoList) {
            return null;
        }

        // The maps are merged as entity fields, then calculated fields, then order fields. A later
        // putAll replaces the type of an alias already present, so a calculated field that shares
        // an entity alias takes the calculated type.
        Map<String, DataType> aliasDataTypeMap = getFieldAliasDataTypeMap(fieldInfoList);
        aliasDataTypeMap.putAll(getCalFieldAliasDataTypeMap(calFieldList));
        aliasDataTypeMap.putAll(getOrderFieldAliasDataTypeMap(aliasToOrderFieldTable));

        // When the context does not transfer fields, Boolean and Timestamp columns are declared as
        // String in the schema, while values from the maps are still appended unchanged.
        if(!context.isTransferField()){
            for (Map.Entry<String, DataType> aliasDataTypeEntry : aliasDataTypeMap.entrySet()) {
                DataType value = aliasDataTypeEntry.getValue();
                if(DataType.BooleanType.equals(value) || DataType.TimestampType.equals(value)){
                    // boolean和Timestamp类型按String处理
                    aliasDataTypeEntry.setValue(DataType.StringType);
                }
            }
        }

        RowMeta rowMeta = genRowMeta(aliasDataTypeMap);
        // This is the same map genRowMeta iterated, with no change in between, so this key order
        // matches the schema's column order after the sort-index column.
        Set<String> columns = aliasDataTypeMap.keySet();
        List<Object[]> rowList = new ArrayList(10);

        for (int i = 0; i < dataList.size(); i++) {
            Map<String, Object> dataMap = dataList.get(i);
            List<Object> value = new ArrayList(10);
            // 数据中已有行号时沿用，否则按顺序生成
            Object rowNumObj = dataMap.get("rptdbsortidx");
            if (rowNumObj == null) {
                value.add((i + 1));
            } else {
                value.add(Integer.valueOf(rowNumObj.toString()));
            }
            // A column missing from a map appends null in its place.
            for (String column : columns) {
                value.add(dataMap.get(column));
            }
            rowList.add(value.toArray());
        }

        String algoKey = "kd.hr.hbp.business.service.complexobj.util.DataSetTransUtil_";
        DataSetBuilder dataSetBuilder = Algo.create(algoKey).createDataSetBuilder(rowMeta);
        for (Object[] objects : rowList) {
            dataSetBuilder.append(objects);
        }
        return dataSetBuilder.build();
    }

    /**
     * Puts rptdbsortidx first as IntegerType, then every alias in the map's iteration order, so a
     * map of two aliases yields a three-column schema.
     */
    private static RowMeta genRowMeta(Map<String, DataType> aliasDataTypeMap) {
        Set<String> columns = new LinkedHashSet(aliasDataTypeMap.size());
        List<DataType> dataTypes = new ArrayList(aliasDataTypeMap.size());
        columns.add("rptdbsortidx");
        dataTypes.add(DataType.IntegerType);
        aliasDataTypeMap.forEach((key, value) -> {
            columns.add(key);
            dataTypes.add(value);
        });
        DataType[] dataTypeArr = dataTypes.toArray(new DataType[0]);
        String[] columnArr = columns.toArray(new String[0]);
        return RowMetaFactory.createRowMeta(columnArr, dataTypeArr);
    }

    // 获取所有字段的别名和类型的映射map
    private static Map<String, DataType> getFieldAliasDataTypeMap(List<EntityFieldInfo> fieldInfoList) {
        // When aliases repeat, the first field's type is kept.
        return fieldInfoList.stream().collect(Collectors.toMap(EntityFieldInfo::getAlias,
                fieldInfo -> AlgoDataTypeTransUtil.getDataType(fieldInfo.getDataType()), (k1, k2) -> k1, () -> new HashMap<>(fieldInfoList.size())));
    }
    // 获取所有计算字段的别名和类型的映射map
    private static Map<String, DataType> getCalFieldAliasDataTypeMap(List<HRComplexObjFieldInfo> calFieldList) {
        if (CollectionUtils.isEmpty(calFieldList)) {
            return new HashMap<>(0);
        }
        return calFieldList.stream().collect(Collectors.toMap(HRComplexObjFieldInfo::getAlias,
                fieldInfo -> AlgoDataTypeTransUtil.getDataType(fieldInfo.getDataType()), (k1, k2) -> k1));
    }

    // 获取自定义排序字段(以custom_sort开头的排序字段)和类型的映射map
    private static Map<String, DataType> getOrderFieldAliasDataTypeMap(Table<String, String, String> aliasToOrderFieldTable) {
        // A null or empty table gives an empty map. Only table values that start with custom_sort
        // become columns, all typed Integer, and repeats keep one entry.
        if (aliasToOrderFieldTable == null || aliasToOrderFieldTable.isEmpty()) {
            return new HashMap<>(0);
        }
        return aliasToOrderFieldTable.values().stream()
                .filter(orderField -> orderField.startsWith("custom_sort"))
                .collect(Collectors.toMap(orderField -> orderField, orderField -> DataType.IntegerType, (k1, k2) -> k1));
    }

}
