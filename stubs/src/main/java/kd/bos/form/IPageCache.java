// Stand-in of the host platform class kd.bos.form.IPageCache, written from this project's callers.
package kd.bos.form;

import java.util.Map;

/** The string values a page keeps between requests. */
public interface IPageCache {

    String get(String key);

    void put(String key, String value);

    void put(Map<String, String> values);

    void remove(String key);

    Map<String, String> getAll();
}
