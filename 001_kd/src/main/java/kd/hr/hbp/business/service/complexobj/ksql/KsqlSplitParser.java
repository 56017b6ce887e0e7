/*
 * Splits the join relations of a complex object context into batches of at most five entity
 * aliases, so one wide query can run as several narrower ones. The constructor copies the context
 * and builds a tree of AnObjJoinRelationNode from the join relations. The tree is linked through
 * "!"-separated long numbers and long aliases. isSplit decides whether splitting applies at all.
 * Callers then call getNextSplitEntityAlias repeatedly: the first call seeds the batch with the
 * entities that filters and sorts need, and later calls take the deepest unselected nodes. The
 * nodes' selected flags and the supplementSize counter carry state between the fill methods and
 * across calls.
 */
package kd.hr.hbp.business.service.complexobj.ksql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.AnObjJoinRelationNode;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;
import kd.hr.hbp.common.model.complexobj.SortFieldInfo;

/**
 * 支障拆分逻辑
 */
@ExcludeFromJacocoGeneratedReport
public class KsqlSplitParser {

    private static final Log LOGGER = LogFactory.getLog(KsqlSplitParser.class);

    /**
     * Minimum number of join relations before isSplit allows splitting.
     */
    private final int separateThreshold = 8;

    /**
     * Per-batch slot count, also used as the maximum relation path depth and the maximum count of
     * filter and custom-sort entities for isSplit.
     */
    private final int separateNum = 5;

    private HRComplexObjContext complexObjCont;

    /**
     * 存储对象关联表树
     */
    private final AnObjJoinRelationNode root;

    /**
     * 存储对象所有节点,线性数组结构
     */
    private final List<AnObjJoinRelationNode> allNodes = new ArrayList<>(10);

    /**
     * 待补充的实体数量
     */
    private int supplementSize;

    /**
     * Number of getNextSplitEntityAlias calls so far; only the first call goes through
     * getFirstSplitEntityAlias.
     */
    private int count = 0;

    /**
     * Separates path segments in long numbers and long aliases, e.g. long alias "main!a!b" is node
     * b under a under root main.
     */
    private static final String LONG_SEPARATOR = "!";

    /**
     * Clones the context and shares the caller's instance only when cloning is not supported; the
     * tree is built from whichever context is kept.
     */
    public KsqlSplitParser(HRComplexObjContext complexObjCont) {
        try {
            this.complexObjCont = complexObjCont.clone();
        } catch (CloneNotSupportedException e) {
            this.complexObjCont = complexObjCont;
        }
        root = getAnObjJoinRelationTree();
    }

    /**
     * True only when all four hold: no relation path has more than five segments, no join is a
     * RightJoin, there are at least eight relations, and the filter and sort entities plus
     * user-defined sort fields number five or fewer. Example: nine left joins, filters touching
     * {main, a} and one custom sort give 2 + 1 = 3, so splitting applies.
     */
    public boolean isSplit() {
        return complexObjCont.getJoinRelationList().stream().noneMatch(r -> r.getRelEntityLongNumber().split(LONG_SEPARATOR).length > separateNum)
                && complexObjCont.getJoinRelationList().stream().noneMatch(r -> "RightJoin".equals(r.getJoinType()))
                && complexObjCont.getJoinRelationList().size() >= separateThreshold
                && getQfilterAndSortEntitiesSize() <= separateNum;
    }

    /**
     * Distinct aliases on the root paths of filtered and sorted fields, plus one per user-defined
     * sort field, matching the slots getFirstSplitEntityAlias reserves for custom sorts.
     */
    private int getQfilterAndSortEntitiesSize() {
        int queryEntitySize = getQfilterAndSortEntityAlias().size();
        List<String> customSortField = complexObjCont.getSortFieldInfoList().stream().filter(sort -> SortFieldInfo.SORTORD_USER_DEFINED.equals(sort.getSortord())).map(SortFieldInfo::getFieldAlias).collect(Collectors.toList());
        return queryEntitySize + customSortField.size();
    }

