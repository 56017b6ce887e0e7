/*
 * Adjusts a filter on a "field!typeKey" split-date property in place and returns it. For types
 * that SplitDateTypeUtil.couldResolve accepts, it only drops the suffix. For other types it
 * converts the compared values with getDBVal, and strips the suffix only for null checks and for
 * comparisons with an empty value.
 */
package kd.hr.hbp.business.service.complexobj.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.report.SplitDateTypeEnum;

/**
 * 过滤条件中带有拆分日期字段的特殊处理
 */
@ExcludeFromJacocoGeneratedReport
public class SplitDateFilterTransFunction implements Function<QFilter, QFilter> {

    @Override
    public QFilter apply(QFilter qFilter) {
        String property = qFilter.getProperty();
        if(property.contains("!")){
            String[] aliasSplit = property.split("!");
            SplitDateTypeEnum splitDateType = SplitDateTypeEnum.getEnum(aliasSplit[1]);

            if(SplitDateTypeUtil.couldResolve(splitDateType)){
                // 需要被计算转换的
                qFilter.__setProperty(aliasSplit[0]);
                return qFilter;
            }

            if(qFilter.getCP().equals("=") || qFilter.getCP().equals("!=")) {
                // With a QEmptyValue the suffix is dropped, and getDBVal returns that value
                // unchanged because it is not a String.
                if(qFilter.getValue() instanceof QEmptyValue){
                    qFilter.__setProperty(aliasSplit[0]);
                }
                qFilter.__setValue(getDBVal(splitDateType, qFilter.getValue()));
            } else if(qFilter.getCP().equals("in") || qFilter.getCP().equals("not in")){
                // Each listed value is converted separately into a new list, e.g. ["Q1","Q3"]
                // becomes [1, 3] for a quarter type.
                Collection<Object> valList = (Collection<Object>)qFilter.getValue();
                List<Object> nowValList = new ArrayList<>(10);
                for (Object val : valList) {
                    nowValList.add(getDBVal(splitDateType, val));
                }
                qFilter.__setValue(nowValList);
            } else if(qFilter.getCP().equals("is not null") || qFilter.getCP().equals("is null")){
                // Null checks apply to the base field, so only the suffix is removed.
                qFilter.__setProperty(aliasSplit[0]);
            }

        }
        return qFilter;
    }

    //具体转换细节
    public Object getDBVal(SplitDateTypeEnum splitDateType, Object val){
        // Only String values are converted: a quarter such as "Q2" becomes 2 and a month or day
        // such as "07" becomes 7; other types and non-strings are returned as given.
        try{
            if(!(val instanceof String)){
                return val;
            }

            if(SplitDateTypeEnum.SN_QUARTER == splitDateType || SplitDateTypeEnum.FN_QUARTER == splitDateType){
                return Integer.valueOf(val.toString().replace("Q", ""));
            } else if(SplitDateTypeEnum.SN_MONTH == splitDateType || SplitDateTypeEnum.FN_MONTH == splitDateType
                    || SplitDateTypeEnum.SN_DAY == splitDateType || SplitDateTypeEnum.FN_DAY == splitDateType){
                return Integer.valueOf(val.toString());
            }else{
                return val;
            }
        }catch (NumberFormatException e){
            return val;
        }

    }
}
