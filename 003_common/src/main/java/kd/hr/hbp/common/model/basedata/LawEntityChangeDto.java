/*
 * Legal-entity change request that extends LawEntityDto with the id of the entity being changed, a
 * free-text change description and a dissolution flag.
 */
package kd.hr.hbp.common.model.basedata;

/**
 * 法人主体变更实体
 */
public class LawEntityChangeDto extends LawEntityDto {

    private static final long serialVersionUID = -7806198617116086069L;
    //法人主体ID
    private Long lawEntityId;
    //变更说明
    private String changeDesc;
    //是否解散
    private boolean cancellation;

    public String getChangeDesc() {
        return changeDesc;
    }

    public void setChangeDesc(String changeDesc) {
        this.changeDesc = changeDesc;
    }

    public Long getLawEntityId() {
        return lawEntityId;
    }

    public void setLawEntityId(Long lawEntityId) {
        this.lawEntityId = lawEntityId;
    }

    /**
     * Returns false unless setCancellation(true) was called, so a change is not marked as a
     * dissolution by default.
     */
    public boolean isCancellation() {
        return cancellation;
    }

    public void setCancellation(boolean cancellation) {
        this.cancellation = cancellation;
    }
}
