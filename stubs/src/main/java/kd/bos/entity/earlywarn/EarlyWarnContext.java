// Stand-in of the host platform class kd.bos.entity.earlywarn.EarlyWarnContext, written from this project's callers.
package kd.bos.entity.earlywarn;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/** One run of an early warning: the rows its data source found. */
public class EarlyWarnContext {

    private DynamicObjectCollection warnDataList;

    public DynamicObjectCollection getWarnDataList() {
        return warnDataList;
    }

    public void setWarnDataList(DynamicObjectCollection warnDataList) {
        this.warnDataList = warnDataList;
    }
}
