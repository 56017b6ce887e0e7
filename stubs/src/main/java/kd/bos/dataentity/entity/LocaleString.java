// Stand-in of the host platform class kd.bos.dataentity.entity.LocaleString, written from this project's callers.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;

public class LocaleString extends LinkedHashMap<String, String> implements ILocaleString {
    public static final String DEFAULT_LANG = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public LocaleString(String lang, String value) {
        put(lang, value);
    }

    public static LocaleString fromMap(Map<String, String> map) {
        LocaleString ls = new LocaleString();
        if (map != null) {
            ls.putAll(map);
        }
        return ls;
    }

    static String currentLang() {
        return RequestContext.get().getLang().name();
    }

    public String getLocaleValue() {
        return getLocaleValue(currentLang());
    }

    public void setLocaleValue(String value) {
        put(currentLang(), value);
    }

    public String getLocaleValue(String lang) {
        String v = get(lang);
        return v != null ? v : getDefaultItem();
    }

    public void setItem(String lang, String value) {
        put(lang, value);
    }

    public String getItem(String lang) {
        return get(lang);
    }

    public String getDefaultItem() {
        String v = get(DEFAULT_LANG);
        if (v == null) {
            for (String other : values()) {
                if (other != null) {
                    return other;
                }
            }
        }
        return v;
    }

    public String getLocaleValue_zh_CN() {
        return get("zh_CN");
    }

    public void setLocaleValue_zh_CN(String value) {
        put("zh_CN", value);
    }

    public String getLocaleValue_en() {
        return get("en_US");
    }

    public void setLocaleValue_en(String value) {
        put("en_US", value);
    }

    public String getLocaleValue_zh_TW() {
        return get("zh_TW");
    }

    public void setLocaleValue_zh_TW(String value) {
        put("zh_TW", value);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
