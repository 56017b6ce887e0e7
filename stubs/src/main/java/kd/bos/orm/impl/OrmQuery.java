// Stand-in of the host platform's ORM query, written from this project's callers: flat rows of selected fields.
package kd.bos.orm.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

/**
 * The rows of a query: "id, name, org.name, entryentity.qty as q". When a field is in an entry there is
 * one row per entry row (an object without rows gives one row with nulls), and the filters are checked
 * again against each entry row. Basedata fields give the referenced id, multi-language texts the text
 * of the current language.
 */
public final class OrmQuery {
    public final String[] names;
    public final Class<?>[] types;
    public final List<Object[]> rows = new ArrayList<>();

    public OrmQuery(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = OrmStore.type(entity);
        List<String> paths = new ArrayList<>();
        List<String> aliases = new ArrayList<>();
        String fields = selectFields == null || selectFields.trim().isEmpty() || "*".equals(selectFields.trim())
                ? "id" : selectFields;
        for (String f : fields.split(",")) {
            String[] parts = parts(f);
            if (parts[0].isEmpty()) {
                continue;
            }
            paths.add(OrmStore.normalize(type, parts[0]));
            aliases.add(parts.length > 1 ? parts[parts.length - 1] : parts[0]);
        }
        names = aliases.toArray(new String[0]);
        types = new Class<?>[names.length];
        String entry = null;
        for (String p : paths) {
            String head = p.contains(".") ? p.substring(0, p.indexOf('.')) : p;
            if (type.getProperties().get(head) instanceof EntryProp) {
                entry = head;
                break;
            }
        }
        for (int i = 0; i < paths.size(); i++) {
            types[i] = javaType(type, paths.get(i));
        }
        List<Object[]> all = new ArrayList<>();
        java.util.Map<Object[], java.util.function.Function<String, List<Object>>> sources = new java.util.IdentityHashMap<>();
        for (DynamicObject obj : OrmStore.get().find(type, filters, null, 0, -1)) {
            List<DynamicObject> entryRows = new ArrayList<>();
            if (entry != null) {
                entryRows.addAll(obj.getDynamicObjectCollection(entry));
            }
            if (entryRows.isEmpty()) {
                entryRows.add(null);
            }
            String prefix = entry == null ? null : entry + ".";
            for (DynamicObject row : entryRows) {
                java.util.function.Function<String, List<Object>> resolver = path -> {
                    String p = OrmStore.normalize(type, path);
                    if (prefix != null && p.startsWith(prefix)) {
                        return row == null ? java.util.Collections.singletonList(null)
                                : QFilterEvaluator.resolve(row, p.substring(prefix.length()));
                    }
                    return QFilterEvaluator.resolve(obj, p);
                };
                if (entry != null && !QFilterEvaluator.matches(filters, resolver)) {
                    continue;
                }
                Object[] values = new Object[names.length];
                for (int i = 0; i < paths.size(); i++) {
                    values[i] = plain(OrmStore.first(resolver.apply(paths.get(i))));
                }
                all.add(values);
                sources.put(values, resolver);
            }
        }
        OrmStore.sort(all, orderBy, (r, field) -> {
            int i = indexOf(field, paths, aliases);
            return i >= 0 ? r[i] : plain(OrmStore.first(sources.get(r).apply(field))); // ordered by a field not selected
        });
        rows.addAll(OrmStore.slice(all, 0, top <= 0 ? -1 : top));
    }

    /** One field of a select list: "path", "path alias" or "path as alias". */
    private static String[] parts(String field) {
        return field.trim().split("(?i)\\s+as\\s+|\\s+");
    }

