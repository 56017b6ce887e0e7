/*
 * Plain settings bean for how history is kept for one entity. It names the entity type and history
 * info, the history entry entity code, and the event field names on the header and the entry. It
 * also holds the mode and history types, the handler name, an ordering value and a version field
 * name. All values are strings with no defaults or checks, so any field that is never set reads
 * null.
 */
package kd.hr.hbp.common.history.model;

public class HistoryEntityModel {

    private String entityType;

    private String hisInfoName;
    //历史记录entry实体编码
    private String hisEntityNumber;
    //关联事件主表字段名
    private String bsedFieldName;
    //关联事件分录字段名
    private String bsledFieldName;
    //模式类型
    private String modeType ;
    //历史类型
    private String historyType ;
    //历史记录处理接口
    private String hisHandlerName;
    // 执行顺序
    private String index;
    private String hisVerFieldName;

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }


    public String getHisInfoName() {
        return hisInfoName;
    }

    public void setHisInfoName(String hisInfoName) {
        this.hisInfoName = hisInfoName;
    }

    public String getHisEntityNumber() {
        return hisEntityNumber;
    }

    public void setHisEntityNumber(String hisEntityNumber) {
        this.hisEntityNumber = hisEntityNumber;
    }

    public String getBsedFieldName() {
        return bsedFieldName;
    }

    public void setBsedFieldName(String bsedFieldName) {
        this.bsedFieldName = bsedFieldName;
    }

    public String getBsledFieldName() {
        return bsledFieldName;
    }

    public void setBsledFieldName(String bsledFieldName) {
        this.bsledFieldName = bsledFieldName;
    }

    public String getModeType() {
        return modeType;
    }

    public void setModeType(String modeType) {
        this.modeType = modeType;
    }

    public String getHistoryType() {
        return historyType;
    }

    public void setHistoryType(String historyType) {
        this.historyType = historyType;
    }

    public String getHisHandlerName() {
        return hisHandlerName;
    }

    public void setHisHandlerName(String hisHandlerName) {
        this.hisHandlerName = hisHandlerName;
    }

    /**
     * The order is stored as text, so a caller that sorts models by it must parse it for numeric
     * order; as text, "10" comes before "9".
     */
    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public String getHisVerFieldName() {
        return hisVerFieldName;
    }

    public void setHisVerFieldName(String hisVerFieldName) {
        this.hisVerFieldName = hisVerFieldName;
    }
}
