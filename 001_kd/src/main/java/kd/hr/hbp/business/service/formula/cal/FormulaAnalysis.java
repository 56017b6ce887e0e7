/*
 * Generates classes at runtime with Javassist. Method source text from function and formula
 * records is compiled onto a new subclass of HRBaseFunction or FormulaParse, which is then loaded
 * through a fresh MyClassLoader and instantiated. Both public builders share one ClassPool, and
 * imports are only ever added to it, so the imports from earlier calls stay visible to later ones.
 * getFunctionExecuteInstance builds a UDFunction whose exec converts an Object[] into typed
 * arguments through transferParamType. getFormulaExecuteInstance adds the function methods first,
 * then one method per formula, then a calculate() that calls the formula methods in list order.
 */
package kd.hr.hbp.business.service.formula.cal;

import com.google.common.collect.Sets;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.MessageFormat;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.CtNewMethod;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.formula.excel.UDFunction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.function.HRBaseFunction;
import kd.hr.hbp.business.service.formula.cal.template.FormulaParse;
import kd.hr.hbp.business.service.formula.cal.vo.FormulaVO;
import kd.hr.hbp.business.service.formula.cal.vo.FunctionVO;
import kd.hr.hbp.business.service.formula.entity.item.FunctionItem;
import kd.hr.hbp.business.service.formula.entity.item.ParamItem;
import kd.hr.hbp.business.service.formula.enums.FunctionErrorCodeEnum;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.collections4.CollectionUtils;

public class FormulaAnalysis {
    private static final Log log = LogFactory.getLog(FormulaAnalysis.class);

