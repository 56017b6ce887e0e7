// Stand-in of the host platform class kd.bos.entity.plugin.support.util.CollectionUtils, written from this project's callers.
package kd.bos.entity.plugin.support.util;

import java.util.Collection;
import java.util.Map;

public class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}
