/*
 * Converts ORM QFilter conditions into EsFilterField trees for a search-index query.
 * transferQFilter first rewrites each filter through QFilterESTransFunction, then maps each
 * non-null result through qFilterToEsFilter, which recurses into nested filters. Subclasses supply
 * the index path of each property through getEsPath.
 */
package kd.hr.hbp.business.service.query.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.entity.QueryEntityType;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.query.es.storage.EsFilterField;

import org.apache.commons.collections.CollectionUtils;

public abstract class EsFilterFieldTransfer {
    /**
     * The caller's array is modified: each non-null element is replaced by its transformed filter.
     * A null array yields an empty list, and null elements are skipped, so the list can be shorter
     * than the array.
     */
    public List<EsFilterField> transferQFilter(QueryEntityType queryEntityType, QFilter[] filters) {
        QFilterESTransFunction transFunction = new QFilterESTransFunction(queryEntityType);
        List<EsFilterField> esFilterFields = new ArrayList<>();
        if (filters == null) {
            return esFilterFields;
        }
        int filterCount = filters.length;
        for (int i = 0; i < filterCount; ++i) {
            if (filters[i] == null) {
                continue;
            }
            filters[i] = filters[i].trans(transFunction);
        }
        filterCount = filters.length;
        for (int i = 0; i < filterCount; ++i) {
            if (null == filters[i]) {
                continue;
            }
            EsFilterField esFilterField = qFilterToEsFilter(queryEntityType, filters[i]);
            esFilterFields.add(esFilterField);
        }
        return esFilterFields;
    }

    /**
     * 字段转为esFilterField
     */
    private EsFilterField qFilterToEsFilter(QueryEntityType queryEntityType, QFilter filter) {
        // The three HR empty operators become OR groups. The decimal one matches null or 0; the
        // text one matches null, empty or a single space on the property; the field-text one does
        // the same on its .keyword subfield. Other operators go through buildSingleFilterField.
        String path = getEsPath(queryEntityType, filter.getProperty());
        EsFilterField esFilterField = null;
        if (filter.getCP().equalsIgnoreCase(QFilterUtilHR.hrEmptyDecimal)) {
            esFilterField = new EsFilterField(path, filter.getProperty(), "is null");
            esFilterField.or(new EsFilterField(path, filter.getProperty(), "=", 0));
        } else if (filter.getCP().equalsIgnoreCase(QFilterUtilHR.hrEmptyText)) {
            esFilterField = new EsFilterField(path, filter.getProperty(), "is null");
            esFilterField.or(new EsFilterField(path, filter.getProperty(), "=", ""));
            esFilterField.or(new EsFilterField(path, filter.getProperty(), "=", " "));

        } else if (filter.getCP().equalsIgnoreCase(QFilterUtilHR.hrEmptyFieldText)) {
            String propStr = filter.getProperty() + ".keyword";
            esFilterField = new EsFilterField(path, propStr, "is null");
            esFilterField.or(new EsFilterField(path, propStr, "=", ""));
            esFilterField.or(new EsFilterField(path, propStr, "=", " "));
        } else {
            esFilterField = buildSingleFilterField(path, filter);
        }

        // Nests are attached in order by recursion, with AND or OR as each nest says, so a filter
        // with nests becomes a tree rooted at the field built above.
        List<QFilter.QFilterNest> nests = filter.getNests(false);
        if (CollectionUtils.isEmpty(nests)) {
            return esFilterField;
        }
        for (QFilter.QFilterNest nest : nests) {
            if (nest.isAnd()) {
                esFilterField.and(qFilterToEsFilter(queryEntityType, nest.getFilter()));
            } else {
                esFilterField.or(qFilterToEsFilter(queryEntityType, nest.getFilter()));
            }
        }
        return esFilterField;
    }

    protected abstract String getEsPath(QueryEntityType queryEntityType, String property);

    /**
     * String values are matched on the .keyword subfield, while arrays, lists and sets are passed
     * as one Object array with the operator unchanged. E.g. name = "x" targets name.keyword, while
     * age in [1,2] keeps the property age.
     */
    private EsFilterField buildSingleFilterField(String path, QFilter qFilter) {
        StringBuilder name = new StringBuilder();
        name.append(qFilter.getProperty());
        Object value = qFilter.getValue();
        if (value instanceof String) {
            name.append(".keyword");

        }else if(value instanceof Object[]){
            Object[] valueArr = (Object[]) qFilter.getValue();
            return new EsFilterField(path, name.toString(), qFilter.getCP(), valueArr);
        } else if (value instanceof List) {
            List valueList = (List) qFilter.getValue();
            Object[]  valueListArr = valueList.toArray();
            return new EsFilterField(path, name.toString(), qFilter.getCP(), valueListArr);
        } else if (value instanceof Set) {
            Set valueSet = (Set) qFilter.getValue();
            Object valueSetArr[] = valueSet.toArray();
            return new EsFilterField(path, name.toString(), qFilter.getCP(), valueSetArr);
        }

        return new EsFilterField(path, name.toString(), qFilter.getCP(), value);
    }
}
