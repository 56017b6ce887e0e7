// Stand-in of the host platform class kd.bos.basedataref.BaseDataCheckRefrenceResult, written from this project's callers.
package kd.bos.basedataref;

public class BaseDataCheckRefrenceResult {
    private final RefenceKey refenceKey;

    public BaseDataCheckRefrenceResult(RefenceKey refenceKey) {
        this.refenceKey = refenceKey;
    }

    public boolean isRefence() {
        return refenceKey != null;
    }

    /** Where the first reference found sits; null when the row is not referenced. */
    public RefenceKey getRefenceKey() {
        return refenceKey;
    }

    public static class RefenceKey {
        private final String refEntityKey;
        private final String refTable;
        private final String refCol;

        public RefenceKey(String refEntityKey, String refTable, String refCol) {
            this.refEntityKey = refEntityKey;
            this.refTable = refTable;
            this.refCol = refCol;
        }

        public String getRefEntityKey() {
            return refEntityKey;
        }

        public String getRefTable() {
            return refTable;
        }

        public String getRefCol() {
            return refCol;
        }
    }
}
