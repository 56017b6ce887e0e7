/*
 * Reads and updates hook configuration records through HRBaseServiceHelper and turns them into
 * plain maps. Three record kinds are handled: handler configs (hbss_diffcusconfig limited to
 * diffhandler.type HANDLER), interface implementations (hbss_diffcusimpl) and API aspect configs
 * (hbss_diffcusaopconfig). Each kind has list methods that query the needed fields and convert
 * rows with handlerResult, implementResult or getApiAopCollector. Batch enable and disable methods
 * load only the enable field for the given ids, set it and save the array back.
 * checkClassContainDuplicateMethod applies the same no-overload rule that DiffProxy enforces at
 * call time.
 */
package kd.hr.hbp.business.service.diff;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @Description: 开放组件
 */
public class DiffServiceHelper {

    /**
     * Form names of the configuration records; DIFF_CUSIMPLEMENT and DIFF_CUSIMPLCONFIG name the
     * same form.
     */
    public static final String DIFF_CUSCONFIG = "hbss_diffcusconfig";//二开组件
    public static final String DIFF_HANDLER = "hbss_diffhandler";//二开配置映射
    public static final String DIFF_IMPLEMENT = "hbss_diffimplement";//组件
    public static final String DIFF_CUSIMPLEMENT = "hbss_diffcusimpl";//二开接口实现
    public static final String DIFF_CUSAOPCONFIG = "hbss_diffcusaopconfig";//API二开接口配置
    public static final String DIFF_CUSIMPLCONFIG = "hbss_diffcusimpl";//二开组件


    /**
     * The diffhandler.* paths pull the source method details from the linked handler record, and
     * handlerResult reads them back under shorter keys.
     */
    private static final String HANDLER_FIELDS = "id,targetclassname,targetmethodname,isv,diffhandler.sourceclassname,diffhandler.sourcemethodname,diffhandler.sourcemethodsign,diffhandler.isoverride,diffhandler.app,diffhandler.form";
    private static final String IMPLEMENT_FIELDS = "id,isv,number,name,description,serviceimpl,diffimpl.number";
    /**
     * getApiAopCollector reads exactly these five fields from each row.
     */
    private static final String AOP_FIELDS = "sourceclassname, sourcemethodname, targetlocation, targetclassname, targetmethodname";
    public static final String TYPE_HANDLER = "HANDLER";
    public static final String TYPE_APIAOP = "APIAOP";

    /**
     * 获取使用启用状态的二开组件类型配置
     * @return
     */
    public static List<Map<String, String>> listEnabledHandler() {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(DIFF_CUSCONFIG);
        // Only rows whose enable equals '1' and whose linked handler has type HANDLER are
        // returned, one map per row.
        return Arrays.stream(serviceHelper.query(HANDLER_FIELDS, new QFilter[]{
                new QFilter("enable", QCP.equals, '1'),
                new QFilter("diffhandler.type",QCP.equals,TYPE_HANDLER)}))
                .map(handlerResult)
                .collect(Collectors.toList());
    }

    /**
     * 根据二开组件ID,获取二开组件类型配置
     * @param handlerIdList
     * @return
     */
    public static List<Map<String, String>> listById(List<Long> handlerIdList) {
        HRBaseServiceHelper handlerHelper = new HRBaseServiceHelper(DIFF_CUSCONFIG);
        // Unlike listEnabledHandler this does not filter on enable, so disabled handlers with the
        // given ids are included; ids whose handler has another type are dropped.
        return Arrays.stream(handlerHelper.query(HANDLER_FIELDS, new QFilter[]{
                new QFilter("id",QCP.in,handlerIdList),
                new QFilter("diffhandler.type",QCP.equals,TYPE_HANDLER)}))
                .map(handlerResult)
                .collect(Collectors.toList());
    }

    /**
     * 批量启用二开组件类型配置
     * @param handlerIdList
     */
    public static void batchEnableHandler(List<Long> handlerIdList) {
        HRBaseServiceHelper handlerHelper = new HRBaseServiceHelper(DIFF_CUSCONFIG);
        // Only the enable field is loaded, since the save needs nothing else; ids that match
        // nothing or have a non-HANDLER type are silently skipped.
        DynamicObject[] items = handlerHelper.query("enable", new QFilter[]{
                new QFilter("id",QCP.in,handlerIdList),
                new QFilter("diffhandler.type",QCP.equals,TYPE_HANDLER)});
        for(DynamicObject item : items) {
            item.set("enable", 1);
        }
        SaveServiceHelper.save(items);
    }

