/*
 * Represents one hit row as a tree. rowData maps keys to field values, highLightData holds
 * highlight content, and nestEntityData maps keys to lists of child rows of this same type, so
 * nesting can go any number of levels deep.
 */
package kd.hr.hbp.common.model.smartsearch.search;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class SmartSearchRowData implements Serializable {

    private static final long serialVersionUID = -7215574708910608402L;
    /**
     * All three maps stay null until set, so code walking the tree must check each one.
     */
    private Map<String, SmartSearchData> rowData;

    //以实体名称作为key
    private Map<String, Object> highLightData;

    private Map<String, List<SmartSearchRowData>> nestEntityData;

    public Map<String, SmartSearchData> getRowData() {
        return rowData;
    }

    public void setRowData(Map<String, SmartSearchData> rowData) {
        this.rowData = rowData;
    }

    public Map<String, List<SmartSearchRowData>> getNestEntityData() {
        return nestEntityData;
    }

    public void setNestEntityData(Map<String, List<SmartSearchRowData>> nestEntityData) {
        this.nestEntityData = nestEntityData;
    }

    public Map<String, Object> getHighLightData() {
        return highLightData;
    }

    public void setHighLightData(Map<String, Object> highLightData) {
        this.highLightData = highLightData;
    }
}
