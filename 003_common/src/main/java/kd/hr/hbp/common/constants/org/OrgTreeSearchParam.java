/*
 * Carries the inputs of a search or refresh on an organisation tree shown beside a list: the
 * search text or id, the form view, tree control and tree model, the page cache, the selected node
 * ids and flags. Each constructor stores its search input and then binds page cache, tree control
 * and tree model from the given list view, so a param built from a null view has these left null
 * until the setters fill them. getRootNode resolves the root from whichever of these sources is
 * available.
 */
package kd.hr.hbp.common.constants.org;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.list.ITreeListView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

/**
 * 机构相关树控件查询参数
 */
public class OrgTreeSearchParam {
    /**
     * Defaults to false; no constructor sets it, including the one taking an id, so callers set it
     * explicitly.
     */
    private boolean searchById;
    private String searchText;
    private IFormView formView;
    private TreeView treeView;
    private ITreeModel treeModel;

    /**
     * 根节点在页面缓存中的key
     */
    private String rootNodeCacheKey;
    /**
     * 未设置缓存key时直接使用的根节点
     */
    private TreeNode rootNode;
    /**
     * Starts null, unlike the filter and node-id lists, which start empty; readers must handle a
     * null range.
     */
    private List<Long> orgRangeList;
    @Deprecated
    private List<QFilter> orgFilterList = Lists.newArrayList();
    @Deprecated
    private List<QFilter> orgStructureFilterList = Lists.newArrayList();
    private boolean clickNode;
    /**
     * 树所在页面的pageCache
     */
    private IPageCache pageCache;
    /**
     * 当前选中的节点id
     */
    private List<String> checkNodeIds = Lists.newArrayList();
    /**
     * Set only by the id constructor or setSearchIdVal; otherwise null.
     */
    private Long searchIdVal;
    /**
     * 是否查询预加载的子节点
     */
    private boolean queryBeforeExpend;

    public OrgTreeSearchParam(String searchText, ListView formListView) {
        this.searchText = searchText;
        formView = formListView;
        initParam(formListView);
    }

    public OrgTreeSearchParam(Long searchIdVal, ListView formListView) {
        this.searchIdVal = searchIdVal;
        formView = formListView;
        initParam(formListView);
    }

    public OrgTreeSearchParam(ListView formListView) {
        formView = formListView;
        initParam(formListView);
    }

    /**
     * 从列表视图绑定pageCache、树控件和树模型
     */
    private void initParam(ListView formListView) {
        // A null view leaves pageCache, treeView and treeModel unset; a view without a tree list
        // view still supplies the page cache.
        if (formListView != null) {
            pageCache = formListView.getPageCache();
            ITreeListView treeListView = formListView.getTreeListView();
            if (treeListView != null) {
                if (treeView == null) {
                    treeView = treeListView.getTreeView();
                }
                treeModel = treeListView.getTreeModel();
            }


        }
    }

    public boolean isSearchById() {
        return searchById;
    }

    public void setSearchById(boolean searchById) {
        this.searchById = searchById;
    }

    public String getSearchText() {
        return searchText;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public IFormView getFormView() {
        return formView;
    }

    public void setFormView(IFormView formView) {
        this.formView = formView;
    }

    public TreeView getTreeView() {
        return treeView;
    }

    public void setTreeView(TreeView treeView) {
        this.treeView = treeView;
    }

    public String getRootNodeCacheKey() {
        return rootNodeCacheKey;
    }

    public void setRootNodeCacheKey(String rootNodeCacheKey) {
        this.rootNodeCacheKey = rootNodeCacheKey;
    }

    /**
     * Resolution order: a bound tree model's root wins; else, with no cache key, the root set
     * through setRootNode; else the JSON in the page cache under the key, deserialised to a
     * TreeNode, or null when that entry is blank. With a key set the rootNode field is ignored,
     * and pageCache must be non-null or the lookup throws NullPointerException.
     */
    public TreeNode getRootNode() {
        if (treeModel != null) {
            return treeModel.getRoot();
        }
        if (StringUtils.isBlank(rootNodeCacheKey)) {
            return rootNode;
        }
        String rootNodeCache = this.getPageCache().get(rootNodeCacheKey);
        return StringUtils.isNotBlank(rootNodeCache) ? SerializationUtils.fromJsonString(rootNodeCache, TreeNode.class) : null;
    }

    public List<Long> getOrgRangeList() {
        return orgRangeList;
    }

    public void setOrgRangeList(List<Long> orgRangeList) {
        this.orgRangeList = orgRangeList;
    }

    @Deprecated
    public List<QFilter> getOrgFilterList() {
        return orgFilterList;
    }

    @Deprecated
    public void setOrgFilterList(List<QFilter> orgFilterList) {
        this.orgFilterList = orgFilterList;
    }

    @Deprecated
    public List<QFilter> getOrgStructureFilterList() {
        return orgStructureFilterList;
    }

    @Deprecated
    public void setOrgStructureFilterList(List<QFilter> orgStructureFilterList) {
        this.orgStructureFilterList = orgStructureFilterList;
    }

    public boolean isClickNode() {
        return clickNode;
    }

    public void setClickNode(boolean clickNode) {
        this.clickNode = clickNode;
    }

    public IPageCache getPageCache() {
        return this.pageCache;
    }

    /**
     * Package-private, like the queryBeforeExpend accessors below, so only classes in this package
     * can replace the cache or set that flag.
     */
    void setPageCache(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    boolean isQueryBeforeExpend() {
        return queryBeforeExpend;
    }

    void setQueryBeforeExpend(boolean queryBeforeExpend) {
        this.queryBeforeExpend = queryBeforeExpend;
    }

    /**
     * Returns the live list, so edits by the caller change this param's selection; setCheckNodeIds
     * replaces it with the caller's list.
     */
    public List<String> getCheckNodeIds() {
        return checkNodeIds;
    }

    public ITreeModel getTreeModel() {
        return treeModel;
    }

    public void setTreeModel(ITreeModel treeModel) {
        this.treeModel = treeModel;
    }

    public void setRootNode(TreeNode rootNode) {
        this.rootNode = rootNode;
    }

    public void setCheckNodeIds(List<String> checkNodeIds) {
        this.checkNodeIds = checkNodeIds;
    }

    public Long getSearchIdVal() {
        return searchIdVal;
    }

    public void setSearchIdVal(Long searchIdVal) {
        this.searchIdVal = searchIdVal;
    }
}
