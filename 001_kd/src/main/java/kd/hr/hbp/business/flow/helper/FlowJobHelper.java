/*
 * Turns a flow entity's rows into a JobNode tree and derived lookup maps, caches them, creates
 * flow instances from templates and rolls job status changes up through parent flows.
 * buildTreeModel writes four per-flow entries (tree, id-to-node map, successor map and predecessor
 * map) into the shared "hr-flow" cache. The getters read a JVM-local copy first and fall back to
 * that cache, so they return null until buildTreeModel has run for that id. clearFlow removes all
 * four entries from both layers. createFlowInstance copies a template with its nested flows and
 * jobs, and updateFlowJobStatus later climbs the instances it linked by curjobflowinsid.
 */
package kd.hr.hbp.business.flow.helper;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.fulltext.common.util.CommonUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.flow.JobNode;
import kd.hr.hbp.business.flow.chart.FlowChartVo;
import kd.hr.hbp.business.flow.chart.NodeInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.constants.flow.FlowChartStatusEnum;
import kd.hr.hbp.common.constants.flow.FlowJobStatusEnum;
import kd.hr.hbp.common.constants.flow.FlowJobTypeEnum;
import kd.hr.hbp.common.constants.flow.FlowStatusEnum;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * Helper with only static members; all shared state lives in the static maps and the cache below,
 * which every caller in the JVM uses together.
 */
public class FlowJobHelper {

    private static final Log LOGGER = LogFactory.getLog(FlowJobHelper.class);

    /**
     * Shared cache region holding the four per-flow entries; buildTreeModel only writes here, and
     * the JVM-local maps below are filled from it on first read.
     */
    private static final IHRAppCache CACHE = HRAppCache.get("hr-flow");

    /**
     * Key prefix for the root JobNode; a full key joins prefix and flow id with the separator,
     * e.g. cache-flow-tree:1001.
     */
    private static final String CACHE_FLOW_TREE = "cache-flow-tree";

    /**
     * Key prefix for the map from String node id to JobNode that getNodeIdToNodeMap produces.
     */
    private static final String CACHE_FLOW_ID_TO_NODE = "cache-flow-id-to-node";

    /**
     * Key prefix for the successor map: String node id to the ids of the jobs that run next.
     */
    private static final String CACHE_FLOW_NEXT = "cache-flow-next";

    /**
     * Key prefix for the predecessor map: String node id to the ids of the jobs that must run
     * before it.
     */
    private static final String CACHE_FLOW_PRE = "cache-flow-pre";

    private static final String CACHE_STRING_SPLIT = ":";

    /**
     * JVM-local copy of the next-node and previous-node maps, keyed by "cache-flow-next:<id>" or
     * "cache-flow-pre:<id>". It is a concurrent map, so threads may read and write it at the same
     * time.
     */
    private static final Map<String, Map<String, List<Object>>> FLOW_ENTRY_MAP = Maps.newConcurrentMap();

    /**
     * JVM-local copy of cached tree roots, keyed like the shared cache; getFlowNodeTree fills it
     * and only clearFlow removes a flow from it.
     */
    private static final Map<String, JobNode> FLOW_JOB_NODE_MAP = Maps.newConcurrentMap();

    /**
     * JVM-local copy of id-to-node maps whose values getNodeIdToNodeMapFromCache has already
     * converted back to JobNode.
     */
    private static final Map<String, Map<String, JobNode>> NODE_ID_TO_JOB_NODE_MAP = Maps.newConcurrentMap();

    /**
     * 转换source 与 target类型的值
     */
    private static final Map<String, String> TRANSFER_KEY_MAP = ImmutableMap.<String, String> builder().put("defaultvalue", "runvalue").build();

    /**
     * 获取流程树
     * 
     * @param flowInstanceId - 实例表主键id
     * @return JobNode
     */
    public static JobNode getFlowNodeTree(Long flowInstanceId) {
        // Looks in the JVM-local map, then in the shared cache; a hit is stored locally so later
        // calls skip the shared cache. Returns null when the tree was never built or has been
        // cleared.
        String key = String.join(CACHE_STRING_SPLIT, CACHE_FLOW_TREE, String.valueOf(flowInstanceId));
        JobNode jobNode = FLOW_JOB_NODE_MAP.get(key);
        if (null == jobNode) {
            jobNode = CACHE.get(key, JobNode.class);
        }
        if (null != jobNode) {
            FLOW_JOB_NODE_MAP.put(key, jobNode);
        }
        return jobNode;
    }

    /**
     * 获取job的子节点
     *
     * @param rootNodeId - 根节点id
     * @param jobNodeId - 作业id
     * @return List
     */
    public static List<Object> getEntryNextList(Long rootNodeId, Long jobNodeId) {
        // Delegates with auto-clear on, so asking for the successors of an end node (id -1) drops
        // the flow's caches.
        return getEntryNextList(rootNodeId, jobNodeId, true);
    }

    /**
     * 获取job的子节点
     *
     * @param rootNodeId - 根节点id
     * @param jobNodeId - 作业id
     * @return List
     */
    public static List<Object> getEntryNextList(Long rootNodeId, Long jobNodeId, boolean isAutoClearCache) {
        // Successor maps are keyed by the root flow id; node ids inside them are Strings, matching
        // what buildEntryNextMap puts.
        String key = String.join(CACHE_STRING_SPLIT, CACHE_FLOW_NEXT, String.valueOf(rootNodeId));
        Map<String, List<Object>> flowEntryNextMap = FLOW_ENTRY_MAP.get(key);
        // An empty local map counts as a miss, so an empty entry falls through to the shared
        // cache.
        if (MapUtils.isEmpty(flowEntryNextMap)) {
            flowEntryNextMap = (Map<String, List<Object>>)CACHE.get(key, Map.class);
        }
        if (MapUtils.isNotEmpty(flowEntryNextMap)) {
            FLOW_ENTRY_MAP.put(key, flowEntryNextMap);
        }
        // Clearing runs after the map reference is held, so the lookup below still reads from that
        // map although both cache layers are now empty.
        if (isAutoClearCache) {
            clearEndFlow(rootNodeId, jobNodeId);
        }
        // Returns null for a node with no entry, such as a sub-flow node, which buildEntryNextMap
        // never writes. Trace: job A (id 500) followed by sub-flow F whose first job is 700 gives
        // key "500" the list [700].
        return flowEntryNextMap.get(String.valueOf(jobNodeId));
    }

    /**
     * 获取job的前置节点
     * 
     * @param flowInstanceId - 流程实例id
     * @param jobInstanceId - 作业实例id
     * @return List
     */
    public static List<Object> getEntryPreList(Long flowInstanceId, Long jobInstanceId) {
        // Predecessor maps use the same flow-id key scheme as the successor maps, with the
        // cache-flow-pre prefix.
        String key = String.join(CACHE_STRING_SPLIT, CACHE_FLOW_PRE, String.valueOf(flowInstanceId));
        Map<String, List<Object>> flowEntryPreMap = FLOW_ENTRY_MAP.get(key);
        if (MapUtils.isEmpty(flowEntryPreMap)) {
            flowEntryPreMap = (Map<String, List<Object>>)CACHE.get(key, Map.class);
        }
        if (MapUtils.isNotEmpty(flowEntryPreMap)) {
            FLOW_ENTRY_MAP.put(key, flowEntryPreMap);
        }
        // Unlike getEntryNextList there is no flag here: a request for the end node (-1) always
        // clears the flow's caches, after the map reference above was taken.
        clearEndFlow(flowInstanceId, jobInstanceId);
        // The map keys are String ids, as buildFlowEntryPreMap puts them.
        return flowEntryPreMap.get(String.valueOf(jobInstanceId));
    }

    /**
     * 清除流程
     *
     * @param flowInstanceId - flowInstanceId
     * @param jobInstanceId - jobInstanceId
     */
    public static void clearEndFlow(Long flowInstanceId, Long jobInstanceId) {
        // -1 is the id findAllChildren gives every end node, so reaching the end of a flow is what
        // releases its cached graph.
        if (-1L == jobInstanceId) {
            clearFlow(flowInstanceId);
        }
    }

