/*
 * AlgoX counterpart of the Algo map function. It appends one plugin-computed column to every RowX,
 * using the plugin alias translated by AlgoXFieldInfo.replaceAlgoxAlias. The constructor builds
 * the extended row meta and an alias-to-index map. The final map copies the incoming values by
 * index and fills only the plugin column through the subclass's getPluginFieldValue, converted to
 * the plugin field's declared type.
 */
package kd.hr.hbp.business.service.complexobj.plugin;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.hr.hbp.business.service.complexobj.algox.model.AlgoXFieldInfo;
import kd.hr.hbp.business.service.complexobj.util.AlgoDataTypeTransUtil;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;

public abstract class PluginAlgoXFunction extends MapFunction {

    private static final long serialVersionUID = -8392394431325742281L;

    protected final HRComplexObjContext context;

    protected final RowMeta oldRowMeta;

    protected final HRComplexObjFieldInfo pluginFieldInfo;

    protected final RowMeta newRowMeta;

    protected final Map<String, Integer> fieldAliasIndexMap;

    protected final String pluginFieldAlgoXAlias;

    protected final DataType pluginFieldDataType;

    public PluginAlgoXFunction(HRComplexObjContext context, RowMeta oldRowMeta,
                               HRComplexObjFieldInfo pluginFieldInfo) {
        this.context = context;
        this.oldRowMeta = oldRowMeta;
        this.pluginFieldInfo = pluginFieldInfo;
        // Needed before getResultRowMeta is called in the constructor, since the appended field's
        // type is taken from it.
        this.pluginFieldDataType = AlgoDataTypeTransUtil.getDataType(this.pluginFieldInfo.getDataType());
        // 获取新的字段结构
        this.newRowMeta = this.getResultRowMeta();

        Field[] newFields = this.newRowMeta.getFields();

        // 获取字段索引映射
        this.fieldAliasIndexMap = Maps.newHashMapWithExpectedSize(newFields.length);
        // Positions follow the new meta, so old fields keep indexes 0 to n-1 and the plugin field
        // takes index n.
        for (int index = 0; index < newFields.length; index++) {
            Field newField = newFields[index];
            this.fieldAliasIndexMap.put(newField.getAlias(), index);
        }
        // 插件字段在algoX中的别名
        this.pluginFieldAlgoXAlias = this.toAlgoXAliasExtend(pluginFieldInfo.getAlias());
    }

    public abstract Object getPluginFieldValue(RowX rowX);

    @Override
    public final RowX map(RowX rowX) {
        // Allocates one slot per field of the extended meta; every slot is then written by the
        // loop below.
        RowX result = new RowX(this.newRowMeta.getFieldCount());
        for (Field field : this.newRowMeta.getFields()) {
            String alias = field.getAlias();
            Integer index = this.fieldAliasIndexMap.get(alias);
            Object value;
            // Compares against the translated alias, which is the same name getResultRowMeta gave
            // the plugin field. Comparing against the raw alias would miss the plugin column
            // whenever the translation changes the name.
            if (this.pluginFieldAlgoXAlias.equals(alias)) {
                value = this.getPluginFieldValue(rowX);
                // 转换value值为字段类型
                value = this.pluginFieldDataType.convertValue(value);
            } else {
                // Works because getResultRowMeta keeps the incoming fields first and in their
                // original order.
                value = rowX.get(index);
            }
            result.set(index, value);
        }
        return result;
    }

    /**
     * 生成结果集字段结构
     * @return 结果集字段结构
     */
    public final RowMeta getResultRowMeta() {
        // Capacity is the old field count plus one, for the appended plugin field.
        List<Field> fields = Lists.newArrayListWithExpectedSize(this.oldRowMeta.getFieldCount() + 1);
        // 添加原始字段
        fields.addAll(Arrays.asList(this.oldRowMeta.getFields()));
        // 添加插件字段
        fields.add(new Field(this.toAlgoXAliasExtend(this.pluginFieldInfo.getAlias()), this.pluginFieldDataType));
        return new RowMeta(fields.toArray(new Field[0]));
    }

    /**
     * The single place the alias is translated; both the row meta and the plugin-column check go
     * through it, so they always agree.
     */
    protected final String toAlgoXAliasExtend(String fieldAlias) {
        return AlgoXFieldInfo.replaceAlgoxAlias(fieldAlias);
    }

}
