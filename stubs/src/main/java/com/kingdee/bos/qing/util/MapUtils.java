// Stand-in of the host platform class com.kingdee.bos.qing.util.MapUtils, written from this project's callers.
package com.kingdee.bos.qing.util;

import java.util.Map;

public final class MapUtils {

    private MapUtils() {
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}
