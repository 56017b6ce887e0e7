/*
 * List data provider that turns full-text ftlike quick-search filters into exact-match filters.
 * getData detects quick-search filters and has ftlikeTransEq replace them with a single OR of
 * equals or in filters, one per searched field. It then queries through HRQueryEntityHelper or the
 * base provider, depending on the query entity's datasource type. Without a quick search it
 * returns an empty page with counts of zero.
 */
package kd.hr.hbp.business.service.query;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.ksql.util.StringUtil;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.QueryBuilderFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRQueryEntityHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 列表将ftlike快速搜索替换为精确匹配
 */
public class HRQueryExactMatchListDataProvider extends ListDataProvider {

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        // 获取过滤条件，若包含ftlike快速搜索过滤条件，则将其替换为精确匹配条件
        List<QFilter> qFilterList = this.getQFilters();
        // Only the builder's entity type, return type, select fields and order-by are used later;
        // the helper query takes the rewritten filter list directly.
        QueryBuilder thisQueryBuilder = QueryBuilderFactory.createQueryBuilder(this, start, limit, false);
        // 当包含快速搜索过滤条件时才需要替换成In过滤条件
        if (containQuickSearch(qFilterList)) {
            ftlikeTransEq(qFilterList);
            this.setQFilters(qFilterList);
            QueryEntityType entityType = (QueryEntityType) thisQueryBuilder.getEntityType();
            HRQueryEntityHelper queryEntityHelper = HRQueryEntityHelper.getInstance();
            Map<String, Object> confMap = queryEntityHelper.queryEntityReleaseInfo(entityType.getName());
            String datasourcetype = (String) confMap.get("datasourcetype");
            // For any datasource type other than an empty one or "ALGO", the query goes through
            // HRQueryEntityHelper; the counts are the number of all matching rows, not of the page.
            if (!HRStringUtils.isEmpty(datasourcetype) && !"ALGO".equals(datasourcetype)) {
                DynamicObjectCollection dyoColl = queryEntityHelper.getQueryDyoColl(entityType,
                        thisQueryBuilder.getReturnEntityType(), this.getListSelectFields(thisQueryBuilder),
                        qFilterList.toArray(new QFilter[0]), thisQueryBuilder.getOrderBys(), true, start, limit);
                // Loads every matching primary key without paging just to take its size, while
                // dyoColl holds only the requested page.
                int total = queryEntityHelper.queryAllPkByKSql(entityType, qFilterList.toArray(new QFilter[0]), null).size();
                this.getQueryResult().setDataCount(total);
                this.getQueryResult().setBillDataCount(total);
                this.getQueryResult().setCollection(dyoColl);
                return dyoColl;
            }

            return super.getData(start, limit);
        }
        // 否则返回空
        DynamicObjectCollection emptyDyoColl = new DynamicObjectCollection(thisQueryBuilder.getReturnEntityType(), null);
        this.getQueryResult().setDataCount(0);
        this.getQueryResult().setBillDataCount(0);
        this.getQueryResult().setCollection(emptyDyoColl);
        return emptyDyoColl;
    }

    /**
     * Adds the order-by field names to the select fields so every sort field is also selected. For
     * select "id,number" and order "number desc, name" the set holds id, number and name.
     * Duplicates collapse, and the joined order is not fixed.
     */
    private String getListSelectFields(QueryBuilder queryBuilder) {
        Set<String> selectFieldSet = new HashSet<>(16);
        selectFieldSet.addAll(Arrays.asList(queryBuilder.getSelectFields().split(",")));
        String orderByStr = queryBuilder.getOrderBys();
        if (!StringUtil.isEmpty(orderByStr)) {
            String[] tempStrs = orderByStr.trim().split(",");

            for (String temp : tempStrs) {
                selectFieldSet.add(temp.trim().split(" ")[0].toLowerCase());
            }
        }

        return Joiner.on(',').join(selectFieldSet);
    }

    /**
     * Removes each quick-search filter and appends one replacement. The text after the first '#'
     * has '%' stripped and is split at backspace characters, and each term is added under every
     * property of the filter. A property with one term gets "=", and one with more gets "in". All
     * of these are ORed into the first, so properties number and name with text "a" become number
     * = "a" or name = "a".
     */
    private void ftlikeTransEq(List<QFilter> qFilterList) {
        Map<String, List<String>> keyMatchMap = Maps.newHashMapWithExpectedSize(16);
        Iterator<QFilter> iterator = qFilterList.iterator();

        while (iterator.hasNext()) {
            QFilter qFilter = iterator.next();
            if (!isQuickSearch(qFilter)) {
                continue;
            }
            String[] properties = qFilter.getProperties();
            String value = qFilter.getValue().toString().split("#")[1].replaceAll("%", "");
            String[] split = value.split("\b");

            for (String property : properties) {
                List<String> qfValues = keyMatchMap.get(property);
                if (qfValues == null) {
                    qfValues = Lists.newArrayListWithExpectedSize(10);
                }

                qfValues.addAll(Arrays.asList(split));
                keyMatchMap.put(property, qfValues);
            }

            iterator.remove();
        }

        QFilter qFilter = null;

        for (Map.Entry<String, List<String>> entry : keyMatchMap.entrySet()) {
            String key = entry.getKey();
            List<String> value = entry.getValue();
            QFilter tempQFilter;
            if (value.size() == 1) {
                tempQFilter = new QFilter(key, "=", value.get(0));
            } else {
                tempQFilter = new QFilter(key, "in", value);
            }

            if (qFilter == null) {
                qFilter = tempQFilter;
            } else {
                qFilter.or(tempQFilter);
            }
        }

        // getData calls this only after containQuickSearch found a match, so the map has at least
        // one entry and the appended filter is never null.
        qFilterList.add(qFilter);
    }

    /**
     * A filter counts as a quick search only when its compare type is ftlike and its value text
     * contains '#', the separator ftlikeTransEq splits on; null entries are skipped.
     */
    private boolean isQuickSearch(QFilter qFilter) {
        if (qFilter == null) {
            return false;
        } else {
            return "ftlike".equals(qFilter.getCP()) && qFilter.getValue().toString().contains("#");
        }
    }

    private boolean containQuickSearch(List<QFilter> qFilterList) {
        for (QFilter qFilter : qFilterList) {
            if (this.isQuickSearch(qFilter)) {
                return true;
            }
        }

        return false;
    }
}
