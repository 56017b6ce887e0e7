/*
 * Wraps only the virtual entity's Long id, which stays null until set; toString shows that id for
 * logging.
 */
package kd.hr.hbp.common.model.virtulentity;

import java.io.Serializable;

/**
 * The virtual entity a report queries.
 */
public class VirtualEntityInfo implements Serializable {

    private static final long serialVersionUID = 2470652861263925318L;

    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "VirtualEntityInfo{id=" + id + '}';
    }
}
