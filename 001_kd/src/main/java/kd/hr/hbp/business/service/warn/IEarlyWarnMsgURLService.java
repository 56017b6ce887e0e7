package kd.hr.hbp.business.service.warn;

/**
 * 获得自定义预警消息跳转地址
 * 
 */
public interface IEarlyWarnMsgURLService {
    /**
     * <p>处理方法</p>
     *
     * @param context 预警推送上下文
     * @return kd.hr.hbp.business.service.warn.EarlyWarnMsgInfo
     */
    EarlyWarnMsgInfo getEarlyWarnMsgInfo(EarlyWarnContextApi context);
}
