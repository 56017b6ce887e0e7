/*
 * Defines methods a formula can call on a value, currently only LENGTH on array types, with the
 * types it accepts, its return type and code fragments. A static block fills one map under both
 * each constant's number and its alias, which getInvokeMethodEnum and isStartWithInvokeMethod then
 * read.
 */
package kd.hr.hbp.business.service.formula.enums;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import kd.hr.hbp.business.service.formula.entity.HBPI18NParam;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 调用方法枚举
 */
public enum InvokeMethodEnum {
    /*
     * LENGTH 获取数组长度
     * */
    LENGTH("LENGTH", DataTypeEnum.INT, new HBPI18NParam(".LENGTH", "InvokeMethodEnum_0", "hrmp-hbp-business"),
            ".length", new HashSet<>(DataTypeEnum.getArrayType().values()), "Integer.valueOf(%s)"),
    ;

    private final String number;
    private final Set<DataTypeEnum> invokeDataType;
    private final DataTypeEnum returnDataType;
    private final HBPI18NParam alias;
    private final String code;
    /**
     * For LENGTH, afterBoxCode "Integer.valueOf(%s)" takes one argument through its %s
     * placeholder.
     */
    private final String afterBoxCode;

    private static final Map<String, InvokeMethodEnum> CACHE_MAP = new HashMap<>(InvokeMethodEnum.values().length);

    static {
        Stream.of(InvokeMethodEnum.values()).forEach(iv -> {
            CACHE_MAP.put(iv.getNumber(), iv);
            // The alias is loaded once here at class initialization, so the key is whatever
            // loadKDString returns at that moment.
            CACHE_MAP.put(iv.getAlias(), iv);
        });
    }

    InvokeMethodEnum(String number, DataTypeEnum returnDataType, HBPI18NParam alias, String code, Set<DataTypeEnum> invokeDataType, String afterBoxCode) {
        this.number = number;
        this.returnDataType = returnDataType;
        this.alias = alias;
        this.code = code;
        this.invokeDataType = invokeDataType;
        this.afterBoxCode = afterBoxCode;
    }

    public static InvokeMethodEnum getInvokeMethodEnum(String name) {
        return CACHE_MAP.get(name);
    }

    public String getNumber() {
        return number;
    }

    public String getAlias() {
        return alias.loadKDString();
    }

    public static Map<String, InvokeMethodEnum> getCacheMap() {
        return CACHE_MAP;
    }

    public DataTypeEnum getReturnDataType() {
        return returnDataType;
    }

    public String getCode() {
        return code;
    }

    public Set<DataTypeEnum> getInvokeDataType() {
        // A null set is replaced by a new empty set on each call, so callers never receive null,
        // but changes made to that empty set are not kept.
        return Objects.nonNull(invokeDataType) ? invokeDataType : new HashSet<>();
    }

    public String getAfterBoxCode() {
        return afterBoxCode;
    }

    /**
     * 公式是否以调用方法开头
     * @param text 需要对比的文本
     * @return 布尔值
     */
    public static boolean isStartWithInvokeMethod(String text) {
        if (HRStringUtils.isNotEmpty(text)) {
            // Keys include both numbers and aliases, so "LENGTH(x)" and text starting with the
            // loaded alias both return true; HashMap order does not matter because any match
            // suffices.
            for (String aliasOrNumber : CACHE_MAP.keySet()) {
                if (text.startsWith(aliasOrNumber)) {
                    return true;
                }
            }
        }
        return false;
    }
}