    /**
     * 删除流程缓存
     *
     * @param flowInstanceId - 流程id
     * @return Boolean
     */
    public static boolean clearFlow(Long flowInstanceId) {
        // Removes each key family from the shared cache and from this JVM's local map; the four
        // keys match those that buildTreeModel and its helpers write.
        String preKey = String.join(CACHE_STRING_SPLIT, CACHE_FLOW_PRE, String.valueOf(flowInstanceId));
        CACHE.remove(preKey);
        FLOW_ENTRY_MAP.remove(preKey);
        String nextKey = String.join(CACHE_STRING_SPLIT, CACHE_FLOW_NEXT, String.valueOf(flowInstanceId));
        CACHE.remove(nextKey);
        FLOW_ENTRY_MAP.remove(nextKey);

        String flowTreeKey = String.join(CACHE_STRING_SPLIT, CACHE_FLOW_TREE, String.valueOf(flowInstanceId));
        CACHE.remove(flowTreeKey);
        FLOW_JOB_NODE_MAP.remove(flowTreeKey);

        String nodeIdToJobNodeKey = String.join(CACHE_STRING_SPLIT, CACHE_FLOW_ID_TO_NODE, String.valueOf(flowInstanceId));
        CACHE.remove(nodeIdToJobNodeKey);
        NODE_ID_TO_JOB_NODE_MAP.remove(nodeIdToJobNodeKey);

        // Always reports true; no path returns false.
        return Boolean.TRUE;
    }

    /**
     * 通过流程实例表构建流程树
     * 
     * @param dy - 流程实例表动态实体
     * @return JobNode
     */
    public static JobNode buildTreeModel(DynamicObject dy) {
        // Defaults to instance mode, which reads the jobins and jobflowins columns and keeps
        // instance pks as node ids.
        return buildTreeModel(dy, true);
    }

    /**
     * 通过流程实例表构建流程树
     * 
     * @param dy - 流程实例表动态实体
     * @return JobNode
     */
    public static JobNode buildTreeModel(DynamicObject dy, boolean isInstance) {
        JobNode rootNode = new JobNode();
        // The root id is the entity pk, which is also the id in every cache key for this flow.
        rootNode.setId(Long.parseLong(String.valueOf(dy.getPkValue())));
        rootNode.setNodeType(FlowJobTypeEnum.TYPE_FLOW.getType());

        // The cast requires dy's type to be a basedata entity type, whose name property supplies
        // the root's display name.
        BasedataEntityType basedataEntityType = (BasedataEntityType)dy.getDynamicObjectType();
        String nameProperty = basedataEntityType.getNameProperty();
        rootNode.setName(dy.getString(nameProperty));
        // Fills the whole tree before anything is cached, recursing into nested flows and querying
        // them.
        findAllChildren(rootNode, dy, isInstance);
        // 构建节点id关联实体map
        Map<String, JobNode> nodeIdToNodeMap = getNodeIdToNodeMap(rootNode);
        // Writes only to the shared cache; the JVM-local maps pick the entries up on their next
        // read.
        CACHE.put(String.join(CACHE_STRING_SPLIT, CACHE_FLOW_TREE, String.valueOf(dy.getPkValue())), rootNode);
        CACHE.put(String.join(CACHE_STRING_SPLIT, CACHE_FLOW_ID_TO_NODE, String.valueOf(dy.getPkValue())), nodeIdToNodeMap);

        LOGGER.info("********** buildTreeModel,key:{},value:{}", dy.getPkValue(), SerializationUtils.toJsonString(rootNode));

        // Both the successor map and the predecessor map derive from the finished tree, so they
        // must follow findAllChildren.
        buildFlowEntryNextMap(rootNode);
        buildFlowEntryPreMap(rootNode);
        return rootNode;
    }

    /**
     * Root walk: isRoot true and isPre false, with no collecting list because the root level has
     * no enclosing flow.
     */
    private static void buildFlowEntryNextMap(JobNode rootNode) {
        Map<String, List<Object>> entryNextMap = Maps.newHashMapWithExpectedSize(16);
        buildEntryNextMap(rootNode, entryNextMap, null, Boolean.TRUE, Boolean.FALSE);
        // Keyed by the root id, the same id that getEntryNextList receives as rootNodeId.
        CACHE.put(String.join(CACHE_STRING_SPLIT, CACHE_FLOW_NEXT, String.valueOf(rootNode.getId())), entryNextMap);
        LOGGER.info("********** buildFlowEntryNextMap,key:{},value:{}", rootNode.getId(), SerializationUtils.toJsonString(entryNextMap));
    }

    private static void buildFlowEntryPreMap(JobNode rootNode) {
        // Values hold only Long ids, unlike the List<Object> successor map. At the root isPre has
        // no effect in either walk, because every check that reads it also needs isRoot false.
        Map<String, List<Long>> entryPreMap = Maps.newHashMapWithExpectedSize(16);
        // The keys are String node ids, as in the next-node map and as getEntryPreList reads them.
        buildEntryPreMap(rootNode, entryPreMap, null, Boolean.TRUE, Boolean.TRUE);
        CACHE.put(String.join(CACHE_STRING_SPLIT, CACHE_FLOW_PRE, String.valueOf(rootNode.getId())), entryPreMap);
        LOGGER.info("********** buildFlowEntryPreMap,key:{},value:{}", rootNode.getId(), SerializationUtils.toJsonString(entryPreMap));
    }

    /**
     * 查找流程树所有子节点
     * 
     * @param rootNode - 根节点
     * @param dy - 流程实例表动态实体
     * @param isInstance - 是否实例
     * @return JobNode
     */
    public static JobNode findAllChildren(JobNode rootNode, DynamicObject dy, boolean isInstance) {
        // Records the entity name on every level; updateFlowStatus later uses it to find the flow
        // instance entity for a node.
        rootNode.setEntityName(dy.getDataEntityType().getName());

        // Each hrflowentry row becomes one child node, in row order; the later map walks depend on
        // that order.
        DynamicObjectCollection entirety = dy.getDynamicObjectCollection("hrflowentry");
        DynamicObjectType dynamicObjectType = entirety.getDynamicObjectType();
        for (DynamicObject dynamicObject : entirety) {
            String jobType = dynamicObject.getString("type");
            // Children are created lazily, so a flow with no rows keeps a null children list.
            if (rootNode.getChildren() == null) {
                rootNode.setChildren(new ArrayList<>());
            }
            JobNode node = new JobNode();
            node.setNodeType(jobType);

            // 连线关系id
            long boId = dynamicObject.getLong("entryboid");
            // relId keeps the row's entryboid, the id that other rows list in frontnodeentryids;
            // edges are matched on it, not on node ids.
            node.setRelId(boId);

            if (FlowJobTypeEnum.TYPE_START.getType().equalsIgnoreCase(jobType)) {
                // Start and end get the fixed ids 0 and -1 at every nesting level, so those ids
                // are not unique across a nested tree.
                node.setId(0L);
                node.setName(FlowJobTypeEnum.TYPE_START.getName().loadKDString());
            } else if (FlowJobTypeEnum.TYPE_END.getType().equalsIgnoreCase(jobType)) {
                node.setId(-1L);
                node.setName(FlowJobTypeEnum.TYPE_END.getName().loadKDString());
            } else if (FlowJobTypeEnum.TYPE_JOB.getType().equalsIgnoreCase(jobType)) {
                Object job;
                BasedataProp property;
                // Instance mode reads the instance reference; template mode reads the configured
                // job.
                if (isInstance) {
                    job = dynamicObject.get("jobins");
                    property = (BasedataProp)dynamicObjectType.getProperty("jobins");
                } else {
                    job = dynamicObject.get("job");
                    property = (BasedataProp)dynamicObjectType.getProperty("job");
                }
                // The reference may be a loaded object or just a pk; for a bare pk the job is
                // queried through its base entity to get the display name.
                if (job instanceof DynamicObject) {
                    node.setName(((DynamicObject)job).getString(property.getDisplayProp()));
                    node.setId(Long.parseLong(String.valueOf(((DynamicObject)job).getPkValue())));
                } else {
                    DynamicObject jobDy = new HRBaseServiceHelper(property.getBaseEntityId()).queryOne(job);
                    node.setName(jobDy.getString(property.getDisplayProp()));
                    node.setId(Long.parseLong(String.valueOf(job)));
                }
                node.setEntityName(property.getBaseEntityId());
                // In template mode the node id becomes the row's entryboid, so template trees key
                // their maps by row link ids: a job row with entryboid 12 gets id 12 whatever job
                // it points to.
                if (!isInstance) {
                    node.setId(boId);
                }
            } else if (FlowJobTypeEnum.TYPE_FLOW.getType().equalsIgnoreCase(jobType)) {
                Object jobFlow;
                BasedataProp property;
                if (isInstance) {
                    jobFlow = dynamicObject.get("jobflowins");
                    property = (BasedataProp)dynamicObjectType.getProperty("jobflowins");
                } else {
                    jobFlow = dynamicObject.get("jobflow");
                    property = (BasedataProp)dynamicObjectType.getProperty("jobflow");
                }
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(property.getBaseEntityId());
                if (jobFlow instanceof DynamicObject) {
                    node.setId(Long.parseLong(String.valueOf(((DynamicObject)jobFlow).getPkValue())));
                } else {
                    node.setId(Long.parseLong(String.valueOf(jobFlow)));
                }
                // The nested flow is always queried, even when already loaded, because the
                // recursion needs its own hrflowentry rows. The query uses the pk, before a
                // template node's id is replaced below.
                DynamicObject suDy = serviceHelper.queryOne(node.getId());
                node.setName(suDy.getString(property.getDisplayProp()));
                node.setEntityName(property.getBaseEntityId());
                if (!isInstance) {
                    node.setId(boId);
                }
                // The recursion fills the sub-flow's node with its own children, whose start and
                // end again get 0 and -1.
                findAllChildren(node, suDy, isInstance);
            }
            // Edges come from the row's frontnodeentryids, a ;-separated list of predecessor
            // entryboids; "101;102;" gives pid [101, 102] because empty parts are dropped.
            String preIds = dynamicObject.getString("frontnodeentryids");
            if (HRStringUtils.isNotEmpty(preIds)) {
                String[] preIdArray = preIds.split(";");
                node.setPid(Arrays.stream(preIdArray).filter(HRStringUtils::isNotEmpty).map(Long::parseLong).collect(Collectors.toList()));
            }
            rootNode.getChildren().add(node);
        }

        return rootNode;
    }

