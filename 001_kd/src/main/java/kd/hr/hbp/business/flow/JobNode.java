package kd.hr.hbp.business.flow;

import java.io.Serializable;
import java.util.List;

/**
 * @Description 流程树节点
 * A node of the flow tree built by FlowJobHelper. It is kept in the app cache as JSON, so it stays
 * a plain bean with a no-arg constructor.
 */
public class JobNode implements Serializable {

    private static final long serialVersionUID = 4385150307419224467L;

    /**
     * Start node 0, end node -1, otherwise the job or sub-flow id.
     */
    private Long id;

    private String name;

    /**
     * One of the FlowJobTypeEnum types.
     */
    private String nodeType;

    /**
     * entryboid of the flow row; the preceding rows refer to it.
     */
    private Long relId;

    private String entityName;

    private List<JobNode> children;

    /**
     * relIds of the preceding nodes.
     */
    private List<Long> pid;

    /**
     * Compare ids with equals: large job ids are separate Long objects, so == fails for them.
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNodeType() {
        return nodeType;
    }

    public void setNodeType(String nodeType) {
        this.nodeType = nodeType;
    }

    public Long getRelId() {
        return relId;
    }

    public void setRelId(Long relId) {
        this.relId = relId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public List<JobNode> getChildren() {
        return children;
    }

    /**
     * Null until set; a leaf may have no list at all.
     */
    public void setChildren(List<JobNode> children) {
        this.children = children;
    }

    /**
     * Holds relId values of the preceding nodes, not their id; match them against relId.
     */
    public List<Long> getPid() {
        return pid;
    }

    public void setPid(List<Long> pid) {
        this.pid = pid;
    }
}
