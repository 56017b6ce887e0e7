// Stand-in of the host platform class kd.bos.db.pktemptable.PKTempTables, written from this project's callers.
package kd.bos.db.pktemptable;

import java.util.concurrent.atomic.AtomicLong;

import kd.bos.db.DBRoute;

public class PKTempTables {
    private static final AtomicLong SEQ = new AtomicLong();

    public static PKTempTable createPKLong(DBRoute route) {
        return new PKTempTable("tmp_pk_" + SEQ.incrementAndGet(), route, "BIGINT");
    }

    public static PKTempTable createPKBigString(DBRoute route) {
        return new PKTempTable("tmp_pk_" + SEQ.incrementAndGet(), route, "VARCHAR");
    }
}
