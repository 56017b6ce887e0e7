/*
 * Exercises the extension lookups against rows saved in the test database. DiffImplementFactory
 * chooses an implementation from hbss_diffcusimpl rows tied to an hbss_diffimplement point.
 * HRExecuteCustomPluginTool finds and runs override targets from hbss_diffhandler points and their
 * hbss_diffcusconfig rows, matched on the calling class and method. DiffProxy runs woven targets
 * from hbss_diffcusaopconfig rows, and DiffServiceHelper toggles and lists these rows. DiffCache
 * is emptied before each test and after rows change, so no lookup answers from entries cached
 * before those rows changed.
 */
package kd.hr.hbp.business.service.diff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.service.diff.cache.DiffCache;

/** Implementation lookup, override lookup and the config admin over stored extension rows. */
class DiffExtensionTest {

    /** An extension point's default behaviour. */
    public interface Greeter {
        String greet();
    }

    /** The customer implementation registered for the extension point. */
    public static class LoudGreeter implements Greeter {
        @Override
        public String greet() {
            // Upper case tells this implementation apart from the lower-case fallbacks used in the
            // tests.
            return "HELLO";
        }
    }

    /** The target of an overridden method. */
    public static class GreetTarget {
        public String greet(String name) {
            return "Hi " + name;
        }
    }

    /**
     * Saves one row and hands back the same object; the tests then read its primary key or set it
     * as a reference on another row.
     */
    private static DynamicObject save(DynamicObject row) {
        SaveServiceHelper.save(new DynamicObject[] {row});
        return row;
    }

    /**
     * Builds an enabled point with the given number and one customer implementation, numbered
     * number + "_impl", that refers to it. Only the implementation's enable flag varies, and the
     * implementation row is returned.
     */
    private static DynamicObject implement(String number, String serviceImpl, String enable) {
        DynamicObject point = BusinessDataServiceHelper.newDynamicObject("hbss_diffimplement");
        point.set("number", number);
        point.set("enable", "1");
        save(point);
        DynamicObject impl = BusinessDataServiceHelper.newDynamicObject("hbss_diffcusimpl");
        impl.set("number", number + "_impl");
        impl.set("diffimpl", point);
        impl.set("serviceimpl", serviceImpl);
        impl.set("enable", enable);
        return save(impl);
    }

    @BeforeEach
    void clearCaches() {
        DiffCache.removeAllImplementCache();
        DiffCache.removeAllHandlerCache();
    }

    @Test
    void registeredImplementationRunsAndDefaultOtherwise() {
        implement("test_greeter", LoudGreeter.class.getName(), "1");
        implement("test_off", LoudGreeter.class.getName(), "0");
        Greeter fallback = () -> "hello";

        // The point was saved as test_greeter, so the test expects the number to match regardless
        // of case.
        Greeter found = DiffImplementFactory.getDefaultFactory().getInstance("TEST_GREETER", fallback);
        assertEquals("HELLO", found.greet());
        // A disabled implementation gives back the very fallback instance passed in.
        assertSame(fallback, DiffImplementFactory.getDefaultFactory().getInstance("test_off", fallback));
        // The cast selects the overload taking a Supplier; with no row for test_none, the supplied
        // fallback answers.
        assertEquals("hello", DiffImplementFactory.getDefaultFactory()
            .<Greeter>getInstance("test_none", (Supplier<Greeter>) () -> fallback).greet());
    }

