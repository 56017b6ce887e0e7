/*
 * Rewrites one QFilter at a time from field-alias form into the table-alias.column form used by
 * KSqlParser. apply resolves the field's entity and property through QFilterUtil and picks the
 * physical table: a group table, a multilingual "_L" table or an entry table. It registers that
 * table with kSqlParser and reads back its SQL alias. processSpecialFilter then rewrites
 * empty-value, null and empty-collection comparisons, partly by writing QFilter's private "cp"
 * field through reflection. The incoming filter can be changed in place as well as replaced.
 */
package kd.hr.hbp.business.service.complexobj.ksql;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;
import java.util.function.Function;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.complexobj.util.QFilterUtil;
import kd.hr.hbp.business.service.query.util.QFilterUtilHR;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.query.vo.NestedBasicDataPropertyVO;
import kd.hr.hbp.common.model.report.SplitDateTypeEnum;
import kd.hr.hbp.common.util.HRStringUtils;

public class QFilterTransFunction implements Function<QFilter, QFilter> {

	private static final Log LOGGER = LogFactory.getLog(QFilterTransFunction.class);

	private final HRComplexObjContext context;
	private final KSqlParser kSqlParser;

	public QFilterTransFunction(HRComplexObjContext context, KSqlParser kSqlParser) {
		this.context = context;
		this.kSqlParser = kSqlParser;
	}

	@Override
	public QFilter apply(QFilter filter) {
		// Changed on the incoming object before any early return, so even constant filters leave
		// with "like".
		if ("ftlike".equals(filter.getCP())) {
			filter.__setCP("like");
		}
		// Constant filters, "1 != 1" and any with property "1" such as "1 = 1", pass through
		// without conversion.
		if(filter.toString().equalsIgnoreCase("1 != 1")) {
			return filter;
		}
		// 1=1
		if (filter.getProperty().equals("1")) {
			return filter;
		}
		/**
		 * 权限过滤条件转换
		 */
		filter = QFilterUtil.convertPermQFilterEx(filter, context, kSqlParser.entityTypeUtil);
		// Set when the property names no sub-entity, so resolution uses the main entity.
		Boolean isMainEntity = false;
		// 去除传递的日期类型标识
		String propAlias = filter.getProperty();
		SplitDateTypeEnum splitDateTypeEnum = null;
		// A date split type may follow the field after "!", e.g. "b.birthday!<key>"; it is removed
		// for resolution and appended again to the converted property at the end.
		if (propAlias.contains("!")) {
			String[] propAliaSplit = propAlias.split("!");
			// 字段
			propAlias = propAliaSplit[0];
			// 日期类型标识
			splitDateTypeEnum = SplitDateTypeEnum.getEnum(propAliaSplit[1]);
		}
		String entityName = QFilterUtil.getSubEntityName(propAlias, context);
		if (entityName == null) {
			entityName = context.getEntityNumber();
			isMainEntity = true;
		}
		// 二级 基础资料对象表达式
		NestedBasicDataPropertyVO vo = QFilterUtil.changeSecondLvBDToFirstLvBDByFilterEx(propAlias, filter, context, kSqlParser.entityTypeUtil);
		if (vo == null) {
			vo = QFilterUtil.getNestedBasicDataPropertyVO(filter, entityName, isMainEntity, context, kSqlParser.entityTypeUtil);
		}
		StringBuilder whereSql = new StringBuilder("");
		// 主表 别名转换
		String tableName = vo.mainEntityType.getAlias();
		// 多语言字段使用 _L 表，否则按分组表添加后缀
		if (!(vo.mutileLang && !context.getGlangFilterProps().contains(propAlias)) || isSkipJoinMulTableForDataExtract()) {
			// Reached for non-multilingual properties, for multilingual ones listed in
			// getGlangFilterProps, and for data extraction in zh_CN; a table group turns e.g.
			// "t_main" with group "a" into "t_main_a".
			String tableGroup = vo.dataEntityProperty.getTableGroup();
			if (HRStringUtils.isNotEmpty(tableGroup)) {
				tableName = tableName + "_" + tableGroup;
			}
		} else {
			tableName += "_L";
		}
		// 如果是entry属性 则需要重新处理
		if (vo.getDataEntityProperty() instanceof EntryProp) {
			// Entry properties read from the entry's own table, and the property is looked up
			// again inside the entry type.
			EntryProp entryProp = (EntryProp) vo.getDataEntityProperty();
			tableName = entryProp.getItemType().getAlias();
			DynamicObjectType itemPropertyType = entryProp.getDynamicCollectionItemPropertyType();
			vo.dataEntityProperty = findProperty((EntityType) itemPropertyType, propAlias);
		}
		String fieldEntityAlias = QFilterUtil.getFieldEntityAlias(propAlias, context);
		// Registers the table under the field's entity alias so the parser keeps the join; the
		// alias lookup on the next line relies on that entry existing.
		kSqlParser.addUnIgnoreTable(fieldEntityAlias, tableName);
		String aliasName = kSqlParser.getTableAliasMap().get(fieldEntityAlias).get(tableName);
		whereSql.append(aliasName);
		whereSql.append(".").append(vo.dataEntityProperty.getAlias());
		// 对部分属性 等于空值的条件做特殊处理
		try {
			// Failures are only logged, so the filter keeps whatever changes were made before the
			// exception.
			processSpecialFilter(vo.filter, vo.dataEntityProperty);
		} catch (Exception er) {
			LOGGER.error(er);
		}
		// Special handling may have turned the filter into a constant such as "1 != 1"; such a
		// filter keeps property "1".
		if (!vo.filter.getProperty().equals("1")) {
			String nowPropName = whereSql.toString();
			// Puts the removed date type back, e.g. "alias.column" becomes "alias.column!<key>".
			if (splitDateTypeEnum != null) {
				nowPropName = nowPropName + "!"+splitDateTypeEnum.getKey();
			}
			vo.filter.__setProperty(nowPropName);
		}
		return vo.filter;
	}

