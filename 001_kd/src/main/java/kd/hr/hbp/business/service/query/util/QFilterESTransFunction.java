/*
 * Rewrites one QFilter so it can run against the search index; it is the function handed to
 * QFilter.trans by the filter transfer code. apply turns ftlike into like, leaves a 1 != 1 filter
 * as is, and runs HR permission and base-data rewrites. It then resolves the entity and property,
 * and processSpecialFilter maps empty-value and empty-collection conditions onto is null or the HR
 * empty operators. Filters are mutated in place through the double-underscore setters.
 */
package kd.hr.hbp.business.service.query.util;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ILocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.config.ORMConfig;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.query.vo.NestedBasicDataPropertyVO;

@ExcludeFromJacocoGeneratedReport
public class QFilterESTransFunction implements Function<QFilter, QFilter> {

    private static Log logger = LogFactory.getLog(QFilterESTransFunction.class);

    private QueryEntityType queryEntity;

    public QFilterESTransFunction(QueryEntityType queryEntity) {
        this.queryEntity = queryEntity;
    }

    @Override
    public QFilter apply(QFilter filter) {
        if("ftlike".equals(filter.getCP())){
            filter.__setCP("like");
        }
        //重要：如果条件是1 != 1，则直接不处理
        if (filter.toString().equalsIgnoreCase("1 != 1")) {
            return filter;
        }
        // Each rewrite may return a different filter, so every later step works on the reassigned
        // value; the permission rewrite runs first.
        filter = QFilterUtilHR.convertPermQFilterEx(filter, queryEntity);
        filter = QFilterUtilHR.changeBasicDataToSubEntityFilterEx(filter, queryEntity);

        String entityName = null;
        Boolean isMainEntity = false;
        // A null sub-entity name means the property belongs to the main entity, whose name is then
        // used for the metadata lookup.
        entityName = QFilterUtilHR.getSubEntityName(filter.getProperty(), queryEntity);
        if (entityName == null) {
            entityName = queryEntity.getEntityName();
            isMainEntity = true;
        }

        NestedBasicDataPropertyVO vo = QFilterUtilHR.changeSecondLvBDToFirstLvBDByFilterEx(filter.getProperty(), filter, queryEntity);

        // The property is resolved here from entity metadata only when the nested base-data helper
        // returns null.
        if (vo == null) {
            vo = getNestedBasicDataPropertyVO(filter, entityName, isMainEntity);
        }
        // Failures in the special-case conversion are logged and swallowed, so the filter is
        // returned even if only part of that rewrite ran.
        try {
            processSpecialFilter(vo.filter, vo.dataEntityProperty);
        } catch (Exception e) {
            logger.error(e);
        }
        return vo.filter;
    }

    /**
     * 获取最终实体类型、属性、QFilter的封装
     */
    private NestedBasicDataPropertyVO getNestedBasicDataPropertyVO(QFilter filter, String entityName, Boolean isMainEntity) {
        NestedBasicDataPropertyVO vo = new NestedBasicDataPropertyVO();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
        vo.mainEntityType = dataEntityType;

        String propertyname = null;
        // For the main entity the first segment is looked up, or the second when the first equals
        // the main entity name. For a sub-entity, a single-segment path means its id and the
        // filter is extended with .id, e.g. dept becomes dept.id.
        String[] nameKeys = filter.getProperty().split("\\.");
        if(isMainEntity) {
            String mainEntityName = queryEntity.getEntityName();
            if(nameKeys[0].equalsIgnoreCase(mainEntityName)) {
                propertyname = nameKeys[1];
            }else {
                propertyname = nameKeys[0];
            }
        }
        else if(nameKeys.length<2) {
            propertyname = "id";
            filter.__setProperty(filter.getProperty() + ".id");
        }
        else{
            propertyname = nameKeys[1];
        }
        DynamicProperty dynamicProperty = dataEntityType.getProperty(propertyname);
        if (dynamicProperty == null) {
            throw new KDBizException(queryEntity.getName() + " not exists property:" + propertyname);
        }
        // Multilingual properties are redirected to the current request language's column by
        // appending _l. and the language name.
        if (dynamicProperty instanceof ILocaleProperty) {
            String langStr = RequestContext.get().getLang().name();
            filter.__setProperty(filter.getProperty() + "_l." + langStr);
        } else if (dynamicProperty instanceof BooleanProp) {
            // Boolean values are kept; for string values only "1" becomes true, and any other text
            // becomes false.
            Object rawValue = filter.getValue();
            if (rawValue instanceof Collection) {
                Collection<?> values = (Collection<?>) rawValue;
                List<Boolean> bolVals = new ArrayList<>(values.size());
                for (Object val : values) {
                    bolVals.add(toBooleanValue(val));
                }
                filter.__setValue(bolVals);
            } else if (rawValue != null && !(rawValue instanceof QEmptyValue)) {
                filter.__setValue(toBooleanValue(rawValue));
            }
        }
        vo.setFilter(filter);
        // With privacy enabled and an encrypted property, the privacy handler rewrites the filter
        // and the lookup repeats on the result; it returns only once the resolved property is no
        // longer reported as encrypted.
        if (ORMConfig.PRIVACY_ENABLE.getBoolean() && PrivacyCenterServiceHelper.isEncryptField(dynamicProperty)) {
            QFilterUtilHR.handlePrivacyProperty(dynamicProperty, filter, queryEntity, propertyname);
            return getNestedBasicDataPropertyVO(filter, entityName, isMainEntity);
        }

        vo.dataEntityProperty = dynamicProperty;
        vo.filter = filter;

        return vo;
    }

