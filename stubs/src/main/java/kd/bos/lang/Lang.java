// Stand-in of the host platform class kd.bos.lang.Lang, written from this project's callers.
package kd.bos.lang;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN, en_US, zh_TW;

    public String getLangTag() {
        return name().replace('_', '-');
    }

    /** The language of the current request; zh_CN when there is none. */
    public static Lang get() {
        RequestContext rc = RequestContext.get();
        return rc == null || rc.getLang() == null ? zh_CN : rc.getLang();
    }

    public static Lang from(String s) {
        for (Lang l : values()) {
            if (l.name().equalsIgnoreCase(s) || l.getLangTag().equalsIgnoreCase(s)) {
                return l;
            }
        }
        return null;
    }
}
