// Stand-in of the host platform's ORM storage, written from this project's callers: entities in the in-memory H2 database.
package kd.bos.orm.impl;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.HostDatabase;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;

/**
 * Keeps entities in tables laid out from their definitions: the main table (pk column, one column per
 * field), one table per entry or sub-entry (its pk, the parent's pk column, fseq, fields), the side
 * table &lt;table&gt;_l for multi-language texts (fpkid, fid, flocaleid, columns) and one table per
 * multi-basedata field (fpkid, fid, fbasedataid). An encrypted field also fills the column
 * &lt;column&gt;_enp, which holds the same plain text (see FieldDecrypt). Filters are evaluated on the
 * loaded objects.
 */
public final class OrmStore {
    private static final OrmStore INSTANCE = new OrmStore();
    private final AtomicLong ids = new AtomicLong(1_000_000L);
    private final Set<String> ready = ConcurrentHashMap.newKeySet();

    public static OrmStore get() {
        return INSTANCE;
    }

    public long genLongId() {
        return ids.incrementAndGet();
    }

    public static MainEntityType type(String entity) {
        MainEntityType t = EntityMetadataCache.getDataEntityType(entity);
        return t instanceof QueryEntityType ? ((QueryEntityType) t).getMainEntityType() : t;
    }

    // ---------------------------------------------------------------- schema

