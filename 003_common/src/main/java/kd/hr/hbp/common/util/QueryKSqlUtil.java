/*
 * Turns a dotted field name into a KSQL column path, optionally prefixed with a table alias. The
 * entity's metadata decides whether the first segment is a base-data or entry property, which
 * settles whether ".id" is appended or null is returned.
 */
package kd.hr.hbp.common.util;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public class QueryKSqlUtil {

    /**
     * 将采用动态对象获取字段别名的规则转换为Ksql字段别名的规则
     *
     * @param entityName    实体编码
     * @param prefix        表别名
     * @param fullFieldName 字段名称
     * @return 字段别名
     */
    public static String convertFieldAlias(String entityName, String prefix, String fullFieldName) {
        // Loads the entity type from EntityMetadataCache and delegates.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        return convertFieldAlias(entityType, prefix, fullFieldName);
    }

    /**
     * 将采用动态对象获取字段别名的规则转换为Ksql字段别名的规则
     *
     * @param entityType    实体类型
     * @param prefix        表别名
     * @param fullFieldName 字段名称
     * @return 字段别名
     */
    public static String convertFieldAlias(DynamicObjectType entityType, String prefix, String fullFieldName) {
        // A null or empty prefix adds nothing; any other prefix gets a trailing dot, so "t"
        // becomes "t.".
        if (HRStringUtils.isNotEmpty(prefix)) {
            prefix += ".";
        } else {
            prefix = "";
        }
        String[] fieldAliasArr = fullFieldName.split("\\.");
        String firstProp = fieldAliasArr[0];
        String fieldAlias = null;
        if (fieldAliasArr.length == 1) {
            DynamicProperty property = entityType.getProperty(firstProp);
            // A single base-data field is addressed by its id column: prefix "t" with "org" gives
            // "t.org.id", while a plain "name" gives "t.name".
            if (property instanceof BasedataProp) {
                fieldAlias = prefix + firstProp + ".id";
            } else {
                fieldAlias = prefix + firstProp;
            }

        } else if (fieldAliasArr.length >= 2) {
            DynamicProperty property = entityType.getProperty(firstProp);
            // Paths into an entry give null. Any other multi-segment path keeps only its first
            // segment plus ".id", so "org.name" and "org.parent.name" both give "t.org.id".
            if (property instanceof EntryProp) {
                return null;
            }
            fieldAlias = prefix + firstProp + ".id";
        }
        return fieldAlias;
    }


}