    /**
     * Expands each entity alias to its full path by looking up its long alias, or the main entity
     * number when unknown, and splitting on "!". This includes every ancestor needed to join it.
     * Example: b with long alias "main!a!b" contributes main, a and b, and the set drops
     * duplicates shared between paths.
     */
    private Set<String> getQfilterAndSortEntityAlias(Set<String> qfilterAndSortEntities, Map<String, String> entityNumberMaps) {
        List<String> longEntityAliasList = new ArrayList<>(qfilterAndSortEntities.size());
        for (String entity : qfilterAndSortEntities) {
            longEntityAliasList.add(entityNumberMaps.getOrDefault(entity, complexObjCont.getEntityNumber()));
        }
        Set<String> entityAlias = new HashSet<>(16);
        for (String longEntityAlias : longEntityAliasList) {
            entityAlias.addAll(Arrays.stream(longEntityAlias.split(LONG_SEPARATOR)).collect(Collectors.toSet()));
        }
        return entityAlias;
    }

    /**
     * Pre-order walk: the consumer sees each node before its descendants; a null or empty list
     * does nothing.
     */
    private void recursive(List<AnObjJoinRelationNode> fields, Consumer<AnObjJoinRelationNode> consumer) {
        if (CollectionUtils.isEmpty(fields)) {
            return;
        }
        for (AnObjJoinRelationNode children : fields) {
            consumer.accept(children);
            if (CollectionUtils.isNotEmpty(children.getChildren())) {
                recursive(children.getChildren(), consumer);
            }
        }
    }

    /**
     * Maps each filtered or sorted field to its entity alias via getFieldAliasEntity, then expands
     * those aliases to full root paths.
     */
    private Set<String> getQfilterAndSortEntityAlias() {
        Map<String, String> entityAliasMaps = getEntityAliasMaps();
        Set<String> qfilterAndSortFields = getQfilterAndSortField();
        Set<String> qfilterAndSortEntities = qfilterAndSortFields.stream().map(str -> getFieldAliasEntity(entityAliasMaps.keySet(), str)).collect(Collectors.toSet());
        return getQfilterAndSortEntityAlias(qfilterAndSortEntities, entityAliasMaps);
    }

    /**
     * Alias to long alias for the root and every node attached to the tree; if two nodes share an
     * alias, the one visited later wins.
     */
    private Map<String, String> getEntityAliasMaps() {
        Map<String, String> entityAliasMaps = new HashMap<>(16);
        entityAliasMaps.put(root.getEntityAlias(), root.getLongEntityAlias());
        recursive(root.getChildren(), (node) -> {
            String s = entityAliasMaps.put(node.getEntityAlias(), node.getLongEntityAlias());
        });
        return entityAliasMaps;
    }

    /**
     * With no filter or sort entities this behaves like a later batch. Otherwise the required path
     * aliases are always returned. Capacity is five minus the user-defined sort fields. Only when
     * capacity exceeds the required count are the required nodes marked selected and the remaining
     * slots filled around them. Example: capacity 5 and required {main, a, b} leave 2 slots after
     * addNode. When capacity does not exceed the required count, the set is returned as is and no
     * node is marked selected.
     */
    private Set<String> getFirstSplitEntityAlias() {
        Set<String> qfilterAndSortEntityAlias = getQfilterAndSortEntityAlias();
        if (CollectionUtils.isEmpty(qfilterAndSortEntityAlias)) {
            return getSplitEntityAlias();
        }
        List<String> customSortField = complexObjCont.getSortFieldInfoList().stream().filter(sort -> SortFieldInfo.SORTORD_USER_DEFINED.equals(sort.getSortord())).map(SortFieldInfo::getFieldAlias).collect(Collectors.toList());

        // 第一轮：先把父级节点 连同父级 添加进来
        supplementSize = separateNum - customSortField.size();
        if (supplementSize > qfilterAndSortEntityAlias.size()) {
            List<AnObjJoinRelationNode> selectNodes = new ArrayList<>(qfilterAndSortEntityAlias.size());
            Map<String, String> entityAliasMaps = getEntityAliasMaps();
            for (String entityAlias : qfilterAndSortEntityAlias) {
                // Each node found takes one slot; an alias whose long alias is not in the tree
                // yields null and costs nothing.
                addNode(selectNodes, findNode(root, entityAliasMaps.get(entityAlias)));
            }
            // Deepest first, by the number of "!"-segments in the long number, so spare slots go
            // to the children of the most nested required nodes.
            List<AnObjJoinRelationNode> sortNodes = selectNodes.stream().sorted((x, y) -> (y.getLongNumber().split(LONG_SEPARATOR).length - x.getLongNumber().split(LONG_SEPARATOR).length)).collect(Collectors.toList());

            firstFill(selectNodes, sortNodes);
            if (supplementSize > 0) {
                secondFill(selectNodes, sortNodes);
            }
            // 组装
            qfilterAndSortEntityAlias.addAll(selectNodes.stream().map(AnObjJoinRelationNode::getEntityAlias).collect(Collectors.toSet()));
        }
        LOGGER.info("entityAlias:{}", qfilterAndSortEntityAlias);
        return qfilterAndSortEntityAlias;
    }

