/*
 * Helpers for org-structure trees, where each structure has a long number made of segment codes
 * joined by "!". The long-number helpers find a shared prefix or extract descendant segment codes
 * from a list of long numbers. getSubStructNumbers, getMultiLayerSubStructNumber and the history
 * variant all feed into one private extractor that limits depth by a layer count. The history
 * variant first loads the long numbers with two queries. Other helpers assemble TreeNode
 * hierarchies from flat lists, expand a node's ancestors, and sort collections by property names.
 * The remaining helpers append SQL fragments, and the caller must add parameter values in the same
 * order as the "?" placeholders. The class holds no state apart from its logger.
 */
package kd.hr.hbp.business.servicehelper.org.util;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.org.TreeTemplateHelper;
import kd.hr.hbp.common.constants.org.OrgTreeSearchParam;
import kd.hr.hbp.common.constants.org.TreeTemplateConstants;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.compress.utils.Lists;

/**
 * 树工具类
 *
 */
public class OrgTreeUtils {

    private static final Log LOGGER = LogFactory.getLog(OrgTreeUtils.class);

    /**
     * 从结构长编码集合中获取共同长编码前缀
     *
     * @param structLongNumbers 结构长编码集合
     * @return 共同编码前缀，不存在时返回null
     */
    public static String getCommonPrefixStructLongNumber(List<String> structLongNumbers) {
        if (CollectionUtils.isEmpty(structLongNumbers)) {
            return null;
        }
        // 获取最小长编码结构
        String commonPrefix = "";
        // Starting from the lexicographically smallest entry gives a candidate that is then
        // shortened one segment at a time.
        Optional<String> first = structLongNumbers.stream().min(String::compareTo);
        if (first.isPresent()) {
            commonPrefix = first.get();
        }
        for (String structLongNumber : structLongNumbers) {
            // The candidate is trimmed at its last "!" until this entry starts with it. For
            // example, ["1!2!3", "1!2!5"] starts from "1!2!3" and is cut to "1!2" for the second
            // entry, so the result has no trailing separator. Once a prefix fits one entry it is
            // only ever shortened, so earlier entries still match it.
            while (!structLongNumber.startsWith(commonPrefix)) {
                int lastIndex = commonPrefix.lastIndexOf("!");
                if (lastIndex == -1) {
                    // The candidate has no separator left but still does not fit an entry, meaning
                    // the entries share no leading segment.
                    return null;
                }
                commonPrefix = commonPrefix.substring(0, lastIndex);
            }
        }
        return commonPrefix;
    }


    /**
     * 获取当前结构下的直系下级结构
     *
     * @param currentStructLongNumber 当前组织结构长编码
     * @param allStructLongNumbers    全部环境下的组织结构长编码
     * @param includeOwn              是否包含自己
     * @return List(String) 后代组织结构长编码
     */
    public static List<String> getSubStructNumbers(String currentStructLongNumber, List<String> allStructLongNumbers, boolean includeOwn) {
        if (StringUtils.isBlank(currentStructLongNumber) || CollectionUtils.isEmpty(allStructLongNumbers)) {
            return Lists.newArrayList();
        }
        // A layer count of 1 limits the extraction to the codes directly below the current
        // structure.
        return getMultiLayerSubStructNumber(currentStructLongNumber, allStructLongNumbers, includeOwn, 1);
    }


    /**
     * 获取当前结构下多层次下级结构(层级最多到第几级)
     *
     * @param currentStructLongNumber 当前组织结构长编码
     * @param allStructLongNumbers          全部状态下的组织结构长编码
     * @param includeOwn              是否包含自己
     * @param layerCount              获取层数：1为获取直系下级，2为孙级层数，为空或非正数时按1处理
     * @return List(String) 后代组织结构长编码
     */

    public static List<String> getMultiLayerSubStructNumber(String currentStructLongNumber, List<String> allStructLongNumbers, boolean includeOwn, Integer layerCount) {
        LOGGER.info("getMultiLayerSubStructNumber,currentStructLongNumber={},structLongNumbers.size={},layerCount={}", currentStructLongNumber, allStructLongNumbers.size(), layerCount);
        // 获取下级组织结构集合
        Set<String> allSubStructNumberSet = getSubStructNumberSetByPermAndLayer(currentStructLongNumber, includeOwn, layerCount, allStructLongNumbers);
        // The codes come from a HashSet, so the order of the returned list does not follow the
        // input list.
        Set<String> subStructNumberSet = allSubStructNumberSet;
        LOGGER.info("getMultiLayerSubStructNumber,subStructNumberSet.size={}", subStructNumberSet == null ? 0 : subStructNumberSet.size());
        return new ArrayList<>(subStructNumberSet);
    }


