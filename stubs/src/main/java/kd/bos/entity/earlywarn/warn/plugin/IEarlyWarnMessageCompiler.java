// Stand-in of the host platform class kd.bos.entity.earlywarn.warn.plugin.IEarlyWarnMessageCompiler, written from this project's callers.
package kd.bos.entity.earlywarn.warn.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.tree.TreeNode;

/** Writes the messages of an early warning. */
public interface IEarlyWarnMessageCompiler {

    String getSingleMessage(String filterEntity, List<String> fields, DynamicObject row, EarlyWarnContext context);

    String getMergeMessage(String filterEntity, List<String> fields, EarlyWarnContext context);

    TreeNode getSingleMessageFieldTree(String filterEntity);

    TreeNode getMergeMessageFieldTree(String filterEntity);
}
