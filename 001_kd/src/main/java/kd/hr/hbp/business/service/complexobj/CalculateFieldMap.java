/*
 * Extends each row of a dataset with computed columns. The source columns are copied in order, and
 * then one value is appended for each calculated field by evaluating its formula against the row's
 * referenced values. The constructor fixes the output layout: column sourceFields.length + i
 * belongs to calFieldList.get(i). It also records which referenced aliases are enum properties, so
 * that map() passes their value through QueryEntityUtil.getEntityProp instead of the raw column
 * value. Parsed expressions are cached per formula text. Evaluation goes through
 * ReportFunctionExecuteByCache with a per-instance LRU cache sized by
 * ComplexConstant.RPTCALCULATE_DEF_LRU_SIZE.
 */
package kd.hr.hbp.business.service.complexobj;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.formula.excel.Expr;
import kd.bos.service.KDDateUtils;
import kd.hr.hbp.business.function.service.ReportFunctionExecuteService;
import kd.hr.hbp.business.service.complexobj.util.AlgoDataTypeTransUtil;
import kd.hr.hbp.business.service.complexobj.util.EntityPropParseUtil;
import kd.hr.hbp.business.service.complexobj.util.ReportFunctionExecuteByCache;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.util.QueryEntityUtil;

/**
 * 动态报表新增列的算法实现
 * 返回{@link Object[]} 中包含所有的原结果集.
 * 并增加新的列
 */
@ExcludeFromJacocoGeneratedReport
public class CalculateFieldMap extends MapFunction {

    private static final long serialVersionUID = -2482848028357790158L;
    /**
     * 计算字段列表
     */
    private List<HRComplexObjFieldInfo> calFieldList;

    /**
     * 需要转换的枚举字段 key为字段alias
     */
    private final Map<String,DynamicProperty> transferFieldMap = Maps.newHashMapWithExpectedSize(16);
    /**
     * 缓存不依赖当前行数据的计算
     */
    private RptLRUCache<String, Object> lruCache = new RptLRUCache<>(ComplexConstant.RPTCALCULATE_DEF_LRU_SIZE) ;
    /**
     * 表达式缓存
     */
    private final Map<String, Expr> exprCache = new HashMap<>(16);

    private final TimeZone timeZone = KDDateUtils.getTimeZone();

    /**
     * 结果集合行信息
     */
    private RowMeta resultRowMeta;
    /**
     * 原结果行元信息
     */
    private RowMeta sourceRowMeta;
    /*业务模型*/
    private String mainEntityNumber;
    /*关联模型编码*/
    private Map<String,String> relEntityMap;

    /**
     * 原结果集字段
     */
    private Field[] sourceFields;

    /**
     * 增加计算字段函数计算
     * @param calFieldList 计算列表与表达式
     * @param sourceRowMeta 原始字段信息
     */
    public CalculateFieldMap(List<HRComplexObjFieldInfo> calFieldList, RowMeta sourceRowMeta, String mainEntityNumber, final Map<String,String> relEntityMap) {
        this.calFieldList = calFieldList;
        this.sourceRowMeta = sourceRowMeta;
        // getResultRowMeta reads calFieldList and sourceRowMeta, so both must be assigned before
        // this call.
        this.resultRowMeta = getResultRowMeta();
        this.mainEntityNumber = mainEntityNumber;
        this.relEntityMap = relEntityMap;
        sourceFields = this.sourceRowMeta.getFields();

        // Runs last because it needs sourceFields, mainEntityNumber and relEntityMap, which are
        // all assigned above.
        initConvertFullField();
    }


