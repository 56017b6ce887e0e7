/*
 * Key strings "fieldList", "values" and "type" for report data preview entries.
 */
package kd.hr.hbp.common.constants.labelandreport;

/**
 * 报表中数据预览常量
 *
 */
public interface DataPreviewConstants {

    String KEY_FIELD = "fieldList";

    String KEY_VALUES = "values";

    String KEY_TYPE = "type";
}
