/*
 * Stores data-permission parameters for a form view in two places: as custom parameters on the
 * form's show parameter, which is then re-cached, and in a JSON map kept in the page cache under
 * "datarule_customparams". Each setter goes through setPermCustomPerm, so the page-cache map
 * accumulates every key set so far, and a repeated key replaces the earlier value.
 */
package kd.hr.hbp.common.util;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

public class PermCustomParamUtil {

    private static final String CUSTOM_PARAM_MAP_CACHE_KEY = "datarule_customparams";

    private static void setPermCustomPerm(IFormView view, String key, Object value) {
        FormShowParameter fsp = view.getFormShowParameter();
        fsp.setCustomParam(key, value);
        view.cacheFormShowParameter();

        // The existing JSON map is read back and merged so earlier keys survive; an empty cache
        // entry starts a new map.
        IPageCache pageCache = view.getPageCache();
        String customParamStr = pageCache.get(CUSTOM_PARAM_MAP_CACHE_KEY);
        Map<String, Object> paramMap = null;
        if (HRStringUtils.isEmpty(customParamStr)) {
            paramMap = Maps.newHashMapWithExpectedSize(16);
        } else {
            paramMap = SerializationUtils.fromJsonString(customParamStr, Map.class);
        }
        paramMap.put(key, value);
        pageCache.put(CUSTOM_PARAM_MAP_CACHE_KEY, SerializationUtils.toJsonString(paramMap));

    }

    public static void setHasAllPermParam(IFormView view, Boolean hasAll) {
        // The flag is stored as the text "true" or "false", not as a boolean.
        if (hasAll) {
            setPermCustomPerm(view, "hr_dataperm_hasall", "true");
        } else {
            setPermCustomPerm(view, "hr_dataperm_hasall", "false");
        }
    }

    public static void setStructProjectParam(IFormView view, List<Long> structProjectIds) {
        // Ids are stored as a JSON array string; the overload below keys them per property with
        // the prefix "hr_dataperm_structprojectid_prop_".
        String structProjectIdStr = SerializationUtils.toJsonString(structProjectIds);
        setPermCustomPerm(view, "hr_dataperm_structprojectid", structProjectIdStr);


    }

    public static void setStructProjectParam(IFormView view, String propKey,
                                             List<Long> structProjectIds) {
        String structProjectIdStr = SerializationUtils.toJsonString(structProjectIds);
        setPermCustomPerm(view, "hr_dataperm_structprojectid_prop_" + propKey,
            structProjectIdStr);
    }

}
