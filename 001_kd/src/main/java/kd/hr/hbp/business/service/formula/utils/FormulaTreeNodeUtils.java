/*
 * Builds display trees from flat lists of TreeNodeItem. loadTreeNodeItemList filters the items and
 * wraps each in a TreeNode. It links children to parents through a map keyed by parent id, keeps
 * as top-level nodes only those whose parent id is not among all item ids, and then prunes hidden
 * nodes with removeNotShowTreeNodes. Two recursive helpers walk a flat list upward or downward by
 * id and parentId, and two factories create root items.
 */
package kd.hr.hbp.business.service.formula.utils;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.entity.tree.TreeNode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.formula.entity.item.Item;
import kd.hr.hbp.business.service.formula.entity.item.TreeNodeItem;
import kd.hr.hbp.business.service.formula.enums.ItemCategoryEnum;

public class FormulaTreeNodeUtils {

    private static final Log LOGGER = LogFactory.getLog(FormulaTreeNodeUtils.class);

    /**
     * 转换功能项目树为TreeNode格式
     * @param treeNodeItemList
     * @return
     */
    @SuppressWarnings("unchecked")
    public static Optional<List<TreeNode>> loadTreeNodeItemList(List<TreeNodeItem> treeNodeItemList) {
        if(CollectionUtils.isEmpty(treeNodeItemList)){
            LOGGER.warn("loadTreeNodeItemList_item_is_empty");
            return Optional.empty();
        }
        // 不需要展示的节点id，方便后续对TreeNode树进行过滤
        Set<String> notShowIds = treeNodeItemList.stream().filter(treeNodeItem -> !treeNodeItem.isShow()).map(Item::getId).collect(Collectors.toSet());
        // 所有节点集合，后续过滤需要用的
        Set<String> allIds = treeNodeItemList.stream().map(Item::getId).collect(Collectors.toSet());

        // 过滤掉uniquecode为null的项目，过滤掉不需要展示的树节点
        treeNodeItemList = treeNodeItemList.stream().filter(node->{
            return node.getUniqueCode()!=null;
        }).filter(TreeNodeItem::isShow).filter(FormulaUtils.distinctByKey(Item::getUniqueCode)).collect(Collectors.toList());
        List<TreeNode> treeNodes = Lists.newArrayListWithExpectedSize(treeNodeItemList.size());

        // 缓存parent id和 它的child nodes
        Map<String, List<TreeNode>> parentToChildNodeMap = new HashMap<>(16);
        // Iterated as Object so that convertObjToTreeNodeItem can also accept Map elements, which
        // can occur when the list was filled from JSON despite its declared type.
        for (Object item : treeNodeItemList) {
            convertObjToTreeNodeItem(item).ifPresent(nodeItem -> {
                // 获取该节点的子节点集合
                List<TreeNode> childNodeList = parentToChildNodeMap.get(nodeItem.getParentId());
                if (Objects.isNull(childNodeList)) {
                    childNodeList = new ArrayList<>(10);
                }
                TreeNode treeNode = new TreeNode(nodeItem.getParentId(), nodeItem.getId(), nodeItem.getName());
                treeNode.setIsOpened(nodeItem.isExpand());
                treeNode.setExpend(nodeItem.isExpand());
                childNodeList.add(treeNode);
                treeNodes.add(treeNode);
                // 缓存每个父节点的子节点集合
                parentToChildNodeMap.put(nodeItem.getParentId(), childNodeList);
            });
        }
        if(CollectionUtils.isEmpty(treeNodes)){
            LOGGER.warn("loadTreeNodeItemList_treeNodes_is_empty");
            return Optional.empty();
        }
        // 设置每个节点的子节点集合
        for (TreeNode treeNode : treeNodes) {
            // Done in a second pass because a parent may appear after its children in the list.
            List<TreeNode> childNodes = parentToChildNodeMap.get(treeNode.getId());
            if(!CollectionUtils.isEmpty(childNodes)){
                treeNode.addChildren(childNodes);
            }
        }
        LOGGER.info("loadTreeNodeItemList_treeNodes_size_is_{},nodeIdSet_size_is={}",treeNodes.size(),allIds.size());
        // 移除父节点在全部节点集合内的节点，只保留顶层节点
        treeNodes.removeIf(treeNode->{
            String parentid = treeNode.getParentid();
            return allIds.contains(parentid);
        });
        LOGGER.info("loadTreeNodeItemList_afterRemove_treeNodes_size_is_{}",treeNodes.size());
        return Optional.of(removeNotShowTreeNodes(treeNodes,notShowIds));
    }