    /**
     * 转换全字段
     */
    private void initConvertFullField(){
        java.util.Set<String> existsKey = Arrays.stream(sourceFields).map(Field::getAlias).collect(Collectors.toSet());
        for (int i = 0; i < calFieldList.size(); i++) {
            HRComplexObjFieldInfo fieldInfo = calFieldList.get(i);
            Set<String> refFieldAliasSet = fieldInfo.getRefFieldAliasSet();
            for (String key: refFieldAliasSet) {
                // A referenced alias that is not a source column gets no enum conversion here, and
                // map() passes null for it.
                if (!existsKey.contains(key)) {
                    continue;
                }
                //判断是不是枚举类型的字段
                DynamicProperty property = new EntityPropParseUtil().getDynamicProperty(mainEntityNumber,relEntityMap,key);
                // Only aliases whose property resolves and passes the enum check are recorded.
                // When the same alias appears in several calculated fields, it is stored once
                // under that key.
                if(property != null && QueryEntityUtil.checkEntityEnumProp(property)){
                    transferFieldMap.put(key,property);
                }
            }

        }
    }

    @Override
    public Object[] map(Row row) {
        // The output width is the number of source fields plus the number of calculated fields,
        // matching resultRowMeta.
        Object[] newRow = new Object[this.resultRowMeta.getFieldCount()];

        for (int i = 0; i < sourceFields.length; i++) {
            newRow[i] = row.get(sourceFields[i].getAlias());
        }
        java.util.Set<String> existsKey = Arrays.stream(sourceFields).map(Field::getAlias).collect(Collectors.toSet());
        // 新增字段计算
        for (int i = sourceFields.length; i < newRow.length; i++) {
            // Maps the output column back to its field, e.g. with 3 source fields, column 4 uses
            // calFieldList.get(1).
            HRComplexObjFieldInfo fieldInfo = this.calFieldList.get(i - sourceFields.length);
            String formula = fieldInfo.getFullPath();
            Expr expr = getExpr(formula);
            Set<String> refFieldAliasSet = fieldInfo.getRefFieldAliasSet();
            Map<String, Object> paramMap = new HashMap<>(16);
            for (String key: refFieldAliasSet) {
                Object fieldValue = null;
                if (existsKey.contains(key)) {
                    // Enum columns are converted with the session time zone captured when the
                    // instance was created; other columns pass through unchanged.
                    if(transferFieldMap.containsKey(key)){
                        //返回name
                        fieldValue = QueryEntityUtil.getEntityProp(transferFieldMap.get(key),row.get(key),this.timeZone);
                    }else{
                        fieldValue = row.get(key);
                    }
                }
                // Aliases missing from the source still get an entry with a null value, so every
                // referenced name is present in paramMap.
                paramMap.putIfAbsent(key, fieldValue);
            }
            // The LRU cache is shared by all rows processed by this instance.
            newRow[i] = ReportFunctionExecuteByCache.getFormulaVal(lruCache, formula, expr, paramMap);
        }
        return newRow;
    }

    /**
     * 获取表达式
     *
     * @param formula 表达式
     * @return 表达式解析
     */
    private Expr getExpr(String formula) {
        Expr expr = this.exprCache.get(formula);
        // A formula is parsed only on its first use by this instance, and later rows reuse the
        // cached Expr.
        if (expr == null) {
            expr = ReportFunctionExecuteService.getInstance().parseExpr(formula);
            this.exprCache.put(formula, expr);
        }
        return expr;
    }

    /**
     * 获取map之后的字段
     *
     * @return 全部字段
     */
    public final RowMeta getResultRowMeta() {
        Field[] sourceFields = sourceRowMeta.getFields();
        // Copies the source fields and leaves room for the calculated ones, e.g. 2 source fields
        // and 3 calculated fields give 5 slots.
        Field[] resultFields = Arrays.copyOf(sourceFields, sourceFields.length + this.calFieldList.size());
        for (int i = sourceFields.length; i < resultFields.length; i++) {
            HRComplexObjFieldInfo fieldInfo = calFieldList.get(i - sourceFields.length);
            String alias = fieldInfo.getAlias();
            // Each new column takes the field's alias and its data type converted through
            // AlgoDataTypeTransUtil.
            Field field = new Field(alias, AlgoDataTypeTransUtil.getDataType(fieldInfo.getDataType()));
            resultFields[i] = field;
        }
        return new RowMeta(resultFields);
    }
}
