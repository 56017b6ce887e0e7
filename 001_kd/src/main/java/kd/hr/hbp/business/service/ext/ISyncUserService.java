package kd.hr.hbp.business.service.ext;

import kd.hr.hbp.common.ext.SyncParamModel;

/**
 * 更新人员同步参数
 *
 */
public interface ISyncUserService {

    /**
     * 整理人员同步参数, 并发送消息
     * @param param 同步所需参数
     */
    void updateSyncUserParam(SyncParamModel param);
}
