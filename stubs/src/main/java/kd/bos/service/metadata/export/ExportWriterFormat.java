// Stand-in of the host platform class kd.bos.service.metadata.export.ExportWriterFormat, written from this project's callers.
package kd.bos.service.metadata.export;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The column layout of one entity (or entry) in an export file; next holds the entries below it. */
public class ExportWriterFormat {
    public String name;
    public String displayName;
    public int col;
    public List<String> fields = new ArrayList<>();
    /** field -> its attributes: "DisplayName", "PropType", "MustInput", "InputType", "ColWidth", "EntityDescription" */
    public Map<String, Map<String, Object>> properties = new HashMap<>();
    public Map<String, List<String>> flexColumn = new HashMap<>();
    public Map<String, List<String>> flexColumnDisplay = new HashMap<>();
    public Map<String, List<String>> flexColumnDesc = new HashMap<>();
    public List<ExportWriterFormat> next = new ArrayList<>();
    private boolean hideFieldRow;
    private boolean exchangeNameAndMark;
    private boolean enableSetNull;

    public boolean getHideFieldRow() {
        return hideFieldRow;
    }

    public void setHideFieldRow(boolean hideFieldRow) {
        this.hideFieldRow = hideFieldRow;
    }

    public boolean getExchangeNameAndMark() {
        return exchangeNameAndMark;
    }

    public void setExchangeNameAndMark(boolean exchangeNameAndMark) {
        this.exchangeNameAndMark = exchangeNameAndMark;
    }

    public boolean getEnableSetNull() {
        return enableSetNull;
    }

    public void setEnableSetNull(boolean enableSetNull) {
        this.enableSetNull = enableSetNull;
    }
}
