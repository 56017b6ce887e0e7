// Stand-in of the host platform class kd.bos.servicehelper.coderule.CodeRuleServiceHelper, written from this project's callers.
package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

/** No coding rule is defined: numbers run on from 1 per entity, six digits wide. */
public final class CodeRuleServiceHelper {
    private static final Map<String, AtomicLong> SEQ = new ConcurrentHashMap<>();

    private CodeRuleServiceHelper() {
    }

    /**
     * Here dataEntity and orgId are ignored, while the host's coding rules can draw on both.
     */
    public static String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        return String.format("%06d", SEQ.computeIfAbsent(entityNumber, k -> new AtomicLong()).incrementAndGet());
    }
}