    /**
     * Later batches start with five slots and draw only on nodes no earlier call has selected,
     * deepest first. Because selected flags persist on the shared tree, each batch moves on to new
     * nodes. Ancestors are added again within a batch whenever the batch lacks them, keeping its
     * join path complete.
     */
    private Set<String> getSplitEntityAlias() {
        Set<String> splitEntityAlias = new HashSet<>(16);
        supplementSize = separateNum;
        List<AnObjJoinRelationNode> selectNodes = new ArrayList<>(separateNum);

        List<AnObjJoinRelationNode> sortNodes = allNodes.stream().filter(n -> !n.isSelected()).sorted((x, y) -> (y.getLongNumber().split(LONG_SEPARATOR).length - x.getLongNumber().split("!").length)).collect(Collectors.toList());
        firstFill(selectNodes, sortNodes);
        if (supplementSize > 0) {
            secondFill(selectNodes, sortNodes);
        }
        splitEntityAlias.addAll(selectNodes.stream().map(AnObjJoinRelationNode::getEntityAlias).collect(Collectors.toSet()));
        LOGGER.info("entityAlias:{}", splitEntityAlias);
        return splitEntityAlias;
    }

    /**
     * Selects every still-unselected child of the node at once and charges one slot per child;
     * callers check the fit first.
     */
    private void addChildren(List<AnObjJoinRelationNode> selectNodes, AnObjJoinRelationNode node) {
        List<AnObjJoinRelationNode> unSelectedNodes = node.getUnSelectedChildren();
        unSelectedNodes.forEach(n -> n.setSelected(true));
        selectNodes.addAll(unSelectedNodes);
        supplementSize -= unSelectedNodes.size();
    }

    /**
     * Null is ignored without using a slot.
     */
    private void addNode(List<AnObjJoinRelationNode> selectNodes, AnObjJoinRelationNode node) {
        if (node == null) {
            return;
        }
        node.setSelected(true);
        selectNodes.add(node);
        supplementSize--;
    }

    /**
     * Walks upward, adding each ancestor, until one is already in this batch's list or the root
     * has been passed and getParentNode returns null.
     */
    private void addParent(List<AnObjJoinRelationNode> selectNodes, AnObjJoinRelationNode node) {
        AnObjJoinRelationNode tempNode = node;
        AnObjJoinRelationNode parentNode;
        while (!hasParentNode(selectNodes, tempNode)) {
            parentNode = getParentNode(root, tempNode.getLongEntityAlias());
            if (parentNode == null) {
                return;
            }
            addNode(selectNodes, parentNode);
            tempNode = parentNode;
        }
    }

    /**
     * Fills leftover slots. For each node in order, it adds the node and its ancestors if the node
     * is unselected, then all its unselected children if they fit. If they do not fit, it turns to
     * the node's children. Selected children first take their own children whole or recurse into
     * the grandchildren. Unselected children that have children are then added, followed by their
     * children or a recursion. Recursive calls pass a child list as the order, so deeper levels go
     * in tree order rather than by depth.
     */
    private void secondFill(List<AnObjJoinRelationNode> selectNodes, List<AnObjJoinRelationNode> sortNodes) {
        for (AnObjJoinRelationNode node : sortNodes) {
            if (supplementSize <= 0) {
                return;
            }
            if (!node.isSelected()) {
                addParent(selectNodes, node);
                addNode(selectNodes, node);
            }
            // Read after the node may just have been added, so its own selection does not affect
            // the child count.
            int unselectSize = node.getUnSelectedChildSize();
            if (unselectSize <= 0) {
                continue;
            }
            if (unselectSize <= supplementSize) {
                addChildren(selectNodes, node);
            } else {
                for (AnObjJoinRelationNode n : node.getChildren()) {
                    int nUnselectSize = n.getUnSelectedChildSize();
                    if (nUnselectSize <= 0) {
                        continue;
                    }
                    // Selected children come first because their join path is already in the
                    // batch.
                    if (n.isSelected()) {
                        if (nUnselectSize <= supplementSize) {
                            addChildren(selectNodes, n);
                        } else {
                            secondFill(selectNodes, n.getChildren());
                        }
                        if (supplementSize == 0) {
                            return;
                        }
                    }
                }
                for (AnObjJoinRelationNode n : node.getChildren()) {
                    int nUnselectSize = n.getUnSelectedChildSize();
                    if (nUnselectSize <= 0) {
                        continue;
                    }
                    if (!n.isSelected()) {
                        addNode(selectNodes, n);
                        if (supplementSize == 0) {
                            return;
                        }
                        if (nUnselectSize <= supplementSize) {
                            addChildren(selectNodes, n);
                        } else {
                            secondFill(selectNodes, n.getChildren());
                        }
                    }
                }
            }
        }
    }