    /**
     * Walks one level's children; for each node it gathers the siblings whose pid names the node's
     * relId and resolves them to job ids. isRoot false marks a nested flow. With isPre true the
     * walk writes that nested flow's nodes and preJobs holds the jobs after the sub-flow in the
     * parent; with isPre false it is collect mode and only returns the sub-flow's first jobs into
     * preJobs.
     */
    private static void buildEntryNextMap(JobNode jobNode, Map<String, List<Object>> entryNextMap, List<Object> preJobs, boolean isRoot, boolean isPre) {
        List<JobNode> childrenList = jobNode.getChildren();
        for (JobNode child : childrenList) {
            String jobType = child.getNodeType();
            Long entryBoId = child.getRelId();
            // Nested end nodes never get an entry, and write-mode walks skip nested start nodes
            // too; the parent level already resolves edges into the sub-flow.
            if (!isRoot && FlowJobTypeEnum.TYPE_END.getType().equalsIgnoreCase(jobType)
                || (!isRoot && FlowJobTypeEnum.TYPE_START.getType().equalsIgnoreCase(jobType) && isPre)) {
                // 非根节点 排除结束或者启动
                continue;
            }
            // Ids of the jobs that follow this child; a sub-flow or nested end successor is
            // replaced by jobs, never stored as itself.
            List<Object> nextFlowJobs = Lists.newArrayListWithCapacity(10);
            for (JobNode sibling : childrenList) {
                List<Long> pidList = sibling.getPid();
                if (CollectionUtils.isEmpty(pidList)) {
                    continue;
                }
                for (Long pid : pidList) {
                    // Only the first matching pid counts for a sibling, so a duplicated
                    // predecessor id adds the sibling once.
                    if (Objects.nonNull(pid) && pid.equals(entryBoId)) {
                        String siblingNodeType = sibling.getNodeType();
                        Long siblingId = sibling.getId();
                        if (FlowJobTypeEnum.TYPE_JOB.getType().equalsIgnoreCase(siblingNodeType)) {
                            // A job successor is taken by its node id: the instance pk in instance
                            // mode, the entryboid in template mode.
                            nextFlowJobs.add(siblingId);
                            break;
                        }
                        if (FlowJobTypeEnum.TYPE_FLOW.getType().equalsIgnoreCase(siblingNodeType)) {
                            // A sub-flow successor is replaced by the jobs right after its start
                            // node, which collect mode appends to nextFlowJobs. Example: A
                            // precedes sub-flow F whose start leads to job 700, so A gets [700].
                            buildEntryNextMap(sibling, entryNextMap, nextFlowJobs, Boolean.FALSE, Boolean.FALSE);
                            break;
                        }
                        if (FlowJobTypeEnum.TYPE_END.getType().equalsIgnoreCase(siblingNodeType)) {
                            // At the root the end node's id -1 is kept as a successor, which lets
                            // a caller ask for it and so trigger clearEndFlow.
                            if (isRoot) {
                                nextFlowJobs.add(siblingId);
                            } else {
                                // 返回当前子工作流结束节点处
                                nextFlowJobs.addAll(preJobs);
                            }
                            break;
                        }
                        // Any other matched type, such as a start node, adds nothing.
                        break;
                    }
                }
            }
            // Collect mode ends at the nested start row: its successors are handed up and rows
            // after it are not visited; rows before it go through the branches below.
            if (!isRoot && FlowJobTypeEnum.TYPE_START.getType().equalsIgnoreCase(jobType) && !isPre) {
                preJobs.addAll(nextFlowJobs);
                break;
            } else if (FlowJobTypeEnum.TYPE_FLOW.getType().equalsIgnoreCase(jobType)) {
                // A sub-flow node gets no entry of its own; its successors become preJobs for the
                // write-mode walk, so jobs that lead to the nested end resolve to them. Example: F
                // followed by the root end gives nested job 700 the list [-1].
                buildEntryNextMap(child, entryNextMap, nextFlowJobs, Boolean.FALSE, Boolean.TRUE);
            } else {
                // Every other node, including the root start (key "0") and the root end (key
                // "-1"), is written under its String id; the root end gets an empty list unless
                // some row names it as a predecessor.
                entryNextMap.put(String.valueOf(child.getId()), nextFlowJobs);
            }

        }
    }

