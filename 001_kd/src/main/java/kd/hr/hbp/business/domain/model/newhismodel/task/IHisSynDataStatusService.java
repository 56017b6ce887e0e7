package kd.hr.hbp.business.domain.model.newhismodel.task;

import java.util.List;

/**
 * description: 同步各业务模型数据状态服务
 */
public interface IHisSynDataStatusService {
    /**
     * 同步数据状态前置处理
     */
    void beforeSyn(List<String> entityNumberList);

    /**
     * 同步数据状态
     */
    void syn(List<String> entityNumberList);

    /**
     * 同步数据状态
     */
    default void synByBo(HisSyncStatusParamBo hisSyncStatusParamBo) {

    }

    /**
     * 同步数据状态后置处理
     */
    void afterSyn(List<String> entityNumberList);
}
