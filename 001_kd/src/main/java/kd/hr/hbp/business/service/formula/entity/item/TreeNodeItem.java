package kd.hr.hbp.business.service.formula.entity.item;

/**
 * @Description : 树形节点项，公式编辑器左侧树上的节点（函数、计算项、数据分级及其分组）
 */
public class TreeNodeItem extends Item {

    /**
     * Kept fixed so serialized tree nodes stay readable after compatible changes.
     */
    private static final long serialVersionUID = 6209718043165927345L;

    /**
     * 父节点id；根节点为空串
     */
    protected String parentId;

    /**
     * 父节点名称
     */
    protected String parentName;

    /**
     * 是否有子节点
     */
    protected boolean hasChild;

    /**
     * 是否展示；不展示的节点及其子树不进树
     */
    protected boolean show = true;

    /**
     * 是否展开
     */
    protected boolean expand;

    /**
     * Leaves parentId null rather than the empty string that roots use; show stays true, and
     * hasChild and expand stay false.
     */
    public TreeNodeItem() {
    }

    /**
     * A grouping node (a tree root such as "FC" or "DG", or a function group). It has children and
     * its id doubles as its unique code, so it is kept when the tree is built.
     */
    public TreeNodeItem(String itemCategory, String id, String parentId, String name) {
        this(itemCategory, id, parentId, name, id);
        // This has to follow the delegation because this(...) must come first. The five-argument
        // constructor leaves hasChild false.
        this.hasChild = true;
    }

    /**
     * The code is stored as given; subclasses that validate codes set it through setUniqueCode.
     */
    public TreeNodeItem(String itemCategory, String id, String parentId, String name, String uniqueCode) {
        super(itemCategory, id, name, uniqueCode);
        // No constructor sets parentName; it stays null until setParentName is called.
        this.parentId = parentId;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getParentName() {
        return parentName;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    public boolean isHasChild() {
        return hasChild;
    }

    public void setHasChild(boolean hasChild) {
        this.hasChild = hasChild;
    }

    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    public boolean isExpand() {
        return expand;
    }

    public void setExpand(boolean expand) {
        this.expand = expand;
    }

    @Override
    public String toString() {
        // parentName, hasChild, show and expand are left out of the text.
        return "TreeNodeItem [itemCategory=" + itemCategory + ", id=" + id + ", parentId=" + parentId + ", name=" + name
                + ", uniqueCode=" + uniqueCode + "]";
    }
}
