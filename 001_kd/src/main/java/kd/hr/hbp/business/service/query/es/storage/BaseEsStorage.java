/*
 * Turns EsFilterField lists into Elasticsearch queries, writes the properties part of an index
 * mapping, and formats bulk-save failures for subclasses. buidQueryBuilder hands each filter to
 * buildFilter, which builds the filter's own comparison in buildCondition and then folds in its
 * nested filters one by one, recursing into each. The terms, values and plain helpers put values
 * into the form the query builders take, turning BigDecimal into double. The class keeps no state,
 * so its methods can be called in any order.
 */
package kd.hr.hbp.business.service.query.es.storage;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.lucene.search.join.ScoreMode;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

import kd.bos.exception.KDException;
import kd.hr.hbp.business.service.query.es.EsDataType;
import kd.hr.hbp.business.service.query.es.EsMappingProperty;
import kd.hr.hbp.business.service.query.es.EsTokenizerType;
import kd.hr.hbp.common.model.query.BosEsErrorCode;

/**
 * es存储的公共部分：过滤条件转es查询、字段映射、批量保存失败信息
 */
public class BaseEsStorage {

    /**
     * The filters are all required (and). No filter gives null, which the callers read as "match
     * all". A condition with a path is wrapped in a nested query on that path.
     */
    public QueryBuilder buidQueryBuilder(List<EsFilterField> filters) {
        if (filters == null || filters.isEmpty()) {
            return null;
        }
        // A single filter is returned unwrapped, which matches the same documents as a bool query
        // with one must clause.
        if (filters.size() == 1) {
            return buildFilter(filters.get(0));
        }
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
        for (EsFilterField filter : filters) {
            queryBuilder.must(buildFilter(filter));
        }
        return queryBuilder;
    }

    private QueryBuilder buildFilter(EsFilterField filter) {
        QueryBuilder query = buildCondition(filter);
        // Nests are applied left to right, so a.and(b).or(c) is (a and b) or c.
        List<EsFilterField> nests = filter.getNests();
        for (int i = 0; i < nests.size(); i++) {
            QueryBuilder nest = buildFilter(nests.get(i));
            if (filter.isAnd(i)) {
                query = QueryBuilders.boolQuery().must(query).must(nest);
            } else {
                // minimumShouldMatch(1) makes at least one side required outright. For
                // a.and(b).or(c), index 0 gives bool(must a, must b), and index 1 puts that and c
                // as the two should clauses.
                query = QueryBuilders.boolQuery().should(query).should(nest).minimumShouldMatch(1);
            }
        }
        return query;
    }

    private QueryBuilder buildCondition(EsFilterField filter) {
        String name = filter.getProperty();
        // The comparison is trimmed and lowercased with Locale.ROOT, so " IN " and "Is Null" reach
        // their cases under any default locale. A null comparison becomes "" and lands in default.
        // Words inside a comparison must be separated by a single space.
        String cp = filter.getCp() == null ? "" : filter.getCp().trim().toLowerCase(Locale.ROOT);
        Object value = filter.getValue();
        QueryBuilder query;
        switch (cp) {
            case "=":
                // A null value with = means the field is missing, like SQL "is null". An array or
                // collection value makes = behave like in.
                query = value == null ? notExists(name) : terms(name, value);
                break;
            case "!=":
            case "<>":
                // The mustNot form also matches documents that lack the field.
                query = value == null ? QueryBuilders.existsQuery(name) : QueryBuilders.boolQuery().mustNot(terms(name, value));
                break;
            case "in":
                query = terms(name, value);
                break;
            case "not in":
                query = QueryBuilders.boolQuery().mustNot(terms(name, value));
                break;
            case ">":
                // Range bounds go through plain, so BigDecimal becomes double, while dates and
                // text pass unchanged.
                query = QueryBuilders.rangeQuery(name).gt(plain(value));
                break;
            case ">=":
                query = QueryBuilders.rangeQuery(name).gte(plain(value));
                break;
            case "<":
                query = QueryBuilders.rangeQuery(name).lt(plain(value));
                break;
            case "<=":
                query = QueryBuilders.rangeQuery(name).lte(plain(value));
                break;
            case "like":
                query = QueryBuilders.wildcardQuery(name, wildcard(value));
                break;
            case "not like":
                query = QueryBuilders.boolQuery().mustNot(QueryBuilders.wildcardQuery(name, wildcard(value)));
                break;
            case "is null":
                query = notExists(name);
                break;
            case "is not null":
                query = QueryBuilders.existsQuery(name);
                break;
            default:
                // Any other comparison, including a null one, fails here.
                throw new KDException(BosEsErrorCode.esException,
                        new Object[] {"unsupported compare type for es filter: " + filter.getCp()});
        }
        if (StringUtils.isNotBlank(filter.getPath())) {
            // Each condition gets its own nested query with ScoreMode.None. So two conditions on
            // one path joined by and can be met by different nested documents.
            query = QueryBuilders.nestedQuery(filter.getPath(), query, ScoreMode.None);
        }
        return query;
    }