    /**
     * 查询下级结构，已知下级权限和层级获取（仅供历史）
     *
     * @param currentStructLongNumber 当前组织结构长编码
     * @param permissionModel         组织以及下级权限模型
     * @param includeOwn              是否包含自己
     * @param layerCount              层级
     * @param entityName              结构实体名
     * @param orgTreeFilter           组织树过滤条件
     * @return 下级结构
     */
    public static List<String> getMultiLayerSubStructNumberForHis(String currentStructLongNumber, final AuthorizedOrgResultWithSub permissionModel, boolean includeOwn, Integer layerCount, String entityName, QFilter orgTreeFilter) {
        LOGGER.info(String.format("OrgTreeUtils.getMultiLayerSubStructNumberForHis currentStructLongNumber=%s", currentStructLongNumber));
        // 组织以及下级范围权限过滤器
        QFilter structLongNumberAndSubFilter = TreeTemplateHelper.getOrgAndSubInPermFilter(permissionModel, "adminorg.boid");
        // 指定实体对应的帮助类
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        // The first query collects the boids of orgs inside the caller's permission scope (the org
        // and its subordinates). The second query then restricts the long numbers to those boids
        // and to orgTreeFilter.
        DynamicObjectCollection dynObjColl = serviceHelper.queryOriginalCollection("adminorg.boid", new QFilter[]{structLongNumberAndSubFilter});
        // 获取行政组织集合
        Set<Long> adminOrgBoIdSet = dynObjColl.stream().map(dynObj -> dynObj.getLong("adminorg.boid")).collect(Collectors.toSet());

        // 查询结构长编码
        DynamicObjectCollection structLongNumberDynObjColl = serviceHelper.queryOriginalCollection("structlongnumber", new QFilter[]{
                orgTreeFilter,
                new QFilter("adminorg.boid", "in", adminOrgBoIdSet)
        });
        // 当前环境下结构长编码集合
        List<String> structLongNumbers = structLongNumberDynObjColl.stream().map(dyn -> dyn.getString("structlongnumber")).collect(Collectors.toList());
        // 获取下级结构集合
        Set<String> subStructNumberSet = getSubStructNumberSetByPermAndLayer(currentStructLongNumber, includeOwn, layerCount, structLongNumbers);
        return new ArrayList<>(subStructNumberSet);
    }


