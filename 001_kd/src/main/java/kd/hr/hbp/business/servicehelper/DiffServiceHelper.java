/*
 * Reads and switches on or off records of the diff handler and diff implement entities. Query
 * results are turned into plain maps by the two shared public Function fields, handlerResult and
 * implementResult. List methods return either the enabled records or those with given ids. Batch
 * methods load only the enable field of the given ids, set it to 1 or 0 on each row, and save all
 * rows in one call.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 软开界面扩展helper类
 */
public class DiffServiceHelper {

    private static final String DIFF_HANDLER = "hbss_diffhandler";
    private static final String DIFF_IMPLEMENT = "hbss_diffimplement";
    /**
     * Includes the hbss_difftarget entry fields so that handlerResult can read the target rows of
     * each handler.
     */
    private static final String HANDLER_FIELDS =
        "id,form,app,sourceclassname,sourcemethodname,sourcemethodsign,isoverride,hbss_difftarget.targetisv,hbss_difftarget.targetclassname,hbss_difftarget.targetmethodname";
    private static final String IMPLEMENT_FIELDS = "id,isv,number,name,desc,serviceimpl";
    /**
     * Builds one map per handler with string values plus a difftarget list. That list holds one
     * map per target entry row, each with targetisv, targetclassname and targetmethodname.
     */
    public static Function<DynamicObject, Map<String, Object>> handlerResult = (dynamicObject -> {
        Map<String, Object> handlerMap = new HashMap<String, Object>() {
            // Needed because the double-brace initializer creates an anonymous subclass of the
            // serializable HashMap.
            private static final long serialVersionUID = -2147033913043513893L;
            {
                put("id", dynamicObject.getString("id"));
                // A handler with no form reference gets a null form value instead of failing.
                put("form", Optional.ofNullable(dynamicObject.getDynamicObject("form")).map(it -> it.getString("id")).orElse(null));
                put("app", dynamicObject.getDynamicObject("app").getString("id"));
                put("sourceclassname", dynamicObject.getString("sourceclassname"));
                put("sourcemethodname", dynamicObject.getString("sourcemethodname"));
                put("sourcemethodsign", dynamicObject.getString("sourcemethodsign"));
                put("isoverride", dynamicObject.getString("isoverride"));
                put("difftarget", dynamicObject.getDynamicObjectCollection("hbss_difftarget").stream().map(target -> {
                    Map<String, String> map = new HashMap<>();
                    map.put("targetisv", target.getString("targetisv"));
                    map.put("targetclassname", target.getString("targetclassname"));
                    map.put("targetmethodname", target.getString("targetmethodname"));
                    return map;
                }).collect(Collectors.toList()));
            }
        };
        return handlerMap;
    });
    /**
     * Flattens an implement record into six string entries, one per field in IMPLEMENT_FIELDS.
     */
    public static Function<DynamicObject, Map<String, Object>> implementResult = (dynamicObject -> {
        Map<String, Object> implementMap = new HashMap<String, Object>() {
            private static final long serialVersionUID = -9024386409752067288L;
            {
                put("id", dynamicObject.getString("id"));
                put("isv", dynamicObject.getString("isv"));
                put("number", dynamicObject.getString("number"));
                put("name", dynamicObject.getString("name"));
                put("desc", dynamicObject.getString("desc"));
                put("serviceimpl", dynamicObject.getString("serviceimpl"));
            }
        };
        return implementMap;
    });

    /**
     * 列出启用的预处理变更对象
     * 
     * @return handlerList
     */
    public static List<Map<String, Object>> listEnabledHandler() {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(DIFF_HANDLER);
        // 获取启用的预处理变更对象
        return Arrays
            .stream(serviceHelper.query(HANDLER_FIELDS, new QFilter[] {new QFilter("enable", QCP.equals, '1')}))
            .map(handlerResult::apply).collect(Collectors.toList());
    }

