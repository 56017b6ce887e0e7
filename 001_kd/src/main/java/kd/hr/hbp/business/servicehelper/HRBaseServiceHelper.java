package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.common.function.DynCollHandler;
import kd.hr.hbp.common.util.HRAssert;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * HRBaseServiceHelper底层数据操作通用类
 *
 */
public class HRBaseServiceHelper {

    /**
     * 日志
     */
    private final Log logger;

    /**
     * 获取DynamicObject 实体名称
     */
    private String entityName;

    /**
     * 静态工厂方法创建类
     *
     * @param entityName 实体名称
     * @return HRBaseServiceHelper
     */
    public static HRBaseServiceHelper create(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }

    /**
     * 构造方法
     *
     * @param entityName 实体名称
     */
    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
        // The logger is named per entity, for example "HRBaseServiceHelper#hrcs_hrcloud", so that
        // warnings can be filtered by entity. A blank name falls back to the class logger so there
        // is no bare "HRBaseServiceHelper#" logger.
        logger = StringUtils.isBlank(entityName) ? LogFactory.getLog(HRBaseServiceHelper.class) : LogFactory.getLog("HRBaseServiceHelper#".concat(entityName));
    }

    /**
     * 获取DynamicObject 实体名称
     *
     * @return 实体名称
     */
    public String getEntityName() {
        return entityName;
    }

    /**
     * 设置DynamicObject 实体名称
     *
     * @param entityName 实体名称
     */
    public void setEntityName(String entityName) {
        // Every later call uses the new name, but the logger keeps the name chosen in the
        // constructor.
        this.entityName = entityName;
    }

    /**
     * 创建DynamicObject
     *
     * @return DynamicObject
     */
    public DynamicObject generateEmptyEntryDynamicObject(String entryEntity) {
        return generateEmptyEntryDynamicObject(getEntityName(), entryEntity);
    }

    /**
     * The entry is looked up by key among all entities of the main type, so entryEntity must name
     * an entry of entityName. The new row is not attached to any parent collection.
     */
    public DynamicObject generateEmptyEntryDynamicObject(String entityName, String entryEntity) {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityName);
        EntityType type = mainType.getAllEntities().get(entryEntity);
        return (DynamicObject)type.createInstance();
    }

    /**
     * 初始化一个空的DynamicObjectCollection
     *
     * @param dy          DynamicObject
     * @param entryEntity 分录属性
     * @return 初始化后的DynamicObjectCollection
     */
    public DynamicObjectCollection generateEmptyEntryCollection(DynamicObject dy, String entryEntity) {
        // dy must be a main entity object, because the cast fails on an entry row. Any rows dy
        // already holds in entryEntity are replaced by the new empty collection.
        MainEntityType mainType = (MainEntityType)dy.getDataEntityType();
        EntityType type = mainType.getAllEntities().get(entryEntity);
        DynamicObjectCollection dyColl = new DynamicObjectCollection(type, dy);
        dy.set(entryEntity, dyColl);
        return dyColl;
    }

    /**
     * 通过主表实体ID和分录实体名称创建一个空的分录集合元数据
     *
     * @param dynObj    主表实体对象
     * @param entryName 分录实体名称
     * @return fst: DynamicObjectCollection空集合
     * snd: DynamicObjectType
     */
    public Pair<DynamicObjectCollection, DynamicObjectType> genEmptyEntryColl(DynamicObject dynObj, String entryName) {
        // The row type comes from the collection dynObj already carries, not from metadata, so
        // dynObj must have been loaded with this entry. The old rows are discarded, and the
        // returned collection is read back from dynObj so that it is the one actually set.
        DynamicObjectCollection dyCollPre = dynObj.getDynamicObjectCollection(entryName);
        DynamicObjectType dataEntityType = dyCollPre.getDynamicObjectType();
        DynamicObjectCollection dyCollNew = new DynamicObjectCollection(dataEntityType, dynObj);
        dynObj.set(entryName, dyCollNew);
        return Pair.of(dynObj.getDynamicObjectCollection(entryName), dataEntityType);
    }

    /**
     * 初始化一个指定大小的DynamicObjectCollection
     *
     * @param dynObj    主表实体对象
     * @param entryName 分录实体名称
     * @param size      指定大小
     * @return 初始化后的DynamicObjectCollection
     */
    public DynamicObjectCollection genEmptyEntryCollWithSize(DynamicObject dynObj, String entryName, int size) {
        // Adds size blank rows of the entry type. A size of zero or less leaves the collection
        // empty.
        MainEntityType mainType = (MainEntityType)dynObj.getDataEntityType();
        EntityType type = mainType.getAllEntities().get(entryName);
        // 创建一个指定大小的DynamicObjectCollection对象
        DynamicObjectCollection dyColl = new DynamicObjectCollection(type, dynObj);
        for (int i = 0; i < size; i++) {
            dyColl.add(new DynamicObject(type));
        }
        dynObj.set(entryName, dyColl);
        return dyColl;
    }

    /**
     * 创建DynamicObject
     *
     * @return DynamicObject
     */
    public DynamicObject generateEmptyDynamicObject() {
        return generateEmptyDynamicObject(getEntityName());
    }

    /**
     * 创建DynamicObject
     *
     * @param entityName 实体名称
     * @return DynamicObject
     */
    public DynamicObject generateEmptyDynamicObject(String entityName) {
        return BusinessDataServiceHelper.newDynamicObject(entityName);
    }

    /**
     * 创建DynamicObject
     *
     * @param pk             实体主键
     * @param selectProperty 查询字段
     * @return DynamicObject
     */
    public DynamicObject generateDynamicObject(Object pk, String selectProperty) {
        return generateDynamicObject(getEntityName(), pk, selectProperty);
    }

    /**
     * 创建DynamicObject
     *
     * @param dobj           实体对象
     * @param selectProperty 查询字段
     * @return DynamicObject
     */
    public DynamicObject generateDynamicObject(DynamicObject dobj, String selectProperty) {
        return generateDynamicObject(getEntityName(), dobj, selectProperty);
    }

    /**
     * 创建DynamicObject
     *
     * @param entityName     实体名称
     * @param dobj           实体对象
     * @param selectProperty 查询字段
     * @return DynamicObject
     */
    public DynamicObject generateDynamicObject(String entityName, DynamicObject dobj, String selectProperty) {
        return generateDynamicObject(entityName, dobj.getPkValue(), selectProperty);
    }

    /**
     * 创建DynamicObject
     *
     * @param entityName     实体名称
     * @param pk             实体主键
     * @param selectProperty 查询字段
     * @return DynamicObject
     */
    public DynamicObject generateDynamicObject(String entityName, Object pk, String selectProperty) {
        return BusinessDataServiceHelper.loadSingle(pk, entityName, selectProperty);
    }

    /**
     * 通用更新方法
     *
     * @param dobj 实体对象
     * @return 主键
     */
    public Object updateOne(DynamicObject dobj) {
        // A single element array is saved, so the first key is the only one.
        Object[] pks = SaveServiceHelper.save(new DynamicObject[]{dobj});
        return pks[0];
    }

    /**
     * 更新单个分录
     *
     * @param pkId           主键ID
     * @param entryName      分录名称
     * @param dynCollHandler 分录处理函数
     * @return 分录主键ID
     */
    public Object updateSingleDynObjColl(String pkId, String entryName, DynCollHandler<List<Map<String, Object>>> dynCollHandler) {
        // The order is load, then clear the entry, then let the handler rebuild it, then save.
        // Because the entry is emptied before the handler runs, any row the handler does not add
        // back is gone after the save.
        HRAssert.notBlank(pkId, "pkId must not be blank");
        HRAssert.notBlank(entryName, "entryName must not be blank");
        DynamicObject dynamicObject = this.queryOne(pkId);
        HRAssert.notNull(dynamicObject, String.format("dynamicObject：pkid{%s} queryDB result is null", pkId));
        List<Map<String, Object>> paramList = dynCollHandler.getParams();
        Pair<DynamicObjectCollection, DynamicObjectType> pair = this.genEmptyEntryColl(dynamicObject, entryName);
        // A null or empty parameter list goes to buildDelEntryCollection instead, and the
        // collection it receives is already empty.
        if (CollectionUtils.isEmpty(paramList)) {
            logger.warn("DynCollHandler result is null, execute delete entry");
            dynCollHandler.buildDelEntryCollection(pair.getLeft(), pair.getRight());
        } else {
            dynCollHandler.buildEntryCollection(pair.getLeft(), pair.getRight(), paramList);
        }
        return this.updateOne(dynamicObject);
    }

    /**
     * 更新多个分录
     *
     * @param pkId           主键ID
     * @param dynCollHandler 分录处理函数
     * @param entryNames     分录名称，空白项跳过
     * @return {@link Object}
     */
    public Object updateMultDynObjColl(String pkId, DynCollHandler<Map<String, List<Map<String, Object>>>> dynCollHandler, String... entryNames) {
        // params must be non-empty even if every listed entry is to be cleared. An entry with no
        // key in params, or with an empty list, takes the delete path.
        HRAssert.notBlank(pkId, "pkId must not be blank");
        HRAssert.notNull(entryNames, "entryNames must not be blank");

        // 获取参数
        Map<String, List<Map<String, Object>>> params = dynCollHandler.getParams();

        // 校验参数
        HRAssert.notEmpty(params, "params cannot be empty");
        // 查询DB
        DynamicObject dynamicObject = this.queryOne(pkId);
        HRAssert.notNull(dynamicObject, String.format("dynamicObject：pkid{%s} queryDB result is null", pkId));
        // Each name replaces its entry before the handler runs. A name given twice is rebuilt
        // twice from the same list.
        for (String entryName : entryNames) {
            // 可以为null
            if (StringUtils.isBlank(entryName)) {
                continue;
            }
            List<Map<String, Object>> paramList = MapUtils.getObject(params, entryName);
            Pair<DynamicObjectCollection, DynamicObjectType> pair = this.genEmptyEntryColl(dynamicObject, entryName);
            if (CollectionUtils.isEmpty(paramList)) {
                logger.warn("DynCollHandler result is null, execute delete entry");
                dynCollHandler.buildDelEntryCollection(pair.getLeft(), pair.getRight());
            } else {
                dynCollHandler.buildEntryCollection(pair.getLeft(), pair.getRight(), paramList);
            }
        }
        // The "MAIN_ENTITY_PARAMS" key shares the map with the entry lists. It is applied after
        // all entries and only when it is non-empty.
        List<Map<String, Object>> mainEntityParams = MapUtils.getObject(params, "MAIN_ENTITY_PARAMS");
        if (CollectionUtils.isNotEmpty(mainEntityParams)) {
            dynCollHandler.setMainEntityVal(dynamicObject, mainEntityParams);
        }
        return this.updateOne(dynamicObject);
    }

    /**
     * 批量保存
     *
     * @param dobjs 实体对象
     * @return 主键
     */
    public Object[] update(DynamicObject[] dobjs) {
        return SaveServiceHelper.save(dobjs);
    }

    /**
     * Same save as update(DynamicObject[]), but the returned keys are dropped.
     */
    public void updateDatas(DynamicObject[] dobjs) {
        SaveServiceHelper.save(dobjs);
    }

    public void updateDataOne(DynamicObject dobj) {
        SaveServiceHelper.save(new DynamicObject[]{dobj});
    }

    /**
     * 通用查询方法,返回值类型为DynamicObject
     *
     * @param pk 实体主键
     * @return 实体对象
     */
    public DynamicObject queryOne(Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, getEntityName());
    }

    /**
     * 根据主键查询一个实体对象
     *
     * @param selectProperties 查询字段
     * @param pk               实体主键
     * @return 实体对象
     */
    public DynamicObject queryOne(String selectProperties, Object pk) {
        // Matches on the "id" field, so pk must be of the entity's primary key type.
        QFilter filter = new QFilter("id", "=", pk);
        return queryOne(selectProperties, new QFilter[] {filter});
    }

    /**
     * 查询返回一个实体对象
     *
     * @param selectProperties 查询属性集合
     * @param filter           条件
     * @return 实体对象
     */
    public DynamicObject queryOne(String selectProperties, QFilter filter) {
        return queryOne(selectProperties, new QFilter[] {filter});
    }

    /**
     * 查询返回一个实体对象
     *
     * @param filters 条件
     * @return 实体对象
     */
    public DynamicObject queryOne(QFilter[] filters) {
        // The private load requests only the "id" property, so other fields should not be expected
        // on the result. No order is given, so with several matches which row comes first is not
        // fixed.
        DynamicObject[] dobjs = this.load(getEntityName(), filters);
        if (dobjs.length > 0)
            return dobjs[0];
        return null;
    }

    /**
     * 查询返回一个实体对象
     *
     * @param selectProperties 查询属性集合
     * @param filters          条件
     * @return 实体对象
     */
    public DynamicObject queryOne(String selectProperties, QFilter[] filters) {
        // Returns the first match or null. Pass an order through the overload below when several
        // rows can match.
        DynamicObject[] dobjs = BusinessDataServiceHelper.load(getEntityName(), selectProperties, filters);
        if (dobjs.length > 0)
            return dobjs[0];
        return null;
    }

    /**
     * 查询返回一个实体对象
     *
     * @param selectProperties 查询属性集合
     * @param filters          条件
     * @param order            排序(例如: id asc)
     * @return 实体对象
     */
    public DynamicObject queryOne(String selectProperties, QFilter[] filters, String order) {
        DynamicObject[] dobjs = BusinessDataServiceHelper.load(getEntityName(), selectProperties, filters, order);
        if (dobjs.length > 0)
            return dobjs[0];
        return null;
    }

    /**
     * 查询返回一个实体对象
     *
     * @param selectFields 查询字段
     * @param pk           实体主键
     * @return 实体对象
     */
    public DynamicObject queryOriginalOne(String selectFields, Object pk) {
        QFilter filter = new QFilter("id", "=", pk);
        return queryOriginalOne(selectFields, new QFilter[] {filter});
    }

    /**
     * 查询返回一个实体对象
     *
     * @param filter QFilter
     * @return 实体对象
     */
    public DynamicObject queryOriginalOne(QFilter filter) {
        return queryOriginalOne(null, new QFilter[] {filter});
    }

    /**
     * 查询返回一个实体对象
     *
     * @param filters 条件
     * @return 实体对象
     */
    public DynamicObject queryOriginalOne(QFilter[] filters) {
        return queryOriginalOne(null, filters);
    }

    /**
     * 查询返回一个实体对象
     *
     * @param selectFields 查询字段
     * @param filter       条件
     * @return 实体对象
     */
    public DynamicObject queryOriginalOne(String selectFields, QFilter filter) {
        return queryOriginalOne(selectFields, new QFilter[] {filter});
    }

    /**
     * 查询返回一个实体对象
     *
     * @param selectFields 查询字段
     * @param filters      条件
     * @return 实体对象
     */
    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters) {
        // Returns plain query rows from QueryServiceHelper rather than entity objects loaded
        // through BusinessDataServiceHelper.
        return QueryServiceHelper.queryOne(getEntityName(), selectFields, filters);
    }

    /**
     * 查询返回一个实体对象
     *
     * @param selectFields 查询字段
     * @param filters      条件
     * @param orderBys     排序
     * @return 实体对象
     */
    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters, String orderBys) {
        // orderBys decides which row is returned when several match. With no match the result is
        // null.
        DynamicObjectCollection collection = QueryServiceHelper.query(getEntityName(), selectFields, filters, orderBys);
        if (collection.size() > 0 )
            return collection.get(0);
        return null;
    }

    /**
     * 通用查询方法,返回值类型为DynamicObjectCollection
     *
     * @param selectFields 查询字段
     * @param filters      条件
     * @return 实体集合
     */
    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        return QueryServiceHelper.query(getEntityName(), selectFields, filters);
    }

    /**
     * 通用查询方法，返回值类型为DynamicObject[]
     *
     * @param selectFields 查询字段
     * @param filters      过滤条件
     * @return DynamicObject[]
     */
    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        // Copies the query result into an array. No rows gives a zero-length array.
        DynamicObjectCollection dyColl = queryOriginalCollection(selectFields, filters);
        DynamicObject[] dys = new DynamicObject[dyColl.size()];
        int size = dyColl.size();
        for (int i = 0; i < size; i++) {
            dys[i] = dyColl.get(i);
        }
        return dys;
    }

    /**
     * 通用查询方法，返回值类型为DynamicObject[]
     *
     * @param selectFields 查询字段
     * @param filters      过滤条件
     * @param orderBys     排序规则
     * @return DynamicObject[]
     */
    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters, String orderBys) {
        DynamicObjectCollection dyColl = queryOriginalCollection(selectFields, filters, orderBys);
        DynamicObject[] dys = new DynamicObject[dyColl.size()];
        int size = dyColl.size();
        for (int i = 0; i < size; i++) {
            dys[i] = dyColl.get(i);
        }
        return dys;
    }

    /**
     * 通用查询方法,返回值类型为DynamicObjectCollection
     *
     * @param selectFields 查询字段
     * @param filters      条件
     * @param orderBys     排序
     * @return 实体集合
     */
    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters, String orderBys) {
        return QueryServiceHelper.query(getEntityName(), selectFields, filters, orderBys);
    }

    /**
     * 批量查询动态对象
     *
     * @param filters 条件
     * @return 实体对象数组
     */
    public DynamicObject[] query(QFilter... filters) {
        return this.load(getEntityName(), filters);
    }

    /**
     * 批量查询动态对象
     *
     * @param selectProperties 查询字段
     * @param filters          条件
     * @return 实体对象数组
     */
    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        return BusinessDataServiceHelper.load(getEntityName(), selectProperties, filters);
    }

    /**
     * 批量查询动态对象
     *
     * @param filters  条件
     * @param orderBys 排序
     * @return 实体对象集合
     */
    public DynamicObject[] query(QFilter[] filters, String orderBys) {
        return this.load(getEntityName(), filters, orderBys);
    }

    /**
     * 批量查询动态对象
     *
     * @param selectProperties 查询集合
     * @param filters          条件
     * @param orderBys         排序
     * @return 实体对象集合
     */
    public DynamicObject[] query(String selectProperties, QFilter[] filters, String orderBys) {
        return this.load(getEntityName(), selectProperties, filters, orderBys);
    }

    /**
     * 批量查询动态对象(带有TOP前几条)
     *
     * @param selectProperties 查询集合
     * @param filters          条件
     * @param orderby          排序
     * @param top              前几条
     * @return 实体对象集合
     */
    public DynamicObject[] query(String selectProperties, QFilter[] filters, String orderby, int top) {
        return this.load(getEntityName(), selectProperties, filters, orderby, top);
    }

    /**
     * 查询多分录实体并组装数据集
     *
     * @param filters  条件
     */
    public DataSet queryMultiEntityDataSet(String selectFields, QFilter[] filters, String orderBys, boolean isLimitCount, int start, int limit) {
        // The entity must be a query entity. A null metadata result returns null, so callers must
        // check for it.
        QueryEntityType queryEntityType = (QueryEntityType)EntityMetadataCache.getDataEntityType(this.getEntityName());
        if (queryEntityType == null) {
            return null;
        }
        return HRQueryEntityHelper.getInstance().getQueryDataSet(queryEntityType, selectFields, filters, orderBys, isLimitCount, start, limit);
    }

    /**
     * 获取查询代数
     *
     * @param algoKey      算法标识
     * @param selectFields 查询字段
     * @return DataSet
     */
    public DataSet queryDataSet(String algoKey, String selectFields) {
        // The caller owns the returned DataSet and must close it, as loadDynamicObjectArray does
        // with its own.
        return QueryServiceHelper.queryDataSet(algoKey, getEntityName(), selectFields, null, null);
    }

    /**
     * 获取查询代数
     *
     * @param algoKey      算法标识
     * @param selectFields 查询字段
     * @param orderBys     排序
     * @return DataSet
     */
    public DataSet queryDataSet(String algoKey, String selectFields, String orderBys) {
        return QueryServiceHelper.queryDataSet(algoKey, getEntityName(), selectFields, null, orderBys);
    }

    /**
     * 获取查询代数
     *
     * @param algoKey      算法标识
     * @param selectFields 查询字段
     * @param filters      条件
     * @return DataSet
     */
    public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters) {
        return QueryServiceHelper.queryDataSet(algoKey, getEntityName(), selectFields, filters, null);
    }

    /**
     * 获取查询代数
     *
     * @param algoKey      算法标识
     * @param selectFields 查询字段
     * @param filters      条件
     * @param orderBys     排序
     * @return DataSet
     */
    public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters, String orderBys) {
        return QueryServiceHelper.queryDataSet(algoKey, getEntityName(), selectFields, filters, orderBys);
    }

    /**
     * 获取查询代数
     *
     * @param algoKey      算法标识
     * @param selectFields 查询字段
     * @param filters      条件
     * @param orderBys     排序
     * @param top        前几条
     * @return DataSet
     */
    public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters, String orderBys, int top) {
        return QueryServiceHelper.queryDataSet(algoKey, getEntityName(), selectFields, filters, orderBys, top);
    }


    /**
     * 直接查询返回指定属性的List
     * <li> selectFields 中必须包含propName, 否则断言失败
     *
     * @param selectFields 属性集合
     * @param filters      过滤器
     * @param propName     属性
     * @param type         类型, 仅限 [Long或String]
     * @return 属性集合
     */
    public <T> List<T> queryTranPropList(String selectFields, QFilter[] filters, String propName, Class<T> type) {
        // A field matches when it equals propName ignoring case and spaces, or when it ends in "
        // propName" as an alias. For example, propName "pid" matches "pid", " PID " and "person.id
        // pid".
        boolean isMatch = Arrays.stream(StringUtils.split(selectFields, ",")).anyMatch(item -> propName.equalsIgnoreCase(item.trim()) || item.trim().toUpperCase().endsWith(" ".concat(propName).toUpperCase()));
        HRAssert.isTrue(isMatch, String.format("selectFields[%s] must contain propName[%s]", selectFields, propName));

        DynamicObject[] dynamicObjects = this.queryOriginalArray(selectFields, filters);
        if (ArrayUtils.isNotEmpty(dynamicObjects)) {
            return Stream.of(dynamicObjects).map(item -> {
                // 类型转换
                if (type.equals(Long.class)) {
                    return (T)((Long)item.getLong(propName));
                }
                return (T)item.getString(propName);
            }).collect(Collectors.toList());
        }
        // No rows gives a new empty list, never null.
        return new ArrayList();
    }

    /**
     * 判断数据是否存在
     *
     * @param pk 主键
     * @return 是否存在
     */
    public boolean isExists(Object pk) {
        return QueryServiceHelper.exists(getEntityName(), pk);
    }

    /**
     * 判断数据是否存在
     *
     * @param filter 过滤条件
     * @return 是否存在
     */
    public boolean isExists(QFilter filter) {
        return this.isExists(new QFilter[] {filter});
    }

    /**
     * 判断数据是否存在
     *
     * @param filters 过滤条件
     * @return 是否存在
     */
    public boolean isExists(QFilter... filters) {
        return QueryServiceHelper.exists(getEntityName(), filters);
    }

    /**
     * 根据主键删除实体对象
     *
     * @param pk 主键
     */
    public void deleteOne(Object pk) {
        this.delete(getEntityName(), pk);
    }

    /**
     * 根据主键删除实体对象集合
     *
     * @param pks 主键集合
     */
    public void delete(Object[] pks) {
        this.delete(getEntityName(), pks);
    }

    /**
     * 根据过滤条件删除数据
     *
     * @param filters 过滤条件
     */
    public int deleteByFilter(QFilter[] filters) {
        // Returns the count that DeleteServiceHelper reports for the filter.
        return this.delete(getEntityName(), filters);
    }

    /**
     * 保存返回主键
     *
     * @param dobj 实体对象
     * @return 主键
     */
    public Object saveOne(DynamicObject dobj) {
        Object[] pks = SaveServiceHelper.save(new DynamicObject[]{dobj});
        return pks[0];
    }

    /**
     * 批量保存
     *
     * @param dobjs 实体对象集合
     * @return 主键集合
     */
    public Object[] save(DynamicObject[] dobjs) {
        return SaveServiceHelper.save(dobjs);
    }

    /**
     * 批量保存
     *
     * @param dobjColl 实体对象集合
     * @return 主键集合
     */
    public Object[] save(DynamicObjectCollection dobjColl) {
        // A null or empty collection returns null, not an empty array, and nothing is saved.
        Object[] result = null;
        if (dobjColl != null) {
            int size = dobjColl.size();
            if (size > 0) {
                DynamicObject[] dobjs = new DynamicObject[size];
                for (int i = 0; i < size; i++) {
                    dobjs[i] = dobjColl.get(i);
                }
                result = SaveServiceHelper.save(dobjs);
            }
        }
        return result;
    }

    /**
     * Uses the entityName argument rather than the helper's own, and keys the ORM call by
     * "QueryServiceHelper." plus that name.
     */
    public int count(String entityName, QFilter[] filters) {
        ORM orm = ORM.create();
        return orm.count("QueryServiceHelper." + entityName, entityName, filters);
    }

    /**
     * 查询
     *
     * @param entityName 实体名称
     * @param filters    条件
     * @return 实体对象集合
     */
    private DynamicObject[] load(String entityName, QFilter[] filters) {
        // Only "id" is selected here, which is why query(QFilter[]) and queryOne(QFilter[]) return
        // objects carrying just the id.
        return BusinessDataServiceHelper.load(entityName, "id", filters);
    }

    /**
     * 查询
     *
     * @param entityName 实体名称
     * @param filters    条件
     * @param orderBys   排序
     * @return 实体对象集合
     */
    private DynamicObject[] load(String entityName, QFilter[] filters, String orderBys) {
        return BusinessDataServiceHelper.load(entityName, "id", filters, orderBys);
    }

    /**
     * 查询
     *
     * @param entityName       实体名称
     * @param selectProperties 查询字段
     * @param filters          条件
     * @param orderBys         排序
     * @return 实体对象集合
     */
    private DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBys) {
        return BusinessDataServiceHelper.load(entityName, selectProperties, filters, orderBys);
    }

    /**
     * 查询(带有TOP前几条)
     *
     * @param entityName       实体名称
     * @param selectProperties 查询字段
     * @param filters          条件
     * @param orderby          排序
     * @param top              前几条
     * @return 实体对象集合
     */
    private DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderby, int top) {
        return BusinessDataServiceHelper.load(entityName, selectProperties, filters, orderby, top);
    }

    /**
     * 根据实体名称、实体主键删除实体
     *
     * @param entityName 实体名称
     * @param pk         实体主键
     */
    private void delete(String entityName, Object pk) {
        Object[] pks = new Object[] {pk};
        // The delete goes through the entity's metadata type, so entityName must resolve in
        // EntityMetadataCache.
        IDataEntityType dt = EntityMetadataCache.getDataEntityType(entityName);
        DeleteServiceHelper.delete(dt, pks);
    }

    /**
     * 根据实体名称、实体主键删除实体
     *
     * @param entityName 实体名称
     * @param pks        实体主键集合
     */
    private void delete(String entityName, Object[] pks) {
        IDataEntityType dt = EntityMetadataCache.getDataEntityType(entityName);
        DeleteServiceHelper.delete(dt, pks);
    }

    /**
     * 根据实体名称、过滤条件删除实体
     *
     * @param entityName 实体名称
     * @param filters    过滤条件
     */
    private int delete(String entityName, QFilter[] filters) {
        return DeleteServiceHelper.delete(entityName, filters);
    }

    /**
     * 查询DynamicObjectArray对象
     *
     * @param filters 过滤条件
     * @return DynamicObjectArray
     */
    public DynamicObject[] loadDynamicObjectArray(QFilter... filters) {
        return loadDynamicObjectArray(getEntityName(), filters);
    }

    /**
     * 查询DynamicObjectArray对象,先查询ID，然后按ID加载数据
     *
     * @param filters 过滤条件
     * @return DynamicObjectArray
     */
    public DynamicObject[] loadDynamicObjectArray(String entityName, QFilter[] filters) {
        // This runs in two steps: read the matching ids through a DataSet, then load full objects
        // by id with the entity type. That gives complete objects, unlike the "id" only load.
        DataSet ds = null;
        List<Object> listIds = new ArrayList();
        try {
            // 查询ID
            ds =
                    QueryServiceHelper.queryDataSet("BusinessDataServiceHelper.LoadFromCache", entityName, "id", filters, null);
            // The row has a single column, "id", so index 0 is the key.
            ds.forEach(row -> {
                listIds.add(row.get(0));
            });
        } finally {
            // The DataSet is closed in finally so it is released even when the iteration throws.
            if (ds != null) {
                ds.close();
            }
        }
        // 根据ID查数据库
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
        // No matching ids gives an empty key array here.
        return BusinessDataServiceHelper.load(listIds.toArray(new Object[listIds.size()]), type);
    }

    /**
     * 查询DynamicObject对象
     *
     * @param filter QFilter
     * @return DynamicObject
     */
    public DynamicObject loadDynamicObject(QFilter filter) {
        return this.loadDynamicObject(new QFilter[] {filter});
    }

    /**
     * 查询DynamicObject对象
     *
     * @param filters 过滤条件
     * @return DynamicObject
     */
    public DynamicObject loadDynamicObject(QFilter... filters) {
        // Returns the first fully loaded object or null.
        DynamicObject[] dobjs = this.loadDynamicObjectArray(getEntityName(), filters);
        if (dobjs.length > 0) {
            return dobjs[0];
        }
        return null;
    }

    /**
     * 查询单个DynamicObject
     *
     * @param pk 实体主键
     * @return DynamicObject
     */
    public DynamicObject loadSingle(Object pk) {
        return this.loadSingle(getEntityName(), pk);
    }

    /**
     * 查询单个DynamicObject
     *
     * @param entityName 实体名称
     * @param pk         实体主键
     * @return DynamicObject
     */
    public DynamicObject loadSingle(String entityName, Object pk) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
        // Loads the whole object by primary key through the entity's metadata type.
        return BusinessDataServiceHelper.loadSingle(pk, type);
    }

    /**
     * 根据实体主键集合获取DynamicObjectArray
     *
     * @param pkArray 实体主键集合
     * @return DynamicObjectArray
     */
    public DynamicObject[] loadDynamicObjectArray(Object[] pkArray) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(getEntityName());
        return BusinessDataServiceHelper.load(pkArray, type);
    }

    /**
     * 根据实体主键集合获取DynamicObjectArray
     *
     * @param entityName 实体名称
     * @param pkArray    实体主键集合
     * @return DynamicObjectArray
     */
    public DynamicObject[] loadDynamicObjectArray(String entityName, Object[] pkArray) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
        return BusinessDataServiceHelper.load(pkArray, type);
    }

}
