/*
 * Describes one field on a base-data source: its full path and short name, the referenced entity,
 * the owning main entity and several display switches. It is a plain holder with no logic. Every
 * boolean starts false and every string starts null until it is set.
 */
package kd.hr.hbp.business.domain.model.newhismodel;

//基础资料下数据源信息
public class HisBaseDataInfoBo {
    //完整字段路径
    private String fullFieldName;

    //字段名
    private String fieldName;

    //字段对应实体id
    private String RefEntityId;

    /**
     * filterFieldName is only stored and returned here; nothing in this class reads it.
     */
    private String filterFieldName;

    //是否多实体
    private boolean isMultiEntity;

    //所属实体
    private String mainEntity;

    //是否可选择当前数据
    private boolean selData;

    //是否展示业务发生时间
    private boolean isShowEffDateControl;

    //是否展示可用性
    private boolean isShowUsed;

    //是否展示禁用数据
    private boolean isShowDisableData;
    //业务发生时间类型
    private String effDateFieldType;

    /**
     * bsedField and effDateFieldType are stored as given, with no checks on their values.
     */
    private String bsedField;
    //是否展示编码和名称信息
    private boolean isShowCurrentNumAndName;

    public String getFilterFieldName() {
        return filterFieldName;
    }

    public void setFilterFieldName(String filterFieldName) {
        this.filterFieldName = filterFieldName;
    }

    /**
     * Boolean fields named isX use the accessor pair isX() and setX(), so bean tools see the
     * property as showCurrentNumAndName. The same holds for isMultiEntity, isShowEffDateControl,
     * isShowUsed and isShowDisableData.
     */
    public boolean isShowCurrentNumAndName() {
        return isShowCurrentNumAndName;
    }

    public void setShowCurrentNumAndName(boolean showCurrentNumAndName) {
        isShowCurrentNumAndName = showCurrentNumAndName;
    }

    public String getBsedField() {
        return bsedField;
    }

    public void setBsedField(String bsedField) {
        this.bsedField = bsedField;
    }

    public String getFullFieldName() {
        return fullFieldName;
    }

    public void setFullFieldName(String fullFieldName) {
        this.fullFieldName = fullFieldName;
    }

    public boolean isSelData() {
        return selData;
    }

    public void setSelData(boolean selData) {
        this.selData = selData;
    }

    public boolean isShowEffDateControl() {
        return isShowEffDateControl;
    }

    public void setShowEffDateControl(boolean showEffDateControl) {
        isShowEffDateControl = showEffDateControl;
    }

    public boolean isShowUsed() {
        return isShowUsed;
    }

    public void setShowUsed(boolean showUsed) {
        isShowUsed = showUsed;
    }

    public boolean isShowDisableData() {
        return isShowDisableData;
    }

    public void setShowDisableData(boolean showDisableData) {
        isShowDisableData = showDisableData;
    }

    public String getEffDateFieldType() {
        return effDateFieldType;
    }

    public void setEffDateFieldType(String effDateFieldType) {
        this.effDateFieldType = effDateFieldType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    /**
     * The backing field starts with a capital R while the accessors follow the usual casing, so
     * the bean property is refEntityId.
     */
    public String getRefEntityId() {
        return RefEntityId;
    }

    public void setRefEntityId(String refEntityId) {
        RefEntityId = refEntityId;
    }

    public boolean isMultiEntity() {
        return isMultiEntity;
    }

    public void setMultiEntity(boolean multiEntity) {
        isMultiEntity = multiEntity;
    }

    public String getMainEntity() {
        return mainEntity;
    }

    public void setMainEntity(String mainEntity) {
        this.mainEntity = mainEntity;
    }
}
