// Stand-in of the host platform class kd.bos.servicehelper.parameter.SystemParamServiceHelper, written from this project's callers.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.param.AppParam;

/** Application parameters per (app, org), set by the example or a test; an unset one reads as an empty map. */
public final class SystemParamServiceHelper {
    private static final Map<String, Map<String, Object>> PARAMS = new ConcurrentHashMap<>();

    private SystemParamServiceHelper() {
    }

    public static void saveAppParameter(AppParam param, Map<String, Object> values) {
        PARAMS.put(key(param), new HashMap<>(values));
    }

    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        return new HashMap<>(PARAMS.getOrDefault(key(param), Map.of()));
    }

    private static String key(AppParam p) {
        return p.getAppId() + "|" + p.getOrgId();
    }
}
