package kd.hr.hbp.common.constants;

/**
 * 统计分析常量类
 */
public interface HRComplexObjConstants {

    // 查询模式-常规模式
    String QUERY_MODE_NORMAL = "1";
    // 查询模式-分组模式
    String QUERY_MODE_GROUP = "2";

    // 查询方案生成-默认
    String QUERY_SCHEME_DEF = "0";
    // 查询方案生成-KSQL表达式
    String QUERY_SCHEME_KSQL = "1";
    // 查询方案生成-AlgoX
    String QUERY_SCHEME_ALGOX = "2";

    // JOIN表策略-左连接
    String JOIN_TYPE_LEFTJOIN = "LeftJoin";
    // JOIN表策略-右连接
    String JOIN_TYPE_RIGHTJOIN = "RightJoin";
    // JOIN表策略-内连接
    String JOIN_TYPE_INNERJOIN = "InnerJoin";
    // 字段类型-普通
    String FIELD_TYPE_NORMAL = "1";
    // 字段类型-简单计算
    String FIELD_TYPE_SIMPLE_CALC = "2";
    // 字段类型-快速公式
    String FIELD_TYPE_FORMULA = "3";
    // 字段类型-插件
    String FIELD_TYPE_PLUGIN = "4";

    // 模型过滤插件字段别名前缀
    String PLUGIN_FIELD_ALIAS_PREFIX = "PLUGIN_FIELD_ALIAS_PREFIX_";
}
