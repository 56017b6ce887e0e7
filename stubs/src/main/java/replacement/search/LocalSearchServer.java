// Replacement of the Elasticsearch 6.8 server, written from this project's callers (EsAccess, EsStorageImpl,
// EsQueryServiceImpl): it listens on 127.0.0.1 and answers only the REST calls they make, over documents held in memory.
package replacement.search;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public final class LocalSearchServer {
    private final HttpServer server;
    /** index name -> (id -> source) */
    private final Map<String, Map<String, Map<String, Object>>> indices = new LinkedHashMap<>();
    private final Map<String, Set<String>> aliases = new LinkedHashMap<>();
    private final Map<String, JSONObject> settings = new LinkedHashMap<>();

    private LocalSearchServer() throws IOException {
        // Unlike Elasticsearch, which listens on a fixed HTTP port, this server binds the loopback
        // address on a free port chosen at start, so callers must read port() after start().
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
    }

    public static LocalSearchServer start() throws IOException {
        LocalSearchServer s = new LocalSearchServer();
        s.server.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Synchronized, so requests run one at a time over the shared maps; Elasticsearch serves them
     * concurrently.
     */
    private synchronized void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String[] p = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Object answer;
        int status = 200;
        try {
            String first = p[0];
            String last = p[p.length - 1];
            if (first.isEmpty()) {
                // Elasticsearch's root answer also carries the node name, cluster name and other
                // details; here it holds only the version number.
                answer = new JSONObject(Map.of("version", Map.of("number", "6.8.23")));
            } else if ("_bulk".equals(first)) {
                answer = bulk(body);
            } else if ("_aliases".equals(first)) {
                answer = updateAliases(JSON.parseObject(body));
            } else if ("_alias".equals(first)) {
                Map<String, Object> found = aliasesNamed(p.length > 1 ? p[1] : null);
                // A missing alias gets a 404 with an empty object as body, where Elasticsearch
                // sends an error object naming the missing alias.
                status = found.isEmpty() && p.length > 1 ? 404 : 200;
                answer = found;
            } else if ("_search".equals(last) || "_count".equals(last)) {
                // Names that resolve to no index give zero hits instead of Elasticsearch's 404
                // index_not_found. A _count request gets the full search answer with an added
                // count field.
                answer = search(resolve(first), body.isEmpty() ? new JSONObject() : JSON.parseObject(body, Feature.OrderedField));
            } else if ("_update_by_query".equals(last) || "_delete_by_query".equals(last)) {
                answer = byQuery(resolve(first), JSON.parseObject(body), "_delete_by_query".equals(last));
            } else if ("_refresh".equals(last)) {
                // Refresh does nothing, because every write is searchable as soon as it is stored,
                // unlike Elasticsearch's near-real-time refresh.
                answer = JSON.parseObject("{\"_shards\":{\"total\":1,\"successful\":1,\"failed\":0}}");
            } else if ("_settings".equals(p.length > 1 ? p[1] : "")) {
                if ("PUT".equals(method)) {
                    settings.computeIfAbsent(first, k -> new JSONObject()).putAll(JSON.parseObject(body));
                    answer = acknowledged();
                } else {
                    JSONObject result = new JSONObject();
                    for (String index : resolve(first)) {
                        result.put(index, Map.of("settings", settings.getOrDefault(index, new JSONObject())));
                    }
                    answer = result;
                }
            } else if ("_mapping".equals(last) || (p.length > 1 && "_mapping".equals(p[1]))) {
                // Mapping requests are acknowledged and dropped, and a GET of a mapping returns
                // only the acknowledgement, not the mappings.
                answer = acknowledged();
            } else if ("HEAD".equals(method)) {
                status = p.length == 1 && !resolve(first).isEmpty() ? 200 : 404;
                answer = null;
            } else if ("PUT".equals(method) && p.length == 1) {
                // Creating an index that already exists replaces it with an empty one, where
                // Elasticsearch refuses with resource_already_exists_exception.
                indices.put(first, new LinkedHashMap<>());
                JSONObject request = body.isEmpty() ? new JSONObject() : JSON.parseObject(body);
                settings.put(first, request.getJSONObject("settings") == null ? new JSONObject() : request.getJSONObject("settings"));
                answer = JSON.parseObject("{\"acknowledged\":true,\"shards_acknowledged\":true}").fluentPut("index", first);
            } else if ("DELETE".equals(method) && p.length == 1) {
                // Names that are not existing indices are acknowledged anyway, not answered with
                // Elasticsearch's 404, and alias names are not resolved here.
                for (String index : first.split(",")) {
                    indices.remove(index);
                    settings.remove(index);
                    aliases.values().forEach(set -> set.remove(index));
                }
                answer = acknowledged();
            } else {
                status = 400;
                answer = error("no replacement for " + method + " " + ex.getRequestURI());
            }
        } catch (RuntimeException e) {
            status = 400;
            answer = error(String.valueOf(e.getMessage()));
        }
        byte[] out = answer == null ? new byte[0] : JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        if ("HEAD".equals(method)) {
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        }
        ex.close();
    }

    private static JSONObject acknowledged() {
        return new JSONObject().fluentPut("acknowledged", true);
    }

    private static JSONObject error(String reason) {
        JSONObject cause = new JSONObject().fluentPut("type", "illegal_argument_exception").fluentPut("reason", reason);
        return new JSONObject().fluentPut("error", cause.clone()).fluentPut("status", 400);
    }

    /** Index names, alias names and comma lists to the indices that exist. */
    private List<String> resolve(String names) {
        Set<String> result = new LinkedHashSet<>();
        for (String name : names.split(",")) {
            if (indices.containsKey(name)) {
                result.add(name);
            } else if (aliases.containsKey(name)) {
                result.addAll(aliases.get(name));
            }
        }
        return new ArrayList<>(result);
    }

    private Map<String, Object> aliasesNamed(String alias) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Set<String>> e : aliases.entrySet()) {
            if (alias != null && !e.getKey().equals(alias)) {
                continue;
            }
            for (String index : e.getValue()) {
                JSONObject entry = (JSONObject) result.computeIfAbsent(index, k -> new JSONObject().fluentPut("aliases", new JSONObject()));
                entry.getJSONObject("aliases").put(e.getKey(), new JSONObject());
            }
        }
        return result;
    }

    private JSONObject updateAliases(JSONObject request) {
        for (Object o : request.getJSONArray("actions")) {
            JSONObject action = (JSONObject) o;
            for (String kind : action.keySet()) {
                JSONObject a = action.getJSONObject(kind);
                List<String> names = names(a, "index", "indices");
                List<String> aliasNames = names(a, "alias", "aliases");
                if ("remove_index".equals(kind)) {
                    names.forEach(indices::remove);
                    continue;
                }
                for (String index : names) {
                    for (String alias : aliasNames) {
                        if ("add".equals(kind)) {
                            // An alias may be added to an index that does not exist; Elasticsearch
                            // rejects that action.
                            aliases.computeIfAbsent(alias, k -> new LinkedHashSet<>()).add(index);
                        } else if (aliases.containsKey(alias)) {
                            aliases.get(alias).remove(index);
                        }
                    }
                }
            }
        }
        aliases.values().removeIf(Set::isEmpty);
        return acknowledged();
    }

    private static List<String> names(JSONObject a, String one, String many) {
        List<String> result = new ArrayList<>();
        if (a.getString(one) != null) {
            result.add(a.getString(one));
        }
        if (a.getJSONArray(many) != null) {
            result.addAll(a.getJSONArray(many).toJavaList(String.class));
        }
        return result;
    }

    private JSONObject bulk(String body) {
        JSONArray items = new JSONArray();
        String[] lines = body.split("\n");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].isBlank()) {
                continue;
            }
            JSONObject header = JSON.parseObject(lines[i]);
            String op = header.keySet().iterator().next();
            JSONObject meta = header.getJSONObject(op);
            String index = meta.getString("_index");
            String id = meta.getString("_id");
            Map<String, Map<String, Object>> docs = indices.computeIfAbsent(resolveOne(index), k -> new LinkedHashMap<>());
            boolean existed = docs.containsKey(id);
            String result;
            if ("delete".equals(op)) {
                docs.remove(id);
                result = existed ? "deleted" : "not_found";
            } else {
                JSONObject source = JSON.parseObject(lines[++i], Feature.OrderedField);
                if ("update".equals(op)) {
                    Map<String, Object> doc = existed ? docs.get(id) : null;
                    if (doc == null) {
                        // An update of an absent document without an upsert stores the partial
                        // doc, where Elasticsearch reports document_missing_exception for that
                        // item.
                        doc = source.getJSONObject("upsert") != null ? source.getJSONObject("upsert") : source.getJSONObject("doc");
                    } else if (source.getJSONObject("doc") != null) {
                        // Only top-level keys are replaced, whereas Elasticsearch merges a partial
                        // doc into nested objects recursively.
                        doc.putAll(source.getJSONObject("doc"));
                    }
                    docs.put(id, new LinkedHashMap<>(doc));
                } else {
                    // A create of an existing id overwrites it here; Elasticsearch answers that
                    // item with a 409 version conflict.
                    docs.put(id, new LinkedHashMap<>(source));
                }
                result = existed ? "updated" : "created";
            }
            // The version is always 1 and the sequence number always 0, and errors is always
            // false, whatever happened before.
            JSONObject item = new JSONObject(true).fluentPut("_index", resolveOne(index)).fluentPut("_type", "_doc")
                    .fluentPut("_id", id).fluentPut("_version", 1).fluentPut("result", result)
                    .fluentPut("_shards", JSON.parseObject("{\"total\":1,\"successful\":1,\"failed\":0}"))
                    .fluentPut("_seq_no", 0).fluentPut("_primary_term", 1).fluentPut("status", existed ? 200 : 201);
            items.add(new JSONObject().fluentPut(op, item));
        }
        return new JSONObject(true).fluentPut("took", 1).fluentPut("errors", false).fluentPut("items", items);
    }

    private String resolveOne(String name) {
        List<String> found = resolve(name);
        return found.isEmpty() ? name : found.get(0);
    }

    private JSONObject byQuery(List<String> names, JSONObject request, boolean delete) {
        JSONObject query = request.getJSONObject("query");
        JSONObject script = request.getJSONObject("script");
        int count = 0;
        for (String index : names) {
            for (var it = indices.get(index).entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, Map<String, Object>> e = it.next();
                if (!matches(query, e.getKey(), e.getValue())) {
                    continue;
                }
                count++;
                if (delete) {
                    it.remove();
                } else {
                    runScript(script, e.getValue());
                }
            }
        }
        JSONObject r = JSON.parseObject("{\"took\":1,\"timed_out\":false,\"created\":0,\"batches\":1,\"version_conflicts\":0,"
                + "\"noops\":0,\"retries\":{\"bulk\":0,\"search\":0},\"throttled_millis\":0,\"requests_per_second\":-1.0,"
                + "\"throttled_until_millis\":0,\"failures\":[]}");
        return r.fluentPut("total", count).fluentPut("updated", delete ? 0 : count).fluentPut("deleted", delete ? count : 0);
    }

    /** Only the statements the callers write: ctx._source.a.b = params.key, separated by ';'. */
    private static void runScript(JSONObject script, Map<String, Object> doc) {
        // Only statements of the form ctx._source.field = params.key are run; any other Painless
        // statement throws and the request answers 400.
        String source = script.getString("source") != null ? script.getString("source") : script.getString("inline");
        JSONObject params = script.getJSONObject("params") == null ? new JSONObject() : script.getJSONObject("params");
        for (String statement : source.split(";")) {
            String[] sides = statement.split("=", 2);
            String target = sides[0].trim();
            String value = sides[1].trim();
            if (!target.startsWith("ctx._source.") || !value.startsWith("params.")) {
                throw new IllegalArgumentException("script statement not handled: " + statement);
            }
            doc.put(target.substring("ctx._source.".length()), params.get(value.substring("params.".length())));
        }
    }

    // ---- search ----

    private JSONObject search(List<String> names, JSONObject request) {
        JSONObject query = request.getJSONObject("query");
        List<Object[]> hits = new ArrayList<>(); // {index, id, doc}
        for (String index : names) {
            for (Map.Entry<String, Map<String, Object>> e : indices.get(index).entrySet()) {
                if (query == null || matches(query, e.getKey(), e.getValue())) {
                    hits.add(new Object[] {index, e.getKey(), e.getValue()});
                }
            }
        }
        // Every hit scores 1.0, so there is no relevance ranking; with no sort given, hits come in
        // insertion order per index.
        JSONArray sort = request.getJSONArray("sort");
        List<Object[]> sortSpecs = sortSpecs(sort); // {field, asc, missingFirst, nestedPath}
        if (!sortSpecs.isEmpty()) {
            hits.sort(hitComparator(sortSpecs));
        }
        JSONArray after = request.getJSONArray("search_after");
        if (after != null) {
            Comparator<Object[]> byKeys = keyComparator(sortSpecs);
            Object[] afterKeys = after.toArray();
            hits.removeIf(h -> byKeys.compare(sortKeys(h, sortSpecs), afterKeys) <= 0);
        }
        int total = hits.size();
        int from = Math.max(0, request.getIntValue("from"));
        int size = request.containsKey("size") ? request.getIntValue("size") : 10;
        JSONArray out = new JSONArray();
        List<String[]> highlightTerms = new ArrayList<>();
        JSONObject highlight = request.getJSONObject("highlight");
        if (highlight != null && query != null) {
            collectTerms(query, highlightTerms);
        }
        for (int i = from; i < Math.min(total, from + size); i++) {
            Object[] h = hits.get(i);
            @SuppressWarnings("unchecked")
            Map<String, Object> doc = (Map<String, Object>) h[2];
            JSONObject hit = new JSONObject(true).fluentPut("_index", h[0]).fluentPut("_type", "_doc").fluentPut("_id", h[1])
                    .fluentPut("_score", 1.0f).fluentPut("_source", filterSource(doc, request.get("_source")));
            if (!sortSpecs.isEmpty()) {
                hit.put("sort", sortKeys(h, sortSpecs));
            }
            if (highlight != null) {
                JSONObject marked = highlight(doc, highlightTerms, highlight);
                if (!marked.isEmpty()) {
                    hit.put("highlight", marked);
                }
            }
            out.add(hit);
        }
        JSONObject hitsJson = new JSONObject(true).fluentPut("total", total).fluentPut("max_score", 1.0f).fluentPut("hits", out);
        return new JSONObject(true).fluentPut("took", 1).fluentPut("timed_out", false)
                .fluentPut("_shards", JSON.parseObject("{\"total\":1,\"successful\":1,\"skipped\":0,\"failed\":0}"))
                .fluentPut("hits", hitsJson).fluentPut("count", total);
    }

    /**
     * Only includes are honoured, matched by exact or dotted prefix without wildcards; excludes
     * are ignored, and "_source": false still returns the whole document.
     */
    private static Object filterSource(Map<String, Object> doc, Object spec) {
        JSONArray includes = null;
        if (spec instanceof JSONObject) {
            includes = ((JSONObject) spec).getJSONArray("includes");
        } else if (spec instanceof JSONArray) {
            includes = (JSONArray) spec;
        }
        if (includes == null || includes.isEmpty()) {
            return doc;
        }
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : doc.entrySet()) {
            for (Object inc : includes) {
                String path = inc.toString();
                if (path.equals(e.getKey()) || path.startsWith(e.getKey() + ".") || e.getKey().startsWith(path + ".")) {
                    result.put(e.getKey(), e.getValue());
                }
            }
        }
        return result;
    }

    private static List<Object[]> sortSpecs(JSONArray sort) {
        List<Object[]> specs = new ArrayList<>();
        if (sort == null) {
            return specs;
        }
        for (Object o : sort) {
            String field;
            JSONObject opts = new JSONObject();
            if (o instanceof String) {
                field = (String) o;
            } else {
                JSONObject s = (JSONObject) o;
                field = s.keySet().iterator().next();
                Object v = s.get(field);
                opts = v instanceof JSONObject ? (JSONObject) v : new JSONObject().fluentPut("order", v);
            }
            boolean asc = !"desc".equals(opts.getString("order")) && !("_score".equals(field) && opts.getString("order") == null);
            String missing = opts.getString("missing");
            // Without "missing", a descending sort puts documents lacking the field first;
            // Elasticsearch's default is _last for both orders.
            boolean missingFirst = missing == null ? !asc : "_first".equals(missing);
            JSONObject nested = opts.getJSONObject("nested");
            specs.add(new Object[] {field, asc, missingFirst, nested == null ? null : nested.getString("path")});
        }
        return specs;
    }

    @SuppressWarnings("unchecked")
    private static Object[] sortKeys(Object[] hit, List<Object[]> specs) {
        Object[] keys = new Object[specs.size()];
        for (int i = 0; i < keys.length; i++) {
            String field = (String) specs.get(i)[0];
            boolean asc = (Boolean) specs.get(i)[1];
            if ("_id".equals(field)) {
                keys[i] = hit[1];
            } else if ("_score".equals(field)) {
                keys[i] = 1.0f;
            } else {
                List<Object> values = values((Map<String, Object>) hit[2], field);
                values.sort(LocalSearchServer::compareValues);
                keys[i] = values.isEmpty() ? null : asc ? values.get(0) : values.get(values.size() - 1);
            }
        }
        return keys;
    }

    private static Comparator<Object[]> keyComparator(List<Object[]> specs) {
        return (a, b) -> {
            for (int i = 0; i < specs.size(); i++) {
                boolean asc = (Boolean) specs.get(i)[1];
                boolean missingFirst = (Boolean) specs.get(i)[2];
                Object x = a[i];
                Object y = b[i];
                int c;
                if (x == null || y == null) {
                    c = x == y ? 0 : (x == null) == missingFirst ? -1 : 1;
                } else {
                    c = asc ? compareValues(x, y) : compareValues(y, x);
                }
                if (c != 0) {
                    return c;
                }
            }
            return 0;
        };
    }

    private static Comparator<Object[]> hitComparator(List<Object[]> specs) {
        Comparator<Object[]> keys = keyComparator(specs);
        return (a, b) -> keys.compare(sortKeys(a, specs), sortKeys(b, specs));
    }

    private static int compareValues(Object x, Object y) {
        if (x instanceof Number && y instanceof Number) {
            return new BigDecimal(x.toString()).compareTo(new BigDecimal(y.toString()));
        }
        if (x instanceof Number || y instanceof Number) {
            try {
                return new BigDecimal(x.toString()).compareTo(new BigDecimal(y.toString()));
            } catch (NumberFormatException e) {
                // compared as text below
            }
        }
        return x.toString().compareTo(y.toString());
    }

    /** All values at a dotted path; lists are walked through; "x.keyword" reads x. */
    @SuppressWarnings("unchecked")
    static List<Object> values(Object node, String path) {
        List<Object> out = new ArrayList<>();
        if (node instanceof Collection) {
            for (Object o : (Collection<Object>) node) {
                out.addAll(values(o, path));
            }
            return out;
        }
        if (path.isEmpty()) {
            if (node != null) {
                out.add(node);
            }
            return out;
        }
        if (!(node instanceof Map)) {
            return out;
        }
        Map<String, Object> map = (Map<String, Object>) node;
        // With no mappings, a .keyword or .pinyin subfield is read from its parent value instead
        // of from an indexed multi-field.
        if ("keyword".equals(path) || "pinyin".equals(path)) {
            return out;
        }
        if (map.containsKey(path)) {
            return values(map.get(path), "");
        }
        int dot = path.indexOf('.');
        while (dot > 0) {
            String head = path.substring(0, dot);
            if (map.containsKey(head)) {
                String rest = path.substring(dot + 1);
                if (("keyword".equals(rest) || "pinyin".equals(rest)) && !(map.get(head) instanceof Map)) {
                    return values(map.get(head), "");
                }
                out.addAll(values(map.get(head), rest));
            }
            dot = path.indexOf('.', dot + 1);
        }
        return out;
    }

    private static List<String> tokens(String text) {
        List<String> out = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        for (int cp : text.toLowerCase(Locale.ROOT).codePoints().toArray()) {
            boolean ideograph = Character.isIdeographic(cp);
            if (Character.isLetterOrDigit(cp) && !ideograph) {
                word.appendCodePoint(cp);
                continue;
            }
            if (word.length() > 0) {
                out.add(word.toString());
                word.setLength(0);
            }
            if (ideograph) {
                out.add(new String(Character.toChars(cp)));
            }
        }
        if (word.length() > 0) {
            out.add(word.toString());
        }
        return out;
    }

    private static boolean isTextField(String field) {
        // Since no mapping is kept, every field but _id and names ending in .keyword counts as
        // text, so term and terms also match one lowercased token of it.
        return !field.endsWith(".keyword") && !"_id".equals(field);
    }

    private static List<Object> fieldValues(String id, Map<String, Object> doc, String field) {
        return "_id".equals(field) ? List.of(id) : values(doc, field);
    }

    private static boolean equalsValue(Object docValue, Object wanted, boolean text) {
        if (compareSafe(docValue, wanted) == 0) {
            return true;
        }
        return text && docValue instanceof String && tokens((String) docValue).contains(String.valueOf(wanted).toLowerCase(Locale.ROOT));
    }

    private static int compareSafe(Object x, Object y) {
        if (x == null || y == null) {
            return x == y ? 0 : 1;
        }
        if (x instanceof Boolean || y instanceof Boolean) {
            return x.toString().equalsIgnoreCase(y.toString()) ? 0 : 1;
        }
        return compareValues(x, y);
    }

    @SuppressWarnings("unchecked")
    boolean matches(JSONObject query, String id, Map<String, Object> doc) {
        String kind = query.keySet().iterator().next();
        JSONObject q = query.getJSONObject(kind);
        switch (kind) {
            case "match_all":
            case "type":
                return true;
            case "constant_score":
                return matches(q.getJSONObject("filter"), id, doc);
            case "bool": {
                for (String clause : new String[] {"must", "filter"}) {
                    for (JSONObject c : clauses(q.get(clause))) {
                        if (!matches(c, id, doc)) {
                            return false;
                        }
                    }
                }
                for (JSONObject c : clauses(q.get("must_not"))) {
                    if (matches(c, id, doc)) {
                        return false;
                    }
                }
                List<JSONObject> should = clauses(q.get("should"));
                boolean onlyShould = clauses(q.get("must")).isEmpty() && clauses(q.get("filter")).isEmpty();
                // minimum_should_match is read as a whole number only; Elasticsearch also accepts
                // percentages and combinations.
                int min = q.get("minimum_should_match") != null ? q.getIntValue("minimum_should_match") : (onlyShould && !should.isEmpty() ? 1 : 0);
                int hit = 0;
                for (JSONObject c : should) {
                    hit += matches(c, id, doc) ? 1 : 0;
                }
                return hit >= min;
            }
            case "nested": {
                String path = q.getString("path");
                // A dotted nested path tests the whole document, so conditions may be met by
                // different elements, unlike Elasticsearch, which requires one nested object to
                // match them all.
                if (path.contains(".")) {
                    return matches(q.getJSONObject("query"), id, doc);
                }
                for (Object element : values(doc, path)) {
                    Map<String, Object> view = new LinkedHashMap<>(doc);
                    view.put(path, element);
                    if (matches(q.getJSONObject("query"), id, view)) {
                        return true;
                    }
                }
                return false;
            }
            case "exists":
                return !fieldValues(id, doc, q.getString("field")).isEmpty();
            default:
                break;
        }
        String field = q.keySet().iterator().next();
        Object spec = q.get(field);
        List<Object> docValues = fieldValues(id, doc, field);
        switch (kind) {
            case "term": {
                Object wanted = spec instanceof JSONObject ? ((JSONObject) spec).get("value") : spec;
                return docValues.stream().anyMatch(v -> equalsValue(v, wanted, isTextField(field)));
            }
            case "terms":
                return ((JSONArray) spec).stream().anyMatch(w -> docValues.stream().anyMatch(v -> equalsValue(v, w, isTextField(field))));
            case "match":
            case "match_phrase": {
                String text = spec instanceof JSONObject ? ((JSONObject) spec).getString("query") : String.valueOf(spec);
                List<String> wanted = tokens(text);
                for (Object v : docValues) {
                    List<String> have = tokens(String.valueOf(v));
                    if ("match".equals(kind) ? wanted.stream().anyMatch(have::contains) : Collections.indexOfSubList(have, wanted) >= 0) {
                        return true;
                    }
                }
                return false;
            }
            case "wildcard": {
                String pattern = spec instanceof JSONObject ? ((JSONObject) spec).getString("wildcard") : String.valueOf(spec);
                if (pattern == null) {
                    pattern = ((JSONObject) spec).getString("value");
                }
                Pattern regex = wildcard(pattern);
                for (Object v : docValues) {
                    if (regex.matcher(String.valueOf(v)).matches()
                            || (isTextField(field) && tokens(String.valueOf(v)).stream().anyMatch(t -> regex.matcher(t).matches()))) {
                        return true;
                    }
                }
                return false;
            }
            case "range": {
                JSONObject r = (JSONObject) spec;
                for (Object v : docValues) {
                    if (inRange(v, r)) {
                        return true;
                    }
                }
                return false;
            }
            default:
                // Query kinds not listed above, such as prefix, ids or query_string, make the
                // request fail with 400.
                throw new IllegalArgumentException("query not handled by the replacement: " + kind);
        }
    }

    private static boolean inRange(Object v, JSONObject r) {
        // Bounds are compared as numbers or plain text; date math such as "now" and the format
        // parameter are not applied.
        Object from = r.containsKey("gte") ? r.get("gte") : r.containsKey("gt") ? r.get("gt") : r.get("from");
        Object to = r.containsKey("lte") ? r.get("lte") : r.containsKey("lt") ? r.get("lt") : r.get("to");
        boolean incLower = r.containsKey("gte") || (!r.containsKey("gt") && !Boolean.FALSE.equals(r.get("include_lower")));
        boolean incUpper = r.containsKey("lte") || (!r.containsKey("lt") && !Boolean.FALSE.equals(r.get("include_upper")));
        if (from != null) {
            int c = compareValues(v, from);
            if (c < 0 || (c == 0 && !incLower)) {
                return false;
            }
        }
        if (to != null) {
            int c = compareValues(v, to);
            return c < 0 || (c == 0 && incUpper);
        }
        return true;
    }

    private static Pattern wildcard(String pattern) {
        StringBuilder re = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '\\' && i + 1 < pattern.length()) {
                re.append(Pattern.quote(String.valueOf(pattern.charAt(++i))));
            } else if (c == '*') {
                re.append(".*");
            } else if (c == '?') {
                re.append('.');
            } else {
                re.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL);
    }

    private static List<JSONObject> clauses(Object o) {
        List<JSONObject> out = new ArrayList<>();
        if (o instanceof JSONObject) {
            out.add((JSONObject) o);
        } else if (o instanceof JSONArray) {
            for (Object c : (JSONArray) o) {
                out.add((JSONObject) c);
            }
        }
        return out;
    }

    /** {field, text} of every match, match_phrase, term and wildcard in the query. */
    private static void collectTerms(Object node, List<String[]> out) {
        if (node instanceof JSONArray) {
            ((JSONArray) node).forEach(n -> collectTerms(n, out));
        } else if (node instanceof JSONObject) {
            JSONObject obj = (JSONObject) node;
            for (String key : obj.keySet()) {
                Object v = obj.get(key);
                if (Set.of("match", "match_phrase", "term", "wildcard").contains(key) && v instanceof JSONObject) {
                    String field = ((JSONObject) v).keySet().iterator().next();
                    Object spec = ((JSONObject) v).get(field);
                    Object text = spec instanceof JSONObject
                            ? firstNonNull(((JSONObject) spec).get("query"), ((JSONObject) spec).get("value"), ((JSONObject) spec).get("wildcard"))
                            : spec;
                    out.add(new String[] {field, String.valueOf(text).replace("*", "").replace("?", "")});
                } else {
                    collectTerms(v, out);
                }
            }
        }
    }

    private static Object firstNonNull(Object... values) {
        for (Object v : values) {
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    /**
     * Every queried term is marked wherever it occurs, case-insensitively, in whole field values;
     * the highlight "fields" list, fragment sizes and any tags after the first are ignored.
     */
    private static JSONObject highlight(Map<String, Object> doc, List<String[]> terms, JSONObject spec) {
        String pre = spec.getJSONArray("pre_tags") == null ? "<em>" : spec.getJSONArray("pre_tags").getString(0);
        String post = spec.getJSONArray("post_tags") == null ? "</em>" : spec.getJSONArray("post_tags").getString(0);
        JSONObject result = new JSONObject(true);
        for (String[] term : terms) {
            if (term[1].isEmpty()) {
                continue;
            }
            Pattern word = Pattern.compile(Pattern.quote(term[1]), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            JSONArray fragments = new JSONArray();
            for (Object v : values(doc, term[0])) {
                String text = String.valueOf(v);
                if (word.matcher(text).find()) {
                    fragments.add(word.matcher(text).replaceAll(m -> java.util.regex.Matcher.quoteReplacement(pre + m.group() + post)));
                }
            }
            if (!fragments.isEmpty()) {
                result.put(term[0], fragments);
            }
        }
        return result;
    }
}
