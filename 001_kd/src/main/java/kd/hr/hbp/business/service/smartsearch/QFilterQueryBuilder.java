/*
 * Turns an array of ORM QFilter conditions into one Elasticsearch QueryBuilder for a query entity.
 * It copies the filters, and QFilterUtilHR rebuilds like-style conditions from the copies. The
 * rebuilt conditions are put in front of the copies. SmartSearchEsFilterFieldTransfer then
 * converts the combined array to EsFilterField, choosing ES paths from the entity's one-to-many
 * config, and BaseEsStorage builds the final query from that list.
 */
package kd.hr.hbp.business.service.smartsearch;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.QueryEntityType;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.query.es.storage.BaseEsStorage;
import kd.hr.hbp.business.service.query.es.storage.EsFilterField;
import kd.hr.hbp.business.service.query.util.EsFilterFieldTransfer;
import kd.hr.hbp.business.service.query.util.QFilterUtilHR;

import org.elasticsearch.index.query.QueryBuilder;

/**
 * 拼接Es查询条件
 */

public class QFilterQueryBuilder {

    public static QueryBuilder getQueryBuilder(QueryEntityType queryEntityType, QFilter[] qFilters) {
        // Null or empty filters yield null, not a match-all query, so callers must handle a null
        // builder.
        if (qFilters == null || qFilters.length == 0) {
            return null;
        }


        //先克隆qFilter，避免后续转换修改入参
        QFilter[] qFiltersCopy = copyQFilters(qFilters);

        //重建like条件
        Map<Integer, List<QFilter>> unionFiltersMap = new HashMap<>();
        QFilter[] flikeQFilters = QFilterUtilHR.rebuidFlikeQFilterEx(unionFiltersMap, qFiltersCopy,
                Boolean.FALSE, queryEntityType);

        //将重建后的like条件与克隆的过滤条件合并
        QFilter[] newFilters = ArrayUtils.addAll(flikeQFilters, qFiltersCopy);

        EsFilterFieldTransfer esFilterFieldTransfer = new SmartSearchEsFilterFieldTransfer();
        //将QFilter转成EsFilterField列表
        List<EsFilterField> esFilterFields = esFilterFieldTransfer.transferQFilter(queryEntityType, newFilters);
        BaseEsStorage esStorage = new BaseEsStorage();

        return esStorage.buidQueryBuilder(esFilterFields);
    }

    /**
     * 逐个复制QFilter数组中的元素
     * @param filterArray
     * @return
     */
    private static QFilter[] copyQFilters(QFilter[] filterArray) {
        QFilter[] filterArrayCopy = new QFilter[filterArray.length];
        for (int j = 0; j < filterArray.length; j++) {
            // Null slots stay null in the copy, so the copy has the same length and positions as
            // the input.
            if (filterArray[j] != null) {
                filterArrayCopy[j] = filterArray[j].copy();
            }
        }
        return filterArrayCopy;
    }
}
