// Stand-in of the host platform class kd.bos.cache.CacheConfigInfo, written from this project's callers.
package kd.bos.cache;

public class CacheConfigInfo {
    private int timeout;
    private int maxMemSize;
    private int maxItemSize;
    private boolean timeToLive;

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getMaxMemSize() {
        return maxMemSize;
    }

    public void setMaxMemSize(int maxMemSize) {
        this.maxMemSize = maxMemSize;
    }

    public int getMaxItemSize() {
        return maxItemSize;
    }

    public void setMaxItemSize(int maxItemSize) {
        this.maxItemSize = maxItemSize;
    }

    public boolean isTimeToLive() {
        return timeToLive;
    }

    public void setTimeToLive(boolean timeToLive) {
        this.timeToLive = timeToLive;
    }
}
