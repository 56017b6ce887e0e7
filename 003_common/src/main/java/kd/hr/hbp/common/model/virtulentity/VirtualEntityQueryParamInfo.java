/*
 * Describes one report query against a virtual entity. It holds the entity, selected and
 * column-dimension fields, report filters and post-filter join conditions, offset and page size,
 * result and summary-column sort maps, report id and optional batch-summary options. Collections
 * other than the selected-field list start empty, limit is 100 and start is 0. The entity,
 * selected fields, report id and summary options start null. Getters hand out the live
 * collections, so callers may add filters or sort entries in place.
 * getCurrentUserReportQueryString turns part of this state, plus the current user id, into one log
 * line.
 */
package kd.hr.hbp.common.model.virtulentity;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;

/**
 * 虚拟实体查询参数
 *
 *
 */
public class VirtualEntityQueryParamInfo implements Serializable {

    private static final long serialVersionUID = 7283025398132209562L;
    /**
     * 报表查询的虚拟实体
     */
    private VirtualEntityInfo virtualEntityInfo;

    /**
     * 字段选择列表的字段集合
     */
    private List<VirtualFieldInfo> selectedFieldInfoList;

    /**
     * 列维度的字段，用于分组汇总
     */
    private List<VirtualFieldInfo> columnDimensionList = Lists.newArrayList();

    /**
     * 报表过滤的条件
     */
    private List<QFilter> reportFilterList = Lists.newArrayList();

    /**
     * 报表过滤后连表的条件
     */
    private List<QFilter> joinOnFilterList = Lists.newArrayList();

    /**
     * 查询记录游标
     */
    private int start;

    /**
     * 结果数量条数
     */
    private int limit = 100;

    /**
     * 返回结果排序字段
     */
    private LinkedHashMap<String, String> sortFieldsMap = Maps.newLinkedHashMap();

    /**
     * 汇总柱体字段排序
     */
    private LinkedHashMap<String, String> colSortFieldsMap = Maps.newLinkedHashMap();


    /**
     * 报表的ID
     */
    private Long reportId;

    /**
     * 分批汇总查询的参数
     */
    private SummaryQueryParamInfo summaryQueryParamInfo;

    public VirtualEntityInfo getVirtualEntityInfo() {
        return virtualEntityInfo;
    }

    public void setVirtualEntityInfo(VirtualEntityInfo virtualEntityInfo) {
        this.virtualEntityInfo = virtualEntityInfo;
    }

    public List<VirtualFieldInfo> getSelectedFieldInfoList() {
        return selectedFieldInfoList;
    }

    public void setSelectedFieldInfoList(List<VirtualFieldInfo> selectedFieldInfoList) {
        this.selectedFieldInfoList = selectedFieldInfoList;
    }

    /**
     * Returns the live list, empty rather than null by default, so filters can be appended
     * directly. Passing null to the setter brings back the null case that the log builder checks
     * for.
     */
    public List<QFilter> getReportFilterList() {
        return reportFilterList;
    }

