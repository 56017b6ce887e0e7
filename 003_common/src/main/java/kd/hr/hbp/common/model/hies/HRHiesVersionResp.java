/*
 * Carries an interface call result plus a flag for whether the old version applies and an optional
 * application id. The code starts at 100000 and the timestamp holds the construction time in epoch
 * milliseconds.
 */
package kd.hr.hbp.common.model.hies;

import java.io.Serializable;
import java.util.Date;

/**
 * 接口调用结果返回
 */
public class HRHiesVersionResp implements Serializable {

    private static final long serialVersionUID = -8058408052894236873L;

    // 老版本标记
    public static String VERSION_OLD = "old";

    // 新版本标记
    public static String VERSION_NEW = "new";

    // 当前请求状态码(100000=正常)
    private int code = 100000;

    // 错误消息
    private String msg = "sucess";

    // 时间戳
    private Long timestamp = new Date().getTime();

    // 老版本标记
    private boolean oldVersionFlag;

    // 应用id
    private String appId;

    public HRHiesVersionResp(boolean oldVersionFlag) {
        this.oldVersionFlag = oldVersionFlag;
    }

    /**
     * Chains to the one-argument constructor for the flag, then stores the application id.
     */
    public HRHiesVersionResp(boolean oldVersionFlag, String appId) {
        this(oldVersionFlag);
        this.appId = appId;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public boolean isOldVersionFlag() {
        return oldVersionFlag;
    }

    public String getAppId() {
        return appId;
    }

    public boolean isSucess() {
        return this.code == 100000;
    }

    /**
     * Null or any string other than "old" gives false, since equals is called on the constant.
     */
    public boolean isOld(String version) {
        return VERSION_OLD.equals(version);
    }
}
