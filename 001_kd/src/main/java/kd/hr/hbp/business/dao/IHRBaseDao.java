/*
 * Declares the data-access contract for one entity's DynamicObject records. It covers lookups by
 * primary key or QFilter conditions with optional field lists and ordering, DataSet queries,
 * deletes, saves, updates, existence checks and blank-object creation. The single-filter overloads
 * and the forms without fields or ordering let callers leave out arguments. HRBaseDaoImpl routes
 * each of them to a fuller form or straight to HRBaseServiceHelper. An instance is bound to one
 * entity name when it is built, so every call works on that entity.
 */
package kd.hr.hbp.business.dao;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public abstract interface IHRBaseDao
{

  /******************************************  实体操作，增删改查  ****************************************/
  //根据主键查询
  public abstract DynamicObject queryOne(Object pk) ;
  public abstract DynamicObject queryOne(String selectFields, Object pk) ;
  public abstract DynamicObject queryOne(QFilter qFilter) ;  //查询（单一过滤）
  public abstract DynamicObject queryOne(QFilter[] qFilters) ;  //查询（叠加过滤）
  public abstract DynamicObject queryOne(String selectFields, QFilter qFilter) ;  //查询（单一过滤）
  public abstract DynamicObject queryOne(String selectFields, QFilter[] qFilters) ;  //查询（叠加过滤）
  public abstract DynamicObject queryOne(QFilter qFilter, String orderBys) ;  //查询（单一过滤）
  public abstract DynamicObject queryOne(QFilter[] qFilters, String orderBys) ;  //查询（叠加过滤）
  public abstract DynamicObject queryOne(String selectFields, QFilter qFilter, String orderBys) ;  //查询（单一过滤）
  public abstract DynamicObject queryOne(String selectFields, QFilter[] qFilters, String orderBys) ;  //查询（叠加过滤）
  /**
   * The implementation passes to the helper's queryOriginalOne, not its queryOne; any difference
   * in the returned object comes from the helper.
   */
  public abstract DynamicObject queryOriginalOne(String selectFields, QFilter[] qFilter);
  //批量查询
  public abstract DynamicObject[] query(QFilter qFilter) ;  //查询（单一过滤）
  public abstract DynamicObject[] query(QFilter[] qFilters) ;  //查询（叠加过滤）
  public abstract DynamicObject[] query(String selectFields, QFilter qFilter);//查询（单一过滤）
  public abstract DynamicObject[] query(String selectFields, QFilter[] qFilters);//查询（叠加过滤）
  public abstract DynamicObject[] query(QFilter qFilter, String orderBys) ;  //查询（单一过滤）
  public abstract DynamicObject[] query(QFilter[] qFilters, String orderBys) ;  //查询（叠加过滤）
  public abstract DynamicObject[] query(String selectFields, QFilter qFilter, String orderBys) ;  //查询（单一过滤）
  public abstract DynamicObject[] query(String selectFields, QFilter[] qFilters, String orderBys) ;  //查询（叠加过滤）
  /**
   * Gives a DynamicObjectCollection instead of an array; the implementation passes to the helper's
   * queryOriginalCollection.
   */
  public abstract DynamicObjectCollection queryColl(String selectFields, QFilter[] qFilters, String orderBys); //查询返回DynamicObjectCollection
  //DataSet查询
  public abstract DataSet queryDataSet(String algoKey, String selectFields) ;
  public abstract DataSet queryDataSet(String algoKey, String selectFields, QFilter[] qFilters) ;
  public abstract DataSet queryDataSet(String algoKey, String selectFields, QFilter[] qFilters, String orderBys);
  /**
   * Yields only the first row, or null when nothing matches; the DataSet is closed before the
   * method returns.
   */
  public abstract Row queryDataSetOne(String algoKey, String selectFields, QFilter[] qFilters) ;
  public abstract Row queryDataSetOne(String algoKey, String selectFields, QFilter[] qFilters, String orderBys);
  //删除
  public abstract void deleteOne(Object pk);
  public abstract void delete(Object[] pk);
  public abstract void delete(QFilter[] qFilters);
  //新增
  public abstract Object saveOne(DynamicObject obj);
  /**
   * The key array has the input's length and order, with null where the helper's result is not a
   * DynamicObject.
   */
  public abstract Object[] save(DynamicObject[] dobjs);
  //修改
  public abstract void updateOne(DynamicObject obj);
  public abstract void update(DynamicObject[] dobjs);

  //其他方法
  //检查是否存在
  public abstract boolean isExists(Object pk);
  public abstract boolean isExists(QFilter qFilter);
  public abstract boolean isExists(QFilter[] qFilters);
  //获取空的动态实体对象(主实体、分录实体）
  public abstract DynamicObject getEmptyDynamicObject();
  public abstract DynamicObject getEmptyDynamicObject(String entryEntityName);

}