    /**
     * 查询下级结构，已知下级权限和层级获取
     *
     * @param currentStructLongNumber 当前组织结构长编码
     * @param includeOwn              是否包含自身
     * @param layerCount              层级
     * @param structLongNumbers       组织长编码集合
     * @return 下级组织结构集合
     */
    private static Set<String> getSubStructNumberSetByPermAndLayer(String
                                                                           currentStructLongNumber, boolean includeOwn, Integer layerCount, List<String> structLongNumbers) {
        // Every result is a single segment code, not a full long number. With L standing for
        // TreeTemplateConstants.LONG_NUMBER_AND_SPLIT_LENGTH, an entry at least layerLength long
        // contributes the characters between the separator after the current number and
        // layerLength. An entry shorter than that contributes its whole remainder. The set removes
        // codes that repeat across entries.
        LOGGER.info("getSubStructNumberSetByPermAndLayer,currentStructLongNumber={},structLongNumbers.size={},layerCount={}", currentStructLongNumber, structLongNumbers.size(), layerCount);
        // 下级结构集合
        Set<String> subStructNumberSet = new HashSet<>(structLongNumbers.size());
        // A null, zero or negative layer count is treated as 1.
        layerCount = (layerCount == null || layerCount <= 0) ? 1 : layerCount;
        for (String structLongNumber : structLongNumbers) {
            // 普通包含关系  以及非自己本身
            if (!(structLongNumber.startsWith(currentStructLongNumber) && !structLongNumber.equals(currentStructLongNumber))) {
                continue;
            }
            int length = currentStructLongNumber.length();
            // 比当前结构长度小、等的部分不要
            if (structLongNumber.length() <= length) {
                continue;
            }
            // 例如1!5!， 最后得到5 + !，因此需要排除
            int lastIndexOf = structLongNumber.lastIndexOf("!");
            if (structLongNumber.length() == lastIndexOf + 1) {
                continue;
            }
            // 层数的层级间隔
            int layerLength = layerCount * TreeTemplateConstants.LONG_NUMBER_AND_SPLIT_LENGTH + length;
            // 最短长度，是否当前组织最短+层级间隔长度
            if (structLongNumber.length() < layerLength) {
                // 未达到指定层级长度时，取当前结构之后的全部编码
                String allSubStructNumber = structLongNumber.substring(length + 1);
                // A remainder shorter than L is added as a single code without splitting. A longer
                // remainder may hold several segments and is split on "!".
                if (allSubStructNumber.length() >= TreeTemplateConstants.LONG_NUMBER_AND_SPLIT_LENGTH) {
                    subStructNumberSet.addAll(Arrays.asList(allSubStructNumber.split("!")));
                } else {
                    subStructNumberSet.add(structLongNumber.substring(length + 1));
                }
                continue;
            }
            if (layerCount > 1) {
                // 层数大于1时，取指定层级内的全部编码
                String substring = structLongNumber.substring(length + 1, layerLength);
                subStructNumberSet.addAll(Arrays.asList(substring.split("!")));
            } else {
                // With one layer, only the L - 1 characters right after the separator are kept,
                // meaning just the first code below the current structure.
                subStructNumberSet.add(structLongNumber.substring(length + 1, length + TreeTemplateConstants.LONG_NUMBER_AND_SPLIT_LENGTH));
            }
        }
        // 是否需要补充自身
        if (includeOwn) {
            // 当前组织结构对应部分编码
            String structNumber = currentStructLongNumber.contains("!") ? currentStructLongNumber.substring(currentStructLongNumber.lastIndexOf("!") + 1) : currentStructLongNumber;
            subStructNumberSet.add(structNumber);
        }
        LOGGER.info("getSubStructNumberSetByPermAndLayer,subStructNumberSet.size={}", subStructNumberSet.size());
        return subStructNumberSet;
    }

    /**
     * 获取当前结构所有后代编码
     *
     * @param currentStructLongNumber 当前组织结构长编码
     * @param allStructLongNumbers    全部状态下的组织结构长编码
     * @param includeOwn              是否包含自己
     * @return List(String) 后代组织结构长编码
     */
    public static List<String> getAllSubStructNumbers(String currentStructLongNumber, List<String> allStructLongNumbers, boolean includeOwn) {
        // A blank current number or an empty list returns a new empty list instead of null.
        if (StringUtils.isBlank(currentStructLongNumber) || CollectionUtils.isEmpty(allStructLongNumbers)) {
            return Lists.newArrayList();
        }
        // A list is used here, not a set, so a code that appears in several entries is added again
        // each time. For example, "1!2!3" and "1!2!3!4" under "1!2" give "3", "3", "4".
        List<String> subStructNumbers = Lists.newArrayList();
        allStructLongNumbers.forEach(structLongNumber -> {
            if (structLongNumber.startsWith(currentStructLongNumber) && !structLongNumber.equals(currentStructLongNumber)) {
                // 去除前缀，按照分隔符切割获取后代编码（可能是类似1!2!3!的编码）
                structLongNumber = structLongNumber.replace(currentStructLongNumber + "!", "");
                String[] subStructLongNumbers = structLongNumber.split("!");
                Collections.addAll(subStructNumbers, subStructLongNumbers);
            }
        });
        if (includeOwn) {
            // This takes the same last-segment code as in the layer-limited extractor.
            String structNumber = currentStructLongNumber.contains("!") ? currentStructLongNumber.substring(currentStructLongNumber.lastIndexOf("!") + 1) : currentStructLongNumber;
            subStructNumbers.add(structNumber);
        }
        return subStructNumbers;
    }

