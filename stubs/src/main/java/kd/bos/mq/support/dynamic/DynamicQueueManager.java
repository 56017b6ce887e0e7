// Stand-in of the host platform class kd.bos.mq.support.dynamic.DynamicQueueManager, written from this project's callers.
package kd.bos.mq.support.dynamic;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.mq.MQFactory;
import kd.bos.mq.config.QueueDef;

/** Queues of one region: those named in the queue config files, plus those added at run time. */
public class DynamicQueueManager {
    private final String region;
    private final Map<String, QueueDef> added = new ConcurrentHashMap<>();

    DynamicQueueManager(String region) {
        this.region = region;
    }

    public QueueDef getQueueDef(String queue) {
        QueueDef def = added.get(queue);
        if (def == null && MQFactory.getConsumerClassName(region, queue) != null) {
            def = new QueueDef();
            def.setName(queue);
        }
        return def;
    }

    public void add(QueueDef def, boolean overwrite) {
        if (overwrite) {
            added.put(def.getName(), def);
        } else {
            added.putIfAbsent(def.getName(), def);
        }
    }
}
