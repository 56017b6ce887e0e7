// Stand-in of the host platform class kd.bos.schedule.zk.ZkConfig, written from this project's callers.
package kd.bos.schedule.zk;

public final class ZkConfig {
    private ZkConfig() {
    }

    public static int getNumOfWorkThread() {
        return Runtime.getRuntime().availableProcessors();
    }
}
