// Stand-in of the host platform class kd.bos.login.actions.SerializationUtils, written from this project's callers.
package kd.bos.login.actions;

import com.alibaba.fastjson.JSON;

public final class SerializationUtils {
    private SerializationUtils() {
    }

    public static Object fromJsonString(String json, Class<?> type) {
        return JSON.parseObject(json, type);
    }
}
