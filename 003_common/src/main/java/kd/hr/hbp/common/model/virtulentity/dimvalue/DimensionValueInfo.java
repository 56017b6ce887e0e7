package kd.hr.hbp.common.model.virtulentity.dimvalue;

import java.io.Serializable;

/**
 * One value of a column dimension of a summary report built on a virtual entity.
 */
public class DimensionValueInfo implements Serializable {

    private static final long serialVersionUID = -1602874935190463721L;

    private String id;

    private String name;

    /**
     * Value used for ordering when the dimension is sorted by a referenced field; null otherwise.
     */
    private String referToOrderValue;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Can be null, so a comparator using it must place nulls explicitly.
     */
    public String getReferToOrderValue() {
        return referToOrderValue;
    }

    public void setReferToOrderValue(String referToOrderValue) {
        this.referToOrderValue = referToOrderValue;
    }

    @Override
    public String toString() {
        return "DimensionValueInfo{id='" + id + "', name='" + name + "', referToOrderValue='" + referToOrderValue
            + "'}";
    }
}