    private static QueryBuilder notExists(String name) {
        return QueryBuilders.boolQuery().mustNot(QueryBuilders.existsQuery(name));
    }

    private static QueryBuilder terms(String name, Object value) {
        Object[] values = values(value);
        // One value gives a term query and several give a terms query. For example, [new
        // BigDecimal("1.50")] gives term(name, 1.5).
        return values.length == 1 ? QueryBuilders.termQuery(name, values[0]) : QueryBuilders.termsQuery(name, values);
    }

    private static Object[] values(Object value) {
        Object[] values;
        if (value instanceof Object[]) {
            // The array is cloned because the loop below writes converted values into it; a
            // collection's toArray is already a new array. Primitive arrays are not Object[], so
            // they end up as a single value.
            values = ((Object[]) value).clone();
        } else if (value instanceof Collection) {
            values = ((Collection<?>) value).toArray();
        } else {
            values = new Object[] {value};
        }
        for (int i = 0; i < values.length; i++) {
            values[i] = plain(values[i]);
        }
        return values;
    }

    private static Object plain(Object value) {
        // Only BigDecimal is converted, for example 12.50 becomes 12.5, to match DECIMAL fields
        // mapped as double. Other numbers pass unchanged.
        return value instanceof BigDecimal ? ((BigDecimal) value).doubleValue() : value;
    }

    /** SQL like text to an es wildcard: % is any text; es's own * and ? are escaped. */
    private static String wildcard(Object value) {
        String text = value == null ? "" : value.toString();
        // Backslashes are escaped first; otherwise the backslashes added for * and ? would be
        // doubled. % is replaced last, so its * stays a wildcard. For example, "a*b%" becomes
        // "a\*b*", _ is left as it is, and null gives an empty pattern.
        return text.replace("\\", "\\\\").replace("*", "\\*").replace("?", "\\?").replace('%', '*');
    }

    /**
     * Writes the "properties" object of a mapping. Text fields get the tokenizer as analyzer and
     * search analyzer, a keyword sub-field limited to the property size and, with pinyin, a pinyin
     * sub-field; nested and object fields get their own properties.
     */
    public void getFieldsMapping(XContentBuilder jsonBuilder, String typeName, EsMappingProperty... properties)
            throws IOException {
        jsonBuilder.startObject("properties");
        for (EsMappingProperty property : properties) {
            jsonBuilder.startObject(property.getPropertyName());
            EsDataType dataType = property.getDataType() == null ? EsDataType.STRING : property.getDataType();
            jsonBuilder.field("type", dataType.toString());
            if (dataType == EsDataType.STRING) {
                EsTokenizerType tokenizer = property.getTokenizerType() == null ? EsTokenizerType.STANDARD : property.getTokenizerType();
                // A missing data type means STRING. The search analyzer defaults to the index
                // tokenizer, which defaults to STANDARD.
                EsTokenizerType searchTokenizer = property.getSearchTokenizerType() == null ? tokenizer : property.getSearchTokenizerType();
                jsonBuilder.field("analyzer", tokenizer.toString());
                jsonBuilder.field("search_analyzer", searchTokenizer.toString());
                jsonBuilder.startObject("fields");
                // Values longer than the property size are left out of the keyword sub-field.
                jsonBuilder.startObject("keyword").field("type", "keyword")
                        .field("ignore_above", property.getPropertySize()).endObject();
                if (property.isWithPinyin()) {
                    jsonBuilder.startObject("pinyin").field("type", "text").field("analyzer", "pinyin").endObject();
                }
                jsonBuilder.endObject();
            } else if (dataType == EsDataType.NESTED || dataType == EsDataType.OBJECT) {
                // Nested and object fields recurse, writing their own properties object inside the
                // field's object.
                getFieldsMapping(jsonBuilder, typeName, property.nests.toArray(new EsMappingProperty[0]));
            }
            jsonBuilder.endObject();
        }
        jsonBuilder.endObject();
    }

    /** For example "es batch save failed: 2 of 10 documents. [id 7: reason] [id 9: reason]". */
    protected String buildBulkFailureMessage(int total, List<BulkItemResponse> failures) {
        StringBuilder message = new StringBuilder("es batch save failed: ").append(failures.size())
                .append(" of ").append(total).append(" documents.");
        int shown = 0;
        for (BulkItemResponse failure : failures) {
            // At most ten failures are listed: the eleventh adds " ..." and stops, so exactly ten
            // failures print without it.
            if (++shown > 10) {
                message.append(" ...");
                break;
            }
            message.append(" [id ").append(failure.getId()).append(": ").append(failure.getFailureMessage()).append(']');
        }
        return message.toString();
    }
}