    /**
     * Mirror of buildEntryNextMap for predecessors. An edge from a sub-flow resolves to the jobs
     * just before its end node. A sub-flow's start node resolves to whatever precedes the sub-flow
     * in the parent. The map key is the node id as a String.
     */
    private static void buildEntryPreMap(JobNode jobNode, Map<String, List<Long>> entryPreMap, List<Long> preJobs, boolean isRoot, boolean isPre) {
        List<JobNode> childrenList = jobNode.getChildren();
        for (JobNode child : childrenList) {
            String jobType = child.getNodeType();
            long jobId = child.getId();
            List<Long> preFlowJobs = Lists.newArrayListWithCapacity(10);
            // The root start is written with an empty list before the pid check; having no
            // predecessors, it would otherwise get no entry.
            if (isRoot && FlowJobTypeEnum.TYPE_START.getType().equalsIgnoreCase(jobType)) {
                entryPreMap.put(String.valueOf(jobId), preFlowJobs);
            }
            List<Long> pidList = child.getPid();
            // Nodes without predecessors get no entry at all, so getEntryPreList returns null for
            // them, the root start excepted.
            if (CollectionUtils.isEmpty(pidList)) {
                continue;
            }
            // The outer loop runs over pids, so predecessors appear in the order listed in
            // frontnodeentryids.
            for (Long pid : pidList) {
                for (JobNode sibling : childrenList) {
                    String siblingNodeType = sibling.getNodeType();
                    long siblingId = sibling.getId();
                    if (Objects.nonNull(pid) && pid.equals(sibling.getRelId())) {
                        if (FlowJobTypeEnum.TYPE_JOB.getType().equalsIgnoreCase(siblingNodeType)) {
                            preFlowJobs.add(siblingId);
                            break;
                        }
                        if (FlowJobTypeEnum.TYPE_FLOW.getType().equalsIgnoreCase(siblingNodeType)) {
                            // A sub-flow predecessor is replaced, through collect mode, by the
                            // jobs just before that flow's end: a root end after sub-flow F whose
                            // last job is 700 gets [700].
                            buildEntryPreMap(sibling, entryPreMap, preFlowJobs, Boolean.FALSE, Boolean.FALSE);
                            break;
                        }
                        if (FlowJobTypeEnum.TYPE_START.getType().equalsIgnoreCase(siblingNodeType)) {
                            if (isRoot) {
                                // At the root the start's id 0 is kept, so a first job's
                                // predecessor list is [0].
                                preFlowJobs.add(siblingId);
                            } else {
                                // 返回当前子工作流开始节点处
                                preFlowJobs.addAll(preJobs);
                            }
                            break;
                        }
                        break;
                    }
                }
            }
            // In collect mode the nested end node's predecessors are handed up and the walk of
            // that flow stops there. This relies on the end row coming after the rows it depends
            // on. The other rows were put by the isPre=true walk; collect mode writes none of them.
            if (!isRoot && FlowJobTypeEnum.TYPE_END.getType().equalsIgnoreCase(jobType) && !isPre) {
                preJobs.addAll(preFlowJobs);
                break;
            } else if (!isRoot && !isPre) {
                continue;
            } else if (FlowJobTypeEnum.TYPE_FLOW.getType().equalsIgnoreCase(jobType)) {
                // A sub-flow gets no entry; its predecessors are passed down so that jobs right
                // after the nested start resolve to them. Example: job 500 before F makes F's
                // first job 700 map to [500].
                buildEntryPreMap(child, entryPreMap, preFlowJobs, Boolean.FALSE, Boolean.TRUE);
            } else {
                // Writes jobs and end nodes under their String id; nested end nodes in write mode
                // also use key "-1", so the last write to that key wins.
                entryPreMap.put(String.valueOf(jobId), preFlowJobs);
            }

        }
    }

    /**
     * @param dy 流程动态实体
     * @return FlowChartVo
     */
    public static FlowChartVo getFlowChartVo(DynamicObject dy, boolean isInstance) {
        // Builds chart data straight from the rows, not from the cached tree: nodes are keyed by
        // entryboid, edges are inverted from frontnodeentryids, and each node gets a display
        // status.
        FlowChartVo flowChartVo = new FlowChartVo();
        // The flow's own id, used as the status key for start and end rows.
        long parentFlowId = dy.getLong("id");
        DynamicObjectCollection flowEntryDys = dy.getDynamicObjectCollection("hrflowentry");
        Map<String, List<String>> nodeIdToNextIdMap = flowChartVo.getNodeIdToNextIdMap();
        Map<String, NodeInfo> nodeInfoMap = flowChartVo.getNodeInfoMap();
        Map<Long, String> nodeStatus = Maps.newHashMapWithExpectedSize(flowEntryDys.size());

        // Statuses are loaded only for instances; template charts mark every node USE below.
        if (isInstance) {
            getInsStatus(parentFlowId, dy, flowEntryDys, nodeStatus);
        }

        for (DynamicObject entry : flowEntryDys) {

            NodeInfo nodeInfo = new NodeInfo();
            String entryBoId = entry.getString("entryboid");
            String type = entry.getString("type");
            nodeInfo.setName(getFlowEntryEntityName(entry, isInstance));
            nodeInfo.setType(FlowJobTypeEnum.getEnumByType(type).getChartType());
            // The type must resolve through FlowJobTypeEnum, which supplies the chart's node type.
            nodeInfoMap.put(entryBoId, nodeInfo);

            String frontNodeIdStr = entry.getString("frontnodeentryids");
            if (HRStringUtils.isNotEmpty(frontNodeIdStr)) {
                for (String frontNodeBoId : frontNodeIdStr.split(";")) {
                    // Inverts the edges so that each predecessor id maps to the rows naming it:
                    // row 12 with "11" adds 12 to the list under 11. putIfAbsent creates the list
                    // on first use and computeIfPresent appends.
                    nodeIdToNextIdMap.putIfAbsent(frontNodeBoId, new ArrayList<>(10));
                    nodeIdToNextIdMap.computeIfPresent(frontNodeBoId, (oldKey, list) -> {
                        list.add(entryBoId);
                        return list;
                    });
                }
            }
            if ("end".equals(type)) {
                // The end node gets an empty successor list so the chart has an entry for it even
                // though no row follows it.
                nodeIdToNextIdMap.putIfAbsent(entryBoId, new ArrayList<>(0));
                flowChartVo.setEndNodeId(entryBoId);
            } else if ("start".equals(type)) {
                flowChartVo.setStartNodeId(entryBoId);
            }

            long entityId;
            if (!isInstance) {
                nodeInfo.setStatus(FlowChartStatusEnum.USE);
                continue;
            } else if ("jobflow".equals(type)) {
                // Instance rows are looked up by their instance pk, matching the keys that
                // getInsStatus puts.
                entityId = entry.getDynamicObject("jobflowins").getLong("id");
            } else if ("job".equals(type)) {
                entityId = entry.getDynamicObject("jobins").getLong("id");
            } else {
                // Start and end rows take the parent flow's own status.
                entityId = parentFlowId;
            }
            String status = nodeStatus.get(entityId);
            nodeInfo.setStatus(getFlowChartStatus(type, status));
        }
        return flowChartVo;
    }

    /**
     * Job and sub-flow rows use their enum's chart status. Start counts as traversed once the flow
     * has left the default status, end only once the flow has succeeded, and other types show USE.
     */
    private static FlowChartStatusEnum getFlowChartStatus(String type, String status) {
        if ("jobflow".equals(type)) {
            return FlowStatusEnum.getEnumByType(status).getChartStatus();
        } else if ("job".equals(type)) {
            return FlowJobStatusEnum.getEnumByType(status).getChartStatus();
        } else if ("start".equals(type)) {
            FlowStatusEnum flowStatus = FlowStatusEnum.getEnumByType(status);
            if (FlowStatusEnum.STATUS_DEFAULT == flowStatus) {
                return FlowChartStatusEnum.USE;
            } else {
                return FlowChartStatusEnum.TRAVERSED;
            }
        } else if ("end".equals(type)) {
            FlowStatusEnum flowStatus = FlowStatusEnum.getEnumByType(status);
            if (FlowStatusEnum.STATUS_RUN_SUCCESS == flowStatus) {
                return FlowChartStatusEnum.TRAVERSED;
            } else {
                return FlowChartStatusEnum.USE;
            }
        }
        return FlowChartStatusEnum.USE;
    }