    /**
     * 批量禁用二开组件类型配置
     * @param handlerIdList
     */
    public static void batchDisableHandler(List<Long> handlerIdList) {
        HRBaseServiceHelper handlerHelper = new HRBaseServiceHelper(DIFF_CUSCONFIG);
        // Mirror of batchEnableHandler that sets enable to 0 instead.
        DynamicObject[] items = handlerHelper.query("enable", new QFilter[]{
                new QFilter("id",QCP.in,handlerIdList),
                new QFilter("diffhandler.type",QCP.equals,TYPE_HANDLER)});
        for(DynamicObject item : items) {
            item.set("enable", 0);
        }
        SaveServiceHelper.save(items);
    }

    /**
     * 获取启用状态的二开组件接口配置
     * @return
     */
    public static List<Map<String,Object>> listEnabledImplement() {
        HRBaseServiceHelper implementHelper = new HRBaseServiceHelper(DIFF_CUSIMPLEMENT);
        // Returns every enabled implementation row as a map built by implementResult.
        return Arrays.stream(implementHelper.query(IMPLEMENT_FIELDS,
                new QFilter[]{new QFilter("enable", QCP.equals, '1')}))
                .map(implementResult)
                .collect(Collectors.toList());
    }

    /**
     * 根据二开组件ID,获取二开组件接口配置
     * @param implementIdList
     * @return
     */
    public static List<Map<String,Object>> listImplementById(List<Long> implementIdList) {
        HRBaseServiceHelper implementHelper = new HRBaseServiceHelper(DIFF_CUSIMPLEMENT);
        // There is no enable filter here, so both enabled and disabled rows come back.
        return Arrays.stream(implementHelper.query(IMPLEMENT_FIELDS,new QFilter[]{new QFilter("id", QCP.in, implementIdList)}))
                .map(implementResult)
                .collect(Collectors.toList());
    }

    /**
     * 批量启用二开组件接口配置
     * @param implementIdList
     */
    public static void batchEnableImplement(List<Long> implementIdList) {
        HRBaseServiceHelper implementHelper = new HRBaseServiceHelper(DIFF_CUSIMPLEMENT);
        // Unmatched ids are ignored, and all found rows are saved in one call.
        DynamicObject[] items = implementHelper.query("enable",new QFilter[]{new QFilter("id", QCP.in, implementIdList)});
        for(DynamicObject item : items) {
            item.set("enable", "1");
        }
        SaveServiceHelper.save(items);
    }

    /**
     * 批量禁用二开组件接口配置
     * @param implementIdList
     */
    public static void batchDisableImplement(List<Long> implementIdList) {
        HRBaseServiceHelper implementHelper = new HRBaseServiceHelper(DIFF_CUSIMPLEMENT);
        DynamicObject[] items = implementHelper.query("enable",new QFilter[]{new QFilter("id", QCP.in, implementIdList)});
        for(DynamicObject item : items) {
            item.set("enable", "0");
        }
        SaveServiceHelper.save(items);
    }

    /**
     * 获取API切面二开接口映射
     * @return
     */
    public static Map<String, Map<String, String>> listApiAop() {
        HRBaseServiceHelper implementHelper = new HRBaseServiceHelper(DIFF_CUSAOPCONFIG);
        // Keys have the form sourceclass#sourcemethod#location, as built by getApiAopCollector.
        return Arrays.stream(implementHelper.query(AOP_FIELDS, new QFilter[]{new QFilter("enable", QCP.equals, '1')}))
                      .collect(getApiAopCollector());
    }

    /**
     * 获取API切面二开接口映射
     * @param appId
     * @return
     */
    public static Map<String, Map<String, String>> listApiAopWithByAppId(String appId) {
        HRBaseServiceHelper implementHelper = new HRBaseServiceHelper(DIFF_CUSAOPCONFIG);
        // Same as listApiAop but restricted to rows whose app equals appId.
        return Arrays.stream(implementHelper.query(AOP_FIELDS, new QFilter[]{
                new QFilter("enable", QCP.equals, '1'),
                new QFilter("app", QCP.equals, appId)}))
                .collect(getApiAopCollector());
    }

    /**
     * 获取API切面二开接口映射
     * @param ids
     * @return
     */
    public static Map<String, Map<String, String>> listApiAopByIds(List<Long> ids) {
        HRBaseServiceHelper implementHelper = new HRBaseServiceHelper(DIFF_CUSAOPCONFIG);
        // Ids pointing at disabled rows are left out of the result.
        return Arrays.stream(implementHelper.query(AOP_FIELDS, new QFilter[]{
                new QFilter("enable", QCP.equals, '1'),
                new QFilter("id", QCP.in, ids)}))
                .collect(getApiAopCollector());
    }

