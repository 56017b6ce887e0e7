/*
 * Holds the column aliases used for rows of function entity data, each with a default. Most
 * setters keep the current alias when given an empty value. Fields marked with EntityFieldProperty
 * tie an alias to an entity property path. Two reflective methods read those marks to translate in
 * either direction between a property path and the alias currently set.
 */
package kd.hr.hbp.business.service.funcentity.model;

import com.google.common.collect.Maps;

import java.lang.reflect.Field;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.funcentity.annotation.EntityFieldProperty;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class FunctionEntityRowMeta {
    private static final Log LOGGER = LogFactory.getLog(FunctionEntityRowMeta.class);
    public static final String ENTITY_NUMBER = "hbp_funcprementity";

    /**
     * The cloud aliases carry no EntityFieldProperty, so neither reflective lookup below ever
     * returns or maps them.
     */
    private String cloudIdAlias = "cloud_id";
    private String cloudNameAlias = "cloud_name";
    private String cloudIndexAlias = "cloud_index";

    /**
     * The annotation value is the entity property path; the field's current value is the row
     * column alias for it.
     */
    @EntityFieldProperty("bizappid")
    private String appIdAlias = "app_id";
    @EntityFieldProperty("bizappid.name")
    private String appNameAlias = "app_name";
    @EntityFieldProperty("bizappid.industry.name")
    private String appIndustryNameAlias = "app_industry_name";

    @EntityFieldProperty("id")
    private String entityIdAlias = "entity_id";
    @EntityFieldProperty("number")
    private String entityNumberAlias = "entity_number";
    @EntityFieldProperty("name")
    private String entityNameAlias = "entity_name";

    public String getCloudIdAlias() {
        return cloudIdAlias;
    }

    /**
     * Only a value that HRStringUtils.isNotEmpty accepts replaces the alias; otherwise the
     * previous or default alias stays.
     */
    public void setCloudIdAlias(String cloudIdAlias) {
        if (HRStringUtils.isNotEmpty(cloudIdAlias)) {
            this.cloudIdAlias = cloudIdAlias;
        }
    }

    public String getCloudNameAlias() {
        return cloudNameAlias;
    }

    public void setCloudNameAlias(String cloudNameAlias) {
        if (HRStringUtils.isNotEmpty(cloudNameAlias)) {
            this.cloudNameAlias = cloudNameAlias;
        }
    }

    public String getCloudIndexAlias() {
        return cloudIndexAlias;
    }

    public void setCloudIndexAlias(String cloudIndexAlias) {
        if (HRStringUtils.isNotEmpty(cloudIndexAlias)) {
            this.cloudIndexAlias = cloudIndexAlias;
        }
    }

    public String getAppIdAlias() {
        return appIdAlias;
    }

    public void setAppIdAlias(String appIdAlias) {
        if (HRStringUtils.isNotEmpty(appIdAlias)) {
            this.appIdAlias = appIdAlias;
        }
    }

    public String getAppNameAlias() {
        return appNameAlias;
    }

    public void setAppNameAlias(String appNameAlias) {
        if (HRStringUtils.isNotEmpty(appNameAlias)) {
            this.appNameAlias = appNameAlias;
        }
    }

    public String getAppIndustryNameAlias() {
        return appIndustryNameAlias;
    }

    public void setAppIndustryNameAlias(String appIndustryNameAlias) {
        if (HRStringUtils.isNotEmpty(appIndustryNameAlias)) {
            this.appIndustryNameAlias = appIndustryNameAlias;
        }
    }

    public String getEntityIdAlias() {
        return entityIdAlias;
    }

    /**
     * Unlike the other setters this one assigns without a check, so null replaces the default and
     * a later lookup of "id" then returns null.
     */
    public void setEntityIdAlias(String entityIdAlias) {
        this.entityIdAlias = entityIdAlias;
    }

    public String getEntityNumberAlias() {
        return entityNumberAlias;
    }

    public void setEntityNumberAlias(String entityNumberAlias) {
        if (HRStringUtils.isNotEmpty(entityNumberAlias)) {
            this.entityNumberAlias = entityNumberAlias;
        }
    }

    public String getEntityNameAlias() {
        return entityNameAlias;
    }

    public void setEntityNameAlias(String entityNameAlias) {
        if (HRStringUtils.isNotEmpty(entityNameAlias)) {
            this.entityNameAlias = entityNameAlias;
        }
    }

    /**
     * Scans the declared fields of the runtime class for the one whose annotation value equals
     * propertyName and returns that field's current alias, e.g. "bizappid.name" gives "app_name"
     * with defaults. Returns null when no field matches, when propertyName is null, or when the
     * matching field holds null. For a subclass instance only the subclass's own declared fields
     * are scanned.
     */
    public String getEntityFieldPropertyToRowFieldName(String propertyName) {
        Field[] fields = this.getClass().getDeclaredFields();
        for (Field field : fields) {
            EntityFieldProperty entityFieldProperty = field.getAnnotation(EntityFieldProperty.class);
            if (entityFieldProperty != null) {
                String value = entityFieldProperty.value();
                if (value.equals(propertyName)) {
                    try {
                        Object fieldName = field.get(this);
                        if (fieldName == null) {
                            return null;
                        }
                        return String.valueOf(fieldName);
                    } catch (IllegalAccessException exception) {
                        // The failure is logged and the loop goes on to later fields, ending in
                        // null if none of them matches.
                        LOGGER.error("getEntityFieldPropertyFieldName_error_{}", ExceptionUtils.getStackTrace(exception));
                    }
                }
            }
        }
        return null;
    }

    /**
     * Builds the reverse mapping from current alias to property path, e.g. "app_name" to
     * "bizappid.name" with defaults. If two fields hold the same alias, the later put overwrites
     * the earlier one. A null alias is stored under the string key "null" by String.valueOf.
     */
    public Map<String, String> getFieldNameToEntityFieldPropertyMap() {
        Field[] fields = this.getClass().getDeclaredFields();
        // Sized by all declared fields, including static and unannotated ones, so the map is only
        // ever sized above the number of entries it gets.
        Map<String, String> resultMap = Maps.newHashMapWithExpectedSize(fields.length);
        for (Field field : fields) {
            EntityFieldProperty entityFieldProperty = field.getAnnotation(EntityFieldProperty.class);
            if (entityFieldProperty != null) {
                String entityFieldName = entityFieldProperty.value();
                try {
                    Object fieldName = field.get(this);
                    resultMap.put(String.valueOf(fieldName), entityFieldName);
                } catch (IllegalAccessException exception) {
                    LOGGER.error("getEntityFieldPropertyFieldName_error_{}", ExceptionUtils.getStackTrace(exception));
                }
            }
        }
        return resultMap;
    }
}
