/*
 * Compiles custom formula functions stored in hrcs_function into the formula engine and runs
 * expressions with them; it also builds function lists and trees for an application.
 * executeFunction gets an Expr and collects the function names it uses with parseFuncName. It
 * caches that name set per trace id and expression text. On a cache miss it calls initFunction,
 * which drops platform built-ins and unexpired cached functions, queries the rest by funkey,
 * compiles them and stores them in mapFunc under a tenant-plus-account prefix. Execution then
 * looks up each name, prefixed entry first, and adds any found to a new MapExecuteContext. mapFunc
 * and defineFunctions are static and shared by every tenant and thread.
 */
package kd.hr.hbp.business.function.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.function.GetCurrUserId;
import kd.bos.entity.function.RemoveTailZero;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.formula.excel.BinaryExpr;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.ExprList;
import kd.bos.formula.excel.ExprParser;
import kd.bos.formula.excel.FunCall;
import kd.bos.formula.excel.FunDef;
import kd.bos.formula.excel.MapExecuteContext;
import kd.bos.formula.excel.NamedExpr;
import kd.bos.formula.excel.Paren;
import kd.bos.formula.excel.UDFunction;
import kd.bos.formula.functions.Avg;
import kd.bos.formula.functions.Count;
import kd.bos.formula.functions.Max;
import kd.bos.formula.functions.Min;
import kd.bos.formula.functions.Sum;
import kd.bos.ksql.util.LRUCacheMap;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.formula.cal.FormulaAnalysis;
import kd.hr.hbp.business.service.formula.entity.item.FunctionItem;
import kd.hr.hbp.business.service.formula.entity.item.TreeNodeItem;
import kd.hr.hbp.business.service.formula.enums.ScopeTypeEnum;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/** 
 * <p>预置函数的辅助方法扩展
 * 
 */
public class HRFunctionHelper {

    private static final Log logger = LogFactory.getLog(HRFunctionHelper.class);
    /**
     * 表达式解析出的函数名缓存
     */
    private static final Map<String,Set<String>> traceExprMap = new LRUCacheMap<>(1024,0.75f);
    /**
     * 统计函数列表
     */
    private static HashMap<String, UDFunction> mapFunc         = Maps.newHashMapWithExpectedSize(16);

    /**
     * Three data helpers: function types, for the general-scope id query; function definitions,
     * for both the load by funkey and the application listing; and business applications, searched
     * by masterid.
     */
    private static final HRBaseServiceHelper HRCS_FUNCTION_TYPE_HELPER = HRBaseServiceHelper.create("hrcs_functiontype");
    private static final HRBaseServiceHelper HRCS_FUNCTION_HELPER = new HRBaseServiceHelper("hrcs_function");
    private static final HRBaseServiceHelper APP_HELPER = new HRBaseServiceHelper("bos_devportal_bizapp");
    /**
     * 平台已有函数列表
     */
    private static Set<String> platformFunctions;
    /**
     * 自定义函数列表
     */
    private static Map<String,HRFunctionCacheEntity> defineFunctions = Maps.newConcurrentMap();

    /**
     * 函数缓存过期时间，以毫秒为单位
     * 30 * 60 * 1000
     */
    private static final long FUNC_CACHE_TIME_OUT = 1800000L;

