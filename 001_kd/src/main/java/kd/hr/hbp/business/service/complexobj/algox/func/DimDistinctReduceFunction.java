/*
 * Collapses each group of rows into one output row with the same layout. For sort fields, it keeps
 * the value that ObjectComparable.getHeadMostObject prefers under that field's order. For every
 * other field, the value from the last row in the group wins.
 */
package kd.hr.hbp.business.service.complexobj.algox.func;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.hr.hbp.business.service.complexobj.algox.model.AlgoXFieldInfo;
import kd.hr.hbp.business.service.complexobj.model.OrderField;
import kd.hr.hbp.business.service.complexobj.util.ObjectComparable;

/**
 * @Description 维度去重ReduceFunc
 */
public class DimDistinctReduceFunction extends GroupReduceFunction {
    private static final long serialVersionUID = 1527380811486028022L;

    private final RowMeta rowMeta;

    /**
     * Indexed by field name; these names are also what the orderFieldMap keys are matched against.
     */
    private final Map<String, Integer> fieldIndexMap;

    /**
     * Keys are the sort aliases after AlgoXFieldInfo.replaceAlgoxAlias. When two sort fields map
     * to the same key, the first is kept. The map is null when no sort fields are given.
     */
    private final Map<String, OrderField> orderFieldMap;

    public DimDistinctReduceFunction(RowMeta rowMeta, List<OrderField> orderFields) {
        this.rowMeta = rowMeta;
        String[] fieldNames = this.rowMeta.getFieldNames();
        this.fieldIndexMap = Maps.newHashMapWithExpectedSize(fieldNames.length);
        for (int i = 0; i < fieldNames.length; i++) {
            this.fieldIndexMap.put(fieldNames[i], i);
        }
        this.orderFieldMap = orderFields == null ? null : orderFields.stream().collect(Collectors.toMap(
                orderField -> AlgoXFieldInfo.replaceAlgoxAlias(orderField.getAlias()),
                orderField -> orderField,
                (x, y) -> x));
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        String[] fieldNames = this.rowMeta.getFieldNames();
        // An empty group still emits one row, with every value null.
        RowX resultRowX = new RowX(fieldNames.length);
        for (RowX rowX : iterable) {
            for (String alias : fieldNames) {
                Integer index = this.fieldIndexMap.get(alias);
                if (this.orderFieldMap != null) {
                    OrderField orderField = this.orderFieldMap.get(alias);
                    if (orderField != null) {

                        Object newValue = rowX.get(index);
                        Object oldValue = resultRowX.get(index);

                        // A null never replaces a kept value. For example, with values 5, null, 3
                        // in a sort field: 5 is kept, the null is skipped, then 3 and 5 are
                        // compared. If getHeadMostObject returns null, the newer value 3 is kept.
                        if (newValue == null) {
                            continue;
                        }
                        Object value = newValue;
                        // 排序字段，取按照排序规则取最前的值
                        if (oldValue != null && !oldValue.equals(newValue)) {
                            String order = orderField.getOrder();
                            Object headMostObject = ObjectComparable.getHeadMostObject(newValue, oldValue, order);

                            value = headMostObject == null ? value : headMostObject;
                        }

                        resultRowX.set(index, value);
                    } else {
                        // Non-sort fields are overwritten row by row, so the last row's value ends
                        // up in the result, even when that value is null.
                        resultRowX.set(index, rowX.get(index));
                    }
                } else {
                    resultRowX.set(index, rowX.get(index));
                }
            }
        }
        collector.collect(resultRowX);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }
}