    public synchronized void ensureTables(EntityType type) {
        if (!ready.add(type.getName() + "@" + type.getAlias())) {
            return;
        }
        String fk = type.getParent() instanceof EntityType ? pkColumn((EntityType) type.getParent()) : null;
        List<String> cols = new ArrayList<>();
        cols.add(pkColumn(type) + (textKey(type) ? " VARCHAR" : " BIGINT") + " PRIMARY KEY");
        if (fk != null && !fk.equalsIgnoreCase(pkColumn(type))) {
            cols.add(fk + " BIGINT");
        }
        List<String> ml = new ArrayList<>();
        for (IDataEntityProperty p : columns(type)) {
            if (!p.getAlias().equalsIgnoreCase(pkColumn(type)) && (fk == null || !p.getAlias().equalsIgnoreCase(fk))) {
                cols.add(p.getAlias() + " " + sqlType(p));
            }
            if (p.isEncrypt()) {
                cols.add(p.getAlias() + "_enp " + sqlType(p));
            }
            if (p instanceof MuliLangTextProp) {
                ml.add(p.getAlias() + " VARCHAR");
            }
        }
        createOrExtend(type.getAlias(), cols);
        if (!ml.isEmpty()) {
            List<String> side = new ArrayList<>(List.of("fpkid VARCHAR(64) PRIMARY KEY", "fid" + (textKey(type) ? " VARCHAR" : " BIGINT"), "flocaleid VARCHAR(16)"));
            side.addAll(ml);
            createOrExtend(type.getAlias() + "_l", side);
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof MulBasedataProp) {
                EntityType item = (EntityType) ((MulBasedataProp) p).getItemType();
                createOrExtend(item.getAlias(), List.of("fpkid BIGINT PRIMARY KEY", "fid BIGINT", "fbasedataid BIGINT"));
            } else if (p instanceof EntryProp) {
                ensureTables((EntityType) ((EntryProp) p).getItemType());
            }
        }
    }

    private void createOrExtend(String table, List<String> cols) {
        try (Statement st = HostDatabase.connection().createStatement()) {
            st.execute("CREATE TABLE IF NOT EXISTS " + table + " (" + String.join(", ", cols) + ")");
            for (String col : cols) {
                if (!col.contains("PRIMARY KEY")) {
                    st.execute("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + col);
                }
            }
        } catch (SQLException e) {
            throw sqlError(e);
        }
    }

    static KDException sqlError(SQLException e) {
        return new KDException(e, BosErrorCode.sQL, e.getMessage());
    }

    private static String sqlType(IDataEntityProperty p) {
        if (p instanceof BasedataProp && textKeyRef((BasedataProp) p)) {
            return "VARCHAR";
        }
        if (p instanceof BasedataProp || p instanceof LongProp) {
            return "BIGINT";
        }
        if (p instanceof IntegerProp || p instanceof TimeProp) {
            return "INT";
        }
        if (p instanceof DecimalProp) {
            return "DECIMAL(38,10)";
        }
        if (p instanceof BooleanProp) {
            return "CHAR(1)";
        }
        Class<?> t = p.getPropertyType();
        if (t != null && Date.class.isAssignableFrom(t)) {
            return "TIMESTAMP";
        }
        if (t == Long.class) {
            return "BIGINT";
        }
        if (t == Integer.class) {
            return "INT";
        }
        if (t == java.math.BigDecimal.class) {
            return "DECIMAL(38,10)";
        }
        return "VARCHAR";
    }

    /** A reference to an entity whose key is text; a target without a definition counts as a long key. */
    static boolean textKeyRef(BasedataProp p) {
        try {
            return p.getComplexType() instanceof EntityType && textKey((EntityType) p.getComplexType());
        } catch (kd.bos.exception.KDBizException e) {
            return false;
        }
    }

    private static boolean textKey(EntityType type) {
        return type.getPrimaryKey() != null && type.getPrimaryKey().getPropertyType() == String.class;
    }

    static String pkColumn(EntityType type) {
        return type.getPrimaryKey().getAlias();
    }

    /** The properties of a type that are columns of its own table. */
    static List<IDataEntityProperty> columns(EntityType type) {
        List<IDataEntityProperty> list = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (!p.isDbIgnore() && p.getAlias() != null && (p instanceof FieldProp || p instanceof BasedataProp
                    || p instanceof DynamicSimpleProperty)) {
                list.add(p);
            }
        }
        return list;
    }

    // ---------------------------------------------------------------- writing

    public synchronized DynamicObject[] save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            EntityType type = (EntityType) obj.getDataEntityType();
            ensureTables(type);
            Object pk = obj.getPkValue();
            boolean exists = !FieldProp.isBlank(pk) && exists(type, pk);
            if (FieldProp.isBlank(pk)) {
                obj.setPkValue(genLongId());
            }
            if (exists) {
                deleteChildren(type, obj.getPkValue());
                updateRow(type, obj);
            } else {
                insertRow(type, obj, null);
            }
            writeChildren(type, obj);
            accept(obj);
        }
        return objects;
    }

    private static void accept(DynamicObject obj) {
        obj.getDataEntityState().acceptChanges(true);
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                for (DynamicObject row : (DynamicObjectCollection) p.getValue(obj)) {
                    accept(row);
                }
            }
        }
    }

    private boolean exists(EntityType type, Object pk) {
        try (PreparedStatement ps = HostDatabase.prepare("SELECT 1 FROM " + type.getAlias() + " WHERE "
                + pkColumn(type) + " = ?", pk); ResultSet rs = ps.executeQuery()) {
            return rs.next();
        } catch (SQLException e) {
            throw sqlError(e);
        }
    }

    private static Object columnValue(IDataEntityProperty p, DynamicObject obj) {
        if (p instanceof BasedataProp) {
            Object id = obj.getRaw(((BasedataProp) p).getRefIdPropName());
            if (id == null && obj.getRaw(p.getName()) instanceof DynamicObject) {
                id = ((DynamicObject) obj.getRaw(p.getName())).getPkValue();
            }
            return id == null ? 0L : id;
        }
        Object v = p.getValue(obj);
        if (v instanceof OrmLocaleValue) {
            return ((OrmLocaleValue) v).getDefaultItem();
        }
        return HostDatabase.toJdbc(v);
    }

    private void insertRow(EntityType type, DynamicObject obj, Object parentId) {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put(pkColumn(type), obj.getPkValue());
        String fk = type.getParent() instanceof EntityType ? pkColumn((EntityType) type.getParent()) : null;
        if (fk != null) {
            values.put(fk, parentId);
        }
        for (IDataEntityProperty p : columns(type)) {
            values.putIfAbsent(p.getAlias(), columnValue(p, obj));
            if (p.isEncrypt()) {
                values.putIfAbsent(p.getAlias() + "_enp", columnValue(p, obj));
            }
        }
        String sql = "INSERT INTO " + type.getAlias() + " (" + String.join(", ", values.keySet()) + ") VALUES ("
                + String.join(", ", java.util.Collections.nCopies(values.size(), "?")) + ")";
        execute(sql, values.values().toArray());
    }

    private void updateRow(EntityType type, DynamicObject obj) {
        List<String> sets = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        for (IDataEntityProperty p : columns(type)) {
            if (!p.getAlias().equalsIgnoreCase(pkColumn(type))) {
                sets.add(p.getAlias() + " = ?");
                params.add(columnValue(p, obj));
            }
            if (p.isEncrypt()) {
                sets.add(p.getAlias() + "_enp = ?");
                params.add(columnValue(p, obj));
            }
        }
        params.add(obj.getPkValue());
        if (!sets.isEmpty()) {
            execute("UPDATE " + type.getAlias() + " SET " + String.join(", ", sets) + " WHERE " + pkColumn(type)
                    + " = ?", params.toArray());
        }
    }

    static int execute(String sql, Object... params) {
        try (PreparedStatement ps = HostDatabase.prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw sqlError(e);
        }
    }

    /** Multi-language rows, multi-basedata rows and entry rows of one saved object (recursively). */
    private void writeChildren(EntityType type, DynamicObject obj) {
        Object pk = obj.getPkValue();
        List<MuliLangTextProp> ml = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof MuliLangTextProp && !p.isDbIgnore()) {
                ml.add((MuliLangTextProp) p);
            } else if (p instanceof MulBasedataProp) {
                EntityType item = (EntityType) ((MulBasedataProp) p).getItemType();
                for (DynamicObject row : (DynamicObjectCollection) p.getValue(obj)) {
                    if (FieldProp.isBlank(row.getPkValue())) {
                        row.setPkValue(genLongId());
                    }
                    Object id = row.getRaw("fbasedataid_id");
                    execute("INSERT INTO " + item.getAlias() + " (fpkid, fid, fbasedataid) VALUES (?, ?, ?)",
                            row.getPkValue(), pk, id == null ? 0L : id);
                }
            } else if (p instanceof EntryProp) {
                EntityType item = (EntityType) ((EntryProp) p).getItemType();
                int seq = 0;
                for (DynamicObject row : (DynamicObjectCollection) p.getValue(obj)) {
                    seq++;
                    if (FieldProp.isBlank(row.getPkValue())) {
                        row.setPkValue(genLongId());
                    }
                    if (row.containsProperty("seq") && row.getInt("seq") == 0) {
                        row.set("seq", seq);
                    }
                    insertRow(item, row, pk);
                    writeChildren(item, row);
                }
            }
        }
        if (!ml.isEmpty()) {
            Set<String> langs = new HashSet<>();
            for (MuliLangTextProp p : ml) {
                langs.addAll(((OrmLocaleValue) p.getValue(obj)).keySet());
            }
            for (String lang : langs) {
                List<Object> params = new ArrayList<>(List.of(pk + "_" + lang, pk, lang));
                List<String> cols = new ArrayList<>(List.of("fpkid", "fid", "flocaleid"));
                for (MuliLangTextProp p : ml) {
                    cols.add(p.getAlias());
                    params.add(((OrmLocaleValue) p.getValue(obj)).get(lang));
                }
                execute("INSERT INTO " + type.getAlias() + "_l (" + String.join(", ", cols) + ") VALUES ("
                        + String.join(", ", java.util.Collections.nCopies(cols.size(), "?")) + ")", params.toArray());
            }
        }
    }

    /** Removes the side rows and child rows of one object, leaving its own row. */
    private void deleteChildren(EntityType type, Object pk) {
        boolean hasMl = false;
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof MuliLangTextProp && !p.isDbIgnore()) {
                hasMl = true;
            } else if (p instanceof MulBasedataProp) {
                execute("DELETE FROM " + ((EntityType) ((MulBasedataProp) p).getItemType()).getAlias() + " WHERE fid = ?", pk);
            } else if (p instanceof EntryProp) {
                EntityType item = (EntityType) ((EntryProp) p).getItemType();
                for (Object childPk : selectIds(item, pkColumn(type), pk)) {
                    deleteChildren(item, childPk);
                }
                execute("DELETE FROM " + item.getAlias() + " WHERE " + pkColumn(type) + " = ?", pk);
            }
        }
        if (hasMl) {
            execute("DELETE FROM " + type.getAlias() + "_l WHERE fid = ?", pk);
        }
    }

    private List<Object> selectIds(EntityType type, String column, Object value) {
        List<Object> list = new ArrayList<>();
        String where = column == null ? "" : " WHERE " + column + " = ?";
        Object[] params = column == null ? new Object[0] : new Object[] {value};
        try (PreparedStatement ps = HostDatabase.prepare("SELECT " + pkColumn(type) + " FROM " + type.getAlias()
                + where + " ORDER BY " + pkColumn(type), params); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                list.add(rs.getObject(1));
            }
        } catch (SQLException e) {
            throw sqlError(e);
        }
        return list;
    }

    public synchronized int delete(MainEntityType type, Collection<?> pks) {
        ensureTables(type);
        int count = 0;
        for (Object pk : pks) {
            deleteChildren(type, pk);
            count += execute("DELETE FROM " + type.getAlias() + " WHERE " + pkColumn(type) + " = ?", pk);
        }
        return count;
    }

    // ---------------------------------------------------------------- reading

    /** The objects with these keys, in the order of the keys; keys not found are left out. */
    public synchronized DynamicObject[] load(EntityType type, Collection<?> pks) {
        ensureTables(type);
        Map<Object, List<DynamicObject>> rows = loadRows(type, pkColumn(type), new ArrayList<>(pks));
        List<DynamicObject> list = new ArrayList<>();
        for (Object pk : pks) {
            List<DynamicObject> found = rows.get(key(pk));
            if (found != null) {
                list.add(found.get(0));
            }
        }
        return list.toArray(new DynamicObject[0]);
    }

    public DynamicObject loadReference(String entity, Object id) {
        DynamicObject[] found = load(type(entity), List.of(id));
        return found.length == 0 ? null : found[0];
    }

    private static Object key(Object v) {
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof String && ((String) v).matches("-?\\d{1,18}")) {
            return Long.parseLong((String) v);
        }
        return v;
    }

    /** Rows of a type whose column is one of the values, grouped by that column's value. */
    private Map<Object, List<DynamicObject>> loadRows(EntityType type, String column, List<Object> values) {
        Map<Object, List<DynamicObject>> grouped = new LinkedHashMap<>();
        if (values.isEmpty()) {
            return grouped;
        }
        Map<Object, DynamicObject> byPk = new LinkedHashMap<>();
        String order = type.getProperties().containsKey("seq") ? "fseq, " + pkColumn(type) : pkColumn(type);
        for (int from = 0; from < values.size(); from += 500) {
            List<Object> part = values.subList(from, Math.min(values.size(), from + 500));
            String sql = "SELECT * FROM " + type.getAlias() + " WHERE " + column + " IN ("
                    + String.join(", ", java.util.Collections.nCopies(part.size(), "?")) + ") ORDER BY " + order;
            try (PreparedStatement ps = HostDatabase.prepare(sql, part.stream().map(OrmStore::key).toArray());
                    ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    DynamicObject obj = new DynamicObject(type);
                    for (IDataEntityProperty p : columns(type)) {
                        Object v = rs.getObject(p.getAlias());
                        if (p instanceof MuliLangTextProp) {
                            OrmLocaleValue lv = new OrmLocaleValue();
                            if (v != null) {
                                lv.put(OrmLocaleValue.DEFAULT_LANG, v.toString());
                            }
                            obj.putRaw(p.getName(), lv);
                        } else if (p instanceof BasedataProp) {
                            Object id = v == null || Long.valueOf(0L).equals(key(v)) ? null : key(v);
                            obj.putRaw(((BasedataProp) p).getRefIdPropName(), id);
                        } else {
                            ((DynamicProperty) p).setValueFast(obj, v);
                        }
                    }
                    byPk.put(key(obj.getPkValue()), obj);
                    grouped.computeIfAbsent(key(rs.getObject(column)), k -> new ArrayList<>()).add(obj);
                }
            } catch (SQLException e) {
                throw sqlError(e);
            }
        }
        loadChildren(type, byPk);
        for (DynamicObject obj : byPk.values()) {
            obj.getDataEntityState().acceptChanges(true);
        }
        return grouped;
    }

    private void loadChildren(EntityType type, Map<Object, DynamicObject> byPk) {
        List<Object> pks = new ArrayList<>(byPk.keySet());
        if (pks.isEmpty()) {
            return;
        }
        boolean hasMl = false;
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof MuliLangTextProp && !p.isDbIgnore()) {
                hasMl = true;
            } else if (p instanceof MulBasedataProp) {
                EntityType item = (EntityType) ((MulBasedataProp) p).getItemType();
                for (Map<String, Object> r : selectRows("SELECT fpkid, fid, fbasedataid FROM " + item.getAlias()
                        + " WHERE fid IN (" + marks(pks.size()) + ") ORDER BY fpkid", pks)) {
                    DynamicObject owner = byPk.get(key(r.get("fid")));
                    DynamicObject row = new DynamicObject(item);
                    row.setPkValue(r.get("fpkid"));
                    row.putRaw("fbasedataid_id", key(r.get("fbasedataid")));
                    ((DynamicObjectCollection) p.getValue(owner)).add(row);
                    row.getDataEntityState().acceptChanges(true);
                }
            } else if (p instanceof EntryProp) {
                EntityType item = (EntityType) ((EntryProp) p).getItemType();
                Map<Object, List<DynamicObject>> rows = loadRows(item, pkColumn(type), pks);
                for (Map.Entry<Object, List<DynamicObject>> e : rows.entrySet()) {
                    DynamicObjectCollection c = (DynamicObjectCollection) p.getValue(byPk.get(e.getKey()));
                    c.addAll(e.getValue());
                }
            }
        }
        if (hasMl) {
            for (Map<String, Object> r : selectRows("SELECT * FROM " + type.getAlias() + "_l WHERE fid IN ("
                    + marks(pks.size()) + ")", pks)) {
                DynamicObject owner = byPk.get(key(r.get("fid")));
                String lang = String.valueOf(r.get("flocaleid"));
                for (IDataEntityProperty p : type.getProperties()) {
                    if (p instanceof MuliLangTextProp && !p.isDbIgnore()) {
                        Object text = r.get(p.getAlias().toLowerCase());
                        OrmLocaleValue lv = (OrmLocaleValue) p.getValue(owner);
                        if (text != null) {
                            lv.put(lang, text.toString());
                        }
                    }
                }
            }
        }
    }

    private static String marks(int n) {
        return String.join(", ", java.util.Collections.nCopies(n, "?"));
    }

    static List<Map<String, Object>> selectRows(String sql, List<Object> params) {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (PreparedStatement ps = HostDatabase.prepare(sql, params.stream().map(OrmStore::key).toArray());
                ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                rows.add(row);
            }
        } catch (SQLException e) {
            throw sqlError(e);
        }
        return rows;
    }

    /** The objects of an entity that match every filter, ordered, from start, at most limit (limit < 0: all). */
    public synchronized List<DynamicObject> find(MainEntityType type, QFilter[] filters, String orderBy, int start, int limit) {
        // Each call reads and loads every stored object of the entity and only then applies the
        // filters, order and limit in memory, unlike the platform, which puts these into the SQL
        // it sends to the database.
        ensureTables(type);
        List<Object> pks = selectIds(type, null, null);
        List<DynamicObject> all = List.of(load(type, pks));
        List<DynamicObject> hits = new ArrayList<>();
        for (DynamicObject obj : all) {
            if (QFilterEvaluator.matches(filters, path -> QFilterEvaluator.resolve(obj, normalize(type, path)))) {
                hits.add(obj);
            }
        }
        sort(hits, orderBy, (obj, path) -> first(QFilterEvaluator.resolve(obj, normalize(type, path))));
        return slice(hits, start, limit);
    }

    static <T> List<T> slice(List<T> list, int start, int limit) {
        int from = Math.min(Math.max(start, 0), list.size());
        int to = limit < 0 ? list.size() : Math.min(list.size(), from + limit);
        return new ArrayList<>(list.subList(from, to));
    }

    static Object first(List<Object> values) {
        return values.isEmpty() ? null : values.get(0);
    }

    static <T> void sort(List<T> rows, String orderBy, java.util.function.BiFunction<T, String, Object> value) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<T> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<T> c = (a, b) -> QFilterEvaluator.compare(value.apply(a, words[0]), value.apply(b, words[0]));
            c = desc ? c.reversed() : c;
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        if (cmp != null) {
            rows.sort(cmp);
        }
    }

    /** A bare field name of an entry ("qty") becomes its path ("entryentity.qty"). */
    static String normalize(EntityType type, String path) {
        String p = path.trim();
        if (p.startsWith(type.getName() + ".") && !type.getProperties().containsKey(type.getName())) {
            p = p.substring(type.getName().length() + 1); // a query entity names its main entity's fields so
        }
        String head = p.contains(".") ? p.substring(0, p.indexOf('.')) : p;
        if (type.getProperties().containsKey(head) || type.getProperties().containsKey(p)) {
            return p;
        }
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof EntryProp) {
                EntityType item = (EntityType) ((EntryProp) prop).getItemType();
                String inner = normalize(item, p);
                if (item.getProperties().containsKey(inner.contains(".") ? inner.substring(0, inner.indexOf('.')) : inner)) {
                    return prop.getName() + "." + inner;
                }
            }
        }
        return p;
    }

    public synchronized long count(MainEntityType type, QFilter[] filters) {
        return find(type, filters, null, 0, -1).size();
    }

    /** For callers that need a value read on a row: a resolver of paths on an object. */
    public static Function<String, List<Object>> resolver(DynamicObject obj) {
        EntityType type = (EntityType) obj.getDataEntityType();
        return path -> QFilterEvaluator.resolve(obj, normalize(type, path));
    }

    static Set<String> entryNames(EntityType type) {
        Set<String> set = new HashSet<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                set.add(p.getName());
            }
        }
        return set;
    }

    static DynamicObjectType plainType(String name) {
        return new DynamicObjectType(name);
    }
}
