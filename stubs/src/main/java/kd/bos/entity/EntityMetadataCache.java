// Stand-in of the host platform class kd.bos.entity.EntityMetadataCache, written from this project's callers.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.mulentities.QSConditionRow;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.entity.mulentities.QuerySourceJoinRelation;
import kd.bos.entity.mulentities.expr.QSIdentifierExpr;
import kd.bos.entity.property.*;
import kd.bos.exception.KDBizException;

/**
 * Builds entity types from one definition file per entity on the class path, metadata/&lt;number&gt;.json.
 * <pre>
 * {
 *   "number": "hrcs_demo",            entity number (= file name)
 *   "kind": "bill",                   bill | basedata | base | query | entity (default entity)
 *   "name": "Demo",                   display name
 *   "parent": "bd_basetpl",           optional: inherit fields and operations of that definition
 *   "table": "t_hrcs_demo",           main table (default "t_" + number)
 *   "dbRoute": "hr",  "app": "hrcs",  "mainOrg": "org",
 *   "entityTypeId": "hrcs_demo", "appId": "hrcs", "bizAppNumber": "hrcs",   read by FormMetadataCache (form config)
 *   "nameProperty": "name", "numberProperty": "number", "billNo": "billno", "billStatus": "billstatus",
 *   "permission": {"controlFunction": true, "anonymousUserControl": false},
 *   "fields": [
 *     {"name": "number", "type": "text", "column": "fnumber", "mustInput": true, "maxLength": 50,
 *      "default": "x", "displayName": "Number", "encrypt": false},
 *     {"name": "status", "type": "combo", "items": [{"value": "A", "name": "Draft"}]},
 *     {"name": "org", "type": "basedata", "baseEntity": "bos_org", "displayProp": "name"},
 *     {"name": "users", "type": "mulbasedata", "baseEntity": "bos_user", "table": "t_demo_users"},
 *     {"name": "entryentity", "type": "entry", "table": "t_demo_entry",
 *      "fields": [ ... , {"name": "subentry", "type": "subentry", "fields": [ ... ]}]}
 *   ],
 *   "operations": [
 *     {"key": "save", "type": "save", "plugins": ["a.b.SaveOp"], "validators": ["a.b.MyValidator"]}
 *   ],
 *   "main": "hrcs_demo",              query only: main entity
 *   "joins": [{"alias": "o", "entity": "bos_org", "joinType": "LeftJoin",
 *              "conditions": [{"left": "org", "compareOp": "=", "right": "o.id"}]}]   query only
 * }
 * </pre>
 * Field types: pk, text (varchar), largetext, muliLangText, long, bigint, integer, decimal, boolean,
 * date, datetime, time, createdate, modifydate, combo, mulcombo, basedata, mainorg, creater, modifier,
 * parent (parent basedata), refbill, itemclass, itemclasstype, flex, adminDivision, picture,
 * mulbasedata, attachment (mulbasedata of bd_attachment), entry, subentry.
 * A field {"name": "id", "type": "pk", "dataType": "text"} makes the key a text (the entity's number, say).
 * Every type gets the primary key "id" (column fid; entries fentryid with "seq"/fseq and the parent's
 * key column, sub-entries fdetailid). Column names default to "f" + field name; multi-language texts
 * also go to the side table &lt;table&gt;_l, multi-basedata rows to their own table (default
 * &lt;table&gt;_&lt;field&gt;: fpkid, fid, fbasedataid).
 */
