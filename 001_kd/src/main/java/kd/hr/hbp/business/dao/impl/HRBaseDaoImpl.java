/*
 * Implements IHRBaseDao by delegating to one HRBaseServiceHelper that the constructor builds from
 * the entity name. Single-QFilter overloads wrap the filter in a one-element array and call the
 * array form. The ordered queryOne forms run the matching query and keep element 0, so the helper
 * only receives the fullest argument lists. Single-row DataSet reads open a DataSet, take its
 * first row and close it. The save methods turn the helper's returned objects into primary keys,
 * and dot, comma and id join strings through HRBaseUtils.
 */
package kd.hr.hbp.business.dao.impl;

import java.util.Iterator;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.dao.IHRBaseDao;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRBaseUtils;

public class HRBaseDaoImpl implements IHRBaseDao {

  /**
   * Built once in the constructor for entityName; every query, delete, save, update and existence
   * call in this class goes through it.
   */
  protected HRBaseServiceHelper dao;
  protected String entityName;

  public HRBaseDaoImpl(String entityName) {
    this.dao = new HRBaseServiceHelper(entityName);
    this.entityName = entityName;
  }

  //根据主键查询记录，并返回对象
  public DynamicObject queryOne(Object pk) {
    return dao.queryOne(pk);
  }

//根据主键查询记录，并返回对象
  public DynamicObject queryOne(String selectFields, Object pk) {

    // Turns the key into an equality filter on the field id so the lookup can name its fields; for
    // example pk 100 becomes id = 100 and then follows the single-filter path.
    return queryOne(selectFields, new QFilter("id", "=", pk));
  }

  public DynamicObject queryOne(QFilter qFilter) {
    // The one-element array makes this overload share the array form's behaviour.
    return queryOne(new QFilter[] { qFilter });
  }

  //查询，并返回对象第一条,没有排序条件
  public DynamicObject queryOne(QFilter[] qFilters) {
    return dao.queryOne(qFilters);
  }

//查询，并返回对象第一条,没有排序条件
  public DynamicObject queryOne(String selectFields, QFilter qFilter) {
    return queryOne(selectFields, new QFilter[] { qFilter });
  }

//查询，并返回对象第一条,没有排序条件
  public DynamicObject queryOne(String selectFields, QFilter[] qFilters) {
    return dao.queryOne(selectFields, qFilters);
  }

  public DynamicObject queryOne(QFilter qFilter, String orderBys) {
    // Fetches every match in order and keeps the first; a null or empty array gives null. For
    // example, with three matches, the first in orderBys order is returned.
    DynamicObject[] dobjs = query(qFilter, orderBys);
    return dobjs == null || dobjs.length <= 0 ? null : dobjs[0];
  }

  public DynamicObject queryOne(QFilter[] qFilters, String orderBys) {
    DynamicObject[] dobjs = query(qFilters, orderBys);
    return dobjs == null || dobjs.length <= 0 ? null : dobjs[0];
  }

  public DynamicObject queryOne(String selectFields, QFilter qFilter, String orderBys) {
    DynamicObject[] dobjs = query(selectFields, qFilter, orderBys);
    return dobjs == null || dobjs.length <= 0 ? null : dobjs[0];
  }

  public DynamicObject queryOne(String selectFields, QFilter[] qFilters, String orderBys) {
    DynamicObject[] dobjs = query(selectFields, qFilters, orderBys);
    return dobjs == null || dobjs.length <= 0 ? null : dobjs[0];
  }

  public DynamicObject queryOriginalOne(String selectFields, QFilter[] qFilters) {

    return dao.queryOriginalOne(selectFields, qFilters);
  }

  public DynamicObject[] query(QFilter qFilter) {
    return query(new QFilter[] { qFilter });
  }

  public DynamicObject[] query(QFilter[] qFilters) {
    return dao.query(qFilters);
  }

  public DynamicObject[] query(String selectFields, QFilter qFilter) {
    return query(selectFields, new QFilter[] { qFilter });
  }

  public DynamicObject[] query(String selectFields, QFilter[] qFilters) {
    return dao.query(selectFields, qFilters);
  }

  public DynamicObject[] query(QFilter qFilter, String orderBys) {
    return query(new QFilter[] { qFilter }, orderBys);
  }

  public DynamicObject[] query(QFilter[] qFilters, String orderBys) {
    return dao.query(qFilters, orderBys);
  }

