package kd.hr.hbp.business.service.warn;

import java.util.List;

/**
 * 获取预警方案对应场景的人员处理的服务接口
 */
public interface IEarlyWarnReceiverService {

    /**
     * 根据预警方案和场景获取到接收人的服务
     * @param context 预警推送上下文
     * @return 接收人ID列表
     */
    List<Long> getReceiverIds(EarlyWarnContextApi context);
}