    static {
        // Seeds mapFunc with seven built-in functions keyed by getName() as-is, with no prefix.
        // This is why executeFunction falls back to the bare name when no prefixed entry exists.
        Sum sum = new Sum();
        Max max = new Max();
        Min min = new Min();
        Avg avg = new Avg();
        Count count = new Count();
        RemoveTailZero removeTailZero=new RemoveTailZero();
        GetCurrUserId getCurrUserId = new GetCurrUserId();
        mapFunc.put(sum.getName(), sum);
        mapFunc.put(max.getName(), max);
        mapFunc.put(min.getName(), min);
        mapFunc.put(avg.getName(), avg);
        mapFunc.put(count.getName(), count);
        mapFunc.put(removeTailZero.getName(), removeTailZero);
        mapFunc.put(getCurrUserId.getName(), getCurrUserId);
        // initFunction upper-cases each candidate name with Locale.ROOT before checking this set,
        // so entries must be upper-case to match; the seven built-ins are converted explicitly
        // below.
        platformFunctions = Sets.newHashSetWithExpectedSize(16);
        platformFunctions.addAll(Arrays.asList(FunDef.getAllFuncNames()));
        platformFunctions.add(sum.getName().toUpperCase(Locale.ROOT));
        platformFunctions.add(max.getName().toUpperCase(Locale.ROOT));
        platformFunctions.add(min.getName().toUpperCase(Locale.ROOT));
        platformFunctions.add(avg.getName().toUpperCase(Locale.ROOT));
        platformFunctions.add(count.getName().toUpperCase(Locale.ROOT));
        platformFunctions.add(removeTailZero.getName().toUpperCase(Locale.ROOT));
        platformFunctions.add(getCurrUserId.getName().toUpperCase(Locale.ROOT));
    }

    /**
     * Returns the static map itself, so changes a caller makes are seen by every later lookup.
     */
    public static HashMap<String, UDFunction> getMapFunc(){
        return mapFunc;
    }

    /**
     * 根据函数名集合加载平台外预置自定义函数信息，并加入到计算引擎中
     * @param funcNameSet 函数名集合
     * @param ctxPre 当前执行环境的上下文tenantId + accountId
     *
     */
    public static void initFunction(Set<String> funcNameSet, String ctxPre) throws Exception {
        // A null or empty set means nothing to load, and no database query is made.
        if (funcNameSet == null || funcNameSet.size() == 0) {
            return;
        }
        //1. 平台外非统计函数
        Set<String> funcNames = Sets.newHashSetWithExpectedSize(16);
        funcNames.addAll(funcNameSet);

        // Drops names the engine already provides, case-insensitively. For example, {"sum",
        // "myFunc"} keeps only "myFunc" unless "MYFUNC" is a platform name.
        funcNames = funcNames.stream().filter(funcName -> !platformFunctions.contains(funcName.toUpperCase(Locale.ROOT)))
                .collect(Collectors.toSet());
        if(funcNames.size() == 0){
            return;
        }
        //2. 过滤掉内部缓存中未过期的预置函数名称
        funcNames = funcNames.stream().filter(funcName -> {
            // The key is ctxPre plus the bare name, the same key written after compilation. So the
            // same funkey under another tenant or account is checked and loaded separately.
            HRFunctionCacheEntity cacheEntity = defineFunctions.get(ctxPre + funcName);
            if (cacheEntity == null) {
                return Boolean.TRUE;
            }
            //如果没到过期时间
            if((System.currentTimeMillis() - FUNC_CACHE_TIME_OUT) < cacheEntity.getCurrentTimeMillis()){
                //更新最后访问时间
                cacheEntity.setCurrentTimeMillis(System.currentTimeMillis());
                return Boolean.FALSE;
            }
            return Boolean.TRUE;
        }).collect(Collectors.toSet());
        if(funcNames.size() == 0){
            return;
        }
        //3. 查询函数内码、函数表达式数据
        DynamicObject[] dynamicObjects = HRFunctionHelper.getFunctionArrayByFuncKeys(funcNames);
        //判空
        if (null == dynamicObjects || dynamicObjects.length == 0) {
            return;
        }
        //4. 将函数表达式注册到解析引擎中
        for (DynamicObject func : dynamicObjects) {
            // Rows with no expression text are skipped without caching, so they are queried again
            // on every later call that names them.
            String funcExp = func.getString("funcexp");
            if (StringUtils.isEmpty(funcExp)) {
                continue;
            }
            //对函数定义的文本内容做hash
            String funcExpSha = FormulaAnalysis.shaStr(func.getString("funcexp"));
            // 已存在相同定义文本的函数时跳过 (in this tenant and account)
            if (defineFunctions.values().stream().anyMatch(t -> t.getFuncName().startsWith(ctxPre) && funcExpSha.equals(t.getFuncExpSha()))) {
                continue;
            }
            //函数项对象：标准定义文本、自定义第一级函数名、自定义第二级函数名
            FunctionItem functionItem = FunctionItem.buildFunctionItem(func);
            // The prefix goes on the define text before parsing; it names the generated class only,
            // getName() stays the bare funkey, so mapFunc and the cache key add the prefix.
            functionItem.setDefine(ctxPre + functionItem.getDefine()); // 加上租户Id与账号Id作为前缀
            //解析后的预置自定义函数
            UDFunction udFunction = FormulaAnalysis.getFunctionExecuteInstance(functionItem);
            // 将函数实例添加进去（key为预置函数名）
            synchronized (HRFunctionHelper.class) {
                // The class lock guards mapFunc, a plain HashMap, against this put racing the
                // lookup in executeFunction. The key is, for example, "t1a1" plus "myFunc".
                mapFunc.put(ctxPre + udFunction.getName(), udFunction);
            }
            //给自定义函数添加上下文
            defineFunctions.put(ctxPre + udFunction.getName(), new HRFunctionCacheEntity(ctxPre + udFunction.getName(), funcExpSha, System.currentTimeMillis()));
        }
    }
    
