/*
 * Replaces raw values of selected fields with display values and keeps each raw value in a
 * companion column. The constructor first picks, from the context's selected virtual field list,
 * the common fields whose property passes the enum check. It then builds an output meta that
 * places a column ORIGINAL_ENUM_VALUE_<alias> before every such field and before every timestamp
 * or boolean field. Last, it indexes the output fields by alias. map converts each non-null value
 * of those fields through QueryEntityUtil.getEntityProp and stores the raw value in the companion
 * column; other values pass through unchanged.
 */
package kd.hr.hbp.business.service.complexobj.algox.func.algo;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TimeZone;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.service.KDDateUtils;
import kd.hr.hbp.business.service.complexobj.util.EntityPropParseUtil;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.virtulentity.VirtualFieldInfo;
import kd.hr.hbp.common.util.QueryEntityUtil;

import org.apache.commons.lang3.StringUtils;
import com.google.common.collect.Lists;

/**
 * 字段枚举型数据名称转换
 * 仅支持基础字段
 */
@ExcludeFromJacocoGeneratedReport
public class FieldTransferVirtualMapFunction extends MapFunction {
    private static final long serialVersionUID = 5818491646587609431L;
    
    private final RowMeta rowMeta;
    
    private final RowMeta newRowMeta;
    
    /**
     * Maps each output alias to its position. Every input alias is present because buildNewRowMeta
     * keeps each input field's alias, so the unboxing in map always finds a key.
     */
    private final Map<String, Integer> fieldAliasIndexMap;
    
    /**
     * Captured at construction and passed to every value conversion in map.
     */
    private final TimeZone timeZone = KDDateUtils.getTimeZone();
    
    /**
     * Filled only by initTransferFieldMap, which must run before buildNewRowMeta because the
     * output layout depends on it.
     */
    private final Map<String/*字段别名*/, DynamicProperty/*字段属性*/> transferFieldMap = Maps.newHashMapWithExpectedSize(16);
    
    public FieldTransferVirtualMapFunction(RowMeta rowMeta, HRComplexObjContext complexObjCont) {
        this.rowMeta = rowMeta;
        
        initTransferFieldMap(rowMeta, complexObjCont);
        
        newRowMeta = buildNewRowMeta(rowMeta, transferFieldMap);
        
        Field[] fields = newRowMeta.getFields();
        fieldAliasIndexMap = Maps.newHashMapWithExpectedSize(fields.length);
        for (int index = 0; index < fields.length; index++) {
            fieldAliasIndexMap.put(fields[index].getAlias(), index);
        }
    }
    
    @Override
    public Object[] map(Row row) {
        Object[] objects = new Object[newRowMeta.getFieldCount()];
        Field[] fields = rowMeta.getFields();
        for (Field field : fields) {
            String fieldEntityAlias = field.getAlias();
            int newFieldIndex = fieldAliasIndexMap.get(fieldEntityAlias);
            // The value is read by alias, not by position, so input order does not matter here.
            Object originalValue = row.get(fieldEntityAlias);
            DynamicProperty o = transferFieldMap.get(fieldEntityAlias);
            // Timestamp and boolean fields always get a property here, overriding any map entry,
            // so they are converted even when not selected as enum fields. buildNewRowMeta
            // likewise gave them a companion column and a string slot.
            if(field.getDataType().equals(DataType.TimestampType)) {
                o = new DateProp();
            }else if(field.getDataType().equals(DataType.BooleanType)){
                o = new BooleanProp();
            }
            // A null value skips conversion: the null goes into the field's own slot and the
            // companion column stays null. Otherwise the converted value takes the field's slot
            // and the raw value moves to ORIGINAL_ENUM_VALUE_<alias>. That column exists for every
            // field reaching this branch.
            if (Objects.nonNull(originalValue) && Objects.nonNull(o)) {
                objects[newFieldIndex] = QueryEntityUtil.getEntityProp(o, originalValue, timeZone);
                int originalFieldIndex = fieldAliasIndexMap.get("ORIGINAL_ENUM_VALUE_" + fieldEntityAlias);
                objects[originalFieldIndex] = originalValue;
            } else {
                objects[newFieldIndex] = originalValue;
            }
        }
        return objects;
    }
    
    /**
     * 初始化转换字段
     *
     * @param oldRowMeta    rowMeta
     * @param complexObjCont context
     */
    private void initTransferFieldMap(RowMeta oldRowMeta, HRComplexObjContext complexObjCont) {
        EntityPropParseUtil propParseUtil = new EntityPropParseUtil();
        List<VirtualFieldInfo> selectedFieldInfoList = complexObjCont.getVirtualEntityQueryParamInfo().getSelectedFieldInfoList();
        Field[] fields = oldRowMeta.getFields();
        for (Field field : fields) {
            String fieldEntityAlias = field.getAlias();
            // Matching against the field number ignores case and takes the first match. Fields
            // with no match, non-common fields and fields with an empty path are not registered.
            Optional<VirtualFieldInfo> firstVirtualField = selectedFieldInfoList.stream()
                    .filter(info -> fieldEntityAlias.equalsIgnoreCase(info.getNumber()))
                    .findFirst();
            VirtualFieldInfo virtualFieldInfo = firstVirtualField.orElse(null);
            if (Objects.nonNull(virtualFieldInfo) && virtualFieldInfo.isCommonField() && StringUtils.isNotEmpty(virtualFieldInfo.getFieldPath())) {
                DynamicProperty dynamicProperty = propParseUtil.getVirtDynamicProperty(virtualFieldInfo.getFieldPath());
                // Only properties that pass checkEntityEnumProp are registered; a null property
                // resolved from the path is skipped.
                if (Objects.nonNull(dynamicProperty) && QueryEntityUtil.checkEntityEnumProp(dynamicProperty)) {
                    transferFieldMap.put(fieldEntityAlias, dynamicProperty);
                }
            }
        }
    }
    
    /**
     * 构建结果元数据
     * @param oldRowMeta oldRowMeta
     * @param transferFieldMap 需转换字段map
     * @return 结果元数据
     */
    private RowMeta buildNewRowMeta(RowMeta oldRowMeta, Map<String, DynamicProperty> transferFieldMap) {
        Field[] originalFields = oldRowMeta.getFields();
        // Capacity allows one companion column per registered field.
        List<Field> fields = Lists.newArrayListWithExpectedSize(originalFields.length + transferFieldMap.size());
        for (Field originalField : originalFields) {
            DynamicProperty o = transferFieldMap.get(originalField.getAlias());
            DataType originalDataType = originalField.getDataType();
            //Boolean类型也要处理掉
            if(originalDataType.equals(DataType.TimestampType) || originalDataType.equals(DataType.BooleanType)){
                o = new BooleanProp();
            }
            if (Objects.nonNull(o)) {
                // 增加原始值字段
                fields.add(new Field("ORIGINAL_ENUM_VALUE_" + originalField.getAlias(), originalDataType));
                // Boolean, timestamp and date-time properties output strings; other enum
                // properties keep the input field and its data type.
                if (o instanceof BooleanProp || o instanceof DateTimeProp) {
                    // 转换后的值以字符串类型输出
                    fields.add(new Field(originalField.getName(), originalField.getAlias(), DataType.StringType, false));
                } else {
                    fields.add(originalField);
                }
            } else {
                fields.add(originalField);
            }
        }
        return new RowMeta(fields.toArray(new Field[0]));
    }
    
    @Override
    public RowMeta getResultRowMeta() {
        return newRowMeta;
    }
}
