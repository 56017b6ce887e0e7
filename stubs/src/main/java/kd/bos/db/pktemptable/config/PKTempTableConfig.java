// Stand-in of the host platform class kd.bos.db.pktemptable.config.PKTempTableConfig, written from this project's callers.
package kd.bos.db.pktemptable.config;

public class PKTempTableConfig {
    public static int getBigStringLength() {
        return 36;
    }
}