    /**
     * Returns handlers whose id is in the list. Ids that match no row are simply absent from the
     * result.
     */
    public static List<Map<String, Object>> listById(List<Long> handlerIdList) {
        HRBaseServiceHelper handlerHelper = new HRBaseServiceHelper(DIFF_HANDLER);
        return Arrays
            .stream(handlerHelper.query(HANDLER_FIELDS,
                new QFilter[] {new QFilter("id", QCP.in, handlerIdList)}))
            .map(handlerResult::apply).collect(Collectors.toList());
    }

    /**
     * 批量启用预处理变更对象
     *
     * @param handlerIdList handlerIdList
     */
    public static void batchEnableHandler(List<Long> handlerIdList) {
        HRBaseServiceHelper handlerHelper = new HRBaseServiceHelper(DIFF_HANDLER);
        // Only the enable field is loaded, since it is the only value changed before saving.
        DynamicObject[] items = handlerHelper.query("enable",
            new QFilter[] {new QFilter("id", QCP.in, handlerIdList)});
        for (DynamicObject item : items) {
            item.set("enable", 1);
        }
        SaveServiceHelper.save(items);
    }

    /**
     * Mirror of batchEnableHandler that sets enable to 0 on each matched handler.
     */
    public static void batchDisableHandler(List<Long> handlerIdList) {
        HRBaseServiceHelper handlerHelper = new HRBaseServiceHelper(DIFF_HANDLER);
        DynamicObject[] items = handlerHelper.query("enable",
            new QFilter[] {new QFilter("id", QCP.in, handlerIdList)});
        for (DynamicObject item : items) {
            item.set("enable", 0);
        }
        SaveServiceHelper.save(items);
    }

    /**
     * Same pattern as listEnabledHandler, applied to implement records and mapped by
     * implementResult.
     */
    public static List<Map<String, Object>> listEnabledImplement() {
        HRBaseServiceHelper implementHelper = new HRBaseServiceHelper(DIFF_IMPLEMENT);
        // 获取启用的实现
        return Arrays
            .stream(implementHelper.query(IMPLEMENT_FIELDS, new QFilter[] {new QFilter("enable", QCP.equals, '1')}))
            .map(implementResult::apply).collect(Collectors.toList());
    }

    /**
     * Returns implements whose id is in the list. Ids with no matching row are left out.
     */
    public static List<Map<String, Object>> listImplementById(List<Long> implementIdList) {
        HRBaseServiceHelper implementHelper = new HRBaseServiceHelper(DIFF_IMPLEMENT);
        return Arrays
            .stream(implementHelper.query(IMPLEMENT_FIELDS,
                new QFilter[] {new QFilter("id", QCP.in, implementIdList)}))
            .map(implementResult::apply).collect(Collectors.toList());
    }

    /**
     * 批量启用实现
     *
     * @param implementIdList implementIdList
     */
    public static void batchEnableImplement(List<Long> implementIdList) {
        // Loads only the enable field, sets it to 1 on each matched implement, and saves them
        // together.
        HRBaseServiceHelper implementHelper = new HRBaseServiceHelper(DIFF_IMPLEMENT);
        DynamicObject[] items = implementHelper.query("enable",
            new QFilter[] {new QFilter("id", QCP.in, implementIdList)});
        for (DynamicObject item : items) {
            item.set("enable", 1);
        }
        SaveServiceHelper.save(items);
    }

    /**
     * Mirror of batchEnableImplement that sets enable to 0 on each matched implement.
     */
    public static void batchDisableImplement(List<Long> implementIdList) {
        HRBaseServiceHelper implementHelper = new HRBaseServiceHelper(DIFF_IMPLEMENT);
        DynamicObject[] items = implementHelper.query("enable",
            new QFilter[] {new QFilter("id", QCP.in, implementIdList)});
        for (DynamicObject item : items) {
            item.set("enable", 0);
        }
        SaveServiceHelper.save(items);
    }
}