	/**
	 * 数据抽取查询且当前语言为中文时，跳过多语言表关联
	 */
	private boolean isSkipJoinMulTableForDataExtract() {
		// True only for data extraction queries while the request language is zh_CN; multilingual
		// fields are then read from the main or group table instead of "_L".
		return context.isDataExtractQuery()
				&& HRStringUtils.equals(Lang.zh_CN.getLangTag(), RequestContext.get().getLang().getLangTag());
	}

	/**
	 * 根据名称 转化
	 *
	 * @param relationEntityType entity
	 * @param propertyName       属性名称
	 * @return IDataEntityProperty
	 */
	private IDataEntityProperty findProperty(EntityType relationEntityType, String propertyName) {
		// Tries the dot-separated parts in order and returns the first the entry type knows: for
		// "entry.qty" that is "entry" if found, otherwise "qty"; null when none match.
		IDataEntityProperty dataEntityProperty = null;
		String[] nameKeys = propertyName.split("\\.");
		for (int i = 0; i < nameKeys.length; i++) {
			dataEntityProperty = relationEntityType.findProperty(nameKeys[i]);
			if (null != dataEntityProperty) {
				break;
			}
		}
		return dataEntityProperty;
	}

	@ExcludeFromJacocoGeneratedReport
	private void processSpecialFilter(QFilter filter, IDataEntityProperty property)
			throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException {
		// A "not exists" whose value prints as "1 = 1" becomes "= 0" and skips the other rules.
		if (filter.getCP().equalsIgnoreCase("not exists") && filter.getValue().toString().equalsIgnoreCase("1 = 1")) {
			filter.__setCP("=");
			filter.__setValue(0L);
			return;
		}

		// The property here is still the alias form, because apply sets the SQL property only
		// after this method returns.
		String[] nameKeys = filter.getProperty().split("\\.");
		// id 字段过滤为空的情况
		if (nameKeys[nameKeys.length - 1].equalsIgnoreCase("id")) {
			if (null != filter.getValue() && filter.getValue() instanceof QEmptyValue) {
				if (property instanceof BasedataProp) {
					IDataEntityProperty refIdProp = ((BasedataProp) property).getRefIdProp();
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
		// 等于空值
		else if (filter.getCP().equals("=")) {
			// 按属性类型处理等于空值的条件
			if (filter.getValue() instanceof QEmptyValue) {
				// "=" to an empty value is typed by the Java property type: Integer, int, Long,
				// long and BigDecimal get the decimal marker; String, Boolean and ILocaleString
				// get the text marker; others become "is null".
				Class<?> propertyType = property.getPropertyType();
				if (propertyType.equals(Integer.class) || propertyType.equals(int.class)
						|| propertyType.equals(Long.class) || propertyType.equals(long.class)
						|| propertyType.equals(BigDecimal.class)) {
					resetDecimalFilter(filter);
				} else if (propertyType.equals(String.class) || propertyType.equals(Boolean.class)
						|| propertyType.equals(ILocaleString.class)) {
					resetVarcharFilter(filter);
				} else {
					filter.__setCP("is null");
				}
			}
		}
		// "in" with a null value becomes "is null".
		if (filter.getCP().equalsIgnoreCase("in") && filter.getValue() == null) {
			filter.__setCP("is null");
		}
		// An empty collection value can never match, so the filter becomes the constant false "1
		// != 1"; with "not in" it matches every row and becomes the constant true "1 = 1".
		if (filter.getValue() != null && filter.getValue() instanceof Collection) {
			Collection cl = (Collection) filter.getValue();
			if (cl.isEmpty()) {
				filter.__setProperty("1");
				filter.__setCP("not in".equalsIgnoreCase(filter.getCP()) ? "=" : "!=");
				filter.__setValue(1);
			}
		}
	}

	@ExcludeFromJacocoGeneratedReport
	private void resetVarcharFilter(QFilter filter) throws NoSuchFieldException, IllegalAccessException {
		// Replaces only the compare operator with QFilterUtilHR.hrEmptyText by writing the
		// declared "cp" field of the filter's runtime class; the value is left unchanged.
		Field field = filter.getClass().getDeclaredField("cp");
		field.setAccessible(true);
		field.set(filter, QFilterUtilHR.hrEmptyText);
	}

	@ExcludeFromJacocoGeneratedReport
	private void resetDecimalFilter(QFilter filter) throws NoSuchFieldException, IllegalAccessException {
		// Same as resetVarcharFilter, but writes QFilterUtilHR.hrEmptyDecimal as the compare
		// operator.
		Field field = filter.getClass().getDeclaredField("cp");
		field.setAccessible(true);
		field.set(filter, QFilterUtilHR.hrEmptyDecimal);
	}
}