    /**
     * Fills nodeStatus with instance pk to raw status for the job and sub-flow instances in the
     * rows, using two batch queries instead of one per row, then adds the parent flow's status.
     */
    private static void getInsStatus(long parentFlowInsId, DynamicObject parentDy, DynamicObjectCollection flowEntryDys, Map<Long, String> nodeStatus) {

        BasedataProp jobInsProperty = (BasedataProp)flowEntryDys.getDynamicObjectType().getProperty("jobins");
        BasedataProp flowInsProperty = (BasedataProp)flowEntryDys.getDynamicObjectType().getProperty("jobflowins");

        HRBaseServiceHelper parentHelper = new HRBaseServiceHelper(parentDy.getDataEntityType().getName());
        HRBaseServiceHelper jobInsHelper = new HRBaseServiceHelper(jobInsProperty.getBaseEntityId());
        HRBaseServiceHelper flowInsHelper = new HRBaseServiceHelper(flowInsProperty.getBaseEntityId());

        List<Long> jobInsIds = Lists.newArrayListWithExpectedSize(flowEntryDys.size());
        List<Long> flowInsIds = Lists.newArrayListWithExpectedSize(flowEntryDys.size());
        for (DynamicObject entry : flowEntryDys) {
            DynamicObject jobIns = entry.getDynamicObject(jobInsProperty);
            DynamicObject flowIns = entry.getDynamicObject(flowInsProperty);
            // A row carrying both references counts only as a job; each row contributes at most
            // one id.
            if (Objects.nonNull(jobIns)) {
                jobInsIds.add(jobIns.getLong("id"));
            } else if (Objects.nonNull(flowIns)) {
                flowInsIds.add(flowIns.getLong("id"));
            }
        }
        if (!jobInsIds.isEmpty()) {
            // Only id and jobstatus are selected, and toMap keys the result by id.
            QFilter jobInsIdFilter = new QFilter("id", "in", jobInsIds);

            nodeStatus.putAll(
                Arrays.stream(jobInsHelper.queryOriginalArray("id,jobstatus", new QFilter[] {jobInsIdFilter}))
                    .collect(Collectors.toMap(query -> query.getLong("id"), query -> query.getString("jobstatus"))));
        }
        if (!flowInsIds.isEmpty()) {
            QFilter flowInsIdFilter = new QFilter("id", "in", flowInsIds);
            nodeStatus.putAll(
                Arrays.stream(flowInsHelper.queryOriginalArray("id,flowstatus", new QFilter[] {flowInsIdFilter}))
                    .collect(Collectors.toMap(query -> query.getLong("id"), query -> query.getString("flowstatus"))));
        }
        // The parent is reloaded from the database, so its status reflects stored data rather than
        // the passed-in object.
        DynamicObject dbParent = parentHelper.loadSingle(parentDy.getPkValue());

        nodeStatus.put(parentFlowInsId, dbParent.getString("flowstatus"));
    }

    /**
     * 保存作业实例并更新所属流程实例状态
     * 
     * @param jobInsDy 作业实例表结构
     */
    public static void updateFlowJobStatus(DynamicObject jobInsDy) {

        // Null input does nothing.
        if (Objects.isNull(jobInsDy)) {
            return;
        }

        long currentFlowInsId = jobInsDy.getLong("curjobflowinsid");
        long rootFlowInsId = jobInsDy.getLong("rootjobflowinsid");
        // Only jobs linked into a flow instance with both ids, as buildInsDynamicObj links them,
        // are saved and rolled up; any other job is not saved here.
        if (currentFlowInsId != 0 && rootFlowInsId != 0) {
            IDataEntityType entityType = jobInsDy.getDataEntityType();
            HRBaseServiceHelper jobInsHelper = new HRBaseServiceHelper(entityType.getName());

            // Saved before the roll-up so that the isExists checks in updateFlowStatus see this
            // job's new status.
            jobInsHelper.saveOne(jobInsDy);

            // The node map is looked up by the root flow, since it holds every nested flow
            // instance of that tree; without it the job stays saved but no flow status changes.
            Map<String, JobNode> nodeIdToNodeMap = getNodeIdToNodeMapFromCache(rootFlowInsId);
            if (Objects.isNull(nodeIdToNodeMap)) {
                return;
            }

            FlowStatusEnum flowStatus;
            Date time;
            String jobStatus = jobInsDy.getString("jobstatus");
            // Maps the job status to the flow status to push up and the time to stamp: running
            // uses starttime, the other statuses use endtime.
            if (FlowJobStatusEnum.STATUS_RUN_SUCCESS.getStatus().equals(jobStatus)) {
                flowStatus = FlowStatusEnum.STATUS_RUN_SUCCESS;
                time = jobInsDy.getDate("endtime");
            } else if (FlowJobStatusEnum.STATUS_RUNNING.getStatus().equals(jobStatus)) {
                flowStatus = FlowStatusEnum.STATUS_RUNNING;
                time = jobInsDy.getDate("starttime");
            } else if (FlowJobStatusEnum.STATUS_RUN_FAIL.getStatus().equals(jobStatus)) {
                flowStatus = FlowStatusEnum.STATUS_RUN_FAIL;
                time = jobInsDy.getDate("endtime");
            } else {
                // Any other job status is pushed up as success.
                flowStatus = FlowStatusEnum.STATUS_RUN_SUCCESS;
                time = jobInsDy.getDate("endtime");
            }
            updateFlowStatus(nodeIdToNodeMap, currentFlowInsId, flowStatus, time);
        }
    }

