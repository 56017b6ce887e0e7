// Stand-in of the host platform class kd.bos.form.FormMetadataCache, written from this project's callers.
package kd.bos.form;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * Form definitions, read from the same definition file as the entity, metadata/&lt;number&gt;.json
 * on the class path. Of that file it reads the top-level keys "entityTypeId" (the entity the form
 * edits; the form's own number when absent), "appId" and "bizAppNumber" (its application).
 */
public final class FormMetadataCache {

    private static final Map<String, FormConfig> CONFIGS = new ConcurrentHashMap<>();

    private FormMetadataCache() {
    }

    public static FormConfig getFormConfig(String formId) {
        return CONFIGS.computeIfAbsent(formId, FormMetadataCache::load);
    }

    private static FormConfig load(String formId) {
        String path = "metadata/" + formId + ".json";
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalArgumentException("No form definition " + path + " on the class path");
            }
            JSONObject json = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            String entityTypeId = json.getString("entityTypeId");
            return new FormConfig(entityTypeId == null ? formId : entityTypeId, json.getString("appId"),
                    json.getString("bizAppNumber"));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + path, e);
        }
    }
}
