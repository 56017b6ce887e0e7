// Stand-in of the host platform class kd.bos.mvc.list.QueryBuilderFactory, written from this project's callers.
package kd.bos.mvc.list;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.orm.query.QFilter;

public final class QueryBuilderFactory {

    private QueryBuilderFactory() {
    }

    /**
     * The query of a provider's list: the primary key and the list fields, its filters and order,
     * the page. The returned row type has one property per selected field, typed from the entity.
     */
    public static QueryBuilder createQueryBuilder(ListDataProvider provider, int start, int limit, boolean countOnly) {
        MainEntityType entityType = provider.getEntityType();
        Set<String> fields = new LinkedHashSet<>();
        String pk = entityType.getPrimaryKey() == null ? "id" : entityType.getPrimaryKey().getName();
        fields.add(pk);
        for (ListField field : provider.getListFields()) {
            fields.add(field.getFieldName());
        }
        DynamicObjectType rowType = new DynamicObjectType(entityType.getName());
        for (String field : fields) {
            IDataEntityProperty prop = entityType.getProperties().get(field);
            rowType.registerSimpleProperty(field, prop == null ? Object.class : prop.getPropertyType(), null);
        }
        QueryBuilder builder = new QueryBuilder();
        builder.setEntityType(entityType);
        builder.setReturnEntityType(rowType);
        builder.setSelectFields(String.join(",", fields));
        builder.setFilters(provider.getQFilters().toArray(new QFilter[0]));
        builder.setOrderBys(provider.getOrderByExpr());
        builder.setStart(start);
        builder.setLimit(countOnly ? 0 : limit);
        provider.setQueryBuilder(builder);
        return builder;
    }
}
