/*
 * Names the fields of a formula result item: its category, unique code, data type, length, scale
 * and whether it is a subsection item.
 */
package kd.hr.hbp.business.service.formula.constants;

public class FormulaResultFieldConstants {

    public static final String ITEM_CATEGORY = "itemcategory";

    public static final String UNIQUE_CODE = "uniquecode";

    public static final String DATA_TYPE = "datatype";

    public static final String DATA_LENGTH = "datalength";

    public static final String SCALE = "scale";

    /** 是否分段项 **/
    public static final String IS_SUBSECTION_ITEM = "issubsectionitem";
}
