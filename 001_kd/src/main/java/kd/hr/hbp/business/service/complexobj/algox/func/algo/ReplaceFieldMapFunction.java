/*
 * Renames fields without changing values. getResultRowMeta walks the original meta and, for each
 * field whose name has a non-empty entry in replaceAliasMap, sets both the name and the alias to
 * that entry. map copies the row's values by position.
 */
package kd.hr.hbp.business.service.complexobj.algox.func.algo;

import java.util.Map;

import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.hr.hbp.common.util.HRStringUtils;

public class ReplaceFieldMapFunction extends MapFunction {

    private static final long serialVersionUID = -6831479279261780486L;
    private Map<String, String> replaceAliasMap;

    private RowMeta originalRowMeta;
    public ReplaceFieldMapFunction(Map<String, String> replaceAliasMap, RowMeta originalRowMeta){
        this.replaceAliasMap = replaceAliasMap;
        this.originalRowMeta = originalRowMeta;
    }
    @Override
    public Object[] map(Row row) {
        // The output length equals the original field count and values are taken by index, so the
        // incoming row must follow the original meta's field order.
        RowMeta resultRowMeta = getResultRowMeta();
        Object[] objects = new Object[resultRowMeta.getFieldCount()];
        for (int i = 0; i < resultRowMeta.getFieldCount(); i++) {
            objects[i] = row.get(i);
        }
        return objects;
    }

    @Override
    public RowMeta getResultRowMeta() {
        Field[] fields = originalRowMeta.getFields();
        Field[] rstField = new Field[fields.length];
        for (int i = 0; i < fields.length; i++){
            Field field = fields[i];
            String name = field.getName();
            String alias = replaceAliasMap.get(name);
            // Example: with the map {a -> b}, field a becomes name and alias b. A field absent
            // from the map, or mapped to an empty string, keeps its name.
            if(HRStringUtils.isNotEmpty(alias)){
                field.setName(alias);
                field.setAlias(alias);
            }
            rstField[i] = field;
        }
        return new RowMeta(rstField);
    }
}
