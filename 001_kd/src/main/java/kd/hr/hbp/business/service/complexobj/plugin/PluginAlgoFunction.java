/*
 * Base class for row-by-row map functions in the Algo dataset engine that append one
 * plugin-computed column to every row. The constructor builds the output row meta, which is the
 * incoming fields followed by the plugin field, and records each alias's position. map copies the
 * incoming values by position and fills the plugin column from the subclass's getPluginFieldValue,
 * converted to the plugin field's declared type. Subclasses only supply getPluginFieldValue.
 */
package kd.hr.hbp.business.service.complexobj.plugin;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.hr.hbp.business.service.complexobj.util.AlgoDataTypeTransUtil;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;

/**
 * 获取查询插件字段映射函数
 */
public abstract class PluginAlgoFunction extends MapFunction {

    private static final long serialVersionUID = 5838309842227736837L;

    protected final HRComplexObjContext context;

    protected final RowMeta oldRowMeta;

    protected final HRComplexObjFieldInfo pluginFieldInfo;

    protected final RowMeta newRowMeta;

    protected final Map<String, Integer> fieldAliasIndexMap;

    protected final String pluginFieldAlgoXAlias;

    protected final DataType pluginFieldDataType;

    public PluginAlgoFunction(HRComplexObjContext context, RowMeta oldRowMeta,
                              HRComplexObjFieldInfo pluginFieldInfo) {
        this.context = context;
        this.oldRowMeta = oldRowMeta;
        this.pluginFieldInfo = pluginFieldInfo;
        // Must be assigned before getResultRowMeta runs on the next line, because that method
        // reads it to type the new field; moving it lower would give the plugin field a null type.
        this.pluginFieldDataType = AlgoDataTypeTransUtil.getDataType(this.pluginFieldInfo.getDataType());
        // 获取新的字段结构
        this.newRowMeta = this.getResultRowMeta();

        Field[] newFields = this.newRowMeta.getFields();

        // 获取字段索引映射
        this.fieldAliasIndexMap = Maps.newHashMapWithExpectedSize(newFields.length);
        // Maps each alias to its position in the new meta. If two fields share an alias, the later
        // put wins, so that alias maps to its last position.
        for (int index = 0; index < newFields.length; index++) {
            Field newField = newFields[index];
            this.fieldAliasIndexMap.put(newField.getAlias(), index);
        }
        // 插件字段的别名
        this.pluginFieldAlgoXAlias = pluginFieldInfo.getAlias();
    }

    public abstract Object getPluginFieldValue(Row row);

    @Override
    public Object[] map(Row row) {
        // Sized to the incoming field count plus one, for the appended plugin column.
        Object[] result = new Object[this.newRowMeta.getFieldCount()];
        for (Field field : this.newRowMeta.getFields()) {
            String alias = field.getAlias();
            Integer index = this.fieldAliasIndexMap.get(alias);
            Object value;
            // Only the plugin column is computed. Every other value is read from the incoming row
            // at the same index, which works because the old fields keep positions 0 to n-1 in the
            // new meta. Example: incoming [id, name] with plugin alias "score" becomes [id, name,
            // score]; indexes 0 and 1 are copied and index 2 is computed.
            if (this.pluginFieldAlgoXAlias.equals(alias)) {
                value = this.getPluginFieldValue(row);
                // 转换value值为字段类型
                value = this.pluginFieldDataType.convertValue(value);
            } else {
                value = row.get(index);
            }
            result[index] = value;
        }
        return result;
    }

    /**
     * 生成结果集字段结构
     * @return 结果集字段结构
     */
    public final RowMeta getResultRowMeta() {
        // The new meta is the old fields in their original order plus one field named by the raw
        // plugin alias. It is final so subclasses cannot change the layout, because the
        // constructor calls it before subclass fields are initialised.
        List<Field> fields = Lists.newArrayListWithExpectedSize(this.oldRowMeta.getFieldCount() + 1);
        // 添加原始字段
        fields.addAll(Arrays.asList(this.oldRowMeta.getFields()));
        // 添加插件字段
        fields.add(new Field(this.pluginFieldInfo.getAlias(), this.pluginFieldDataType));
        return new RowMeta(fields.toArray(new Field[0]));
    }

}
