package kd.hr.hbp.common.util;

import java.io.IOException;
import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import kd.bos.exception.KDBizException;

/**
 * JSON conversion through Jackson. Beans are written from their getters and read back through a
 * no-arg constructor and setters; unknown properties are ignored when reading.
 */
public class HRJSONUtils {

    /**
     * One mapper is configured here and shared by every call. Unknown properties are skipped so
     * JSON with extra fields still loads. FAIL_ON_EMPTY_BEANS is off so an object with no getters
     * is written as {} instead of throwing.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

    private HRJSONUtils() {
    }

    public static String toString(Object object) throws IOException {
        return MAPPER.writeValueAsString(object);
    }

    /**
     * Reads the JSON text as an instance of type; null or empty text gives null.
     */
    public static <T> T cast(String json, Class<T> type) throws IOException {
        if (HRStringUtils.isEmpty(json)) {
            return null;
        }
        return MAPPER.readValue(json, type);
    }

    /**
     * Turns a message into a map: JSON text is parsed, a map is returned as it is, and any other
     * object is converted from its properties. Null gives null. Text that is not a JSON object
     * throws KDBizException, so this can be called where checked exceptions are not allowed.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> convertJSONObjectToMap(Object message) {
        if (message == null) {
            return null;
        }
        if (message instanceof Map) {
            return (Map<String, Object>) message;
        }
        try {
            if (message instanceof CharSequence) {
                // The anonymous TypeReference keeps Map<String, Object> at run time, so the result
                // is typed as a map and not as a bean.
                return MAPPER.readValue(message.toString(), new TypeReference<Map<String, Object>>() {
                });
            }
            return MAPPER.convertValue(message, new TypeReference<Map<String, Object>>() {
            });
        } catch (IOException | IllegalArgumentException e) {
            throw new KDBizException("message is not a JSON object: " + e.getMessage());
        }
    }
}
