/*
 * Shared constants for the complex object report code: field alias prefixes and suffixes, key
 * separators, sort table column names, an error code and the default size of the calculation
 * cache.
 */
package kd.hr.hbp.business.service.complexobj;

import kd.bos.exception.ErrorCode;
import kd.bos.orm.query.QEmptyValue;

/**
 * 复杂对象常量类
 */
public class ComplexConstant {

    /**
     * 固定排序唯一字段的别名后缀
     */
    public static final String SEPARATOR_UNIQUEKEY_ALIAS_KEY = "δ";

    /**
     * Built from QEmptyValue.value, so it changes whenever that value changes.
     */
    public static final String ENCODE_EMPTY = "ENCODE" + QEmptyValue.value;
    public static final String ENCODE_UNDERLINE = "ENCODE" + '_' + "ENCODE";

    public static final String UNDERLINE = "_";
    public static final String DOUBLE_UNDERLINE = "__";

    /**
     * Holds the same separator as KEY_SPLIT_DATE_CHAR, one as a String and one as a char, so the
     * two must be changed together.
     */
    public static final String KEY_SPLIT_DATE = "!";
    public static final char KEY_SPLIT_DATE_CHAR = '!';

    /**
     * 属性相同过滤字段别名前缀
     */
    public static final String KEY_FILTER_FIELD_EQUALS_TAG = "KEY_FILTER_FIELD_EQUALS_TAG_";

    /**
     * 枚举转换，name原始值字段前缀
     */
    public static final String ENUM_TRANSFER_ORIGINAL_VALUE_FIELD_PREFIX = "ORIGINAL_ENUM_VALUE_";

    public static final String FIELD_SORT_FIELD = "fentitysortfieldid";

    /**
     * FIELD_LONGPK, FIELD_STRINGPK, FIELD_INDEX and FIELD_SORT_FIELD name columns that
     * ExtendSortService.checkSortTable selects from a sort table.
     */
    public static final String FIELD_LONGPK = "flong";
    public static final String FIELD_STRINGPK = "fstring";
    public static final String FIELD_INDEX = "findex";
    public static final String CUSTOMFIELD_PREX = "custom_sort";
    public static final String COMMMNFIELD_PREX = "common_sort";
    public static final String COMMMNFIELD_SUB_PREX = "common_sort_sub";

    /**
     * An error code whose message refers to a filter that is always false.
     */
    public static final ErrorCode NO_QUERY = new ErrorCode("RST_IS_NULL", "Qfilter contain 1 != 1");

    public static final String ROW_NUM = "rptdbsortidx";
    public static final String LOCALID_REPLACER = "#{flocalid}";

    /**
     * 计算列 默认lru缓存
     */
    public static final int RPTCALCULATE_DEF_LRU_SIZE = 1000;


}
