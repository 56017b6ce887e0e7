/*
 * Pairs a column key with a display alias for the export helper. The key, exposed as getColumnId,
 * selects the value from each row map, and the alias becomes the header text.
 */
package kd.hr.hbp.business.servicehelper;

import java.io.Serializable;

/**
 * 导出头部信息
 */
public class HRExportHeadObject implements Serializable {

    private String columnKey;
    private String columnAlias;

    public HRExportHeadObject() {
        super();
    }

    /**
     * 方法描述：构造函数
     *
     * @param columnKey   类似于key-value中得key
     * @param columnAlias 类似于key-value中得value
     */
    public HRExportHeadObject(String columnKey, String columnAlias) {
        this.columnKey = columnKey;
        this.columnAlias = columnAlias;
    }

    /**
     * Returns columnKey; setColumnId below writes the same field.
     */
    public String getColumnId() {
        return columnKey;
    }

    public void setColumnId(String columnId) {
        this.columnKey = columnId;
    }

    public String getColumnAlias() {
        return columnAlias;
    }

    public void setColumnAlias(String columnAlias) {
        this.columnAlias = columnAlias;
    }
}