    /**
     * True when this batch already holds the node's parent, matched by long alias prefix; for the
     * root the prefix is "" and nothing matches.
     */
    private boolean hasParentNode(List<AnObjJoinRelationNode> selectNodes, AnObjJoinRelationNode node) {
        return selectNodes.stream().anyMatch(n -> n.getLongEntityAlias().equals(getParentLongPrefix(node.getLongEntityAlias())));
    }

    /**
     * For each node in order, the node's ancestors are added, and then its unselected children
     * only if all of them fit. The node itself is not added here, only its parent chain. The loop
     * stops once exactly zero slots remain.
     */
    private void firstFill(List<AnObjJoinRelationNode> selectNodes, List<AnObjJoinRelationNode> sortNodes) {
        for (AnObjJoinRelationNode node : sortNodes) {
            addParent(selectNodes, node);
            // 第二轮: 看看当前可否把同层添加进来
            int unselectSize = node.getUnSelectedChildSize();
            if (unselectSize > 0 && unselectSize <= supplementSize) {
                addChildren(selectNodes, node);
            }
            if (supplementSize == 0) {
                break;
            }
        }
    }


    /**
     * 构建对象关联表树
     *
     * @return 根节点
     */
    private AnObjJoinRelationNode getAnObjJoinRelationTree() {
        // Root stands for the main entity: number, alias and long alias are all the entity number
        // and its long number is "0", so a relation with long number "0!a" hangs directly under
        // it.
        AnObjJoinRelationNode root = new AnObjJoinRelationNode();
        root.setEntityNumber(complexObjCont.getEntityNumber());
        root.setEntityAlias(complexObjCont.getEntityNumber());
        root.setLongEntityAlias(complexObjCont.getEntityNumber());
        root.setLongNumber("0");
        allNodes.add(root);
        // Parents are searched only among nodes already attached, so a relation listed before its
        // parent, or without one, stays in allNodes but outside the tree and gets no long alias.
        for (HRComplexObjJoinRelation joinRelation : complexObjCont.getJoinRelationList()) {
            AnObjJoinRelationNode child = joinRelation2node(joinRelation);
            allNodes.add(child);
            String parentLongNumber = getParentLongPrefix(child.getLongNumber());
            AnObjJoinRelationNode parentNode = findNodeByNumber(root, parentLongNumber);
            if (null != parentNode) {
                // Built from the parent's long alias, e.g. parent "main!a" and alias b give
                // "main!a!b".
                child.setLongEntityAlias(parentNode.getLongEntityAlias() + LONG_SEPARATOR + child.getEntityAlias());
                parentNode.addChild(child);
            }
        }
        return root;
    }

    /**
     * 返回指定节点的父节点
     *
     * @param node            遍历节点
     * @param longEntityAlias 实体别名
     * @return 父节点下的根节点/子节点
     */
    private AnObjJoinRelationNode getParentNode(AnObjJoinRelationNode node, String longEntityAlias) {
        // 查找父节点
        String parentLongEntityAlias = getParentLongPrefix(longEntityAlias);
        return findNode(node, parentLongEntityAlias);
    }

