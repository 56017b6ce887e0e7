/*
 * String and char separators used to build KSQL field paths and aliases.
 */
package kd.hr.hbp.common.constants.query;

/**
 * @Description 查询引擎存储常量
 */
public interface QueryKSqlConstants {

    String DOT = ".";
    char DOT_CHAR = '.';

    String DOLLAR = "$";
    String COMMA = ",";
    char COMMA_CHAR = ',';

    String UNDER_LINE = "_";
    /**
     * Spaces on both sides let it sit between a column and its alias without extra padding.
     */
    String AS = " as ";

    /** 表名分隔符 */
    String TABLE_SEPARATOR = "_";
    /**基础资料唯一标识*/
    String BASEDATA_ID_SUFFIX = ".id";
    /**基础资料多语言表名后缀*/
    String MULTILANG_TABLENAME_SUFFIX = TABLE_SEPARATOR + "L";
}
