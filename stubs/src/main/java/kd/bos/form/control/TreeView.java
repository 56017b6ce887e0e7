// Stand-in of the host platform class kd.bos.form.control.TreeView, written from this project's callers.
package kd.bos.form.control;

import java.util.Arrays;

/** A tree control; what it is asked to do goes to the client. */
public class TreeView extends Control {

    public void expand(String nodeId) {
        sendAction("expand", nodeId);
    }

    public void queryTreeNodeChildren(String parentId, String nodeId) {
        sendAction("queryTreeNodeChildren", Arrays.asList(parentId, nodeId));
    }
}
