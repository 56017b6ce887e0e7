/*
 * Names the fields of a formula entity: its org, result item, the original, unique-code and
 * execute expressions, dependency collections for functions, calculation items, custom items, base
 * data, enums and data grades, a draft flag, the result item entry fields and an export item.
 */
package kd.hr.hbp.business.service.formula.constants;

public interface FormulaEntityFieldConstants {

    String USE_ORG = "useorg";
    String RESULT_ITEM = "resultitem";
    String ORIGINAL_EXP = "originalexp";
    String UNIQUE_CODE_EXP = "uniquecodeexp";
    String EXECUTE_EXP = "executeexp";
    String DEPENDENT_FUNC = "dependentfunc";
    String IS_DRAFT = "isdraft";


    /** 公式引用项 (FC字段) **/
    String DEPENDENT_CAL_ITEM_FOR_FUNC = "dependentcalitemforfunc";
    /** 公式引用项 (DG字段) **/
    String DEPENDENT_CAL_ITEM_FOR_DG = "dependentcalitemfordg";
    /** 公式引用数据定级项 **/
    String DEPENDENT_DATA_GRADE = "dependentdatagrade";
    String DEPENDENT_CAL_ITEM = "dependentcalitem";
    String DEPENDENT_CUST_ITEM = "dependentcustitem";
    String DEPENDENT_BASE_DATA = "dependentbasedata";
    String DEPENDENT_ENUM = "dependentenum";


    /** 结果项分录字段 **/
    String RESULT_ITEM_CATEGORY = "resultitemcategory";
    /**
     * These entry fields repeat the names in FormulaResultFieldConstants with a resultitem prefix;
     * for example, uniquecode becomes resultitemuniquecode.
     */
    String RESULT_ITEM_UNIQUE_CODE = "resultitemuniquecode";
    String RESULT_ITEM_DATA_TYPE = "resultitemdatatype";
    String RESULT_ITEM_DATA_LENGTH = "resultitemdatalength";
    String RESULT_ITEM_SCALE = "resultitemscale";

    String EXPORT_ITEM = "exportitem";

}
