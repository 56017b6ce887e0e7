/*
 * A CGLIB method interceptor that builds a subclass proxy of an IReportQueryPlan and forwards
 * every call reflectively to the wrapped bean, not to the proxy's own state. Calls whose method
 * name is one of four query names run with database read-write routing on "hrptmc", the reference
 * base-data cache disabled and a new transaction; the routing and cache settings are restored in
 * finally. A KDException thrown directly or wrapped in an InvocationTargetException passes
 * through; any other exception is logged and replaced with a generic query-failure KDBizException.
 */
package kd.hr.hbp.business.service.complexobj;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.CachedLoadReferenceObjectManager;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

public class ReportQueryPlanCglibProxy<E extends IReportQueryPlan> implements MethodInterceptor {
    private static final Log LOGGER = LogFactory.getLog(ReportQueryPlanCglibProxy.class);
    /**
     * Matching is by name only, so every overload of these methods gets the wrapped handling.
     */
    private static final List<String> proxyMethods = new ArrayList<>(10);
    static {
        proxyMethods.add("queryDataSet");
        proxyMethods.add("queryMap");
        proxyMethods.add("queryDataCount");
        proxyMethods.add("queryDimensionData");
    }
    private final Enhancer enhancer = new Enhancer();
    private final E bean;

    public ReportQueryPlanCglibProxy(E bean) {
        this.bean = bean;
    }

    /**
     * The bean's class must have a constructor taking HRComplexObjContext, since the proxy
     * subclass is created by passing the bean's context. That new instance only receives calls;
     * the work is done by the bean.
     */
    public E getProxy() {
        this.enhancer.setSuperclass(this.bean.getClass());
        this.enhancer.setCallback(this);
        return (E)this.enhancer.create(new Class[]{HRComplexObjContext.class}, new Object[]{this.bean.getContext()});
    }

    public Object intercept(Object obj, Method method, Object[] objects, MethodProxy methodProxy) throws Throwable {
        String methodName = method.getName();
        Object result = null;
        try {
            if (proxyMethods.contains(methodName)) {
                DB.beginThreadAutoReadWrite("hrptmc");
                try {
                    CachedLoadReferenceObjectManager.disableRefBasedataCache(true);
                    // The target call runs inside a requires-new transaction whose handle is
                    // closed by try-with-resources before the finally block resets the routing and
                    // cache settings.
                    try (TXHandle txHandle = TX.requiresNew();) {
                        result = method.invoke(this.bean, objects);
                    }
                } finally {
                    DB.endThreadReadWrite();
                    CachedLoadReferenceObjectManager.disableRefBasedataCache(false);
                }
            } else {
                result = method.invoke(this.bean, objects);
            }
            return result;
        } catch (KDException kdBizExc) {
            throw kdBizExc;
        } catch (Exception exception) {
            // Reflective invoke wraps anything thrown by the bean, so the cause is unwrapped to
            // let business exceptions reach the caller unchanged.
            if (exception instanceof InvocationTargetException) {
                Throwable targetException = ((InvocationTargetException)exception).getTargetException();
                if (targetException instanceof KDException) {
                    throw targetException;
                }
            }

            LOGGER.error("QueryService exception", exception);
            throw new KDBizException(ResManager.loadKDString("服务异常，数据查询失败。", "ReportQueryPlanCglibProxy_0", "hrmp-hbp-business", new Object[0]));
        }
    }
}
