// Stand-in of the host platform class kd.bos.db.tx.TXHandle, written from this project's callers.
package kd.bos.db.tx;

/** A transaction scope. Writes go straight to the database; a rollback mark is only recorded. */
public class TXHandle implements AutoCloseable {
    private final String name;
    private boolean rollback;

    TXHandle(String name) {
        this.name = name;
    }

    public void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    public String getName() {
        return name;
    }

    /**
     * Closing commits or rolls back nothing here, unlike the host, where a scope marked for
     * rollback is rolled back on close.
     */
    @Override
    public void close() {
    }
}
