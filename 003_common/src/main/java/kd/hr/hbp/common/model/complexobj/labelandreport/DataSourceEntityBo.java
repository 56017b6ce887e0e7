package kd.hr.hbp.common.model.complexobj.labelandreport;

import java.io.Serializable;

/**
 * Description: an entity (leaf) in the data source tree.
 */
public class DataSourceEntityBo implements Serializable {

    private static final long serialVersionUID = 8160248930581763207L;

    /**
     * This is a leaf, so unlike the app and cloud nodes it has no children list.
     */
    private String key;             // entity id
    private String title;           // entity name

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