public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Map<String, JSONObject> DEFINITIONS = new ConcurrentHashMap<>();

    /**
     * The lookup is double-checked under a monitor rather than done with computeIfAbsent, because
     * build calls back into this method for a query's main entity; Java monitors are reentrant,
     * while a recursive computeIfAbsent on the same ConcurrentHashMap is not allowed.
     */
    public static MainEntityType getDataEntityType(String number) {
        MainEntityType type = TYPES.get(number);
        if (type == null) {
            synchronized (TYPES) {
                type = TYPES.get(number);
                if (type == null) {
                    type = build(number);
                    TYPES.put(number, type);
                }
            }
        }
        return type;
    }

    /** The whole type: the properties asked for are all there. */
    public static MainEntityType getSubDataEntityType(String number, Collection<String> properties) {
        return getDataEntityType(number);
    }

    public static PermissionControlType getPermissionControlType(String number) {
        JSONObject perm = definition(number).getJSONObject("permission");
        PermissionControlType pct = new PermissionControlType();
        // Without a "permission" object the defaults of PermissionControlType stay, and a missing
        // flag inside it reads as false.
        if (perm != null) {
            pct.setControlFunction(perm.getBooleanValue("controlFunction"));
            pct.setAnonymousUserControl(perm.getBooleanValue("anonymousUserControl"));
        }
        return pct;
    }

    /** The operation opKey of the entity (key, type, plugins, validators, other keys given); null if none. */
    public static Map<String, Object> getDataEntityOperate(String number, String opKey) {
        return operations(number).get(opKey);
    }

    public static Map<String, Map<String, Object>> operations(String number) {
        JSONObject def = definition(number);
        Map<String, Map<String, Object>> ops = new LinkedHashMap<>();
        JSONArray list = def.getJSONArray("operations");
        if (list != null) {
            for (Object o : list) {
                JSONObject src = (JSONObject) o;
                Map<String, Object> op = new LinkedHashMap<>(src);
                // The type falls back to the key, so {"key": "save"} gets type "save"; plugins and
                // validators are always lists, empty when absent, with each element turned into a
                // string.
                op.putIfAbsent("type", src.getString("key"));
                op.put("plugins", stringList(src.getJSONArray("plugins")));
                op.put("validators", stringList(src.getJSONArray("validators")));
                // A later operation with the same key replaces the earlier one but keeps its place
                // in the LinkedHashMap.
                ops.put(src.getString("key"), op);
            }
        }
        return ops;
    }

    private static List<String> stringList(JSONArray a) {
        List<String> list = new ArrayList<>();
        if (a != null) {
            for (Object o : a) {
                list.add(String.valueOf(o));
            }
        }
        return list;
    }

    /** Forgets every type built so far (tests that write definitions at run time). */
    public static void clear() {
        TYPES.clear();
        DEFINITIONS.clear();
    }

    /** The definition with its parents merged in: parent fields and operations first, own ones override. */
    public static JSONObject definition(String number) {
        JSONObject def = DEFINITIONS.get(number);
        if (def != null) {
            return def;
        }
        JSONObject own = read(number);
        String parent = own.getString("parent");
        if (parent != null && !parent.isEmpty()) {
            JSONObject merged = new JSONObject(true);
            JSONObject base = definition(parent);
            merged.putAll(base);
            merged.putAll(own);
            // Base entries keep their order, own entries replace them in place and new ones are
            // appended: base fields [number, name] and own [name, status] give [number, own name,
            // status].
            merged.put("fields", mergeByKey(base.getJSONArray("fields"), own.getJSONArray("fields"), "name"));
            merged.put("operations", mergeByKey(base.getJSONArray("operations"), own.getJSONArray("operations"), "key"));
            own = merged;
        }
        // Without this the merged result could carry the parent's number, taken over by
        // putAll(base) when the own file omits "number".
        own.put("number", number);
        DEFINITIONS.put(number, own);
        return own;
    }

    private static JSONArray mergeByKey(JSONArray base, JSONArray own, String key) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (JSONArray a : new JSONArray[] {base, own}) {
            if (a != null) {
                for (Object o : a) {
                    map.put(((JSONObject) o).getString(key), o);
                }
            }
        }
        return new JSONArray(new ArrayList<>(map.values()));
    }

    private static JSONObject read(String number) {
        String path = "metadata/" + number + ".json";
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) {
            cl = EntityMetadataCache.class.getClassLoader();
        }
        try (InputStream in = cl.getResourceAsStream(path)) {
            if (in == null) {
                throw new KDBizException("no entity definition " + path + " on the class path");
            }
            // OrderedField keeps the file's key order, so fields and operations are built in the
            // order they are written.
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new KDBizException("cannot read " + path + ": " + e.getMessage());
        }
    }

    private static MainEntityType build(String number) {
        JSONObject def = definition(number);
        // An unknown kind falls to the default branch and builds a plain MainEntityType, as
        // "entity" does.
        String kind = def.getString("kind") == null ? "entity" : def.getString("kind");
        MainEntityType type;
        switch (kind) {
            case "bill":
                BillEntityType bill = new BillEntityType(number);
                if (def.containsKey("billNo")) {
                    bill.setBillNo(def.getString("billNo"));
                }
                if (def.containsKey("billStatus")) {
                    bill.setBillStatus(def.getString("billStatus"));
                }
                type = bill;
                break;
            case "basedata":
            case "base":
                BasedataEntityType bd = new BasedataEntityType(number);
                if (def.containsKey("nameProperty")) {
                    bd.setNameProperty(def.getString("nameProperty"));
                }
                if (def.containsKey("numberProperty")) {
                    bd.setNumberProperty(def.getString("numberProperty"));
                }
                type = bd;
                break;
            case "query":
                type = new QueryEntityType(number);
                break;
            default:
                type = new MainEntityType(number);
        }
        type.setDefinition(def);
        type.setDisplayName(new LocaleString(def.getString("name") == null ? number : def.getString("name")));
        type.setDBRouteKey(def.getString("dbRoute") == null ? "sys" : def.getString("dbRoute"));
        // A query type returns before alias, key and fields are set, because buildQuery takes
        // alias, route, properties and key from the main entity, overriding the route set just
        // above.
        if (type instanceof QueryEntityType) {
            buildQuery((QueryEntityType) type, def);
            return type;
        }
        type.setAlias(def.getString("table") == null ? "t_" + number : def.getString("table"));
        addPrimaryKey(type, "fid");
        addFields(type, def.getJSONArray("fields"));
        return type;
    }

    private static void buildQuery(QueryEntityType type, JSONObject def) {
        MainEntityType main = getDataEntityType(def.getString("main"));
        type.setMainEntityType(main);
        type.setAlias(main.getAlias());
        type.setDBRouteKey(main.getDBRouteKey());
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : main.getProperties()) {
            type.getProperties().add(p);
        }
        type.setPrimaryKey(main.getPrimaryKey());
        JSONArray joins = def.getJSONArray("joins");
        if (joins != null) {
            for (Object o : joins) {
                JSONObject j = (JSONObject) o;
                QuerySourceJoinRelation rel = new QuerySourceJoinRelation();
                rel.setId(j.getString("alias"));
                // entityNumber: alias of the side already in the query; relEntityNumber: alias of the joined entity
                rel.setEntityNumber(j.getString("relEntity") == null ? main.getName() : j.getString("relEntity"));
                rel.setRelEntityAlias(j.getString("alias"));
                rel.setRelEntityNumber(j.getString("alias"));
                if (j.containsKey("joinType")) {
                    rel.setJoinType(j.getString("joinType"));
                }
                JSONArray conds = j.getJSONArray("conditions");
                if (conds != null) {
                    for (Object c : conds) {
                        JSONObject cj = (JSONObject) c;
                        QSConditionRow row = new QSConditionRow();
                        row.setLeftItem(new QSIdentifierExpr(cj.getString("left")));
                        row.setRightItem(new QSIdentifierExpr(cj.getString("right")));
                        row.setCompareOp(cj.getString("compareOp") == null ? "=" : cj.getString("compareOp"));
                        row.setLogicOp(cj.getString("logicOp") == null ? "AND" : cj.getString("logicOp"));
                        rel.getCondition().add(row);
                    }
                }
                type.getJoinRelations().add(rel);
                type.getJoinEntitys().add(new kd.bos.entity.list.JoinEntity(j.getString("entity"), j.getString("alias")));
            }
        }
        JSONArray fields = def.getJSONArray("selectFields");
        if (fields != null) {
            for (Object o : fields) {
                QuerySelectField f = new QuerySelectField();
                // A select field may be written as a bare string or as an object with an "alias".
                f.setAlias(o instanceof JSONObject ? ((JSONObject) o).getString("alias") : o.toString());
                type.getSelectFields().add(f);
            }
        }
    }

    private static void addPrimaryKey(EntityType type, String column) {
        PKFieldProp pk = new PKFieldProp();
        pk.setName("id");
        pk.setAlias(column);
        pk.setDefaultValue(0L);
        type.addProperty(pk);
    }

    private static void addFields(EntityType type, JSONArray fields) {
        if (fields == null) {
            return;
        }
        for (Object o : fields) {
            JSONObject f = (JSONObject) o;
            String ftype = f.getString("type") == null ? "text" : f.getString("type");
            if ("pk".equals(ftype)) {
                // The key added by addPrimaryKey already exists, so a "pk" field only changes its
                // column and, for dataType "text", makes it a String with default "" instead of
                // 0L.
                DynamicProperty pk = (DynamicProperty) type.getPrimaryKey();
                if (f.containsKey("column")) {
                    pk.setAlias(f.getString("column"));
                }
                if ("text".equals(f.getString("dataType"))) {
                    pk.setPropertyType(String.class);
                    pk.setDefaultValue("");
                }
                continue;
            }
            DynamicProperty p = newProperty(type, f, ftype);
            p.setName(f.getString("name"));
            if (p.getAlias() == null) {
                p.setAlias(f.getString("column") == null ? "f" + f.getString("name") : f.getString("column"));
            }
            p.setDisplayName(new LocaleString(f.getString("displayName") == null ? f.getString("name")
                    : f.getString("displayName")));
            p.setEncrypt(f.getBooleanValue("encrypt"));
            if (p instanceof FieldProp) {
                FieldProp fp = (FieldProp) p;
                fp.setMustInput(f.getBooleanValue("mustInput"));
                fp.setMaxLength(f.getIntValue("maxLength"));
                if (f.containsKey("default")) {
                    fp.setDefValue(f.get("default"));
                    fp.setDefaultValue(DynamicProperty.convertTo(fp.getPropertyType(), f.get("default")));
                }
            }
            type.addProperty(p);
            // A basedata field gets a second property, its reference id, added right after it.
            if (p instanceof BasedataProp) {
                BasedataProp bp = (BasedataProp) p;
                bp.setMustInput(f.getBooleanValue("mustInput"));
                DynamicProperty refId = (DynamicProperty) bp.createRefIdProp();
                type.addProperty(refId);
            }
        }
    }

    private static DynamicProperty newProperty(EntityType owner, JSONObject f, String ftype) {
        // Types match case-insensitively; varchar, int, amount and checkbox are accepted as
        // aliases.
        switch (ftype.toLowerCase()) {
            case "text":
            case "varchar":
                return new VarcharProp();
            case "largetext":
                return new LargeTextProp();
            case "mulilangtext":
            case "multilangtext":
                return new MuliLangTextProp();
            case "long":
                return new LongProp();
            case "bigint":
                return new BigIntProp();
            case "integer":
            case "int":
                return new IntegerProp();
            case "decimal":
            case "amount":
                DecimalProp d = new DecimalProp();
                if (f.containsKey("scale")) {
                    d.setScale(f.getIntValue("scale"));
                }
                return d;
            case "boolean":
            case "checkbox":
                return new BooleanProp();
            case "date":
                return regionType(new DateProp(), 1);
            case "datetime":
                return new DateTimeProp();
            case "time":
                return new TimeProp();
            case "createdate":
                return new CreateDateProp();
            case "modifydate":
                return new ModifyDateProp();
            case "combo":
                return combo(new ComboProp(), f);
            case "mulcombo":
                return combo(new MulComboProp(), f);
            case "itemclasstype":
                return combo(new ItemClassTypeProp(), f);
            case "picture":
                return new PictureProp();
            case "admindivision":
                return new AdminDivisionProp();
            case "basedata":
                return basedata(new BasedataProp(), f, null);
            case "mainorg":
                return basedata(new MainOrgProp(), f, "bos_org");
            case "creater":
                return basedata(new CreaterProp(), f, "bos_user");
            case "modifier":
                return basedata(new ModifierProp(), f, "bos_user");
            case "parent":
                return basedata(new ParentBasedataProp(), f, owner.getName());
            case "refbill":
                return basedata(new RefBillProp(), f, null);
            case "flex":
                return basedata(new FlexProp(), f, null);
            case "itemclass":
                ItemClassProp ic = (ItemClassProp) basedata(new ItemClassProp(), f, null);
                ic.setTypePropName(f.getString("typeProp"));
                return ic;
            case "mulbasedata":
                return mulBasedata(new MulBasedataProp(), owner, f, f.getString("baseEntity"));
            case "attachment":
                return mulBasedata(new AttachmentProp(), owner, f, "bd_attachment");
            case "entry":
                return entry(new EntryProp(), new EntryType(f.getString("name")), owner, f, "fentryid");
            case "subentry":
                return entry(new SubEntryProp(), new SubEntryType(f.getString("name")), owner, f, "fdetailid");
            default:
                throw new KDBizException("unknown field type " + ftype + " of " + f.getString("name"));
        }
    }

    private static DynamicProperty regionType(DateTimeProp p, int regionType) {
        p.setRegionType(regionType);
        return p;
    }

    private static DynamicProperty combo(ComboProp p, JSONObject f) {
        JSONArray items = f.getJSONArray("items");
        if (items != null) {
            for (Object o : items) {
                JSONObject item = (JSONObject) o;
                p.getComboItems().add(new ValueMapItem(null, item.getString("value"),
                        new LocaleString(item.getString("name"))));
            }
        }
        return p;
    }

    private static DynamicProperty basedata(BasedataProp p, JSONObject f, String defaultEntity) {
        p.setBaseEntityId(f.getString("baseEntity") == null ? defaultEntity : f.getString("baseEntity"));
        if (f.containsKey("displayProp")) {
            p.setDisplayProp(f.getString("displayProp"));
        }
        return p;
    }

    private static DynamicProperty mulBasedata(MulBasedataProp p, EntityType owner, JSONObject f, String baseEntity) {
        p.setBaseEntityId(baseEntity);
        if (f.containsKey("displayProp")) {
            p.setDisplayProp(f.getString("displayProp"));
        }
        p.setMustInput(f.getBooleanValue("mustInput"));
        EntityType item = new EntityType(f.getString("name"));
        // The default table is the owner's table plus the field name, for example
        // t_hrcs_demo_users for field users.
        item.setAlias(f.getString("table") == null ? owner.getAlias() + "_" + f.getString("name") : f.getString("table"));
        item.setParent(owner);
        PKFieldProp pk = new PKFieldProp();
        pk.setName("pkid");
        pk.setAlias("fpkid");
        pk.setDefaultValue(0L);
        item.addProperty(pk);
        BasedataProp ref = new BasedataProp();
        ref.setName("fbasedataid");
        ref.setAlias("fbasedataid");
        ref.setBaseEntityId(baseEntity);
        item.addProperty(ref);
        item.addProperty((DynamicProperty) ref.createRefIdProp());
        p.setItemType(item);
        return p;
    }

    private static DynamicProperty entry(EntryProp p, EntryType item, EntityType owner, JSONObject f, String pkColumn) {
        item.setAlias(f.getString("table") == null ? owner.getAlias() + "_" + f.getString("name") : f.getString("table"));
        item.setParent(owner);
        item.setDBRouteKey(owner.getDBRouteKey());
        item.setDisplayName(new LocaleString(f.getString("displayName") == null ? f.getString("name")
                : f.getString("displayName")));
        // The key column is fentryid or fdetailid unless "pkColumn" is given, and seq/fseq is
        // added before the entry's own fields.
        addPrimaryKey(item, f.getString("pkColumn") == null ? pkColumn : f.getString("pkColumn"));
        IntegerProp seq = new IntegerProp();
        seq.setName("seq");
        seq.setAlias("fseq");
        item.addProperty(seq);
        addFields(item, f.getJSONArray("fields"));
        p.setItemType(item);
        p.setDbIgnore(false);
        return p;
    }
}
