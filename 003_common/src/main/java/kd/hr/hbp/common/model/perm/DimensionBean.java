/*
 * Serializable bean describing one permission dimension. It holds the dimension id, a value of any
 * type, the data source, entity type and show type, the view type and business unit ids, and flags
 * for containing subordinates and for a long primary key. Two constructors cover the short and the
 * full field sets, and the class has no toString, equals or hashCode.
 */
package kd.hr.hbp.common.model.perm;

import java.io.Serializable;

public class DimensionBean implements Serializable {
    private static final long serialVersionUID = 6984458640404591604L;
    /**
     * The long fields here are primitives, so unset ids read as 0 rather than null.
     */
    private long dimensionId;
    /**
     * Typed as Object, so callers must cast it according to what they stored.
     */
    private Object dimValue;
    private String datasource;
    private String entityType;
    private String showType;
    private long viewTypeId;
    private long buId;

    private boolean canContainSub;

    private boolean isLongPrimaryKey;

    public DimensionBean(){

    }

    /**
     * Sets only the first five fields, so canContainSub and isLongPrimaryKey stay false and
     * viewTypeId and buId stay 0.
     */
    public DimensionBean(long dimensionId,Object dimValue,String datasource,String entityType,String showType){
        this.dimensionId=dimensionId;
        this.dimValue=dimValue;
        this.datasource=datasource;
        this.entityType=entityType;
        this.showType=showType;
    }

    /**
     * Takes the five values above, then the two flags, then viewTypeId and buId. The two long ids
     * are adjacent, so swapping them still compiles without error.
     */
    public DimensionBean(long dimensionId,Object dimValue,String datasource,String entityType,String showType,
                         boolean canContainSub, boolean isLongPrimaryKey, long viewTypeId, long buId){
        this.dimensionId=dimensionId;
        this.dimValue=dimValue;
        this.datasource=datasource;
        this.entityType=entityType;
        this.showType=showType;
        this.canContainSub=canContainSub;
        this.isLongPrimaryKey = isLongPrimaryKey;
        this.viewTypeId = viewTypeId;
        this.buId = buId;
    }

    public long getBuId() {
        return buId;
    }

    public void setBuId(long buId) {
        this.buId = buId;
    }

    /**
     * The property is named longPrimaryKey, which is why the accessors are isLongPrimaryKey and
     * setLongPrimaryKey.
     */
    public boolean isLongPrimaryKey() {
        return isLongPrimaryKey;
    }

    public void setLongPrimaryKey(boolean longPrimaryKey) {
        isLongPrimaryKey = longPrimaryKey;
    }

    public long getViewTypeId() {
        return viewTypeId;
    }

    public void setViewTypeId(long viewTypeId) {
        this.viewTypeId = viewTypeId;
    }

    public Object getDimValue() {
        return dimValue;
    }

    public void setDimValue(Object dimValue) {
        this.dimValue = dimValue;
    }

    public long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getDatasource() {
        return datasource;
    }

    public void setDatasource(String datasource) {
        this.datasource = datasource;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public String getShowType() {
        return showType;
    }

    public void setShowType(String showType) {
        this.showType = showType;
    }

    public boolean isCanContainSub() {
        return canContainSub;
    }

    public void setCanContainSub(boolean canContainSub) {
        this.canContainSub = canContainSub;
    }
}
