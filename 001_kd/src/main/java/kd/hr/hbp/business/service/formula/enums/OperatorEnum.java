/*
 * Defines the formula operators and punctuation, each with a name, the text that appears in a
 * formula, and a code. getAliasCacheMap turns formula text into constants. Keyword-style operators
 * are keyed by every translation of the matching FormulaKeyEnum entry, and symbol operators by
 * their fixed alias. Like FormulaKeyEnum's map, it is rebuilt lazily at most once per interval.
 */
package kd.hr.hbp.business.service.formula.enums;

import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.hr.hbp.business.service.formula.entity.HBPI18NParam;

/**
 *
 * <pre>
 * 运算符枚举，枚举值以 name、alias 和 code 三部分组成
 * PLUS("PLUS"//name
 * ,"+" //alias
 * ,"plus"//code
 * )
 *
 * </pre>
 *
 **/
public enum OperatorEnum {
    PLUS("PLUS", "+", "plus"),
    SUBTRACT("SUBTRACT", "-", "subtract"),
    MULTIPLY("MULTIPLY", "*", "multiply"),
    DIVIDE("DIVIDE", "/", "divide"),
    LPARENTHESES("LPARENTHESES", "(", ""),
    RPARENTHESES("RPARENTHESES", ")", ""),
    LBRACKET("LBRACKET", "[", ""),
    RBRACKET("RBRACKET", "]", ""),
    EQUAL("EQUAL", "=", "isEqual"),
    UNEQUAL("UNEQUAL", "!=", "unEqual"),
    GT("GT", ">", "gt"),
    LT("LT", "<", "lt"),
    GTOREQUAL("GTOREQUAL", ">=", "gtOrEqual"),
    LTOREQUAL("LTOREQUAL", "<=", "ltOrEqual"),
    QUOT("QUOT", "\"", ""),
    COMMA("COMMA", ",", ""),
    EMPTY("EMPTY", " ", ""),
    SPOT("SPOT", ".", ""),

    /**
     * Keyword-backed aliases are loaded once when OperatorEnum initializes, so getAlias returns
     * the text of that moment's language; the alias map does not use this field for these
     * constants.
     */
    ASSIGNMENT("ASSIGN", FormulaKeyEnum.ASSIGN.getAlias(), ""),

    AND(FormulaKeyEnum.AND.getCode(), FormulaKeyEnum.AND.getAlias(), "&&"),

    OR(FormulaKeyEnum.OR.getCode(), FormulaKeyEnum.OR.getAlias(), "||"),

    RESULT(FormulaKeyEnum.RESULT.getCode(), FormulaKeyEnum.RESULT.getAlias(), "result"),

    CONTAIN(FormulaKeyEnum.LIKE.getCode(), FormulaKeyEnum.LIKE.getAlias(), "indexOf"),
    ;
    private static volatile Map<String, OperatorEnum> ALIAS_CACHE_MAP = Maps.newHashMapWithExpectedSize(16);
    /**
     * Starting at 0 forces a rebuild on the first getAliasCacheMap call.
     */
    private static volatile long LAST_UPDATE_TIME = 0;
    private static final long UPDATE_INTERVAL = 10 * 60 * 1000;
    private final String name;
    private final String alias;
    private final String code;

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public String getCode() {
        return code;
    }

    OperatorEnum(String name, String alias, String code) {
        this.name = name;
        this.alias = alias;
        this.code = code;
    }

    public static Map<String, OperatorEnum> getAliasCacheMap() {
        long currentTimeMillis = System.currentTimeMillis();
        if (currentTimeMillis - LAST_UPDATE_TIME >= UPDATE_INTERVAL) {
            // Copying the old map means keys are added but never removed across rebuilds.
            Map<String, OperatorEnum> newMap = new HashMap<>(ALIAS_CACHE_MAP);
            Map<String, FormulaKeyEnum> formulaKeyCacheMap = FormulaKeyEnum.getCodeCacheMap();
            for (OperatorEnum operationEnum : OperatorEnum.values()) {
                // Lookup by name: AND, OR, RESULT, LIKE and ASSIGN find their keyword; symbol
                // operators miss and fall back to the fixed alias.
                FormulaKeyEnum formulaKeyEnum = formulaKeyCacheMap.get(operationEnum.getName());
                if (formulaKeyEnum != null) {
                    HBPI18NParam locateParam = formulaKeyEnum.getLocateParam();
                    LocaleString localeString = locateParam.getLocaleString();
                    localeString.values().forEach(lang -> {
                        // Each put overwrites an earlier key, so if a keyword translation equals a
                        // symbol such as "-", the constant processed later in declaration order
                        // wins.
                        newMap.put(lang, operationEnum);
                    });
                } else {
                    // For example, PLUS has no keyword entry, so "+" maps to PLUS.
                    newMap.put(operationEnum.getAlias(), operationEnum);
                }
            }
            // The rebuilt copy replaces the shared map, so readers never see a partial update.
            ALIAS_CACHE_MAP = newMap;
            LAST_UPDATE_TIME = currentTimeMillis;
        }
        return ALIAS_CACHE_MAP;
    }
}
