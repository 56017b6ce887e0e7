/*
 * Walks a paged query. Each nextStart call moves the start offset forward by segmentSize, and
 * hasNext compares the total row count with the end of the current page. A clone gets its own copy
 * of the extra filter list.
 */
package kd.hr.hbp.common.model.complexobj;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 分页查询信息
 */
public class QuerySegment implements Cloneable {
    private int segmentSize;
    private final long total;
    // 本次查询起始位
    private int start;

    // 扩展过滤条件
    private List<QFilter> extQFilterList;

    /**
     * total and segmentSize are both 0 here, so hasNext is false and nextStart leaves start at 0.
     */
    public QuerySegment() {
        this.total = 0;
    }

    public QuerySegment(long total, int segmentSize) {
        this.start = 0;
        this.total = total;
        this.segmentSize = segmentSize;
    }

    public int getSegmentSize() {
        return segmentSize;
    }

    public int nextStart() {
        this.start += segmentSize;
        return start;
    }

    public int getStart() {
        return start;
    }

    /**
     * For total 25 and size 10: start 0 gives 25 > 10, so true. After nextStart, start 10 gives 25
     * > 20, so true. After the next nextStart, start 20 gives 25 > 30, so false.
     */
    public boolean hasNext() {
        return total > start + segmentSize;
    }

    public List<QFilter> getExtQFilterList() {
        return extQFilterList;
    }

    public void setExtQFilterList(List<QFilter> extQFilterList) {
        this.extQFilterList = extQFilterList;
    }

    @Override
    public QuerySegment clone() throws CloneNotSupportedException {
        QuerySegment querySegment = (QuerySegment) super.clone();
        // 复制扩展过滤条件集合，避免克隆对象之间共享同一集合
        querySegment.extQFilterList = this.extQFilterList == null ? null : new ArrayList<>(this.extQFilterList);
        return querySegment;
    }
}
