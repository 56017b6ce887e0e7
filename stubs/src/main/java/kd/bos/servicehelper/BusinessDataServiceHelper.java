// Stand-in of the host platform class kd.bos.servicehelper.BusinessDataServiceHelper, written from this project's callers.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.impl.OrmQuery;
import kd.bos.orm.impl.OrmStore;
import kd.bos.orm.query.QFilter;

/**
 * Loads whole entities from the in-memory database: every property is read, and an aliased field of the select
 * list ("adminorg.name name") is also given under its alias.
 */
public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCacheAccess.type(entity));
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return load(entity, selectProperties, filters, null, -1);
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBy) {
        return load(entity, selectProperties, filters, orderBy, -1);
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> list = OrmStore.get().find(OrmStore.type(entity), filters, orderBy, 0, top);
        DynamicObject[] objs = list.toArray(new DynamicObject[0]);
        OrmQuery.putAliases(OrmStore.type(entity), selectProperties, objs);
        return objs;
    }

    /** One page: pageIndex counts from 0. */
    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBy,
            int pageIndex, int pageSize) {
        List<DynamicObject> list = OrmStore.get().find(OrmStore.type(entity), filters, orderBy,
                pageIndex * pageSize, pageSize);
        DynamicObject[] objs = list.toArray(new DynamicObject[0]);
        OrmQuery.putAliases(OrmStore.type(entity), selectProperties, objs);
        return objs;
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return OrmStore.get().load((EntityType) type, Arrays.asList(pks));
    }

    public static java.util.Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        // No cache is kept here: every call reads the in-memory store again, whereas the host
        // serves repeated loads from its cache.
        java.util.Map<Object, DynamicObject> map = new java.util.LinkedHashMap<>();
        for (DynamicObject obj : load(pks, type)) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }

    public static java.util.Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        java.util.Map<Object, DynamicObject> map = new java.util.LinkedHashMap<>();
        for (DynamicObject obj : load(entity, null, filters)) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }

    public static java.util.Map<Object, DynamicObject> loadFromCache(String entity, String selectProperties,
            QFilter[] filters) {
        return loadFromCache(entity, filters);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return loadSingle(pk, OrmStore.type(entity));
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selectProperties) {
        return loadSingle(pk, OrmStore.type(entity));
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        DynamicObject[] found = load(new Object[] {pk}, type);
        if (found.length == 0) {
            throw new KDBizException("no data of " + type.getName() + " with id " + pk);
        }
        return found[0];
    }

    public static DynamicObject loadSingle(String entity, String selectProperties, QFilter[] filters) {
        DynamicObject[] found = load(entity, selectProperties, filters, null, 1);
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectProperties, QFilter[] filters) {
        return loadSingle(entity, selectProperties, filters);
    }

    /** The entity type named, for the helpers of this package. */
    static final class EntityMetadataCacheAccess {
        static MainEntityType type(String entity) {
            return kd.bos.entity.EntityMetadataCache.getDataEntityType(entity);
        }
    }
}
