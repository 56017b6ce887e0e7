// Stand-in of the host platform class kd.bos.entity.datamodel.ITreeModel, written from this project's callers.
package kd.bos.entity.datamodel;

import kd.bos.entity.tree.TreeNode;

/** The tree of a tree list: its root node and the node the user is on. */
public interface ITreeModel {

    TreeNode getRoot();

    Object getCurrentNodeId();
}