    /**
     * 构造树节点
     *
     * @param allItems 全部树节点
     * @return 根节点集合（父节点不在集合内的节点）
     */
    public static List<TreeNode> buildTreeNodes(List<TreeNode> allItems) {
        List<TreeNode> dynamicObjectTrees = Lists.newArrayList();
        // The id index is filled completely before any linking, so a child can be attached even
        // when it comes before its parent in the list. If two nodes share an id, the later one
        // replaces the earlier one in the index.
        Map<String, TreeNode> dctItems = Maps.newHashMap();
        allItems.forEach(dyn -> {
            TreeNode node = dctItems.put(dyn.getId(), dyn);
        });

        allItems.forEach(dyn -> {
            // A node whose parent id is not in the index (or is null) becomes a root. The input
            // nodes are changed in place by having children appended.
            TreeNode node = dctItems.get(dyn.getParentid());
            if (null != node) {
                // When the parent has no children list yet, addChildren is first called with an
                // empty list so that the append below has a list to use.
                if (node.getChildren() == null) {
                    node.addChildren(Lists.newArrayList());
                }
                node.getChildren().add(dyn);
            } else {
                dynamicObjectTrees.add(dyn);
            }
        });
        return dynamicObjectTrees;
    }

    /**
     * 判断是否为直系从属节点
     *
     * @param parentIdNode parentId对应树节点
     * @param idNode       待判断的节点
     * @return true:直系从属节点;false：不是
     */
    public static boolean isChildNode(TreeNode parentIdNode, TreeNode idNode) {
        // Only direct children are checked, by id equality. A node that is deeper in the subtree
        // yields false.
        if (parentIdNode == null || CollectionUtils.isEmpty(parentIdNode.getChildren())) {
            return false;
        }
        for (TreeNode treeNode : parentIdNode.getChildren()) {
            if (idNode.getId().equals(treeNode.getId())) {
                return true;
            }
        }
        return false;
    }


    /**
     * 递归展开节点及其父节点
     *
     * @param params              搜索树参数
     * @param parentId            要展开的节点ID
     * @param loopController      递归的循环控制器
     * @param expendIds           被展开的节点ID，为空时直接在树控件上展开
     * @param errorLoopNumControl 递归次数控制，超过20时不再展开
     */
    public static void expandParentNode(OrgTreeSearchParam params, String parentId, Set<String> loopController, List<String> expendIds, int errorLoopNumControl) {
        if (errorLoopNumControl > 20) {
            return;
        }
        if (params == null || StringUtils.isBlank(parentId) || loopController == null) {
            return;
        }
        TreeNode rootNode = params.getRootNode();
        if (rootNode == null) {
            return;
        }
        // The id is recorded in loopController before the node is looked up, so the caller's set
        // collects every id visited on the way up.
        loopController.add(parentId);
        TreeNode treeNode = getNode(rootNode, parentId);
        // Recursion stops at an id that is not found or at a node already marked expanded. Since
        // each node is marked before recursing, reaching an ancestor that is already marked ends
        // the walk.
        if (treeNode == null || treeNode.isExpend()) {
            return;
        }
        if (expendIds == null) {
            // With no list supplied, each node is expanded on the tree view at once, from the
            // starting node upward.
            params.getTreeView().expand(parentId);
        } else {
            // 记录需要展开的节点，由调用方统一展开
            expendIds.add(parentId);
        }
        treeNode.setExpend(true);
        // Recursion climbs to the parent id. A blank parent id ends it at the next call's argument
        // check.
        expandParentNode(params, treeNode.getParentid(), loopController, expendIds, errorLoopNumControl);
    }

    /**
     * 获取节点
     *
     * @param rootNode 根节点
     * @param nodeId   节点ID
     * @return 节点对象
     */
    public static TreeNode getNode(TreeNode rootNode, Object nodeId) {
        if (rootNode == null || StringUtils.isBlank(nodeId)) {
            return null;
        }
        // A null root or a blank id returns null without searching. Otherwise the id is converted
        // to a string before the lookup.
        return rootNode.getTreeNode(nodeId.toString(), 20);
    }

