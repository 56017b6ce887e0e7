/*
 * Checks the open service helper facades. One test finds every compiled class ending in
 * ServiceHelper under the openservicehelper package and calls each public static method twice. The
 * first call, with no remote service, learns from the error which service the method calls; the
 * second, with a handler registered for that service, checks that the arguments arrive and the
 * answer comes back. The other tests pin the conversions some facades add: an absent activity
 * becoming an empty map, an activity object becoming a map, revise logs being built and chained,
 * and a label alias resolved through a stored default view.
 */
package kd.hr.hbp.business.openservicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.openservicehelper.activity.HRActivityServiceHelper;
import kd.hr.hbp.business.openservicehelper.hrpi.HRPIPersonServiceHelper;
import kd.hr.hbp.business.openservicehelper.hrpi.HRPIReviseLogServiceHelper;
import kd.hr.hbp.business.openservicehelper.search.SearchServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class RemoteFacadesTest {
    /**
     * Parses the error raised when no service is registered. For example, "remote service not
     * available: c/hrcs IHRCSActivityService.getLatestActivityTask" gives hrcs,
     * IHRCSActivityService and getLatestActivityTask in groups 2 to 4, the parts used to register
     * a handler.
     */
    private static final Pattern UNAVAILABLE = Pattern.compile("remote service not available: (\\S+)/(\\S+) (\\S+)\\.(\\S+)");

    /**
     * Picks an argument for a parameter type so that 7L, "s" and the id filter can be recognised
     * later in what reaches the service. Object is matched before the collection checks, so List
     * and Collection parameters get an ArrayList, Set a HashSet and Map a HashMap; any other type
     * gets null.
     */
    private static Object sample(Class<?> type) {
        if (type == long.class || type == Long.class) return 7L;
        if (type == int.class || type == Integer.class) return 3;
        if (type == boolean.class || type == Boolean.class) return Boolean.TRUE;
        if (type == String.class) return "s";
        if (type == Date.class) return new Date(0);
        if (type == QFilter.class) return new QFilter("id", "=", 7L);
        if (type == QFilter[].class) return new QFilter[] {new QFilter("id", "=", 7L)};
        if (type == Long[].class) return new Long[] {7L};
        if (type == String[].class) return new String[] {"s"};
        if (type == Object.class) return "o";
        if (type.isAssignableFrom(ArrayList.class)) return new ArrayList<>(List.of(7L));
        if (type.isAssignableFrom(HashSet.class)) return new HashSet<>(List.of(7L));
        if (type.isAssignableFrom(HashMap.class)) return new HashMap<>();
        return null;
    }

    /**
     * Lists facade classes from the directory the compiled classes were loaded from;
     * root/kd/hr/hbp/business/openservicehelper/hrpi/HRPIPersonServiceHelper.class becomes
     * kd.hr.hbp.business.openservicehelper.hrpi.HRPIPersonServiceHelper.
     */
    private static List<Class<?>> facades() throws Exception {
        Path root = Path.of(HRPIPersonServiceHelper.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path dir = root.resolve("kd/hr/hbp/business/openservicehelper");
        List<Class<?>> classes = new ArrayList<>();
        try (Stream<Path> files = Files.walk(dir)) {
            for (Path f : files.filter(p -> p.toString().endsWith("ServiceHelper.class")).collect(Collectors.toList())) {
                String name = root.relativize(f).toString().replace(File.separatorChar, '.').replace(".class", "");
                classes.add(Class.forName(name));
            }
        }
        return classes;
    }

    /** Calls each public static facade method; the first call names the remote service it needs, the second reaches it. */
    @Test
    void everyFacadeForwardsItsArgumentsToTheNamedServiceAndReturnsTheAnswer() throws Exception {
        int forwarded = 0;
        List<String> notForwarded = new ArrayList<>();
        for (Class<?> facade : facades()) {
            for (Method m : facade.getDeclaredMethods()) {
                if (!Modifier.isPublic(m.getModifiers()) || !Modifier.isStatic(m.getModifiers())) {
                    continue;
                }
                Object[] args = Arrays.stream(m.getParameterTypes()).map(RemoteFacadesTest::sample).toArray();
                // The first call, with nothing registered, must fail with the unavailable error; a
                // method that returns or fails in any other way is listed as not forwarded.
                Matcher named = null;
                try {
                    m.invoke(null, args);
                } catch (InvocationTargetException e) {
                    named = UNAVAILABLE.matcher(String.valueOf(e.getCause().getMessage()));
                }
                if (named == null || !named.find()) {
                    notForwarded.add(facade.getSimpleName() + "." + m.getName());
                    continue;
                }
                List<Object[]> calls = new ArrayList<>();
                // Map-returning methods get a fresh map, so the same instance can be checked on
                // return; others get null.
                Object answer = m.getReturnType() == Map.class ? new HashMap<>() : null;
                DispatchServiceHelper.register(named.group(2), named.group(3), named.group(4), a -> {
                    calls.add(a);
                    return answer;
                });
                Object result = null;
                try {
                    result = m.invoke(null, args);
                } catch (InvocationTargetException e) {
                    // a converting facade may not take the empty answer; the call itself is what counts here
                }
                // Unregistered before the assertions, so a failure does not leave the handler in
                // place for later methods.
                DispatchServiceHelper.unregister(named.group(2), named.group(3), named.group(4));
                String where = facade.getSimpleName() + "." + m.getName();
                assertEquals(1, calls.size(), where);
                List<Object> sent = Arrays.asList(calls.get(0));
                for (Object a : args) {
                    // Only Long, String, List and QFilter arguments are traced; each must reach
                    // the service as is, as an equal value, or inside an Object[] argument.
                    if (a instanceof Long || a instanceof String || a instanceof List || a instanceof QFilter) {
                        assertTrue(sent.stream().anyMatch(s -> s == a || a.equals(s)
                            || s instanceof Object[] && Arrays.asList((Object[]) s).contains(a)), where + " sends " + a);
                    }
                }
                // When both are present, the facade must return the service's answer itself, not
                // another object.
                if (answer != null && result != null) {
                    assertSame(answer, result, where);
                }
                forwarded++;
            }
        }
        // At least 140 methods must forward; the message names those that did not.
        assertTrue(forwarded >= 140, "forwarded " + forwarded + ", not: " + notForwarded);
    }

    @Test
    void absentActivityGivesAnEmptyMap() {
        // The activity service answers null, and the facade turns that into an empty map.
        DispatchServiceHelper.register("hrcs", "IHRCSActivityService", "getLatestActivityTask", args -> null);
        Map<String, Object> request = new HashMap<>();
        request.put("bizBillId", 5L);
        request.put("activityId", 6L);
        try {
            assertTrue(HRActivityServiceHelper.getLatestActivityIns(request).isEmpty());
        } finally {
            DispatchServiceHelper.unregister("hrcs", "IHRCSActivityService", "getLatestActivityTask");
        }
    }

    @Test
    void activityAnswerIsConvertedToAMap() {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbp_revlogtest");
        DynamicObject task = helper.generateEmptyDynamicObject();
        task.set("id", 9L);
        task.set("revisetype", "approve");
        // Answers only when the facade passes the select properties and the instance id, in that
        // order.
        DispatchServiceHelper.register("hrcs", "IHRCSActivityService", "getActivityInsById",
            args -> "id,revisetype".equals(args[0]) && (Long) args[1] == 9L ? task : null);
        Map<String, Object> request = new HashMap<>();
        request.put("selectProperties", "id,revisetype");
        request.put("activityInsId", 9L);
        Map<String, Object> map = HRActivityServiceHelper.getActivityIns(request);
        assertEquals("approve", map.get("revisetype"));
        // The id is compared through Number so the check holds whatever numeric type the map uses.
        assertEquals(9L, ((Number) map.get("id")).longValue());
    }

    /**
     * One revised business object of person 1 and employee 2, with a single type 1 log from before
     * to after on the given date.
     */
    private static Map<String, Object> revise(long bo, long before, long after, Date date) {
        Map<String, Object> log = new HashMap<>();
        log.put("reviseBefore", before);
        log.put("reviseAfter", after);
        log.put("reviseDate", date);
        log.put("reviseType", "1");
        Map<String, Object> boMap = new HashMap<>();
        boMap.put("person", 1L);
        boMap.put("employee", 2L);
        boMap.put("reviseBo", bo);
        boMap.put("reviseLogList", List.of(log));
        return boMap;
    }

    @Test
    void reviseLogsAreBuiltAndChainedToTheLatestStoredLog() {
        Map<String, Object> first = new HashMap<>();
        first.put("entityNumber", "hrpi_pernontsprop");
        first.put("reviseBoList", List.of(revise(500L, 100L, 101L, new Date(1000))));
        List<DynamicObject> logs = HRPIReviseLogServiceHelper.generateReviseLogDynList("hbp_revlogtest", first);
        assertEquals("hbp_revlogtest", logs.get(0).getDynamicObjectType().getName());
        assertEquals("hrpi_pernontsprop", logs.get(0).getString("revisenumber"));
        assertEquals(101L, logs.get(0).getLong("reviseafter"));
        // Ids are assigned when the logs are built, before they are saved.
        assertTrue(logs.get(0).getLong("id") != 0L);
        HRPIReviseLogServiceHelper.saveReviseLogDyn(logs);

        Map<String, Object> second = new HashMap<>();
        second.put("entityNumber", "hrpi_pernontsprop");
        second.put("reviseBoList", List.of(revise(500L, 200L, 201L, new Date(2000))));
        HRPIReviseLogServiceHelper.saveReviseLogDyn(
            HRPIReviseLogServiceHelper.generateReviseLogDynList("hbp_revlogtest", second));

        // Sorted by revisebefore: the first log (100 to 101) now ends at 200, the second log's
        // before value, so a new log for business object 500 relinks the latest stored log to it.
        DynamicObjectCollection stored = new HRBaseServiceHelper("hbp_revlogtest")
            .queryOriginalCollection("revisebefore,reviseafter", new QFilter[] {new QFilter("revisebo", "=", 500L)}, "revisebefore");
        assertEquals(2, stored.size());
        assertEquals(200L, stored.get(0).getLong("reviseafter"));
        assertEquals(201L, stored.get(1).getLong("reviseafter"));
    }

    @Test
    void multipleLabelAliasGivesTheSearchObjectsLabelsOnceItHasADefaultView() {
        DispatchServiceHelper.register("hrss", "IHRSSService", "getLabelBySearchObj",
            args -> (Long) args[0] == 9L ? new HashSet<>(List.of("501", "502")) : null);
        try {
            // Before second-filter row 42 exists, the alias gives no labels.
            assertTrue(SearchServiceHelper.getLabelIds("multiple_label_42", 9L).isEmpty());
            // The 42 in the alias matches the fentryid of this row; once a default view is set,
            // the labels of search object 9 come back.
            DB.update(DBRoute.of("hmp"), "insert into t_hrss_secondfilter (fentryid, flabeldefaultviewid) values (?, ?)",
                new Object[] {42L, 7001L});
            assertEquals(Set.of("501", "502"), SearchServiceHelper.getLabelIds("multiple_label_42", 9L));
        } finally {
            DispatchServiceHelper.unregister("hrss", "IHRSSService", "getLabelBySearchObj");
        }
    }
}