    /**
     * 按实体别名遍历查找节点
     *
     * @param node            遍历节点
     * @param longEntityAlias 实体别名
     * @return 父节点下的根节点/子节点
     */
    private AnObjJoinRelationNode findNode(AnObjJoinRelationNode node, String longEntityAlias) {
        // Depth-first, returning the first node whose long alias matches, so an empty prefix finds
        // nothing.
        if (node.getLongEntityAlias().equals(longEntityAlias)) {
            return node;
        }
        if (CollectionUtils.isNotEmpty(node.getChildren())) {
            for (AnObjJoinRelationNode children : node.getChildren()) {
                AnObjJoinRelationNode tempNode = findNode(children, longEntityAlias);
                if (null != tempNode) {
                    return tempNode;
                }
            }
        }
        return null;
    }

    /**
     * 按层级编码遍历查找节点
     *
     * @param node       遍历节点
     * @param longNumber 层级编码
     * @return 父节点下的根节点/子节点
     */
    private AnObjJoinRelationNode findNodeByNumber(AnObjJoinRelationNode node, String longNumber) {
        if (node.getLongNumber().equals(longNumber)) {
            return node;
        }
        if (CollectionUtils.isNotEmpty(node.getChildren())) {
            for (AnObjJoinRelationNode children : node.getChildren()) {
                AnObjJoinRelationNode tempNode = findNodeByNumber(children, longNumber);
                if (null != tempNode) {
                    return tempNode;
                }
            }
        }
        return null;
    }

    /**
     * 获取指定编码/别名的父级字符串编码/别名
     *
     * @param longPrefix 全路径编码/别名
     * @return 父级字符串 root节点时返回空
     */
    private String getParentLongPrefix(String longPrefix) {
        // Drops the last segment: "0!a!b" becomes "0!a".
        if (longPrefix.contains(LONG_SEPARATOR)) {
            return longPrefix.substring(0, longPrefix.lastIndexOf(LONG_SEPARATOR));
        }
        return "";
    }

    /**
     * The long alias is left unset here; getAnObjJoinRelationTree fills it once the parent is
     * known.
     */
    private AnObjJoinRelationNode joinRelation2node(HRComplexObjJoinRelation joinRelation) {
        AnObjJoinRelationNode child = new AnObjJoinRelationNode();
        child.setEntityNumber(joinRelation.getRelEntityNumber());
        child.setEntityAlias(joinRelation.getRelEntityAlias());
        child.setLongNumber(joinRelation.getRelEntityLongNumber());
        return child;
    }

    /**
     * Each call advances count and marks more nodes selected, so batches depend on the sequence of
     * calls on one instance; only the first considers filters and sorts.
     */
    public Set<String> getNextSplitEntityAlias() {
        count++;
        LOGGER.info("count:{}", count);
        if (count == 1) {
            return getFirstSplitEntityAlias();
        }
        return getSplitEntityAlias();
    }


    /**
     * 获取过滤条项及排序字段
     *
     * @return Set<String>
     */
    private Set<String> getQfilterAndSortField() {
        // 这里的字段是比较的字段,遍历比较字段获取实体所属FieldAlias
        Set<String> fields = new HashSet<>(16);
        // "1 = 1" filters add no fields; a "1 != 1" filter ends the scan, so fields of filters
        // after it are not collected.
        for (QFilter qFilter : complexObjCont.getQfilterList()) {
            if (qFilter == null || StringUtils.isEmpty(qFilter.toString())) {
                continue;
            }
            if (qFilter.toString().equals("1 = 1")) {
                continue;
            } else if (qFilter.toString().equals("1 != 1")) {
                break;
            }
            // Fields come from the nested filters' properties; afterwards all sort field aliases
            // are added, not only user-defined ones.
            List<QFilter.QFilterNest> nests = qFilter.getNests(false);
            fields.addAll(nests.stream().map(qFilterNest -> qFilterNest.getFilter().getProperty()).collect(Collectors.toSet()));
        }
        fields.addAll(complexObjCont.getSortFieldInfoList().stream().map(SortFieldInfo::getFieldAlias).collect(Collectors.toSet()));
        return fields;
    }

    /**
     * 获取过滤条项的字段所属实体别名
     *
     * @return String
     */
    public String getFieldAliasEntity(Set<String> entityNumbers, String fieldAlias) {
        // Takes the text before the first dot: "b.name" gives b when b is a known alias; anything
        // else, including an undotted field, falls back to the main entity number.
        String entityAlias = fieldAlias.split("\\.")[0];
        if (entityNumbers.contains(entityAlias)) {
            return entityAlias;
        }
        return complexObjCont.getEntityNumber();
    }


    public HRComplexObjContext getComplexObjCont() {
        return complexObjCont;
    }
}
