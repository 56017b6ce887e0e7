/*
 * Decrypts encrypted field values in query results and writes each plain value back into the
 * result object under the same field name. It finds the field's property on the owning entity and
 * converts the value with that property's FieldDecrypt converter.
 */
package kd.hr.hbp.business.service.query.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.multi.FieldDecrypt;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRObjectUtils;

/**
 * @descripion 查询结果中加密字段的解密加载
 */
@ExcludeFromJacocoGeneratedReport
public class QueryDecrptFiledLoader extends QuerySpecialFielder {

    public QueryDecrptFiledLoader(boolean needLoad) {
        super(needLoad);
    }

    @Override
    public void setValue(DynamicObject dynamicObject, QueryTableInfo queryTableInfo, String fieldName, Object fieldVal) {
        // Empty values are left as they are; nothing is decrypted.
        if (HRObjectUtils.isEmpty(fieldVal)) {
            return;
        }
        // For a sub-entity field, the alias prefix is stripped, so "ea.name" with alias "ea"
        // becomes "name" on that entity.
        String entityPropName = queryTableInfo.isMainEntityField() ? fieldName
            : fieldName.replaceFirst(queryTableInfo.getEntityAlias() + ".", "");
        DynamicProperty prop =
            EntityMetadataCache.getDataEntityType(queryTableInfo.getEntityName()).getProperty(entityPropName);
        // The property must be a simple property for the cast to succeed.
        dynamicObject.set(fieldName, FieldDecrypt.get((ISimpleProperty)prop).convert(fieldVal));

    }

    @Override
    public String specialCondition() {
        // Returns an empty string, so this loader adds no special condition.
        return "";
    }
}