    @Test
    void overriddenMethodIsFoundForItsCallerAndRuns() {
        DynamicObject app = save(BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizapp"));
        DynamicObject point = BusinessDataServiceHelper.newDynamicObject("hbss_diffhandler");
        point.set("type", DiffServiceHelper.TYPE_HANDLER);
        point.set("app", app);
        // The point names this test class and method as its source, so the tool matches it when
        // called from inside this method; sourcemethodsign is the key the tool is asked with.
        point.set("sourceclassname", DiffExtensionTest.class.getName());
        point.set("sourcemethodname", "overriddenMethodIsFoundForItsCallerAndRuns");
        point.set("sourcemethodsign", "greet(String)");
        point.set("isoverride", true);
        save(point);
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("hbss_diffcusconfig");
        config.set("diffhandler", point);
        config.set("targetclassname", GreetTarget.class.getName());
        config.set("targetmethodname", "greet");
        config.set("enable", "1");
        save(config);
        DynamicObject form = BusinessDataServiceHelper.newDynamicObject("bos_formmeta");
        form.set("number", "haos_projectteam");
        save(form);
        // This second point adds a form, restricting it to haos_projectteam; its config targets
        // the same GreetTarget.greet.
        DynamicObject formPoint = BusinessDataServiceHelper.newDynamicObject("hbss_diffhandler");
        formPoint.set("type", DiffServiceHelper.TYPE_HANDLER);
        formPoint.set("app", app);
        formPoint.set("form", form);
        formPoint.set("sourceclassname", DiffExtensionTest.class.getName());
        formPoint.set("sourcemethodname", "overriddenMethodIsFoundForItsCallerAndRuns");
        formPoint.set("sourcemethodsign", "greetOnForm(String)");
        formPoint.set("isoverride", true);
        save(formPoint);
        DynamicObject formConfig = BusinessDataServiceHelper.newDynamicObject("hbss_diffcusconfig");
        formConfig.set("diffhandler", formPoint);
        formConfig.set("targetclassname", GreetTarget.class.getName());
        formConfig.set("targetmethodname", "greet");
        formConfig.set("enable", "1");
        save(formConfig);

        // A point restricted to a form is overridden on that form only.
        assertTrue(HRExecuteCustomPluginTool.existOverrideMethod(Optional.of("haos_projectteam"), "greetOnForm(String)"));
        assertEquals("Hi Bo", HRExecuteCustomPluginTool.executePluginMethod(Optional.of("haos_projectteam"), "greetOnForm(String)", "Bo"));
        // Another form does not see the restricted point, while an empty form does.
        assertFalse(HRExecuteCustomPluginTool.existOverrideMethod(Optional.of("haos_adminorghr"), "greetOnForm(String)"));
        assertTrue(HRExecuteCustomPluginTool.existOverrideMethod(Optional.empty(), "greetOnForm(String)"));
        assertTrue(HRExecuteCustomPluginTool.existOverrideMethod(Optional.empty(), "greet(String)", "Ann"));
        // The target gets "Ann" and returns "Hi Ann"; the trailing "extra" leaves the result
        // unchanged.
        assertEquals("Hi Ann", HRExecuteCustomPluginTool.executePluginMethod(Optional.empty(), "greet(String)", "Ann", "extra"));
        assertFalse(HRExecuteCustomPluginTool.existOverrideMethod(Optional.empty(), "other()"));
        // With no point for the signature, executing returns null instead of throwing.
        assertNull(HRExecuteCustomPluginTool.executePluginMethod(Optional.empty(), "other()"));

        List<Long> ids = Collections.singletonList((Long) config.getPkValue());
        // Disabling the config hides the override once the handler cache is cleared. Enabling it
        // and clearing again brings it back, and listById still reports the row's target method.
        DiffServiceHelper.batchDisableHandler(ids);
        DiffCache.removeAllHandlerCache();
        assertFalse(HRExecuteCustomPluginTool.existOverrideMethod(Optional.empty(), "greet(String)", "Ann"));
        DiffServiceHelper.batchEnableHandler(ids);
        DiffCache.removeAllHandlerCache();
        assertEquals("greet", DiffServiceHelper.listById(ids).get(0).get("targetmethodname"));
        assertTrue(HRExecuteCustomPluginTool.existOverrideMethod(Optional.empty(), "greet(String)", "Ann"));
    }

    @Test
    void pluginProxyRunsTheDefaultWithoutExtensions() {
        Greeter standard = () -> "hello";
        // No extension is set up under "test_case", so only the standard implementation takes
        // part.
        HRPluginProxy<Greeter> proxy = HRPlugInProxyFactory.create(standard, Greeter.class, "test_case", null);

        // callReplace gives one result per implementation run, here just the standard "hello";
        // callReplaceIfPresent is empty when nothing replaced it.
        assertEquals(Collections.singletonList("hello"), proxy.callReplace(Greeter::greet));
        assertTrue(proxy.callReplaceIfPresent(Greeter::greet).isEmpty());
    }

    /** The target of a woven API method. */
    public static class AuditTarget {
        /**
         * Called after the woven method with its owner, return value and arguments; for return
         * value "done" and argument "x" it yields "done+x".
         */
        public Object after(Object origin, Object returnValue, Object[] args) {
            return returnValue + "+" + args[0];
        }
    }

    @Test
    void wovenMethodRunsItsConfiguredTargetAndNoConfigWeavesNothing() throws Exception {
        DynamicObject aop = BusinessDataServiceHelper.newDynamicObject("hbss_diffcusaopconfig");
        aop.set("sourceclassname", "test.Api");
        aop.set("sourcemethodname", "run");
        aop.set("targetlocation", "AFTER");
        aop.set("targetclassname", AuditTarget.class.getName());
        aop.set("targetmethodname", "after");
        aop.set("enable", "1");
        save(aop);
        DiffCache.removeAllApiAopCache();

        // The key is the source class and method joined by '#'; only test.Api#run has a config, so
        // test.Api#stop yields null.
        assertEquals("done+x", DiffProxy.after("test.Api#run", this, "done", new Object[] {"x"}));
        assertNull(DiffProxy.after("test.Api#stop", this, "done", new Object[] {"x"}));
        // The config is AFTER only, so calling before on the same key is just expected to finish
        // without an exception.
        DiffProxy.before("test.Api#run", this, new Object[] {"x"});

        // Once started, the listener is expected to leave AOPContainer empty and the
        // AOPListenerFinishClasses system property unset.
        new AOPListener().start();
        assertTrue(AOPContainer.getInstance().getData().isEmpty());
        assertNull(System.getProperty("AOPListenerFinishClasses"));
    }

    @Test
    void adminTogglesAndReadsImplementRows() {
        DynamicObject impl = implement("test_admin", LoudGreeter.class.getName(), "1");
        List<Long> ids = Collections.singletonList((Long) impl.getPkValue());

        List<Map<String, Object>> byId = DiffServiceHelper.listImplementById(ids);
        assertEquals(1, byId.size());
        // The map's number is the point's number, test_admin, not the implementation's own number,
        // test_admin_impl.
        assertEquals("test_admin", byId.get(0).get("number"));
        assertEquals(LoudGreeter.class.getName(), byId.get(0).get("serviceimpl"));

        // Disabling drops the row from listEnabledImplement, and enabling restores it.
        DiffServiceHelper.batchDisableImplement(ids);
        assertTrue(DiffServiceHelper.listEnabledImplement().stream().noneMatch(m -> "test_admin".equals(m.get("number"))));
        DiffServiceHelper.batchEnableImplement(ids);
        assertTrue(DiffServiceHelper.listEnabledImplement().stream().anyMatch(m -> "test_admin".equals(m.get("number"))));
    }
}
