/*
 * Describes one page of rows from a single entity, named by entity number and alias, as a start
 * offset and a row limit. Both offset and limit are -1 until they are set. Callers step through
 * the data with createNextPartition, which begins where the current page ends, and set isMainEnd
 * when the main entity is finished. getEntityStart and getEntityLimit answer only for this
 * partition's own alias.
 */
package kd.hr.hbp.common.model.complexobj.paging;

import java.io.Serializable;

/**
 * 单表分区
 */
public class Partition implements AlgoXPagingConstants, Serializable {

    private static final long serialVersionUID = 7777744980229827315L;

    /**
     * 实体
     */
    private String entityNumber;

    /**
     * dbaas实体别名
     */
    private String entityAlias;

    /**
     * 数据起始位置
     */
    private int mainEntityStart = -1;

    /**
     * 数据最大获取数量
     */
    private int mainLimit = -1;


    /**
     * Row count for this page as filled in by a caller; it stays null until setDataCount is
     * called, so unboxing it unchecked would throw.
     */
    private Integer dataCount;

    /**
     * 是否主实体已经处理完毕
     */
    private boolean isMainEnd;

    public Partition() {

    }

    public Partition(String entityNumber,String entityAlias, int mainEntityStart, int mainLimit) {
        this.entityNumber=entityNumber;
        this.entityAlias = entityAlias;
        this.mainEntityStart = mainEntityStart;
        this.mainLimit = mainLimit;
    }

    public Integer getDataCount() {
        return dataCount;
    }

    public void setDataCount(Integer dataCount) {
        this.dataCount = dataCount;
    }

    public void setMainEntityStart(int mainEntityStart) {
        this.mainEntityStart = mainEntityStart;
    }

    public void setMainLimit(int mainLimit) {
        this.mainLimit = mainLimit;
    }

    public int getMainEntityStart() {
        return mainEntityStart;
    }

    public int getMainLimit() {
        return mainLimit;
    }

    /**
     * Returns mainEntityStart only when the given alias equals this partition's alias, otherwise
     * -1; a null entityAlias field makes this throw NullPointerException.
     */
    public int getEntityStart(String entityAlias) {
        if (this.entityAlias.equals(entityAlias)) {
            return mainEntityStart;
        }
        return -1;
    }

    public int getEntityLimit(String entityAlias) {
        if (this.entityAlias.equals(entityAlias)) {
            return mainLimit;
        }
        return -1;
    }

    public boolean isMainEnd() {
        return isMainEnd;
    }

    public void setMainEnd(boolean mainEnd) {
        isMainEnd = mainEnd;
    }
    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityAlias() { return entityAlias; }

    public void setEntityAlias(String entityAlias) { this.entityAlias = entityAlias; }

    /**
     * 创建下一个单表分区
     */
    public Partition createNextPartition(int limit) {
        // The next page starts right after this one: start 0 with limit 2000 yields a partition
        // with start 2000 and the new limit.
        return new Partition(entityNumber,entityAlias,mainEntityStart + mainLimit, limit);
    }


    /**
     * The key leaves out entityNumber, dataCount and isMainEnd, so alias a, start 0 and limit 2000
     * give a_0_2000.
     */
    public String getUniqueKey() {
        StringBuilder builder = new StringBuilder();
        builder.append(entityAlias).append("_");
        builder.append(mainEntityStart).append("_");
        builder.append(mainLimit);
        return builder.toString();
    }

    @Override
    public String toString() {
        return "Partition{" +
            "entityNumber='" + entityNumber + '\'' +
            ", entityAlias='" + entityAlias + '\'' +
            ", mainEntityStart=" + mainEntityStart +
            ", mainLimit=" + mainLimit +
            ", dataCount=" + dataCount +
            ", isMainEnd=" + isMainEnd +
            '}';
    }

}
