/*
 * Turns a collection of DynamicObject rows into an algo DataSet whose columns are the
 * comma-separated query fields of a query entity. convertToDataSet calls fillFieldDataType to
 * resolve each field to a metadata property and DataType, and genRowMeta turns those into a
 * RowMeta. Each row is then read column by column, with referenced objects replaced by their
 * primary key, and appended to a builder.
 */
package kd.hr.hbp.business.service.query.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DataSetDataType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.QueryEntityUtil;

public class DataSetUtil {

    /**
     * The columns set and dataTypes list are parallel: the i-th column gets the i-th type, so both
     * must be filled together, as fillFieldDataType does.
     */
    private static RowMeta genRowMeta(Set<String> columns, List<DataType> dataTypes){  //构造RowMeta
        DataType[] dataTypeArr = dataTypes.toArray(new DataType[dataTypes.size()]);
        String[] columnArr = columns.toArray(new String[columns.size()]);

        return RowMetaFactory.createRowMeta(columnArr, dataTypeArr);
    }

    /**
     * Sub-entity fields are resolved against that entity after dropping their first segment, and
     * other fields against the main entity after stripping its alias prefix. Unknown properties
     * and repeats are skipped, so there can be fewer columns than requested fields.
     */
    private static void fillFieldDataType(QueryEntityType queryEntity, String queryFields, Set<String> columns, List<DataType> dataTypes) {
        String[] queryFieldArr = queryFields.split(",");
        MainEntityTypeUtil mainEntityTypeUtil = new MainEntityTypeUtil();
        for(String fieldName : queryFieldArr){
            if(fieldName != null){
                String entityName = QFilterUtilHR.getSubEntityName(fieldName, queryEntity);
                IDataEntityProperty property = null;
                if(entityName == null){
                    String realFieldName = fieldName;
                    String mainEntityPrex = queryEntity.getEditEntityAliasName() + ".";
                    if(fieldName.startsWith(mainEntityPrex)) {
                        realFieldName = fieldName.replaceFirst(mainEntityPrex, "");
                    }
                    property = QueryEntityUtil.getSimpleProperty(queryEntity.getMainEntityType(), realFieldName);
                }else{
                    MainEntityType entityType = mainEntityTypeUtil.getMainEntityType(entityName);
                    String[] nameKeys = fieldName.split("\\.");
                    property = QueryEntityUtil.getSimpleProperty(entityType, fieldName.replaceFirst(nameKeys[0] + ".", ""));
                }
                if(property == null || columns.contains(fieldName)){
                    continue;
                }

                DataType dt = DataSetDataType.getDataType(property.getPropertyType());
                columns.add(fieldName);
                dataTypes.add(dt);
            }

        }
    }

    public static DataSet convertToDataSet(QueryEntityType queryEntity, String queryFields, DynamicObjectCollection dynamicObjectCollection) {
        // Returns null rather than an empty DataSet when fields, rows or the entity are missing;
        // an empty row collection still yields a DataSet with columns and no rows.
        if(HRStringUtils.isEmpty(queryFields) || dynamicObjectCollection == null || queryEntity == null){
            return null;
        }

        //create rowMetas
        Set<String> columns = new LinkedHashSet<>();
        List<DataType> dataTypes = new ArrayList<>();

        fillFieldDataType(queryEntity, queryFields, columns, dataTypes);

        RowMeta rowMeta = genRowMeta(columns, dataTypes);

        List<Object[]> dataList = new ArrayList<>();

        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            List<Object> value = new ArrayList<>();
            for (String column : columns) {
                String mainEntityPrex = queryEntity.getEditEntityAliasName() + ".";
                // Column names in the set still carry the alias prefix, but the row objects are
                // read by the bare path, so the prefix is stripped again here.
                if(column.startsWith(mainEntityPrex)){
                    column = column.replaceFirst(mainEntityPrex, "");
                }
                String[] columnArr = column.split("\\.");

                // Longer paths read the object at the first three segments and then only the
                // fourth from it; e.g. a.b.c.d reads d from the object at a.b.c, and any later
                // segments are ignored. A missing nested object gives a null cell.
                if (columnArr.length > 3) {
                    String fieldName = columnArr[0] + "." + columnArr[1] + "." + columnArr[2];
                    DynamicObject realDyo = dynamicObject.getDynamicObject(fieldName);
                    if(realDyo == null){
                        value.add(realDyo);
                        continue;
                    }

                    Object valueObj = realDyo.get(columnArr[3]);
                    // Reference values are reduced to their primary key, so the cell holds a
                    // scalar rather than an object.
                    if (valueObj instanceof DynamicObject) {
                        DynamicObject dyo = (DynamicObject)valueObj;
                        valueObj = dyo.getPkValue();
                    }
                    value.add(valueObj);
                } else {
                    Object valueObj = dynamicObject.get(column);
                    if (valueObj instanceof DynamicObject) {
                        DynamicObject dyo = (DynamicObject)valueObj;
                        valueObj = dyo.getPkValue();
                    }
                    value.add(valueObj);
                }
            }
            dataList.add(value.toArray());
        }


        // The Algo key joins this class name with the query entity name, so datasets for different
        // entities use different keys.
        String algoKey = DataSetUtil.class.getName() + "_" + queryEntity.getName();
        DataSetBuilder dataSetBuilder = Algo.create(algoKey).createDataSetBuilder(rowMeta);
        for (Object[] objects : dataList) {
            dataSetBuilder.append(objects);
        }
        return dataSetBuilder.build();
    }


}
