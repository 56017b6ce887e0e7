// Stand-in of the host platform class kd.bos.entity.list.QueryResult, written from this project's callers.
package kd.bos.entity.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/** The last page a list read, with its counts. */
public class QueryResult {

    private DynamicObjectCollection collection;
    private int dataCount;
    private int billDataCount;

    public DynamicObjectCollection getCollection() {
        return collection;
    }

    public void setCollection(DynamicObjectCollection collection) {
        this.collection = collection;
    }

    public int getDataCount() {
        return dataCount;
    }

    public void setDataCount(int dataCount) {
        this.dataCount = dataCount;
    }

    public int getBillDataCount() {
        return billDataCount;
    }

    public void setBillDataCount(int billDataCount) {
        this.billDataCount = billDataCount;
    }
}