    public void setReportFilterList(List<QFilter> reportFilterList) {
        this.reportFilterList = reportFilterList;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    /**
     * Defaults to 100. Nothing here checks that limit is positive or that start is non-negative.
     */
    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    /**
     * A LinkedHashMap, so entries keep insertion order. The log string writes them in that order.
     */
    public LinkedHashMap<String, String> getSortFieldsMap() {
        return sortFieldsMap;
    }

    public void setSortFieldsMap(LinkedHashMap<String, String> sortFieldsMap) {
        this.sortFieldsMap = sortFieldsMap;
    }

    public List<VirtualFieldInfo> getColumnDimensionList() {
        return columnDimensionList;
    }

    public void setColumnDimensionList(List<VirtualFieldInfo> columnDimensionList) {
        this.columnDimensionList = columnDimensionList;
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public List<QFilter> getJoinOnFilterList() {
        return joinOnFilterList;
    }

    public void setJoinOnFilterList(List<QFilter> joinOnFilterList) {
        this.joinOnFilterList = joinOnFilterList;
    }

    /**
     * Null unless set, so code reading batch options must handle its absence.
     */
    public SummaryQueryParamInfo getSummaryQueryParamInfo() {
        return summaryQueryParamInfo;
    }

    public void setSummaryQueryParamInfo(SummaryQueryParamInfo summaryQueryParamInfo) {
        this.summaryQueryParamInfo = summaryQueryParamInfo;
    }

    public LinkedHashMap<String, String> getColSortFieldsMap() {
        return colSortFieldsMap;
    }

    public void setColSortFieldsMap(LinkedHashMap<String, String> colSortFieldsMap) {
        this.colSortFieldsMap = colSortFieldsMap;
    }

    /**
     * 获取当前查询报表的细节信息字符串，用于日志查看
     */
    public String getCurrentUserReportQueryString() {
        String uuidString = "";
        StringBuilder stringBuilder = new StringBuilder();
        // Each optional part is added only when its source is non-null, so absent pieces are left
        // out rather than printed as null.
        if(reportId != null) {
            stringBuilder.append("reportId:").append(reportId).append(";");
        }
        // Always present, and read at call time from RequestContext.get() rather than from this
        // object.
        stringBuilder.append(" userId:").append(RequestContext.get().getCurrUserId()).append(";");
        if(virtualEntityInfo != null) {
            stringBuilder.append("virtualEntityId:").append(virtualEntityInfo.getId()).append(";");
        }
        if(selectedFieldInfoList != null ) {
            stringBuilder.append(" selectedFields:");
            // Each number is followed by a comma, including the last, and then ';'. For example,
            // fields a and b give ' selectedFields:a,b,;', and an empty list gives '
            // selectedFields:;'.
            selectedFieldInfoList.forEach(virtualFieldInfo -> stringBuilder.append(virtualFieldInfo.getNumber()).append(","));
            stringBuilder.append(";");
        }
       if(columnDimensionList != null) {
            stringBuilder.append(" columnDimensionList:");
            columnDimensionList.forEach(virtualFieldInfo -> stringBuilder.append(virtualFieldInfo.getNumber()).append(","));
            stringBuilder.append(";");
        }
        if(reportFilterList != null) {
            stringBuilder.append(" reportFilterList:");
            // Filters are rendered through QFilter.toString, so this part follows that class's
            // format.
            reportFilterList.forEach(qFilter -> stringBuilder.append(qFilter.toString()).append(","));
            stringBuilder.append(";");
        }
        if(sortFieldsMap != null) {
            stringBuilder.append(" sortFieldsMap:");
            // Each entry becomes 'key,value;', for example ' sortFieldsMap:name,asc;'. Unlike the
            // lists, no extra ';' closes the map.
            sortFieldsMap.forEach((fieldNumber, sortType) -> {
                stringBuilder.append(fieldNumber).append(",");
                stringBuilder.append(sortType).append(";");
            });
        }


        // Example: with reportId 7, user 1001, entity id 5 and only default collections, the
        // result is 'reportId:7; userId:1001;virtualEntityId:5; columnDimensionList:;
        // reportFilterList:; sortFieldsMap:'. Join filters, column sorts, start, limit and summary
        // options never appear.
        return stringBuilder.toString();
    }

    @Override
    public String toString() {
        // Lists nine fields; joinOnFilterList and summaryQueryParamInfo are not included, and
        // nested objects print through their own toString.
        return "VirtualEntityQueryParamInfo{" +
                "virtualEntityInfo=" + virtualEntityInfo +
                ", selectedFieldInfoList=" + selectedFieldInfoList +
                ", columnDimensionList=" + columnDimensionList +
                ", reportFilterList=" + reportFilterList +
                ", start=" + start +
                ", limit=" + limit +
                ", sortFieldsMap=" + sortFieldsMap +
                ", colSortFieldsMap=" + colSortFieldsMap +
                ", reportId=" + reportId +
                '}';
    }
}
