/*
 * Holds one join between entity A and entity B (entity number, alias and join property for each
 * side) and turns it into either a single condition row or a complete join relation. The swop flag
 * controls which side comes first, and genJoinConditionRow and genJoinRelation both read it.
 * getInstance fills the six join fields and leaves swop false. baseDataPrex and hostEntity are
 * only carried through setters; neither generator reads them.
 */
package kd.hr.hbp.business.service.complexobj.model;

import java.util.ArrayList;
import java.util.List;

import kd.hr.hbp.common.model.complexobj.HRComplexObjConditionRow;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;

public class JoinConditionRowItem {

    /**
     * A实体编号
     */
    private String entityANum;
    /**
     * A实体别名
     */
    private String entityAlias;
    /**
     * 进行join的字段（A实体别名）
     */
    private String joinPropA;
    /**
     * B实体编号
     */
    private String entityBNum;
    /**
     * B实体别名
     */
    private String entityBAlias;
    /**
     * 进行join的字段（B实体别名）
     */
    private String joinPropB;
    /**
     * 基础资料属性前缀
     */
    private String baseDataPrex;

    /**
     * Carried for callers; neither generator method reads it.
     */
    private String hostEntity;

    /**
     * join条件中，A和B实体是否需要交换，true时以B实体在前生成join条件
     */
    private boolean swop;


    /**
     * Leaves swop false and baseDataPrex and hostEntity null, so the A-first order applies unless
     * setSwop(true) is called after construction.
     */
    public static JoinConditionRowItem getInstance(String entityANum, String entityAlias, String joinPropA, String entityBNum,
                                                   String entityBAlias, String joinPropB) {
        JoinConditionRowItem rowItem = new JoinConditionRowItem();
        rowItem.setEntityANum(entityANum);
        rowItem.setEntityAlias(entityAlias);
        rowItem.setJoinPropA(joinPropA);
        rowItem.setEntityBNum(entityBNum);
        rowItem.setEntityBAlias(entityBAlias);
        rowItem.setJoinPropB(joinPropB);
        return rowItem;
    }

    /**
     * Picks the operand order from swop, and the third argument is always true. Example: joinPropA
     * "a.id" and joinPropB "b.pid" give ("a.id", "b.pid", true) when swop is false, and ("b.pid",
     * "a.id", true) when it is true.
     */
    public HRComplexObjConditionRow genJoinConditionRow(){
        if (this.isSwop()) {
            return new HRComplexObjConditionRow(this.getJoinPropB(), this.getJoinPropA(), true);
        }
        return new HRComplexObjConditionRow(this.getJoinPropA(), this.getJoinPropB(), true);
    }

    public HRComplexObjJoinRelation genJoinRelation() {
        // The list only ever receives one row; 10 is just the initial capacity.
        List<HRComplexObjConditionRow> secondConditionRows = new ArrayList<>(10);
        // When swapped, entity B's number and alias fill the first pair of constructor slots and
        // A's fill the second. This matches the swapped condition row, so both sides of the
        // relation and its condition follow the same order.
        if (this.isSwop()) {
            secondConditionRows.add(new HRComplexObjConditionRow(this.getJoinPropB(), this.getJoinPropA(), true));
            return new HRComplexObjJoinRelation(this.getEntityBNum(), this.getEntityBAlias(), this.getEntityANum(),
                    this.getEntityAlias(),
                    secondConditionRows);
        }
        // This is the same row genJoinConditionRow builds when swop is false.
        secondConditionRows.add(new HRComplexObjConditionRow(this.getJoinPropA(), this.getJoinPropB(), true));
        return new HRComplexObjJoinRelation(this.getEntityANum(), this.getEntityAlias(), this.getEntityBNum(),
                this.getEntityBAlias(), secondConditionRows);
    }

    public boolean isSwop() {
        return swop;
    }

    public void setSwop(boolean swop) {
        this.swop = swop;
    }

    public String getEntityANum() {
        return entityANum;
    }

    public void setEntityANum(String entityANum) {
        this.entityANum = entityANum;
    }

    public String getEntityAlias() {
        return entityAlias;
    }

    public void setEntityAlias(String entityAlias) {
        this.entityAlias = entityAlias;
    }

    public String getJoinPropA() {
        return joinPropA;
    }

    public void setJoinPropA(String joinPropA) {
        this.joinPropA = joinPropA;
    }

    public String getEntityBNum() {
        return entityBNum;
    }

    public void setEntityBNum(String entityBNum) {
        this.entityBNum = entityBNum;
    }

    public String getEntityBAlias() {
        return entityBAlias;
    }

    public void setEntityBAlias(String entityBAlias) {
        this.entityBAlias = entityBAlias;
    }

    public String getJoinPropB() {
        return joinPropB;
    }

    public void setJoinPropB(String joinPropB) {
        this.joinPropB = joinPropB;
    }

    public String getBaseDataPrex() {
        return baseDataPrex;
    }

    public void setBaseDataPrex(String baseDataPrex) {
        this.baseDataPrex = baseDataPrex;
    }

    public String getHostEntity() {
        return hostEntity;
    }

    public void setHostEntity(String hostEntity) {
        this.hostEntity = hostEntity;
    }
}