    /**
     * 转为TreeNodeItem
     * @param obj
     * @return
     */
    private static Optional<TreeNodeItem> convertObjToTreeNodeItem(Object obj) {
        // Null input, and objects that are neither a Map nor a TreeNodeItem, yield an empty
        // Optional, so the caller skips them.
        if (Objects.nonNull(obj)) {
            TreeNodeItem nodeItem = null;
            // JSON格式
            if (obj instanceof Map) {
                nodeItem = FormulaUtils.convertMapToObject((Map) obj, TreeNodeItem.class);
            }
            // 实体类型
            if (obj instanceof TreeNodeItem) {
                nodeItem = (TreeNodeItem) obj;
            }
            return Optional.ofNullable(nodeItem);
        }
        return Optional.empty();
    }

    /**
     * 获取所有上级节点
     *
     * @param childItems
     * @param allItems
     * @return
     */
    public static List<TreeNodeItem> getAllParentTreeNodeItem(List<TreeNodeItem> childItems, List<TreeNodeItem> allItems) {
        // Each level looks up the parents of the current items and marks them expanded, which
        // mutates the objects in allItems. It then recurses on those parents until a level finds
        // none, so the result lists ancestors from nearest to farthest.
        Set<String> parentIds = childItems.stream().map(TreeNodeItem::getParentId).collect(Collectors.toSet());
        List<TreeNodeItem> parentItems = allItems.stream().filter(treeNodeItem ->
                Objects.nonNull(treeNodeItem.getId()) && parentIds.contains(treeNodeItem.getId())).peek(treeNodeItem ->
                treeNodeItem.setExpand(true)).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(parentItems)) {
            //递归出口
            return parentItems;
        }
        //递归上级（父）
        parentItems.addAll(getAllParentTreeNodeItem(parentItems, allItems));
        return parentItems;
    }

    /**
     * 获取所有下级节点
     *
     * @param parentItems
     * @param allItems
     * @return
     */
    public static List<TreeNodeItem> getAllChildTreeNodeItem(List<TreeNodeItem> parentItems, List<TreeNodeItem> allItems) {
        // Mirrors getAllParentTreeNodeItem downward by matching parentId against the current ids.
        // It does not change the expand flag, and the result lists descendants level by level.
        Set<String> parentIds = parentItems.stream().map(Item::getId).collect(Collectors.toSet());
        List<TreeNodeItem> childItems = allItems.stream().filter(treeNodeItem ->
                Objects.nonNull(treeNodeItem.getParentId()) && parentIds.contains(treeNodeItem.getParentId())).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(childItems)) {
            //递归出口
            return childItems;
        }
        //递归下级（子）
        childItems.addAll(getAllChildTreeNodeItem(childItems, allItems));
        return childItems;
    }

    /**
     * 函数树的根节点
     */
    public static TreeNodeItem getFunctionRootItem() {
        TreeNodeItem rootItem = new TreeNodeItem("FC", "FC", "", ItemCategoryEnum.FUNCTION.getAlias());
        // Expanded so that the tree shows the root's children on first display.
        rootItem.setExpand(true);
        return rootItem;
    }

    /**
     * 数据分级树的根节点
     */
    public static TreeNodeItem getDataGradeRootItem() {
        TreeNodeItem rootItem = new TreeNodeItem("DG", "DG", "", ItemCategoryEnum.DATA_GRADE.getAlias());
        rootItem.setExpand(true);
        return rootItem;
    }

    /**
     * 根据不展示节点id确定页面上需要展示的TreeNode节点
     * @param treeNodes
     * @param notShowIds
     * @return
     */
    public static List<TreeNode> removeNotShowTreeNodes(List<TreeNode> treeNodes,Set<String> notShowIds){
        // Removes through the iterator, so the caller's list itself shrinks. A node is dropped if
        // its own id or its parent id is hidden. Otherwise its children are pruned recursively,
        // and a null notShowIds leaves the list unchanged.
        Iterator<TreeNode> iterator = treeNodes.iterator();
        while (iterator.hasNext()) {
            TreeNode next = iterator.next();
            if(notShowIds == null){
                continue;
            }
            if(notShowIds.contains(next.getId())|| notShowIds.contains(next.getParentid())){
                iterator.remove();
            }else {
                if(next.getChildren() != null && !next.getChildren().isEmpty()){
                    List<TreeNode> newChildren = removeNotShowTreeNodes(next.getChildren(),notShowIds);
                    next.setChildren(newChildren);
                }
            }
        }
        return treeNodes;
    }
}
