package kd.hr.hbp.business.service.complexobj.algox.optimization;

/**
 * 规则接口
 */
public interface Rule<T> {

    /**
     * 执行规则
     * @return 是否命中
     */
    boolean execute();

    /**
     * 执行规则
     * @param param 参数
     * @return 是否命中
     */
    boolean executeWithParam(T param);
}