    /**
     * Parses the text once and delegates. An empty string is rejected before parsing, and parse
     * failures from ExprParser propagate unchanged.
     */
    public static Object executeFunction(String fcExecuteCode, Map<String, Object> params)throws Exception {
        if (StringUtils.isEmpty(fcExecuteCode)) {
            throw new KDBizException("fcExecuteCode isEmpty");
        }
        Expr expr = ExprParser.parse(fcExecuteCode);
        return executeFunction(fcExecuteCode,expr,params);
    }

    /**
     * 执行函数
     * @param fcExecuteCode 函数表达式
     * @param params        参数
     */
    public static Object executeFunction(String fcExecuteCode,Expr expr, Map<String, Object> params)throws Exception {
        if (null == expr) {
            throw new KDBizException("expr isEmpty");
        }
        MapExecuteContext contextLocal;
        // With null params the context starts with no variables, so any variable the expression
        // reads is resolved without caller-supplied values.
        if (null != params) {
            contextLocal = new MapExecuteContext(params);
        } else {
            contextLocal = new MapExecuteContext();
        }

        //编译结果
        Set<String> funcNames = null;
        RequestContext ctx = RequestContext.get();
        // The prefix is tenant id followed by account id, e.g. "t1" and "a1" give "t1a1".
        // Registration uses the same prefix, so the two must stay in step.
        String ctxPre = ctx.getTenantId() + ctx.getAccountId();

        //先从编译缓存中获取
        funcNames = traceExprMap.get(ctx.getTraceId() + fcExecuteCode);
        if (null == funcNames) {
            //已编译的预置函数（自定义的函数）
            funcNames = Sets.newHashSetWithExpectedSize(16);
            //解析函数名称
            parseFuncName(expr,funcNames);
            //缓存编译结果
            traceExprMap.put(ctx.getTraceId() + fcExecuteCode,funcNames);
            //初始化预置函数到内存中
            initFunction(funcNames, ctxPre);
        }
        //没有用到函数时，无需向上下文中传入编译后的UDFunction
        if (funcNames.size() == 0) {
            return expr.execute(contextLocal);
        }
        //向上下文中传入编译后的UDFunction
        funcNames.stream().forEach(funcName -> {
            UDFunction udFunction;
            synchronized (HRFunctionHelper.class) {
                udFunction = mapFunc.containsKey(ctxPre + funcName) ? mapFunc.get(ctxPre + funcName) : mapFunc.get(funcName);
            }
            if (udFunction != null) {
                contextLocal.addUDFunction(udFunction);
            }
        });
        return expr.execute(contextLocal);
    }

