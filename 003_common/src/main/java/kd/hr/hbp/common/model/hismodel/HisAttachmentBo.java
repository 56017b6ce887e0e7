package kd.hr.hbp.common.model.hismodel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The attachments of one attachment panel of one history record.
 */
public class HisAttachmentBo implements Serializable {

    private static final long serialVersionUID = -4405012357215367339L;

    /**
     * Id of the record the attachments belong to.
     */
    private Long id;

    private String entityNumber;

    /**
     * Key of the attachment panel.
     */
    private String attachKey;

    /**
     * One map per attachment (uid, name, url, ...). Callers add to this list, so it stays mutable.
     */
    private List<Map<String, Object>> attachments = new ArrayList<>();

    /**
     * True when the attachments are to be removed from the record.
     */
    private boolean remove;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getAttachKey() {
        return attachKey;
    }

    public void setAttachKey(String attachKey) {
        this.attachKey = attachKey;
    }

    /**
     * Returns the live list, not a copy, so adding to it changes this object.
     */
    public List<Map<String, Object>> getAttachments() {
        return attachments;
    }

    /**
     * Replaces the list. Passing null makes later adds through getAttachments throw
     * NullPointerException.
     */
    public void setAttachments(List<Map<String, Object>> attachments) {
        this.attachments = attachments;
    }

    public boolean isRemove() {
        return remove;
    }

    public void setRemove(boolean remove) {
        this.remove = remove;
    }

    @Override
    public String toString() {
        return "HisAttachmentBo{id=" + id + ", entityNumber='" + entityNumber + "', attachKey='" + attachKey
            + "', attachments=" + attachments + ", remove=" + remove + '}';
    }
}