  public DynamicObject[] query(String selectFields, QFilter qFilter, String orderBys) {
    return query(selectFields, new QFilter[] { qFilter }, orderBys);
  }

  public DynamicObject[] query(String selectFields, QFilter[] qFilters, String orderBys) {
    return dao.query(selectFields, qFilters, orderBys);
  }

  public DynamicObjectCollection queryColl(String selectFields, QFilter[] qFilters, String orderBys) {
    return dao.queryOriginalCollection(selectFields, qFilters, orderBys);
  }

  // DataSet查询
  public DataSet queryDataSet(String algoKey, String selectFields) {
    return dao.queryDataSet(algoKey, selectFields);
  }

// DataSet查询
  public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] qFilters) {
    // Passes null as orderBys and reuses the four-argument form.
    return queryDataSet(algoKey, selectFields, qFilters, null);
  }

// DataSet查询
  public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] qFilters, String orderBys) {
    return dao.queryDataSet(algoKey, selectFields, qFilters, orderBys);
  }

  public Row queryDataSetOne(String algoKey, String selectFields, QFilter[] qFilters) {
    return queryDataSetOne(queryDataSet(algoKey, selectFields, qFilters));
  }

// DataSet查询，返回第一行
  public Row queryDataSetOne(String algoKey, String selectFields, QFilter[] qFilters, String orderBys) {
    return queryDataSetOne(queryDataSet(algoKey, selectFields, qFilters, orderBys));
  }

  /**
   * The loop body returns on its first pass, so it acts as a single hasNext check, and an empty
   * set falls through to null. The finally block closes the DataSet whether a row, null or an
   * exception leaves the method.
   */
  private Row queryDataSetOne(DataSet dataSet) {
    try {
      for (final Iterator iter = dataSet.iterator(); iter.hasNext();) {
        return (Row) iter.next();
      }
      return null;
    } finally {
      dataSet.close();
    }
  }

//根据主键id，删除记录

  public void deleteOne(Object pk) {
    dao.deleteOne(pk);
  }

  public void delete(Object[] pks) {
    dao.delete(pks);
  }

  public void delete(QFilter[] qFilters) {
    dao.deleteByFilter(qFilters);
  }

  public Object saveOne(DynamicObject dobj) {
    Object obj = dao.saveOne(dobj);
    // pk stays null when the helper returns anything other than a DynamicObject, including null.
    Object pk = null;
    if (obj instanceof DynamicObject) {
      pk = ((DynamicObject) obj).getPkValue();
    }
    return pk;
  }

//批量保存，返回主键

  public Object[] save(DynamicObject[] dobjs) {
    Object[] objs = dao.save(dobjs);
    // The key array is sized from the input, and slot idx takes the key of objs[idx]. For example,
    // results A' and null give keys [A'.pk, null].
    Object[] pks = new Object[dobjs.length];
    for (int idx = 0; idx < pks.length; idx++) {
      Object obj = objs[idx];//取得保存唯一id
      if (obj instanceof DynamicObject) {
        pks[idx] = ((DynamicObject) obj).getPkValue();
      }
    }
    return pks;
  }

  /***
   * 检查函数
   */
  public boolean isExists(Object pk) {
    return dao.isExists(pk);
  }

  public boolean isExists(QFilter qFilter) {
    return isExists(new QFilter[] { qFilter });
  };

  public boolean isExists(QFilter[] qFilters) {
    return dao.isExists(qFilters);
  };

  public DynamicObject getEmptyDynamicObject() {
    return dao.generateEmptyDynamicObject();
  }

  /**
   * 获取分录实体的空动态实体对象
   */
  public DynamicObject getEmptyDynamicObject(String entryEntityName) {
    return dao.generateEmptyEntryDynamicObject(entryEntityName);
  }

  public void updateOne(DynamicObject dobj) {
    dao.updateDataOne(dobj);
  }

  public void update(DynamicObject[] dobjs) {
    dao.updateDatas(dobjs);
  }

  /**
   * Joins the parts through HRBaseUtils.join with "." as the separator, for field paths.
   */
  public String dot(String... strs) {

    return HRBaseUtils.join(".", strs);
  }

  /**
   * Same join with "," as the separator, for field lists.
   */
  public String comma(String... strs) {

    return HRBaseUtils.join(",", strs);
  }

  /**
   * Joins str and the literal Id through HRBaseUtils.join with "_" as the separator.
   */
  public String id(String str) {

    return HRBaseUtils.join("_", new String[] { str, "Id" });
  }

}
