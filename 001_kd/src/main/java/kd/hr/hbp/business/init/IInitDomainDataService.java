/*
 * Contract for an initialization service: a validate/save/rollback cycle, status changes and a
 * handle entry point that takes the input parameters.
 */
package kd.hr.hbp.business.init;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import kd.hr.hbp.common.init.InitInParam;

public interface IInitDomainDataService {
    /**
     * 校验
     */
    void validate();

    /**
     * 保存
     */
    void save();

    void changeStatus();

    void changeSuccessStatus();

    void changeProcessingStatus();

    void changeValidatedStatus();

    /**
     * 回滚
     */
    void rollback();

    /**
     * 处理入口
     */
    void handle(InitInParam initInParam) throws InvocationTargetException, IOException;

}
