/*
 * Applies SplitDateFilterTransFunction through QFilter.trans to each filter of the list returned
 * by QFilterUtil.copyQFilters, storing each returned filter back at its index.
 */
package kd.hr.hbp.business.service.complexobj.util;

import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 处理拆分日期的qFilter
 */
public class SplitDateQFilterUtil {
    /**
     * 处理拆分日期的qFilter
     */
    public static List<QFilter> resetQFilterList(List<QFilter> qFilterList) {
        // The transform sets properties and values in place, so it runs on the copy and not on
        // qFilterList.
        List<QFilter> qFilterListCopy = QFilterUtil.copyQFilters(qFilterList);
        SplitDateFilterTransFunction transFunction = new SplitDateFilterTransFunction();
        for (int i = 0; i < qFilterListCopy.size(); i++) {
            QFilter qFilter = qFilterListCopy.get(i);
            qFilter = qFilter.trans(transFunction);
            qFilterListCopy.set(i, qFilter);
        }
        return qFilterListCopy;
    }
}
