/*
 * Rewrites a QFilter so that its property names a real table alias and column for KSQL. apply
 * first handles operators and constant filters, then resolves the property to its entity and
 * metadata. It builds the physical table name from the entity alias plus "_L" or a table-group
 * suffix, and registers that table with the KSQL config. It then reads the table's SQL alias from
 * the config's alias map. processSpecialFilter turns empty-value and empty-collection tests into
 * the operators the later SQL step expects. Filters are changed in place rather than copied.
 */
package kd.hr.hbp.business.service.query.util;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.function.Function;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ILocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.property.BasedataProp;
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
import kd.hr.hbp.business.service.query.ksql.IKsqlConfig;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.query.vo.NestedBasicDataPropertyVO;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.QueryEntityUtil;

/**
 * <p>
 * Title: QFilterKSQLTransFunction
 * </p>
 *
 * <p>
 * Description: QFilter kSQL 转换
 * </p>
 */
public class QFilterKSQLTransFunction implements Function<QFilter, QFilter> {

    private static Log logger = LogFactory.getLog(QFilterKSQLTransFunction.class);

    /**
     * Query entity used to find sub-entities, field aliases and the key into the alias map.
     */
    private QueryEntityType queryEntity;

    /**
     * Receives every table a translated filter touches and supplies the alias map, keyed by query
     * entity name, then entity alias, then table name.
     */
    private IKsqlConfig ksqlConfig;

    public QFilterKSQLTransFunction(QueryEntityType queryEntity, IKsqlConfig ksqlConfig) {
        this.queryEntity = queryEntity;
        this.ksqlConfig = ksqlConfig;
    }

    /**
     * Returns constant filters unchanged; otherwise returns vo.filter with its property replaced
     * by "tableAlias.column".
     */
    @Override
    public QFilter apply(QFilter filter) {
        // A full-text "ftlike" operator becomes a plain "like" before any other check, so every
        // step below sees only "like".
        if ("ftlike".equals(filter.getCP())) {
            filter.__setCP("like");
        }
        // "not in" an empty collection matches every row, so it becomes the constant "1 = 1".
        if ("not in".equalsIgnoreCase(filter.getCP()) && filter.getValue() instanceof Collection
            && ((Collection<?>)filter.getValue()).isEmpty()) {
            filter.__setProperty("1");
            filter.__setCP("=");
            filter.__setValue(1);
            return filter;
        }
        // Constant-false "1 != 1" and constant-true "1 = 1" filters name no field, so they are
        // returned as they are without any table lookup.
        if (filter.toString().equalsIgnoreCase("1 != 1")) {
            return filter;
        }
        if (filter.getProperty().equals("1") && "1".equals(filter.getValue().toString())) {
            return filter;
        }
        // 将过滤条件转换成真实字段
        QFilterUtilHR.convertPermQFilterEx(filter, this.queryEntity);

        String entityName = null;
        Boolean isMainEntity = false;
        // 判断当前filter属于主实体还是子实体
        entityName = QFilterUtilHR.getSubEntityName(filter.getProperty(), this.queryEntity);
        // A null sub-entity name means the property belongs to the query's main entity, which then
        // supplies the entity name.
        if (entityName == null) {
            entityName = this.queryEntity.getEntityName();
            isMainEntity = true;
        }

        // 经过上面处理，propertyname一定是2级结构, 如:bos_stafff.name,需要找到对应的数据库真实表名
        // 处理字段的的真实表名
        NestedBasicDataPropertyVO vo = QFilterUtilHR.changeSecondLvBDToFirstLvBDByFilterEx(filter.getProperty(), filter,
            this.queryEntity);

        // 找不到,说明filter其他2级结构的字段,需要通过filter去计算,比如excepr.basedatafield
        if (vo == null) {
            // The metadata fallback throws KDBizException when the property does not exist; apply
            // does not catch it.
            vo = getNestedBasicDataPropertyVO(filter, entityName, isMainEntity);
        }

        StringBuilder whereSql = new StringBuilder();

        // 获取属性数据表

        String tableName = vo.mainEntityType.getAlias();
        // Multi-language columns live in the "_L" companion table, and that choice wins over any
        // table group; for example, base alias t_a with table group g gives t_a_g.
        if (vo.mutileLang) {
            tableName += "_L";
        } else {
            // 动态多实体支持，增加分组标记，则表名需要增加
            String tableGroup = vo.dataEntityProperty.getTableGroup();
            if (HRStringUtils.isNotEmpty(tableGroup)) {
                tableName += ("_" + tableGroup);
            }
        }

        String entityAlias = QueryEntityUtil.getFieldEntityAlias(filter.getProperty(), this.queryEntity);
        this.ksqlConfig.addUnIgnoreTable(tableName);
        // Both map levels must hold the keys, otherwise get returns null and the chained get
        // throws NullPointerException.
        String aliasName = this.ksqlConfig.getTableAliasMap(this.queryEntity.getName()).get(entityAlias).get(tableName);

        // 别名
        whereSql.append(aliasName);
        // Produces, for example, "t1.fname" from table alias t1 and column alias fname.
        whereSql.append(".").append(vo.dataEntityProperty.getAlias());

        // 处理特殊的filter条件
        try {
            // Reflection failures from the empty-value rewrites are only logged; the filter then
            // keeps whatever operator it had reached.
            processSpecialFilter(vo.filter, vo.dataEntityProperty);
        } catch (Exception er) {
            logger.error(er);
        }

        // The property is overwritten only after processSpecialFilter, because that method still
        // needs the dotted name to detect a trailing id segment.
        vo.filter.__setProperty(whereSql.toString());

        return vo.filter;
    }