    /**
     * 解析表达式中用到的函数名称
     */
    private static void parseFuncName(Expr expr ,Set<String> funcNames){
        // Walks the expression tree recursively and adds names from FunCall and NamedExpr nodes.
        // It descends through BinaryExpr sides, ExprList items, call parameters, NamedExpr bodies
        // and Paren contents; other node types add nothing. For example, myFunc(a, SUM(b)) + 1
        // yields {myFunc, SUM}, and initFunction later removes SUM as a platform name.
        if (null == expr) {
            return;
        }
        if (expr instanceof BinaryExpr) {
            BinaryExpr binaryExpr =(BinaryExpr)expr;
            Expr left = binaryExpr.getLeft();
            parseFuncName(left,funcNames);
            Expr right = binaryExpr.getRight();
            parseFuncName(right,funcNames);
        } else if (expr instanceof ExprList) {
            //list为空时，不需要在集合中添加
            ExprList exprList =(ExprList)expr;
            if (null != exprList.list) {
                for (Expr expr1 : exprList.list) {
                    parseFuncName(expr1,funcNames); }
            }
        } else if (expr instanceof FunCall) {
            FunCall funCall =(FunCall)expr;
            funcNames.add(funCall.getName());
            if (null != funCall.getParams()) {
                for (Expr expr1 : funCall.getParams()) {
                    parseFuncName(expr1,funcNames); }
            }
        } else if (expr instanceof NamedExpr) {
            NamedExpr namedExpr =(NamedExpr)expr;
            funcNames.add(namedExpr.getName());
            parseFuncName(namedExpr.getExpr(),funcNames);
        } else if (expr instanceof Paren) {
            Paren paren =(Paren)expr;
            parseFuncName(paren.getExpr(),funcNames);
        }
    }


    /**
     * 根据函数内码查找函数
     */
    public static Optional<FunctionItem> getFunctionItem(List<FunctionItem> groupFuncs, String funcID) {
        if (CollectionUtils.isEmpty(groupFuncs) || StringUtils.isEmpty(funcID)) {
            return Optional.empty();
        }

        List<FunctionItem> functionItems = Lists.newArrayListWithCapacity(10);
        // 汇总所有分组下的函数
        groupFuncs.stream().forEach(groupFunc -> functionItems.addAll(groupFunc.getChildren()));
        // find
        return functionItems.stream().filter(functionItem -> functionItem.getId().equalsIgnoreCase(funcID)).findFirst();
    }

    /**
     * 根据应用编码获取当前应用下可用函数
     * @param appNumber 应用编码
     * @return 函数列表
     */
    public static Optional<List<FunctionItem>> getFuncItemList(String appNumber) {
        if (StringUtils.isEmpty(appNumber)) {
            return Optional.empty();
        }
        // A non-empty app number always yields a present Optional; an app with no functions gives
        // an empty list inside it.
        return changeDyArrayToTreeItemList(getFunctionArrByAppNumber(appNumber));
    }

    /**
     * 根据应用编码获取当前应用下可用函数
     * @param appNumber 应用编码
     * @return 函数树形列表
     */
    public static Optional<List<TreeNodeItem>> getFuncTreeItemList(String appNumber) {
        if (StringUtils.isEmpty(appNumber)) {
            return Optional.empty();
        }
        // Returns a flat list holding both function nodes and group nodes.
        return Optional.of(changeDyArrayToTreeItems(getFunctionArrByAppNumber(appNumber)));
    }

    /**
     * 获取自定义函数树
     *
     * @param appNumber 应用编码
     */
    private static Optional<List<TreeNode>> getFuncNodeList(String appNumber) {
        // 获取函数列表
        return changeDyArrayToTreeNodeList(getFunctionArrByAppNumber(appNumber));
    }