    /**
     * 用来将字节转换成 16 进制表示的字符
     */
    protected static char hex[] = {'0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * Generated formula classes get this base name plus a suffix, so they land in the same package
     * as the template they extend.
     */
    private static final String CLASS_NAME = "kd.hr.hbp.business.service.formula.cal.template.FormulaParse";
    private static final String CLASS_NAME_FUNCTION = "kd.hr.hbp.business.function.HRBaseFunction";
    /**
     * The true argument appends the system class path. The pool is shared by every build, and the
     * synchronized builders serialise access to it.
     */
    private static final ClassPool POOL = new ClassPool(true);
    /**
     * Holds the imports given to every generated source. Whole packages and single class names are
     * mixed here, and importPackage accepts both kinds.
     */
    private static final Set<String> FORMULA_IMPORT_PACKAGE = Sets.newHashSetWithExpectedSize(16);


    static {
        FORMULA_IMPORT_PACKAGE.add(FormulaParse.class.getPackage().getName());
        FORMULA_IMPORT_PACKAGE.add(FunctionErrorCodeEnum.class.getPackage().getName());
        FORMULA_IMPORT_PACKAGE.add("java.math");
        FORMULA_IMPORT_PACKAGE.add("java.time");
        FORMULA_IMPORT_PACKAGE.add("java.text.SimpleDateFormat");
        FORMULA_IMPORT_PACKAGE.add("java.util");
        FORMULA_IMPORT_PACKAGE.add("java.lang");
        FORMULA_IMPORT_PACKAGE.add("java.lang.Double");
        FORMULA_IMPORT_PACKAGE.add("java.util.Date");
        FORMULA_IMPORT_PACKAGE.add("java.util.List");
        FORMULA_IMPORT_PACKAGE.add("java.util.Calendar");
        FORMULA_IMPORT_PACKAGE.add("kd.hr.hbp.business.service.formula.cal");
        FORMULA_IMPORT_PACKAGE.add("kd.hr.hbp.business.service.formula.cal.formula.enums.FunctionErrorCodeEnum");
        FORMULA_IMPORT_PACKAGE.add("kd.bos.dataentity.entity.DynamicObject");
        FORMULA_IMPORT_PACKAGE.add("kd.hr.hbp.common.util.HRDateTimeUtils");
        FORMULA_IMPORT_PACKAGE.add("kd.bos.exception.ErrorCode");
        FORMULA_IMPORT_PACKAGE.add("com.alibaba.fastjson.JSONObject");
        FORMULA_IMPORT_PACKAGE.add("kd.bos.exception.KDBizException");
        FORMULA_IMPORT_PACKAGE.add(HRBaseFunction.class.getPackage().getName());
        FORMULA_IMPORT_PACKAGE.add("org.joda.time.DateTime");
    }

    /**
     * Compiles one function item into a UDFunction subclass. The steps run in this order: imports,
     * class path, class, getName, the funcexp method, then exec. exec calls a method named funkey,
     * so the call compiles only if funcexp declares a method with that name and parameters
     * matching the conversions from transferParamType.
     */
    public static synchronized UDFunction getFunctionExecuteInstance(FunctionItem functionItem) throws Exception {
        for (String page : FORMULA_IMPORT_PACKAGE) {
            POOL.importPackage(page.trim());
        }
        // Imports specific to the item are trimmed and added to the shared pool, where they stay
        // for later builds. A null or empty list is skipped.
        if (CollectionUtils.isNotEmpty(functionItem.getImportPackages())) {
            for (String packageName : functionItem.getImportPackages()) {
                POOL.importPackage(packageName.trim());
            }
        }
        // Lets Javassist find HRBaseFunction through its own loader. This runs on every call.
        POOL.insertClassPath(new ClassClassPath(HRBaseFunction.class));
        // A class loader can define a given class name only once. A new loader per call lets the
        // same generated name be loaded again on a later build.
        ClassLoader classLoader = new MyClassLoader(FormulaAnalysis.class.getClassLoader());
        // 扩展函数 类名
        String classNameImp = CLASS_NAME_FUNCTION + functionItem.getDefine() + "Impl";
        // 定义类
        CtClass ctClass = POOL.makeClass(classNameImp, POOL.get(CLASS_NAME_FUNCTION));

        //实现方法getName方法
        String executeBodyCode = String.format(" public String getName() { return \"%s\";}", functionItem.getFunkey());
        // funkey is placed inside a Java string literal. For example, funkey SUMX gives a
        // getName() that returns "SUMX".
        CtMethod nameMethod = CtNewMethod.make(executeBodyCode, ctClass);
        ctClass.addMethod(nameMethod);

        // 实现函数表达式方法
        CtMethod newMethod = CtNewMethod.make(functionItem.getFuncexp(), ctClass);
        // funcexp must be a complete method declaration. A compile error throws here, before
        // anything is loaded.
        ctClass.addMethod(newMethod);

        StringBuilder params = new StringBuilder();
        // params receives one argument expression per parameter. The returned text holds the
        // statements that must run before the call, namely the array-building loops.
        String methodBody = transferParamType(functionItem, params);
        // For parameters NUM then TEXT with funkey F, this yields a body like return F(objects[0]
        // instanceof BigDecimal ? ... , objects[1] instanceof String ? ...).
        String executeFunCode = String.format("\tpublic Object exec(Object[] objects) {%1s return %2s(%3s);}",
                methodBody, functionItem.getFunkey(), params);

        //实现方法:exec
        CtMethod callMethod = CtNewMethod.make(executeFunCode, ctClass);
        ctClass.addMethod(callMethod);

        Class clazz = null;
        try {
            clazz = ctClass.toClass(classLoader, classLoader.getClass().getProtectionDomain());
            // Only a VerifyError is wrapped below. Compile or instantiation exceptions propagate
            // unchanged.
            return (UDFunction) clazz.newInstance();
        } catch (VerifyError ex) {
            // The message identifies the function by its id.
            throw new Exception(MessageFormat.format(ResManager.loadKDString("计算类[{0}]生成失败，错误信息为：{1}。", "FormulaAnalysis_1", "hrmp-hbp-business", new Object[0]), functionItem.getId(), ex.getMessage()), ex);
        } finally {
            // A frozen class left in the pool would make a later makeClass with the same name
            // fail. Detaching it here lets the next call rebuild that name.
            ctClass.detach();
            ctClass.defrost();
        }
    }

    /**
     * For each parameter i, this builds an expression that casts objects[i] when it already has
     * the target type and otherwise converts it from String.valueOf. A null element becomes the
     * text "null", which the NUM and INT branches cannot parse, so they throw, while TEXT passes
     * the text "null" through. Array kinds read the whole objects array rather than slot i.
     */
    private static String transferParamType(FunctionItem functionItem, StringBuilder params) {
        StringBuilder methodBody = new StringBuilder();
        for (int i = 0; i < functionItem.getParams().size(); i++) {
            ParamItem paramItem = functionItem.getParams().get(i);
            switch (paramItem.getParamDataType()) {
                // For example, an Integer 5 becomes "5", then 5.0, then BigDecimal.valueOf gives
                // 5.0 with scale 1.
                case NUM:
                    params.append(" objects[").append(i);
                    params.append("] instanceof BigDecimal ? (BigDecimal)")
                            .append(" objects[").append(i);
                    params.append("]:BigDecimal.valueOf(Double.parseDouble(String.valueOf(objects[");
                    params.append(i);
                    params.append("])))");
                    break;
                case TEXT:
                    params.append(" objects[").append(i);
                    params.append("] instanceof String ? (String)")
                            .append(" objects[").append(i);
                    params.append("]:String.valueOf(objects[");
                    params.append(i);
                    params.append("])");
                    break;
                // Boolean.valueOf returns true only for "true" in any case. Any other text gives
                // false.
                case BOOLEAN:
                    params.append(" objects[").append(i);
                    params.append("] instanceof Boolean ? (Boolean)")
                            .append(" objects[").append(i);
                    params.append("]:Boolean.valueOf(String.valueOf(objects[");
                    params.append(i);
                    params.append("]))");
                    break;
                // DATE and DATETIME both arrive as java.util.Date.
                case DATE:
                case DATETIME:
                    params.append(" objects[").append(i);
                    params.append("] instanceof Date ? (Date)")
                            .append(" objects[").append(i);
                    params.append("]:HRDateTimeUtils.parseDateLocal(String.valueOf(objects[");
                    params.append(i);
                    params.append("]))");
                    break;
                case INT:
                    params.append(" objects[").append(i);
                    params.append("] instanceof Integer ? (Integer)")
                            .append(" objects[").append(i);
                    params.append("]:Integer.valueOf(String.valueOf(objects[");
                    params.append(i);
                    params.append("]))");
                    break;
                // Passed through without a cast, so the target parameter must accept Object.
                case OBJECT:
                    params.append(" objects[");
                    params.append(i);
                    params.append("] ");
                    break;
                // The loop covers every element of objects, not just index i.
                case ARRAY_NUM:
                    methodBody.append(" BigDecimal[] decimalArr = new BigDecimal[objects.length];");
                    methodBody.append("  for (int k = 0; k < objects.length; k++) {");
                    methodBody.append(" decimalArr[k]=BigDecimal.valueOf(Double.parseDouble(String.valueOf(objects[k]))); }");
                    params.append("decimalArr");
                    break;
                case ARRAY_STRING:
                    methodBody.append(" String[] stringArr = new String[objects.length];");
                    methodBody.append("  for (int k = 0; k < objects.length; k++) {");
                    methodBody.append(" stringArr[k]=String.valueOf(objects[k]); }");
                    params.append("stringArr");
                    break;
                case ARRAY_DATE:
                    methodBody.append(" Date[] dateArr = new Date[objects.length];");
                    methodBody.append("  for (int k = 0; k < objects.length; k++) {");
                    methodBody.append(" dateArr[k]=objects[k] instanceof Date ? (Date)objects[k]:HRDateTimeUtils.parseDateLocal(String.valueOf(objects[k]));}");
                    params.append("dateArr");
                    break;
                case ARRAY_INT:
                    methodBody.append(" Integer[] intArr = new Integer[objects.length];");
                    methodBody.append("  for (int k = 0; k < objects.length; k++) {");
                    methodBody.append(" intArr[k]=Integer.valueOf(String.valueOf(objects[k])); }");
                    params.append("intArr");
                    break;
                // The raw Object[] is passed directly.
                case ARRAY_OBJECT:
                    params.append("objects");
                    break;
                default:
                    break;
            }
            // Commas go between arguments only. Three parameters get two separators.
            if (i < functionItem.getParams().size() - 1) {
                params.append(" , ");
            }
        }
        // Empty when no parameter has an array kind.
        return methodBody.toString();
    }


    /**
     * 将公式解析类对象创建
     *
     * @param formulaCode     公式编码
     * @param formulaInfoList 公式列表
     * @param fcDetailList    函数列表
     */
    public static synchronized FormulaParse getFormulaExecuteInstance(
            String formulaCode,
            List<FormulaVO> formulaInfoList,
            List<FunctionVO> fcDetailList
    ) throws Exception {
        // An empty code yields null instead of a class.
        if (HRStringUtils.isEmpty(formulaCode)) {
            return null;
        }
        // Imports the defaults plus each function's packages into the shared pool and returns that
        // pool.
        ClassPool pool = getInitPool(fcDetailList);
        pool.insertClassPath(new ClassClassPath(FormulaParse.class));
        ClassLoader classLoader = new MyClassLoader(FormulaAnalysis.class.getClassLoader());

        // 方案模板类 实现类名
        String classNameImp = CLASS_NAME + formulaCode.hashCode() + "Impl";
        // 定义类
        CtClass ctClass = pool.makeClass(classNameImp, pool.get(CLASS_NAME));
        //生成 方案里包含的所有函数
        FormulaAnalysis.generateFuncMethods(fcDetailList, ctClass);

        /**
         * 创建计算方法
         */
        // 执行公式：formula
        StringBuffer executeFunBody = new StringBuffer();
        // Adds one method per formula and appends a matching call to executeFunBody, in list
        // order.
        FormulaAnalysis.generateFormulaMethods(formulaInfoList, ctClass, executeFunBody);
        // With no formulas, or only empty ones, calculate() has an empty body.
        String executeFunCode = String.format("\tpublic void calculate(){\n%s\n}", executeFunBody.toString());
        CtMethod newMethod = CtNewMethod.make(executeFunCode, ctClass);
        ctClass.addMethod(newMethod);

        Class clazz = null;
        try {
            clazz = ctClass.toClass(classLoader, classLoader.getClass().getProtectionDomain());
            return (FormulaParse) clazz.newInstance();
        } catch (VerifyError ex) {
            // The failing formula code is logged with the stack trace before being wrapped.
            log.error("计算类{}生成失败", formulaCode, ex);
            throw new Exception(MessageFormat.format(ResManager.loadKDString("计算类[{0}]生成失败，错误信息为：{1}。", "FormulaAnalysis_1", "hrmp-hbp-business", new Object[0]), formulaCode, ex.getMessage()), ex);
        } finally {
            // Same detach-and-defrost cleanup as the function builder, so the name can be built
            // again.
            ctClass.detach();
            ctClass.defrost();
        }
    }

    /**
     * 动态编译计算公式
     */
    private static void generateFormulaMethods(List<FormulaVO> formulas, CtClass ctClass, StringBuffer executeFunBody) throws Exception {
        // Reused for each formula and cleared in the finally block, so each compile sees only one
        // method's source.
        StringBuilder formulaFunCode = new StringBuilder();
        int len = formulas.size();
        // The list index is part of the method name, so two formulas with the same id still get
        // distinct names. For example, i=2 and id 1001 give formula_2_1001.
        for (int i = 0; i < len; i++) {
            FormulaVO formulaInfo = formulas.get(i);
                // Formulas with empty code get neither a method nor a call, but the index still
                // advances.
                if (!StringUtils.isEmpty(formulaInfo.getExecuteCode())) {
                    try {
                        log.info("create formula method,formula name:{}", formulaInfo.getName());
                        formulaFunCode.append(String.format("\tpublic void formula_%s_%s(){\n%s\n}\n", i, String.valueOf(formulaInfo.getId()), formulaInfo.getExecuteCode()));
                        // The call is appended before compiling. If the compile fails, the whole
                        // build throws, so the buffer is never used.
                        executeFunBody.append(String.format("\n\tformula_%s_%s();", i, String.valueOf(formulaInfo.getId())));
                        CtMethod newMehtod = CtNewMethod.make(formulaFunCode.toString(), ctClass);
                        ctClass.addMethod(newMehtod);
                    } catch (Exception ex) {
                        log.error("create formula method{}fail", formulaInfo.getName(), ex);
                        // The wrapped message names the formula rather than its id.
                        throw new Exception(MessageFormat.format(ResManager.loadKDString("计算公式[{0}]生成失败，错误信息为：{1}。", "FormulaAnalysis_2", "hrmp-hbp-business", new Object[0]), formulaInfo.getName(), ex.getMessage()), ex);
                    } finally {
                        formulaFunCode.setLength(0);
                    }
                }
        }


    }

    /**
     * 动态编译函数
     */
    private static void generateFuncMethods(List<FunctionVO> fcDetailList, CtClass ctClass) throws Exception {
        // A null or empty list adds no methods.
        if (CollectionUtils.isEmpty(fcDetailList)) {
            return;
        }

        // The first function with a given name wins, and later entries with that name are skipped
        // even if their code differs. A name is recorded only after its method has been added.
        Set<String> fcNameSet = Sets.newHashSetWithExpectedSize(fcDetailList.size());
        for (FunctionVO functionVo : fcDetailList) {
            try {
                if (fcNameSet.contains(functionVo.getName())) {
                    continue;
                }
                // getExecuteCode must hold a complete method declaration.
                CtMethod newMethod = CtNewMethod.make(functionVo.getExecuteCode(), ctClass);
                ctClass.addMethod(newMethod);
                fcNameSet.add(functionVo.getName());
            } catch (Exception ex) {
                log.error("generateFuncMethods{}fail", functionVo.getName(), ex);
                throw new Exception(MessageFormat.format(ResManager.loadKDString("函数[{0}]生成失败，错误信息为：{1}。", "FormulaAnalysis_3", "hrmp-hbp-business", new Object[0]), functionVo.getName(), ex.getMessage()), ex);
            }
        }
    }

    /**
     * 设置classPool
     */
    private static synchronized ClassPool getInitPool(List<FunctionVO> functionVOList) {
        // Works on a copy so the default set is not changed. The pool itself still keeps every
        // import it is given.
        Set<String> importPackages = Sets.newHashSet(FORMULA_IMPORT_PACKAGE);
        // A null function list just means the defaults only.
        if (Objects.nonNull(functionVOList)) {
            functionVOList.forEach(functionVO -> {
                if (Objects.nonNull(functionVO.getImportPackages())) {
                    importPackages.addAll(functionVO.getImportPackages());
                }

            });
        }
        for (String packageName : importPackages) {
            POOL.importPackage(packageName.trim());
        }
        return POOL;
    }

    /**
     * 通过sha算法生成类名前缀
     */
    public static String generateClassName(List<FormulaVO> formulaInfoList, List<FunctionVO> fcDetailList) throws Exception {
        // Formula code comes first, then function code, with no separators. A different list order
        // therefore gives a different hash.
        StringBuilder formulaInfo = new StringBuilder();

        if (CollectionUtils.isNotEmpty(formulaInfoList)) {
            for (FormulaVO formulaVO : formulaInfoList) {
                // Entries with empty code add nothing to the hashed text.
                if (StringUtils.isEmpty(formulaVO.getExecuteCode())) {
                    continue;
                }
                formulaInfo.append(formulaVO.getExecuteCode());
            }
        }

        if (CollectionUtils.isNotEmpty(fcDetailList)) {
            for (FunctionVO functionVO : fcDetailList) {
                if (StringUtils.isEmpty(functionVO.getExecuteCode())) {
                    continue;
                }
                formulaInfo.append(functionVO.getExecuteCode());
            }
        }

        // When there is no code at all, this logs an error and returns null instead of hashing.
        if (StringUtils.isEmpty(formulaInfo.toString())) {
            log.error("generateClassName_empty");
            return null;
        }
        // Returns 64 uppercase hex characters.
        String classNameKey = shaStr(formulaInfo.toString());
        formulaInfo.setLength(0);
        return classNameKey;
    }


    /**
     * Hashes the UTF-8 bytes with SHA-256. Each byte becomes two hex digits, high nibble first.
     */
    public static String shaStr(String sourceStr) throws Exception {
        StringBuilder result = new StringBuilder();
        // Needs a provider for SHA-256. Its checked exception leaves through throws Exception.
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        messageDigest.update(sourceStr.getBytes(StandardCharsets.UTF_8));

        byte[] bytes = messageDigest.digest();
        for (byte b : bytes) {
            // A byte is sign-extended to an int before the shift, so the mask is needed. For the
            // byte 0xAB (-85), (b >>> 4) is 0x0FFFFFFA, and & 0x0F gives 0xA, which is 'A'.
            result.append(hex[(b >>> 4) & 0x0F]);
            result.append(hex[b & 0x0F]);
        }
        return result.toString();
    }

    /**
     * Returns the live set, not a copy. Anything added by a caller becomes a default import for
     * later builds.
     */
    public static Set<String> getFormulaImportPackage() {
        return FORMULA_IMPORT_PACKAGE;
    }
}
