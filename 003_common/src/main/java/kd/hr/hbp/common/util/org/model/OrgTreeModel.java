/*
 * Carries the settings used to build an organization tree: the data and main entity names,
 * permission filtering, child inclusion, history mode, node key names, status values and
 * organization tree type codes. It is a plain mutable holder: the constructor fixes the five core
 * settings, and every other field keeps its default until a setter replaces it.
 */
package kd.hr.hbp.common.util.org.model;

import java.util.Arrays;
import java.util.List;

public class OrgTreeModel {
    private boolean isFilterTreePerm;
    private String entityName;
    private String mainEntityName;
    private boolean isIncludeChild;
    private boolean isHisTree;
    private String nodeIdKey;
    private String nodeTextKey;
    private String nodeIcon;
    private String nodeData;
    /**
     * Defaults to "2", which is one of the two values in the default dataStatusList.
     */
    private String initStatus = "2";
    /**
     * Arrays.asList gives a fixed-size list, so adding to or removing from the default throws
     * UnsupportedOperationException; pass a new list to the setter instead.
     */
    private List<String> dataStatusList = Arrays.asList("1", "2");
    /**
     * Defaults to 1010L, the first code in ALL_OT_CLASSIFY.
     */
    private Long curTreeOtClassify = 1010L; //当前的组织树类型
    private static final List<Long> ALL_OT_CLASSIFY = Arrays.asList(1010L, 1020L, 1030L);
    /**
     * Both classify lists start as the same static list, shared by every instance. Writing into
     * the list that a getter returns therefore changes the default for all models; assign a new
     * list through the setter instead.
     */
    private List<Long> listOtClassify = ALL_OT_CLASSIFY;   //列表查询时使用的组织树类型
    private List<Long> treeOtClassify = ALL_OT_CLASSIFY;   //组织树使用的组织树类型
    private String orgType; //组织类型
    /**
     * Defaults to false; the constructor does not set it.
     */
    private boolean isCurNowDate;   //是否选中当前日期
    /**
     * @param entityName:树形数据实体
     * @param mainEntityName:树形主实体
     * @param isInCludeChild:是否包含下级，为空时不包含
     * @param isCheckPermOrg:是否过滤组织权限
     * @param isHisTree:是否历史树
     * */
    public OrgTreeModel(String entityName, String mainEntityName, Boolean isInCludeChild, Boolean isCheckPermOrg, boolean isHisTree) {

        this.entityName = entityName;
        this.mainEntityName = mainEntityName;

        // A null isInCludeChild means false.
        this.isIncludeChild = isInCludeChild == null ? false : isInCludeChild.booleanValue();

        // isCheckPermOrg is unboxed here, so unlike isInCludeChild it must not be null, or the
        // constructor throws NullPointerException.
        this.isFilterTreePerm = isCheckPermOrg;
        this.isHisTree = isHisTree;
    }

    public boolean isFilterTreePerm() {
        return isFilterTreePerm;
    }

    public void setFilterTreePerm(boolean filterTreePerm) {
        isFilterTreePerm = filterTreePerm;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public boolean isHisTree() {
        return isHisTree;
    }

    public void setHisTree(boolean hisTree) {
        isHisTree = hisTree;
    }

    public String getMainEntityName() {
        return mainEntityName;
    }

    public void setMainEntityName(String mainEntityName) {
        this.mainEntityName = mainEntityName;
    }

    public boolean isIncludeChild() {
        return isIncludeChild;
    }

    public void setIncludeChild(boolean includeChild) {
        isIncludeChild = includeChild;
    }

    public String getNodeIdKey() {
        return nodeIdKey;
    }

    public void setNodeIdKey(String nodeIdKey) {
        this.nodeIdKey = nodeIdKey;
    }

    public String getNodeTextKey() {
        return nodeTextKey;
    }

    public void setNodeTextKey(String nodeTextKey) {
        this.nodeTextKey = nodeTextKey;
    }

    public String getNodeIcon() {
        return nodeIcon;
    }

    public void setNodeIcon(String nodeIcon) {
        this.nodeIcon = nodeIcon;
    }

    public String getNodeData() {
        return nodeData;
    }

    public void setNodeData(String nodeData) {
        this.nodeData = nodeData;
    }

    public String getInitStatus() {
        return initStatus;
    }

    public void setInitStatus(String initStatus) {
        this.initStatus = initStatus;
    }

    public List<String> getDataStatusList() {
        return dataStatusList;
    }

    public void setDataStatusList(List<String> dataStatusList) {
        // The list reference is stored as given, so later changes made by the caller show through
        // this model.
        this.dataStatusList = dataStatusList;
    }

    public List<Long> getListOtClassify() {
        return listOtClassify;
    }

    public void setListOtClassify(List<Long> listOtClassify) {
        // Stored without copying; the list passed in becomes the one the getter hands out.
        this.listOtClassify = listOtClassify;
    }

    public List<Long> getTreeOtClassify() {
        return treeOtClassify;
    }

    public void setTreeOtClassify(List<Long> treeOtClassify) {
        this.treeOtClassify = treeOtClassify;
    }

    public String getOrgType() {
        return orgType;
    }

    public void setOrgType(String orgType) {
        this.orgType = orgType;
    }

    public Long getCurTreeOtClassify() {
        return curTreeOtClassify;
    }

    public void setCurTreeOtClassify(Long curTreeOtClassify) {
        this.curTreeOtClassify = curTreeOtClassify;
    }

	public boolean isCurNowDate() {
		return isCurNowDate;
	}

	public void setCurNowDate(boolean curNowDate) {
		isCurNowDate = curNowDate;
	}
}
