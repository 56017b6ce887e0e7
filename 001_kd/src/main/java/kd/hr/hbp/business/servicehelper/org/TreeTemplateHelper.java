/*
 * Static helpers for the organization and org-team tree forms. They query struct rows through HR
 * DAOs with QFilter conditions, pick a tree root from the common prefix of the permitted structure
 * long numbers, and turn permission results into like/in filters. They also build TreeNode lists
 * for searches and collect the org ids behind a selected node. A structure long number is a
 * '!'-separated chain of struct numbers, so 'structlongnumber like X%' selects a node together
 * with its descendants. Permission filters come from assemblyStructLongNumberFilterInPerm and are
 * combined with the caller's tree filters before each query.
 */
package kd.hr.hbp.business.servicehelper.org;

import com.google.common.collect.Lists;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.org.util.OrgTreeUtils;
import kd.hr.hbp.business.util.OrgServiceUtil;
import kd.hr.hbp.common.constants.org.OrgTreeSearchParam;
import kd.hr.hbp.common.constants.org.TreeTemplateConstants;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.AuthorizedOrgTeamResult;
import kd.hr.hbp.common.model.OrgSubInfo;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.org.model.OrgTreeModel;

/**
 * Has no mutable state: its two static fields are a logger and a string constant, so each method
 * works only from its arguments, the queries it runs and the page cache it is handed.
 */
public class TreeTemplateHelper {

    protected final static Log logger = LogFactory.getLog(TreeTemplateHelper.class);

    private static final String OT_TREE_FOCUS_KEY = "ot_tree_focus_key";

    /**
     * 获取当前树的根节点
     *
     * @param structEntityName 树分录实体
     * @param selectFields 查询字段
     * @param permFilter 权限过滤条件
     * @param commonFilter 公共过滤条件
     * @return 根节点数据
     */
    public static DynamicObject getCurTreeRootNodeDynamicObj(String structEntityName, String selectFields,
                                                             QFilter permFilter, QFilter commonFilter) {
        // Passes commonFilter in both filter slots, so the same condition narrows the first query
        // as the tree business filter and later selects the root row by its long number.
        return getCurTreeRootNodeDynamicObj(structEntityName, selectFields, permFilter, commonFilter, commonFilter);
    }

    /**
     * 获取当前树的根节点
     *
     * @param structEntityName 树分录实体
     * @param selectFields 查询字段
     * @param permFilter 权限过滤条件
     * @param treeBizFilter 树业务过滤条件
     * @param commonFilter 公共过滤条件
     * @return 根节点数据
     */
    public static DynamicObject getCurTreeRootNodeDynamicObj(String structEntityName, String selectFields,
        QFilter permFilter, QFilter treeBizFilter, QFilter commonFilter) {
        // Finds the root among the rows that pass both permFilter and treeBizFilter. Zero rows
        // give null and one row is returned as it stands. Two or more rows are reduced to their
        // common long-number prefix, and that prefix's own row is fetched.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(structEntityName);
        // 查询adminOrgStruct
        DynamicObject[] dynamicObjects = serviceHelper.queryOriginalArray(selectFields, new QFilter[]{
            permFilter, treeBizFilter});
        if (null == dynamicObjects || dynamicObjects.length < 1) {
            return null;
        }
        // With exactly one row, that row is the root; the prefix lookup and commonFilter are
        // skipped for it.
        if (1 == dynamicObjects.length) {
            return dynamicObjects[0];
        }
        // The prefix is the shared ancestor path of all the permitted rows. For example, rows
        // under two sibling branches resolve to the long number of the ancestor they both sit
        // under.
        String commonParentStructLongNumber = getParentOrgStructLongNumberByOrgArray(dynamicObjects);
        // Only the long-number equality and commonFilter are applied here, not permFilter, so an
        // ancestor that was outside the permitted rows can still be returned as the root.
        QFilter[] filters = new QFilter[]{new QFilter("structlongnumber", "=",
            commonParentStructLongNumber), commonFilter};
        return serviceHelper.queryOriginalOne(selectFields, filters);
    }