    /**
     * Resolves the property from entity metadata when no nested base-data mapping was found. It
     * may append ".id" to the filter property. For an encrypted field with privacy enabled, it
     * rewrites the filter and calls itself again.
     */
    @ExcludeFromJacocoGeneratedReport
    private NestedBasicDataPropertyVO getNestedBasicDataPropertyVO(QFilter filter, String entityName, Boolean isMainEntity) {
        NestedBasicDataPropertyVO vo = new NestedBasicDataPropertyVO();

        // 从缓冲里获取MAINENTITYTYPE，加速度
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
        vo.mainEntityType = dataEntityType;

        String propertyname = null;
        String[] nameKeys = filter.getProperty().split("\\.");
        // 主实体
        if (isMainEntity) {
            // 如果是主实体 但是属性名称不包含主实体编码这说明属性名称有误 跳过主实体编码
            String mainEntityName = this.queryEntity.getEntityName();
            // With main entity e, both "e.name" and "name" give name; segments past the second are
            // ignored.
            if (nameKeys[0].equalsIgnoreCase(mainEntityName)) {
                propertyname = nameKeys[1];
            } else {
                propertyname = nameKeys[0];
            }
        } else {
            // 只查询基础资料的字段时,默认会过滤空基础资料
            // 所以需要加上id is null的条件,这样处理只适用基础资料区分单据类型
            // is null的情况
            if (nameKeys.length < 2) {
                // A single-part sub-entity property is treated as its id, so "bd = empty" becomes
                // "bd.id" and ends as an empty-id test.
                propertyname = "id";
                filter.__setProperty(filter.getProperty() + ".id");
            } else {
                // For "sub.field" the field part is looked up on the sub-entity's type.
                propertyname = nameKeys[1];
            }
        }
        DynamicProperty dynamicProperty = dataEntityType.getProperty(propertyname);
        // An unknown property is logged with the query entity, property and filter, then raised as
        // KDBizException.
        if (dynamicProperty == null) {
            // 加日志记录便于定位问题
            logger.info("QFilterKSQLTransFunction.apply entitynum:{}, propertyname:{}, qfilter:{}", new Object[] {
                this.queryEntity.getName(), propertyname, filter.toString() });
            throw new KDBizException(this.queryEntity.getName() + " not exists property:" + propertyname);
        }
        // 判断是否为多语言字段
        if (dynamicProperty instanceof ILocaleProperty) {
            // Makes apply use the "_L" table for this field.
            vo.mutileLang = true;
        }
        // 处理暗文存储
        if (ORMConfig.PRIVACY_ENABLE.getBoolean() && PrivacyCenterServiceHelper.isEncryptField(dynamicProperty)) {
            // 暗文存-hash-处理
            QFilterUtilHR.handlePrivacyProperty(dynamicProperty, filter, this.queryEntity, propertyname);
            // 暗文qfilter再次转换处理
            return getNestedBasicDataPropertyVO(filter, entityName, isMainEntity);
        }
        // 保存属性
        vo.dataEntityProperty = dynamicProperty;
        // Reached only for fields not handled as encrypted; vo.filter is the same filter object,
        // possibly with ".id" appended.
        vo.filter = filter;

        return vo;
    }

