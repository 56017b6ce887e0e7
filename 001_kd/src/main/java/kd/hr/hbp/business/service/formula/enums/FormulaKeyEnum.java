/*
 * Defines the keywords of the formula language, each with a fixed code and a multilingual display
 * name. There are two lookups: a code map built once at class load, and an alias map that collects
 * every translation of every keyword, so a formula written in any language resolves to the same
 * constant. getByAlias reads through getAliasCacheMap, which rebuilds the alias map lazily when it
 * is called rather than at load.
 */
package kd.hr.hbp.business.service.formula.enums;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.hr.hbp.business.service.formula.entity.HBPI18NParam;

/**
 *
 * <pre>
 * 公式关键字枚举，枚举值以 code 和多语言别名 alias 两部分组成
 * 1)关键字
 *  IF("IF"  //code
 *  关键字 (IF、THEN、ELSEIF、ELSE、ENDIF)
 *
 * </pre>
 *
 **/
public enum FormulaKeyEnum {
    IF("IF", new HBPI18NParam("IF", "FormulaKeyEnum_0", "hrmp-hbp-business")),
    WHILE("WHILE", new HBPI18NParam("WHILE", "FormulaKeyEnum_1", "hrmp-hbp-business")),
    ELSEIF("ELSEIF", new HBPI18NParam("ELSEIF", "FormulaKeyEnum_2", "hrmp-hbp-business")),
    ELSE("ELSE", new HBPI18NParam("ELSE", "FormulaKeyEnum_3", "hrmp-hbp-business")),
    THEN("THEN", new HBPI18NParam("THEN", "FormulaKeyEnum_4", "hrmp-hbp-business")),
    AND("AND", new HBPI18NParam("AND", "FormulaKeyEnum_5", "hrmp-hbp-business")),
    OR("OR", new HBPI18NParam("OR", "FormulaKeyEnum_6", "hrmp-hbp-business")),
    LIKE("LIKE", new HBPI18NParam("LIKE", "FormulaKeyEnum_7", "hrmp-hbp-business")),
    RESULT("RESULT", new HBPI18NParam("RESULT", "FormulaKeyEnum_8", "hrmp-hbp-business")),
    ENDIF("ENDIF", new HBPI18NParam("ENDIF", "FormulaKeyEnum_9", "hrmp-hbp-business")),
    ENDWHILE("ENDWHILE", new HBPI18NParam("ENDWHILE", "FormulaKeyEnum_10", "hrmp-hbp-business")),
    ASSIGN("ASSIGN", new HBPI18NParam("ASSIGN", "FormulaKeyEnum_11", "hrmp-hbp-business")),
    NULL("NULL", new HBPI18NParam("NULL", "FormulaKeyEnum_13", "hrmp-hbp-business")),
    EXIT("EXIT", new HBPI18NParam("EXIT", "FormulaKeyEnum_14", "hrmp-hbp-business")),
    EXPORT("EXPORT", new HBPI18NParam("EXPORT", "FormulaKeyEnum_12", "hrmp-hbp-business"));
    private final String code;
    private final HBPI18NParam alias;
    /**
     * Collectors.toMap throws on duplicate keys, so every code must stay unique or class
     * initialization fails.
     */
    private static final Map<String, FormulaKeyEnum> CODE_CACHE_MAP = Arrays.stream(FormulaKeyEnum.values()).collect(
            Collectors.toMap(FormulaKeyEnum::getCode, key -> key));
    private static volatile Map<String, FormulaKeyEnum> ALIAS_CACHE_MAP = Maps.newHashMapWithExpectedSize(16);
    /**
     * Starting at 0 makes the first getAliasCacheMap call always rebuild, since any current time
     * minus 0 far exceeds 600000 ms.
     */
    private static volatile long LAST_UPDATE_TIME = 0;
    private static final long UPDATE_INTERVAL = 10 * 60 * 1000;

    public String getCode() {
        return code;
    }

    /**
     * 加载当前环境的多语言名称
     *
     * @return 多语言名称
     */
    public String getAlias() {
        // loadKDString runs on every call instead of the text being stored, so this gives one
        // language's name while the alias map gathers all of them.
        return alias.loadKDString();
    }

    public HBPI18NParam getLocateParam() {
        return alias;
    }

    FormulaKeyEnum(String code, HBPI18NParam alias) {
        this.code = code;
        this.alias = alias;
    }

    public static FormulaKeyEnum getByAlias(String alias) {
        return getAliasCacheMap().get(alias);
    }

    public static Map<String, FormulaKeyEnum> getCodeCacheMap() {
        return CODE_CACHE_MAP;
    }

    public static Map<String, FormulaKeyEnum> getAliasCacheMap() {
        long currentTimeMillis = System.currentTimeMillis();
        // 使用多语言列表更新，每10分钟最多刷新一次，减少查询多语言名称的次数。
        if (currentTimeMillis - LAST_UPDATE_TIME >= UPDATE_INTERVAL) {
            // Because this starts from a copy of the old map, keys from earlier rebuilds are never
            // dropped, and a translation that later changes leaves its old text still mapped.
            Map<String, FormulaKeyEnum> newMap = new HashMap<>(ALIAS_CACHE_MAP);
            for (FormulaKeyEnum formulaKeyEnum : FormulaKeyEnum.values()) {
                // 存入所有语言可能的名称。
                HBPI18NParam alias = formulaKeyEnum.alias;
                LocaleString localeString = alias.getLocaleString();
                localeString.values().forEach(lang -> {
                    // When two keywords share a translation, the later constant in declaration
                    // order overwrites the earlier one; for example, a text shared by IF and ELSE
                    // would map to ELSE.
                    FormulaKeyEnum fke = newMap.put(lang, formulaKeyEnum);
                });
            }
            // The rebuilt copy replaces the shared map, so readers never see a partial update.
            ALIAS_CACHE_MAP = newMap;
            LAST_UPDATE_TIME = currentTimeMillis;
        }
        return ALIAS_CACHE_MAP;
    }
}
