package kd.hr.hbp.business.domain.service.newhismodel.writeback;

import java.util.Set;

import kd.hr.hbp.business.domain.model.newhismodel.writeback.HisWriteBackCurrentBo;

/**
 * 业务数据反写生效数据服务接口
 * 根据生效日期，将当前业务模型的当前版本回写到主表
 */
public interface IHisWriteBackCurrentService {


    /**
     * 根据传入业务模型、日期，将当前业务模型的当前版本回写到主表（用于底层方法，不进行业务校验，调用方需确保业务数据的合法性）
     * @param writeBackBo  业务模型、日期
     */
    void WriteBackCurrentVersion(HisWriteBackCurrentBo writeBackBo);

    /**
     * 获取所有反写不进行复制、反写的字段
     * @param entityNumber
     * @return
     */
    Set<String> getAllIgnoreKeys(String entityNumber);
}
