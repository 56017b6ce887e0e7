/*
 * Uses the sub-entity name resolved against the query entity as a filter field's ES path; for a
 * main-entity field this is null.
 */
package kd.hr.hbp.business.service.query.util;

import kd.bos.entity.QueryEntityType;

/**
 * @descripion 传入queryentity时，重写 getEsPath
 */
public class QueryEsFilterFieldTransfer extends EsFilterFieldTransfer {
    @Override
    protected String getEsPath(QueryEntityType queryEntityType, String fullPropertyName) {
        return QFilterUtilHR.getSubEntityName(fullPropertyName, queryEntityType);
    }
}
