// Stand-in of the host platform class kd.bos.dataentity.entity.OrmLocaleValue, written from this project's callers.
package kd.bos.dataentity.entity;

/** The value of a multi-language text property of an entity. */
public class OrmLocaleValue extends LocaleString {
    public OrmLocaleValue() {
    }

    public OrmLocaleValue(OrmLocaleValue other) {
        if (other != null) {
            putAll(other);
        }
    }

    public String getValue() {
        return getLocaleValue();
    }
}
