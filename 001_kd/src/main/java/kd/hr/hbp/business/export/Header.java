/*
 * Describes one export column: the key used to read each record, its caption, an input type that
 * decides how the value is written, the owning entity name and, for enum columns, a map from
 * stored value to label.
 */
package kd.hr.hbp.business.export;

import java.util.Map;

import org.apache.poi.ss.usermodel.CellStyle;

public class Header {
    private String name;
    private String key;
    private String displayName;
    /**
     * "varchar" survives only with the two-argument constructor; the other constructors store
     * whatever type they get, null included.
     */
    private String InputType = "varchar";
    private boolean MustInput = false;
    private CellStyle cellStyle;
    /**
     * Main entity by default; HRListDataExportHelper passes false for child formats.
     */
    private boolean isMainEntity = true;
    public boolean isMainEntity() {
        return isMainEntity;
    }
    public void setMainEntity(boolean mainEntity) {
        isMainEntity = mainEntity;
    }

    //使用时数据不是从库中拿的情况
    private boolean noBindDb = false;
    //value 与 key 的对应关系
    private Map<String ,String> keyValues;
    /**
     * Leaves name unset, and name is what createData uses to find multilang values.
     */
    public Header(String key, String displayName) {
        this.key = key;
        this.displayName = displayName;
    }
    /**
     * The constructor HRListDataExportHelper uses. name is the format name, which createData
     * combines with the record id for multilang lookups.
     */
    public Header(String key, String displayName, String inputType,String name,boolean isMainEntity) {
        this.name = name;
        this.key = key;
        this.displayName = displayName;
        this.InputType = inputType;
        this.isMainEntity = isMainEntity;
    }

    public Header(String key, String displayName, String InputType) {
        this.key = key;
        this.displayName = displayName;
        this.InputType = InputType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean isNoBindDb() {
        return noBindDb;
    }

    public void setNoBindDb(boolean noBindDb) {
        this.noBindDb = noBindDb;
    }

    public String getInputType() {
        return InputType;
    }

    public void setInputType(String inputType) {
        InputType = inputType;
    }

    public boolean isMustInput() {
        return MustInput;
    }

    public void setMustInput(boolean mustInput) {
        MustInput = mustInput;
    }

    public CellStyle getCellStyle() {
        return cellStyle;
    }

    public void setCellStyle(CellStyle cellStyle) {
        this.cellStyle = cellStyle;
    }

    public Map<String, String> getKeyValues() {
        return keyValues;
    }

    /**
     * keyValues stays null unless set, and a non-null map makes dealViewRight translate each value
     * through it.
     */
    public void setKeyValues(Map<String, String> keyValues) {
        this.keyValues = keyValues;
    }
}
