package kd.hr.hbp.business.service.complexobj.plugin;

import kd.bos.algo.RowMeta;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;

/**
 * 插件字段获取接口
 */
public interface PluginFieldService {

    /**
     * 获取插件字段算子function
     *
     * @param context 复杂对象上下文
     * @param oldRowMeta 上一个节点的结果集字段结构
     * @param pluginFieldInfo 插件字段信息
     * @return 插件字段算子function
     */
    PluginAlgoXFunction getPluginFieldAlgoXFunction(HRComplexObjContext context, RowMeta oldRowMeta,
                                                    HRComplexObjFieldInfo pluginFieldInfo);

    /**
     * 获取插件字段的映射函数
     * @param context 复杂对象上下文
     * @param oldRowMeta 上一个节点的结果集字段结构
     * @param pluginFieldInfo 插件字段信息
     * @return 插件字段算子function
     */
    PluginAlgoFunction getPluginFieldAlgoFunction(HRComplexObjContext context, RowMeta oldRowMeta,
                                                  HRComplexObjFieldInfo pluginFieldInfo);
}
