/*
 * Flattens AND-only nested QFilter trees into one flat list, then merges each field's "=" and "in"
 * conditions into a single "in" filter over the intersection of their values. optimize tests each
 * input with canSpread, expands it with spread, and passes the flat list to merge. Filters that
 * still have nests, carry a Date value or use another operator pass through unchanged. "1 = 1" is
 * dropped, and an empty intersection ends the result with "1 != 1".
 */
package kd.hr.hbp.business.service.complexobj.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.query.util.QFilterUtilHR;

import org.apache.commons.collections.CollectionUtils;

/**
 * QFilter优化
 */
public class QFilterOptimizeUtil {

    private static final Log LOGGER = LogFactory.getLog(QFilterOptimizeUtil.class);

    /**
     * 优化qFilters
     * 注：传入的qFilter会尝试打平，含OR嵌套的不打平，内部不进行优化
     */
    public static QFilter[] optimize(QFilter[] filters) {
        // Filters with an OR anywhere in their nest tree are kept whole; all others are expanded
        // so that each AND-joined part becomes its own top-level entry.
        List<QFilter> qFilterList = new ArrayList<>(10);
        for (QFilter filter : filters) {
            boolean canSpread = canSpread(filter);
            //不能打平的直接添加到list
            if (!canSpread) {
                qFilterList.add(filter);
                continue;
            }
            // spread clears the nests of the filters it visits, so the caller's filter objects are
            // changed in place.
            spread(qFilterList, filter);
        }

        LOGGER.info("===QFilter optimize before:{}", qFilterList);
        //开始合并
        qFilterList = merge(qFilterList);

        LOGGER.info("===QFilter optimize after:{}", qFilterList);
        return qFilterList.toArray(new QFilter[0]);
    }


    /**
     * 合并一级Qfilter
     * 注：过滤掉1=1，不处理 is not null 和 is null
     */
    private static List<QFilter> merge(List<QFilter> qFilterList) {
        // qFilterListMerge collects the output; toBeMergeQFilterList holds only nest-free "=" and
        // "in" filters, which are later grouped by property.
        List<QFilter> qFilterListMerge = new ArrayList<>(10);
        List<QFilter> toBeMergeQFilterList = new ArrayList<>(10);
        for (QFilter filter : qFilterList) {
            //还有nests，不处理，直接添加到结果中
            if (CollectionUtils.isNotEmpty(filter.getNests(true))) {
                qFilterListMerge.add(filter);
                continue;
            }
            //1=1的过滤掉
            if (filter.toString().equals("1 = 1")) {
                continue;
            }
            //如果是日期类型的过滤，直接不合并
            if (filter.getValue() instanceof Date) {
                qFilterListMerge.add(filter);
                continue;
            }
            //  =、in 的可以处理合并，注：is null，is not null 合并会有其他问题
            if (filter.getCP().equals("in") || filter.getCP().equals("=")) {
                toBeMergeQFilterList.add(filter);
            } else {
                qFilterListMerge.add(filter);
            }
        }

        //按字段分组，依次处理
        Map<String, List<QFilter>> groupByQfilterList = toBeMergeQFilterList.stream()
                .collect(Collectors.groupingBy(QFilter::getProperty));
        for (Map.Entry<String, List<QFilter>> entry : groupByQfilterList.entrySet()) {
            List<QFilter> tmpQFilterList = entry.getValue();

            //只有一个过滤的，直接添加到结果中
            if (tmpQFilterList.size() == 1) {
                qFilterListMerge.addAll(tmpQFilterList);
                continue;
            }

            // allValue is the running set of values still allowed for this field; null means no
            // filter has been read yet.
            Set<Object> allValue = null;
            for (QFilter qFilter : tmpQFilterList) {
                // Example: f in (1,2,3) then f in (2.0,3,4) gives {2.0,3}, because
                // findIntersection compares numbers through BigDecimal and keeps the elements of
                // the set being read.
                if (qFilter.getCP().equals("in")) {
                    Object[] params = QFilterUtilHR.getWithoutDuplicateInValues(qFilter.getValue());
                    Set<Object> valSet = copyToSet(params);
                    if (allValue == null) {
                        allValue = valSet;
                    } else {
                        allValue = QFilterMrCollectionUtil.findIntersection(allValue, valSet);
                    }
                } else {
                    // An "=" narrows the set to that one value if it is already allowed, e.g.
                    // {1,2} then f = 2 gives {2}; otherwise the set becomes empty.
                    Object value = qFilter.getValue();
                    if (allValue == null) {
                        allValue = new HashSet<>(10);
                        allValue.add(value);
                    } else {
                        if (QFilterMrCollectionUtil.containsObject(allValue, value)) {
                            allValue.clear();
                            allValue.add(value);
                        } else {
                            //走到这里说明被过滤掉了
                            allValue.clear();
                        }
                    }
                }

                //allValue为空，被过滤的情况，不用继续了
                if (allValue.isEmpty()) {
                    break;
                }
            }

            //allValue为空，被过滤的情况
            if (allValue == null || allValue.isEmpty()) {
                LOGGER.info("not unite compare filter:{}", tmpQFilterList);
                qFilterListMerge.add(QFilter.of("1 != 1"));
                //如果作用于同一个字段过滤都是空了，最终肯定没有数据
                return qFilterListMerge;
            }

            // The merged filter is always "in", even when only one value is left.
            QFilter qFilter = new QFilter(entry.getKey(), "in", allValue);
            qFilterListMerge.add(qFilter);
        }
        return qFilterListMerge;
    }

    private static Set<Object> copyToSet(Object[] params) {
        Set<Object> set = new HashSet<>(16);
        set.addAll(Arrays.asList(params));
        return set;
    }

    /**
     * 打平qFilter中的嵌套条件，需要判断能不能打平，直接调用本方法不能保证可以打平
     */
    private static void spread(List<QFilter> qFilterList, QFilter qFilter) {
        // The nests are read before clearNests; each nested filter is then added after its parent
        // and expanded recursively, depth first.
        List<QFilter.QFilterNest> nests = qFilter.getNests(true);
        qFilter.clearNests();
        qFilterList.add(qFilter);
        for (QFilter.QFilterNest nest : nests) {
            spread(qFilterList, nest.getFilter());
        }
    }

    //判断是否可以展开
    private static boolean canSpread(QFilter filter) {
        List<QFilter.QFilterNest> nests = filter.getNests(true);
        if (CollectionUtils.isEmpty(nests)) {
            return true;
        }
        for (QFilter.QFilterNest qFilterNest : nests) {
            // A nest passes only when its join op is not "OR" and its own filter passes too; a
            // single failing nest rejects the whole filter.
            if (!"OR".equals(qFilterNest.getOp()) && canSpread(qFilterNest.getFilter())) {
                continue;
            }
            return false;
        }
        return true;
    }

}