    /**
     * Applies one status change to a flow instance and, when that flow changes, repeats for its
     * parent through curjobflowinsid, so a change climbs until a flow stays unchanged or has
     * parent id 0.
     */
    private static void updateFlowStatus(Map<String, JobNode> nodeIdToNodeMap, long currentFlowInsId, FlowStatusEnum flowStatus, Date time) {
        if (currentFlowInsId == 0) {
            return;
        }
        // The node supplies the flow instance's entity name; a flow absent from the map, or
        // without an entity name, stops the climb.
        JobNode jobNode = nodeIdToNodeMap.get(String.valueOf(currentFlowInsId));
        if (Objects.isNull(jobNode) || HRStringUtils.isEmpty(jobNode.getEntityName())) {
            return;
        }

        MainEntityType mainFlowEntityType = EntityMetadataCache.getDataEntityType(jobNode.getEntityName());
        // The child instance entities come from the jobflowins and jobins references of this flow
        // entity's hrflowentry rows.
        EntityType detailEntryEntityType = mainFlowEntityType.getAllEntities().get("hrflowentry");

        BasedataProp flowEntryInsProp = (BasedataProp)detailEntryEntityType.getProperty("jobflowins");
        BasedataProp jobEntryInsProp = (BasedataProp)detailEntryEntityType.getProperty("jobins");

        HRBaseServiceHelper mainFlowInsHelper = new HRBaseServiceHelper(mainFlowEntityType.getName());

        HRBaseServiceHelper subFlowInsHelper = null;
        // When a reference points at the _tpl base entity, the matching child check below is
        // skipped, so that kind of child counts as finished and not running.
        if (!"hbp_hrflowins_tpl".equals(flowEntryInsProp.getBaseEntityId())) {
            subFlowInsHelper = new HRBaseServiceHelper(flowEntryInsProp.getBaseEntityId());
        }

        HRBaseServiceHelper subJobInsHelper = null;
        if (!"hbp_hrjobins_tpl".equals(jobEntryInsProp.getBaseEntityId())) {
            subJobInsHelper = new HRBaseServiceHelper(jobEntryInsProp.getBaseEntityId());
        }

        // 加锁
        try (DLock lock = DLock.create("hrmp_hbp_flow_lock_key_" + currentFlowInsId)) {
            // One distributed lock per flow instance id covers roll-ups of the same flow; the
            // recursive call for the parent takes the parent's lock while this one is still held,
            // so locks are always taken child first.
            lock.lock();
            if (FlowStatusEnum.STATUS_RUN_SUCCESS == flowStatus) {
                // Success needs every direct child (curjobflowinsid equal to this flow) to be
                // successful; a child still running or failed leaves the flow as is, and a later
                // finishing child repeats the check.
                QFilter jobUnFinishFilter = new QFilter("jobstatus", "!=", FlowJobStatusEnum.STATUS_RUN_SUCCESS.getStatus());
                QFilter flowFilter = new QFilter("curjobflowinsid", "=", currentFlowInsId);
                QFilter flowUnFinishFilter = new QFilter("flowstatus", "!=", FlowStatusEnum.STATUS_RUN_SUCCESS.getStatus());
                boolean jobFinish = true;
                boolean flowFinish = true;
                if (subJobInsHelper != null) {
                    jobFinish = !subJobInsHelper.isExists(new QFilter[] {flowFilter, jobUnFinishFilter});
                }
                if (subFlowInsHelper != null) {
                    flowFinish = !subFlowInsHelper.isExists(new QFilter[] {flowFilter, flowUnFinishFilter});
                }
                if (jobFinish && flowFinish) {
                    DynamicObject flowIns = mainFlowInsHelper.loadSingle(currentFlowInsId);
                    flowIns.set("flowstatus", FlowStatusEnum.STATUS_RUN_SUCCESS.getStatus());
                    flowIns.set("endtime", time);
                    mainFlowInsHelper.updateOne(flowIns);
                    long parentFlowInsId = flowIns.getLong("curjobflowinsid");
                    // The recursion runs inside the lock, so the parent is checked only after this
                    // flow's success is stored.
                    updateFlowStatus(nodeIdToNodeMap, parentFlowInsId, flowStatus, time);
                }
            } else if (FlowStatusEnum.STATUS_RUNNING == flowStatus) {
                QFilter flowWaitingRunFilter = new QFilter("flowstatus", "=", FlowStatusEnum.STATUS_DEFAULT.getStatus());
                QFilter idFilter = new QFilter("id", "=", currentFlowInsId);
                // Only a flow still in the default status starts running, so the first running
                // child stamps starttime and later ones stop here without touching parents.
                if (mainFlowInsHelper.isExists(new QFilter[] {idFilter, flowWaitingRunFilter})) {
                    DynamicObject flowIns = mainFlowInsHelper.loadSingle(currentFlowInsId);
                    flowIns.set("flowstatus", FlowStatusEnum.STATUS_RUNNING.getStatus());
                    flowIns.set("starttime", time);
                    mainFlowInsHelper.updateOne(flowIns);
                    // 当前流程节点状态为执行中 父流程相同
                    long parentFlowInsId = flowIns.getLong("curjobflowinsid");
                    updateFlowStatus(nodeIdToNodeMap, parentFlowInsId, flowStatus, time);
                }
            } else if (FlowStatusEnum.STATUS_RUN_FAIL == flowStatus) {
                QFilter flowFailFilter = new QFilter("flowstatus", "=", FlowStatusEnum.STATUS_RUN_FAIL.getStatus());
                QFilter idFilter = new QFilter("id", "=", currentFlowInsId);
                // The first failure marks the flow failed with endtime and propagates the failure.
                if (!mainFlowInsHelper.isExists(new QFilter[] {idFilter, flowFailFilter})) {
                    DynamicObject flowIns = mainFlowInsHelper.loadSingle(currentFlowInsId);
                    flowIns.set("flowstatus", FlowStatusEnum.STATUS_RUN_FAIL.getStatus());
                    flowIns.set("endtime", time);
                    mainFlowInsHelper.updateOne(flowIns);
                    // 当前流程节点状态为执行失败 父流程相同
                    long parentFlowInsId = flowIns.getLong("curjobflowinsid");
                    updateFlowStatus(nodeIdToNodeMap, parentFlowInsId, flowStatus, time);
                } else {
                    // 判断其子节点是否有执行中流程
                    QFilter jobRunningFilter = new QFilter("jobstatus", "=", FlowJobStatusEnum.STATUS_RUNNING.getStatus());
                    QFilter flowFilter = new QFilter("curjobflowinsid", "=", currentFlowInsId);
                    QFilter flowRunningFilter = new QFilter("flowstatus", "=", FlowStatusEnum.STATUS_RUNNING.getStatus());
                    boolean jobNotRunning = true;
                    boolean flowNotRunning = true;
                    if (subJobInsHelper != null) {
                        jobNotRunning = !subJobInsHelper.isExists(new QFilter[] {flowFilter, jobRunningFilter});
                    }
                    if (subFlowInsHelper != null) {
                        flowNotRunning = !subFlowInsHelper.isExists(new QFilter[] {flowFilter, flowRunningFilter});
                    }
                    // Once no child is running, the failed flow's endtime moves to this time and
                    // the parent is updated the same way, so endtime ends at the last child to
                    // stop.
                    if (jobNotRunning && flowNotRunning) {
                        DynamicObject flowIns = mainFlowInsHelper.loadSingle(currentFlowInsId);
                        flowIns.set("endtime", time);
                        mainFlowInsHelper.updateOne(flowIns);
                        long parentFlowInsId = flowIns.getLong("curjobflowinsid");
                        updateFlowStatus(nodeIdToNodeMap, parentFlowInsId, flowStatus, time);
                    }
                }
            }
        } catch (Exception exception) {
            // Logs the full stack trace and rethrows, so the caller sees the failure;
            // try-with-resources releases the lock.
            LOGGER.error("update_flow_status_error:{}", CommonUtil.getStackTrace(exception));
            throw exception;
        }
    }

    /**
     * 从流程模板中创建流程实例
     * 
     * @param flowSettingDy 流程模板数据
     * @param flowInsEntityType 流程实例类型
     * @return 流程实例id
     */
    public static long createFlowInstance(DynamicObject flowSettingDy, DynamicObjectType flowInsEntityType) {
        // No extra key mapping, so only the defaultvalue to runvalue entry applies.
        return createFlowInstance(flowSettingDy, flowInsEntityType, null);
    }

