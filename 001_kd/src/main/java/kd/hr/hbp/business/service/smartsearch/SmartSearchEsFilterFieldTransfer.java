/*
 * Overrides the ES path choice for filter fields. A dotted property whose first segment is a
 * one-to-many alias in the entity's smart-search config maps to that segment; for example,
 * edu.school gives edu when edu is such an alias. Undotted names and other prefixes get null.
 */
package kd.hr.hbp.business.service.smartsearch;

import java.util.Set;

import kd.bos.entity.QueryEntityType;
import kd.hr.hbp.business.service.query.util.EsFilterFieldTransfer;

public class SmartSearchEsFilterFieldTransfer extends EsFilterFieldTransfer {

    @Override
    protected String getEsPath(QueryEntityType queryEntityType, String fullPropertyName) {
        String[] split = fullPropertyName.split("\\.");
        if (split.length < 2) {
            return null;
        }
        Set<String> oneToManyEntity = SmartSearchConfigService.getOneToManyEntity(queryEntityType.getName());
        if (oneToManyEntity.contains(split[0])) {
            return split[0];
        }
        return null;
    }
}
