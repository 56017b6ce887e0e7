/*
 * Appends an integer sort-key column so that rows can be ordered by a custom list of values on one
 * field. The constructor builds the widened layout once. map copies each row and fills the last
 * slot with the key taken from customOrderValueMap.
 */
package kd.hr.hbp.business.service.complexobj.algox.func;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * @Description 自定义排序-映射成对应的index
 */
public class CustomOrderMapFunction extends MapFunction {
    private static final long serialVersionUID = 3786796908622208071L;

    private final String orderFieldAlias;
    private final Map<String, Integer> customOrderValueMap;

    private final RowMeta oldRowMeta;
    private final RowMeta newRowMeta;

    public CustomOrderMapFunction(RowMeta rowMeta, String orderFieldAlias, String newOrderFieldAlias, Map<String, Integer> customOrderValueMap) {
        this.oldRowMeta = rowMeta;
        this.orderFieldAlias = orderFieldAlias;
        this.customOrderValueMap = customOrderValueMap;
        this.newRowMeta = this.initRowMeta(newOrderFieldAlias, rowMeta);
    }

    @Override
    public RowX map(RowX rowX) {
        int fieldCount = this.oldRowMeta.getFieldCount();
        // If the new alias already existed in the input, no column was added, the counts match,
        // and rows pass through unchanged.
        if (fieldCount == this.newRowMeta.getFieldCount()) {
            return rowX;
        }
        RowX result = new RowX(fieldCount + 1);
        // If no field carries orderFieldAlias, the added slot stays null.
        for (int i = 0; i < fieldCount; i++) {
            Field field = this.oldRowMeta.getField(i);
            Object value = rowX.get(i);
            result.set(i, value);
            if (this.orderFieldAlias.equals(field.getAlias())) {
                if (this.customOrderValueMap != null) {
                    // 自定义排序字段index映射
                    Integer order = this.customOrderValueMap.get(String.valueOf(value));
                    // 找不到放在最后
                    if (order ==null) {
                        order = Integer.MAX_VALUE;
                    }
                    result.set(fieldCount, order);
                } else {
                    // Without a map every row gets 0, so the key leaves the order unchanged.
                    result.set(fieldCount, 0);
                }
            }
        }
        return result;
    }

    private RowMeta initRowMeta(String newOrderFieldAlias, RowMeta oldRowMeta) {
        List<Field> fieldList = Lists.newArrayListWithExpectedSize(oldRowMeta.getFieldCount() + 1);
        Set<String> fieldAliasSet = Sets.newHashSetWithExpectedSize(oldRowMeta.getFieldCount());
        for (Field field : oldRowMeta.getFields()) {
            fieldAliasSet.add(field.getAlias());
            fieldList.add(field);
        }
        if (!fieldAliasSet.contains(newOrderFieldAlias)) {
            fieldList.add(new Field(newOrderFieldAlias, DataType.IntegerType));
        }
        return new RowMeta(fieldList.toArray(new Field[0]));
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.newRowMeta;
    }
}
