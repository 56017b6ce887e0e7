// Stand-in of the host platform class kd.bos.mq.support.dynamic.DynamicQueueManagerFactory, written from this project's callers.
package kd.bos.mq.support.dynamic;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DynamicQueueManagerFactory {
    private static final Map<String, DynamicQueueManager> MANAGERS = new ConcurrentHashMap<>();

    private DynamicQueueManagerFactory() {
    }

    public static DynamicQueueManager get(String region) {
        return MANAGERS.computeIfAbsent(region, DynamicQueueManager::new);
    }
}
