/*
 * Holds a dimension value id and a subordinate flag as a mutable, serializable value object. Both
 * fields feed equals, hashCode and toString. Changing either field after the object is placed in a
 * hash-based collection therefore leaves it filed under its old hash.
 */
package kd.hr.hbp.common.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * A permitted dimension value and whether its subordinates are included, the dimension
 * counterpart of OrgSubInfo. Equal when id and flag are equal, so it can live in a Set.
 */
public class DimValueSubInfo implements Serializable {

    private static final long serialVersionUID = 3962815407368252190L;

    private String dimValueId;

    private boolean containsSub;

    /**
     * This constructor leaves the id null and the flag false until the setters fill them.
     */
    public DimValueSubInfo() {
        super();
    }

    public DimValueSubInfo(String dimValueId, boolean containsSub) {
        this.dimValueId = dimValueId;
        this.containsSub = containsSub;
    }

    public String getDimValueId() {
        return dimValueId;
    }

    public void setDimValueId(String dimValueId) {
        this.dimValueId = dimValueId;
    }

    public boolean isContainsSub() {
        return containsSub;
    }

    public void setContainsSub(boolean containsSub) {
        this.containsSub = containsSub;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DimValueSubInfo)) {
            return false;
        }
        DimValueSubInfo that = (DimValueSubInfo) o;
        // Objects.equals makes a null id equal only to another null id, while the same id with
        // different flags gives two distinct elements.
        return containsSub == that.containsSub && Objects.equals(dimValueId, that.dimValueId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dimValueId, containsSub);
    }

    @Override
    public String toString() {
        return "DimValueSubInfo{dimValueId=" + dimValueId + ", containsSub=" + containsSub + '}';
    }
}
