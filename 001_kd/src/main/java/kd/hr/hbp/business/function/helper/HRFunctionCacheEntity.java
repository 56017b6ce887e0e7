/*
 * Holds one cache record for a custom function registered by HRFunctionHelper: the
 * tenant-and-account-prefixed name, a hash of its expression text, and the last access time in
 * epoch milliseconds.
 */
package kd.hr.hbp.business.function.helper;

/**
 * hr预置函数缓存对象
 */
public class HRFunctionCacheEntity {
    /**
     * 自定义函数名
     */
    private String funcName;
    /**
     * 函数表达式文本的哈希值
     */
    private String funcExpSha;
    /**
     * 函数最近使用时间
     */
    private long currentTimeMillis;

    public HRFunctionCacheEntity(String funcName, String funcExpSha, long currentTimeMillis) {
        this.funcName = funcName;
        this.funcExpSha = funcExpSha;
        this.currentTimeMillis = currentTimeMillis;
    }

    public String getFuncName() {
        return funcName;
    }

    public void setFuncName(String funcName) {
        this.funcName = funcName;
    }

    public String getFuncExpSha() {
        return funcExpSha;
    }

    public void setFuncExpSha(String funcExpSha) {
        this.funcExpSha = funcExpSha;
    }

    public long getCurrentTimeMillis() {
        return currentTimeMillis;
    }

    /**
     * HRFunctionHelper calls this on each unexpired cache hit to push expiry forward. The entry
     * counts as fresh while the current time minus 1800000 is below this value.
     */
    public void setCurrentTimeMillis(long currentTimeMillis) {
        this.currentTimeMillis = currentTimeMillis;
    }
}
