package kd.hr.hbp.common.cache;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * Typed access to a view's page cache. The host page cache keeps strings only, so a String is
 * stored as it is and any other value as JSON text; get turns the text back into the asked type
 * (a Map or List comes back with JSON objects as maps).
 */
public class HRPageCache {

    private final IPageCache pageCache;

    public HRPageCache(IFormView view) {
        this.pageCache = view.getPageCache();
    }

    /**
     * A null value removes the key.
     */
    public void put(String key, Object value) {
        if (value == null) {
            pageCache.remove(key);
        } else if (value instanceof String) {
            // A String is stored without JSON quotes, so get(key, String.class) returns it
            // unchanged.
            pageCache.put(key, (String) value);
        } else {
            pageCache.put(key, JSON.toJSONString(value));
        }
    }

    /**
     * The value under key as type, or null when the key is absent.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(String key, Class<T> type) {
        String text = pageCache.get(key);
        if (text == null) {
            return null;
        }
        // Object.class also returns the raw text. A stored Map read as Object comes back as its
        // JSON string.
        if (type == String.class || type == Object.class) {
            return (T) text;
        }
        // Raw stored text read as another type is parsed as JSON, e.g. "12" read as Integer gives
        // 12.
        return JSON.parseObject(text, type);
    }

    public void remove(String key) {
        pageCache.remove(key);
    }
}
