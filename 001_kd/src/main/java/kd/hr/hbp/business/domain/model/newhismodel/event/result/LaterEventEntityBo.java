/*
 * Pairs one entity number with the list of boIds that an event touched in it. The list stays null
 * until it is set, and it is stored and returned as held.
 */
package kd.hr.hbp.business.domain.model.newhismodel.event.result;

import java.util.List;

/**
 * The data of one entity touched by a later event.
 */
public class LaterEventEntityBo {

    private String entityNumber;

    private List<Long> boIdList;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<Long> getBoIdList() {
        return boIdList;
    }

    public void setBoIdList(List<Long> boIdList) {
        this.boIdList = boIdList;
    }
}