    /**
     * 动态实体数组转可用函数列表，构造函数树
     * @param functionDys 动态实体数组
     * @return 函数列表
     */
    private static Optional<List<FunctionItem>> changeDyArrayToTreeItemList(DynamicObject[] functionDys) {
        List<FunctionItem> nodeTree = Lists.newArrayListWithCapacity(10);
        // Groups rows by group.number into a HashMap, so group order does not follow the query's
        // sort order, while rows keep their order within each group. A row whose group.number is
        // null makes groupingBy throw NullPointerException.
        Map<String, List<DynamicObject>> funcMap =
            Arrays.stream(functionDys).collect(Collectors.groupingBy(functionDy -> functionDy.getString("group.number")));
        for (Map.Entry<String, List<DynamicObject>> group : funcMap.entrySet()) {
            // groupingBy never creates an empty list, so findAny always has a row here, and the
            // later isEmpty check does not trigger.
            DynamicObject groupObject = group.getValue().stream().findAny().get();
            if (Objects.isNull(groupObject)) {
                continue;
            }
            FunctionItem groupNode = new FunctionItem();
            groupNode.setId(group.getKey());
            groupNode.setItemCategory("FC");
            // The group's display name is read from any of its rows, which assumes every row in
            // one group carries the same group.name.
            groupNode.setName(group.getValue().stream().findAny().get().getString("group.name"));
            groupNode.setHasChild(true);
            if (CollectionUtils.isEmpty(group.getValue())) {
                continue;
            }
            // 构造第二级（function级别）
            List<FunctionItem> functionItems = Lists.newArrayListWithExpectedSize(group.getValue().size());
            for (DynamicObject function : group.getValue()) {
                functionItems.add(FunctionItem.buildFunctionItem(function));
            }
            groupNode.setChildren(functionItems);
            nodeTree.add(groupNode);
        }
        return Optional.of(nodeTree);
    }

    /**
     * 动态实体数组转树数组列表，构造函数树
     * @param functionDys 动态实体数组
     * @return 树列表
     */
    private static Optional<List<TreeNode>> changeDyArrayToTreeNodeList(DynamicObject[] functionDys) {
        // Same grouping as the FunctionItem version: one opened top node per group.number with a
        // null parent, and one leaf per row whose id is funkey and whose parent id is the group
        // number.
        Map<String, List<DynamicObject>> funcMap =
            Arrays.stream(functionDys).collect(Collectors.groupingBy(functionDy -> functionDy.getString("group.number")));
        List<TreeNode> nodes = Lists.newArrayListWithCapacity(10);
        for (Map.Entry<String, List<DynamicObject>> group : funcMap.entrySet()) {
            TreeNode tn1 =
                new TreeNode(null, group.getKey(), group.getValue().stream().findAny().get().getString("group.name"), true);
            tn1.setIsOpened(true);
            if (CollectionUtils.isEmpty(group.getValue())) {
                continue;
            }
            // 构造第二级（function级别）
            for (DynamicObject function : group.getValue()) {
                TreeNode tn2 = new TreeNode(group.getKey(), function.getString("funkey"), function.getString("name"), false);
                tn2.setLeaf(true);
                tn1.addChild(tn2);
            }
            nodes.add(tn1);
        }
        return Optional.of(nodes);
    }