    /**
     * 从流程模板中创建流程实例
     * 
     * @param flowSettingDy 流程模板数据
     * @param flowInsEntityType 流程实例类型
     * @param transKeyMap 类型转换
     * @return 流程实例id
     */
    public static long createFlowInstance(DynamicObject flowSettingDy, DynamicObjectType flowInsEntityType, Map<String, String> transKeyMap) {
        // 对传入值做防御处理
        Map<String, String> transKeyMapIns = Maps.newHashMapWithExpectedSize(16);
        // Defaults go in first so that caller entries with the same key replace them; the caller's
        // map itself is not modified.
        transKeyMapIns.putAll(TRANSFER_KEY_MAP);
        if (Objects.nonNull(transKeyMap)) {
            transKeyMapIns.putAll(transKeyMap);
        }
        // The root id is generated up front because every nested instance records it as
        // rootjobflowinsid.
        long flowInsId = ORM.create().genLongId(flowInsEntityType);
        DynamicObject flowInsDy = generateInsDy(flowInsEntityType, flowSettingDy, flowInsId, transKeyMapIns);
        LOGGER.info("createFlowInstance_root_flow_copy_success_{}", flowInsId);

        Map<String, List<DynamicObject>> map = Maps.newHashMapWithExpectedSize(16);

        // Loads every template the tree references, nested flows and jobs alike, keyed by id, so
        // the build below needs no further queries.
        Map<Long, DynamicObject> allSettingDyObj = getAllSettingDyObj(flowSettingDy);
        LOGGER.info("createFlowInstance_get_all_setting_dy_success_{}", flowInsId);

        // Builds all instances in memory, grouped by entity name; 100 caps the nesting depth.
        buildInsDynamicObj(map, flowInsId, flowInsDy, flowSettingDy, allSettingDyObj, transKeyMapIns, 100);

        LOGGER.info("createFlowInstance_build_ins_dy_success_{}", flowInsId);
        // All groups are saved in one required transaction: any failure marks it for rollback, so
        // no partial instance tree is stored.
        TXHandle required = TX.required();
        try {
            for (Map.Entry<String, List<DynamicObject>> entry : map.entrySet()) {
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entry.getKey());
                saveInsDys(dataEntityType, entry.getValue());
            }
            LOGGER.info("createFlowInstance_save_ins_dy_success_{}", flowInsId);
        } catch (Exception exception) {
            required.markRollback();
            LOGGER.error("createFlowInstance_save_ins_dy_error_{}_error_is_{}", flowInsId, CommonUtil.getStackTrace(exception));
            throw exception;
        } finally {
            required.close();
        }
        return flowInsId;
    }

    /**
     * 构造详情实例动态实体
     */
    private static void buildInsDynamicObj(Map<String, List<DynamicObject>> dyObjMap, long rootInsDyId, DynamicObject flowInsDy, DynamicObject flowSettingDy,
        Map<Long, DynamicObject> idToDyMap, Map<String, String> transKeyMap, int recursionDepth) {
        DynamicObjectType settingDyType = flowSettingDy.getDynamicObjectType();

        // The template's display name only feeds the error messages below.
        String settingMetaDisplayName = settingDyType.getDisplayName().getLocaleValue();
        // 防止递归次数过多,导致运行报错
        if (--recursionDepth == 0) {
            // The depth is decremented before the check, so a start value of 100 allows 99 levels:
            // the root call runs with 99, and the 100th level reaches 0 and throws. Siblings share
            // their level's value because it is passed by value.
            throw new KDBizException(MessageFormat.format(
                ResManager.loadKDString("[{0}]嵌套个数超过最大限制,请检查", "FlowJobHelper_0", "hrmp-hbp-business", new Object[0]), settingMetaDisplayName));
        }

        // This instance's id becomes the curjobflowinsid of every job and sub-flow instance
        // created for its rows.
        long parentFlowId = flowInsDy.getLong("id");
        // 放入当前流程实例
        IDataEntityType flowInsDyDataEntityType = flowInsDy.getDataEntityType();
        // Each flow instance is queued under its entity name before its children, so each group's
        // list follows a depth-first order.
        putIntoListMap(dyObjMap, flowInsDyDataEntityType.getName(), flowInsDy);
        DynamicObjectCollection settingDetailEntry = flowSettingDy.getDynamicObjectCollection("hrflowentry");
        DynamicObjectCollection insDetailEntry = flowInsDy.getDynamicObjectCollection("hrflowentry");

        // Template rows and instance rows are paired by index below, so their counts must match.
        if (settingDetailEntry.size() != insDetailEntry.size()) {
            String settingName = flowSettingDy.getString("name");
            throw new KDBizException(MessageFormat.format(ResManager
                .loadKDString("[{0}][{1}]生成实例失败,实例态明细分录行与配置态复制数量不相等", "FlowJobHelper_1", "hrmp-hbp-business", new Object[0]),
                settingMetaDisplayName, settingName));
        }

        BasedataProp insEntryJobFlowInsProp = (BasedataProp)insDetailEntry.getDynamicObjectType().getProperty("jobflowins");
        MainEntityType flowInsEntityType = EntityMetadataCache.getDataEntityType(insEntryJobFlowInsProp.getBaseEntityId());

        BasedataProp insEntryJobInsProp = (BasedataProp)insDetailEntry.getDynamicObjectType().getProperty("jobins");
        MainEntityType jobInsEntityType = EntityMetadataCache.getDataEntityType(insEntryJobInsProp.getBaseEntityId());

        // Counts the sub-flow and job rows so that their ids can be fetched in one batch per
        // entity.
        int flowInsCount = 0;
        int jobInsCount = 0;
        for (DynamicObject detail : settingDetailEntry) {
            String type = detail.getString("type");
            if ("jobflow".equals(type)) {
                flowInsCount++;
            } else if ("job".equals(type)) {
                jobInsCount++;
            }
        }
        long[] flowInsIds = null;
        if (flowInsCount > 0) {
            // genLongIds is called only for a positive count; otherwise the arrays stay null and
            // the null checks below skip those types.
            flowInsIds = ORM.create().genLongIds(flowInsEntityType, flowInsCount);
        }
        long[] jobInsIds = null;
        if (jobInsCount > 0) {
            jobInsIds = ORM.create().genLongIds(jobInsEntityType, jobInsCount);
        }
        int flowInsIndex = 0;
        int jobInsIndex = 0;
        for (int entryIndex = 0; entryIndex < settingDetailEntry.size(); entryIndex++) {
            DynamicObject settingDetail = settingDetailEntry.get(entryIndex);
            String type = settingDetail.getString("type");
            DynamicObject insDetail = insDetailEntry.get(entryIndex);
            if ("jobflow".equals(type) && flowInsIds != null) {
                DynamicObject settingDy = settingDetail.getDynamicObject("jobflow");
                long settingId = settingDy.getLong("id");
                // The row's reference is replaced by the fully loaded template from
                // getAllSettingDyObj, which carries its own hrflowentry rows for the recursion.
                DynamicObject completeSettingDy = idToDyMap.get(settingId);
                // Ids are consumed in row order through flowInsIndex, one per sub-flow row.
                DynamicObject detailFlowInsDy = generateInsDy(flowInsEntityType, completeSettingDy, flowInsIds[flowInsIndex], transKeyMap);

                detailFlowInsDy.set("rootjobflowinsid", rootInsDyId);
                detailFlowInsDy.set("curjobflowinsid", parentFlowId);

                // The instance row now points at the new sub-flow instance, which getInsStatus and
                // getFlowChartVo later read.
                insDetail.set("jobflowins", detailFlowInsDy);
                flowInsIndex++;

                // 递归构造动态实体
                buildInsDynamicObj(dyObjMap, rootInsDyId, detailFlowInsDy, completeSettingDy, idToDyMap, transKeyMap, recursionDepth);

            } else if ("job".equals(type) && jobInsIds != null) {
                DynamicObject settingDy = settingDetail.getDynamicObject("job");
                long settingId = settingDy.getLong("id");
                DynamicObject completeSettingDy = idToDyMap.get(settingId);
                DynamicObject detailJobInsDy = generateInsDy(jobInsEntityType, completeSettingDy, jobInsIds[jobInsIndex], transKeyMap);
                // Both links are set so that updateFlowJobStatus accepts this job and can climb
                // from its parent flow.
                detailJobInsDy.set("rootjobflowinsid", rootInsDyId);
                detailJobInsDy.set("curjobflowinsid", parentFlowId);

                insDetail.set("jobins", detailJobInsDy);
                jobInsIndex++;

                // 放入作业表
                putIntoListMap(dyObjMap, jobInsEntityType.getName(), detailJobInsDy);
            }
        }
    }

    /**
     * 对Map<String, List<E>>放入值
     * 
     * @param listMap map
     * @param key key
     * @param dy 动态实体
     * @param <T> class模板
     */
    private static <T> void putIntoListMap(Map<String, List<T>> listMap, String key, T dy) {
        // putIfAbsent creates the list on first use and computeIfPresent appends, so dy ends up at
        // the tail of its key's list.
        listMap.putIfAbsent(key, Lists.newArrayListWithExpectedSize(10));
        listMap.computeIfPresent(key, (oldKey, list) -> {
            list.add(dy);
            return list;
        });
    }

    /**
     * Merges the id lists of a nested template into the accumulated map, entity name by entity
     * name.
     */
    private static <T> void putAllIntoListMap(Map<String, List<T>> allListMap, Map<String, List<T>> putListMap) {
        for (Map.Entry<String, List<T>> entry : putListMap.entrySet()) {
            allListMap.putIfAbsent(entry.getKey(), entry.getValue());
            allListMap.computeIfPresent(entry.getKey(), (oldKey, list) -> {
                list.addAll(putListMap.get(oldKey));
                return list;
            });
        }
    }

    /**
     * 生成流程实例/作业实例动态实体
     * 
     * @param insEntityType 流程实例/作业实例实体动态类型
     * @param completeSettingDy 配置完全体
     * @param insId 实例id
     * @param transKeyMap 类型转换
     * @return insDy
     */
    private static DynamicObject generateInsDy(DynamicObjectType insEntityType, DynamicObject completeSettingDy, long insId, Map<String, String> transKeyMap) {
        // Creates a blank instance, copies the template into it through HRDynamicObjectUtils.copy
        // with the key map, then overrides pk, settingid and status.
        DynamicObject insDy = new DynamicObject(insEntityType);
        HRDynamicObjectUtils.copy(completeSettingDy, insDy, transKeyMap);
        // 设置实例主键
        insDy.set(insEntityType.getPrimaryKey(), insId);
        // settingid records the template's pk, the link from an instance back to its
        // configuration.
        insDy.set("settingid", completeSettingDy.getPkValue());
        // A flow instance starts in the default flow status, an entity with only jobstatus gets
        // the default job status, and one with neither keeps the copied values.
        if (HRDynamicObjectUtils.isPropertyExist(insDy, "flowstatus")) {
            insDy.set("flowstatus", FlowStatusEnum.STATUS_DEFAULT.getStatus());
        } else if (HRDynamicObjectUtils.isPropertyExist(insDy, "jobstatus")) {
            insDy.set("jobstatus", FlowJobStatusEnum.STATUS_DEFAULT.getStatus());
        }

        return insDy;
    }

    /**
     * 保存流程实例/作业实例
     * 
     * @param objectType 流程实例/作业实例对象类型
     * @param insData 流程实例/作业实例表
     */
    private static void saveInsDys(DynamicObjectType objectType, List<DynamicObject> insData) {
        // A null type, a null list or an empty list does nothing.
        if (Objects.isNull(insData) || Objects.isNull(objectType) || insData.isEmpty()) {
            return;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(objectType.getName());
        // One batch save per entity group.
        helper.save(insData.toArray(new DynamicObject[0]));
    }

    /**
     * 获取到所有setting动态实体
     * 
     * @param flowSettingDy - 流程模板
     * @return Map<Long, DynamicObject>
     */
    private static Map<Long, DynamicObject> getAllSettingDyObj(DynamicObject flowSettingDy) {
        // Collects ids per entity name, then loads each group in one query with an id-in filter.
        Map<String, List<Object>> settingFlowIds = getSettingFlowIds(flowSettingDy);
        Map<Long, DynamicObject> idToDyMap = Maps.newHashMapWithExpectedSize(16);
        for (Map.Entry<String, List<Object>> entry : settingFlowIds.entrySet()) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper(entry.getKey());
            QFilter idFilter = new QFilter("id", "in", entry.getValue());
            // Full objects are loaded, not just ids, so nested templates bring the entry rows that
            // buildInsDynamicObj needs.
            idToDyMap.putAll(Arrays.stream(helper.loadDynamicObjectArray(new QFilter[] {idFilter})).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy)));
        }
        return idToDyMap;
    }

    /**
     * 获取流程下嵌套的所有流程模板id
     * 
     * @param flowSettingDy - 流程
     * @return Map
     */
    private static Map<String, List<Object>> getSettingFlowIds(DynamicObject flowSettingDy) {
        Map<String, List<Object>> idsMap = Maps.newHashMapWithExpectedSize(16);
        IDataEntityType dataEntityType = flowSettingDy.getDataEntityType();
        // The template's own pk is recorded under its entity so that the root is loaded too.
        putIntoListMap(idsMap, dataEntityType.getName(), flowSettingDy.getPkValue());
        DynamicObjectCollection flowEntryDys = flowSettingDy.getDynamicObjectCollection("hrflowentry");

        DynamicObjectType entryDyType = flowEntryDys.getDynamicObjectType();
        BasedataProp flowEntryProp = (BasedataProp)entryDyType.getProperty("jobflow");
        BasedataProp jobEntryProp = (BasedataProp)entryDyType.getProperty("job");
        HRBaseServiceHelper flowHelper = new HRBaseServiceHelper(flowEntryProp.getBaseEntityId());
        for (DynamicObject entry : flowEntryDys) {
            String type = entry.getString("type");
            if ("jobflow".equals(type)) {
                // The reference may be a loaded object or a bare pk; both resolve to the pk.
                Object id =
                    entry.get(flowEntryProp) instanceof DynamicObject ? ((DynamicObject)entry.get(flowEntryProp)).getPkValue() : entry.get(flowEntryProp);
                // Each sub-flow is loaded and walked recursively, so ids from every nesting level
                // end up in the result.
                DynamicObject subFlow = flowHelper.loadSingle(id);
                putAllIntoListMap(idsMap, getSettingFlowIds(subFlow));
            } else if ("job".equals(type)) {
                Object id = entry.get(jobEntryProp) instanceof DynamicObject ? ((DynamicObject)entry.get(jobEntryProp)).getPkValue() : entry.get(jobEntryProp);
                // Jobs are recorded only by id under the job base entity; getAllSettingDyObj loads
                // their content later.
                putIntoListMap(idsMap, jobEntryProp.getBaseEntityId(), id);
            }
        }
        return idsMap;
    }

    /**
     * 获取节点名称
     * 
     * @param node - 动态实体
     * @return String
     */
    public static String getFlowEntryEntityName(DynamicObject node) {
        return getFlowEntryEntityName(node, false);
    }

    /**
     * 获取节点名称
     * 
     * @param node - 动态实体
     * @param isInstance - 是否是实例
     * @return String
     */
    public static String getFlowEntryEntityName(DynamicObject node, boolean isInstance) {
        // Returns an empty string for an unknown type or a missing reference.
        String nodeName = "";
        String type = node.getString("type");
        if ("start".equals(type) || "end".equals(type)) {
            IDataEntityProperty property = node.getDataEntityType().getProperties().get("type");
            if (property instanceof ComboProp) {
                ComboProp comboProp = (ComboProp)property;
                // Start and end take the combo item name for their type value from the type
                // field's metadata.
                nodeName = comboProp.getItemByName(type);
            }
        } else if ("job".equals(type)) {
            DynamicObject job;
            if (isInstance) {
                job = node.getDynamicObject("jobins");
            } else {
                job = node.getDynamicObject("job");
            }
            if (Objects.nonNull(job)) {
                // Job and flow names come from the referenced object's name field: the instance in
                // instance mode, the configured object otherwise.
                nodeName = job.getString("name");
            }
        } else if ("jobflow".equals(type)) {
            DynamicObject jobFlow;
            if (isInstance) {
                jobFlow = node.getDynamicObject("jobflowins");
            } else {
                jobFlow = node.getDynamicObject("jobflow");
            }
            if (Objects.nonNull(jobFlow)) {
                nodeName = jobFlow.getString("name");
            }
        }
        return nodeName;
    }

    /**
     * tpl实例 根据实例主键id获取jobNode Map从缓存
     * 
     * @param flowInstanceId - 流程实例主键
     * @return Map
     */
    public static Map<String, JobNode> getNodeIdToNodeMapFromCache(Long flowInstanceId) {
        // Reads the local map first; on a miss the shared cache returns a map of plain maps,
        // because serialization loses the JobNode type.
        String key = String.join(CACHE_STRING_SPLIT, CACHE_FLOW_ID_TO_NODE, String.valueOf(flowInstanceId));
        Map<String, JobNode> nodeIdToJobNodeMap = NODE_ID_TO_JOB_NODE_MAP.get(key);
        if (null == nodeIdToJobNodeMap) {
            Map<String, Object> cacheMap = (Map<String, Object>)CACHE.get(key, Map.class);
            if (null != cacheMap) {
                nodeIdToJobNodeMap = Maps.newHashMapWithExpectedSize(cacheMap.size());
                for (Map.Entry<String, Object> entry : cacheMap.entrySet()) {
                    // Each value is turned back into a JobNode by a JSON round trip; entries whose
                    // value is not a map are dropped.
                    if (entry.getValue() instanceof Map) {
                        nodeIdToJobNodeMap.put(entry.getKey(), convertMapToObject((Map)entry.getValue(), JobNode.class));
                    }
                }
                // The converted map is stored locally so the conversion runs once per flow per
                // JVM; null is returned when neither layer has the entry.
                NODE_ID_TO_JOB_NODE_MAP.put(key, nodeIdToJobNodeMap);
            }
        }
        return nodeIdToJobNodeMap;
    }

    /**
     * 获取节点id到节点实体关联
     *
     * @param jobNode 节点
     * @return Map
     */
    private static Map<String, JobNode> getNodeIdToNodeMap(JobNode jobNode) {
        // Flattens the tree into id to node, root included; each value keeps its children.
        Map<String, JobNode> idToJobNodeMap = Maps.newHashMapWithExpectedSize(16);
        idToJobNodeMap.put(String.valueOf(jobNode.getId()), jobNode);
        List<JobNode> children = jobNode.getChildren();
        if (Objects.nonNull(children) && !children.isEmpty()) {
            for (JobNode childNode : children) {
                // Start and end use ids 0 and -1 at every level, so putAll keeps whichever such
                // node is merged last; updateFlowStatus only looks up flow instance ids.
                idToJobNodeMap.putAll(getNodeIdToNodeMap(childNode));
            }
        }
        return idToJobNodeMap;
    }

    /**
     * A null map gives null; otherwise the map is written to JSON and read back as clazz.
     */
    public static <T> T convertMapToObject(Map map, Class<T> clazz) {
        if (Objects.nonNull(map)) {
            // 先序列化为json再反序列化为目标类型
            return SerializationUtils.fromJsonString(SerializationUtils.toJsonString(map), clazz);
        }
        return null;
    }

}
