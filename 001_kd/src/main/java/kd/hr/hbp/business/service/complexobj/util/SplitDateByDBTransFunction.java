/*
 * Rewrites a filter on a split-date property written as "field!typeKey" into the filter that
 * SplitDateStrategyService.resolve builds for that type. It acts only when
 * SplitDateTypeUtil.couldResolve accepts the type and the operator is "=" or an "in" with exactly
 * one value; any other filter is returned unchanged.
 */
package kd.hr.hbp.business.service.complexobj.util;

import java.util.Collection;
import java.util.function.Function;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.complexobj.ksql.SplitDateStrategyService;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.report.SplitDateTypeEnum;

/**
 * 过滤条件中带有拆分日期字段的特殊处理
 */
@ExcludeFromJacocoGeneratedReport
public class SplitDateByDBTransFunction implements Function<QFilter, QFilter> {

    @Override
    public QFilter apply(QFilter qFilter) {
        String property = qFilter.getProperty();
        if(property.contains("!")){
            // aliasSplit[1] is the split type key; the full property, suffix included, is what
            // gets passed to resolve.
            String[] aliasSplit = property.split("!");
            String val;
            SplitDateTypeEnum splitDateType = SplitDateTypeEnum.getEnum(aliasSplit[1]);

            //只有几种类型才能进行sql生成
            if(!SplitDateTypeUtil.couldResolve(splitDateType)){
                return qFilter;
            }

            //只处理 = 和 in
            if(qFilter.getCP().equals("=")){
                // The "=" value must be a String, or the cast fails.
                val = (String)qFilter.getValue();
            } else if(qFilter.getCP().equals("in")){
                Collection<Object> valList = (Collection<Object>)qFilter.getValue();
                if(valList.size() == 1){
                    // A single "in" value is turned into text with String.valueOf, e.g. 2023
                    // becomes "2023".
                    val = String.valueOf(valList.iterator().next());
                } else {
                    //后续方法不支持多个值，所以不处理
                    return qFilter;
                }
            }else {
                return qFilter;
            }

            //按拆分日期类型解析为新的过滤条件
            qFilter = SplitDateStrategyService.resolve(splitDateType, property, val);
        }
        return qFilter;
    }
}
