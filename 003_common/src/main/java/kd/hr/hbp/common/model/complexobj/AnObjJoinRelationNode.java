/*
 * Tree node for an object join relation: each node holds an entity number, alias, long alias and
 * dotted long number, a selected flag and its child nodes. addChild creates the children list
 * lazily. getUnSelectedChildren and getUnSelectedChildSize walk all descendants depth-first,
 * counting the nodes whose flag is false and appending them to a list kept on the node, so the two
 * methods share and rebuild that state.
 */
package kd.hr.hbp.common.model.complexobj;

import java.util.ArrayList;
import java.util.List;

import kd.bos.util.CollectionUtils;

public class AnObjJoinRelationNode {
    private String entityNumber;
    private String entityAlias;
    private String longEntityAlias;
    //e.g:1,1.1,
    private String longNumber;

    /**
     * Null until addChild or setChildren runs, so readers of getChildren must handle null.
     */
    private List<AnObjJoinRelationNode> children;

    private boolean selected;

    /**
     * Reused by every traversal, and getUnSelectedChildren returns this same instance, so a later
     * call to either method changes a list a caller still holds.
     */
    private List<AnObjJoinRelationNode> unSelectedChildren = new ArrayList<>(10);

    public AnObjJoinRelationNode() {
    }

    public List<AnObjJoinRelationNode> getChildren() {
        return children;
    }

    public void setChildren(List<AnObjJoinRelationNode> children) {
        this.children = children;
    }

    public void addChild(AnObjJoinRelationNode node) {
        // Also true for an empty list given to setChildren, which is then replaced, so that
        // caller's list never receives the child.
        if (CollectionUtils.isEmpty(children)) {
            children = new ArrayList<>(10);
        }
        children.add(node);
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityAlias() {
        return entityAlias;
    }

    public void setEntityAlias(String entityAlias) {
        this.entityAlias = entityAlias;
    }

    public String getLongEntityAlias() {
        return longEntityAlias;
    }

    public void setLongEntityAlias(String longEntityAlias) {
        this.longEntityAlias = longEntityAlias;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public List<AnObjJoinRelationNode> getUnSelectedChildren() {
        // Cleared first because the traversal only appends; without it, earlier results would stay
        // in the list as duplicates.
        unSelectedChildren.clear();
        getUnSelectedChildSize();
        return unSelectedChildren;
    }

    /**
     * Counts descendants only, never this node, and appends to unSelectedChildren without clearing
     * it. Example: A (selected) and B (unselected) are children, and A has an unselected child C;
     * the walk visits A, C, B, returns 2 and appends C then B.
     */
    public int getUnSelectedChildSize() {
        int size = 0;
        if (CollectionUtils.isNotEmpty(this.children)) {
            for (AnObjJoinRelationNode node : this.children) {
                size += getUnSelectedChildSize(node);
            }
        }
        return size;
    }

    /**
     * A selected node is not counted itself, but its descendants are still visited, so unselected
     * nodes under a selected parent are still collected.
     */
    private int getUnSelectedChildSize(AnObjJoinRelationNode node) {
        int size = 0;
        if (!node.isSelected()) {
            size++;
            unSelectedChildren.add(node);
        }
        if (CollectionUtils.isNotEmpty(node.getChildren())) {
            for (AnObjJoinRelationNode n : node.getChildren()) {
                size += getUnSelectedChildSize(n);
            }
        }
        return size;
    }

}
