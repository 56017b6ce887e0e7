/*
 * Gathers string keys under which the calculation engine keeps lists in a cache, such as
 * unique-code lists, items whose results need saving, calculation item ids and formula items, plus
 * a few further map keys.
 */
package kd.hr.hbp.business.service.formula.constants;

/**
 * 计算引擎的一些常量
 *
 */
public final class CalConstants {

    /**
     * Private, so this final class can't be instantiated and serves only to hold the constants.
     */
    private CalConstants() {
    }

    /**
     * 计算引擎中自定义项需要将专属的其他uniquecode（引用的）和专属自定义项（关联的）保存到缓存中：缓存key
     */
    public static final String CACHE_CUSTOM_UNIQUECODELIST = "customUniqueCodeList";

    /**
     * 计算引擎添加临时中间数据项到cache中的key:uniquecode临时列表key
     */
    public static final String CACHE_ITEM_UNIQUECODELIST = "uniqueCodeList";

    /**
     * 计算引擎需要计算结果的数据项缓存key
     */
    public static final String CACHE_NEEDSAVE_ITEMLIST = "needSaveItemList";

    /**
     * 计算引擎计算项ID缓存key
     */
    public static final String CAL_SALARTITEMIDLIST = "calSalaryItemIdList";

    /**
     * 公式计算项缓存key
     */
    public static final String CACHE_FORMULALIST = "formulaList";

    public static final String PAYSUBJECTVID = "paySubjectHisId";

    public static final String FUNCLIST_KEY = "fcMapKey";

    public static final String CUSTOMPMAPKEY = "customMapKey";
}