    /**
     * 分割orderBys拼接成的DynamicObjectCollection
     * <br>
     * 1.多个排序，第二个排序根据第一个排序属性相同时候，才排第二个，互相独立的，类似SQL的 order by A,B
     *
     * @param dynCol  DynamicObjectCollection
     * @param orderBys 拼接排序属性名
     */
    public static void sortDynColsOrderBys(DynamicObjectCollection dynCol, String orderBys) {
        LOGGER.info("OrgTreeUtils.sortDynColsOrderBys, orderBys={}", orderBys);
        if (StringUtils.isEmpty(orderBys)) {
            return;
        }
        final String[] orderByArr = orderBys.split(",");
        // Empty values are first replaced with "" so that every sort key is a non-null string,
        // because String comparison in the comparators below cannot handle null. This step runs
        // for every listed property, and the data itself is modified.
        for (final String orderStr : orderByArr) {
            dynCol.stream().forEach(o -> {
                if (HRStringUtils.isEmpty(o.getString(orderStr.trim()))) {
                    o.set(orderStr.trim(), "");
                }
            });
        }

        if (orderByArr.length == 1) {
            // Keys are compared as strings in ascending order, so for example "10" sorts before
            // "9".
            dynCol.sort(Comparator.comparing(o -> o.getString(orderByArr[0].trim())));
            return;
        }
        // Only the first two properties form the comparator, as a primary key and a tie-breaker.
        // Any further names are only normalized to "" by the loop above.
        dynCol.sort(Comparator.comparing((DynamicObject o) -> o.getString(orderByArr[0].trim())).thenComparing(o -> o.getString(orderByArr[1].trim())));
        LOGGER.info("OrgTreeUtils.sortDynColsOrderBys end");
    }

    /**
     * 设置参数查询日期
     * @param queryDate 查询日期
     * @param sqlParamValue SQL参数集合
     * @param dateSize 需要添加的日期个数
     */
    public static void setParamQueryDate(Date queryDate, List<Object> sqlParamValue, int dateSize) {
        // A null list or a zero count adds nothing. A negative count also adds nothing, because
        // the loop does not run.
        if (sqlParamValue == null) {
            return;
        }
        if (dateSize == 0) {
            return;
        }
        // The same date is appended once per placeholder, so the count must equal the number of
        // date "?" marks in the SQL at this position.
        for (int i = 0; i < dateSize; i++) {
            sqlParamValue.add(queryDate);
        }
    }

    /**
     * assembly structLongNumber "in" sql with placeholders
     * @param sql sql
     * @param propertyName property to filter with in
     * @param size placeholder count
     */
    public static void assemblyStructNumberSql(StringBuilder sql, String  propertyName, int size) {
        // A size of 0 appends nothing, which avoids producing an empty "in ()".
        if (size == 0) {
            return;
        }
        // For size 3 this appends " AND prop in (?,?,?)". The fragment begins with AND, so the SQL
        // must already contain a WHERE clause, and the caller must supply exactly size values in
        // this order.
        sql.append(" AND ").append(propertyName).append(" in (");
        List<String> placeholderList = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            placeholderList.add("?");
        }
        String join = String.join(",", placeholderList);
        sql.append(join).append(")");
    }

    /**
     * assembly enable sql
     *
     * @param sql         sql
     * @param showDisable if show disable data
     */
    public static void assemblyEnableSql(StringBuilder sql, boolean showDisable) {
        // The SQL must alias the structure table as A and the org table as A1. Showing disabled
        // data accepts the values '1' and '0' for both tables, while hiding it requires '1' for
        // both.
        if (showDisable) {
            // structLongNumber and org, both enabled and disabled
            sql.append(" AND (A.FENABLE = '1' OR A.FENABLE = '0') AND (A1.FENABLE = '1' OR A1.FENABLE = '0')");
        } else if (!showDisable) {
            // only enabled structLongNumber and enabled org
            sql.append(" AND A.FENABLE = '1' AND A1.FENABLE = '1' ");
        }
    }

    /**
     * build search treeNodeList
     * @param retDynCol search result
     * @param parentProperty (query)
     * @return tree Node list
     */
    public static List<TreeNode> buildSearchTreeNodeList(DynamicObjectCollection retDynCol, String parentProperty) {
        // A null collection returns an empty list instead of null.
        List<TreeNode> treeNodes = new ArrayList<>(16);
        if (retDynCol == null) {
            return treeNodes;
        }
        for (DynamicObject dyn: retDynCol) {
            // Each row must contain the id, name and structlongnumber keys, plus the property
            // named by parentProperty, which becomes the node's parent id.
            TreeNode treeNode = new TreeNode(dyn.getString(parentProperty), dyn.getString("id"), dyn.getString("name"));
            treeNode.setLongNumber(dyn.getString("structlongnumber"));
            treeNode.setLabelShowType(1);
            // Every search node is created already marked as expanded.
            treeNode.setExpend(true);
            treeNodes.add(treeNode);
        }
        return treeNodes;
    }
}
