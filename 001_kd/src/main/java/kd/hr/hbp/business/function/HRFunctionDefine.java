package kd.hr.hbp.business.function;

/**
 * The metadata each formula function exposes for display, namely name, format, parameters, example
 * and group, alongside its UDFunction behaviour.
 */
public interface HRFunctionDefine {

    /**
     * 获取函数名
     *
     * @return 函数名
     */
    String getName();

    /**
     * 函数展示名
     *
     * @return 函数展示名
     */
    String getDisplayName();

    /**
     * 函数描述
     *
     * @return
     */
    String getDescription();

    /**
     * 格式
     *
     * @return
     */
    String getFormat();

    /**
     * 参数描述
     *
     * @return
     */
    String getParamDesc();

    /**
     * 例子
     *
     * @return
     */
    String getExample();

    /**
     * 分组信息常量
     *
     * @return
     */
    FunctionGroupEnum getFunctionGroup();


}
