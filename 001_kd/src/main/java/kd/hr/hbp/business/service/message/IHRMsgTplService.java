package kd.hr.hbp.business.service.message;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.sdk.annotation.SdkPublic;

/**
 * @Description：消息消费服务接口
 */
@SdkPublic(scriptName = "公式计算配置模板抽象类插件")
public interface IHRMsgTplService {
    /**
     * 消息消费回调接口
     * @param msgDy 消息动态对象
     * @return 消费结果封装对象
     */
    public HRMServiceResult consumerSaveMsg(DynamicObject msgDy);

}