    /**
     * Any non-Boolean, including null, is compared by its String form, so 1 and "1" give true and
     * null gives false.
     */
    private static Boolean toBooleanValue(Object val) {
        if (val instanceof Boolean) {
            return (Boolean) val;
        }
        return "1".equals(String.valueOf(val));
    }

    /**
     * 对特殊过滤进行数据转换处理
     */
    private void processSpecialFilter(QFilter filter, IDataEntityProperty property) throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException {
        // A not exists filter whose value prints as 1 = 1 becomes = 0L, and the other branches are
        // skipped.
        if (filter.getCP().equalsIgnoreCase("not exists") && filter.getValue().toString().equalsIgnoreCase("1 = 1")) {
            filter.__setCP("=");
            filter.__setValue(0L);
        } else {
            String[] nameKeys = filter.getProperty().split("\\.");
            // For paths ending in id with an empty value, base-data references whose id is a long
            // get the decimal empty operator and those whose id is a varchar get the text one.
            // Anything else becomes is null.
            if (nameKeys[nameKeys.length - 1].equalsIgnoreCase("id")) {
                if (null != filter.getValue() && filter.getValue() instanceof QEmptyValue) {
                    if (property instanceof BasedataProp) {
                        IDataEntityProperty refIdProp = ((BasedataProp) property).getRefIdProp();
                        if (refIdProp instanceof LongProp) {
                            resetFilter(filter, QFilterUtilHR.hrEmptyDecimal);
                        } else if (refIdProp instanceof VarcharProp) {
                            resetFilter(filter, QFilterUtilHR.hrEmptyText);
                        } else {
                            filter.__setCP("is null");
                        }

                    } else {
                        filter.__setCP("is null");
                    }
                }
            } else if (filter.getCP().equals("=") && (filter.getValue() instanceof QEmptyValue)) {
                if (property instanceof DecimalProp) {
                    resetFilter(filter, QFilterUtilHR.hrEmptyDecimal);
                } else if (property instanceof TextProp) {
                    resetFilter(filter, QFilterUtilHR.hrEmptyFieldText);
                } else {
                    filter.__setCP("is null");
                }

            }

            // An "in" with a null value, or an empty collection value under any operator but "not in",
            // becomes "is null"; "not in" an empty collection keeps every row.
            if (filter.getCP().equalsIgnoreCase("in") && filter.getValue() == null) {// 针对in后面为null的情况
                filter.__setCP("is null");
            }
            if (filter.getValue() != null && filter.getValue() instanceof Collection) { // 处理in过滤，where后面为空的情况
                Collection collection = (Collection) filter.getValue();
                if (collection.isEmpty() && !filter.getCP().equalsIgnoreCase("not in")) filter.__setCP("is null");
            }

        }

    }

    public static void resetFilter(QFilter filter, String cp) throws NoSuchFieldException, IllegalAccessException {

        // The operator is written into the private cp field by reflection. getDeclaredField looks
        // only at the runtime class, so that class must declare cp itself, or NoSuchFieldException
        // reaches the caller, where apply logs it.
        Field field = filter.getClass().getDeclaredField("cp");
        field.setAccessible(true);
        field.set(filter, cp);
    }
}
