/*
 * Weaves hook calls into the bytecode of configured methods using Javassist. start takes each
 * container entry and looks up its class in a ClassPool that also searches EmbedJettyServer's
 * class loader. It finds the declared method by name, checks that non-extend entries carry
 * @KDOpenAopAPI with a scope allowing each requested position, and inserts a static hook call. The
 * changed class is defined with toClass, and woven keys are published in a system property. Any
 * missing class, method or annotation, or a disallowed scope, throws and stops the remaining
 * entries.
 */
package kd.hr.hbp.business.service.diff;

import java.util.List;
import java.util.Locale;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.LoaderClassPath;
import javassist.NotFoundException;

import kd.bos.service.bootstrap.embedjetty.EmbedJettyServer;
import kd.hr.hbp.business.service.diff.annotaion.KDOpenAopAPI;
import kd.hr.hbp.business.service.diff.annotaion.KDOpenAopAPIScope;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

public class AOPListener {
    private static final Logger logger = Logger.getLogger(AOPListener.class);

    /**
     * synchronized so concurrent callers run the weaving one after another.
     */
    public synchronized void start() throws Exception {
        long beginTime = System.currentTimeMillis();

        logger.info("AOPListener.start() begin.");

        StringBuilder aopStateBuffer = new StringBuilder();

        ClassPool pool = ClassPool.getDefault();
        // Adds that loader's classes to the default pool's search path so application classes can
        // be found.
        pool.appendClassPath(new LoaderClassPath(EmbedJettyServer.class.getClassLoader()));

        // init appends to the container's list, and the loop weaves whatever that list holds.
        final List<AOPContainer.AOPItem> list = AOPContainer.getInstance().init().getData();
        for (AOPContainer.AOPItem it : list) {
            CtClass ctClass = pool.getOrNull(it.getSourceClassName());
            if (null == ctClass) {
                final String errorMsg = "AOPListener.start() error, "
                        + String.format(Locale.ROOT,
                                "Class[%s] not found.", it.getSourceClassName());
                logger.error(errorMsg);
                throw new ClassNotFoundException(errorMsg);
            }

            final String key = it.getSourceClassName() + "#" + it.getSourceMethodName();
            CtMethod ctMethod = null;
            try {
                // Looks up by name only; when a method is overloaded Javassist returns one of the
                // overloads.
                ctMethod = ctClass.getDeclaredMethod(it.getSourceMethodName());
            } catch (NotFoundException e) {
                final String errorMsg = "AOPListener.start() error, " + e.getMessage();
                logger.error(errorMsg, e);
                throw new ClassNotFoundException(errorMsg, e);
            }

            // 不是拓展，但没有@KDOpenAopAPI注解的方法，提示无效的配置.
            if (false == it.isExtend() && false == ctMethod.hasAnnotation(KDOpenAopAPI.class)) {
                final String errorMsg = "AOPListener.start() error, "
                        + String.format(Locale.ROOT,
                                "Class[%s] method[%s] do not has a annotation[@KDOpenAopAPI].",
                                it.getSourceClassName(), it.getSourceMethodName());
                logger.error(errorMsg);
                throw new IllegalStateException(errorMsg);
            }

            // Null for extend entries without the annotation; the checks below test isExtend first
            // and short-circuit, so it is not read then.
            KDOpenAopAPI openAPI = (KDOpenAopAPI) ctMethod.getAnnotation(KDOpenAopAPI.class);
            for (Pair<String, AOPContainer.AOPItemScope> pair : it.getTargets()) {
                // 非拓展配置的才需要配置注解申明的 scope.
                if (0 == AOPContainer.AOPItemScope.BEFORE.compareTo(pair.getValue())
                        && (it.isExtend() || 0 == openAPI.scope().compareTo(KDOpenAopAPIScope.ALL)
                                || 0 == openAPI.scope().compareTo(KDOpenAopAPIScope.BEFORE))) {
                    // Example: key "a.B#m" gives DiffProxy.before("a.B#m",$0,$args); where $0 is
                    // the target object and $args the argument array.
                    ctMethod.insertBefore(pair.getKey() + "(\"" + key + "\",$0,$args);");
                } else if (0 == AOPContainer.AOPItemScope.AFTER.compareTo(pair.getValue())
                        && (it.isExtend() || 0 == openAPI.scope().compareTo(KDOpenAopAPIScope.ALL)
                                || 0 == openAPI.scope().compareTo(KDOpenAopAPIScope.AFTER))) {
                    // $_ passes the return value. Javassist's insertAfter code runs on normal
                    // return only, not when the method throws.
                    ctMethod.insertAfter(pair.getKey() + "(\"" + key + "\",$0,$_,$args);");
                } else {
                    final String errorMsg = "AOPListener.start() error, "
                            + String.format(Locale.ROOT,
                                    "Class[%s] method[%s] [@KDOpenAopAPI] scope error.",
                                    it.getSourceClassName(), it.getSourceMethodName());
                    logger.error(errorMsg);
                    throw new IllegalArgumentException(errorMsg);
                }

            }

            // toClass defines the changed class in a class loader, so this must happen before that
            // class is loaded there.
            ctClass.toClass();

            aopStateBuffer.append(key).append(";");
            logger.info(String.format(Locale.ROOT,
                    "AOPListener.start() ,call javassit to compile class ,className: %s,methodName:%s",
                    it.getSourceClassName(), it.getSourceMethodName()));

            // 将aop成功的方法保存进系统属性，供后续获取相应的列表。
            System.setProperty("AOPListenerFinishClasses", aopStateBuffer.toString());
        }

        logger.info("AOPListener.start() end.");

        long endTime = System.currentTimeMillis();
        logger.info(String.format(Locale.ROOT, "AOPListener.start(),total cost : %s",
                String.valueOf(endTime - beginTime)));
    }

}