    /**
     * Org-team variant of root finding: it scans only the rows that pass treeBizFilter and
     * commonFilter, then picks a root by classify value 1010, by a two-level prefix, or by the
     * deepest 1010 ancestor on the shared path.
     */
    public static DynamicObject getCurOrgTeamTreeRootNodeDyn(String structEntityName, String selectFields,
                                                             QFilter treeBizFilter, QFilter commonFilter) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(structEntityName);
        // The scan reads only id, boid, long number and classify; the full selectFields row is
        // fetched separately once the root row is known.
        String queryFields = "id,orgteam.boid boid,structlongnumber,orgteam.otclassify.id otclassify";
        // 查询adminOrgStruct
        DynamicObject[] dynArr = serviceHelper.queryOriginalArray(queryFields, new QFilter[]{
                treeBizFilter, commonFilter});
        if (ObjectUtils.isEmpty(dynArr)) {
            return null;
        }
        // A lone row becomes the root directly only when its classify id is 1010; otherwise it
        // continues through the prefix logic below like a multi-row result.
        if (1 == dynArr.length) {
            DynamicObject dyn = dynArr[0];
            String otClassify = dyn.getString("otclassify");
            if ("1010".equals(otClassify)) {
                // 分类为1010的唯一节点直接作为根节点
                return serviceHelper.queryOriginalOne(selectFields, dyn.getLong("id"));
            }
        }
        String commonPrefixLongNumber = getParentOrgStructLongNumberByOrgArray(dynArr);
        // When the common prefix is exactly as long as
        // TreeTemplateConstants.TWO_LONG_NUMBER_LENGTH, the row with that long number is returned
        // without checking its classify.
        if (commonPrefixLongNumber.length() == TreeTemplateConstants.TWO_LONG_NUMBER_LENGTH) {
            QFilter longNumberFilter = new QFilter("structlongnumber", "=",
                    commonPrefixLongNumber);
            return serviceHelper.queryOriginalOne(selectFields, new QFilter[]{longNumberFilter, commonFilter});
        }
        // 公共前缀超过两位时，按前缀中的各级结构编码查询，取最深一级分类为1010的节点
        List<String> structNumberList = Arrays.asList(commonPrefixLongNumber.split("!"));
        // Example: prefix A!B!C splits into [A, B, C], and this query returns the rows whose
        // orgteam struct number is A, B or C and that pass commonFilter, i.e. the levels along the
        // shared path.
        DynamicObjectCollection dynCol = serviceHelper.queryOriginalCollection(queryFields, new QFilter[]{
                new QFilter("orgteam.structnumber", "in", structNumberList), commonFilter}, null);
        // 由短到长排序
        if (!ObjectUtils.isEmpty(dynCol)) {
            dynCol.sort(Comparator.comparing(o -> o.getString("structlongnumber").length()));
        }
        // Remains null when no row on the path has classify 1010, and the final query then filters
        // on a null long number.
        String commonPrefixLongNumberNew = null;
        // Walking from the end visits the longest long number first, so the first 1010 hit is the
        // deepest one. Example: rows A, A!B, A!B!C where A and A!B are 1010 pick A!B.
        for (int i = dynCol.size() - 1; i >= 0; i--) {
            DynamicObject dyn = dynCol.get(i);
            String otClassify = dyn.getString("otclassify");
            if ("1010".equals(otClassify)) {
                commonPrefixLongNumberNew = dyn.getString("structlongnumber");
                break;
            }
        }
        QFilter[] filters = new QFilter[]{
                new QFilter("structlongnumber", "=", commonPrefixLongNumberNew),
                commonFilter
        };
        return serviceHelper.queryOriginalOne(selectFields, filters);
    }

    /**
     * Builds an 'in' filter on subStructNumberProperty from the struct numbers that
     * OrgTreeUtils.getSubStructNumbers derives for currentStructLongNumber out of every long
     * number passing the enable and status filters; the false flag is passed through unchanged.
     */
    public static QFilter getAllPermissionStructNumbers(String currentStructLongNumber,
                                                        String entityName,
                                                        QFilter orgEnableFilter,
                                                        QFilter dataStatusAndBsedFilter,
                                                        String subStructNumberProperty) {

        List<String> allPermissionStructLongNumbers = getAllPermissionStructLongNumbers(entityName,
            orgEnableFilter, dataStatusAndBsedFilter);
        List<String> subStructNumbers = OrgTreeUtils.getSubStructNumbers(
            currentStructLongNumber,
            allPermissionStructLongNumbers, false);

        return new QFilter(subStructNumberProperty, "in", subStructNumbers);
    }

    /**
     * Returns one long number per row that passes both filters, with no sort order and with
     * repeated long numbers kept.
     */
    public static List<String> getAllPermissionStructLongNumbers(String entityName, QFilter orgEnableFilter,
                                                                 QFilter dataStatusAndBsedFilter) {
        @SuppressWarnings("deprecation")
        DynamicObjectCollection collection = HRBaseDaoFactory.getInstance(entityName)
                .queryColl("structlongnumber", new QFilter[]{orgEnableFilter, dataStatusAndBsedFilter},
                        null);

        return collection.stream().map(dynamicObject ->
                dynamicObject.getString("structlongnumber")).collect(Collectors.toList());
    }

    /**
     * Array-filter form with a sort order; getOrgStructLongNumberByPermOrg uses it for users who
     * hold permission on all orgs.
     */
    public static List<String> getAllPermissionStructLongNumbers(String entityName,
        QFilter[] qFilters, String orderBys) {
        DynamicObjectCollection collection = HRBaseDaoFactory.getInstance(entityName).queryColl(
            "structlongnumber", qFilters, orderBys);
        return collection.stream().map(dynamicObject ->
            dynamicObject.getString("structlongnumber")).collect(Collectors.toList());
    }

    /**
     * 获取权限范围内（含下级）的长编码集合
     * @param permissionModel 有权限的组织
     * @param entityName 实体
     * @param orgTreeFilter 控制组织状态的filter
     * @param orgIdProperty 组织id属性
     * @param orderBys 排序规则
     * @return structLongNumberList
     */
    public static List<String> getPermissionStructLongNumbersWithSub(AuthorizedOrgResultWithSub permissionModel,
                                                                     String entityName, QFilter orgTreeFilter,
                                                                     String orgIdProperty, String orderBys) {

        // A null filter means the permission model listed no orgs, so an empty list is returned
        // rather than running the query with no permission condition.
        QFilter likeQFilter = getPermStructLongNumberFilter(permissionModel, orgIdProperty);
        if (likeQFilter == null) {
            return new ArrayList<>();
        }

        @SuppressWarnings("deprecation")
        DynamicObjectCollection collection = HRBaseDaoFactory.getInstance(entityName)
                .queryColl("structlongnumber", new QFilter[]{orgTreeFilter, likeQFilter},
                        orderBys);
        return collection.stream().map(dynamicObject ->
                dynamicObject.getString("structlongnumber")).collect(Collectors.toList());
    }


    public static List<String> getPermStructLongNumberWithSubInOrgTeam(AuthorizedOrgResultWithSub permissionModel,
                                                                       String entityName, QFilter orgTreeFilter,
                                                                       QFilter otTreeFocusFilter, String orgIdProperty,
                                                                       Set<Long> leafTreeOtClass) {

        QFilter likeQFilter = getPermStructLongNumberFilter(permissionModel, orgIdProperty);
        if (likeQFilter == null) {
            return new ArrayList<>();
        }
        // The struct number and org-team id are selected with the long number. The rows go to
        // getTreeOrgTypeStructLongNumber, which adds ancestor long numbers when leafTreeOtClass
        // holds exactly one classify.
        String selectFiled = String.join(",", "orgteam.structnumber", "structlongnumber",
                "orgteam.id");

        @SuppressWarnings("deprecation")
        DynamicObjectCollection collection = HRBaseDaoFactory.getInstance(entityName)
                .queryColl(selectFiled, new QFilter[]{orgTreeFilter, likeQFilter},
                        null);
        return getTreeOrgTypeStructLongNumber(entityName, collection, leafTreeOtClass, otTreeFocusFilter);
    }

    /**
     * Merges both kinds of permission into one filter. Example: org P with sub and long number
     * A!B, plus org Q without sub and id 7, give structlongnumber like 'A!B%' OR orgIdProperty in
     * (7). With neither kind present the result is null.
     */
    public static QFilter getPermStructLongNumberFilter(AuthorizedOrgResultWithSub permissionModel, String orgIdProperty) {
        List<Long> orgIdWithOutSub = Lists.newArrayList();
        // The AtomicReference is a mutable holder, so the forEach lambda in
        // assemblyStructLongNumberFilterInPerm can store the first like filter and OR later ones
        // onto it.
        AtomicReference<QFilter> structLongNumberFilters = new AtomicReference<>();
        assemblyStructLongNumberFilterInPerm(permissionModel, orgIdWithOutSub, structLongNumberFilters);
        // 不含下级组织的id查询条件
        QFilter orgIdWithOutSubFilter = getOrgIdWithSubFilter(orgIdWithOutSub, orgIdProperty);
        // 组装有权限的_长编码_条件
        QFilter likeQFilter = structLongNumberFilters.get();
        if (likeQFilter == null && orgIdWithOutSubFilter != null) {
            likeQFilter = orgIdWithOutSubFilter;
        } else if (likeQFilter != null && orgIdWithOutSubFilter != null) {
            // The or() result is not reassigned; the returned likeQFilter is the same object that
            // or() was called on.
            likeQFilter.or(orgIdWithOutSubFilter);
        }
        return likeQFilter;
    }

    /**
     * 获取查询分录权限控制不包含子节点信息的过滤条件
     *
     * @param orgIdWithOutSub   不包含子节点的行政组织id
     * @param orgIdProperty     组织id属性
     * @return orgIdFilter
     */
    public static QFilter getOrgIdWithSubFilter(List<Long> orgIdWithOutSub, String orgIdProperty) {
        // An empty id list yields null, which tells callers there are no no-sub orgs to OR in.
        if (!CollectionUtils.isEmpty(orgIdWithOutSub)) {
            return new QFilter(orgIdProperty, "in", orgIdWithOutSub);
        }
        return null;
    }

    /**
     * 组装行政组织权限管控中的分录长编码
     *
     * @param permissionModel           权限
     * @param orgIdWithOutSub           不包含子节点的的行政组织id
     * @param structLongNumberFilters   包含子节点的长编码条件
     */
    public static void assemblyStructLongNumberFilterInPerm(AuthorizedOrgResultWithSub permissionModel,
                                                            List<Long> orgIdWithOutSub,
                                                            AtomicReference<QFilter> structLongNumberFilters) {
        // Sends each permitted org to getPermStructLongNumberLikeAndOutSub, which fills the id
        // list and the filter holder in place.
        List<OrgSubInfo> permOrgWithSub = permissionModel.getHasPermOrgsWithSub();
        permOrgWithSub.forEach(
                adminOrg -> getPermStructLongNumberLikeAndOutSub(orgIdWithOutSub, structLongNumberFilters, adminOrg));
    }

    /**
     * 含下级与不含下级分不同情况拼接到结构中
     *
     * @param orgIdWithOutSub           不含下级
     * @param structLongNumberFilters   含下级
     * @param orgSubInfo                权限结构
     */
    public static void getPermStructLongNumberLikeAndOutSub(List<Long> orgIdWithOutSub,
                                                            AtomicReference<QFilter> structLongNumberFilters,
                                                            OrgSubInfo orgSubInfo) {
        String longStructNumber = orgSubInfo.getLongStructNumber();
        // A contains-sub org matches itself and its descendants by long-number prefix, so A!B%
        // covers A!B and A!B!C. A no-sub org is matched only by its own org id.
        if (orgSubInfo.isContainsSub()) {
            QFilter structLongNumberFilter = new QFilter("structlongnumber", "like", longStructNumber + "%");
            // The first like filter becomes the holder's value, and later ones are ORed onto that
            // same object.
            if (null == structLongNumberFilters.get()) {
                structLongNumberFilters.set(structLongNumberFilter);
            } else {
                structLongNumberFilters.get().or(structLongNumberFilter);
            }
        } else {
            orgIdWithOutSub.add(orgSubInfo.getOrgId());
        }
    }

    /**
     * <pre>
     * 组装查询条件的过滤器长编码和id的两个过滤条件的或对象
     * </pre>
     *
     * @param permissionModel 有权限的组织
     * @return QFilter LikeOrIn
     */
    public static QFilter getOrgAndSubInPermFilter(AuthorizedOrgResultWithSub permissionModel, String orgIdProperty) {
        // Same combination as getPermStructLongNumberFilter, but it builds a fresh 'in' filter for
        // each branch it returns.
        List<Long> orgIdWithOutSub = Lists.newArrayList();
        AtomicReference<QFilter> structLongNumberFilters = new AtomicReference<>();
        assemblyStructLongNumberFilterInPerm(permissionModel, orgIdWithOutSub, structLongNumberFilters);
        //长编码的查询条件
        QFilter structLongNumberFilter = structLongNumberFilters.get();
        // With no like filter, only the id list is used. With both, the id list is ORed onto the
        // like filter. Otherwise the like filter is returned alone, and it is null when the model
        // lists no contains-sub orgs either.
        if (ObjectUtils.isEmpty(structLongNumberFilters.get()) && !CollectionUtils.isEmpty(orgIdWithOutSub)) {
            return new QFilter(orgIdProperty, "in", orgIdWithOutSub);
        } else if (!ObjectUtils.isEmpty(structLongNumberFilters.get()) && !CollectionUtils.isEmpty(orgIdWithOutSub)) {
            return structLongNumberFilter.or(new QFilter(orgIdProperty, "in", orgIdWithOutSub));
        } else {
            return structLongNumberFilter;
        }
    }


    /**
     * 按权限获取组织结构长编码集合
     */
    public static List<String> getOrgStructLongNumberByPermOrg(OrgTreeModel orgTreeModel,
        QFilter orgTreeFilter, AuthorizedOrgResultWithSub permissionModel, String orgIdProperty, String orderBys) {

        // Users with permission on all orgs get every long number passing orgTreeFilter; other
        // users get only the long numbers under their permitted orgs or equal to their no-sub org
        // ids.
        String entityName = orgTreeModel.getEntityName();
        if (permissionModel.isHasAllOrgPerm()) {
            return getAllPermissionStructLongNumbers(entityName, new QFilter[]{orgTreeFilter}, orderBys);
        } else {
            return getPermissionStructLongNumbersWithSub(permissionModel, entityName, orgTreeFilter, orgIdProperty,
                orderBys);
        }
    }

    /**
     * 计算分录数据结构长编码的公共前缀
     *
     * @param adminStructDyObjs 分录数组
     * @return commonPrefixStructLongNumber
     */
    public static String getParentOrgStructLongNumberByOrgArray(DynamicObject[] adminStructDyObjs) {
        // A set drops repeated long numbers before they reach the common-prefix calculation.
        Set<String> structLongNumSet = new HashSet<>(4);
        for (DynamicObject adminStructDy : adminStructDyObjs) {
            structLongNumSet.add(adminStructDy.getString("structlongnumber"));
        }
        return OrgTreeUtils.getCommonPrefixStructLongNumber(new ArrayList<>(structLongNumSet));
    }

    /**
     * Fills a root TreeNode from a struct row. Id and text come from the model's configured keys,
     * falling back to id and name when a key is empty. The node is opened with an empty child
     * list, and its data holds the boid string that getAllOrgBoId and getAllOrgTeamBoId later
     * parse as a long.
     */
    public static void encapsulateRootOrgTeamNode(TreeNode rootNode, DynamicObject dyn, OrgTreeModel orgTreeModel) {
        String nodeIdKey = orgTreeModel.getNodeIdKey();
        String nodeTextKey = orgTreeModel.getNodeTextKey();
        rootNode.setId(dyn.getString(StringUtils.isEmpty(nodeIdKey)
                ? "id" : nodeIdKey));
        rootNode.setText(dyn.getString(StringUtils.isEmpty(nodeTextKey)
                ? "name" : nodeTextKey));
        rootNode.setLongNumber(dyn.getString("structlongnumber"));
        rootNode.setIsOpened(Boolean.TRUE);
        rootNode.setChildren(new ArrayList<>(16));
        rootNode.setData(dyn.getString("boid"));
    }

    /**
     * 获取行政组织根节点的主实体数据
     *
     * @param orgTreeModel       参数封装对象
     * @param currentVersionVal  版本过滤条件
     * @return 根节点主实体数据
     */
    public static DynamicObject getHisTreeRootMainDynByRootId(OrgTreeModel orgTreeModel, QFilter currentVersionVal) {

        // Reads the root org's main-entity row by the admin root org id from OrgServiceUtil, under
        // the caller's version filter.
        String mainEntityFields = "id, name, boid";
        return getHisTreeMainDynByBoid(mainEntityFields, orgTreeModel.getMainEntityName(),
            OrgServiceUtil.getAdminRootOrgId(), currentVersionVal);
    }

    /**
     * 获取指定根节点的主实体数据
     *
     * @param orgTreeModel       参数封装对象
     * @param currentVersionVal  版本过滤条件
     * @param rootId             根节点boid
     * @return 根节点主实体数据
     */
    public static DynamicObject getHisTreeRootMainDynByRootId(OrgTreeModel orgTreeModel, QFilter currentVersionVal,
                                                              long rootId) {

        // Same lookup as the overload above, but with an explicit root boid in place of the admin
        // root org id.
        String mainEntityFields = "id, name, boid";
        return getHisTreeMainDynByBoid(mainEntityFields, orgTreeModel.getMainEntityName(),
                rootId, currentVersionVal);
    }

    public static DynamicObject getHisTreeMainDynByBoid(String mainEntityFields, String mainEntityName, Long boId, QFilter hisFilter) {
        // The boid equality is ANDed with hisFilter, and the first matching main row is returned.
        QFilter mainFilter = new QFilter("boid", "=", boId);

        return HRBaseDaoFactory.getInstance(mainEntityName)
            .queryOriginalOne(mainEntityFields, new QFilter[]{mainFilter.and(hisFilter)});
    }

    public static DynamicObject getHisTreeRootStructDynByRootId(String structEntityFields, String idFilterProperty,
        OrgTreeModel orgTreeModel, String currentVersionVal) {
        // Matches the admin root org id on idFilterProperty and iscurrentversion against the given
        // string value.
        QFilter structFilter = new QFilter(idFilterProperty, "=", OrgServiceUtil.getAdminRootOrgId());
        structFilter.and("iscurrentversion", "=", currentVersionVal);
        return HRBaseDaoFactory.getInstance(orgTreeModel.getEntityName())
            .queryOriginalOne(structEntityFields, new QFilter[]{structFilter});
    }


    /**
     * 按权限范围内各分录长编码的公共前缀确定历史树的根节点，并用主实体的id和名称覆盖
     *
     * @return 根节点数据
     */
    public static DynamicObject getHisTreeRootDynInPerm(String structEntityFields, String mainEntityFields,
                                                        OrgTreeModel orgTreeModel, QFilter structLongNumberFilter,
                                                        QFilter structFilter, QFilter orgFilter) {
        // Loads every struct row that passes the permission long-number filter and structFilter.
        DynamicObjectCollection structDyns = HRBaseDaoFactory.getInstance(orgTreeModel.getEntityName())
                .queryColl(structEntityFields, new QFilter[]{structLongNumberFilter, structFilter}, null);
        if (null == structDyns || structDyns.size() == 0) {
            return null;
        }
        List<String> structLongNumberList = new ArrayList<>(16);
        // Keyed by long number, so the prefix row can be found among the loaded rows without
        // another query; rows with the same long number overwrite each other, and the last one
        // wins.
        Map<String, DynamicObject> structIdLongNUmberMap = new HashMap<>(16);
        structDyns.forEach(dyn -> {
            String structLongNumber = dyn.getString("structlongnumber");
            structLongNumberList.add(structLongNumber);
            structIdLongNUmberMap.put(structLongNumber, dyn);
        });

        // 计算公共前缀，作为根节点
        String commonPrefixStructLongNumber = OrgTreeUtils.getCommonPrefixStructLongNumber(structLongNumberList);
        // An empty prefix gives no long number to look up, so null is returned.
        if (HRStringUtils.isEmpty(commonPrefixStructLongNumber)) {
            return null;
        }
        DynamicObject rootNodeStructHisDyn = structIdLongNUmberMap.get(commonPrefixStructLongNumber);
        Long rootNodeBoId = null;
        // The prefix is not among the permitted rows, so the root row is fetched by its long
        // number; both branches read its "boid".
        if (null == rootNodeStructHisDyn) {
            // An 'in' with a single value acts as equality, and structFilter keeps the same
            // conditions as the first query.
            structLongNumberFilter = new QFilter("structlongnumber", "in",
                    commonPrefixStructLongNumber);
            DynamicObjectCollection dynamicObjects = HRBaseDaoFactory.getInstance(orgTreeModel.getEntityName())
                    .queryColl(structEntityFields, new QFilter[]{structLongNumberFilter, structFilter}, null);
            if (!ObjectUtils.isEmpty(dynamicObjects)) {
                rootNodeStructHisDyn = dynamicObjects.get(0);
                rootNodeBoId = rootNodeStructHisDyn.getLong("boid");
            }
        } else {
            rootNodeBoId = rootNodeStructHisDyn.getLong("boid");
        }
        // rootNodeBoId stays null when the fallback query finds no row, and the main lookup then
        // runs with a null boid.
        DynamicObject hisMainTreeDyn = getHisTreeMainDynByBoid(mainEntityFields, orgTreeModel.getMainEntityName(),
                rootNodeBoId, orgFilter);
        // When both rows exist, the struct row carries the main row's id and name, so a node built
        // from it shows the main record's identity. Otherwise the struct row is returned
        // unchanged, and it may be null.
        if (null != rootNodeStructHisDyn && hisMainTreeDyn != null) {
            rootNodeStructHisDyn.set("id",
                    hisMainTreeDyn.get("id"));
            rootNodeStructHisDyn.set("name",
                    hisMainTreeDyn.get("name"));
        }
        return rootNodeStructHisDyn;
    }


    /**
     * Returns null when no row matches adminOrgId on filterProperty under both filters.
     */
    public static String getStructLongNumberByBoId(Long adminOrgId, String entityName, QFilter dataStatusAndBSedFilter,
        QFilter adminOrgEnableFilter, String filterProperty) {
        DynamicObject dyn = HRBaseDaoFactory.getInstance(entityName).queryOne(
            "structlongnumber",
            new QFilter[]{new QFilter(filterProperty, "=", adminOrgId), dataStatusAndBSedFilter,
                adminOrgEnableFilter});
        if (dyn != null) {
            return dyn.getString("structlongnumber");
        }

        return null;
    }


    /**
     * 获取树节点的长编码
     *
     * @param boIdStr                  主实体的id
     * @param dataStatusAndBsedFilter  dataStatusAndBSedFilter
     * @param adminOrgEnableFilter     adminOrgEnableFilter
     * @param hisMainBoIdFilterProperty hisMainBoIdFilterProperty
     * @param orgTreeModel             封装参数
     * @return structLongNumber长编码
     */
    public static String getHisStructLongNumberByBoId(String boIdStr, QFilter dataStatusAndBsedFilter,
        QFilter adminOrgEnableFilter, String hisMainBoIdFilterProperty, OrgTreeModel orgTreeModel) {

        // 1.主数据查询当前“boid”
        QFilter adminOrgFilter = new QFilter("id", "=",
            Long.parseLong(boIdStr));
        // boIdStr must be numeric, or Long.parseLong above throws NumberFormatException. These
        // three filters select the main row, and the status and enable filters are reused for the
        // struct lookup below.
        QFilter[] hisMainFilter = new QFilter[]{adminOrgFilter, dataStatusAndBsedFilter, adminOrgEnableFilter};
        DynamicObject mainEntityInfo = HRBaseDaoFactory.getInstance(orgTreeModel.getMainEntityName())
            .queryOne("id, boid", hisMainFilter);
        // No main row means no boid to follow, so null is returned before the struct query.
        if (null == mainEntityInfo) {
            return null;
        }

        // Second step: the struct row is found by matching the main row's boid on
        // hisMainBoIdFilterProperty.
        QFilter hisMainBoIdFilter = new QFilter(hisMainBoIdFilterProperty, "=",
            mainEntityInfo.get("boid"));
        DynamicObject structEntityInfo = HRBaseDaoFactory.getInstance(orgTreeModel.getEntityName())
            .queryOne("structlongnumber",
            new QFilter[]{hisMainBoIdFilter, dataStatusAndBsedFilter, adminOrgEnableFilter});
        return structEntityInfo.getString("structlongnumber");
    }


    /**
     * Asks the tree view to load children for each row whose node is not in the current tree, has
     * no children yet, or is the parent of node.
     */
    public static void lazyCurTreeNodeChildren(DynamicObjectCollection structDynCols, OrgTreeSearchParam searchParam,
        TreeNode node, String nodeIdPropertyName, String parentIdPropertyName) {
        TreeView treeView = searchParam.getTreeView();
        TreeNode parentNode = searchParam.getRootNode();

        for (DynamicObject dynamicObject : structDynCols) {
            String orgId = dynamicObject.getString(nodeIdPropertyName);

            // parentNode is reassigned on each pass, so each row is searched for beneath the node
            // found for the previous row, not from the root.
            parentNode = OrgTreeUtils.getNode(parentNode, orgId);
            // 如果节点下还有节点，就不用刷新了
            if (parentNode == null || ObjectUtils.isEmpty(parentNode.getChildren())
                || node.getParentid().equals(orgId)) {
                // The view is given the row's parent id and its own id, which requests that node's
                // children.
                String parentId = dynamicObject.getString(parentIdPropertyName);

                treeView.queryTreeNodeChildren(parentId, orgId);
            }
        }
    }

    /**
     * History-tree form of lazyCurTreeNodeChildren: node ids come from the id column and parent
     * ids from parentKey.
     */
    public static void lazyHisTreeNodeChildren(DynamicObjectCollection dynCol, OrgTreeSearchParam searchParam,
        TreeNode node, String parentKey) {
        TreeView treeView = searchParam.getTreeView();
        TreeNode parentNode = searchParam.getRootNode();

        for (DynamicObject dynamicObject : dynCol) {
            String nodeId = dynamicObject.getString("id");

            // Like the current-tree version, each search starts from the node found for the
            // previous row.
            parentNode = OrgTreeUtils.getNode(parentNode, nodeId);
            // 如果节点下还有节点，就不用刷新了
            if (parentNode == null || ObjectUtils.isEmpty(parentNode.getChildren())
                    || node.getParentid().equals(nodeId)) {
                String parentId = dynamicObject.getString(parentKey);

                treeView.queryTreeNodeChildren(parentId, nodeId);
            }
        }
    }

    /**
     * Appends one TreeNode per row to treeNodes. The query runs unsorted and the rows are ordered
     * in memory by OrgTreeUtils.sortDynColsOrderBys. Each node's data holds the row's boid, as in
     * encapsulateRootOrgTeamNode.
     */
    public static void assemblyCurTreeSearchNodes(List<TreeNode> treeNodes, String entityName, String selectFields,
                                                  String parentProperty, QFilter[] filters, String orderBy) {
        DynamicObjectCollection dynamicObjects = HRBaseDaoFactory.getInstance(entityName)
                .queryColl(selectFields, filters, null);
        if (dynamicObjects == null) {
            return;
        }
        // orderBy is applied only here, since the query above is given null as its sort order.
        OrgTreeUtils.sortDynColsOrderBys(dynamicObjects, orderBy);

        dynamicObjects.forEach(dynamicObject -> {
            String orgId = dynamicObject.getString("id");
            TreeNode treeNode = new TreeNode(dynamicObject.getString(parentProperty),
                    orgId, dynamicObject.getString("name"));
            treeNode.setLongNumber(dynamicObject.getString("structlongnumber"));
            treeNode.setData(dynamicObject.getString("boid"));
            treeNodes.add(treeNode);
        });

    }

    public static void assemblyCurTreeSearchNodes(List<TreeNode> treeNodes, String entityName,
                                                  OrgTreeModel orgTreeModel, String selectFields,
                                                  String parentProperty, QFilter[] filters, String orderBy) {
        DynamicObjectCollection orgDynCol = HRBaseDaoFactory.getInstance(entityName)
                .queryColl(selectFields, filters, null);
        if (orgDynCol == null) {
            return;
        }
        OrgTreeUtils.sortDynColsOrderBys(orgDynCol, orderBy);
        // For a history tree shown at the current date, node ids come from sourcevid instead of
        // id, so selectFields must include sourcevid in that case.
        boolean isResetId = false;
        if (orgTreeModel.isHisTree() && orgTreeModel.isCurNowDate()) {
            isResetId = true;
        }
        for (DynamicObject dyn : orgDynCol) {
            String orgId = dyn.getString("id");
            if (isResetId) {
                // 若是当前日期则拿该记录的版本id来生成节点
                orgId = dyn.getString("sourcevid");
            }
            TreeNode treeNode = new TreeNode(dyn.getString(parentProperty),
                    orgId, dyn.getString("name"));
            treeNode.setLongNumber(dyn.getString("structlongnumber"));
            treeNode.setData(dyn.getString("boid"));
            treeNodes.add(treeNode);
        }
    }

    /**
     * Keys rows by boid. When several rows share a boid the first one read is kept, so row order
     * decides which version appears in the map.
     */
    public static Map<Long, DynamicObject> getHisMainDynMap(String structEntityName,
                                                            String mainEntityFields,
                                                            QFilter[] filters) {
        DynamicObjectCollection hisMainDynCol = HRBaseDaoFactory.getInstance(structEntityName)
                .queryColl(mainEntityFields, filters, null);
        if (hisMainDynCol == null) {
            return new HashMap<>();
        }
        // The merge function (k1, k2) -> k1 keeps the first row and prevents toMap from throwing
        // on duplicate boids.
        return hisMainDynCol.stream().collect(Collectors.toMap(dyn -> dyn.getLong("boid"),
                dyn -> dyn, (k1, k2) -> k1));
    }

    /**
     * 按版本id及公共过滤条件查询主实体的id和boid
     *
     * @param mainEntityName 主实体
     * @param orgEnableFilter 组织启用过滤条件
     * @param dataStatusAndBSedFilter 数据状态及生效日期过滤条件
     * @param vid 版本id
     * @return 主实体数据
     */
    public static DynamicObject getMainDynByVidAndCommonFilter(String mainEntityName, QFilter orgEnableFilter,
        QFilter dataStatusAndBSedFilter, Long vid) {
        // The version id is matched on the id field, together with the enable and status filters.
        String selectFields = "id,boid";
        QFilter boIdFilter = new QFilter("id", "=", vid);
        return HRBaseDaoFactory.getInstance(mainEntityName).queryOriginalOne(selectFields,
            new QFilter[]{boIdFilter, orgEnableFilter, dataStatusAndBSedFilter});
    }

    public static Map<Long, DynamicObject> getHisMainOrgMap(Set<Long> orgBoIdSet, QFilter orgEnableFilter,
            QFilter dataStatusAndBSedFilter, OrgTreeModel orgTreeModel) {
        // Fetches id, name, boid and enable for each requested boid and keys the rows by boid,
        // keeping the first row on duplicates.
        String selectProperties = "id, name, boid, enable";

        DynamicObjectCollection hisMainDyns = getHisMainOrgDynCol(orgBoIdSet, selectProperties,
                orgEnableFilter, dataStatusAndBSedFilter, orgTreeModel);
        return hisMainDyns.stream().collect(Collectors.toMap(dyn -> dyn.getLong("boid"),
                dyn -> dyn, (k1, k2) -> k1));
    }

    private static DynamicObjectCollection getHisMainOrgDynCol(Set<Long> orgBoIdSet, String selectProperties,
            QFilter orgEnableFilter, QFilter dataStatusAndBSedFilter, OrgTreeModel orgTreeModel) {
        // A single 'in' over the whole boid set fetches every main row in one query.
        QFilter mainFilter = new QFilter("boid", "in", orgBoIdSet);
        QFilter[] filters = {mainFilter, orgEnableFilter, dataStatusAndBSedFilter};
        return HRBaseDaoFactory.getInstance(orgTreeModel.getMainEntityName()).queryColl(selectProperties, filters, null);
    }

    /**
     * 获取当前选中节点对应的组织id集合
     */
    public static List<Long> getAllOrgBoId(ITreeModel treeModel,
                                           OrgTreeModel orgTreeModel,
                                           AuthorizedOrgResultWithSub permOrgResultWithSub,
                                           Map<String, Boolean> orgSubStructLongNumberPermMap,
                                           QFilter orgTreeFilter,
                                           String orgIdProperty,
                                           boolean isDefDirectlySubOrg,
                                           String dynParentProperty) {
        // Resolves the selected node into the org ids behind it. The result is empty when no node
        // is selected or when the node or its data is missing. An exclude-child selection goes to
        // getNotIncludeChildIdList. An include-child selection returns every row under the node's
        // long number, limited by permission when the tree filters by permission and the user
        // lacks all-org permission.
        logger.info("TreeTemplateHelper.getAllOrgBoId start, orgTreeModel={}, orgTreeFilter={}, orgIdProperty={}",
                SerializationUtils.toJsonString(orgTreeModel), SerializationUtils.toJsonString(orgTreeFilter),
                orgIdProperty);
        // The start time is passed to getHasOrgPermId so that it can log the elapsed time.
        long startTime = System.currentTimeMillis();
        List<Long> list = new ArrayList<>(16);
        Object currentNodeId = treeModel.getCurrentNodeId();
        if (currentNodeId == null) {
            return list;
        }
        String curNodeIdStr = currentNodeId.toString();

        // The node is searched from the tree model's root by the current node id as a string.
        TreeNode treeNode = OrgTreeUtils.getNode(treeModel.getRoot(), curNodeIdStr);

        if (treeNode == null) {
            logger.info("TreeTemplateHelper.getAllOrgBoId, rootNode is null");
            return list;

        }
        if (treeNode.getData() == null) {
            logger.info("TreeTemplateHelper.getAllOrgBoId, treeNode.getData() is null,treeNode={}",
                    SerializationUtils.toJsonString(treeNode));
            return list;
        }

        // The node data holds the boid string set by the node builders; a non-numeric value throws
        // NumberFormatException here.
        long orgBoId = Long.parseLong(treeNode.getData().toString());
        String curLongNumber = treeNode.getLongNumber();
        // 当前节点为“不含子组织”
        if (!orgTreeModel.isIncludeChild()) {
            return getNotIncludeChildIdList(orgTreeModel, permOrgResultWithSub, orgSubStructLongNumberPermMap,
                    treeNode, orgTreeFilter, orgIdProperty, isDefDirectlySubOrg, dynParentProperty);
        }

        logger.info("TreeTemplateHelper.getAllOrgBoId,orgBoId={}, curLongNumber={}", orgBoId, curLongNumber);
        // 当前节点是"含子组织"，并且是取管控的权限组织时
        if (orgTreeModel.isFilterTreePerm() && !permOrgResultWithSub.isHasAllOrgPerm()) {
            // Permission-limited subtree: the permission filter is ANDed with the node's
            // long-number prefix.
            return getHasOrgPermId(orgTreeModel, permOrgResultWithSub, orgTreeFilter, orgIdProperty, startTime,
                    curLongNumber);
        }
        // “含子组织”并且不按权限过滤
        return getHasAllOrgPerm(orgTreeModel, orgTreeFilter, orgIdProperty, list, orgBoId, curLongNumber);
    }

    /**
     * Org-team counterpart of getAllOrgBoId. After the same node checks, it stores the node's
     * classify in orgTreeModel and then branches on include-child and permission. Ids are read
     * from orgteam.boid and restricted to the classifications in orgTreeListClassify.
     */
    public static List<Long> getAllOrgTeamBoId(ITreeModel treeModel,
            OrgTreeModel orgTreeModel,
            AuthorizedOrgTeamResult permOrgTeamResult,
            Set<Long> hasPermOrgTeamIdSet,
            QFilter orgTreeFilter,
            boolean isDefDirectlySubOrg,
            String dynParentProperty,
            List<Long> orgTreeListClassify) {
        logger.info("TreeTemplateHelper.getAllOrgTeamBoId start, orgTreeModel={}, orgTreeFilter={}, orgIdProperty={}",
                SerializationUtils.toJsonString(orgTreeModel), SerializationUtils.toJsonString(orgTreeFilter));
        long startTime = System.currentTimeMillis();
        List<Long> list = new ArrayList<>(16);
        Object currentNodeId = treeModel.getCurrentNodeId();
        if (currentNodeId == null) {
            return list;
        }
        String curNodeIdStr = currentNodeId.toString();

        TreeNode treeNode = OrgTreeUtils.getNode(treeModel.getRoot(), curNodeIdStr);

        if (treeNode == null) {
            logger.info("TreeTemplateHelper.getAllOrgTeamBoId, rootNode is null");
            return list;

        }
        if (treeNode.getData() == null) {
            logger.info("TreeTemplateHelper.getAllOrgTeamBoId, treeNode.getData() is null,treeNode={}",
                    SerializationUtils.toJsonString(treeNode));
            return list;
        }

        long orgBoId = Long.parseLong(treeNode.getData().toString());
        String curLongNumber = treeNode.getLongNumber();
        logger.info("getNotIncludeChildOrgTeamId,orgBoId={}", orgBoId);
        // The main row is read by passing the node's boid as the key, and its classify becomes the
        // model's current tree classify, which addOrgBoId checks in the exclude-child branch.
        DynamicObject curMainDyn = HRBaseDaoFactory.getInstance(orgTreeModel.getMainEntityName()).queryOne(
                "otclassify.id", orgBoId);
        // If no main row is found, the model keeps whatever classify it already held.
        if (curMainDyn != null) {
            // 当前树的otClassify
            orgTreeModel.setCurTreeOtClassify(curMainDyn.getLong("otclassify.id"));
        }
        // 当前节点为“不含子组织”
        if (!orgTreeModel.isIncludeChild()) {
            return getNotIncludeChildOrgTeamId(orgTreeModel, permOrgTeamResult, hasPermOrgTeamIdSet,
                    treeNode, orgTreeFilter, isDefDirectlySubOrg, dynParentProperty, orgTreeListClassify);
        }

        logger.info("TreeTemplateHelper.getAllOrgTeamBoId,orgBoId={}, curLongNumber={}", orgBoId, curLongNumber);
        // Restricts both include-child branches to the classifications listed on the model,
        // alongside the orgTreeListClassify filter that those branches add.
        orgTreeFilter.and(new QFilter("orgteam.otclassify", "in", orgTreeModel.getListOtClassify()));
        // 当前节点是"含子组织"，并且是取管控的权限组织时
        if (orgTreeModel.isFilterTreePerm() && !permOrgTeamResult.isHasAllOrgPerm()) {
            // Here the permission comes from the explicit set of permitted org-team boids, not
            // from long-number prefixes as in the org tree.
            return getHasOrgPermOrgTeamId(orgTreeModel, hasPermOrgTeamIdSet, orgTreeFilter, startTime, curLongNumber,
                    orgTreeListClassify);
        }
        // “含子组织”并且不按权限过滤
        return getHasAllOrgTeamPerm(orgTreeModel, orgTreeFilter, "orgteam.boid", list, orgBoId, curLongNumber,
                orgTreeListClassify);
    }

    /**
     * treeNode.getData()获取的其实是boid.
     * <p>
     * 当前节点为“不含子组织”时的场景：若树要按权限过滤，则需判断此节点在不在权限中，
     * 否则直接返回当前节点
     *
     * @param orgTreeModel               树参数模型
     * @param permOrgResultWithSub       权限组织结果
     * @param orgSubStructLongNumberPermMap 有权限的长编码及是否含下级
     * @param treeNode                   树节点
     * @param orgTreeFilter              树控制过滤器
     * @param orgIdProperty              组织id属性
     * @param isDefDirectlySubOrg        是否同时返回直属下级
     * @param dynParentProperty          父节点属性
     * @return List<Long> 组织id集合
     */
    private static List<Long> getNotIncludeChildIdList(OrgTreeModel orgTreeModel,
                                                       AuthorizedOrgResultWithSub permOrgResultWithSub,
                                                       Map<String, Boolean> orgSubStructLongNumberPermMap,
                                                       TreeNode treeNode, QFilter orgTreeFilter,
                                                       String orgIdProperty,
                                                       boolean isDefDirectlySubOrg,
                                                       String dynParentProperty) {
        List<Long> list = new ArrayList<>(16);
        Long orgBoId = Long.parseLong(treeNode.getData().toString());
        if (orgTreeModel.isFilterTreePerm() && !permOrgResultWithSub.isHasAllOrgPerm()) {
            // Without a permission map there is nothing to match the node against, so an empty
            // list is returned.
            if (orgSubStructLongNumberPermMap == null) {
                return list;
            }
            String curLongNumber = treeNode.getLongNumber();
            // Holds the node's boid only if the node is granted itself or falls under an ancestor
            // granted with sub.
            List<Long> retList = getNotIncludeChildIdInPerm(orgSubStructLongNumberPermMap, list, orgBoId, curLongNumber);
            if (!isDefDirectlySubOrg) {
                return retList;
            }
            // 权限范围内的直属下级
            List<Long> retData = getDefDirectlySubOrgList(orgTreeModel, permOrgResultWithSub, orgTreeFilter, orgIdProperty,
                    dynParentProperty, orgBoId);
            retData.addAll(retList);
           return retData;
        }
        // Without permission filtering the node itself is included in the result, and direct
        // children follow when requested.
        list.add(orgBoId);
        if (!isDefDirectlySubOrg) {
            return list;
        }
        // Direct children are the rows whose parent property equals the node's boid, further
        // limited by orgTreeFilter.
        QFilter parentFilter = new QFilter(dynParentProperty, "=", orgBoId);
        DynamicObjectCollection dynCol = HRBaseDaoFactory.getInstance(orgTreeModel.getEntityName())
                .queryColl(orgIdProperty, new QFilter[]{parentFilter, orgTreeFilter}, null);
        List<Long> queryRetIdList = dynCol.stream().map(dyn -> dyn.getLong(orgIdProperty))
                .collect(Collectors.toList());
        list.addAll(queryRetIdList);
        return list;
    }

    /**
     * 当前节点为“不含子组织”时的场景：若树要按权限过滤，则需判断此节点在不在权限中，
     * 并且当前节点分类需在树展示的分类内
     *
     * @param orgTreeModel               树参数模型
     * @param permOrgTeamResult          权限组织结果
     * @param hasPermOrgTeamIdSet        权限组织id set 集合
     * @param treeNode                   树节点
     * @param orgTreeFilter              树控制过滤器
     * @param isDefDirectlySubOrg        是否同时返回直属下级
     * @param dynParentProperty          父节点属性
     * @param orgTreeListClassify        树展示的分类
     * @return List<Long> 组织id集合
     */
    private static List<Long> getNotIncludeChildOrgTeamId(OrgTreeModel orgTreeModel, AuthorizedOrgTeamResult permOrgTeamResult,
            Set<Long> hasPermOrgTeamIdSet, TreeNode treeNode, QFilter orgTreeFilter,
            boolean isDefDirectlySubOrg, String dynParentProperty, List<Long> orgTreeListClassify) {
        Long orgBoId = Long.parseLong(treeNode.getData().toString());
        List<Long> list = new ArrayList<>(16);
        if (orgTreeModel.isFilterTreePerm() && !permOrgTeamResult.isHasAllOrgPerm()) {
            // The node is kept only if its boid is in the permitted set and its classify is one of
            // orgTreeListClassify.
            if (hasPermOrgTeamIdSet.contains(orgBoId)) {
                // 当前节点分类在树展示的分类内才返回
                addOrgBoId(orgTreeListClassify, orgBoId, orgTreeModel.getCurTreeOtClassify(), list);
            }
            if (!isDefDirectlySubOrg) {
                return list;
            }
            // 权限范围内的直属下级
            List<Long> retData = getDefDirectlySubOrgTeam(orgTreeModel, hasPermOrgTeamIdSet, orgTreeFilter,
                    dynParentProperty, orgBoId, orgTreeListClassify);
            // The direct children come first and the node follows, matching the order used in
            // getNotIncludeChildIdList.
            retData.addAll(list);
            return retData;
        }
        addOrgBoId(orgTreeListClassify, orgBoId, orgTreeModel.getCurTreeOtClassify(), list);
        if (!isDefDirectlySubOrg) {
            return list;
        }
        // Unrestricted direct children are still limited by orgTreeFilter and by the listed
        // classifications.
        QFilter parentFilter = new QFilter(dynParentProperty, "=", orgBoId);
        DynamicObjectCollection dynCol = HRBaseDaoFactory.getInstance(orgTreeModel.getEntityName())
                .queryColl("orgteam.boid", new QFilter[]{parentFilter, orgTreeFilter,
                        getOtClassifyFilter(orgTreeListClassify)}, null);
        List<Long> queryRetIdList = dynCol.stream().map(dyn -> dyn.getLong("orgteam.boid"))
                .collect(Collectors.toList());
        list.addAll(queryRetIdList);
        return list;
    }

    private static QFilter getOtClassifyFilter(List<Long> orgTeamTreeListClassify) {
        return new QFilter("orgteam.otclassify.id", "in", orgTeamTreeListClassify);
    }

    /**
     * Adds the boid to list in place only when the node's classify is one of the listed
     * classifications.
     */
    private static void addOrgBoId(List<Long> OrgTreeListClassify, Long orgBoId, Long curOtClassify, List<Long> list) {
        if (OrgTreeListClassify.contains(curOtClassify)) {
            list.add(orgBoId);
        }
    }

    private static List<Long> getHasOrgPermId(OrgTreeModel orgTreeModel, AuthorizedOrgResultWithSub permOrgResultWithSub,
            QFilter orgTreeFilter, String orgIdProperty, long startTime, String curLongNumber) {
        // Starts from the permitted prefixes and ids, then ANDs 'like curLongNumber%'. Example: a
        // grant of A!B with sub and the selected node A!B!C keep the rows matching both A!B% and
        // A!B!C%, i.e. the A!B!C subtree.
        QFilter longNumberAndOrgIdFilterInPerm = getOrgAndSubInPermFilter(permOrgResultWithSub, orgIdProperty);
        // 限定在当前节点及其下级范围内
        longNumberAndOrgIdFilterInPerm = andLikeLongNumberFilter(longNumberAndOrgIdFilterInPerm, curLongNumber);

        DynamicObjectCollection dynCol = HRBaseDaoFactory.getInstance(orgTreeModel.getEntityName())
                .queryColl(orgIdProperty, new QFilter[]{longNumberAndOrgIdFilterInPerm, orgTreeFilter}, null);

        // A null collection yields an empty list rather than the node's own id.
        if (dynCol == null) {
            return Lists.newArrayList();
        }
        List<Long> retData = dynCol.stream().map(dyn -> dyn.getLong(orgIdProperty)).collect(Collectors.toList());
        logger.info("TreeTemplateHelper.getAllOrgBoId end, cost={}ms,retData.size={}", System.currentTimeMillis() - startTime,
                retData.size());
        return retData;
    }

    /**
     * Returns the subtree condition alone when filter is null; otherwise it ANDs that condition
     * onto filter and returns the result.
     */
    private static QFilter andLikeLongNumberFilter(QFilter filter, String curLongNumber) {
        if (filter == null) {
            return new QFilter("structlongnumber", "like", curLongNumber + "%");
        }
        return filter.and(new QFilter("structlongnumber", "like",
                curLongNumber + "%"));
    }

    private static List<Long> getHasOrgPermOrgTeamId(OrgTreeModel orgTreeModel, Set<Long> hasPermOrgTeamIdSet,
            QFilter orgTreeFilter, long startTime, String curLongNumber, List<Long> orgTreeListClassify) {
        // The permitted org-team boids are intersected with the selected node's subtree and the
        // listed classifications.
        QFilter orgTeamFilter = new QFilter("orgteam.boid", "in", hasPermOrgTeamIdSet);
        // 限定在当前节点及其下级范围内
        orgTeamFilter = andLikeLongNumberFilter(orgTeamFilter, curLongNumber);

        DynamicObjectCollection dynCol = HRBaseDaoFactory.getInstance(orgTreeModel.getEntityName())
                .queryColl("orgteam.boid", new QFilter[]{orgTeamFilter, orgTreeFilter,
                        getOtClassifyFilter(orgTreeListClassify)}, null);

        if (dynCol == null) {
            return Lists.newArrayList();
        }
        List<Long> retData = dynCol.stream().map(dyn -> dyn.getLong("orgteam.boid"))
                .collect(Collectors.toList());
        logger.info("TreeTemplateHelper.getHasOrgPermOrgTeamId end, cost={}ms,retData.size={}",
                System.currentTimeMillis() - startTime, retData.size());
        return retData;
    }

    private static List<Long> getNotIncludeChildIdInPerm(Map<String, Boolean> orgSubStructLongNumberPermMap,
                                                         List<Long> list, long orgBoId, String curLongNumber) {
        // 如果被选中的节点就是有权限的，返回自已即可。
        if (orgSubStructLongNumberPermMap.get(curLongNumber) != null) {
            list.add(orgBoId);
            return list;
        }
        // 否则判断它是否属于某个含下级的有权限组织的下级
        for (Map.Entry<String, Boolean> entry : orgSubStructLongNumberPermMap.entrySet()) {
            String structLongNumber = entry.getKey();
            Boolean isContainSub = entry.getValue();
            if (!curLongNumber.startsWith(structLongNumber)) {
                continue;
            }
            if (isContainSub) {
                list.add(orgBoId);
                break;
            }
        }
        return list;
    }

    private static List<Long> getDefDirectlySubOrgList(OrgTreeModel orgTreeModel,
                                                       AuthorizedOrgResultWithSub permOrgResultWithSub,
                                                       QFilter orgTreeFilter,
                                                       String orgIdProperty,
                                                       String dynParentProperty,
                                                       long orgBoId) {
        // Direct children that also fall within the permitted prefixes or ids: the
        // parent-equals-boid condition is added to the permission filter.
        QFilter longNumberAndOrgIdFilterInPerm = getOrgAndSubInPermFilter(permOrgResultWithSub, orgIdProperty);
        longNumberAndOrgIdFilterInPerm.and(new QFilter(dynParentProperty, "=", orgBoId));
        DynamicObjectCollection dynCol = HRBaseDaoFactory.getInstance(orgTreeModel.getEntityName())
                .queryColl(orgIdProperty, new QFilter[]{longNumberAndOrgIdFilterInPerm, orgTreeFilter}, null);
        return dynCol.stream().map(dyn -> dyn.getLong(orgIdProperty)).collect(Collectors.toList());
    }

    private static List<Long> getDefDirectlySubOrgTeam(OrgTreeModel orgTreeModel, Set<Long> hasPermOrgTeamIdSet,
            QFilter orgTreeFilter, String dynParentProperty, long orgBoId, List<Long> orgTreeListClassify) {
        // Direct children whose boid is in the permitted set, whose parent is the node and whose
        // classify is listed.
        QFilter orgTeamFilter = new QFilter("orgteam.boid", "in", hasPermOrgTeamIdSet);
        orgTeamFilter.and(new QFilter(dynParentProperty, "=", orgBoId));
        DynamicObjectCollection dynCol = HRBaseDaoFactory.getInstance(orgTreeModel.getEntityName())
                .queryColl("orgteam.boid", new QFilter[]{orgTeamFilter, orgTreeFilter,
                        getOtClassifyFilter(orgTreeListClassify)}, null);
        return dynCol.stream().map(dyn -> dyn.getLong("orgteam.boid"))
                .collect(Collectors.toList());
    }

    /**
     * 当前节点为“含子组织”，且不按权限过滤时，返回当前节点及其下级的全部组织
     *
     * @param orgTreeModel       封装参数
     * @param orgTreeFilter      树控制过滤条件
     * @param orgIdProperty      查询属性，需要boid　还是id
     * @param list               返回值的list集合
     * @param orgBoId            boid
     * @param curLongNumber      结构长编码
     * @param orgTreeListClassify 树展示的分类
     * @return List<Long> boid(或vid)的数据
     */
    private static List<Long> getHasAllOrgTeamPerm(OrgTreeModel orgTreeModel, QFilter orgTreeFilter,
            String orgIdProperty, List<Long> list, long orgBoId, String curLongNumber, List<Long> orgTreeListClassify) {
        // Every row under the node's long number that passes the tree filter and has a listed
        // classify. The passed list is returned only when the query yields null.
        QFilter structLongNumberFilter = new QFilter("structlongnumber", "like", curLongNumber + "%");
        DynamicObjectCollection dynCol = HRBaseDaoFactory.getInstance(orgTreeModel.getEntityName())
                .queryColl(orgIdProperty, new QFilter[]{structLongNumberFilter, orgTreeFilter,
                        getOtClassifyFilter(orgTreeListClassify)}, null);
        if (dynCol == null) {
            return list;
        }
        return dynCol.stream().map(dyn -> dyn.getLong(orgIdProperty)).collect(Collectors.toList());
    }

    /**
     * 当前节点为“含子组织”，且不按权限过滤时，返回当前节点及其下级的全部组织
     *
     * @param orgTreeModel       封装参数
     * @param orgTreeFilter      树控制过滤条件
     * @param orgIdProperty      查询属性，需要boid　还是id
     * @param list               返回值的list集合
     * @param orgBoId            boid
     * @param curLongNumber      结构长编码
     * @return List<Long> boid(或vid)的数据
     */
    private static List<Long> getHasAllOrgPerm(OrgTreeModel orgTreeModel, QFilter orgTreeFilter, String orgIdProperty,
            List<Long> list, long orgBoId, String curLongNumber) {
        // The prefix covers the node and all its descendants, e.g. A!B% returns A!B and A!B!C. If
        // the query yields null, only the node's own boid is returned.
        QFilter structLongNumberFilter = new QFilter("structlongnumber", "like", curLongNumber + "%");
        DynamicObjectCollection dynCol = HRBaseDaoFactory.getInstance(orgTreeModel.getEntityName())
                .queryColl(orgIdProperty, new QFilter[]{structLongNumberFilter, orgTreeFilter}, null);
        if (dynCol == null) {
            list.add(orgBoId);
            return list;
        }
        return dynCol.stream().map(dyn -> dyn.getLong(orgIdProperty)).collect(Collectors.toList());
    }

    /**
     * <pre>
     * 根据sql语句执行查询
     * </pre>
     */
    public static DynamicObjectCollection getHisAdminOrgDynCol(StringBuilder sqlStr, List<Object> paramList,
        String algoKey) {
        // Runs the given SQL on the hr route, binding paramList values as positional parameters in
        // list order. algoKey is passed to the query and also written to the log.
        logger.info("AdminOrgTreeListTemplate.getHisAdminOrgDynCol begin, algoKey={}, paramList={}", algoKey,
            SerializationUtils.toJsonString(paramList));
        long startTime = System.currentTimeMillis();
        ORM orm = ORM.create();

        // The DataSet is closed when the try block exits, after its rows have been turned into the
        // returned collection.
        try (DataSet rs = HRDBUtil.queryDataSet(algoKey, new DBRoute("hr"),
            sqlStr.toString(), paramList.toArray())) {
            DynamicObjectCollection retDynCol = orm.toPlainDynamicObjectCollection(rs);
            logger.info("AdminOrgTreeListTemplate.getHisAdminOrgDynCol end, cost={} ms,retDynCol.size={}",
                System.currentTimeMillis() - startTime, retDynCol.size());
            return retDynCol;
        }
    }

    /**
     * 根据有权限的结构长编码，拿出其所有父级的组织结构长编码
     * @param structDynCol 结构dyn
     * @return 有权限的长编码及其父级的长编码
     */
    public static List<String> getTreeOrgTypeStructLongNumber(String entityName, DynamicObjectCollection structDynCol,
                                                              Set<Long> leafTreeOtClassify, QFilter otTreeFocusFilter) {
        logger.info("getTreeOrgTypeStructLongNumber, structDynCol.size={}", structDynCol.size());
        // With no leaf classify set, the permitted long numbers are returned as they are, keeping
        // duplicates and query order.
        if (leafTreeOtClassify == null || leafTreeOtClassify.size() == 0) {
            return structDynCol.stream().map(dyn -> dyn.getString("structlongnumber"))
                    .collect(Collectors.toList());
        }
        List<String> retList;
        // With exactly one classify, the ancestors of each permitted row are added as well; with
        // two or more, the long numbers are returned unchanged.
        if (leafTreeOtClassify.size() == 1) {
            // 只有一个分类时，补充各节点父级的长编码
            Set<String> structNumberSet = new HashSet<>(structDynCol.size());
            Set<String> curLongNumberSet = new HashSet<>(structDynCol.size());
            structDynCol.forEach(dyn -> {
                // 去掉最后一级，拆出各父级的结构编码
                String longNumber = dyn.getString("structlongnumber");
                // Example: A!B!C drops its last level to A!B, which splits into struct numbers A
                // and B; A!B!C itself is kept through curLongNumberSet.
                int endIdx = longNumber.lastIndexOf("!");
                // A top-level long number with no separator has no parent struct numbers to add.
                if (endIdx >= 0) {
                    String newLongNumber = longNumber.substring(0, endIdx);
                    String[] split = newLongNumber.split("!");
                    Collections.addAll(structNumberSet, split);
                }
                curLongNumberSet.add(longNumber);
            });
            // Ancestor rows are looked up by struct number under otTreeFocusFilter, so only
            // ancestors passing that filter are added.
            QFilter structNumberFilter = new QFilter("orgteam.structnumber", "in", structNumberSet);
            String selectFiled = String.join(",", "structlongnumber", "orgteam.id");
            DynamicObjectCollection structLNBDynCol = HRBaseDaoFactory.getInstance(entityName).queryColl(selectFiled,
                    new QFilter[]{structNumberFilter, otTreeFocusFilter}, null);
            Set<String> longNumberSet = structLNBDynCol.stream()
                    .map(dyn -> dyn.getString("structlongnumber"))
                    .collect(Collectors.toSet());
            // Merging into a set removes long numbers that are both permitted and ancestors; the
            // returned list has no defined order.
            longNumberSet.addAll(curLongNumberSet);
            retList = new ArrayList<>(longNumberSet);
        } else {
            retList = structDynCol.stream().map(dyn -> dyn.getString("structlongnumber"))
                    .collect(Collectors.toList());
        }
        logger.info("getTreeOrgTypeStructLongNumber, retList.size={}", retList.size());
        return retList;
    }

    public static QFilter getOTClassifyFilter(QFilter dataStatusAndBSedFilter, QFilter orgEnableFilter,
                                              List<Long> otTreeFocusList) {
        QFilter filter = dataStatusAndBSedFilter;
        // The set drops repeated classify ids. The returned filter is the same object passed in as
        // dataStatusAndBSedFilter.
        Set<Long> otTreeFocus = new HashSet<>(otTreeFocusList);
        // 限定组织团队分类
        filter.and(orgEnableFilter).and(new QFilter("orgteam.otclassify", "in", otTreeFocus));
        return filter;
    }

    /**
     * Removes the root, long-number, permission and conditional-org entries so that they are
     * rebuilt before their next read. After this, buildVirtualNodeClickFilter finds no conditional
     * orgs and returns its match-nothing filter until the entries are cached again.
     */
    public static void removeRootAndStructLongNumberCache(IPageCache pageCache) {
        // 清空“结构缓存”
        pageCache.remove("all_struct_long_number_in_perm");
        pageCache.remove("org_root_node");
        pageCache.remove("all_struct_long_number");
        pageCache.remove("perm_org_result_withsub");
        pageCache.remove("perm_org_result");
        pageCache.remove("all_conditional_org");
        pageCache.remove("do_not_have_parent_org_structlongnumber");
        pageCache.remove("common_prefix_struct_long_number");
        pageCache.remove("common_prefix_struct_long_number");
        pageCache.remove("CACHE_PERM_ORG_TEAM_RESULT");
        pageCache.remove("CACHE_PERM_ORG_TEAM_LONG_NUMBER");
        pageCache.remove("CACHE_PERM_RESET_HIS_TREE_MARK");
        pageCache.remove("permorgids");
    }

    /**
     * Converts using the JVM's default time zone; a null date falls back to today's date in that
     * zone.
     */
    public static LocalDate date2LocalDate(Date date) {
        if (date != null) {
            return ZonedDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault()).toLocalDate();
        } else {
            return LocalDate.now();
        }
    }

    public static QFilter buildVirtualNodeClickFilter(IPageCache pageCache, boolean isInCludeChild) {
        // 虚拟节点点击查询逻辑
        String conditionalOrgIdStr = pageCache.get("all_conditional_org");
        // A missing cache entry, for example after removeRootAndStructLongNumberCache, leads to a
        // filter on id -1, which is meant to match no row.
        if (null == conditionalOrgIdStr) {
            // 无符合条件的组织，返回查不到数据的条件
            return new QFilter("id", "=", -1);
        }
        if (isInCludeChild) {
            // 含子时，取全部符合条件的组织
            List<Long> conditionalOrgIds = SerializationUtils.fromJsonString(conditionalOrgIdStr, List.class);
            return new QFilter("boid", "in", conditionalOrgIds);
        } else {
            // 不含子时，取没有父级组织的结构编码
            String doNotHaveParentOrgStructLongNumberStr = pageCache.get("do_not_have_parent_org_structlongnumber");
            Set<String> doNotHaveParentOrgStructLongNumber = SerializationUtils.fromJsonString(
                    doNotHaveParentOrgStructLongNumberStr, Set.class);
            return new QFilter("structnumber", "in", doNotHaveParentOrgStructLongNumber);
        }
    }
    /**
     * <pre>
     * 公共的构建历史的FILTER
     * </pre>
     */
    public static QFilter getHisCommonQFilter(Date queryDate) {
        // History rows are those that are not the current version, have datastatus 1 or 2, and are
        // effective on queryDate: bsed <= queryDate <= bsled, with both ends inclusive.
        QFilter mainFilter = new QFilter("iscurrentversion", "=", "0");

        mainFilter.and("datastatus",
            "in", Arrays.asList("1", "2"));
        mainFilter.and("bsed", "<=", queryDate);
        mainFilter.and("bsled", ">=", queryDate);
        return mainFilter;
    }

    /**
     * <pre>
     * 按公共前缀的结构长编码查找根节点的主表、分录表数据
     * </pre>
     */
    public static DynamicObject getRootDynamicObjectByCommonParentSLN(String commonParentStructLongNumber,
        String structEntityFields, String idFilterProperty, OrgTreeModel orgTreeModel, Date queryDate) {
        return getRootDynamicObjectByCommonParentSLN(commonParentStructLongNumber, structEntityFields, idFilterProperty, orgTreeModel, queryDate, null);
    }

    public static DynamicObject getRootDynamicObjectByCommonParentSLN(String commonParentStructLongNumber,
        String structEntityFields, String idFilterProperty, OrgTreeModel orgTreeModel, Date queryDate, QFilter structProjectQFilter) {

        // 长编码超过一级时取最后一级的结构编码
        QFilter structNumberFilter;
        // When the long number is longer than LONG_NUMBER_AND_SPLIT_LENGTH, only its last segment
        // is used, e.g. A!B!C queries struct number C. Otherwise the whole string is treated as
        // one struct number.
        if (commonParentStructLongNumber
            .length() > TreeTemplateConstants.LONG_NUMBER_AND_SPLIT_LENGTH) {
            String[] split = commonParentStructLongNumber
                .split("!");
            structNumberFilter = new QFilter(
                "structnumber", "=",
                split[split.length - 1]);
        } else {
            structNumberFilter = new QFilter(
                "structnumber", "=",
                commonParentStructLongNumber);
        }
        // The same history filter is applied to the main query and the struct query, so both rows
        // are versions effective on queryDate.
        QFilter hisFilter = getHisCommonQFilter(queryDate);

        // 查主实体，拿到boid
        DynamicObject mainEntityInfo = HRBaseDaoFactory.getInstance(orgTreeModel.getMainEntityName())
                .queryOriginalOne(
                "id,name,boid",
                new QFilter[]{structNumberFilter, hisFilter});
        // No main row means there is no boid to find the struct row with, so null is returned.
        if (mainEntityInfo == null) {
            return null;
        }

        // The struct row is found by the main row's boid on idFilterProperty, and
        // structProjectQFilter narrows it further when it is given.
        QFilter structFilter = new QFilter(idFilterProperty, "=",
            mainEntityInfo.getLong("boid"));
        if (structProjectQFilter != null) {
            structFilter.and(structProjectQFilter);
        }
        DynamicObject structEntityInfo = HRBaseDaoFactory.getInstance(orgTreeModel.getEntityName())
            .queryOriginalOne(structEntityFields, new QFilter[]{structFilter, hisFilter});
        // If no struct row for the root matches under the same history filter, null is returned.
        if (structEntityInfo == null) {
            return null;
        }
        // As in getHisTreeRootDynInPerm, the struct row carries the main row's id and name.
        structEntityInfo.set("id",
            mainEntityInfo.get("id"));
        structEntityInfo.set("name",
            mainEntityInfo.get("name"));
        return structEntityInfo;
    }

    /**
     * Delegates to PermissionServiceHelper.getAllPermOrgs with the final flag set to false and
     * returns its result unchanged.
     */
    public static HasPermOrgResult getHRPermOrg(long userId, String orgViewType, String appId, String entityNumber,
        String permId) {
        return PermissionServiceHelper.getAllPermOrgs(userId, orgViewType, appId, entityNumber, permId,
            false);
    }


    /**
     * List form of getPermStructLongNumberLikeAndOutSub. A contains-sub org adds its long number
     * with a trailing % as a ready-made like pattern, so A!B becomes A!B%. Other orgs add their
     * org id. Both lists are filled in place.
     */
    public static void getHisPermStructLongNumberLikeAndOutSub(AuthorizedOrgResultWithSub permOrgResultWithSub,
        List<Long> orgIdWithOutSub, List<String> structLongNumberList) {
        List<OrgSubInfo> permOrgWithSub = permOrgResultWithSub.getHasPermOrgsWithSub();
        for (OrgSubInfo subInfo : permOrgWithSub) {
            String longStructNumber = subInfo.getLongStructNumber();
            if (subInfo.isContainsSub()) {
                structLongNumberList.add(longStructNumber + "%");
            } else {
                orgIdWithOutSub.add(subInfo.getOrgId());
            }
        }
    }
}
