/*
 * Builds a query context for one entity with no join relations, from an entity number, an array of
 * filters, a row layout and an optional sort field. The context's field list has one entry per
 * row-layout field, with the field name passed as both its first and third argument. When a sort
 * field is given, it is appended as one more queried field and also stored as the context's only
 * sort entry.
 */
package kd.hr.hbp.business.service.complexobj.algox.utils;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.complexobj.util.AlgoDataTypeTransUtil;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.complexobj.SortFieldInfo;

/**
 * 以单个实体为基准创建context，不带关联关系
 */
public class ComplexObjContextUtils {

  public static HRComplexObjContext createSingleQueryContext(String entityName,
      QFilter[] filters, RowMeta rowMeta, SortFieldInfo sortFieldInfo) {
    HRComplexObjContext context = new HRComplexObjContext();
    context.setEntityNumber(entityName);
    // The entity's metadata comes from the metadata cache, and its alias is used as the context's
    // table.
    MainEntityType et = EntityMetadataCache.getDataEntityType(entityName);
    context.setEntityTable(et.getAlias());
    // The filters array must not be null, because Arrays.stream throws NullPointerException on a
    // null array.
    context.setQfilterList(Arrays.stream(filters).collect(Collectors.toList()));

    List<HRComplexObjFieldInfo> queryFields =
        Lists.newArrayListWithExpectedSize(rowMeta.getFieldCount());
    for (Field field : rowMeta.getFields()) {
      queryFields.add(new HRComplexObjFieldInfo(field.getName(),
          AlgoDataTypeTransUtil.getDataTypeEnum(field.getDataType()), field.getName()));
    }
    // The sort field is added after the row fields so that it is queried as well. For example,
    // three row fields plus a sort field give four field entries.
    if (sortFieldInfo != null) {
      queryFields.add(new HRComplexObjFieldInfo(sortFieldInfo.getFieldAlias(), sortFieldInfo.getDataType(),
          sortFieldInfo.getFieldAlias()));
      context.setSortFieldInfoList(Lists.newArrayList(sortFieldInfo));
    }
    // An empty list rather than null marks that there are no joins.
    context.setJoinRelationList(Lists.newArrayListWithExpectedSize(0));
    context.setComplexObjFieldInfoList(queryFields);
    return context;
  }
}
