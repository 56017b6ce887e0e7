// Stand-in of the host platform class kd.bos.dataentity.entity.ILocaleString, written from this project's callers.
package kd.bos.dataentity.entity;

import java.util.Map;

/** A text in several languages, keyed by language name (zh_CN, en_US, zh_TW). */
public interface ILocaleString extends Map<String, String> {
    String getLocaleValue();

    void setLocaleValue(String value);

    String getLocaleValue(String lang);

    void setItem(String lang, String value);

    String getItem(String lang);

    String getDefaultItem();
}
