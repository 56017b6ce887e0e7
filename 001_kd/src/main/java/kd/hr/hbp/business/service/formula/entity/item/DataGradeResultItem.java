/*
 * Models one named result under a data grading item as a leaf node, keeping a link to that parent
 * and flagged as a result.
 */
package kd.hr.hbp.business.service.formula.entity.item;

/**
 * @Description : 数据分级结果项(数据分级对象的子集)
 */
public class DataGradeResultItem extends DataGradeItem{
    private static final long serialVersionUID = -8131906965138864310L;
    /**
     * 父级
     */
    private DataGradeItem parentItem;
    /**
     * 是否是数据分级结果项
     */
    private boolean isResult;


    public DataGradeResultItem() {
        super();
    }

    public DataGradeResultItem(DataGradeItem parentItem,String name){
            super();
            // Code checking is switched off first, so checkCodeValidate accepts the composite code
            // built below.
            this.setCheckUniqueCode(false);
            this.setItemCategory(parentItem.getItemCategory());
            // The id and the code each join the parent's value and the result name with an
            // underscore; for example, parent id 1001 with name level gives the id 1001_level.
            this.setId(parentItem.id+"_"+name);
            this.setUniqueCode(parentItem.uniqueCode+"_"+name);
            this.setParentId(parentItem.getId());
            this.setName(name);
            this.setHasChild(false);
            this.parentItem = parentItem;
            this.isResult = true;
    }

    public DataGradeItem getParentItem() {
        return parentItem;
    }

    public void setParentItem(DataGradeItem parentItem) {
        this.parentItem = parentItem;
    }

    public boolean isResult() {
        return isResult;
    }

    public void setResult(boolean result) {
        isResult = result;
    }

}