    /**
     * Gives each object the value of every aliased field of the select list under its alias, as a query row
     * holds it: "adminorg.id adminorgid" adds adminorgid, "adminorg.name name" sets name.
     */
    public static void putAliases(EntityType type, String selectFields, DynamicObject[] objs) {
        for (String f : selectFields == null ? new String[0] : selectFields.split(",")) {
            String[] parts = parts(f);
            if (parts.length < 2) {
                continue;
            }
            String path = OrmStore.normalize(type, parts[0]);
            String alias = parts[parts.length - 1];
            for (DynamicObject obj : objs) {
                Object v = plain(OrmStore.first(QFilterEvaluator.resolve(obj, path)));
                if (obj.containsProperty(alias)) {
                    obj.set(alias, v);
                } else {
                    obj.putRaw(alias, v);
                }
            }
        }
    }

    private static int indexOf(String field, List<String> paths, List<String> aliases) {
        int i = aliases.indexOf(field);
        return i >= 0 ? i : paths.indexOf(field);
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        return v;
    }

    private static Class<?> javaType(EntityType type, String path) {
        IDataEntityProperty p = type.getProperties().get(path);
        int dot = path.indexOf('.');
        if (p == null && dot > 0) {
            IDataEntityProperty head = type.getProperties().get(path.substring(0, dot));
            EntityType next = null;
            if (head instanceof BasedataProp && ((BasedataProp) head).getComplexType() instanceof EntityType) {
                next = (EntityType) ((BasedataProp) head).getComplexType();
            } else if (head instanceof EntryProp) {
                next = (EntityType) ((EntryProp) head).getItemType();
            }
            return next == null ? Object.class : javaType(next, path.substring(dot + 1));
        }
        if (p instanceof BasedataProp) {
            return OrmStore.textKeyRef((BasedataProp) p) ? String.class : Long.class;
        }
        if (p == null || p.getPropertyType() == ILocaleString.class) {
            return String.class;
        }
        return p.getPropertyType();
    }

    public DynamicObjectCollection toCollection() {
        DynamicObjectType t = new DynamicObjectType("queryresult");
        for (int i = 0; i < names.length; i++) {
            if (!t.getProperties().containsKey(names[i])) {
                t.addProperty(new DynamicSimpleProperty(names[i], types[i], null));
            }
        }
        DynamicObjectCollection c = new DynamicObjectCollection(t, null);
        for (Object[] r : rows) {
            DynamicObject obj = new DynamicObject(t);
            for (int i = 0; i < names.length; i++) {
                obj.putRaw(names[i], r[i]);
            }
            c.add(obj);
        }
        return c;
    }

    public DataSet toDataSet(String algoKey) {
        DataType[] dataTypes = new DataType[names.length];
        for (int i = 0; i < names.length; i++) {
            dataTypes[i] = dataType(types[i]);
        }
        DataSetBuilder b = Algo.create(algoKey).createDataSetBuilder(RowMetaFactory.createRowMeta(names, dataTypes));
        for (Object[] r : rows) {
            b.append(r.clone());
        }
        return b.build();
    }

    /** The row meta of the selected fields ("path [as alias]"), typed as a query over them returns them. */
    public static RowMeta rowMeta(String entity, String selectFields) {
        MainEntityType type = OrmStore.type(entity);
        String[] fields = selectFields.split(",");
        String[] names = new String[fields.length];
        DataType[] types = new DataType[fields.length];
        for (int i = 0; i < fields.length; i++) {
            String[] parts = parts(fields[i]);
            names[i] = parts[parts.length - 1];
            types[i] = dataType(javaType(type, OrmStore.normalize(type, parts[0])));
        }
        return RowMetaFactory.createRowMeta(names, types);
    }

    public static DataType dataType(Class<?> c) {
        if (c == Long.class) {
            return DataType.LongType;
        }
        if (c == Integer.class) {
            return DataType.IntegerType;
        }
        if (c == BigDecimal.class) {
            return DataType.BigDecimalType;
        }
        if (c == Boolean.class) {
            return DataType.BooleanType;
        }
        if (c != null && Date.class.isAssignableFrom(c)) {
            return DataType.TimestampType;
        }
        return DataType.StringType;
    }
}
