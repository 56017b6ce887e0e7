package kd.hr.hbp.common.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.commons.lang3.ClassUtils;

import kd.hr.hbp.common.exception.HRInvocationTargetRuntimeException;

/**
 * Reflection helpers that throw only runtime exceptions.
 */
public class ReflectUtil {

    private ReflectUtil() {
    }

    /**
     * Calls the named method on target with the given arguments, for example invoke(obj, "clone").
     * The method is looked up on the target's class and its superclasses, public or not, by name,
     * argument count and argument types (boxing allowed). A missing method or a failing call
     * throws HRInvocationTargetRuntimeException; a RuntimeException thrown by the method itself
     * passes through unchanged.
     */
    public static Object invoke(Object target, String methodName, Object... args) {
        if (target == null) {
            throw new HRInvocationTargetRuntimeException("invoke target is null");
        }
        // A null array, as in invoke(t, "m", (Object[]) null), is treated as a call with no
        // arguments.
        Object[] params = args == null ? new Object[0] : args;
        Method method = findMethod(target.getClass(), methodName, params);
        if (method == null) {
            throw new HRInvocationTargetRuntimeException("No method {} with {} argument(s) in {}", methodName,
                params.length, target.getClass().getName());
        }
        try {
            // Methods found among declared methods may be non-public, so access is forced before
            // the call. A refusal by module rules is a RuntimeException and ends up wrapped below.
            if (!method.canAccess(target)) {
                method.setAccessible(true);
            }
            return method.invoke(target, params);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getTargetException();
            // This unwraps the method's own RuntimeException so callers can catch it directly.
            // Checked exceptions and Errors from the method are wrapped.
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new HRInvocationTargetRuntimeException(cause);
        } catch (IllegalAccessException | RuntimeException e) {
            throw new HRInvocationTargetRuntimeException(e);
        }
    }

    private static Method findMethod(Class<?> type, String methodName, Object[] params) {
        // Public methods first, so an overriding public method wins over a protected one above it.
        for (Method method : type.getMethods()) {
            // When several overloads fit, the first one the reflection API lists is used.
            if (matches(method, methodName, params)) {
                return method;
            }
        }
        // The second pass walks from the class up through its superclasses, so a subclass's own
        // method is found before one it hides above.
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (matches(method, methodName, params)) {
                    return method;
                }
            }
        }
        return null;
    }

    private static boolean matches(Method method, String methodName, Object[] params) {
        // Name and count must match exactly. A varargs method counts its array as one parameter,
        // so its arguments must be passed as one array.
        if (!method.getName().equals(methodName) || method.getParameterCount() != params.length) {
            return false;
        }
        Class<?>[] types = method.getParameterTypes();
        for (int i = 0; i < params.length; i++) {
            // A null argument fits any reference parameter but never a primitive one.
            if (params[i] == null) {
                if (types[i].isPrimitive()) {
                    return false;
                }
            } else if (!ClassUtils.isAssignable(params[i].getClass(), types[i], true)) {
                return false;
            }
        }
        return true;
    }
}
