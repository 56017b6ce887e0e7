/*
 * Result bean for a common processing service. It holds outcome messages keyed by row id, an
 * overall success flag and header message, a set of ids to act on afterwards, and an extend map.
 * Callers chain addSuccessMsg, addErrorMsg and addExtendInfo on an instance from getInstance, then
 * read copies through getData and getExtendMap.
 */
package kd.hr.hbp.common.init;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 公共处理服务出参
 */
public class InitOutParam {

    /**
     * 任务ID
     */
    private Long execTaskId;

    /**
     * 处理批次号
     */
    private Long batchNumber;

    /**
     * 返回数据ID对应信息
     */
    private Map<Long, InitOutMessage> data = new HashMap<>();

    /**
     * 处理结果是否成功
     */
    private boolean success = true;
    /**
     * 返回表头提示消息
     */
    private String msg;

    /**
     * 处理完成后需要的操作ID集合
     */
    private Set<Long> handleIdSet = new HashSet<>();

    /**
     * 扩展对象
     */
    private Map<String, Object> extend = new HashMap<>();

    private InitOutMessage getOutMessage(Long id) {
        // compute either keeps the existing message or stores a fresh one, so a second call for
        // the same id updates the same entry. A null id works as an ordinary HashMap key.
        return data.compute(id, (key, value) -> value == null ? new InitOutMessage() : value);
    }

    /**
     * 添加处理成功消息
     */
    public InitOutParam addSuccessMsg(Long midTableId, String pk, String msg) {
        InitOutMessage message = getOutMessage(midTableId);
        message.setSuccess(Boolean.TRUE);
        message.setMessage(msg);
        message.setPrimaryKey(pk);
        data.put(midTableId, message);
        return this;
    }

    /**
     * 添加处理失败消息
     */
    public InitOutParam addErrorMsg(Long midTableId, String msg) {
        // Unlike addSuccessMsg, this leaves in place any primary key from an earlier success call
        // on the same id, so an entry can read failed yet still hold a key.
        InitOutMessage message = getOutMessage(midTableId);
        message.setSuccess(Boolean.FALSE);
        message.setMessage(msg);
        return this;
    }

    public InitOutParam addExtendInfo(String key, Object value) {
        this.extend.put(key, value);
        return this;
    }

    public Map<Long, InitOutMessage> getData() {
        // getData and getExtendMap hand out shallow copies, so adding keys to the result leaves
        // this object unchanged. getExtend and getHandleIdSet return the live containers.
        return new HashMap<>(this.data);
    }

    public Map<String, Object> getExtendMap() {
        return new HashMap<>(this.extend);
    }

    public static InitOutParam getInstance() {
        return new InitOutParam();
    }

    public Set<Long> getHandleIdSet() {
        return handleIdSet;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public boolean isSuccess() {
        return success;
    }

    public Long getExecTaskId() {
        return execTaskId;
    }

    public Long getBatchNumber() {
        return batchNumber;
    }

    public Map<String, Object> getExtend() {
        return this.extend;
    }

    public void setExecTaskId(Long execTaskId) {
        this.execTaskId = execTaskId;
    }

    public void setBatchNumber(Long batchNumber) {
        this.batchNumber = batchNumber;
    }

    public void setData(Map<Long, InitOutMessage> data) {
        this.data = data;
    }

    public void setHandleIdSet(Set<Long> handleIdSet) {
        this.handleIdSet = handleIdSet;
    }

    public void setExtend(Map<String, Object> extend) {
        this.extend = extend;
    }

}
