/*
 * Defines the hooks that each history model supplies for HR comparison: the key field that relates
 * input data to stored rows, the fields left out of comparison, the default query filters, and the
 * choice of the matching stored row from a query result. IGNORE_COMMON_COL is the shared base set
 * of column names that both implementations in this document copy and extend.
 */
package kd.hr.hbp.business.domain.service.comparediff;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * @Description HR通用的对比逻辑
 */
public interface IHrCommonCompareDiffService {

    /**
     * A HashSet, so it stays mutable; the implementations here copy it into a new set with addAll
     * before adding their own fields, which leaves this shared set unchanged.
     */
    public static final Set<String> IGNORE_COMMON_COL = new HashSet<>(Arrays.asList(
            "index", "creator", "createtime", "modifier",
            "modifytime", "disabler", "disabledate", "masterid", "status",
            "simplename", "issyspreset", "initdatasource", "initbatch",
            "initstatus", "creator_id", "modifier_id", "disabler_id"
    ));

    /**
     * 默认关联condition字段
     * @return condition字段
     */
    String getDefaultKeyField();

    /**
     * 默认不参与比较的字段集合
     * @return 字段集合
     */
    Set<String> getDefaultIgnoreFields();

    /**
     * 默认的过滤查询条件
     * @return 查询条件列表
     */
    List<QFilter> getDefaultQFilters();

    /**
     * 数据过滤，在查询结果集中过滤出接口对应的data
     * @param dynamicObject 接口入参data
     * @param dynamicObjectList 从db中查询出来的结果集
     * @return 具体的data数据
     */
    DynamicObject filterData(DynamicObject dynamicObject, List<DynamicObject> dynamicObjectList);
}
