/*
 * Evaluates calculated fields in place on each AlgoX row. At construction it asks the parser which
 * calculated fields exist and, for each one, which parsed fields it references. For each row it
 * gathers the referenced values into a parameter map keyed by plain alias. It then evaluates the
 * value through ReportFunctionExecuteByCache with a per-instance LRU cache, coerces the result to
 * the column's declared type and writes it back. The row layout does not change, so the calculated
 * columns must already exist in the incoming RowMeta. Subclasses choose which calculated fields to
 * evaluate by overriding getCalculateFieldInfoMap.
 */
package kd.hr.hbp.business.service.complexobj.algox.func;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.service.KDDateUtils;
import kd.hr.hbp.business.service.complexobj.ComplexConstant;
import kd.hr.hbp.business.service.complexobj.RptLRUCache;
import kd.hr.hbp.business.service.complexobj.algox.model.AlgoXFieldInfo;
import kd.hr.hbp.business.service.complexobj.algox.parser.AlgoXParser;
import kd.hr.hbp.business.service.complexobj.util.AlgoDataTypeTransUtil;
import kd.hr.hbp.business.service.complexobj.util.EntityPropParseUtil;
import kd.hr.hbp.business.service.complexobj.util.ReportFunctionExecuteByCache;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;
import kd.hr.hbp.common.util.QueryEntityUtil;

/**
 * @Description 计算字段mapfuncion
 */
public class CalculateMapFunction extends MapFunction {
    private static final long serialVersionUID = -3149802223036010412L;

    protected RowMeta rowMeta;
    protected AlgoXParser algoxParser;
    private TimeZone timeZone = KDDateUtils.getTimeZone();
    /**
     * Keyed like the calculated-field map; each value lists the parsed fields that calculated
     * field references, as resolved by the parser's getAlgoXFieldInfoListWithCalculate.
     */
    protected Map<String, List<AlgoXFieldInfo>> calFieldRefFieldAliasMap;
    /**
     * Maps a referenced field's alias to its property, for references whose property passes
     * checkEntityEnumProp.
     */
    protected Map<String, DynamicProperty> enumFieldMap;

    /**
     * One cache per function instance, bounded by ComplexConstant.RPTCALCULATE_DEF_LRU_SIZE, and
     * handed to every evaluation.
     */
    private RptLRUCache<String, Object> lruCache = new RptLRUCache<>(ComplexConstant.RPTCALCULATE_DEF_LRU_SIZE);

    public CalculateMapFunction(RowMeta rowMeta, AlgoXParser algoxParser, HRComplexObjContext complexObjCont) {
        this.rowMeta = rowMeta;
        // algoxParser is assigned first because initRefMap calls the overridable
        // getCalculateFieldInfoMap, which reads the parser. initRefMap must also run before
        // initConvertFullField, which reads its result.
        this.algoxParser = algoxParser;
        this.calFieldRefFieldAliasMap = this.initRefMap();
        this.enumFieldMap = initConvertFullField(complexObjCont);
    }

    /**
     * Resolves each referenced field's full path against the main entity and the joined entities
     * through EntityPropParseUtil.getDynamicProperty.
     */
    private Map<String, DynamicProperty> initConvertFullField(HRComplexObjContext complexObjCont) {
        Map<String, DynamicProperty> enumFieldMap = Maps.newHashMapWithExpectedSize( 16 );
        String mainEntityNumber = complexObjCont.getEntityNumber();
        // Keyed by entity number here, so for a repeated number the later relation's alias wins.
        Map<String, String> relEntityMap = complexObjCont.getJoinRelationList()
                .stream().collect( Collectors.toMap( HRComplexObjJoinRelation::getRelEntityNumber, HRComplexObjJoinRelation::getRelEntityAlias, (key1, key2) -> key2 ) );
        Map<String, AlgoXFieldInfo> calculateFieldInfoMap = this.getCalculateFieldInfoMap();
        for ( Map.Entry<String, AlgoXFieldInfo> calculateFieldInfoEntry : calculateFieldInfoMap.entrySet() ) {
            List<AlgoXFieldInfo> algoXFieldInfoList = this.calFieldRefFieldAliasMap.get( calculateFieldInfoEntry.getKey() );
            for ( AlgoXFieldInfo fieldInfo : algoXFieldInfoList ) {
                DynamicProperty dynamicProperty = new EntityPropParseUtil().getDynamicProperty( mainEntityNumber, relEntityMap, fieldInfo.getFullPath() );
                if ( dynamicProperty != null && QueryEntityUtil.checkEntityEnumProp( dynamicProperty ) ) {
                    enumFieldMap.put( fieldInfo.getAlias(), dynamicProperty );
                }
            }
        }
        return enumFieldMap;
    }


