/*
 * Serializable description of a flow chart: the ids and display names of its start and end nodes,
 * an adjacency map from each node id to the ids of the nodes that follow it, and a string-keyed
 * map of per-node details. The two end names default to localized text loaded when an instance is
 * built, and both maps start empty. The map getters return the held map itself and the setters
 * store the given reference, so a caller can fill the maps in place or replace them whole.
 */
package kd.hr.hbp.business.flow.chart;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * @Description 流程图VO
 */
public class FlowChartVo implements Serializable {

    /**
     * Keep this value fixed so serialized charts stay compatible with this class.
     */
    private static final long serialVersionUID = -5978880816070873789L;

    private String startNodeId;

    private String endNodeId;

    /**
     * Loaded through ResManager from the business resource bundle at construction; a later setter
     * call overrides it, and the end name below works the same way.
     */
    private String startNodeName = ResManager.loadKDString("流程开始", "FlowChartVo_0", "hrmp-hbp-business", new Object[0]);

    private String endNodeName = ResManager.loadKDString("流程结束", "FlowChartVo_1", "hrmp-hbp-business", new Object[0]);

    /**
     * 数据结构为 key为节点ID，value为下一节点ID。
     *
     * <pre>
     *     {
     *          nodeId1: [nodeId2, nodeId3],
     *          nodeId2: [nodeId4],
     *          nodeId3: [nodeId4],
     *     }
     * </pre>
     */
    private Map<String, List<String>> nodeIdToNextIdMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * Holds the NodeInfo entries for the chart's nodes; it starts empty and sized for about 16
     * entries, like the adjacency map.
     */
    private Map<String, NodeInfo> nodeInfoMap = Maps.newHashMapWithExpectedSize(16);

    public String getStartNodeId() {
        return startNodeId;
    }

    public void setStartNodeId(String startNodeId) {
        this.startNodeId = startNodeId;
    }

    public String getEndNodeId() {
        return endNodeId;
    }

    public void setEndNodeId(String endNodeId) {
        this.endNodeId = endNodeId;
    }

    public String getStartNodeName() {
        return startNodeName;
    }

    public void setStartNodeName(String startNodeName) {
        this.startNodeName = startNodeName;
    }

    public String getEndNodeName() {
        return endNodeName;
    }

    public void setEndNodeName(String endNodeName) {
        this.endNodeName = endNodeName;
    }

    public void setNodeIdToNextIdMap(Map<String, List<String>> nodeIdToNextIdMap) {
        this.nodeIdToNextIdMap = nodeIdToNextIdMap;
    }

    public void setNodeInfoMap(Map<String, NodeInfo> nodeInfoMap) {
        this.nodeInfoMap = nodeInfoMap;
    }

    public Map<String, List<String>> getNodeIdToNextIdMap() {
        return nodeIdToNextIdMap;
    }

    public Map<String, NodeInfo> getNodeInfoMap() {
        return nodeInfoMap;
    }

}
