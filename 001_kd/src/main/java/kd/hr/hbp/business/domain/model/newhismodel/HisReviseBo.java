/*
 * Records one revision-log entry for an entity's history data: who acted, the operation type, the
 * versions and content changed, and the business effective and expiry dates before and after. The
 * fastjson annotation on logId writes that id as a string. The four static getters return
 * localized operation-type labels. operateType is a plain String, and nothing here ties it to
 * those labels.
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.serializer.ToStringSerializer;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

public class HisReviseBo {
    //实体编码
    private String entity;
    //操作人
    private String name;
    //操作人头像url
    private String avatar;
    //操作类型：新增版本，撤销变更，版本修订，原始数据同步
    private String operateType;
    //变更版本
    private Map<String,String> changeVersion;
    //变更内容
    private String changeContent;
    //当前版本号
    private String currentVersion;
    //变更前业务生效日期
    private Date beforeBsed;
    //变更前业务失效日期
    private Date beforeBsled;
    //变更后业务生效日期
    private Date afterBsed;
    //变更后业务失效日期
    private Date afterBsled;
    /**
     * Applies to logId despite the comment lines between them. fastjson writes the Long through
     * ToStringSerializer, so the JSON holds the id as a quoted string and large ids keep all their
     * digits in clients that parse numbers as doubles.
     */
    @JSONField(serializeUsing = ToStringSerializer.class)
    //日志id
    private Long logId;
    //操作时间
    private Date operateTime;

    /**
     * Returns the map the caller set, not a copy; its keys and values are free-form strings.
     */
    public Map<String, String> getChangeVersion() {
        return changeVersion;
    }

    public void setChangeVersion(Map<String, String> changeVersion) {
        this.changeVersion = changeVersion;
    }

    /**
     * The setter for changeContent sits apart from its getter further down; both only store and
     * return the string.
     */
    public void setChangeContent(String changeContent) {
        this.changeContent = changeContent;
    }

    public String getCurrentVersion() {
        return currentVersion;
    }

    public void setCurrentVersion(String currentVersion) {
        this.currentVersion = currentVersion;
    }

    public Date getBeforeBsed() {
        return beforeBsed;
    }

    public void setBeforeBsed(Date beforeBsed) {
        this.beforeBsed = beforeBsed;
    }

    public Date getBeforeBsled() {
        return beforeBsled;
    }

    public void setBeforeBsled(Date beforeBsled) {
        this.beforeBsled = beforeBsled;
    }

    public Date getAfterBsed() {
        return afterBsed;
    }

    public void setAfterBsed(Date afterBsed) {
        this.afterBsed = afterBsed;
    }

    public Date getAfterBsled() {
        return afterBsled;
    }

    public void setAfterBsled(Date afterBsled) {
        this.afterBsled = afterBsled;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    public String getChangeContent() {
        return changeContent;
    }

    public Long getLogId() {
        return logId;
    }

    public void setLogId(Long logId) {
        this.logId = logId;
    }

    public Date getOperateTime() {
        return operateTime;
    }

    public void setOperateTime(Date operateTime) {
        this.operateTime = operateTime;
    }

    /**
     * Loads the localized label for a new version through ResManager, with the Chinese literal as
     * the default text and ReviseOperateType_0 as its key in hrmp-hbp-business.
     */
    public static String getNew_str() {
        return ResManager.loadKDString("新增版本", "ReviseOperateType_0", "hrmp-hbp-business");
    }

    /**
     * Same lookup for the cancel-change label, key ReviseOperateType_1.
     */
    public static String getCancel_str() {
        return ResManager.loadKDString("撤销变更", "ReviseOperateType_1", "hrmp-hbp-business");
    }

    /**
     * Same lookup for the version-revision label, key ReviseOperateType_2.
     */
    public static String getRevise_str() {
        return ResManager.loadKDString("版本修订", "ReviseOperateType_2", "hrmp-hbp-business");
    }

    /**
     * Same lookup for the original-data-sync label, key ReviseOperateType_3.
     */
    public static String getSync_str() {
        return ResManager.loadKDString("原始数据同步", "ReviseOperateType_3", "hrmp-hbp-business");
    }
}
