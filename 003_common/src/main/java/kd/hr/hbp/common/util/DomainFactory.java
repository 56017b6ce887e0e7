/*
 * Builds an object graph of classes marked with HrDomainEntity. The requested class is created
 * with its no-argument constructor, and each declared field whose type also carries the annotation
 * is set to an instance built the same way. Within one getInstance call each annotated class is
 * built once and shared by every field of that type, using two maps keyed by class name:
 * initObjCache for objects still being filled and completeObjCache for finished ones. Both maps
 * are local to the call, so separate calls produce separate graphs.
 */
package kd.hr.hbp.common.util;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.util.ReflectionUtils;

public class DomainFactory {
    /**
     * Only fields declared on clazz itself are scanned, not inherited ones. A field's declared
     * type must carry the annotation itself, so a field typed as an unannotated interface or
     * superclass is not injected.
     */
    public static <T> T getInstance(Class<T> clazz) {
        if (!clazz.isAnnotationPresent(HrDomainEntity.class)) {
            throw new KDException(new ErrorCode("1000", clazz.getName() + " class is not Annotated by @HrDomainEntity"));
        }
        HashMap<String, Object> completeObjCache = new HashMap<>(16);
        HashMap<String, Object> initObjCache = new HashMap<>(16);
        T o ;
        try {
            // Class.newInstance needs an accessible no-argument constructor. Any failure here,
            // including one while building a nested type, is wrapped in KDBizException with code
            // 1001.
            o = clazz.newInstance();
            // Registering the root before its fields are filled lets a field that refers back to
            // this class receive this same, not yet filled object.
            initObjCache.put(clazz.getName(), o);
            Field[] fields= clazz.getDeclaredFields();
            for (Field field : fields) {
                Class<?> type = field.getType();

                if (type.isAnnotationPresent(HrDomainEntity.class)) {
                    Object value = getSingletonInstance(type, completeObjCache, initObjCache);
                    ReflectionUtils.makeAccessible(field);
                    field.set(o, value);
                }
            }
            initObjCache.remove(clazz.getName());
            completeObjCache.put(clazz.getName(), o);
        } catch (Exception e) {
            throw new KDBizException(e, new ErrorCode("1001", clazz.getName() + " class initialize failed"));
        }
        //清理缓存
        completeObjCache.clear();
        initObjCache.clear();
        return o;
    }

    /**
     * Returns the finished instance if there is one, otherwise the one still being filled, which
     * resolves cycles: if A has a field of type B and B has a field of type A, they receive each
     * other's single instance. A new instance is created and filled recursively only when neither
     * map holds the class. Callers passing their own maps share instances across calls.
     */
    public static <T> T getSingletonInstance(Class<T> clazz, Map<String, Object> completeObjCache, Map<String, Object> initObjCache) {
        if (!clazz.isAnnotationPresent(HrDomainEntity.class)) {
            throw new KDException(new ErrorCode("1000", clazz.getName() + " class is not Annotated by @HrDomainEntity"));
        }

        Object obj = completeObjCache.get(clazz.getName());
        if (obj != null) {
            return (T) obj;
        }

        // An object found here is returned before its own fields have all been set.
        obj = initObjCache.get(clazz.getName());
        if (obj == null) {
            try {
                obj = clazz.newInstance();
                initObjCache.put(clazz.getName(), obj);

                Field[] fields= clazz.getDeclaredFields();
                for (Field field : fields) {
                    Class<?> type = field.getType();

                    if (type.isAnnotationPresent(HrDomainEntity.class)) {
                        Object value = getSingletonInstance(type, completeObjCache, initObjCache);
                        ReflectionUtils.makeAccessible(field);
                        field.set(obj, value);
                    }
                }

                initObjCache.remove(clazz.getName());
                completeObjCache.put(clazz.getName(), obj);
            } catch (Exception e) {
                throw new KDBizException(e, new ErrorCode("1001", clazz.getName() + " class initialize failed"));
            }
        }
        return (T) obj;
    }
}
