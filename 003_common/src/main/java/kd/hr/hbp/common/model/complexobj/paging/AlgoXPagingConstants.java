/*
 * Holds one shared paging constant, DETAIL_OPTIMIZE_COUNT, fixed at 2000.
 */
package kd.hr.hbp.common.model.complexobj.paging;

public interface AlgoXPagingConstants {
    int DETAIL_OPTIMIZE_COUNT = 2000;
}
