/*
 * Turns raw AlgoX rows into display values for fields whose resolved entity property passes
 * QueryEntityUtil.checkEntityEnumProp, and for every timestamp and boolean column. The constructor
 * works in three steps, in a fixed order: it resolves a property for each parsed field, widens the
 * row layout from those results, then indexes the widened layout by alias. Each converted column
 * gets a companion column that holds its raw value. map then copies each input value to its new
 * position. Where a property applies, it converts the value through QueryEntityUtil.getEntityProp
 * and also keeps the raw value in the companion slot.
 */
package kd.hr.hbp.business.service.complexobj.algox.func;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.service.KDDateUtils;
import kd.hr.hbp.business.service.complexobj.algox.model.AlgoXFieldInfo;
import kd.hr.hbp.business.service.complexobj.algox.parser.AlgoXParser;
import kd.hr.hbp.business.service.complexobj.util.EntityPropParseUtil;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;
import kd.hr.hbp.common.util.QueryEntityUtil;

import com.google.common.collect.Lists;

/**
 * @Description AlgoX字段转换mapFunc
 */
public class AlgoXFieldTransferMapFunction extends MapFunction {
    private static final long serialVersionUID = 5818491646587609431L;

    private RowMeta rowMeta;

    private RowMeta newRowMeta;

    /**
     * Maps each alias in the widened layout to its position, including the companion columns
     * prefixed with ORIGINAL_ENUM_VALUE_.
     */
    private Map<String, Integer> fieldAliasIndexMap;

    /**
     * The zone is read once, when the function is built, and is used for every row's conversion.
     */
    private TimeZone timeZone = KDDateUtils.getTimeZone();

    /**
     * 需要做数据转换的字段Map，key：AlgoX中的字段别名，value：转换后的字段
     */
    private Map<String, DynamicProperty> transferFieldMap = Maps.newHashMapWithExpectedSize( 16 );

    public AlgoXFieldTransferMapFunction(RowMeta rowMeta, HRComplexObjContext complexObjCont,
                                         AlgoXParser algoxParser) {
        this.rowMeta = rowMeta;
        this.initTransferFieldMap( rowMeta, complexObjCont, algoxParser );
        this.newRowMeta = this.buildNewRowMeta( rowMeta, this.transferFieldMap );
        Field[] fields = newRowMeta.getFields();
        fieldAliasIndexMap = Maps.newHashMapWithExpectedSize( fields.length );
        for ( int i = 0; i < fields.length; i++ ) {
            fieldAliasIndexMap.put( fields[i].getAlias(), i );
        }
    }

    /**
     * The output width follows the widened layout. For example, take a row [a(String), b(Boolean)]
     * with no mapped properties: the layout becomes [a, ORIGINAL_ENUM_VALUE_b, b(String)]. So a
     * goes to slot 0, the raw boolean to slot 1 and its converted value to slot 2. Null values,
     * and fields with no property, are copied unchanged, and any companion slot they have stays
     * null.
     */
    @Override
    public RowX map(RowX value) {
        RowX result = new RowX( newRowMeta.getFieldCount() );
        for ( int i = 0; i < this.rowMeta.getFieldCount(); i++ ) {
            Field field = rowMeta.getField( i );
            String fieldEntityAlias = field.getAlias();
            // 字段值
            Object originalValue = value.get( i );
            // 字段在转换后的rowMeta中的索引位置
            int newFieldIndex = fieldAliasIndexMap.get( fieldEntityAlias );
            DynamicProperty dynamicProperty = transferFieldMap.get( fieldEntityAlias );
            // Timestamp and boolean columns always convert, overriding any mapped property.
            // buildNewRowMeta gives these same columns a companion, and the index lookup below
            // depends on it, so the two methods must keep choosing the same columns.
            if (field.getDataType().equals(DataType.TimestampType)) {
                dynamicProperty= new DateProp();
            }else if(field.getDataType().equals(DataType.BooleanType)){
                dynamicProperty= new BooleanProp();
            }
            if ( originalValue == null || dynamicProperty == null ) {
                result.set( newFieldIndex, originalValue );
            } else {
                Object entityProp = QueryEntityUtil.getEntityProp( dynamicProperty, originalValue, timeZone );
                result.set( newFieldIndex, entityProp );
                // The companion index is found only because buildNewRowMeta added a column, under
                // this prefixed name, for exactly the fields that reach this branch.
                int originalFieldIndex = fieldAliasIndexMap.get( "ORIGINAL_ENUM_VALUE_" + fieldEntityAlias );
                result.set( originalFieldIndex, originalValue );
            }
        }
        return result;
    }