    /**
     * 根据APPNUMBER获取当前环境可用函数
     * @param appNumber 应用编码
     * @return 动态实体数组
     */
    public static DynamicObject[] getFunctionArrByAppNumber(String appNumber) {
        logger.info("appNumber:{}", appNumber);
        List<Long> functionTypeIds = queryHRComFunctionTypeIds();
        // Replaces a null or empty result with a new list so the addAll below has a list to add
        // to.
        functionTypeIds = CollectionUtils.isNotEmpty(functionTypeIds) ? functionTypeIds : Lists.newArrayListWithExpectedSize(16);
        Set<String> appIds = Sets.newHashSetWithExpectedSize(16);
        String appId = AppMetadataCache.getAppInfoByNumber(appNumber).getId();
        appIds.add(appId);
        // Also gathers applications whose masterid points at this application, so function types
        // scoped to any of them count as well.
        QFilter filter = new QFilter("masterid", "=", appId);
        DynamicObjectCollection dyColl = APP_HELPER.queryOriginalCollection("id", new QFilter[]{filter});
        if (dyColl != null && dyColl.size() > 0) {
            appIds.addAll(dyColl.stream().map(dy -> dy.getString("id")).collect(Collectors.toSet()));
        }
        // Builds one placeholder per application id; for example, two ids give "in(?,?)". appIds
        // always holds at least the application itself, so the IN list is never empty. The fid of
        // each matching t_hrcs_fttypeappscope row is taken as a function type id.
        functionTypeIds.addAll(HRDBUtil.query(new DBRoute("hmp"), "select fid as \"id\" from t_hrcs_fttypeappscope where fbasedataid in(" + appIds.stream().map(obj -> "?").collect(Collectors.joining(",")) + ") ", appIds.toArray(), rs -> {
            List<Long> arrayList = new ArrayList<>(16);
            while (rs.next()) {
                arrayList.add(rs.getLong("id"));
            }
            return arrayList;
        }));
        //标准分组
        List<QFilter> filters = Lists.newArrayListWithExpectedSize(4);
        filters.add(new QFilter("enable", "=", "1"));
        filters.add(new QFilter("status", "=", "C"));
        // Only enabled functions with status C whose group is one of the collected types are
        // returned. The HashSet removes ids found by both the general-scope and the
        // application-scope queries.
        filters.add(new QFilter("group.id", "in", new HashSet<>(functionTypeIds)));
        String queryField = "id,name,uniqueCode,funkey,define,group.number,group.name,funcdatatype,params.paramdatatype," +
                "params.paramname,params.paramdesc,description,example";
        return HRCS_FUNCTION_HELPER.query(queryField, filters.toArray(new QFilter[0]), "group.id asc,group.number asc,number asc");
    }

    /**
     * 根据预置函数编码获得预置函数动态实体
     */
    public static DynamicObject[] getFunctionArrayByFuncKeys(Set<String> funcKeys) {
        logger.info("funcKeys:{}", funcKeys);
		// Matches bare funkeys with no enable or status filter, so any row with a matching key is
		// returned. Unlike the listing query, funcexp is read, because initFunction compiles from
		// it.
		QFilter qFilter = new QFilter("funkey", "in", funcKeys);
        String queryField = "id,name,uniqueCode,funcexp,funkey,define,group.number,funcdatatype,params.paramdatatype,params.paramname,params.paramdesc,importentry.importcode";
        return HRCS_FUNCTION_HELPER.query(queryField, new QFilter[]{qFilter});
    }

    /**
     * 获得通用范围下函数类型列表
     * @return 函数类型id列表
     */
    public static List<Long> queryHRComFunctionTypeIds() {
        //标准分组
        return HRCS_FUNCTION_TYPE_HELPER.queryTranPropList("id", new QFilter[]{new QFilter("enable", "=", "1"),new QFilter("rgfscopetype", "=", ScopeTypeEnum.GENERAL.getValue())}, "id", Long.class);
    }

    /**
     * 查询动态集合转节点列表（包含树形分组节点）
     * @param functionDys 动态实体数组
     * @return 节点列表
     */
    public static List<TreeNodeItem> changeDyArrayToTreeItems(DynamicObject[] functionDys) {
        // Produces a flat list: one FunctionItem per row in row order, then one "FC" group node
        // per distinct group.number appended at the end. For example, rows A(g1), B(g1), C(g2)
        // give A, B, C and then nodes for g1 and g2 in HashMap order. For a repeated group number
        // the last group.name seen wins.
        Map<String, String> funcTypeMap =  Maps.newHashMapWithExpectedSize(functionDys.length);
        List<TreeNodeItem> nodeItems = Lists.newArrayListWithExpectedSize(functionDys.length * 2);
        //集合节点
        for (DynamicObject func : functionDys) {
            nodeItems.add(FunctionItem.buildFunctionItem(func));
            funcTypeMap.put(func.getString("group.number"),func.getString("group.name"));
        }
        //分组节点
        for (Map.Entry<String, String> entry : funcTypeMap.entrySet())  {
            TreeNodeItem nodeItem = new TreeNodeItem("FC",entry.getKey(),"FC",entry.getValue());
            nodeItems.add(nodeItem);
        }
        return nodeItems;
    }
}
