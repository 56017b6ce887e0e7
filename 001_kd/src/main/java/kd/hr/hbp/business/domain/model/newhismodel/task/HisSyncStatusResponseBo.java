/*
 * Serializable wrapper for a status-sync response that holds one HisSyncStatusEntityDataBo per
 * entity. Its list elements are Serializable, which lets the whole response serialize.
 */
package kd.hr.hbp.business.domain.model.newhismodel.task;

import java.io.Serializable;
import java.util.List;

/**
 * 状态同步调用实体响应结果类
 */
public class HisSyncStatusResponseBo implements Serializable {
    /**
     * 序列化ID
     */
    private static final long serialVersionUID = 8919734641685915123L;

    /**
     * 接口响应内容
     */
    private List<HisSyncStatusEntityDataBo> hisSyncStatusEntityDataBoList;

    /**
     * Returns null when no list was set, which callers must tell apart from an empty list.
     */
    public List<HisSyncStatusEntityDataBo> getHisSyncStatusEntityDataBoList() {
        return hisSyncStatusEntityDataBoList;
    }

    public void setHisSyncStatusEntityDataBoList(List<HisSyncStatusEntityDataBo> hisSyncStatusEntityDataBoList) {
        this.hisSyncStatusEntityDataBoList = hisSyncStatusEntityDataBoList;
    }
}