    /**
     * Fields the parser does not know are skipped. For fields of type "1", the property is
     * resolved from the full path against the main entity, and failing that against each joined
     * entity number in turn until one resolves. Other fields get a BooleanProp or a DateTimeProp
     * from their declared data type, or no property at all. Only properties that pass
     * checkEntityEnumProp are kept.
     */
    private void initTransferFieldMap(RowMeta oldRowMeta, HRComplexObjContext complexObjCont, AlgoXParser algoxParser) {
        // Keyed by the joined alias; when two relations share an alias, the later entity number
        // wins. Only the values are used below.
        Map<String, String> relEntityMap = complexObjCont.getJoinRelationList()
                .stream().collect( Collectors.toMap( HRComplexObjJoinRelation::getRelEntityAlias, HRComplexObjJoinRelation::getRelEntityNumber, (key1, key2) -> key2 ) );
        String entityNumber = complexObjCont.getEntityNumber();
        EntityPropParseUtil propParseUtil = new EntityPropParseUtil();
        for ( Field field : oldRowMeta.getFields() ) {
            String fieldEntityAlias = field.getAlias();
            AlgoXFieldInfo algoXFieldInfo = algoxParser.getAlgoXFieldInfoByAlgoXAlias( fieldEntityAlias );
            if ( algoXFieldInfo == null ) {
                continue;
            }
            DynamicProperty dynamicProperty;
            HRComplexObjFieldInfo fieldInfo = algoXFieldInfo.getFieldInfo();
            if ("1".equals(fieldInfo.getFieldType() )){
                dynamicProperty = propParseUtil.convertFullFieldName(entityNumber, algoXFieldInfo.getFullPath());
                if(dynamicProperty==null){
                    //convert不到属性就去关联表找
                    for(String relEntityNumber:relEntityMap.values()){
                        dynamicProperty=propParseUtil.convertFullFieldName(relEntityNumber, algoXFieldInfo.getFullPath());
                        if (dynamicProperty!=null){
                            break;
                        }
                    }
                }
            }else{//自定义字段可通过数据类型做转换
                DataTypeEnum dataType = fieldInfo.getDataType();
                if(DataTypeEnum.BOOLEAN==dataType){
                    dynamicProperty= new BooleanProp();
                }else if(DataTypeEnum.DATETIME==dataType){
                    dynamicProperty= new DateTimeProp();
                }else {
                    dynamicProperty=null;
                }
            }

            if ( dynamicProperty != null && QueryEntityUtil.checkEntityEnumProp( dynamicProperty ) ) {
                this.transferFieldMap.put( fieldEntityAlias, dynamicProperty );
            }
        }
    }

    /**
     * Each field with a mapped property, and each timestamp or boolean field, gets a companion
     * column of its raw type placed just before it. The field itself becomes a string column when
     * its property is boolean or date-time, and otherwise keeps its original definition.
     */
    private RowMeta buildNewRowMeta(RowMeta oldRowMeta, Map<String, DynamicProperty> transferFieldMap) {
        Field[] originalFields = oldRowMeta.getFields();
        List<Field> fields = Lists.newArrayListWithExpectedSize( originalFields.length + transferFieldMap.size() );

        for ( Field originalField : originalFields ) {
            DynamicProperty dynamicProperty = transferFieldMap.get( originalField.getAlias() );
            DataType originalDataType = originalField.getDataType();
            // A timestamp column is treated as boolean here, so it too becomes a string column
            // with a raw-value companion.
            if (originalDataType.equals(DataType.TimestampType)||originalDataType.equals(DataType.BooleanType)) {
                dynamicProperty=new BooleanProp();
            }
            if ( dynamicProperty != null ) {
                //添加新的字段存原始值
                fields.add( new Field( "ORIGINAL_ENUM_VALUE_" + originalField.getAlias(), originalDataType ) );
                //字段存为string类型
                if(dynamicProperty instanceof BooleanProp ||dynamicProperty instanceof DateTimeProp){
                    fields.add( new Field( originalField.getName(), originalField.getAlias(), DataType.StringType, false ) );
                }else{
                    fields.add( originalField );
                }
            } else {
                fields.add( originalField );
            }
        }
        return new RowMeta( fields.toArray( new Field[0] ) );
    }


    /**
     * Downstream steps see the widened layout, not the input one.
     */
    @Override
    public RowMeta getResultRowMeta() {
        return this.newRowMeta;
    }
}