    @Override
    public RowX map(RowX row) {
        Map<String, AlgoXFieldInfo> calculateFieldInfoMap = this.getCalculateFieldInfoMap();
        // 计算字段
        for ( Map.Entry<String, AlgoXFieldInfo> calculateFieldInfoEntry : calculateFieldInfoMap.entrySet() ) {
            List<AlgoXFieldInfo> algoXFieldInfoList = this.calFieldRefFieldAliasMap.get( calculateFieldInfoEntry.getKey() );

            AlgoXFieldInfo calculateFieldInfo = calculateFieldInfoEntry.getValue();
            HRComplexObjFieldInfo complexObjFieldInfo = calculateFieldInfo.getFieldInfo();

            Map<String, Object> paramMap = Maps.newHashMapWithExpectedSize( algoXFieldInfoList.size() );
            // 引用字段
            for ( AlgoXFieldInfo fieldInfo : algoXFieldInfoList ) {
                // Values are read from the position of the AlgoX alias but keyed in the parameters
                // by the field's plain alias.
                int fieldIndex = this.rowMeta.getFieldIndex( fieldInfo.getAlgoXAlias() );

                paramMap.put( fieldInfo.getAlias(), row.get( fieldIndex ) );
            }

            // The calculated field's full path and the gathered parameters go to getFormulaVal
            // together with this instance's cache.
            Object val = ReportFunctionExecuteByCache.getFormulaVal(this.lruCache, complexObjFieldInfo.getFullPath(), paramMap);
            int fieldIndex = this.rowMeta.getFieldIndex( calculateFieldInfo.getAlgoXAlias() );
            DataType dataType = this.rowMeta.getDataType( fieldIndex );
            val = dataTypeCompatible(dataType, val);
            // The result is first coerced to the column's type, and then any StringBuilder is
            // turned into its string before it is stored.
            row.set( fieldIndex, checkTypeAndReplaceData(val));
        }

        return row;
    }

    @ExcludeFromJacocoGeneratedReport
    private Object checkTypeAndReplaceData(Object val) {
        //StringBuilder拼接的结果转为字符串
        if(val instanceof StringBuilder){
            return val.toString();
        }
        return val;
    }

    /**
     * The default source of calculated fields. The value is fetched from the parser on each call,
     * including once per row in map.
     */
    protected Map<String, AlgoXFieldInfo> getCalculateFieldInfoMap() {
        return this.algoxParser.getCalculateFieldInfoMap();
    }

    /**
     * Rows keep their input layout, because values are written in place.
     */
    @Override
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }

    /**
     * Built once at construction, so each row avoids resolving references again.
     */
    private Map<String, List<AlgoXFieldInfo>> initRefMap() {
        Map<String, AlgoXFieldInfo> calculateFieldInfoMap = this.getCalculateFieldInfoMap();
        Map<String, List<AlgoXFieldInfo>> refFieldMap = Maps.newHashMapWithExpectedSize( calculateFieldInfoMap.size() );

        for ( Map.Entry<String, AlgoXFieldInfo> calculateFieldInfoEntry : calculateFieldInfoMap.entrySet() ) {
            AlgoXFieldInfo calculateFieldInfo = calculateFieldInfoEntry.getValue();
            HRComplexObjFieldInfo complexObjFieldInfo = calculateFieldInfo.getFieldInfo();
            // 引用字段
            Set<String> refFieldAliasSet = complexObjFieldInfo.getRefFieldAliasSet();

            List<AlgoXFieldInfo> algoXFieldInfoList = this.algoxParser.getAlgoXFieldInfoListWithCalculate( refFieldAliasSet );

            refFieldMap.put( calculateFieldInfoEntry.getKey(), algoXFieldInfoList );
        }
        return refFieldMap;
    }

    /**
     * 按类型兼容
     */
    private Object dataTypeCompatible(DataType dataType, Object oldValue) {
        Object returnValue = oldValue;
        // Numbers are converted through their decimal text. So a Double 3.7 bound for a Long
        // column becomes 3, because longValue drops the fraction. A Long 5000000000 bound for an
        // Integer column becomes 705032704, because intValue keeps only the low 32 bits. Other
        // types pass through to the final convertDataValueType call unchanged.
        if ( DataType.LongType.equals( dataType ) ) {
            if ( oldValue instanceof Integer || oldValue instanceof BigDecimal || oldValue instanceof Double || oldValue instanceof Float ) {
                // A Double NaN or infinity has no decimal form, so the BigDecimal constructor
                // throws NumberFormatException for it.
                BigDecimal temp = new BigDecimal( String.valueOf( oldValue ) );
                returnValue = temp.longValue();
            }
        } else if ( DataType.BigDecimalType.equals( dataType ) ) {
            if ( oldValue instanceof Integer || oldValue instanceof Long || oldValue instanceof Double || oldValue instanceof Float ) {
                returnValue = new BigDecimal( String.valueOf( oldValue ) );
            }
        } else if ( DataType.IntegerType.equals( dataType ) ) {
            if ( oldValue instanceof Long || oldValue instanceof BigDecimal || oldValue instanceof Double || oldValue instanceof Float ) {
                BigDecimal temp = new BigDecimal( String.valueOf( oldValue ) );
                returnValue = temp.intValue();
            }
        }
        returnValue = QueryEntityUtil.convertDataValueType(AlgoDataTypeTransUtil.getDataTypeEnum(dataType), returnValue, timeZone);
        return returnValue;
    }
}
