/*
 * Separator strings and chars for report entity aliases, entity fields, dates and long numbers,
 * plus a report application ID.
 */
package kd.hr.hbp.common.constants.labelandreport;

/**
 *报表通用常量
 *
 */
public interface ReportCommonConstants {
    /**
     *实体别名分隔符
     */
    String ENTITY_ALIAS_SEP = "δ";
    /**
     *实体别名分隔符
     */
    char ENTITY_ALIAS_SEP_CHR = 948;
    /**
     *实体字段分割符
     */
    String ENTRY_SEP = "@";
    /**
     *实体字段分割符
     */
    char ENTRY_SEP_CHR = 64;
    /**
     *基本分隔符
     */
    String SEPARATOR_SPLIT_DATE = "!";
    /**
     *实体长编码标签
     */
    String FLAG_SPLIT_ENTITY_LONG_NUMBER = "!";

    /**
     * "#" differs from SEPARATOR_SPLIT_DATE, which shares "!" with FLAG_SPLIT_ENTITY_LONG_NUMBER.
     */
    String TABLE_ALIAS_SPLIT_DATE = "#";
    /**
     * 报表应用ID
     */
    String REPORT_APP_ID = "2VKJ94YEM7AU";

}
