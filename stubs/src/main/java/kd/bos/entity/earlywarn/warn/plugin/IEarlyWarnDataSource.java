// Stand-in of the host platform class kd.bos.entity.earlywarn.warn.plugin.IEarlyWarnDataSource, written from this project's callers.
package kd.bos.entity.earlywarn.warn.plugin;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;

/** Finds the rows an early warning reports on. */
public interface IEarlyWarnDataSource {

    List<QFilter> buildFilter(String filterEntity, FilterCondition condition, EarlyWarnContext context);

    DynamicObjectCollection getData(String filterEntity, List<QFilter> filters, EarlyWarnContext context);

    List<Map<String, Object>> getCommonFilterColumns(String filterEntity);
}
