package kd.hr.hbp.common.model.complexobj.labelandreport;

import java.io.Serializable;
import java.util.List;

/**
 * Description: an app in the data source tree, holding the entities offered from it.
 */
public class DataSourceAppBo implements Serializable {

    private static final long serialVersionUID = -7733921680561905134L;

    private String key;             // app id
    private String title;           // app name
    /**
     * Entities of this app, the leaves of the tree.
     */
    private List<DataSourceEntityBo> children;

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

    /**
     * Null for an app without entities.
     */
    public List<DataSourceEntityBo> getChildren() {
        return children;
    }

    /**
     * Keeps the list as given, so later changes to it show in this node.
     */
    public void setChildren(List<DataSourceEntityBo> children) {
        this.children = children;
    }
}
