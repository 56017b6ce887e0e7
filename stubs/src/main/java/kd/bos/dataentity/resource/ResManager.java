// Stand-in of the host platform class kd.bos.dataentity.resource.ResManager, written from this project's callers: texts are not translated.
package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        // Ignores resource id and system type, unlike the platform, which looks the text up by
        // them.
        return text;
    }

    public static LocaleString getLocaleString(String text, String resourceId, String systemType) {
        return new LocaleString(text);
    }
}
