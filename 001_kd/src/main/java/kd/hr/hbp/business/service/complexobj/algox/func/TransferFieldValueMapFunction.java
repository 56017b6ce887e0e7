/*
 * Widens each row with extra string columns derived from date fields. The constructor builds the
 * output meta from the input meta and the parser, then indexes the output fields by alias. map
 * copies each input value to the output slot whose alias equals the input field's name. It fills
 * each derived column by converting the date with DateTransUtils in the time zone captured at
 * construction. getResultRowMeta reports the widened meta as the result schema.
 */
package kd.hr.hbp.business.service.complexobj.algox.func;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.KDDateUtils;
import kd.hr.hbp.business.service.complexobj.algox.parser.AlgoXParser;
import kd.hr.hbp.common.model.report.DateTransUtils;

public class TransferFieldValueMapFunction extends MapFunction {
    private static final long serialVersionUID = 7559693908367121477L;
    
    private static final Log LOGGER = LogFactory.getLog(TransferFieldValueMapFunction.class);
    
    private final RowMeta rowMeta;
    
    private final RowMeta newRowMeta;
    
    /**
     * Maps each output alias to its position in newRowMeta; map looks up both copied and derived
     * columns here, and a missing key means that value is not written.
     */
    private final Map<String, Integer> fieldAliasIndexMap;
    
    private final Map<String, Set<String>> algoXAliasTransferFieldAliasMap;
    
    /**
     * Captured once when the function is built, so conversions use the zone of the constructing
     * context; the final field is serialized with the function.
     */
    private final TimeZone timeZone = KDDateUtils.getTimeZone();
    
    public TransferFieldValueMapFunction(RowMeta rowMeta, AlgoXParser algoxParser) {
        this.rowMeta = rowMeta;
        
        newRowMeta = buildRowMeta(rowMeta, algoxParser);
        
        algoXAliasTransferFieldAliasMap = algoxParser.getAlgoXAliasTransferFieldAliasMap();
        
        LOGGER.info("TransferFieldValueMapFunction_algoXAliasTransferFieldAliasMap={}", algoXAliasTransferFieldAliasMap);
        
        // Indexed from the widened meta, so derived columns get positions too.
        Field[] fields = newRowMeta.getFields();
        fieldAliasIndexMap = Maps.newHashMapWithExpectedSize(fields.length);
        for (int index = 0; index < fields.length; index++) {
            fieldAliasIndexMap.put(fields[index].getAlias(), index);
        }
    }
    
    @Override
    public RowX map(RowX rowX) {
        RowX newRowX = new RowX(newRowMeta.getFieldCount());
        
        Field[] fields = rowMeta.getFields();
        for (int oldIndex = 0; oldIndex < fields.length; oldIndex++) {
            Field field = fields[oldIndex];
            String oldFieldName = field.getName();
            
            Set<String> transferTypes = algoXAliasTransferFieldAliasMap.get(oldFieldName);
            
            // The copy is keyed by the input field's name against output aliases; a field whose
            // name is not an output alias is left out of the output row.
            Integer newIndex = fieldAliasIndexMap.get(oldFieldName);
            if (newIndex != null) {
                newRowX.set(newIndex, rowX.get(oldIndex));
            }
            
            // Fields without transfer types produce no derived values.
            if (transferTypes == null || transferTypes.isEmpty()) {
                continue;
            }
            
            DataType dataType = field.getDataType();
            // Only date and timestamp fields are converted. Example: a field named hiredate with
            // transfer type T fills column hiredate_TRANSFER_ALIAS_SPLIT_T with transferDate(date,
            // T, timeZone). For any other data type those derived columns stay null.
            if (DataType.DateType.equals(dataType) || DataType.TimestampType.equals(dataType)) {
                Date date = rowX.getDate(oldIndex);
                
                for (String transferType : transferTypes) {
                    Integer transferIndex = fieldAliasIndexMap.get(
                            oldFieldName + "_TRANSFER_ALIAS_SPLIT_" + transferType
                    );
                    if (transferIndex != null) {
                        newRowX.set(transferIndex, DateTransUtils.transferDate(date, transferType, timeZone));
                    }
                }
            }
        }
        
        return newRowX;
    }
    
    @Override
    public RowMeta getResultRowMeta() {
        return newRowMeta;
    }
    
    /**
     * 构造新的RowMeta
     *
     * @param rowMeta    原始RowMeta
     * @param algoxParser Parser
     * @return 新的RowMeta
     */
    private RowMeta buildRowMeta(RowMeta rowMeta, AlgoXParser algoxParser) {
        List<Field> fieldList = Lists.newArrayListWithExpectedSize(rowMeta.getFieldCount());
        
        Field[] fields = rowMeta.getFields();
        for (Field field : fields) {
            String algoXAlias = field.getName();
            // Each original field keeps its order and is followed right away by one StringType
            // column per transfer alias, in the set's iteration order. For example, fields a and
            // b, where a has aliases x and y, give a, a_TRANSFER_ALIAS_SPLIT_x,
            // a_TRANSFER_ALIAS_SPLIT_y, b.
            fieldList.add(field);
            
            Set<String> algoXAliasTransferFieldAliases = algoxParser.getAlgoXAliasTransferFieldAliases(algoXAlias);
            if (algoXAliasTransferFieldAliases.isEmpty()) {
                continue;
            }
            
            LOGGER.info("buildRowMeta_algoXAliasTransferFieldAliases={}", algoXAliasTransferFieldAliases);
            
            for (String transferFieldAlias : algoXAliasTransferFieldAliases) {
                // This separator must match the one map uses to find the column, or the derived
                // value is never written.
                String transAlias = algoXAlias + "_TRANSFER_ALIAS_SPLIT_" + transferFieldAlias;
                fieldList.add(new Field(transAlias, DataType.StringType));
            }
        }
        
        return new RowMeta(fieldList.toArray(new Field[0]));
    }
}
