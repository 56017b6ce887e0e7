package kd.hr.hbp.common.model.complexobj.labelandreport;

import java.io.Serializable;
import java.util.List;

/**
 * Description: a cloud in the data source tree (cloud, app, entity) offered to the designer.
 */
public class DataSourceCloudBo implements Serializable {

    private static final long serialVersionUID = 3419532418734290541L;

    private String key;             // cloud id
    private String title;           // cloud name
    /**
     * Second level of the tree; every app holds its own entities.
     */
    private List<DataSourceAppBo> children;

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
     * Null for a cloud without apps.
     */
    public List<DataSourceAppBo> getChildren() {
        return children;
    }

    /**
     * Keeps the list as given, so later changes to it show in this node.
     */
    public void setChildren(List<DataSourceAppBo> children) {
        this.children = children;
    }
}