    /**
     * 批量启用API切面二开接口映射
     * @param apiAopIdList
     */
    public static void batchEnableApiAop(List<Long> apiAopIdList) {
        HRBaseServiceHelper implementHelper = new HRBaseServiceHelper(DIFF_CUSAOPCONFIG);
        // Loads only enable for the given ids, sets it to 1 and saves; unknown ids are skipped.
        DynamicObject[] items = implementHelper.query("enable",new QFilter[]{new QFilter("id", QCP.in, apiAopIdList)});
        for(DynamicObject item : items) {
            item.set("enable", 1);
        }
        SaveServiceHelper.save(items);
    }

    /**
     * 批量禁用API切面二开接口映射
     * @param apiAopIdList
     */
    public static void batchDisableApiAop(List<Long> apiAopIdList) {
        HRBaseServiceHelper implementHelper = new HRBaseServiceHelper(DIFF_CUSAOPCONFIG);
        DynamicObject[] items = implementHelper.query("enable",new QFilter[]{new QFilter("id", QCP.in, apiAopIdList)});
        for(DynamicObject item : items) {
            item.set("enable", 0);
        }
        SaveServiceHelper.save(items);
    }

    /**
     * 差异化组件类型映射
     */
    public static Function<DynamicObject, Map<String,String>> handlerResult = it->new HashMap<String, String>(){
        private static final long serialVersionUID = -5046911205254499304L;
        {
        put("id", it.getString("id"));
        put("app",it.getDynamicObject("diffhandler.app").getString("id"));
        put("form", Optional.ofNullable(it.getDynamicObject("diffhandler.form")).map(form -> form.getString("id")).orElse(null));
        put("sourceclassname", it.getString("diffhandler.sourceclassname"));
        put("sourcemethodname", it.getString("diffhandler.sourcemethodname"));
        put("sourcemethodsign", it.getString("diffhandler.sourcemethodsign"));
        put("isoverride", it.getString("diffhandler.isoverride"));
        put("isv", it.getString("isv"));
        put("targetclassname", it.getString("targetclassname"));
        put("targetmethodname", it.getString("targetmethodname"));
    }};
    /**
     * 差异化组件接口映射
     */
    public static Function<DynamicObject, Map<String,Object>> implementResult = it->new HashMap<String, Object>(){
        private static final long serialVersionUID = -4207839316486903559L;
        {
            put("id", it.getString("id"));
            put("isv", it.getString("isv"));
            put("number",it.getString("diffimpl.number"));
            put("name", it.getString("name"));
            put("description", it.getString("description"));
            put("serviceimpl", it.getString("serviceimpl"));
        }};

    /**
     * API切面二开接口映射收集器
     * @return
     */
    public static Collector<DynamicObject, ?, Map<String, Map<String, String>>> getApiAopCollector() {
        // Maps sourceclass#sourcemethod#targetlocation to a one-entry map of targetclass to
        // targetmethod. For example, a row (com.x.Svc, save, AFTER, com.y.Ext, onSave) gives
        // com.x.Svc#save#AFTER -> {com.y.Ext=onSave}. If two rows share a key, the row met first
        // wins.
        return Collectors.toMap(
                it -> it.getString("sourceclassname") + "#" + it.getString("sourcemethodname") + "#" + it.getString("targetlocation"),
                it -> new HashMap<String,String>(){
                    private static final long serialVersionUID = 2510275137756638952L;
                    {
                        put(it.getString("targetclassname"),it.getString("targetmethodname"));
                    }},
                (oldValue,newValue)->oldValue);
    }

    /**
     * 判断api切面代理的类是否支持重载
     * @param className
     * @param methodName
     * @return true => 出现重载 ｜ false => 未出现重载
     */
    public static boolean checkClassContainDuplicateMethod(String className, String methodName){
        // Counts the public methods with this name, inherited ones included, so an overload
        // declared in a superclass also counts; a count of two or more returns true.
        Class clazz = TypesContainer.getOrRegister(className);
        int methodNameCount = 0;
        Method[] methods = clazz.getMethods();
        for(Method method : methods){
            if (method.getName().equals(methodName)) {
                methodNameCount = methodNameCount + 1;
            }
        }
        if(methodNameCount >= 2) return true;
        return  false;
    }
}
