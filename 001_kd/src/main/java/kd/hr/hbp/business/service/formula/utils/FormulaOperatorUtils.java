/*
 * Maps operator and keyword keys to the text put into a formula. Symbols such as " + " or "()" are
 * fixed strings, while keyword, data-type and method keys take the alias of a FormulaKeyEnum,
 * DataTypeEnum or InvokeMethodEnum constant. getOperatorValue is the only entry point, and it
 * builds the map again on each call.
 */
package kd.hr.hbp.business.service.formula.utils;

import java.util.HashMap;
import java.util.Map;

import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.hr.hbp.business.service.formula.enums.FormulaKeyEnum;
import kd.hr.hbp.business.service.formula.enums.InvokeMethodEnum;

/**
 * @Description 提供一份操作符的资料
 */

public class FormulaOperatorUtils {
    /**
     * Each call returns a new map that nothing else holds, so a caller cannot change what later
     * lookups see. 35 is only the starting capacity; the map has 43 entries and HashMap grows as
     * needed.
     */
    private static Map<String, String> getOperatorMap(){
        Map<String, String> operatorMap = new HashMap<>(35);
        operatorMap.put("oper_//",       "// ");
        operatorMap.put("oper_point",    ".");
        operatorMap.put("oper_quot",     "\"\"");
        operatorMap.put("oper_divide",   " / ");
        operatorMap.put("oper_multiply", " * ");
        operatorMap.put("oper_subtract", " - ");
        operatorMap.put("oper_plus",     " + ");
        operatorMap.put("oper_equal",    " = ");
        operatorMap.put("oper_unequal",  " != ");
        operatorMap.put("oper_lt",       " < ");
        operatorMap.put("oper_gt",       " > ");
        operatorMap.put("oper_ltorequal",  " <= ");
        operatorMap.put("oper_gtorequal",  " >= ");
        operatorMap.put("oper_parentheses", "()");
        operatorMap.put("oper_long_annotation",     "/*  */");
        // The condition_, complex_ and op_ keys take their text from FormulaKeyEnum aliases, so
        // the keyword shown follows the enum constant.
        operatorMap.put("condition_if",             FormulaKeyEnum.IF.getAlias());
        operatorMap.put("condition_then",           FormulaKeyEnum.THEN.getAlias());
        operatorMap.put("condition_elseif",         FormulaKeyEnum.ELSEIF.getAlias());
        operatorMap.put("condition_else",           FormulaKeyEnum.ELSE.getAlias());
        operatorMap.put("condition_and",            FormulaKeyEnum.AND.getAlias());
        operatorMap.put("condition_or",             FormulaKeyEnum.OR.getAlias());
        operatorMap.put("condition_like",           FormulaKeyEnum.LIKE.getAlias());
        operatorMap.put("condition_null",           FormulaKeyEnum.NULL.getAlias());
        operatorMap.put("condition_exit",           FormulaKeyEnum.EXIT.getAlias());
        operatorMap.put("condition_result",         FormulaKeyEnum.RESULT.getAlias());
        operatorMap.put("condition_endif",          FormulaKeyEnum.ENDIF.getAlias());
        operatorMap.put("complex_while",            FormulaKeyEnum.WHILE.getAlias());
        operatorMap.put("complex_while_end",        FormulaKeyEnum.ENDWHILE.getAlias());
        // The type_ keys map to DataTypeEnum aliases, one per scalar type and one per array type.
        operatorMap.put("type_text",                DataTypeEnum.TEXT.getAlias());
        operatorMap.put("type_int",                 DataTypeEnum.INT.getAlias());
        operatorMap.put("type_boolean",             DataTypeEnum.BOOLEAN.getAlias());
        operatorMap.put("type_num",                 DataTypeEnum.NUM.getAlias());
        operatorMap.put("type_date",                DataTypeEnum.DATE.getAlias());
        operatorMap.put("type_datetime",            DataTypeEnum.DATETIME.getAlias());
        operatorMap.put("type_object",              DataTypeEnum.OBJECT.getAlias());
        operatorMap.put("type_arr_obj",             DataTypeEnum.ARRAY_OBJECT.getAlias());
        operatorMap.put("type_arr_number",          DataTypeEnum.ARRAY_NUM.getAlias());
        operatorMap.put("type_arr_text",            DataTypeEnum.ARRAY_STRING.getAlias());
        operatorMap.put("type_arr_boolean",         DataTypeEnum.ARRAY_BOOLEAN.getAlias());
        operatorMap.put("type_arr_int",             DataTypeEnum.ARRAY_INT.getAlias());
        operatorMap.put("type_arr_date",            DataTypeEnum.ARRAY_DATE.getAlias());
        // The method key invoke_length takes its text from InvokeMethodEnum.
        operatorMap.put("invoke_length",            InvokeMethodEnum.LENGTH.getAlias());
        operatorMap.put("op_export",                FormulaKeyEnum.EXPORT.getAlias());
        return operatorMap;
    }

    public static String getOperatorValue(String key){
        // A null or empty key gives the empty string and skips building the map.
        if(key == null || key.length() == 0){
            return "";
        }
        Map<String, String> operatorMap = getOperatorMap();
        // A key not in the map gives null, not the empty string.
        return operatorMap.get(key);
    }
}