    /**
     * 处理特殊的Filter
     * 
     * @param filter
     * @param property
     * @throws IllegalAccessException
     * @throws NoSuchFieldException
     * @throws IllegalArgumentException
     * @throws SecurityException
     */
    @ExcludeFromJacocoGeneratedReport
    private void processSpecialFilter(QFilter filter, IDataEntityProperty property)
            throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException {
        // ksql转换时 not exists (select 1)的sql是将子查询sql置空的语句转换而来 单独处理
        if (filter.getCP().equalsIgnoreCase("not exists") && filter.getValue().toString().equalsIgnoreCase("1 = 1")) {
            // Becomes "column = 0" once apply sets the property, and returns before the
            // empty-value rules run.
            filter.__setCP("=");
            filter.__setValue(0L);
            return;
        }

        // id字段的空值处理
        String[] nameKeys = filter.getProperty().split("\\.");
        // Property ending in id with a QEmptyValue value: this rewrite happens whatever the
        // operator. Base data with a Long reference id gets the decimal empty operator, a varchar
        // reference id gets the text empty operator, and anything else gets "is null".
        if (nameKeys[nameKeys.length - 1].equalsIgnoreCase("id")) {

            if (null != filter.getValue() && filter.getValue() instanceof QEmptyValue) {

                if (property instanceof BasedataProp) {
                    IDataEntityProperty refIdProp = ((BasedataProp)property).getRefIdProp();
                    if (refIdProp instanceof LongProp) {
                        resetDecimalFilter(filter);
                    } else if (refIdProp instanceof VarcharProp) {
                        resetVarcharFilter(filter);
                    } else {
                        filter.__setCP("is null");
                    }
                } else {
                    filter.__setCP("is null");
                }

            }

        }
        // 处理empty值
        else if (filter.getCP().equals("=") && filter.getValue() instanceof QEmptyValue) {

            // For an "=" empty test on a non-id field, decimal properties get the decimal empty
            // operator, text properties get the text empty operator, and others get "is null".
            if (property instanceof DecimalProp) {
                resetDecimalFilter(filter);
            } else if (property instanceof TextProp) {
                resetVarcharFilter(filter);
            } else {
                filter.__setCP("is null");
            }

        }
        // 处理参数为空的情况
        if (filter.getCP().equalsIgnoreCase("in") && filter.getValue() == null) {
            // Runs after the empty-value rules, so an "in" with a null value ends as "is null".
            filter.__setCP("is null");
        }
        // An empty collection also ends as "is null" under any operator; an empty "not in" never
        // gets here because apply already turned it into "1 = 1".
        if (filter.getValue() != null && filter.getValue() instanceof Collection) {
            Collection<Object> cl = (Collection<Object>)filter.getValue();
            if (cl.isEmpty()) {
                filter.__setCP("is null");
            }
        }
    }

    /**
     * 字符类型EMPTY的值，将filter的cp字段设置为hrEmptyText
     * 
     * @param filter
     * @throws NoSuchFieldException
     * @throws IllegalAccessException
     */
    @ExcludeFromJacocoGeneratedReport
    private void resetVarcharFilter(QFilter filter) throws NoSuchFieldException, IllegalAccessException {
        // Writes the private cp field by reflection. getDeclaredField searches only the runtime
        // class, so a QFilter subclass without its own cp throws NoSuchFieldException, which apply
        // logs.
        Field field = filter.getClass().getDeclaredField("cp");
        field.setAccessible(true);
        field.set(filter, QFilterUtilHR.hrEmptyText);
    }

    /**
     * 数字类型EMPTY的值，将filter的cp字段设置为hrEmptyDecimal
     * 
     * @param filter
     * @throws NoSuchFieldException
     * @throws IllegalAccessException
     */
    @ExcludeFromJacocoGeneratedReport
    private void resetDecimalFilter(QFilter filter) throws NoSuchFieldException, IllegalAccessException {
        // Same reflective write as resetVarcharFilter, but with the decimal empty operator.
        Field field = filter.getClass().getDeclaredField("cp");
        field.setAccessible(true);
        field.set(filter, QFilterUtilHR.hrEmptyDecimal);
    }
}
