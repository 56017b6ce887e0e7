/*
 * Runs a single-entity query for chosen fields and collects the values found, and maintains lists
 * of QFilter conditions. getFilterData turns field infos into a row layout, has
 * ComplexObjContextUtils build a context from it, runs that context through ReportQueryService and
 * gathers one value set per field alias. addFilterAndMerge adds a filter to a list, either merging
 * it into an existing collection filter or skipping it when QFilterEquals finds an equal one.
 * checkQFilterIsEmpty reports whether a list holds only conditions whose property is "1".
 */
package kd.hr.hbp.business.service.complexobj.algox.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.complexobj.ReportQueryService;
import kd.hr.hbp.business.service.complexobj.algox.model.AlgoXFieldInfo;
import kd.hr.hbp.business.service.complexobj.util.AlgoDataTypeTransUtil;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.SortFieldInfo;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang.ObjectUtils;

public class FilterUtils {

  public static Map<String, Set<Object>> getFilterData(
      List<AlgoXFieldInfo> selectFieldInfos, String entityNumber, List<QFilter> qFilters) {
    // Passes -1 for start and limit, turns distinct on and uses no sort field.
    return getFilterData(selectFieldInfos, entityNumber, qFilters, -1, -1, true, null);
  }

  public static Map<String, Set<Object>> getFilterData(
      List<AlgoXFieldInfo> selectFieldInfos, String entityNumber, List<QFilter> qFilters, int start, int limit, boolean distinct, SortFieldInfo sortFieldInfo) {
    // A null filter list is treated as an empty one.
    if (qFilters == null) {
      qFilters = new ArrayList<>(0);
    }

    // Each field info becomes a Field whose name and alias are both the real field name, and these
    // aliases become the keys of the returned map.
    Field[] fields =
        selectFieldInfos.stream()
            .map(
                i ->
                    new Field(
                        i.getRealFieldName(),
                        i.getRealFieldName(),
                        AlgoDataTypeTransUtil.getDataType(i.getFieldInfo().getDataType()),
                        false))
            .toArray(Field[]::new);

    HRComplexObjContext singleQueryContext =
        ComplexObjContextUtils.createSingleQueryContext(entityNumber,
                qFilters.toArray(new QFilter[0]), new RowMeta(fields), sortFieldInfo);
    // Distinct is only ever switched on here; false leaves the context's default.
    if (distinct) {
      singleQueryContext.setDistinct(true);
    }
    singleQueryContext.setAlgoXDetailOptimize(false);
    ReportQueryService queryService = new ReportQueryService(singleQueryContext);

    Map<String, Set<Object>> data = Maps.newHashMapWithExpectedSize(16);

    // Try-with-resources closes the dataset even if reading a row throws.
    try (DataSet dataSet = queryService.queryDataSet(start, limit)) {
      for (Row row : dataSet) {
        for (Field field : fields) {
          Object value = row.get(field.getAlias());
          // The first row creates the set for each alias, and every row adds its value to it, so
          // duplicates collapse. A null value is stored as null. If the query returns no rows, the
          // map is empty, with no keys at all rather than keys mapped to empty sets.
          data.putIfAbsent(field.getAlias(), Sets.newHashSetWithExpectedSize(16));
          data.computeIfPresent(field.getAlias(), (k, v) -> {
            v.add(value);
            return v;
          });
        }
      }
    }
    return data;
  }

  /**
   * A non-null list is changed in place and returned, so it must be modifiable; a null list is
   * replaced by a new one.
   */
  public static List<QFilter> addFilterAndMerge(List<QFilter> qFilterList, QFilter filter) {
    if (qFilterList == null) {
      qFilterList = Lists.newArrayListWithExpectedSize(10);
    }
    String filterProperty = filter.getProperty();
    Object filterOriginValue = filter.getOriginValue();
    boolean isMerge = false;
    for (int index = 0; index < qFilterList.size(); index++) {
      QFilter qFilter = qFilterList.get(index);
      String property = qFilter.getProperty();
      if (property.equals(filterProperty)) {
        // The stored entry is copied and the copy replaces it in the list, so the original QFilter
        // object is not altered.
        QFilter copy = qFilter.copy();
        Object originValue = copy.getOriginValue();
        // Merging happens only when both values are collections and both filters use the same
        // operator, and only the first such entry is merged. With "in", the result is the
        // intersection: existing [1,2,3] and new [2,3,4] give [2,3]. With any other operator it is
        // the union: [1] and [2] give [1,2].
        if (originValue instanceof Collection && filterOriginValue instanceof Collection) {
          if (filter.getCP().equals(copy.getCP())) {
            Set<?> newSet = new HashSet<>((Collection<?>)originValue);
            if ("in".equals(filter.getCP())) {
              newSet.retainAll((Collection) filterOriginValue);
            } else {
              newSet.addAll((Collection) filterOriginValue);
            }
            // Null is dropped from the merged values.
            newSet.remove(null);
            copy.__setValue(newSet);
            isMerge = true;
            qFilterList.set(index, copy);
            break;
          }
        }
      }
    }
    // When nothing was merged, the filter is added only if no entry equals it, either at the top
    // level or as one of that entry's AND-joined nested filters.
    if (!isMerge) {
      boolean find = false;
      for (QFilter qFilter : qFilterList) {
        QFilter copy = qFilter.__copy(false);
        if (QFilterEquals(copy, filter)) {
          find = true;
          break;
        } else {
          List<QFilter.QFilterNest> nests = qFilter.getNests(true);
          for (QFilter.QFilterNest nest : nests) {
            String op = nest.getOp();
            // A match nested under OR does not count, so the filter is still added in that case.
            if ("AND".equals(op)) {
              if (QFilterEquals(nest.getFilter(), filter)) {
                find = true;
                break;
              }
            }
          }
        }
      }
      if (!find) {
        qFilterList.add(filter);
      }
    }
    return qFilterList;
  }

  /**
   * QFilter属性比较
   */
  private static boolean QFilterEquals(QFilter f1, QFilter f2) {
    if (f1 == null && f2 != null) {
      return false;
    } else if (f1 != null && f2 == null) {
      return false;
    } else if (f1 == null && f2 == null) {
      return true;
    }
    String property1 = f1.getProperty();
    String cp1 = f1.getCP();
    Object value1 = f1.getValue();

    String property2 = f2.getProperty();
    String cp2 = f2.getCP();
    Object value2 = f2.getValue();

    if (!ObjectUtils.equals(property1, property2)) {
      return false;
    } else if (!ObjectUtils.equals(cp1, cp2)) {
      return false;
    }
    return ObjectUtils.equals(value1, value2);
  }

  /**
   * 检查QFilter是否都是1 = 1条件
   */
  public static boolean checkQFilterIsEmpty(Collection<QFilter> qFilterList) {
    if (qFilterList == null || qFilterList.isEmpty()) {
      return true;
    }
    for (QFilter temp : qFilterList) {
      if (temp == null) {
        continue;
      }
      if (HRStringUtils.equals(temp.getProperty(), "1")) {
        List<QFilter.QFilterNest> nests = temp.getNests(true);
        if (nests != null) {
          for (QFilter.QFilterNest nest : nests) {
            QFilter nestFilter = nest.getFilter();
            if (nestFilter != null && !HRStringUtils.equals(nestFilter.getProperty(), "1")) {
              //出现过滤条件不是1 = 1
              return false;
            }
          }
        }
      } else {
        //出现过滤条件不是1 = 1
        return false;
      }
    }
    return true;
  }
}
